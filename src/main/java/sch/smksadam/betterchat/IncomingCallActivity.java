/*
 * Shows a full-screen ringing screen for one incoming voice or video call, built entirely in code,
 * that can appear over the lock screen and turn the display on. onCreate reads the caller, call
 * type, call id and call URL from the launching intent and cleans each one with safe or
 * safeCallUrl. It then builds the view, registers a receiver visible only inside the package, and
 * schedules an automatic close. The screen ends in one of three ways: a button tap runs
 * launchAction, which opens MainActivity with the chosen action in the call URL; a dismiss
 * broadcast for this call or for no particular call; or the timeout. onDestroy cancels the timer
 * and removes the receiver.
 */
package sch.smksadam.betterchat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class IncomingCallActivity extends Activity {

    /**
     * Broadcast action shared by dismiss, which sends it, and registerCloseReceiver, which listens
     * for it.
     */
    static final String ACTION_CLOSE_CALL = "sch.smksadam.betterchat.CLOSE_INCOMING_CALL";
    /**
     * Intent extra keys read in onCreate; EXTRA_CALL_ID is also what dismiss puts on the close
     * broadcast.
     */
    static final String EXTRA_CALLER = "betterchat_call_caller";
    static final String EXTRA_CALL_TYPE = "betterchat_call_type";
    static final String EXTRA_URL = "betterchat_call_url";
    static final String EXTRA_CALL_ID = "betterchat_call_id";

    // The ringing screen closes itself after this long without an answer.
    private static final long CALL_TIMEOUT_MS = 65_000;

    /**
     * Bound to the main looper, so the timeout callback runs on the UI thread, where finishing the
     * activity is allowed.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * An empty id means the call has no id, and any close broadcast then matches it.
     */
    private String callId = "";
    /**
     * Replaced in onCreate by the cleaned URL from the intent, so this starting value only matters
     * before onCreate runs.
     */
    private String callUrl = "https://school.example/betterchat/";
    /**
     * Set by the first button tap so that a double tap, or tapping both buttons, launches
     * MainActivity only once.
     */
    private boolean actionStarted = false;
    /**
     * Lets onDestroy skip unregistering when registration never happened.
     */
    private boolean receiverRegistered = false;

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or a blank id becomes "", which the check below treats as closing
            // whatever call is showing.
            final String closingCallId = intent != null
                    ? safe(intent.getStringExtra(EXTRA_CALL_ID), "")
                    : "";
            // Ignore a cancellation meant for a different call; only the
            // matching call (or an unspecified one) closes this screen.
            if (closingCallId.isEmpty() || callId.isEmpty() || closingCallId.equals(callId)) {
                finishAndRemoveTask();
            }
        }
    };

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // API 27 added activity-level lock-screen and wake methods; older releases need the
        // equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Keep the screen on while the call is ringing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(Color.parseColor("#071E25"));
        getWindow().setNavigationBarColor(Color.parseColor("#071E25"));

        final Intent intent = getIntent();
        // callId must be set before registerCloseReceiver runs, or an early broadcast would
        // compare against "" and close any call.
        callId = safe(intent == null ? null : intent.getStringExtra(EXTRA_CALL_ID), "");
        // Any URL that is not https on the accepted host is replaced by the fallback before it is
        // stored.
        callUrl = safeCallUrl(intent == null ? null : intent.getStringExtra(EXTRA_URL)).toString();
        final String caller = safe(intent == null ? null : intent.getStringExtra(EXTRA_CALLER), "Pengguna BetterChat");
        // Only the word "video", in any letter case, gives the video screen; a missing or
        // different type shows the voice screen.
        final boolean video = "video".equalsIgnoreCase(safe(
                intent != null ? intent.getStringExtra(EXTRA_CALL_TYPE) : null,
                "voice"
        ));

        setContentView(createCallView(caller, video));
        registerCloseReceiver();
        // Method reference to finishAndRemoveTask, so the timed close also drops this screen's
        // task from recents.
        timeoutHandler.postDelayed(this::finishAndRemoveTask, CALL_TIMEOUT_MS);
    }

    private View createCallView(String caller, boolean video) {
        final FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[] {
                        Color.parseColor("#071E25"),
                        Color.parseColor("#103C42"),
                        Color.parseColor("#0B282E")
                }
        ));

        final LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        // Padding is given in dp and converted to pixels with dp, so spacing scales with screen
        // density.
        content.setPadding(dp(28), dp(44), dp(28), dp(34));
        root.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        final TextView brand = text("BETTERCHAT  •  SEKOLAH CONTOH", 13,
                Color.parseColor("#9AD8D1"), Typeface.BOLD);
        brand.setLetterSpacing(0.11f);
        content.addView(brand);

        final TextView status = text(video ? "Panggilan video masuk" : "Panggilan suara masuk", 17,
                Color.parseColor("#D4E9E7"), Typeface.NORMAL);
        final LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = dp(18);
        content.addView(status, statusParams);

        // The circle shows at most two letters from initials, for example "GK" for a caller named
        // "Guru Kelas".
        final TextView avatar = text(initials(caller), 44, Color.WHITE, Typeface.BOLD);
        avatar.setGravity(Gravity.CENTER);
        final GradientDrawable avatarShape = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[] {
                        Color.parseColor(video ? "#6775D5" : "#18A99A"),
                        Color.parseColor(video ? "#3E4EAD" : "#0B746C")
                }
        );
        avatarShape.setShape(GradientDrawable.OVAL);
        avatarShape.setStroke(dp(2), Color.parseColor("#55FFFFFF"));
        avatar.setBackground(avatarShape);
        final LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(146), dp(146));
        avatarParams.topMargin = dp(50);
        content.addView(avatar, avatarParams);

        final TextView name = text(caller, 28, Color.WHITE, Typeface.BOLD);
        name.setGravity(Gravity.CENTER);
        // Two lines at most, since safe allows caller names of up to 160 characters.
        name.setMaxLines(2);
        final LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameParams.topMargin = dp(26);
        content.addView(name, nameParams);

        final TextView subtitle = text(video
                        ? "Kamera dan mikrofon aktif setelah Anda menerima."
                        : "Mikrofon aktif setelah Anda menerima.", 14,
                Color.parseColor("#AFCBC8"), Typeface.NORMAL);
        subtitle.setGravity(Gravity.CENTER);
        final LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subtitleParams.topMargin = dp(10);
        content.addView(subtitle, subtitleParams);

        // An empty view with zero height and weight 1 takes all spare vertical space, pushing the
        // buttons to the bottom.
        content.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1f));

        final LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER);
        content.addView(actions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Both buttons use width 0 and weight 1, so they split the row into equal halves whatever
        // their content.
        actions.addView(actionButton("✕", "Tolak", "#E84B62",
                view -> launchAction("reject")), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        actions.addView(actionButton(video ? "▣" : "☎", "Terima", "#16A678",
                view -> launchAction("accept")), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return root;
    }

    private View actionButton(String icon, String label, String color, View.OnClickListener listener) {
        final LinearLayout button = new LinearLayout(this);
        button.setOrientation(LinearLayout.VERTICAL);
        button.setGravity(Gravity.CENTER);
        // The whole column is the click target and carries a description, so screen readers
        // announce the action and not the icon character.
        button.setContentDescription(label + " panggilan");
        button.setPadding(dp(12), dp(8), dp(12), dp(8));
        button.setOnClickListener(listener);

        final TextView circle = text(icon, 32, Color.WHITE, Typeface.BOLD);
        circle.setGravity(Gravity.CENTER);
        final GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(Color.parseColor(color));
        shape.setStroke(dp(1), Color.parseColor("#44FFFFFF"));
        circle.setBackground(shape);
        button.addView(circle, new LinearLayout.LayoutParams(dp(76), dp(76)));

        final TextView labelView = text(label, 16, Color.WHITE, Typeface.BOLD);
        final LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = dp(11);
        button.addView(labelView, labelParams);
        return button;
    }

    private TextView text(String value, int sizeSp, int color, int style) {
        final TextView view = new TextView(this);
        view.setText(value);
        // setTextSize with a bare number uses sp units, so text also scales with the user's font
        // size setting.
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create("sans", style));
        return view;
    }

    private void launchAction(String action) {
        if (actionStarted) {
            return;
        }
        actionStarted = true;
        // Stops the pending timeout so it cannot close the task while MainActivity is starting.
        timeoutHandler.removeCallbacksAndMessages(null);
        final NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears the ringing call notification before handing off.
        notifications.cancel(BetterChatMessagingService.CALL_NOTIFICATION_ID);

        // callUrl has already been checked in onCreate; parsing it again here only turns the
        // string back into a Uri for building.
        Uri callDeepLink = safeCallUrl(callUrl);
        Uri.Builder builder = callDeepLink.buildUpon();
        // An id already present in the URL is kept as it is; the field's id is only added when the
        // URL has none.
        if (callDeepLink.getQueryParameter("betterchat_call_id") == null && !callId.isEmpty()) {
            builder.appendQueryParameter("betterchat_call_id", callId);
        }
        // The action is always appended, giving MainActivity either "reject" or "accept".
        builder.appendQueryParameter("betterchat_call_action", action);

        // Hand the chosen action to MainActivity through the call deep link.
        startActivity(new Intent(this, MainActivity.class)
                .setData(builder.build())
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK));
        // Uses plain finish rather than finishAndRemoveTask, since MainActivity has just been
        // started in a new or existing task.
        finish();
    }

    private void registerCloseReceiver() {
        final IntentFilter filter = new IntentFilter(ACTION_CLOSE_CALL);
        // Android requires an explicit export decision on API 33+. Keep this
        // internal so another installed app cannot dismiss BetterChat's UI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(closeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(closeReceiver, filter);
        }
        receiverRegistered = true;
    }

    /**
     * Callable from any component of the app; setPackage limits delivery to this package. A null
     * or blank id becomes "", which closes any ringing screen.
     */
    static void dismiss(Context context, String incomingCallId) {
        final Intent intent = new Intent(ACTION_CLOSE_CALL).setPackage(context.getPackageName());
        intent.putExtra(EXTRA_CALL_ID, safe(incomingCallId, ""));
        context.sendBroadcast(intent);
    }

    /**
     * Accepts only https with host equal to the configured domain or ending in a dot plus it,
     * ignoring case; anything else, including http or a lookalike host without the dot, gives the
     * fallback.
     */
    private static Uri safeCallUrl(String value) {
        final Uri fallback = Uri.parse("https://school.example/betterchat/");
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        final Uri parsed = Uri.parse(value.trim());
        final String host = parsed.getHost();
        if ("https".equalsIgnoreCase(parsed.getScheme())
                && host != null
                && (host.equalsIgnoreCase("school.example")
                || host.endsWith(".school.example"))) {
            return parsed;
        }
        return fallback;
    }

    /**
     * Takes the first letter of the first and last words: "Guru Kelas" gives "GK", a single word
     * "Ana" gives "AC" because the last letter defaults to C, and null gives "BC".
     */
    private static String initials(String caller) {
        final String[] parts = safe(caller, "BC").trim().split("\\s+");
        final String first = parts.length > 0 && !parts[0].isEmpty()
                ? parts[0].substring(0, 1) : "B";
        final String last = parts.length > 1 && !parts[parts.length - 1].isEmpty()
                ? parts[parts.length - 1].substring(0, 1) : "C";
        return (first + last).toUpperCase(Locale.ROOT);
    }

    /**
     * Blank or null input gives the fallback; otherwise CR and LF become spaces and the result is
     * trimmed and cut to 160 characters, so a 200-character name keeps its first 160.
     */
    private static String safe(String value, String fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        final String cleaned = value.replace('\n', ' ').replace('\r', ' ').trim();
        return cleaned.length() > 160 ? cleaned.substring(0, 160) : cleaned;
    }

    @Override
    protected void onDestroy() {
        // Removes the delayed close from onCreate so it cannot fire after the activity is
        // destroyed.
        timeoutHandler.removeCallbacksAndMessages(null);
        if (receiverRegistered) {
            try {
                unregisterReceiver(closeReceiver);
            } catch (Exception ignored) {
                // The receiver may already be unregistered.
            }
            receiverRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Require an explicit answer through the call buttons.
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: at density 2.75, dp(28) is 77 px, and at 2.0, dp(146) is
        // 292 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
