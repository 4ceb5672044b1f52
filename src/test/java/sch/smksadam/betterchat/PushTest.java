/*
 * Checks under Robolectric how BetterChat handles push tokens and pushed messages and calls, end
 * to end from a delivered push to notifications, activities and the page's JavaScript. Each test
 * fakes a push through the helper `push`, which starts `BetterChatMessagingService` with the
 * messaging action so its string extras become the message data. The setup shares the application
 * and its `NotificationManager`, which the tests read by notification id. Message notifications
 * are read at 8001 and call notifications at 8002, so a later push with the same kind replaces the
 * earlier one.
 */
package sch.smksadam.betterchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;
    private NotificationManager notifications;

    @Before
    public void allowNotifications() {
        app = RuntimeEnvironment.getApplication();
        // Granting the notification permission lets the service's posted notifications reach the
        // shadow manager the tests inspect.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications = app.getSystemService(NotificationManager.class);
        // A push comes to a fresh process; earlier tests in this JVM may have left MainActivity resumed.
        ReflectionHelpers.setStaticField(MainActivity.class, "activityVisible", false);
    }

    /** Delivers a push the way the messaging service is started for one. */
    private static void push(String... data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Arguments are read as key/value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int index = 0; index < data.length; index += 2) intent.putExtra(data[index], data[index + 1]);
        // Start id 1 is passed because the service stops itself with the id it was started with.
        Robolectric.buildService(BetterChatMessagingService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void tokenIsStoredAndSentToThePage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The token listener is posted to the main looper, so idling it is what delivers the token
        // to storage and the page.
        shadowOf(Looper.getMainLooper()).idle();
        String token = BetterChatMessagingService.getStoredToken(app);
        assertTrue(token.length() > 0);
        WebView web = MainActivityTest.webView(activity);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(
                "'betterchat-native-push-token',{detail:{token:\"" + token + "\"}}"));

        // A separate service instance stands for the messaging system reporting a new token while
        // the activity is open.
        BetterChatMessagingService service = Robolectric.buildService(BetterChatMessagingService.class).create().get();
        service.onNewToken("  fresh-token  ");
        // A blank token must not overwrite the stored one, so the page still reads the trimmed
        // "fresh-token".
        service.onNewToken("   ");
        assertEquals("fresh-token", BridgeTest.page(activity, "getPushToken"));
    }

    @Test
    public void messagesAndCallsBecomeNotificationsAndCallEndClearsThem() {
        push("title", "Guru", "body", "Besok ujian", "url", "https://school.example/betterchat/chat/4");
        Notification message = shadowOf(notifications).getNotification(8001);
        assertEquals("betterchat_messages_v2", message.getChannelId());
        assertEquals("Besok ujian", message.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("https://school.example/betterchat/chat/4",
                shadowOf(message.contentIntent).getSavedIntent().getDataString());
        // A push whose only field is a URL on another host falls back to the default title and
        // opens `START_URL` instead.
        push("url", "https://evil.example/");
        message = shadowOf(notifications).getNotification(8001);
        assertEquals("Pesan BetterChat", message.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.START_URL, shadowOf(message.contentIntent).getSavedIntent().getDataString());

        // A call push with `call_id` 12 gets its own notification, ringing through a full-screen
        // intent with a decline action.
        push("event_type", "video_call", "caller", "Guru Kelas", "call_id", "12");
        Notification call = shadowOf(notifications).getNotification(8002);
        assertEquals("betterchat_video_calls_v4", call.getChannelId());
        Intent ringing = shadowOf(call.fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), ringing.getComponent().getClassName());
        assertNotNull(call.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class));
        // The same call id with a voice type replaces the video-call notification, switching
        // channels.
        push("event_type", "voice_call", "call_id", "12");
        assertEquals("betterchat_voice_calls_v4", shadowOf(notifications).getNotification(8002).getChannelId());

        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, ringing).setup().get();
        push("event_type", "call_end", "call_id", "12");
        // The call-end handling reaches the ringing screen through the main looper, so idling is
        // needed before checking that it finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(8002));
        assertTrue(screen.isFinishing());

        notifications.cancelAll();
        // With `MainActivity` resumed, a message push posts nothing, and a call rings into
        // `MainActivity` rather than `IncomingCallActivity`.
        Robolectric.buildActivity(MainActivity.class).setup();
        push("title", "Guru");
        assertNull(shadowOf(notifications).getNotification(8001));
        push("event_type", "voice_call", "call_id", "13");
        Intent visible = shadowOf(shadowOf(notifications).getNotification(8002).fullScreenIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), visible.getComponent().getClassName());
    }

    @Test
    public void acceptOnAPushedCallReachesThePage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = MainActivityTest.webView(controller.get());
        // Marks the start page as loaded so the activity can pass page events once it comes back.
        shadowOf(web).getWebViewClient().onPageFinished(web, MainActivity.START_URL);
        // Moving the activity to the background makes the call post a notification with an answer
        // intent.
        controller.pause().stop();
        push("event_type", "voice_call", "call_id", "31", "url", "https://school.example/betterchat/chat/9");
        PendingIntent accept = shadowOf(notifications).getNotification(8002)
                .extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class);
        // Delivering the answer intent to the running activity simulates tapping Accept.
        controller.newIntent(shadowOf(accept).getSavedIntent());
        assertNull(shadowOf(notifications).getNotification(8002));
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://school.example/betterchat/chat/9");
        // The string `call_id` "31" reaches the page as the number 31, only after the pushed chat
        // URL has finished loading.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("{action:\"accept\",callId:31}"));
    }
}
