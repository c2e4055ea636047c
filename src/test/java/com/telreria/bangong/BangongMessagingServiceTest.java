/*
 * Robolectric tests that feed FCM data messages into BangongMessagingService while MainActivity is
 * running, then read the results back from the shadow NotificationManager and from the Capacitor
 * PushNotifications plugin. Each test starts a fresh activity, creates the service and lists the
 * app process as cached. push builds a message whose id is always m1. call finds a call
 * notification by tag and call-id hash, and events collects what the plugin sends to a newly added
 * JS listener.
 */
package com.telreria.bangong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Process;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BangongMessagingServiceTest {
    private ActivityController<MainActivity> app;
    private BangongMessagingService service;
    private NotificationManager nm;

    @Before
    public void setUp() {
        // The activity is started before the service so that events can reach its bridge and the
        // PushNotifications plugin instance.
        app = MainActivityTest.start(MainActivityTest.launchIntent());
        service = Robolectric.setupService(BangongMessagingService.class);
        nm = service.getSystemService(NotificationManager.class);
        // Listing this process with IMPORTANCE_CACHED sets the app's importance as the service
        // reads it through ActivityManager; most tests expect notifications to be posted under
        // this setting.
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
        p.pid = Process.myPid();
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(service.getSystemService(ActivityManager.class)).setProcesses(List.of(p));
    }

    /**
     * Arguments alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException on
     * the last key; every message shares one sender and message id m1, which opened and
     * assertAction check for.
     */
    private void push(String... kv) {
        Map<String, String> d = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) d.put(kv[i], kv[i + 1]);
        service.onMessageReceived(new RemoteMessage.Builder("bangong@fcm.googleapis.com").setMessageId("m1").setData(d).build());
    }

    private Notification call(String callId) {
        // Call notifications are expected under tag call with the call id's hashCode as the
        // notification id; null means no such call is showing.
        return shadowOf(nm).getNotification("call", callId.hashCode());
    }

    /** What the push plugin sends to the web layer for one event, caught as a JS listener would. */
    private List<JSObject> events(String event) throws Exception {
        // Only responses sent while addListener runs are captured, so the list holds what the
        // plugin hands a new listener from pushes it received earlier, not later deliveries.
        List<String> sent = new ArrayList<>();
        Bridge bridge = app.get().getBridge();
        MessageHandler web = new MessageHandler(bridge, bridge.getWebView(), null) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
                // Each success result is recorded as its JSON text and parsed back into a JSObject
                // below.
                sent.add(ok.toString());
            }
        };
        JSObject options = new JSObject();
        options.put("eventName", event);
        bridge.getPlugin("PushNotifications").getInstance().addListener(new PluginCall(web, "PushNotifications", "1", "addListener", options));
        List<JSObject> got = new ArrayList<>();
        for (String s : sent) got.add(new JSObject(s));
        return got;
    }

    private static void opened(PendingIntent pi, String action) {
        // The saved intent must open MainActivity and carry the message id, call_id, title and
        // push_action, fixed to the c1 call used by the tests.
        Intent i = shadowOf(pi).getSavedIntent();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("m1", i.getStringExtra("google.message_id"));
        assertEquals("c1", i.getStringExtra("call_id"));
        assertEquals("张三", i.getStringExtra("title"));
        assertEquals(action, i.getStringExtra("push_action"));
    }

    @Test
    public void incomingCallShowsCallNotificationWithButtons() {
        // A lifetime of 45000 is expected as the timeout in milliseconds; tapping the body, the
        // full-screen intent and both buttons all open MainActivity, with decline first and answer
        // second.
        push("type", "call", "call_id", "c1", "title", "张三", "body", "语音来电", "lifetime", "45000");
        Notification n = call("c1");
        assertEquals("calls", n.getChannelId());
        assertEquals("张三", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("语音来电", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertEquals(45000, n.getTimeoutAfter());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        opened(n.contentIntent, "tap");
        opened(n.fullScreenIntent, "tap");
        assertEquals("拒绝", n.actions[0].title.toString());
        opened(n.actions[0].actionIntent, "decline");
        assertEquals("接听", n.actions[1].title.toString());
        opened(n.actions[1].actionIntent, "answer");
    }

    @Test
    public void silentCallGoesQuietWithoutFullScreenAndBadLifetimeKeepsDefault() {
        // silent=1 moves the call to the quiet channel without a full-screen intent or ongoing
        // flag, and a non-numeric lifetime such as soon leaves the 30000 ms default.
        push("type", "call", "call_id", "c1", "silent", "1", "lifetime", "soon");
        Notification n = call("c1");
        assertEquals("messages_quiet", n.getChannelId());
        assertNull(n.fullScreenIntent);
        assertFalse((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(30000, n.getTimeoutAfter());
    }

    @Test
    public void callIsNotShownInForegroundWhenNotificationsAreOffOrWithoutCallId() throws Exception {
        // Three pushes that must post nothing: one without call_id, one with notifications
        // disabled, and one with an empty process list.
        push("type", "call", "title", "张三");
        shadowOf(nm).setNotificationsEnabled(false);
        push("type", "call", "call_id", "c1");
        shadowOf(nm).setNotificationsEnabled(true);
        shadowOf(service.getSystemService(ActivityManager.class)).setProcesses(List.of());
        push("type", "call", "call_id", "c2");
        assertEquals(0, shadowOf(nm).getActiveNotifications().length);
        // Even unposted pushes still reach the plugin, all three as received events.
        assertEquals(3, events("pushNotificationReceived").size());
    }

    @Test
    public void callEndRemovesOnlyThatCall() {
        push("type", "call", "call_id", "c1");
        push("type", "call", "call_id", "c2");
        // call_end cancels by call_id, so c2's notification must survive.
        push("type", "call_end", "call_id", "c1");
        assertNull(call("c1"));
        assertNotNull(call("c2"));
    }

    @Test
    public void badgeClearRemovesTheTaggedNotification() {
        Notification n = new Notification.Builder(service, "messages").setSmallIcon(R.drawable.ic_stat_notify).build();
        nm.notify("chat-7", 0, n);
        nm.notify("chat-8", 0, n);
        // A badge push without clear removes neither tagged notification.
        push("type", "badge");
        assertEquals(2, shadowOf(nm).getActiveNotifications().length);
        // clear names a notification tag; only the one posted with that tag and id 0 is removed.
        push("type", "badge", "clear", "chat-7");
        assertNull(shadowOf(nm).getNotification("chat-7", 0));
        assertNotNull(shadowOf(nm).getNotification("chat-8", 0));
    }

    @Test
    public void everyPushReachesThePushPlugin() throws Exception {
        push("type", "call", "call_id", "c1");
        push("type", "message", "text", "你好");
        // Events arrive in push order, with the message id as id and the push data under data.
        List<JSObject> got = events("pushNotificationReceived");
        assertEquals(2, got.size());
        assertEquals("m1", got.get(0).getString("id"));
        assertEquals("c1", got.get(0).getJSObject("data").getString("call_id"));
        assertEquals("你好", got.get(1).getJSObject("data").getString("text"));
    }

    @Test
    public void buttonsReachThePushPluginAsActionPerformed() throws Exception {
        push("type", "call", "call_id", "c1", "title", "张三");
        Notification n = call("c1");
        // Delivering the answer intent with newIntent covers a button pressed while the activity
        // is already running.
        app.newIntent(shadowOf(n.actions[1].actionIntent).getSavedIntent());
        assertAction(events("pushNotificationActionPerformed"), "answer");

        // Restarting from the decline intent covers a cold start; start resets the plugin's static
        // state, so the earlier answer event is not replayed.
        app = MainActivityTest.start(shadowOf(n.actions[0].actionIntent).getSavedIntent());
        assertAction(events("pushNotificationActionPerformed"), "decline");
    }

    private static void assertAction(List<JSObject> got, String action) throws Exception {
        assertEquals(1, got.size());
        JSObject notification = got.get(0).getJSObject("notification");
        assertEquals("m1", notification.getString("id"));
        assertEquals(action, notification.getJSObject("data").getString("push_action"));
        assertEquals("c1", notification.getJSObject("data").getString("call_id"));
    }
}
