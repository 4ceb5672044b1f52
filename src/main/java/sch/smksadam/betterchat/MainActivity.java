/*
 * Hosts the chat web app in a full-screen WebView and connects it to native Android features.
 * onCreate stacks the WebView, a splash screen and an offline screen, configures the WebView,
 * creates notification channels, registers the update receiver, then loads either an allowed
 * launch URL or START_URL. Page callbacks and the BetterChatAndroid JavaScript bridge drive
 * notifications, call audio, attachments and permission prompts, usually by hopping to the UI
 * thread first. An app update moves from a check dialog to a DownloadManager download, then
 * SHA-256 and package checks on a worker thread, then the system installer; its progress is kept
 * in SharedPreferences so it survives restarts.
 */
package sch.smksadam.betterchat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Single screen of the app. The fields below hold state that spans callbacks, such as a web
 * permission request waiting on the runtime dialog, or a call action waiting for the page to
 * finish loading.
 */
public class MainActivity extends Activity {
    /**
     * Channel IDs are package-visible so other classes in the package can post to the same
     * channels that createNotificationChannel registers here.
     */
    static final String MESSAGE_CHANNEL = "betterchat_messages_v2";
    static final String VOICE_CALL_CHANNEL = "betterchat_voice_calls_v4";
    static final String VIDEO_CALL_CHANNEL = "betterchat_video_calls_v4";
    /**
     * Older call channel IDs, kept only so createNotificationChannel can delete them on every
     * start.
     */
    private static final String LEGACY_VOICE_CALL_CHANNEL_V2 = "betterchat_voice_calls_v2";
    private static final String LEGACY_VIDEO_CALL_CHANNEL_V2 = "betterchat_video_calls_v2";
    private static final String LEGACY_VOICE_CALL_CHANNEL_V3 = "betterchat_voice_calls_v3";
    private static final String LEGACY_VIDEO_CALL_CHANNEL_V3 = "betterchat_video_calls_v3";
    /**
     * Name of the SharedPreferences file for the in-flight update. It holds download_id, apk_path,
     * sha256, version_code and version_name, and clearPendingUpdate always wipes it as a whole.
     */
    private static final String UPDATE_PREFERENCES = "betterchat_app_update_download";
    /**
     * Request codes tell results apart in onRequestPermissionsResult and onActivityResult, so each
     * one must stay unique within this activity.
     */
    private static final int MEDIA_PERMISSION_REQUEST = 41;
    private static final int FILE_CHOOSER_REQUEST = 42;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 43;
    private static final int INSTALL_PERMISSION_REQUEST = 44;
    /**
     * START_URL is the fallback for every launch, notification or retry target that fails
     * isAllowedUrl. ALLOWED_HOST is matched either exactly or as a dot-separated suffix.
     */
    static final String START_URL = "https://school.example/betterchat/";
    static final String ALLOWED_HOST = "school.example";

    private WebView webView;
    private View splashView;
    private View offlineView;
    /**
     * pendingMediaRequest and pendingMediaResources are set together by handleWebPermission and
     * cleared together in onRequestPermissionsResult. Only one can be pending at a time, and a
     * second request overwrites the first.
     */
    private PermissionRequest pendingMediaRequest;
    private String[] pendingMediaResources;
    /**
     * The chooser callback must be answered exactly once. It is either delivered in
     * onActivityResult, or cancelled with null when a new chooser replaces it.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Blocks re-entry into onBackPressed while the page-side back script is still evaluating.
     */
    private boolean backActionPending = false;
    /**
     * Set by a main-frame load error and consumed by the onPageFinished that follows it.
     */
    private boolean mainFrameLoadFailed = false;
    /**
     * Set by requestCallNotificationAccess while posting notifications is not allowed. A later
     * grant for NOTIFICATION_PERMISSION_REQUEST then continues into the full-screen access
     * request. It is reset after any such result.
     */
    private boolean callAccessAfterNotificationPermission = false;
    /**
     * Time of the first back press on the home page. A value of 0 means no exit is pending.
     */
    private long lastBackPressedAt = 0;
    /**
     * Static and volatile so isVisible can be read without an instance and from non-UI threads. It
     * is true only between onResume and onPause.
     */
    private static volatile boolean activityVisible = false;
    private BroadcastReceiver updateDownloadReceiver;
    /**
     * A verified APK waiting for install permission. onActivityResult uses it to retry the
     * installer after the settings screen returns.
     */
    private File pendingUpdateApk;
    /**
     * Stops update checks from onCreate, onResume and onNewIntent from stacking several dialogs.
     * The dialog's dismiss listener resets it.
     */
    private boolean updateDialogVisible = false;
    /**
     * Holds accept or reject and a positive call ID captured from a launch URL. An empty string
     * and 0 mean nothing is pending. dispatchPendingNativeCallAction consumes them once.
     */
    private String pendingNativeCallAction = "";
    private long pendingNativeCallId = 0;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#315F63"));
        getWindow().setNavigationBarColor(Color.parseColor("#294F54"));

        // FrameLayout draws children in the order they are added, so the splash and offline views
        // cover the WebView. The splash starts on top and stays there until the first page
        // finishes.
        FrameLayout root = new FrameLayout(this);
        webView = new WebView(this);
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        splashView = createSplashView();
        root.addView(splashView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        offlineView = createOfflineView();
        // Starts hidden. Only a main-frame load error in onReceivedError makes it visible.
        offlineView.setVisibility(View.GONE);
        root.addView(offlineView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        setContentView(root);
        // Channels are created before anything can post a notification. The download receiver is
        // registered before restorePendingUpdateDownload runs, so a completion broadcast that
        // arrives while the app is open is still caught.
        createNotificationChannel();
        AppUpdateManager.schedule(this);
        registerUpdateDownloadReceiver();

        WebSettings settings = webView.getSettings();
        // The web app and the JavaScript bridge need JavaScript and DOM storage. File access stays
        // off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Lets the page start audio or video from script without a tap, for example when a call
        // connects.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        // Text zoom is fixed at 100 so the system font scale cannot resize the page layout.
        settings.setTextZoom(100);
        settings.setDefaultTextEncodingName("UTF-8");
        // Appends an app marker to the default user agent so the server can tell requests from
        // this app apart from browser requests.
        settings.setUserAgentString(settings.getUserAgentString() + " BetterChatAndroid/1.8");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }
        webView.setBackgroundColor(Color.parseColor("#EEF5F3"));
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Methods marked @JavascriptInterface become callable from page script as
        // window.BetterChatAndroid. They run on a WebView background thread, so BetterChatBridge
        // posts UI work to runOnUiThread.
        webView.addJavascriptInterface(new BetterChatBridge(), "BetterChatAndroid");
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are refused. First-party session cookies stay in CookieManager,
        // where downloadAttachment reads them.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both overloads go through openUrl. Returning false keeps an allowed URL in the
                // WebView, and returning true cancels the navigation.
                return openUrl(Uri.parse(url));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return openUrl(request.getUrl());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Fades the splash out, then removes it from layout. On later page loads the
                // splash is already gone, so only the rest of this method matters. The push token
                // and any pending call action are sent only now, because page listeners exist only
                // after the load.
                splashView.animate().alpha(0f).setDuration(220).withEndAction(
                        () -> splashView.setVisibility(View.GONE)
                ).start();
                // WebView also finishes a load that failed, so the offline screen that its error
                // showed stays.
                if (!mainFrameLoadFailed) offlineView.setVisibility(View.GONE);
                mainFrameLoadFailed = false;
                publishPushTokenToWeb();
                dispatchPendingNativeCallAction();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures show the offline screen. A failed image or script
                // request leaves the page visible.
                if (request.isForMainFrame()) {
                    mainFrameLoadFailed = true;
                    splashView.setVisibility(View.GONE);
                    offlineView.setVisibility(View.VISIBLE);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Handled on the UI thread because it may open the runtime permission dialog.
                runOnUiThread(() -> handleWebPermission(request));
            }

            @Override
            public boolean onShowFileChooser(
                    WebView view,
                    ValueCallback<Uri[]> callback,
                    FileChooserParams params
            ) {
                // WebView allows only one open chooser. An older callback is answered with null so
                // it is not left hanging.
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = callback;
                try {
                    // If no activity can handle the chooser intent, returning false lets WebView
                    // cancel the chooser itself. fileCallback is cleared so onActivityResult does
                    // not deliver to it.
                    startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
                    return true;
                } catch (Exception error) {
                    fileCallback = null;
                    return false;
                }
            }
        });

        // The launch URI may carry call-action query parameters. They are captured before loading
        // so onPageFinished can deliver them. A missing or disallowed URI falls back to START_URL.
        Uri launchUri = getIntent() == null ? null : getIntent().getData();
        captureNativeCallAction(launchUri);
        webView.loadUrl(
                isAllowedUrl(launchUri) ? launchUri.toString() : START_URL
        );
        // Resumes an update download that finished while the app was closed. The force flag from
        // the launch intent makes the check manual, so a toast appears even when no update exists.
        restorePendingUpdateDownload();
        checkForAppUpdate(
                getIntent() != null && getIntent().getBooleanExtra(
                        "force_app_update_check", false
                )
        );
    }

    /**
     * Grants only audio and video capture, and only to pages on the allowed host. Example: the
     * page asks for audio and video while only CAMERA is granted. Both resources become grantable,
     * RECORD_AUDIO is added to the required list, and the runtime dialog opens. Any other resource
     * type is left out of the grant. A request made up only of such resources is denied.
     */
    private void handleWebPermission(PermissionRequest request) {
        if (!isAllowedUrl(request.getOrigin())) {
            request.deny();
            return;
        }
        List<String> grantable = new ArrayList<>();
        List<String> required = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                grantable.add(resource);
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    required.add(Manifest.permission.RECORD_AUDIO);
                }
            }
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                grantable.add(resource);
                if (checkSelfPermission(Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    required.add(Manifest.permission.CAMERA);
                }
            }
        }
        if (grantable.isEmpty()) {
            request.deny();
            return;
        }
        // Saved as-is so the later grant covers exactly the resources filtered here.
        String[] resources = grantable.toArray(new String[0]);
        if (required.isEmpty()) {
            request.grant(resources);
            return;
        }
        pendingMediaRequest = request;
        pendingMediaResources = resources;
        requestPermissions(required.toArray(new String[0]), MEDIA_PERMISSION_REQUEST);
    }

    /**
     * Returns true to mean the URL is handled outside the WebView. Allowed URLs stay inside. Other
     * http or https links open in an external app, and every other scheme is dropped without
     * opening anything.
     */
    private boolean openUrl(Uri uri) {
        if (isAllowedUrl(uri)) return false;
        if (uri != null
                && ("https".equalsIgnoreCase(uri.getScheme())
                || "http".equalsIgnoreCase(uri.getScheme()))) {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
        return true;
    }

    /**
     * Requires https. The host must equal ALLOWED_HOST, ignoring case, or end with a dot followed
     * by it. Example: chat.school.example passes, while otherschool.example fails because the dot
     * is missing.
     */
    private boolean isAllowedUrl(Uri uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())) return false;
        String host = uri.getHost();
        return host != null
                && (host.equalsIgnoreCase(ALLOWED_HOST)
                || host.endsWith("." + ALLOWED_HOST));
    }

    /**
     * Also requires the path to be /uploads/telegram/, then four digits, two digits, exactly 32
     * hex characters, a dot and an alphanumeric extension. The query string is not part of
     * getPath, so it is never matched.
     */
    private boolean isAllowedAttachmentUrl(Uri uri) {
        if (!isAllowedUrl(uri)) return false;
        String path = uri.getPath();
        return path != null && path.matches(
                "^/uploads/telegram/[0-9]{4}/[0-9]{2}/[a-fA-F0-9]{32}\\.[A-Za-z0-9]+$"
        );
    }

    /**
     * If parsing fails, for example on null input, uri stays null and the allowed-URL check
     * rejects it with a toast. Otherwise it tries three steps in order: a chooser with an explicit
     * MIME type, then a plain untyped view intent, then a toast.
     */
    private void openAttachment(String rawUrl, String mime, String fileName) {
        Uri uri = null;
        try {
            uri = Uri.parse(rawUrl);
        } catch (Exception ignored) {
        }
        if (!isAllowedAttachmentUrl(uri)) {
            Toast.makeText(
                    this,
                    "Tautan lampiran tidak valid.",
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        try {
            String contentType = mime == null || mime.trim().isEmpty()
                    ? "*/*"
                    : mime.trim();
            Intent view = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, contentType)
                    .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_GRANT_READ_URI_PERMISSION
                    );
            startActivity(Intent.createChooser(
                    view,
                    "Buka " + safeAttachmentName(fileName, uri)
            ));
            return;
        } catch (Exception ignored) {
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception ignored) {
            Toast.makeText(
                    this,
                    "Belum ada aplikasi yang dapat membuka file ini.",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * The name is taken from the first available of: the requested name, the URL's last path
     * segment, a fixed default. Any character other than a letter, digit, dot, underscore,
     * parenthesis, space or hyphen becomes an underscore, so a/b:c.pdf becomes a_b_c.pdf. Names
     * longer than 120 characters keep their last 120, so the extension survives.
     */
    private String safeAttachmentName(String requested, Uri uri) {
        String raw = uri == null ? "lampiran-betterchat" : uri.getLastPathSegment();
        if (requested != null && !requested.trim().isEmpty()) {
            raw = requested.trim();
        }
        if (raw == null || raw.isEmpty()) raw = "lampiran-betterchat";
        String safe = raw.replaceAll("[^\\p{L}\\p{N}._() -]", "_");
        return safe.length() > 120 ? safe.substring(safe.length() - 120) : safe;
    }

    /**
     * Uses the same attachment URL check as openAttachment. Any failure, including a missing
     * DownloadManager, ends in one toast that points the user to the open-with path.
     */
    private void downloadAttachment(String rawUrl, String fileName, String mime) {
        Uri uri = null;
        try {
            uri = Uri.parse(rawUrl);
        } catch (Exception ignored) {
        }
        if (!isAllowedAttachmentUrl(uri)) {
            Toast.makeText(
                    this,
                    "Tautan lampiran tidak valid.",
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        try {
            String name = safeAttachmentName(fileName, uri);
            String type = mime == null || mime.trim().isEmpty()
                    ? "application/octet-stream"
                    : mime.trim();
            DownloadManager.Request request = new DownloadManager.Request(uri)
                    .setTitle(name)
                    .setDescription("Lampiran BetterChat")
                    .setMimeType(type)
                    .setAllowedOverMetered(true)
                    .setAllowedOverRoaming(true)
                    .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                    );
            // DownloadManager fetches outside the WebView, so the session cookies for this URL are
            // copied into the request. Without them the server would see a request with no
            // session.
            String cookies = CookieManager.getInstance().getCookie(uri.toString());
            if (cookies != null && !cookies.trim().isEmpty()) {
                request.addRequestHeader("Cookie", cookies);
            }
            // Android 10 and later saves to the public Downloads folder. Older versions save to
            // this app's own external Downloads folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        name
                );
            } else {
                request.setDestinationInExternalFilesDir(
                        this,
                        Environment.DIRECTORY_DOWNLOADS,
                        name
                );
            }
            DownloadManager manager =
                    (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (manager == null) throw new IllegalStateException("Download Manager tidak tersedia");
            manager.enqueue(request);
            Toast.makeText(
                    this,
                    "Mengunduh " + name,
                    Toast.LENGTH_SHORT
            ).show();
        } catch (Exception ignored) {
            Toast.makeText(
                    this,
                    "Unduhan belum dapat dimulai. Gunakan Buka dengan.",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * The result can arrive after the activity is finishing, so it is dropped then rather than
     * showing a dialog on a dead window. On a manual check, a null error means the app is up to
     * date, and any error means the check failed.
     */
    private void checkForAppUpdate(boolean manual) {
        AppUpdateManager.checkAsync(this, manual, (info, error) -> {
            if (isFinishing() || isDestroyed()) return;
            if (info != null) {
                showAppUpdateDialog(info);
            } else if (manual) {
                Toast.makeText(
                        this,
                        error == null
                                ? "BetterChat sudah memakai versi terbaru."
                                : "Pemeriksaan pembaruan belum berhasil. Coba lagi saat internet stabil.",
                        Toast.LENGTH_LONG
                ).show();
            }
        });
    }

    /**
     * selectedOption is a one-element array so the lambdas can write it. Index 0 means any network
     * and index 1 means Wi-Fi only. Size example: 5,767,168 bytes divided by 1,048,576 gives 5.5
     * MB. Locale.US keeps the decimal point as a dot on every device.
     */
    private void showAppUpdateDialog(AppUpdateManager.UpdateInfo info) {
        if (updateDialogVisible) return;
        updateDialogVisible = true;
        final int[] selectedOption = {0};
        String[] options = {
                "Wi-Fi atau data seluler",
                "Wi-Fi saja"
        };
        String size = String.format(
                Locale.US,
                "%.1f MB",
                info.sizeBytes / 1_048_576d
        );
        String notes = info.releaseNotes.isEmpty()
                ? "Peningkatan stabilitas dan keamanan BetterChat."
                : info.releaseNotes;
        String message = "Versi " + info.versionName + " · " + size
                + "\n\n" + notes
                + "\n\nAPK diverifikasi SHA-256 sebelum dialog instalasi "
                + "Android dibuka.";
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle("Pembaruan BetterChat tersedia")
                .setMessage(message)
                .setSingleChoiceItems(
                        options,
                        selectedOption[0],
                        (ignored, which) -> selectedOption[0] = which
                )
                .setPositiveButton(
                        "Unduh pembaruan",
                        (ignored, which) -> startUpdateDownload(
                                info,
                                selectedOption[0] == 1
                        )
                )
                .setCancelable(!info.required);
        if (!info.required) {
            dialog.setNegativeButton("Nanti", null);
        }
        AlertDialog created = dialog.create();
        created.setOnDismissListener(ignored -> updateDialogVisible = false);
        created.show();
    }

    private void startUpdateDownload(
            AppUpdateManager.UpdateInfo info,
            boolean wifiOnly
    ) {
        // Uses the app's external Downloads folder, or the external files root if that folder is
        // unavailable. It throws if neither exists or the folder cannot be created, and the catch
        // turns that into a toast with the message.
        try {
            File directory = getExternalFilesDir(
                    Environment.DIRECTORY_DOWNLOADS
            );
            if (directory == null) directory = getExternalFilesDir(null);
            if (directory == null) throw new IllegalStateException("Folder unduhan tidak tersedia");
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IllegalStateException("Folder unduhan tidak dapat dibuat");
            }
            // Makes the version safe for a file name, so 1.9 beta/2 becomes 1.9_beta_2.
            String safeVersion = info.versionName.replaceAll(
                    "[^0-9A-Za-z._-]",
                    "_"
            );
            File target = new File(
                    directory,
                    "BetterChat-" + safeVersion + ".apk"
            );
            // A stale APK with the same name is removed first, so the stored apk_path refers to
            // this download's output.
            if (target.exists() && !target.delete()) {
                throw new IllegalStateException("APK lama belum dapat diganti");
            }
            Uri apkUri = Uri.parse(info.apkUrl);
            DownloadManager.Request request = new DownloadManager.Request(apkUri)
                    .setTitle("Pembaruan BetterChat " + info.versionName)
                    .setDescription(wifiOnly
                            ? "Menunggu atau memakai jaringan Wi-Fi"
                            : "Mengunduh melalui Wi-Fi atau data seluler")
                    .setMimeType("application/vnd.android.package-archive")
                    .setAllowedNetworkTypes(
                            wifiOnly
                                    ? DownloadManager.Request.NETWORK_WIFI
                                    : DownloadManager.Request.NETWORK_WIFI
                                    | DownloadManager.Request.NETWORK_MOBILE
                    )
                    .setAllowedOverMetered(!wifiOnly)
                    .setAllowedOverRoaming(false)
                    .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                    )
                    .setDestinationUri(Uri.fromFile(target));
            DownloadManager manager =
                    (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (manager == null) throw new IllegalStateException("Download Manager tidak tersedia");
            long downloadId = manager.enqueue(request);
            // Stored only after enqueue succeeds. The receiver matches download_id, and
            // verifyDownloadedUpdate checks sha256 and version_code against the downloaded file.
            getSharedPreferences(UPDATE_PREFERENCES, MODE_PRIVATE)
                    .edit()
                    .putLong("download_id", downloadId)
                    .putString("apk_path", target.getAbsolutePath())
                    .putString("sha256", info.sha256)
                    .putLong("version_code", info.versionCode)
                    .putString("version_name", info.versionName)
                    .apply();
            Toast.makeText(
                    this,
                    wifiOnly
                            ? "Pembaruan akan diunduh saat Wi-Fi tersedia."
                            : "Pembaruan sedang diunduh melalui jaringan aktif.",
                    Toast.LENGTH_LONG
            ).show();
        } catch (Exception error) {
            Toast.makeText(
                    this,
                    "Unduhan pembaruan belum dapat dimulai: "
                            + error.getMessage(),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * The null check makes repeated calls register only once. The download-complete broadcast also
     * fires for attachment downloads, so the completed ID is compared with the stored download_id.
     * Because both defaults are -1, completedId > 0 is required to reject a missing extra.
     */
    private void registerUpdateDownloadReceiver() {
        if (updateDownloadReceiver != null) return;
        updateDownloadReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(
                        intent.getAction()
                )) return;
                long completedId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID,
                        -1
                );
                long expectedId = getSharedPreferences(
                        UPDATE_PREFERENCES,
                        MODE_PRIVATE
                ).getLong("download_id", -1);
                if (completedId > 0 && completedId == expectedId) {
                    verifyDownloadedUpdate(completedId);
                }
            }
        };
        IntentFilter filter = new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE
        );
        // From API 33 the receiver is registered as not exported, through ApiCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ApiCompat.registerReceiver(
                    this,
                    updateDownloadReceiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
            );
        } else {
            registerReceiver(updateDownloadReceiver, filter);
        }
    }

    /**
     * Covers a download that finished or failed while no receiver was registered. Successful
     * downloads go to verification, and failed ones are cleared with a toast. Pending, running or
     * paused downloads are left for the receiver.
     */
    private void restorePendingUpdateDownload() {
        SharedPreferences preferences = getSharedPreferences(
                UPDATE_PREFERENCES,
                MODE_PRIVATE
        );
        long downloadId = preferences.getLong("download_id", -1);
        if (downloadId < 1) return;
        DownloadManager manager =
                (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        if (manager == null) return;
        try (Cursor cursor = manager.query(
                new DownloadManager.Query().setFilterById(downloadId)
        )) {
            if (!cursor.moveToFirst()) return;
            int status = cursor.getInt(
                    cursor.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_STATUS
                    )
            );
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                verifyDownloadedUpdate(downloadId);
            } else if (status == DownloadManager.STATUS_FAILED) {
                clearPendingUpdate(
                        "Unduhan pembaruan gagal. Silakan coba lagi."
                );
            }
        }
    }

    /**
     * Checks on the UI thread first: the APK file exists, the stored hash is 64 lowercase hex
     * characters, and the version code is at least 1. Missing preferences fail these checks and
     * clear the update. The same outcome follows from hash, package or version mismatches.
     */
    private void verifyDownloadedUpdate(long downloadId) {
        SharedPreferences preferences = getSharedPreferences(
                UPDATE_PREFERENCES,
                MODE_PRIVATE
        );
        File apk = new File(
                preferences.getString("apk_path", "")
        );
        String expectedSha256 = preferences.getString("sha256", "");
        long expectedVersionCode = preferences.getLong("version_code", 0);
        if (!apk.isFile()
                || !expectedSha256.matches("^[a-f0-9]{64}$")
                || expectedVersionCode < 1) {
            clearPendingUpdate("Berkas pembaruan tidak lengkap.");
            return;
        }
        // Hashing a whole APK blocks, so it runs on a one-off single-thread executor, which is
        // shut down after its one task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String failure = null;
            try {
                String actualSha256 = fileSha256(apk);
                // fileSha256 produces lowercase hex, so an exact string comparison works against
                // the lowercase-validated stored hash.
                if (!expectedSha256.equals(actualSha256)) {
                    throw new SecurityException("SHA-256 APK tidak cocok");
                }
                PackageInfo info = getPackageManager().getPackageArchiveInfo(
                        apk.getAbsolutePath(),
                        0
                );
                // API 28 and later reads the long version code. Older versions fall back to the
                // int field.
                long downloadedVersion = info == null ? 0 :
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                ? info.getLongVersionCode()
                                : info.versionCode);
                // The package name must equal this app and the version must equal the advertised
                // code. A correctly hashed APK for another package or version is therefore still
                // rejected.
                if (info == null
                        || !getPackageName().equals(info.packageName)
                        || downloadedVersion != expectedVersionCode) {
                    throw new SecurityException("Identitas atau versi APK tidak cocok");
                }
            } catch (Exception error) {
                failure = error.getMessage();
            }
            executor.shutdown();
            String result = failure;
            // The outcome is handled on the UI thread. On failure the APK is deleted, the
            // preferences are cleared and a toast shows the reason. On success the APK is
            // remembered before launching, in case the install permission is missing.
            runOnUiThread(() -> {
                if (result != null) {
                    if (apk.exists()) apk.delete();
                    clearPendingUpdate(
                            "Pembaruan ditolak: " + result
                    );
                    return;
                }
                pendingUpdateApk = apk;
                launchUpdateInstaller(apk);
            });
        });
    }

    /**
     * Streams the file through a 64 KiB buffer. Each byte is masked with 0xff before formatting,
     * so byte -1 prints as ff rather than a sign-extended value. The 32-byte digest becomes 64 hex
     * characters.
     */
    private String fileSha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder output = new StringBuilder(64);
        for (byte item : digest.digest()) {
            output.append(String.format(
                    Locale.US,
                    "%02x",
                    item & 0xff
            ));
        }
        return output.toString();
    }

    /**
     * On Android 8 and later, the app must be allowed to install packages. If it is not, the
     * settings screen opens for a result, pendingUpdateApk stays set, and onActivityResult
     * retries. Once the installer opens, the stored update is cleared, so a later start does not
     * open it again.
     */
    private void launchUpdateInstaller(File apk) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !getPackageManager().canRequestPackageInstalls()) {
            pendingUpdateApk = apk;
            try {
                startActivityForResult(
                        new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES
                        ).setData(Uri.parse("package:" + getPackageName())),
                        INSTALL_PERMISSION_REQUEST
                );
            } catch (Exception ignored) {
                Toast.makeText(
                        this,
                        "Izinkan pemasangan aplikasi dari BetterChat pada pengaturan Android.",
                        Toast.LENGTH_LONG
                ).show();
            }
            return;
        }
        try {
            // The authority, package name plus .fileprovider, must match the FileProvider the app
            // declares. The read grant lets the installer open the content URI.
            Uri apkUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".fileprovider",
                    apk
            );
            startActivity(
                    new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(
                                    apkUri,
                                    "application/vnd.android.package-archive"
                            )
                            .addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_GRANT_READ_URI_PERMISSION
                            )
            );
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .cancel(AppUpdateManager.UPDATE_NOTIFICATION_ID);
            clearPendingUpdate(null);
        } catch (Exception ignored) {
            Toast.makeText(
                    this,
                    "Dialog instalasi pembaruan belum dapat dibuka.",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Clears the whole update preferences file, so download_id goes too and later completion
     * broadcasts are ignored. A null or empty message shows no toast.
     */
    private void clearPendingUpdate(String message) {
        getSharedPreferences(UPDATE_PREFERENCES, MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
        pendingUpdateApk = null;
        if (message != null && !message.isEmpty()) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Communication mode is set first in both branches. On Android 12 and later, disabling clears
     * the chosen device, while enabling picks the built-in speaker if it is listed and otherwise
     * leaves routing unchanged. Older versions use the deprecated speakerphone flag, hence the
     * suppression.
     */
    @SuppressWarnings("deprecation")
    private void setSpeakerphoneEnabled(boolean enabled) {
        AudioManager audio =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return;
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!enabled) {
                audio.clearCommunicationDevice();
                return;
            }
            for (AudioDeviceInfo device :
                    audio.getAvailableCommunicationDevices()) {
                if (device.getType()
                        == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    audio.setCommunicationDevice(device);
                    break;
                }
            }
        } else {
            audio.setSpeakerphoneOn(enabled);
        }
    }

    /**
     * Undoes setSpeakerphoneEnabled in reverse order: first the route, then back to normal mode.
     * onDestroy also calls it, so a closed activity does not leave audio in communication mode.
     */
    @SuppressWarnings("deprecation")
    private void resetCallAudioRoute() {
        AudioManager audio =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audio.clearCommunicationDevice();
        } else {
            audio.setSpeakerphoneOn(false);
        }
        audio.setMode(AudioManager.MODE_NORMAL);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grants
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        // Each resource is re-checked against checkSelfPermission rather than the grants array,
        // because the dialog asked only for the permissions that were missing. Example: audio
        // already granted, camera requested and denied. The whole web request is denied, with no
        // partial grant.
        if (requestCode == MEDIA_PERMISSION_REQUEST && pendingMediaRequest != null) {
            boolean allGranted = pendingMediaResources != null
                    && pendingMediaResources.length > 0;
            String[] resources = pendingMediaResources;
            if (allGranted) {
                for (String resource : resources) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                            && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                    }
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                            && checkSelfPermission(Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                    }
                }
            }
            if (allGranted) {
                pendingMediaRequest.grant(resources);
            } else {
                pendingMediaRequest.deny();
            }
            pendingMediaRequest = null;
            pendingMediaResources = null;
        }
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST) {
            // Only POST_NOTIFICATIONS is requested with this code, so grants[0] is its result. The
            // flag is reset whether or not it was granted.
            if (grants.length > 0
                    && grants[0] == PackageManager.PERMISSION_GRANTED
                    && callAccessAfterNotificationPermission) {
                requestFullScreenCallAccess();
            }
            callAccessAfterNotificationPermission = false;
        }
    }

    /**
     * Full-screen intent access exists only on Android 14 and later. If it is already allowed,
     * nothing happens. Otherwise the app's settings page opens, or a toast appears when that page
     * cannot be opened.
     */
    private void requestFullScreenCallAccess() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return;
        }
        NotificationManager manager =
                getSystemService(NotificationManager.class);
        if (manager == null || manager.canUseFullScreenIntent()) return;
        try {
            startActivity(
                    new Intent(
                            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT
                    ).setData(Uri.parse("package:" + getPackageName()))
            );
        } catch (Exception ignored) {
            Toast.makeText(
                    this,
                    "Aktifkan notifikasi layar penuh BetterChat dari pengaturan aplikasi.",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Android 8 and later only. Sound, vibration and importance of an existing channel cannot be
     * changed by recreating it, so new call settings use new channel IDs and the older ones are
     * deleted. Vibration arrays alternate wait and buzz in milliseconds. {0, 180, 80, 240} buzzes
     * at once for 180 ms, pauses 80 ms, then buzzes 240 ms.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        AudioAttributes pushAudio = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        NotificationChannel messages = ApiCompat.newNotificationChannel(
                MESSAGE_CHANNEL,
                "Pesan BetterChat Premium",
                NotificationManager.IMPORTANCE_HIGH
        );
        messages.setDescription(
                "Popup pesan baru BetterChat pada layar aktif dan layar terkunci"
        );
        messages.enableVibration(true);
        messages.setVibrationPattern(
                new long[]{0, 180, 80, 240}
        );
        messages.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                pushAudio
        );
        messages.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        messages.setShowBadge(true);
        AudioAttributes callAudio = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        NotificationChannel voice = ApiCompat.newNotificationChannel(
                VOICE_CALL_CHANNEL,
                "Panggilan Suara BetterChat",
                NotificationManager.IMPORTANCE_HIGH
        );
        voice.setDescription("Panggilan suara masuk BetterChat");
        voice.enableVibration(true);
        voice.setVibrationPattern(
                new long[]{0, 520, 180, 520, 180, 720}
        );
        voice.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                callAudio
        );
        voice.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationChannel video = ApiCompat.newNotificationChannel(
                VIDEO_CALL_CHANNEL,
                "Panggilan Video BetterChat",
                NotificationManager.IMPORTANCE_HIGH
        );
        video.setDescription("Panggilan video masuk BetterChat");
        video.enableVibration(true);
        video.setVibrationPattern(
                new long[]{0, 420, 150, 420, 150, 620}
        );
        video.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                callAudio
        );
        video.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager manager =
                getSystemService(NotificationManager.class);
        manager.createNotificationChannel(messages);
        manager.createNotificationChannel(voice);
        manager.createNotificationChannel(video);
        manager.deleteNotificationChannel(LEGACY_VOICE_CALL_CHANNEL_V3);
        manager.deleteNotificationChannel(LEGACY_VIDEO_CALL_CHANNEL_V3);
        manager.deleteNotificationChannel(LEGACY_VOICE_CALL_CHANNEL_V2);
        manager.deleteNotificationChannel(LEGACY_VIDEO_CALL_CHANNEL_V2);
    }

    /**
     * The token is fetched asynchronously, trimmed, and dropped if empty, then stored and sent to
     * the page as an event. JSONObject.quote escapes it into a JavaScript string literal so quotes
     * or backslashes cannot break the script. The webView null check covers callbacks that arrive
     * after onDestroy.
     */
    private void publishPushTokenToWeb() {
        FirebaseMessaging.getInstance()
                .getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful() || task.getResult() == null) return;
                    String token = task.getResult().trim();
                    if (token.isEmpty()) return;
                    BetterChatMessagingService.storeToken(this, token);
                    runOnUiThread(() -> {
                        if (webView == null) return;
                        String script =
                                "window.dispatchEvent(new CustomEvent("
                                        + "'betterchat-native-push-token',"
                                        + "{detail:{token:"
                                        + JSONObject.quote(token)
                                        + "}}));";
                        webView.evaluateJavascript(script, null);
                    });
                });
    }

    static boolean isVisible() {
        return activityVisible;
    }

    /**
     * Every resume re-sends the push token and runs a silent update check, which shows a dialog
     * only if an update exists.
     */
    @Override
    protected void onResume() {
        super.onResume();
        activityVisible = true;
        if (webView != null) publishPushTokenToWeb();
        checkForAppUpdate(false);
    }

    @Override
    protected void onPause() {
        activityVisible = false;
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent rather than the original launch
        // intent.
        setIntent(intent);
        if (intent != null
                && ("sch.smksadam.betterchat.CHECK_APP_UPDATE".equals(intent.getAction())
                || intent.getBooleanExtra("force_app_update_check", false))) {
            checkForAppUpdate(true);
        }
        // Call-action URLs avoid a reload when possible. If the WebView is not on an allowed page,
        // the URL loads and onPageFinished dispatches. If progress is at least 90, it dispatches
        // now. Otherwise it stays pending for onPageFinished. Other allowed URLs simply load.
        Uri uri = intent == null ? null : intent.getData();
        if (webView != null && isAllowedUrl(uri)) {
            if (captureNativeCallAction(uri)) {
                String currentUrl = webView.getUrl();
                if (currentUrl == null || !isAllowedUrl(Uri.parse(currentUrl))) {
                    webView.loadUrl(uri.toString());
                } else if (webView.getProgress() >= 90) {
                    dispatchPendingNativeCallAction();
                }
            } else {
                webView.loadUrl(uri.toString());
            }
        }
    }

    /**
     * Accepts only accept or reject with a positive numeric ID. Example: action accept with id 42
     * stores accept and 42, cancels the call notification and dismisses IncomingCallActivity. An
     * ID of abc, 0, or a number too large for a long returns false and changes nothing.
     */
    private boolean captureNativeCallAction(Uri uri) {
        if (!isAllowedUrl(uri)) return false;
        String action = uri.getQueryParameter("betterchat_call_action");
        String rawCallId = uri.getQueryParameter("betterchat_call_id");
        if (!("accept".equals(action) || "reject".equals(action))
                || rawCallId == null) {
            return false;
        }
        try {
            long callId = Long.parseLong(rawCallId);
            if (callId <= 0) return false;
            pendingNativeCallAction = action;
            pendingNativeCallId = callId;
            NotificationManager manager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.cancel(BetterChatMessagingService.CALL_NOTIFICATION_ID);
            IncomingCallActivity.dismiss(this, rawCallId);
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Validates the stored action again, then clears it before evaluating the script. Later
     * page-finish events therefore cannot deliver it twice. Example: accept with 42 dispatches
     * detail {action:"accept",callId:42}.
     */
    private void dispatchPendingNativeCallAction() {
        if (webView == null || pendingNativeCallId <= 0
                || !("accept".equals(pendingNativeCallAction)
                || "reject".equals(pendingNativeCallAction))) {
            return;
        }
        String action = pendingNativeCallAction;
        long callId = pendingNativeCallId;
        pendingNativeCallAction = "";
        pendingNativeCallId = 0;
        String script =
                "window.dispatchEvent(new CustomEvent("
                        + "'betterchat-native-call-action',"
                        + "{detail:{action:"
                        + JSONObject.quote(action)
                        + ",callId:"
                        + callId
                        + "}}));";
        webView.evaluateJavascript(script, null);
    }

    private void showMessageNotification(
            int unread,
            String title,
            String body,
            String target
    ) {
        // On Android 13 and later, without notification permission it returns silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A missing or disallowed target falls back to START_URL, so tapping always opens an
        // allowed page.
        Uri uri = Uri.parse(
                target == null || target.isEmpty() ? START_URL : target
        );
        if (!isAllowedUrl(uri)) uri = Uri.parse(START_URL);
        // Fixed request code 77 with FLAG_UPDATE_CURRENT means each new message replaces the
        // previous intent's target. Fixed notification ID 8001 keeps a single message
        // notification.
        PendingIntent pending = PendingIntent.getActivity(
                this,
                77,
                new Intent(this, MainActivity.class)
                        .setData(uri)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Notification.Builder builder =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? ApiCompat.newNotificationBuilder(this, MESSAGE_CHANNEL)
                        : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(title == null || title.isEmpty()
                        ? "Pesan BetterChat" : title)
                .setContentText(body == null ? "Pesan baru" : body)
                .setStyle(new Notification.BigTextStyle().bigText(
                        body == null ? "Pesan baru" : body
                ))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setNumber(Math.max(1, unread))
                .setOnlyAlertOnce(false)
                .setColor(Color.parseColor("#0A8F84"))
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_HIGH);
        // Before Android 8 there are no channels, so sound and vibration come from the
        // notification defaults.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setDefaults(Notification.DEFAULT_ALL);
        }
        NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(8001, builder.build());
    }

    private void showIncomingCallNotification(
            String caller,
            String type,
            String target
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Only a case-insensitive video counts as a video call. Any other value, including null,
        // is treated as voice.
        boolean video = "video".equalsIgnoreCase(type);
        Uri uri = Uri.parse(
                target == null || target.isEmpty() ? START_URL : target
        );
        if (!isAllowedUrl(uri)) uri = Uri.parse(START_URL);
        String callerName = caller == null || caller.isEmpty()
                ? "Pengguna BetterChat" : caller;
        // When the app is visible, a tap reopens this activity on the call URL. Otherwise it opens
        // IncomingCallActivity with the URL, caller, type and the call ID from the URL's query.
        Intent callIntent = activityVisible
                ? new Intent(this, MainActivity.class).setData(uri)
                : new Intent(this, IncomingCallActivity.class)
                .putExtra("betterchat_call_url", uri.toString())
                .putExtra(
                        "betterchat_call_id",
                        uri.getQueryParameter("betterchat_call_id")
                )
                .putExtra("betterchat_call_caller", callerName)
                .putExtra("betterchat_call_type", video ? "video" : "voice");
        callIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        PendingIntent pending = PendingIntent.getActivity(
                this,
                78,
                callIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        PendingIntent reject = callActionPendingIntent(
                uri,
                "reject",
                79
        );
        PendingIntent accept = callActionPendingIntent(
                uri,
                "accept",
                80
        );
        String channel = video ? VIDEO_CALL_CHANNEL : VOICE_CALL_CHANNEL;
        Notification.Builder builder =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? ApiCompat.newNotificationBuilder(this, channel)
                        : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(video
                        ? "Panggilan video BetterChat"
                        : "Panggilan suara BetterChat")
                .setContentText(callerName + " sedang menghubungi Anda")
                .setContentIntent(pending)
                .setAutoCancel(false)
                .setOngoing(true)
                .setColor(Color.parseColor(video ? "#5367C8" : "#0A8F84"))
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_MAX)
                .setOnlyAlertOnce(false);
        // A full-screen intent is attached while the app is in the background. Android 12 and
        // later refuse the call style below without one, so there it is attached even while the
        // app is visible, where a device in use shows it as a heads-up notification.
        if (!activityVisible || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setFullScreenIntent(pending, true);
        }
        // Android 12 and later uses the call style, with decline and answer buttons built from the
        // reject and accept intents. Older versions add two plain actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setStyle(Notification.CallStyle.forIncomingCall(
                            ApiCompat.newPersonBuilder()
                                    .setName(callerName)
                                    .setImportant(true)
                                    .build(),
                            reject,
                            accept
                    ).setIsVideo(video)
                    .setDeclineButtonColorHint(Color.parseColor("#EF5E70"))
                    .setAnswerButtonColorHint(Color.parseColor("#18A978")))
                    .setColorized(true);
        } else {
            builder.setStyle(new Notification.BigTextStyle().bigText(
                            callerName + " sedang menghubungi Anda. Pilih Terima atau Tolak."
                    ))
                    .addAction(new Notification.Action.Builder(
                            android.R.drawable.ic_menu_close_clear_cancel,
                            "Tolak",
                            reject
                    ).build())
                    .addAction(new Notification.Action.Builder(
                            android.R.drawable.sym_action_call,
                            "Terima",
                            accept
                    ).build());
        }
        // On Android 8 and later the ongoing notification is removed automatically after 60
        // seconds. CALL_NOTIFICATION_ID is shared with the cancellations in
        // captureNativeCallAction and cancelIncomingCall.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setTimeoutAfter(60_000L);
        } else {
            builder.setDefaults(Notification.DEFAULT_ALL);
        }
        NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(BetterChatMessagingService.CALL_NOTIFICATION_ID, builder.build());
    }

    /**
     * Appends the action to the original call URL, so captureNativeCallAction later sees both
     * betterchat_call_action and betterchat_call_id. The added offset is the absolute value of a
     * remainder below 10,000, so for code 80 the result is between 80 and 10,079. A missing ID
     * hashes as 0.
     */
    private PendingIntent callActionPendingIntent(
            Uri sourceUri,
            String action,
            int requestCode
    ) {
        Uri actionUri = sourceUri.buildUpon()
                .appendQueryParameter("betterchat_call_action", action)
                .build();
        Intent actionIntent = new Intent(this, MainActivity.class)
                .setData(actionUri)
                .setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                );
        String callId = sourceUri.getQueryParameter("betterchat_call_id");
        // Distinct request code per call and action so the two buttons do not share one PendingIntent
        return PendingIntent.getActivity(
                this,
                requestCode + Math.abs(
                        ((callId == null ? "0" : callId) + ":" + action)
                                .hashCode() % 10_000
                ),
                actionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // parseResult returns null when the chooser is cancelled, which tells WebView no file was
        // picked. The callback is cleared so it is answered only once.
        if (requestCode == FILE_CHOOSER_REQUEST && fileCallback != null) {
            fileCallback.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(resultCode, intent)
            );
            fileCallback = null;
        }
        // After the unknown-sources settings screen returns, the installer is retried only if
        // permission is now granted. Otherwise pendingUpdateApk and the file are kept, so a later
        // retry is still possible.
        if (requestCode == INSTALL_PERMISSION_REQUEST
                && pendingUpdateApk != null
                && pendingUpdateApk.isFile()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !getPackageManager().canRequestPackageInstalls()) {
                Toast.makeText(
                        this,
                        "Izin instalasi belum aktif. Pembaruan tetap tersimpan dengan aman.",
                        Toast.LENGTH_LONG
                ).show();
                return;
            }
            launchUpdateInstaller(pendingUpdateApk);
        }
    }

    private View createSplashView() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(dp(28), dp(28), dp(28), dp(28));
        layout.setBackgroundColor(Color.parseColor("#315F63"));

        TextView logo = new TextView(this);
        logo.setText("");
        logo.setGravity(Gravity.CENTER);
        // The icon is looked up by name at runtime. If it is not found, the ID is 0 and the view
        // simply has no background.
        int iconId = getResources().getIdentifier(
                "ic_betterchat",
                "drawable",
                getPackageName()
        );
        logo.setBackgroundResource(iconId);
        layout.addView(logo, new LinearLayout.LayoutParams(dp(112), dp(112)));

        TextView title = new TextView(this);
        title.setText("BetterChat");
        title.setTextColor(Color.WHITE);
        title.setTextSize(28);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(0, dp(20), 0, 0);
        layout.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText("Komunikasi Internal Sekolah");
        subtitle.setTextColor(Color.parseColor("#D5ECE8"));
        subtitle.setTextSize(14);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setPadding(0, dp(7), 0, dp(24));
        layout.addView(subtitle);

        ProgressBar progress = new ProgressBar(this);
        layout.addView(progress, new LinearLayout.LayoutParams(dp(40), dp(40)));
        return layout;
    }

    private View createOfflineView() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(dp(30), dp(30), dp(30), dp(30));
        layout.setBackgroundColor(Color.parseColor("#EAF3F1"));

        TextView title = new TextView(this);
        title.setText("BetterChat sedang offline");
        title.setTextColor(Color.parseColor("#173B42"));
        title.setTextSize(22);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        layout.addView(title);

        TextView message = new TextView(this);
        message.setText("Aktifkan internet, lalu ketuk layar untuk mencoba kembali.");
        message.setTextColor(Color.parseColor("#70878B"));
        message.setTextSize(15);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, dp(10), 0, 0);
        layout.addView(message);

        // Tapping anywhere on the offline screen hides it and reloads START_URL, not the URL that
        // failed.
        layout.setOnClickListener(v -> {
            offlineView.setVisibility(View.GONE);
            webView.loadUrl(START_URL);
        });
        return layout;
    }

    @Override
    public void onBackPressed() {
        if (webView == null || backActionPending) return;

        backActionPending = true;
        // Let the page close its open panels first; fall back to native navigation otherwise
        String script = "(function(){"
                + "function shown(e){"
                + "return !!(e&&!e.hidden&&e.getClientRects().length);"
                + "}"
                + "function press(selector){"
                + "var e=document.querySelector(selector);"
                + "if(shown(e)){e.click();return true;}"
                + "return false;"
                + "}"
                + "var menu=document.querySelector('[data-account-menu]');"
                + "if(shown(menu)){menu.hidden=true;return 'handled';}"
                + "var attachment=document.querySelector('[data-attachment-menu]');"
                + "if(shown(attachment)){attachment.hidden=true;return 'handled';}"
                + "var expression=document.querySelector('[data-expression-panel]');"
                + "if(shown(expression)){expression.hidden=true;return 'handled';}"
                + "var search=document.querySelector('[data-chat-search-bar]');"
                + "if(shown(search)&&press('[data-close-chat-search]'))return 'handled';"
                + "var closeSelectors=[" +
                "'[data-close-attachment-viewer]','[data-call-end]'," +
                "'[data-close-admin]'," +
                "'[data-close-contact]'," +
                "'#studentTokenRecoveryClose'," +
                "'#studentTokenScannerClose'," +
                "'[data-close-token-recovery]'," +
                "'[data-close-token-claim]'," +
                "'[aria-label=\"Tutup\"]'];" +
                "for(var i=0;i<closeSelectors.length;i++){" +
                "if(press(closeSelectors[i]))return 'handled';" +
                "}"
                + "if(document.body.classList.contains('conversation-open')"
                + "&&press('[data-back-chat]'))"
                + "return 'handled';"
                + "return 'none';"
                + "})()";

        // The callback receives the script's result JSON-encoded, with quotes included, so it is
        // tested with contains rather than equals. A handled result also resets the exit timer, so
        // an earlier press cannot combine with the next one to close the app.
        webView.evaluateJavascript(script, result -> {
            backActionPending = false;
            if (result != null && result.contains("handled")) {
                lastBackPressedAt = 0;
                return;
            }
            navigateBackOrExit();
        });
    }

    /**
     * Applies, in order: retry from the offline screen, WebView history, return to the home page,
     * then a double press to exit. Example: a press at 10,000 ms shows the toast, and a press at
     * 11,500 ms, within 2,000 ms, exits. A press at 12,500 ms would show the toast again instead.
     */
    private void navigateBackOrExit() {
        if (webView == null) return;

        if (offlineView != null
                && offlineView.getVisibility() == View.VISIBLE) {
            offlineView.setVisibility(View.GONE);
            webView.loadUrl(START_URL);
            return;
        }

        if (webView.canGoBack()) {
            webView.goBack();
            lastBackPressedAt = 0;
            return;
        }

        String currentUrl = webView.getUrl();
        if (currentUrl != null && !isBetterChatHome(currentUrl)) {
            webView.loadUrl(START_URL);
            lastBackPressedAt = 0;
            return;
        }

        long now = System.currentTimeMillis();
        if (now - lastBackPressedAt > 2_000) {
            lastBackPressedAt = now;
            Toast.makeText(this,
                    "Tekan Back sekali lagi untuk keluar",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        super.onBackPressed();
    }

    /**
     * True only for the allowed host with path /betterchat or /betterchat/. Query and fragment are
     * ignored, and unparsable input returns false.
     */
    private boolean isBetterChatHome(String value) {
        try {
            Uri uri = Uri.parse(value);
            String path = uri.getPath();
            return isAllowedUrl(uri)
                    && ("/betterchat".equals(path)
                    || "/betterchat/".equals(path));
        } catch (Exception error) {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        // Restores normal audio first so a call route does not outlive the activity.
        // unregisterReceiver throws if the receiver is not registered, hence the try. webView is
        // nulled so late token or script callbacks see null and skip.
        resetCallAudioRoute();
        if (updateDownloadReceiver != null) {
            try {
                unregisterReceiver(updateDownloadReceiver);
            } catch (Exception ignored) {
            }
            updateDownloadReceiver = null;
        }
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Converts density-independent pixels to pixels with rounding. At density 2.75, dp(28) is 77.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    /**
     * Page-callable methods. Those that touch permissions, views, audio or notifications post to
     * the UI thread. The three getters return directly on the calling thread.
     */
    private final class BetterChatBridge {
        @JavascriptInterface
        public void requestNotificationPermission() {
            runOnUiThread(() -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            NOTIFICATION_PERMISSION_REQUEST
                    );
                }
            });
        }

        @JavascriptInterface
        public void requestCallNotificationAccess() {
            runOnUiThread(() -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    callAccessAfterNotificationPermission = true;
                    return;
                }
                requestFullScreenCallAccess();
            });
        }

        @JavascriptInterface
        public void notifyUnread(int count, String title, String body, String url) {
            runOnUiThread(() -> showMessageNotification(count, title, body, url));
        }

        @JavascriptInterface
        public void notifyIncomingCall(String caller, String type, String url) {
            runOnUiThread(() -> showIncomingCallNotification(caller, type, url));
        }

        @JavascriptInterface
        public void cancelIncomingCall() {
            runOnUiThread(() -> {
                NotificationManager manager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Cancels the same ID that showIncomingCallNotification posts.
                manager.cancel(BetterChatMessagingService.CALL_NOTIFICATION_ID);
                IncomingCallActivity.dismiss(MainActivity.this, "");
            });
        }

        @JavascriptInterface
        public void setSpeakerphoneEnabled(boolean enabled) {
            runOnUiThread(() -> MainActivity.this.setSpeakerphoneEnabled(enabled));
        }

        @JavascriptInterface
        public void resetCallAudioRoute() {
            runOnUiThread(MainActivity.this::resetCallAudioRoute);
        }

        @JavascriptInterface
        public void openAttachment(String url, String mime, String fileName) {
            runOnUiThread(() -> MainActivity.this.openAttachment(
                    url,
                    mime,
                    fileName
            ));
        }

        @JavascriptInterface
        public void downloadAttachment(
                String url,
                String fileName,
                String mime
        ) {
            runOnUiThread(() -> MainActivity.this.downloadAttachment(
                    url,
                    fileName,
                    mime
            ));
        }

        @JavascriptInterface
        public String getPushToken() {
            return BetterChatMessagingService.getStoredToken(MainActivity.this);
        }

        @JavascriptInterface
        public String getDeviceName() {
            return (Build.MANUFACTURER + " " + Build.MODEL).trim();
        }

        @JavascriptInterface
        public String getAppVersion() {
            try {
                return getPackageManager().getPackageInfo(getPackageName(), 0)
                        .versionName;
            } catch (Exception error) {
                // Fixed fallback returned only when the package lookup throws.
                return "1.8.3";
            }
        }
    }
}
