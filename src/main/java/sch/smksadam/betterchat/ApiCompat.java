/*
 * Thin static wrappers around framework constructors and methods that need newer API levels.
 * Callers check Build.VERSION before calling them, which keeps the newer API references in this
 * one class. The private constructor prevents instances.
 */
package sch.smksadam.betterchat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.Person;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

final class ApiCompat {
    private ApiCompat() {
    }

    static Notification.Builder newNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    static NotificationChannel newNotificationChannel(
            String id,
            CharSequence name,
            int importance
    ) {
        return new NotificationChannel(id, name, importance);
    }

    static Person.Builder newPersonBuilder() {
        return new Person.Builder();
    }

    /**
     * Separate overloads take each concrete activity type. Callers pass
     * Context.RECEIVER_NOT_EXPORTED as the flags on Android 13 and later.
     */
    static Intent registerReceiver(
            IncomingCallActivity activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int flags
    ) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    static Intent registerReceiver(
            MainActivity activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int flags
    ) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    static void setShowWhenLocked(IncomingCallActivity activity, boolean value) {
        activity.setShowWhenLocked(value);
    }

    static void setTurnScreenOn(IncomingCallActivity activity, boolean value) {
        activity.setTurnScreenOn(value);
    }
}
