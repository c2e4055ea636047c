/*
 * Robolectric tests of what MainActivity sets up on start: the Capacitor bridge with the
 * PushNotifications and BangongPush plugins, routing of the FCM messaging intent to
 * BangongMessagingService, and the notification channels. start is shared with
 * BangongMessagingServiceTest, which relies on it to clear the push plugin's static fields before
 * building each activity.
 */
package com.telreria.bangong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.RingtoneManager;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static Intent launchIntent() {
        // Returns the same intent a launcher would use; it is null if the package declares no
        // launcher activity.
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.telreria.bangong");
    }

    /** Host setup (the device's WebView, the push plugin's static state), then the app started from the intent. */
    static ActivityController<MainActivity> start(Intent intent) {
        // Gives the WebView lookup a package and version to report before the bridge creates its
        // WebView.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // These static fields persist across activities in the same test process, so they are
        // cleared to keep events from an earlier activity out of listener results.
        PushNotificationsPlugin.staticBridge = null;
        PushNotificationsPlugin.lastMessage = null;
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void startsFromLaunchIntentWithPluginsAndChannels() {
        MainActivity activity = start(launchIntent()).get();
        Bridge bridge = activity.getBridge();
        assertNotNull(bridge.getPlugin("PushNotifications"));
        assertNotNull(bridge.getPlugin("BangongPush"));
        // FCM delivers messages with this action, so resolving it checks that the manifest routes
        // messages to BangongMessagingService.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName());
        assertEquals(BangongMessagingService.class.getName(), activity.getPackageManager().resolveService(push, 0).serviceInfo.name);

        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertChannel(nm, "messages", "新消息", NotificationManager.IMPORTANCE_HIGH);
        assertChannel(nm, "messages_quiet", "勿扰消息", NotificationManager.IMPORTANCE_LOW);
        assertChannel(nm, "ai_review", "AI 草稿待确认", NotificationManager.IMPORTANCE_HIGH);
        NotificationChannel calls = assertChannel(nm, "calls", "来电", NotificationManager.IMPORTANCE_HIGH);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), calls.getSound());
        // The pattern alternates off and on durations in milliseconds, starting with no delay.
        assertArrayEquals(new long[]{0, 1000, 800, 1000, 800}, calls.getVibrationPattern());
    }

    @Test
    public void ensureChannelsLeavesAnExistingChannelAsItIs() {
        Context ctx = RuntimeEnvironment.getApplication();
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // A calls channel with a different name and importance exists before ensureChannels runs.
        nm.createNotificationChannel(new NotificationChannel("calls", "mine", NotificationManager.IMPORTANCE_LOW));
        BangongMessagingService.ensureChannels(ctx);
        assertChannel(nm, "calls", "mine", NotificationManager.IMPORTANCE_LOW);
        // A null vibration pattern shows that the existing channel was not rebuilt, while the
        // missing messages channel is still created.
        assertNull(nm.getNotificationChannel("calls").getVibrationPattern());
        assertChannel(nm, "messages", "新消息", NotificationManager.IMPORTANCE_HIGH);
    }

    private static NotificationChannel assertChannel(NotificationManager nm, String id, String name, int importance) {
        // A missing channel makes getName throw NullPointerException, failing the test.
        NotificationChannel c = nm.getNotificationChannel(id);
        assertEquals(name, c.getName().toString());
        assertEquals(importance, c.getImportance());
        return c;
    }
}
