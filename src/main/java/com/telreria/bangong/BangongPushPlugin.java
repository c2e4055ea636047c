package com.telreria.bangong;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** 本 app 自己的 Capacitor 插件；MainActivity 在 bridge 建好之前注册它。 */
@CapacitorPlugin(name = "BangongPush")
public class BangongPushPlugin extends Plugin {
}
