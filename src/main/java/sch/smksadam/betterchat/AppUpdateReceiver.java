/*
 * Handles two broadcasts. On device boot it re-registers the update alarm and then checks at once,
 * scheduling first because alarms do not survive a reboot. On the alarm's ACTION_CHECK_UPDATE
 * broadcast it only checks.
 */
package sch.smksadam.betterchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Restores and runs periodic APK update checks. */
public class AppUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? "" : intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            AppUpdateManager.schedule(context);
        }
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || AppUpdateManager.ACTION_CHECK_UPDATE.equals(action)) {
            AppUpdateManager.checkAndNotify(context);
        }
    }
}
