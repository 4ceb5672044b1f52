/*
 * Calls MainActivity's JavaScript bridge the way the page does: page finds the object registered
 * as BetterChatAndroid on the activity's WebView and invokes its methods through reflection. open
 * builds a fresh, fully set-up activity before each test. Each test then checks the platform
 * effect through Robolectric shadows: posted notifications and the intents behind their taps,
 * permission prompts and settings screens, audio mode and route, and DownloadManager requests.
 * URLs coming from the page are checked throughout: one off the allowed host is swapped for
 * START_URL or refused with a toast.
 */
package sch.smksadam.betterchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;
import android.webkit.CookieManager;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowToast;

/** The page's calls, made through the BetterChatAndroid object that MainActivity adds. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Matches the accepted attachment shape: an uploads path ending in a 32-hex-digit file name.
     * The test shows that the shorter abc.pdf name is refused, and so is the same path on another
     * host.
     */
    private static final String ATTACHMENT =
            "https://school.example/uploads/telegram/2025/01/0123456789abcdef0123456789abcdef.pdf";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private NotificationManager notifications;

    @Before
    public void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        notifications = activity.getSystemService(NotificationManager.class);
    }

    /**
     * Picks the first public method whose name matches, without looking at parameter types; invoke
     * unboxes the int and boolean arguments. An exception thrown inside the bridge arrives wrapped
     * in InvocationTargetException, and an unknown name throws NoSuchMethodException.
     */
    static Object page(MainActivity activity, String name, Object... args) throws Exception {
        Object bridge = shadowOf(MainActivityTest.webView(activity)).getJavascriptInterface("BetterChatAndroid");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * The saved intent is what a tap on the notification would launch.
     */
    private Intent tapTarget(PendingIntent pending) {
        return shadowOf(pending).getSavedIntent();
    }

    @Test
    public void unreadMessagePostsNotificationThatOpensTheChat() throws Exception {
        shadowOf(activity).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Arguments are count, sender, text and chat URL; the notification uses id 8001 on the
        // message channel, its title is the sender, and a tap opens that chat in MainActivity.
        page(activity, "notifyUnread", 3, "Guru", "Besok ujian", "https://school.example/betterchat/chat/4");
        Notification message = shadowOf(notifications).getNotification(8001);
        assertEquals(MainActivity.MESSAGE_CHANNEL, message.getChannelId());
        assertEquals("Guru", message.extras.getString(Notification.EXTRA_TITLE));
        Intent open = tapTarget(message.contentIntent);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://school.example/betterchat/chat/4", open.getDataString());

        // Null sender and text still post a notification under the same id 8001, but the off-host
        // URL is replaced by START_URL as the tap target.
        page(activity, "notifyUnread", 1, null, null, "https://evil.example/chat");
        assertEquals(MainActivity.START_URL, tapTarget(shadowOf(notifications).getNotification(8001).contentIntent).getDataString());
    }

    @Test
    public void incomingCallRingsOnItsChannelAndCancelClosesTheCallScreen() throws Exception {
        shadowOf(activity).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The call id travels as a query parameter of the chat URL.
        String call = MainActivity.START_URL + "?betterchat_call_id=9";
        // While the activity is in front, a video call rings on the video channel, and its
        // full-screen intent goes to MainActivity; the answer action is the call URL with the
        // accept action appended.
        page(activity, "notifyIncomingCall", "Guru Kelas", "video", call);
        Notification video = shadowOf(notifications).getNotification(8002);
        assertEquals(MainActivity.VIDEO_CALL_CHANNEL, video.getChannelId());
        assertEquals(MainActivity.class.getName(), tapTarget(video.fullScreenIntent).getComponent().getClassName());
        PendingIntent accept = video.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class);
        assertEquals(call + "&betterchat_call_action=accept", tapTarget(accept).getDataString());
        assertNotNull(video.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class));

        // Once the activity is paused, the full-screen intent goes to IncomingCallActivity and
        // carries the id 9 taken from the URL's query.
        controller.pause();
        page(activity, "notifyIncomingCall", "Guru Kelas", "voice", call);
        Notification voice = shadowOf(notifications).getNotification(8002);
        assertEquals(MainActivity.VOICE_CALL_CHANNEL, voice.getChannelId());
        Intent ringing = tapTarget(voice.fullScreenIntent);
        assertEquals(IncomingCallActivity.class.getName(), ringing.getComponent().getClassName());
        assertEquals("9", ringing.getStringExtra("betterchat_call_id"));

        // The finish is posted to the main looper, so the screen only counts as finishing after
        // the idle, once the notification under 8002 is gone.
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, ringing).setup().get();
        page(activity, "cancelIncomingCall");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(8002));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void notificationPermissionThenFullScreenCallAccess() throws Exception {
        // Notifications are not granted yet, so the first call prompts for them, and the
        // full-screen access request starts nothing.
        page(activity, "requestNotificationPermission");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Cleared so that the null check below is not fooled by activities started earlier.
        shadowOf(activity).clearNextStartedActivities();
        page(activity, "requestCallNotificationAccess");
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Request code 43 with a granted result moves on to the full-screen-intent settings screen
        // for this package.
        activity.onRequestPermissionsResult(43, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {0});
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settings.getAction());
        assertEquals("package:sch.smksadam.betterchat", settings.getDataString());
    }

    @Test
    public void speakerRouteAndReset() throws Exception {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The speaker has to be in the available device list for the route to select it; enabling
        // switches to communication mode with that device, and reset restores normal mode with no
        // device.
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        shadowOf(audio).setAvailableCommunicationDevices(List.of(speaker));
        page(activity, "setSpeakerphoneEnabled", true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(speaker, audio.getCommunicationDevice());
        page(activity, "resetCallAudioRoute");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertNull(audio.getCommunicationDevice());
    }

    @Test
    public void attachmentsOpenOrDownloadOnlyFromTheUploadsPath() throws Exception {
        // The view intent sits inside a chooser, keeping the attachment URL and the MIME type it
        // was given.
        page(activity, "openAttachment", ATTACHMENT, "application/pdf", "rapor.pdf");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(ATTACHMENT, view.getDataString());
        assertEquals("application/pdf", view.getType());

        // The WebView's session cookie for the attachment URL is copied into the download
        // request's Cookie header.
        CookieManager.getInstance().setCookie(ATTACHMENT, "session=abc");
        // Slash and colon in the name become underscores, so "nilai/akhir:1.pdf" is saved as
        // nilai_akhir_1.pdf under Download.
        page(activity, "downloadAttachment", ATTACHMENT, "nilai/akhir:1.pdf", "application/pdf");
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/nilai_akhir_1.pdf"));

        // Refused URLs produce a toast and no download.
        page(activity, "downloadAttachment", "https://school.example/uploads/telegram/2025/01/abc.pdf", "x", null);
        assertEquals("Tautan lampiran tidak valid.", ShadowToast.getTextOfLatestToast());
        // Reset so the second assertion sees only the toast from the refused openAttachment call.
        ShadowToast.reset();
        page(activity, "openAttachment", ATTACHMENT.replace("school.example", "evil.example"), null, null);
        assertEquals("Tautan lampiran tidak valid.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceFactsForThePage() throws Exception {
        // The device name is manufacturer and model joined by a space and trimmed; the reported
        // version is the installed 1.8.3.
        assertEquals((Build.MANUFACTURER + " " + Build.MODEL).trim(), page(activity, "getDeviceName"));
        assertEquals("1.8.3", page(activity, "getAppVersion"));
    }
}
