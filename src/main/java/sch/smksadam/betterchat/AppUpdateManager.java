/*
 * Polls a remote JSON update manifest over HTTPS, compares its version code with the installed
 * package's, and posts a notification when the remote one is higher. schedule registers a
 * repeating inexact alarm that broadcasts ACTION_CHECK_UPDATE to AppUpdateReceiver, whose handler
 * calls checkAndNotify. checkAndNotify calls checkAsync with force set, which runs fetch and
 * installedVersionCode on a one-off background thread and hands the result back on the main
 * thread. The time of the last check is kept in a private preferences file, so non-forced checks
 * made within the six-hour interval return at once with no result. fetch accepts the manifest only
 * if its package id, APK location and metadata all pass fixed checks, and only then builds an
 * UpdateInfo.
 */
package sch.smksadam.betterchat;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Checks the update manifest and notifies about a newer APK version. */
final class AppUpdateManager {
    static final String UPDATE_MANIFEST_URL = "https://app-host.example/betterchat/apk_update.php";
    /**
     * One action string serves two uses: the alarm broadcast to AppUpdateReceiver and the action
     * of the activity intent behind the update notification.
     */
    static final String ACTION_CHECK_UPDATE = "sch.smksadam.betterchat.CHECK_APP_UPDATE";
    static final String UPDATE_CHANNEL = "betterchat_app_updates_v1";
    /**
     * A fixed id, so each new update notification replaces the previous one instead of stacking.
     */
    static final int UPDATE_NOTIFICATION_ID = 8010;

    private static final String PREFERENCES = "betterchat_app_update";
    /**
     * Six hours, 6 × 60 × 60 × 1000 = 21,600,000 ms. It is both the alarm repeat interval and the
     * minimum gap between non-forced checks.
     */
    private static final long CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L;
    /**
     * Upper limit of 131,072 on the manifest body. readLimited compares it against the running
     * count of characters read.
     */
    private static final int MAX_MANIFEST_BYTES = 128 * 1024;

    private AppUpdateManager() {}

    /**
     * Creates the update channel first, so a notification posted by a later check already has a
     * channel. The application context backs the alarm and its PendingIntent whichever component
     * calls this.
     */
    static void schedule(Context context) {
        Context safeContext = context.getApplicationContext();
        createNotificationChannel(safeContext);
        AlarmManager alarmManager = (AlarmManager) safeContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        Intent intent = new Intent(safeContext, AppUpdateReceiver.class).setAction(ACTION_CHECK_UPDATE);
        // The fixed request code and FLAG_UPDATE_CURRENT make repeated calls match the same
        // PendingIntent. As a result, the alarm set below replaces the earlier one instead of
        // adding a second. FLAG_IMMUTABLE keeps the intent's contents fixed once handed to the
        // system.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            safeContext,
            8110,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // The first run comes 20 minutes after scheduling (20 × 60 × 1000 = 1,200,000 ms), then
        // roughly every six hours. The alarm is inexact, so the system may batch it. RTC_WAKEUP
        // wakes the device to deliver it.
        alarmManager.setInexactRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + (20L * 60L * 1000L),
            CHECK_INTERVAL_MS,
            pendingIntent
        );
    }

    /**
     * The callback receives (null, null) for no newer version or a throttled call, (update, null)
     * for a newer version, and (null, error) for a failure. When throttled it runs synchronously
     * on the caller's thread; otherwise it is posted to the main thread.
     */
    static void checkAsync(Context context, boolean force, Callback callback) {
        Context safeContext = context.getApplicationContext();
        SharedPreferences preferences = safeContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // A missing key reads as 0, so the first call always proceeds. Example: a last check
        // 14,400,000 ms ago is below 21,600,000, so a non-forced call returns with nothing.
        if (!force && now - preferences.getLong("last_check_at", 0L) < CHECK_INTERVAL_MS) {
            if (callback != null) callback.complete(null, null);
            return;
        }
        // The timestamp is written before the network call. A failed or slow fetch therefore still
        // counts toward the interval, and a non-forced call made meanwhile is throttled.
        preferences.edit().putLong("last_check_at", now).apply();

        // A new single-thread executor is created for each check. The task shuts it down itself
        // once finished, so no idle thread stays behind.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            UpdateInfo update = null;
            Exception error = null;
            try {
                UpdateInfo remote = fetch();
                long installed = installedVersionCode(safeContext);
                // Only a strictly higher version code counts. An equal or lower one leaves update
                // null and reports no error.
                if (remote.versionCode > installed) update = remote;
            } catch (Exception e) {
                error = e;
            }
            executor.shutdown();
            if (callback != null) {
                UpdateInfo result = update;
                Exception exception = error;
                // The values are copied into effectively final locals because the lambda cannot
                // capture the reassigned update and error variables.
                new Handler(Looper.getMainLooper()).post(() -> callback.complete(result, exception));
            }
        });
    }

    /**
     * Always forces the check, so alarm and boot triggers ignore the throttle. Errors are dropped,
     * and only a newer version produces a notification.
     */
    static void checkAndNotify(Context context) {
        checkAsync(context, true, (update, error) -> {
            if (update != null) showNotification(context.getApplicationContext(), update);
        });
    }

    /**
     * Does blocking network I/O, so it must run off the main thread; checkAsync calls it from its
     * executor. A non-200 status, an inactive manifest, a wrong package id, a disallowed APK
     * address or incomplete metadata each end in an exception. The connection is disconnected in
     * finally on every path.
     */
    static UpdateInfo fetch() throws Exception {
        URL url = new URL(UPDATE_MANIFEST_URL);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(12_000);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "BetterChatAndroid-Updater/1.0");
        connection.setUseCaches(false);
        try {
            int status = connection.getResponseCode();
            if (status != HttpsURLConnection.HTTP_OK) {
                throw new IllegalStateException("Server pembaruan merespons " + status);
            }
            String body = readLimited(connection.getInputStream());
            // JSONObject throws on a body that is not a JSON object, and checkAsync receives that
            // as the error.
            JSONObject json = new JSONObject(body);
            if (!json.optBoolean("success", false)) throw new IllegalStateException("Manifest pembaruan tidak aktif");
            if (!"sch.smksadam.betterchat".equals(json.optString("package_id", ""))) {
                throw new SecurityException("Package pembaruan tidak cocok");
            }
            // The opt getters return the given defaults for missing or mistyped fields. Absence is
            // therefore caught by the metadata check below, not by a JSON exception.
            long versionCode = json.optLong("version_code", 0L);
            String versionName = json.optString("version_name", "").trim();
            String apkUrl = json.optString("apk_url", "").trim();
            String sha256 = json.optString("sha256", "").trim().toLowerCase();
            long size = json.optLong("size_bytes", 0L);
            // An empty or malformed apk_url makes new URL throw MalformedURLException, which also
            // ends the fetch with an error.
            URL parsedApkUrl = new URL(apkUrl);
            // Scheme, host and exact path must all match the one fixed APK location. Scheme and
            // host are compared case-insensitively, the path exactly.
            if (!"https".equalsIgnoreCase(parsedApkUrl.getProtocol())
                || !"app-host.example".equalsIgnoreCase(parsedApkUrl.getHost())
                || !"/betterchat/BetterChat.apk".equals(parsedApkUrl.getPath())
            ) {
                throw new SecurityException("Alamat APK tidak diizinkan");
            }
            // sha256 was lowercased above, so an uppercase hex digest passes, but it must be
            // exactly 64 hex characters. Version code and size must both be at least 1.
            if (versionCode < 1L || versionName.isEmpty() || !sha256.matches("^[a-f0-9]{64}$") || size < 1L) {
                throw new IllegalStateException("Metadata pembaruan tidak lengkap");
            }
            // Blank notes are skipped and the rest become bullet lines. Example: ["Fix", "",
            // "New"] gives "• Fix\n• New", and no notes gives an empty string.
            StringBuilder notes = new StringBuilder();
            JSONArray rawNotes = json.optJSONArray("release_notes");
            if (rawNotes != null) {
                for (int index = 0; index < rawNotes.length(); index++) {
                    String note = rawNotes.optString(index, "").trim();
                    if (!note.isEmpty()) {
                        notes.append(notes.length() == 0 ? "• " : "\n• ").append(note);
                    }
                }
            }
            // The trimmed apk_url string is stored, not the parsed URL. A missing required field
            // defaults to false.
            return new UpdateInfo(versionCode, versionName, apkUrl, sha256, size, json.optBoolean("required", false), notes.toString());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Decodes the stream as UTF-8 in 4096-character chunks and throws once the running total
     * passes MAX_MANIFEST_BYTES. The limit is checked before each append, so an oversized body is
     * never fully buffered. try-with-resources closes the reader and the stream under it.
     */
    private static String readLimited(InputStream input) throws Exception {
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            char[] chunk = new char[4096];
            int read;
            int total = 0;
            while ((read = reader.read(chunk)) >= 0) {
                total += read;
                if (total > MAX_MANIFEST_BYTES) throw new IllegalStateException("Manifest pembaruan terlalu besar");
                output.append(chunk, 0, read);
            }
        }
        return output.toString();
    }

    /**
     * From API 28 the long version code is used, which also carries the major part; older releases
     * expose only the int versionCode. getPackageInfo can throw NameNotFoundException, which the
     * throws clause passes on to checkAsync.
     */
    static long installedVersionCode(Context context) throws Exception {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
    }

    /**
     * On API 33 and later it returns silently unless POST_NOTIFICATIONS is granted. A tap opens
     * MainActivity with ACTION_CHECK_UPDATE and the force_app_update_check extra. The new-task
     * flag lets it start from a non-activity context, and single-top with clear-top reuse an
     * existing MainActivity.
     */
    static void showNotification(Context context, UpdateInfo update) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return;
        // Created here as well because this can run in a process where schedule was never called.
        // Creating a channel that already exists does not duplicate it.
        createNotificationChannel(context);
        Intent open = new Intent(context, MainActivity.class)
            .setAction(ACTION_CHECK_UPDATE)
            .putExtra("force_app_update_check", true)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            8111,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // The constructor taking a channel id exists only from API 26. Before that, sound and
        // vibration come from setDefaults below and ranking from setPriority.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(context, UPDATE_CHANNEL)
            : new Notification.Builder(context);
        String body = "Versi " + update.versionName + " siap diunduh melalui Wi-Fi atau data seluler.";
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Pembaruan BetterChat tersedia")
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setColor(Color.parseColor("#087A71"))
            .setCategory(Notification.CATEGORY_RECOMMENDATION)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setPriority(Notification.PRIORITY_HIGH);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) builder.setDefaults(Notification.DEFAULT_ALL);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(UPDATE_NOTIFICATION_ID, builder.build());
    }

    /**
     * Does nothing below API 26. Importance and vibration apply only when the channel id is first
     * created; after that the system keeps the user's settings.
     */
    static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
            UPDATE_CHANNEL,
            "Pembaruan BetterChat",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Informasi APK BetterChat versi terbaru");
        channel.enableVibration(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    /**
     * Holds the fields of a manifest that passed fetch's checks. versionCode and sizeBytes are
     * therefore at least 1, and sha256 is 64 lowercase hex characters.
     */
    static final class UpdateInfo {
        final long versionCode;
        final String versionName;
        final String apkUrl;
        final String sha256;
        final long sizeBytes;
        final boolean required;
        final String releaseNotes;

        UpdateInfo(long versionCode, String versionName, String apkUrl, String sha256, long sizeBytes, boolean required, String releaseNotes) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.apkUrl = apkUrl;
            this.sha256 = sha256;
            this.sizeBytes = sizeBytes;
            this.required = required;
            this.releaseNotes = releaseNotes;
        }
    }

    /**
     * Reports the outcome of checkAsync. Both arguments are null when there is no newer version or
     * the check was throttled.
     */
    interface Callback {
        void complete(UpdateInfo update, Exception error);
    }
}
