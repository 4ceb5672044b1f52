/*
 * Tests the in-app update flow under Robolectric against a local UpdateServer, which serves the
 * APK named by the update.apk system property with a chosen version code and name. Each step
 * restarts the server through serve and launches MainActivity, with or without the
 * force_app_update_check extra. It then polls with waitFor, idling the main looper until a dialog,
 * toast, notification or started activity appears. The static ShadowToast and ShadowAlertDialog
 * state is reset between steps so that each wait sees only the newest result rather than one left
 * by an earlier step.
 */
package sch.smksadam.betterchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import example.apphost.UpdateServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * The update.apk property must be set before this class loads: new File with a null path
     * throws NullPointerException during class initialisation.
     */
    private static final File APK = new File(System.getProperty("update.apk"));
    /**
     * Holds the single running server; serve replaces it and stopServer shuts it down after each
     * test.
     */
    private UpdateServer server;

    /**
     * Stops the previous server first, so a test can change the advertised version between
     * launches; every server advertises the same single release note that the first test looks for
     * in the dialog.
     */
    private void serve(long versionCode, String versionName) throws Exception {
        if (server != null) server.stop();
        server = UpdateServer.start(APK, versionCode, versionName, List.of("Panggilan lebih jernih"), false);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /**
     * Polls every 20 ms for up to 20 seconds, idling the main looper between polls so callbacks
     * posted by background checks get to run. The final assert evaluates the condition once more,
     * so one that turns true right at the deadline still passes; a real timeout fails with "timed
     * out".
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Returns the newest toast's text; callers reset ShadowToast beforehand whenever an earlier
     * toast would otherwise end the wait at once.
     */
    private static String waitForToast() throws InterruptedException {
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Returns the newest dialog; a dialog left over from an earlier step ends this wait
     * immediately, which is why waitForDialogAfterForcedStart resets first.
     */
    private static AlertDialog waitForDialog() throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * setup() runs the activity through create, start and resume; forced adds the extra that asks
     * for a check whose outcome is reported even when no newer version exists.
     */
    private static MainActivity launch(boolean forced) {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("force_app_update_check", forced)).setup().get();
    }

    @Test
    public void checkOffersNewerVersionAndForcedCheckReportsLatestOrFailure() throws Exception {
        // Version 184 is newer than the installed app, so a normal launch offers it; the message
        // is asserted as version, then size in MB, then a blank line and the bulleted note.
        serve(184, "1.8.4");
        launch(false);
        String message = shadowOf(waitForDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("Versi 1.8.4 · ") && message.contains(" MB\n\n• Panggilan lebih jernih"));

        // With 183 advertised, nothing is newer, and a forced launch reports that the app is
        // current through a toast instead of a dialog.
        serve(183, "1.8.3");
        launch(true);
        assertEquals("BetterChat sudah memakai versi terbaru.", waitForToast());

        // Cleared so the previous toast cannot satisfy the next wait.
        ShadowToast.reset();
        // An empty version name makes the check fail, and the forced launch reports the failure in
        // a toast.
        serve(184, "");
        launch(true);
        assertTrue(waitForToast().startsWith("Pemeriksaan pembaruan belum berhasil."));

        // The array lets the lambda write a result; its non-null starting value proves that the
        // callback ran before checkAsync returned and passed a null update for the failing server.
        Object[] result = {"not called"};
        AppUpdateManager.checkAsync(RuntimeEnvironment.getApplication(), false, (update, error) -> result[0] = update);
        assertNull(result[0]);
    }

    @Test
    public void backgroundCheckNotifiesAndItsTapChecksAgain() throws Exception {
        // A BOOT_COMPLETED broadcast aimed at the app's own package starts a background check; the
        // update notification appears, and a next check is scheduled with AlarmManager.
        serve(184, "1.8.4");
        Application app = RuntimeEnvironment.getApplication();
        // Granted so that posting the notification is allowed on API levels that require this
        // runtime permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(notifications).getNotification(AppUpdateManager.UPDATE_NOTIFICATION_ID) != null);
        assertNotNull(shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        Notification notification = shadowOf(notifications).getNotification(AppUpdateManager.UPDATE_NOTIFICATION_ID);
        // Tapping the notification reopens MainActivity with the forced-check extra set.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("force_app_update_check", false));

        // A plain start shows no dialog here, so the dialog that follows can only come from
        // newIntent delivering the notification's tap intent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        controller.newIntent(open);
        assertTrue(shadowOf(waitForDialog()).getMessage().toString().startsWith("Versi 1.8.4"));
    }

    @Test
    public void downloadedUpdateIsVerifiedThenInstalledOrRejected() throws Exception {
        // Walks the download path twice: first a good APK that goes on to the installer, then a
        // corrupt one that is rejected at the next start.
        serve(184, "1.8.4");
        MainActivity activity = launch(false);
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Robolectric numbers downloads from 0, Android's provider from 1: take 0 first.
        downloads.enqueue(new DownloadManager.Request(Uri.parse(MainActivity.START_URL)));
        // Clicking the offer's positive button enqueues the APK download, which becomes request 1
        // after the placeholder request 0.
        download(waitForDialog());
        DownloadManager.Request request = shadowOf(downloads).getRequest(1);
        assertEquals("https://app-host.example/betterchat/BetterChat.apk", shadowOf(request).getUri().toString());
        // Robolectric fetches nothing, so the test copies the real APK into the destination the
        // app chose and marks the request successful.
        File target = new File(shadowOf(request).getDestination().getPath());
        Files.copy(APK.toPath(), target.toPath());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast carries download id 1, matching the request just enqueued.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        // The app cannot install packages yet, so it first opens the unknown-sources settings
        // screen and waits for that screen's result.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());

        // Once installs are allowed and settings returns RESULT_OK, the app opens the APK with
        // ACTION_VIEW through a FileProvider content URI named after the version.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://sch.smksadam.betterchat.fileprovider/downloads/BetterChat-1.8.4.apk",
                installer.getData().toString());
        // Opened once: the next start finds no stored update to open again.
        assertEquals(-1, activity.getSharedPreferences("betterchat_app_update_download", Context.MODE_PRIVATE)
                .getLong("download_id", -1));

        // A download whose bytes don't match, found finished at the next start.
        download(waitForDialogAfterForcedStart());
        // The forced start offers the update again, and clicking it enqueues request 2.
        DownloadManager.Request second = shadowOf(downloads).getRequest(2);
        File corrupt = new File(shadowOf(second).getDestination().getPath());
        // Three bytes cannot match the expected SHA-256 of the APK.
        Files.write(corrupt.toPath(), new byte[] {1, 2, 3});
        shadowOf(second).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        ShadowToast.reset();
        // A normal launch finds the finished download, rejects it with a toast, deletes the file
        // and clears the stored download id.
        launch(false);
        assertEquals("Pembaruan ditolak: SHA-256 APK tidak cocok", waitForToast());
        assertFalse(corrupt.exists());
        assertEquals(-1, activity.getSharedPreferences("betterchat_app_update_download", Context.MODE_PRIVATE)
                .getLong("download_id", -1));
    }

    /**
     * Idling after the click lets the enqueue posted by the dialog run before the test reads the
     * DownloadManager requests.
     */
    private static void download(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The reset keeps waitForDialog from returning the dialog that was already clicked.
     */
    private static AlertDialog waitForDialogAfterForcedStart() throws InterruptedException {
        ShadowAlertDialog.reset();
        launch(true);
        return waitForDialog();
    }
}
