/*
 * Tests the full-screen incoming-call screen, which is built from intent extras for caller, call
 * type, call id and chat URL. ring builds and sets up that screen; texts collects every TextView's
 * text in a depth-first walk; button finds a view by its content description. The tests check the
 * labels for each call type and the caller's initials. They also check that accepting reopens
 * MainActivity on the chat URL with the call id and accept action added. The screen closes for a
 * dismiss carrying its own id or after a timeout, but not on Back.
 */
package sch.smksadam.betterchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {
    private static IncomingCallActivity ring(String caller, String type, String callId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IncomingCallActivity.class)
                .putExtra(IncomingCallActivity.EXTRA_CALLER, caller)
                .putExtra(IncomingCallActivity.EXTRA_CALL_TYPE, type)
                .putExtra(IncomingCallActivity.EXTRA_CALL_ID, callId)
                .putExtra(IncomingCallActivity.EXTRA_URL, "https://school.example/betterchat/chat/3");
        return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
    }

    /**
     * Visits each view before its children and appends to the given list, which it also returns.
     */
    private static List<String> texts(View view, List<String> found) {
        if (view instanceof TextView) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                texts(((ViewGroup) view).getChildAt(index), found);
            }
        }
        return found;
    }

    /**
     * Throws IndexOutOfBoundsException when no view carries that description.
     */
    private static View button(IncomingCallActivity screen, String description) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    @Test
    public void showsTheCallerAndAcceptOpensTheChatWithTheAction() {
        // Caller "Guru Kelas" is shown with the initials "GK" beside the video-call labels.
        IncomingCallActivity video = ring("Guru Kelas", "video", "5");
        List<String> shown = texts(video.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.toString(), shown.containsAll(List.of("Panggilan video masuk", "GK", "Guru Kelas",
                "Kamera dan mikrofon aktif setelah Anda menerima.")));
        List<String> voice = texts(ring("Ana", "voice", "6").getWindow().getDecorView(), new ArrayList<>());
        assertTrue(voice.toString(), voice.containsAll(List.of("Panggilan suara masuk", "AC",
                "Mikrofon aktif setelah Anda menerima.")));

        // Accepting keeps the path of the chat URL, adds the call id 5 and the accept action as
        // query parameters, and finishes the screen.
        button(video, "Terima panggilan").performClick();
        Intent main = shadowOf(video).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Uri data = main.getData();
        assertEquals("/betterchat/chat/3", data.getPath());
        assertEquals("5", data.getQueryParameter("betterchat_call_id"));
        assertEquals("accept", data.getQueryParameter("betterchat_call_action"));
        assertTrue(video.isFinishing());
    }

    @Test
    public void closesForItsOwnCallOrAfterTimeoutButNotOnBack() {
        IncomingCallActivity screen = ring("Guru", "voice", "5");
        // Back does not close the screen, and neither does a dismiss for another call id; a
        // matching id finishes it once the main looper idles.
        screen.onBackPressed();
        IncomingCallActivity.dismiss(screen, "6");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        IncomingCallActivity.dismiss(screen, "5");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());

        IncomingCallActivity unanswered = ring("Guru", "voice", "7");
        // The ring times out between 64 and 65 seconds: the screen is still open at 64 s and
        // finishing one second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(64));
        assertFalse(unanswered.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(unanswered.isFinishing());
    }
}
