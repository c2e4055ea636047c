/*
 * Registers the push plugin before the bridge starts in super.onCreate, then creates the
 * notification channels.
 */
package com.telreria.bangong;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(BangongPushPlugin.class);
        super.onCreate(savedInstanceState);
        BangongMessagingService.ensureChannels(this);
    }
}
