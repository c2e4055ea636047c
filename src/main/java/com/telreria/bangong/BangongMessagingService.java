/*
 * Handles incoming push messages with three special cases. A call message that arrives while the
 * app is not in the foreground gets its own ringing notification. A call_end message removes that
 * notification. A badge message with clear removes the notification whose tag is that value. Call
 * notifications are keyed by the tag "call" plus the call id's hashCode, and both showCall and the
 * call_end branch depend on that pair. Every message then still goes to the plugin's own
 * onMessageReceived, and ensureChannels creates the four channels named by the constants.
 */
package com.telreria.bangong;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * 来电（type=call）在 app 不在前台时自己画来电通知；call_end / badge(clear) 收掉对应通知；
 * 其余都交给插件默认处理。
 */
public class BangongMessagingService extends MessagingService {
    public static final String CH_QUIET = "messages_quiet";
    public static final String CH_MESSAGES = "messages";
    public static final String CH_AI = "ai_review";
    public static final String CH_CALLS = "calls";
    private static final String CALL_TAG = "call";

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        String type = d.get("type");
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // call 的通知在 showCall 里自己画；call_end/badge(clear) 在这里收掉对应通知
        if ("call".equals(type) && !isForeground()) {
            ensureChannels(this);
            showCall(msg, d);
        } else if ("call_end".equals(type) && d.get("call_id") != null) {
            // The id has to match the one in showCall's notify(CALL_TAG, callId.hashCode()),
            // otherwise the ringing notification stays up.
            nm.cancel(CALL_TAG, d.get("call_id").hashCode());
        } else if ("badge".equals(type) && d.get("clear") != null) {
            // clear 是通知的 tag，按 (tag, 0) cancel
            nm.cancel(d.get("clear"), 0);
        }
        // Runs for every type, including calls already drawn above, so the plugin also sees each
        // message.
        super.onMessageReceived(msg);
    }

    /** app 在前台时不弹系统来电通知 */
    private boolean isForeground() {
        // getMyMemoryState fills in the importance of this app's own process; any value other than
        // foreground counts as not foreground.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /** 通知点哪个动作按钮都拉起 app；动作通过 extras.push_action 传递。 */
    private PendingIntent openApp(RemoteMessage msg, Map<String, String> d, String action, int req) {
        // Every pending intent carries the whole data map plus push_action, so the activity can
        // tell tap, decline and answer apart.
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Falls back to the current time in milliseconds when the message has no id.
        i.putExtra("google.message_id", msg.getMessageId() != null ? msg.getMessageId() : String.valueOf(System.currentTimeMillis()));
        for (Map.Entry<String, String> e : d.entrySet()) {
            i.putExtra(e.getKey(), e.getValue());
        }
        i.putExtra("push_action", action);
        // Intents that differ only in extras count as equal, so with FLAG_UPDATE_CURRENT each
        // action needs its own request code; otherwise the last one built would overwrite the
        // others' extras.
        return PendingIntent.getActivity(this, req, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void showCall(RemoteMessage msg, Map<String, String> d) {
        // Returns quietly when notifications are disabled or call_id is missing, since the call id
        // keys the notification.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return;
        String callId = d.get("call_id");
        if (callId == null) return;
        boolean silent = "1".equals(d.get("silent")); // 静默：走安静频道，不全屏
        long lifetime = 30000;
        // A missing or non-numeric lifetime makes parseLong throw, which leaves the 30000 ms
        // default; "45000" gives a 45 s timeout.
        try { lifetime = Long.parseLong(d.get("lifetime")); } catch (Exception ignored) {}
        // This is the same hash the call_end branch cancels by; the tap intent uses id, and the
        // two actions use id+1 and id+2.
        int id = callId.hashCode();
        PendingIntent tap = openApp(msg, d, "tap", id);
        // Silent calls go to the quiet channel at low priority and can be swiped away; other calls
        // stay ongoing until they are tapped, acted on or timed out.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, silent ? CH_QUIET : CH_CALLS)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setColor(getResources().getColor(R.color.notify_color, getTheme()))
            .setContentTitle(d.get("title"))
            .setContentText(d.get("body"))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(silent ? NotificationCompat.PRIORITY_LOW : NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .setOngoing(!silent)
            .setTimeoutAfter(lifetime) // 到点系统自动收
            .addAction(0, "拒绝", openApp(msg, d, "decline", id + 1))
            .addAction(0, "接听", openApp(msg, d, "answer", id + 2));
        // 全屏只给非静默来电
        if (!silent) b.setFullScreenIntent(tap, true);
        try {
            // A SecurityException from posting is swallowed, so the call then shows no
            // notification.
            NotificationManagerCompat.from(this).notify(CALL_TAG, id, b.build());
        } catch (SecurityException ignored) {}
    }

    /**
     * Creates each channel only when it is absent, so repeated calls are harmless; an existing
     * channel keeps its old settings even if the values here change.
     */
    public static void ensureChannels(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        if (nm.getNotificationChannel(CH_MESSAGES) == null) {
            NotificationChannel c = new NotificationChannel(CH_MESSAGES, ctx.getString(R.string.push_channel_messages), NotificationManager.IMPORTANCE_HIGH);
            c.setDescription("单聊、群聊新消息");
            c.enableVibration(true);
            c.setShowBadge(true);
            nm.createNotificationChannel(c);
        }
        // 只进通知栏，不响不振
        if (nm.getNotificationChannel(CH_QUIET) == null) {
            NotificationChannel c = new NotificationChannel(CH_QUIET, ctx.getString(R.string.push_channel_messages_quiet), NotificationManager.IMPORTANCE_LOW);
            c.setDescription("勿扰时段内的消息：只进通知栏，不响不振");
            c.setSound(null, null);
            c.enableVibration(false);
            nm.createNotificationChannel(c);
        }
        if (nm.getNotificationChannel(CH_AI) == null) {
            NotificationChannel c = new NotificationChannel(CH_AI, ctx.getString(R.string.push_channel_ai_review), NotificationManager.IMPORTANCE_HIGH);
            c.setDescription("Claude 起草、需要你确认后才发出的消息");
            nm.createNotificationChannel(c);
        }
        if (nm.getNotificationChannel(CH_CALLS) == null) {
            NotificationChannel c = new NotificationChannel(CH_CALLS, ctx.getString(R.string.push_channel_calls), NotificationManager.IMPORTANCE_HIGH);
            c.setDescription("语音、视频来电（全屏、铃声）");
            c.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            c.enableVibration(true);
            // Off/on pattern in ms: start at once, buzz 1000, pause 800, buzz 1000, pause 800.
            c.setVibrationPattern(new long[]{0, 1000, 800, 1000, 800});
            c.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
            c.setBypassDnd(false);
            nm.createNotificationChannel(c);
        }
    }
}
