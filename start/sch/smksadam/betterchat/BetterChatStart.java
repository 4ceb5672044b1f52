/*
 * The start: does the host's part that Android does on a phone. It starts the stand-in update
 * server, launches MainActivity from the launcher intent (with the launch URI given as
 * -Dbetterchat.uri, if any) under Robolectric, lets the main looper run, prints what the screen
 * shows and writes a PNG of the window to target/betterchat-start.png. Run it with the README's
 * start command; the test command does not run it.
 */
package sch.smksadam.betterchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import example.apphost.UpdateServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Native graphics mode makes drawing the window into a bitmap produce real pixels for the
 * screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BetterChatStart {
    @Test
    public void start() throws Exception {
        // `update.apk` must name an existing file, because `new File(null)` throws
        // NullPointerException; the server advertises version code 184 as an optional release.
        UpdateServer server = UpdateServer.start(new File(System.getProperty("update.apk")), 184, "1.8.4",
                List.of("Rilis dari server pembaruan pengganti"), false);
        // The finally block frees port 443 even when the launch or the screenshot fails.
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            String uri = System.getProperty("betterchat.uri", "");
            if (!uri.isEmpty()) launcher.setData(Uri.parse(uri));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            // Polls every 50 ms for up to 15 seconds until any dialog appears; sleeping lets
            // background threads work, and idling runs what they posted.
            for (long end = System.currentTimeMillis() + 15_000;
                    ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            View window = activity.getWindow().getDecorView();
            StringBuilder screen = new StringBuilder("BetterChat started\n");
            describe(window, screen);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Only a dialog that is still showing is reported, since one already dismissed may
            // linger as the latest.
            if (dialog != null && dialog.isShowing()) {
                screen.append("Dialog: ").append(shadowOf(dialog).getTitle()).append('\n')
                        .append(shadowOf(dialog).getMessage()).append('\n');
            }
            // `createBitmap` throws if the window was never laid out and has zero width or height.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and a missing `target` folder makes
            // the stream throw FileNotFoundException.
            File png = new File("target/betterchat-start.png");
            try (FileOutputStream output = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            System.out.println(screen.append("Screenshot: ").append(png.getAbsolutePath()));
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the visible view tree depth first, printing one line per `WebView` or non-empty
     * `TextView`.
     */
    private static void describe(View view, StringBuilder screen) {
        if (!view.isShown()) return;
        // `WebView` is itself a `ViewGroup`, so testing it first reports its URL instead of
        // descending into its children.
        if (view instanceof WebView) {
            screen.append("WebView loads: ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append("Text: ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                describe(((ViewGroup) view).getChildAt(index), screen);
            }
        }
    }
}
