/*
 * Tests MainActivity's WebView shell: which launch URLs load, the splash and retry layers over the
 * WebView, link routing, camera and microphone grants, file chooser callbacks, Back handling, and
 * call actions sent into the page. start and launch build the activity from a launcher intent with
 * an optional data URI. webView and layer reach into the content view by child index. Page events
 * are played by calling the WebViewClient and WebChromeClient directly, with proxies standing in
 * for request objects. Engine pieces Robolectric lacks are swapped in through reflection.
 * BridgeTest uses webView to reach the bridge.
 */
package sch.smksadam.betterchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.webkit.WebViewProvider;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static ActivityController<MainActivity> start(String uri) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (uri != null) intent.setData(Uri.parse(uri));
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static MainActivity launch(String uri) {
        return start(uri).get();
    }

    /**
     * Depends on the layout: the content view's first child is a container, and that container's
     * first child is the WebView; a layout change breaks every test here and in BridgeTest.
     */
    static WebView webView(MainActivity activity) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void openLoadsAllowedLaunchUriOrStartUrlAndShowsSplash() {
        // An https URL on a subdomain of the school host under /betterchat loads as given.
        // Launching also registers the bridge, shows the splash with its logo and name, creates
        // the video-call channel and schedules an alarm.
        MainActivity activity = launch("https://chat.school.example/betterchat/room/7");
        WebView web = webView(activity);
        assertEquals("https://chat.school.example/betterchat/room/7", shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("BetterChatAndroid"));
        ViewGroup splash = (ViewGroup) layer(activity, 1);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertNotNull(splash.getChildAt(0).getBackground());
        assertEquals("BetterChat", ((TextView) splash.getChildAt(1)).getText().toString());
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(MainActivity.VIDEO_CALL_CHANNEL));
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        // A plain http URL and a URL on another host both fall back to START_URL.
        assertEquals(MainActivity.START_URL,
                shadowOf(webView(launch("http://school.example/betterchat/"))).getLastLoadedUrl());
        assertEquals(MainActivity.START_URL,
                shadowOf(webView(launch("https://otherschool.example/"))).getLastLoadedUrl());
    }

    private static final String CHAT = "https://school.example/betterchat/chat/1";

    /**
     * The layers are siblings of the WebView: index 1 is the splash, and index 2 is the retry
     * screen.
     */
    private static View layer(MainActivity activity, int index) {
        return ((ViewGroup) webView(activity).getParent()).getChildAt(index);
    }

    /** A page request as WebView hands it over: only its url and main-frame flag are read. */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Every method other than getUrl returns the mainFrame Boolean, so the proxy only works
        // while the client asks the request for nothing else.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    @Test
    public void pageFinishedHidesSplashAndMainFrameErrorShowsRetryScreen() {
        MainActivity activity = launch(CHAT);
        WebView web = webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An error on a subresource leaves the retry screen hidden; a main-frame error followed by
        // onPageFinished shows it and hides the splash.
        client.onReceivedError(web, request(CHAT + "/logo.png", false), null);
        assertEquals(View.GONE, layer(activity, 2).getVisibility());
        client.onReceivedError(web, request(CHAT, true), null);
        client.onPageFinished(web, CHAT);
        assertEquals(View.VISIBLE, layer(activity, 2).getVisibility());
        assertEquals(View.GONE, layer(activity, 1).getVisibility());

        // Tapping the retry screen hides it and loads START_URL rather than the chat URL that
        // failed.
        layer(activity, 2).performClick();
        assertEquals(View.GONE, layer(activity, 2).getVisibility());
        assertEquals(MainActivity.START_URL, shadowOf(web).getLastLoadedUrl());

        // With no error, the splash is gone within one second of the page finishing and the retry
        // screen never appears.
        MainActivity fresh = launch(CHAT);
        shadowOf(webView(fresh)).getWebViewClient().onPageFinished(webView(fresh), CHAT);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.GONE, layer(fresh, 1).getVisibility());
        assertEquals(View.GONE, layer(fresh, 2).getVisibility());
    }

    @Test
    public void linksStayInsideGoOutsideOrAreDropped() {
        MainActivity activity = launch(null);
        WebView web = webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The string overload returns false for an on-site URL, so the WebView loads it itself and
        // nothing starts. An outside URL is handed to ACTION_VIEW, and an intent: URL is consumed
        // and dropped.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://chat.school.example/betterchat/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/page", true)));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/page", outside.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://school.example/#Intent;end"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** A page's media request: records what the app grants or denies. */
    private static final class MediaRequest extends PermissionRequest {
        final String origin;
        final String[] resources;
        /**
         * granted stays null until grant is called; denied records a call to deny.
         */
        String[] granted;
        boolean denied;

        MediaRequest(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void cameraAndMicrophoneAreGrantedOnlyToAllowedOriginsWithPermission() {
        MainActivity activity = launch(null);
        WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
        String[] media = {PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        String[] runtime = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

        // A foreign origin is denied without a prompt, and a MIDI sysex request is denied even
        // from the app's own origin.
        MediaRequest foreign = new MediaRequest("https://evil.example/", media);
        chrome.onPermissionRequest(foreign);
        assertTrue(foreign.denied);
        MediaRequest midi = new MediaRequest(MainActivity.START_URL, PermissionRequest.RESOURCE_MIDI_SYSEX);
        chrome.onPermissionRequest(midi);
        assertTrue(midi.denied);

        // The first allowed request asks for RECORD_AUDIO then CAMERA; the result for code 41
        // grants the page exactly the resources it asked for.
        MediaRequest asked = new MediaRequest(MainActivity.START_URL, media);
        chrome.onPermissionRequest(asked);
        assertArrayEquals(runtime, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity).grantPermissions(runtime);
        activity.onRequestPermissionsResult(41, runtime, new int[] {0, 0});
        assertArrayEquals(media, asked.granted);

        // With both permissions already held, the grant comes at once without a prompt.
        MediaRequest atOnce = new MediaRequest(MainActivity.START_URL, media);
        chrome.onPermissionRequest(atOnce);
        assertArrayEquals(media, atOnce.granted);

        // After CAMERA is revoked, the request prompts again; the refused result (-1) denies the
        // page and grants nothing.
        shadowOf(activity).denyPermissions(Manifest.permission.CAMERA);
        MediaRequest refused = new MediaRequest(MainActivity.START_URL, media);
        chrome.onPermissionRequest(refused);
        activity.onRequestPermissionsResult(41, new String[] {Manifest.permission.CAMERA}, new int[] {-1});
        assertTrue(refused.denied);
        assertNull(refused.granted);
    }

    @Test
    public void chosenFilesReachTheCallbackOnce() {
        // WebView's engine parses the chooser's result; Robolectric has none, so the test plays it.
        WebViewFactoryProvider.Statics statics = (WebViewFactoryProvider.Statics) Proxy.newProxyInstance(
                WebViewFactoryProvider.class.getClassLoader(), new Class<?>[] {WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> (int) args[0] == Activity.RESULT_OK
                        ? new Uri[] {((Intent) args[1]).getData()} : null);
        // Installs a provider whose every method returns the statics proxy, so the chooser result
        // parsed through the WebView factory gets a one-element Uri array for RESULT_OK and null
        // otherwise.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(
                WebViewFactoryProvider.class.getClassLoader(), new Class<?>[] {WebViewFactoryProvider.class},
                (proxy, method, args) -> statics));
        MainActivity activity = launch(null);
        WebView web = webView(activity);
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
        };
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Opening a second chooser while the first is pending completes the first with null, so
        // each callback fires exactly once.
        assertTrue(chrome.onShowFileChooser(web, first::add, params));
        assertTrue(chrome.onShowFileChooser(web, second::add, params));
        assertEquals(1, first.size());
        assertNull(first.get(0));

        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/5");
        // The result is delivered twice, but the second callback receives only the first one; the
        // second delivery is ignored.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, second.size());
        assertArrayEquals(new Uri[] {picked}, second.get(0));

        List<Uri[]> cancelled = new ArrayList<>();
        // A cancelled chooser completes its callback with null.
        chrome.onShowFileChooser(web, cancelled::add, params);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.size());
        assertNull(cancelled.get(0));
    }

    /**
     * Back first asks the page through evaluateJavascript; the test answers with a JSON-quoted
     * string, as evaluateJavascript delivers string results.
     */
    private static void pressBack(MainActivity activity, String pageAnswer) {
        activity.onBackPressed();
        shadowOf(webView(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    @Test
    public void backClosesPanelThenGoesBackHomeAndExitsOnSecondPress() {
        MainActivity activity = launch(CHAT);
        WebView web = webView(activity);
        // "handled" means the page dealt with Back itself, so nothing new loads.
        pressBack(activity, "\"handled\"");
        assertEquals(CHAT, shadowOf(web).getLastLoadedUrl());

        // While the retry screen is up, Back hides it and loads START_URL.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(CHAT, true), null);
        pressBack(activity, "\"none\"");
        assertEquals(View.GONE, layer(activity, 2).getVisibility());
        assertEquals(MainActivity.START_URL, shadowOf(web).getLastLoadedUrl());

        // With history, Back calls goBack once; without history on a page other than START_URL, it
        // loads START_URL; on START_URL, the first press shows a toast and the second finishes.
        web.loadUrl(CHAT);
        shadowOf(web).setCanGoBack(true);
        pressBack(activity, "\"none\"");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        pressBack(activity, "\"none\"");
        assertEquals(MainActivity.START_URL, shadowOf(web).getLastLoadedUrl());

        pressBack(activity, "\"none\"");
        assertEquals("Tekan Back sekali lagi untuk keluar", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressBack(activity, "\"none\"");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callActionFromLaunchUrlReachesThePageOnceLoaded() {
        // The call action and id arrive as query parameters of the launch URL.
        String accept = MainActivity.START_URL + "?betterchat_call_action=accept&betterchat_call_id=42";
        ActivityController<MainActivity> controller = start(accept);
        WebView web = webView(controller.get());
        String before = shadowOf(web).getLastEvaluatedJavascript();
        // Nothing is dispatched before the page finishes; the last evaluated script may still be
        // null here.
        assertTrue(before == null || !before.contains("betterchat-native-call-action"));
        // The event carries the action as a string and the callId as a number.
        shadowOf(web).getWebViewClient().onPageFinished(web, accept);
        assertEquals("window.dispatchEvent(new CustomEvent('betterchat-native-call-action',"
                + "{detail:{action:\"accept\",callId:42}}));", shadowOf(web).getLastEvaluatedJavascript());
        // After the idle, a second onPageFinished dispatches nothing, so the action is delivered
        // only once.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(web).getWebViewClient().onPageFinished(web, accept);
        assertFalse(shadowOf(web).getLastEvaluatedJavascript().contains("betterchat-native-call-action"));

        // The engine reports the page loaded, so a new call action goes out at once.
        WebViewProvider engine = ReflectionHelpers.getField(web, "mProvider");
        // The proxy reports progress 100 and passes every other call on to the real engine.
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
                new Class<?>[] {WebViewProvider.class},
                (proxy, method, args) -> method.getName().equals("getProgress") ? 100 : method.invoke(engine, args)));
        controller.newIntent(new Intent().setData(
                Uri.parse(MainActivity.START_URL + "?betterchat_call_action=reject&betterchat_call_id=7")));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("{action:\"reject\",callId:7}"));
    }
}
