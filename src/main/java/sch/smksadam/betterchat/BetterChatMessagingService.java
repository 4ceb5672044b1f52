/*
 * Receives Firebase Cloud Messaging tokens and data messages and turns the messages into system
 * notifications. onNewToken trims the token and stores it in private preferences, where
 * getStoredToken reads it back. onMessageReceived branches on event_type. call_end cancels the
 * call notification and dismisses IncomingCallActivity. voice_call and video_call post a ringing
 * call notification with accept and reject actions. Anything else posts a message notification
 * unless MainActivity reports itself visible. Every link placed in a notification passes through
 * safeBetterChatUri, and payload text through safe, which trims, flattens and caps it.
 */
package sch.smksadam.betterchat;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Handles FCM messages and shows message and incoming-call notifications. */
public class BetterChatMessagingService extends FirebaseMessagingService {
    private static final String PUSH_PREFERENCES = "betterchat_push";
    private static final String TOKEN_KEY = "fcm_token";
    /**
     * A fixed id, so each new message replaces the previous message notification instead of adding
     * another.
     */
    private static final int MESSAGE_NOTIFICATION_ID = 8001;
    /**
     * Package-visible, so classes in this package can cancel the ringing call notification by the
     * same id.
     */
    static final int CALL_NOTIFICATION_ID = 8002;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        storeToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        // A missing or blank event_type is treated as a plain message.
        String eventType = safe(data.get("event_type"), "message");

        // Handled before the visibility test, so a hang-up is applied even while the app is in the
        // foreground.
        if ("call_end".equals(eventType)) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(CALL_NOTIFICATION_ID);
            IncomingCallActivity.dismiss(this, data.get("call_id"));
            return;
        }

        boolean incomingCall = "voice_call".equals(eventType) || "video_call".equals(eventType);
        // Messages are suppressed while MainActivity is visible; calls are shown either way.
        if (MainActivity.isVisible() && !incomingCall) return;

        // Channels are created on every notifying message, so they exist before the builders refer
        // to their ids.
        createNotificationChannels();
        if (incomingCall) {
            showCallNotification(data, "video_call".equals(eventType));
        } else {
            showMessageNotification(data);
        }
    }

    /**
     * Null or blank tokens are ignored and leave any stored token in place. getStoredToken returns
     * an empty string if nothing was ever stored.
     */
    static void storeToken(Context context, String token) {
        if (token == null || token.trim().isEmpty()) return;
        context.getSharedPreferences(PUSH_PREFERENCES, MODE_PRIVATE)
            .edit()
            .putString(TOKEN_KEY, token.trim())
            .apply();
    }

    static String getStoredToken(Context context) {
        return context.getSharedPreferences(PUSH_PREFERENCES, MODE_PRIVATE).getString(TOKEN_KEY, "");
    }

    /**
     * Does nothing below API 26, where the builders use setDefaults instead. Channel ids carry
     * suffixes because a channel's sound and vibration cannot change after creation, so new
     * settings need a new id.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        AudioAttributes notificationAudio = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();

        NotificationChannel messages = new NotificationChannel(
            "betterchat_messages_v2",
            "Pesan BetterChat Premium",
            NotificationManager.IMPORTANCE_HIGH
        );
        messages.setDescription("Popup pesan baru BetterChat pada layar aktif dan layar terkunci");
        messages.enableVibration(true);
        // A vibration pattern alternates wait and vibrate times in ms: no delay, buzz 180, pause
        // 80, buzz 240.
        messages.setVibrationPattern(new long[] { 0, 180, 80, 240 });
        messages.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notificationAudio);
        messages.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        messages.setShowBadge(true);
        manager.createNotificationChannel(messages);

        // Call channels use ringtone usage and the default ringtone, unlike the notification sound
        // of the message channel.
        AudioAttributes ringtoneAudio = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        createCallChannel(
            manager,
            "betterchat_voice_calls_v4",
            "Panggilan Suara BetterChat",
            "Panggilan suara masuk BetterChat",
            ringtoneAudio,
            new long[] { 0, 520, 180, 520, 180, 720 }
        );
        createCallChannel(
            manager,
            "betterchat_video_calls_v4",
            "Panggilan Video BetterChat",
            "Panggilan video masuk BetterChat",
            ringtoneAudio,
            new long[] { 0, 420, 150, 420, 150, 620 }
        );
    }

    /**
     * Builds both the voice and video call channels, which differ only in id, labels and vibration
     * pattern.
     */
    private void createCallChannel(NotificationManager manager, String id, String name, String description, AudioAttributes audio, long[] vibration) {
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(description);
        channel.enableVibration(true);
        channel.setVibrationPattern(vibration);
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), audio);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    /**
     * A missing title or body falls back to a default text. The tap target is the payload url
     * after safeBetterChatUri, under request code 177. setOnlyAlertOnce(false) makes every new
     * message alert again even though it reuses MESSAGE_NOTIFICATION_ID.
     */
    private void showMessageNotification(Map<String, String> data) {
        if (!notificationAllowed()) return;
        String title = safe(data.get("title"), "Pesan BetterChat");
        String body = safe(data.get("body"), "Pesan baru");
        PendingIntent intent = openPendingIntent(data.get("url"), 177);

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, "betterchat_messages_v2")
            : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setContentIntent(intent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setColor(Color.parseColor("#0A8F84"))
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setPriority(Notification.PRIORITY_HIGH)
            .setShowWhen(true)
            .setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setDefaults(Notification.DEFAULT_ALL);
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(MESSAGE_NOTIFICATION_ID, builder.build());
    }

    /**
     * If the app is visible, a tap opens MainActivity at the call url. Otherwise it opens
     * IncomingCallActivity, and the same intent serves as the full-screen intent so the call can
     * fill the screen. Accept and reject both reach MainActivity through a betterchat_call_action
     * query parameter.
     */
    private void showCallNotification(Map<String, String> data, boolean video) {
        if (!notificationAllowed()) return;
        String caller = safe(data.get("caller"), "Pengguna BetterChat");
        String title = video ? "Panggilan video BetterChat" : "Panggilan suara BetterChat";
        String body = caller + " sedang menghubungi Anda";
        boolean appVisible = MainActivity.isVisible();

        PendingIntent openIntent = appVisible
            ? openPendingIntent(data.get("url"), 178)
            : incomingCallPendingIntent(data, caller, video, 178);

        // Reject and accept use different request code bases, 179 and 180, and the hashed key
        // includes the action, so the two get separate PendingIntents.
        PendingIntent rejectIntent = callActionPendingIntent(
            data.get("url"),
            data.get("call_id"),
            "reject",
            179
        );
        PendingIntent acceptIntent = callActionPendingIntent(
            data.get("url"),
            data.get("call_id"),
            "accept",
            180
        );

        String channelId = video ? "betterchat_video_calls_v4" : "betterchat_voice_calls_v4";
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, channelId)
            : new Notification.Builder(this);
        // Ongoing and not auto-cancelled, so the user cannot swipe it away. It ends when a
        // call_end message cancels CALL_NOTIFICATION_ID or when the timeout below expires.
        builder.setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(openIntent)
            .setAutoCancel(false)
            .setOngoing(true)
            .setColor(Color.parseColor(video ? "#5367C8" : "#0A8F84"))
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setPriority(Notification.PRIORITY_MAX)
            .setOnlyAlertOnce(false)
            .setShowWhen(true)
            .setWhen(System.currentTimeMillis());
        // API 31 and later refuse a CallStyle notification without a full-screen intent, so there
        // it is set even while the app is visible, where it only reopens MainActivity.
        if (!appVisible || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setFullScreenIntent(openIntent, true);
        }

        // API 31 and later use the system CallStyle with decline and answer buttons. Older
        // releases get a big-text body and two plain actions, reject first, then accept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Person callerPerson = new Person.Builder()
                .setName(caller)
                .setImportant(true)
                .build();
            Notification.CallStyle callStyle = Notification.CallStyle.forIncomingCall(
                callerPerson,
                rejectIntent,
                acceptIntent
            )
                .setIsVideo(video)
                .setDeclineButtonColorHint(Color.parseColor("#EF5E70"))
                .setAnswerButtonColorHint(Color.parseColor("#18A978"));
            builder.setStyle(callStyle)
                .setColorized(true);
        } else {
            builder.setStyle(new Notification.BigTextStyle().bigText(body + ". Pilih Terima atau Tolak."))
                .addAction(new Notification.Action.Builder(
                    android.R.drawable.ic_menu_close_clear_cancel,
                    "Tolak",
                    rejectIntent
                ).build())
                .addAction(new Notification.Action.Builder(
                    android.R.drawable.sym_action_call,
                    "Terima",
                    acceptIntent
                ).build());
        }
        // On API 26 and later the notification removes itself after 65,000 ms. Older releases have
        // no timeout and take sound and vibration from setDefaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setTimeoutAfter(65_000L);
        } else {
            builder.setDefaults(Notification.DEFAULT_ALL);
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(CALL_NOTIFICATION_ID, builder.build());
    }

    /**
     * A missing call_id becomes "0". The request code is the base plus the call id's hash reduced
     * to 0 to 9999, so separate calls tend to get separate PendingIntents. Example: base 178 and a
     * remainder of 42 give 220.
     */
    private PendingIntent incomingCallPendingIntent(
        Map<String, String> data,
        String caller,
        boolean video,
        int requestCodeBase
    ) {
        String callId = safe(data.get("call_id"), "0");
        Intent intent = new Intent(this, IncomingCallActivity.class)
            .putExtra("betterchat_call_url", safeBetterChatUri(data.get("url")).toString())
            .putExtra("betterchat_call_id", callId)
            .putExtra("betterchat_call_caller", caller)
            .putExtra("betterchat_call_type", video ? "video" : "voice")
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int requestCode = requestCodeBase + Math.abs(callId.hashCode() % 10000);
        return PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Appends betterchat_call_action to the filtered url. The call id is added only when the url
     * carries none and callId is non-blank, so an id already in the url wins. Example: an id of "
     * 42 " with action accept appends ?betterchat_call_action=accept&betterchat_call_id=42.
     */
    private PendingIntent callActionPendingIntent(String url, String callId, String action, int requestCodeBase) {
        Uri source = safeBetterChatUri(url);
        Uri.Builder builder = source.buildUpon()
            .appendQueryParameter("betterchat_call_action", action);
        if (source.getQueryParameter("betterchat_call_id") == null && callId != null && !callId.trim().isEmpty()) {
            builder.appendQueryParameter("betterchat_call_id", callId.trim());
        }
        Intent intent = new Intent(this, MainActivity.class)
            .setData(builder.build())
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The key is the call id (or "0") joined to the action, as in "42:accept", so accept and
        // reject of one call hash different strings.
        int requestCode = requestCodeBase + Math.abs((safe(callId, "0") + ":" + action).hashCode() % 10000);
        return PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Opens MainActivity with the filtered url as its data under the fixed request code the caller
     * passes in.
     */
    private PendingIntent openPendingIntent(String url, int requestCode) {
        Intent intent = new Intent(this, MainActivity.class)
            .setData(safeBetterChatUri(url))
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Returns the parsed url only when its scheme is https and its host is MainActivity's allowed
     * host or ends with it as a subdomain. A null, blank or hostless url, or another scheme or
     * host, falls back to MainActivity's START_URL. Example: an http url on the right host still
     * falls back.
     */
    private Uri safeBetterChatUri(String url) {
        Uri fallback = Uri.parse(MainActivity.START_URL);
        if (url == null || url.trim().isEmpty()) return fallback;
        Uri candidate = Uri.parse(url.trim());
        String host = candidate.getHost();
        return "https".equalsIgnoreCase(candidate.getScheme())
            && host != null
            && (host.equalsIgnoreCase(MainActivity.ALLOWED_HOST) || host.endsWith("." + MainActivity.ALLOWED_HOST))
            ? candidate
            : fallback;
    }

    /**
     * Below API 33 notifications need no runtime permission, so this returns true. From API 33 it
     * requires POST_NOTIFICATIONS to be granted.
     */
    private boolean notificationAllowed() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Null or blank returns the fallback. Otherwise line feeds and carriage returns become spaces,
     * the ends are trimmed and the result is cut to 220 characters. Example: "  Hi\nthere " gives
     * "Hi there".
     */
    private static String safe(String value, String fallback) {
        if (value == null || value.trim().isEmpty()) return fallback;
        String sanitized = value.replace('\n', ' ').replace('\r', ' ').trim();
        return sanitized.length() > 220 ? sanitized.substring(0, 220) : sanitized;
    }
}
