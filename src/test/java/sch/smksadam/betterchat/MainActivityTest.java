package sch.smksadam.betterchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static MainActivity launch(String uri) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (uri != null) intent.setData(Uri.parse(uri));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static WebView webView(MainActivity activity) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void openLoadsAllowedLaunchUriOrStartUrlAndShowsSplash() {
        MainActivity activity = launch("https://chat.school.example/betterchat/room/7");
        WebView web = webView(activity);
        assertEquals("https://chat.school.example/betterchat/room/7", shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("BetterChatAndroid"));
        ViewGroup splash = (ViewGroup) ((ViewGroup) web.getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals("BetterChat", ((TextView) splash.getChildAt(1)).getText().toString());
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(MainActivity.VIDEO_CALL_CHANNEL));
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        assertEquals(MainActivity.START_URL,
                shadowOf(webView(launch("http://school.example/betterchat/"))).getLastLoadedUrl());
        assertEquals(MainActivity.START_URL,
                shadowOf(webView(launch("https://otherschool.example/"))).getLastLoadedUrl());
    }
}
