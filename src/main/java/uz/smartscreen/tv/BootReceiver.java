/*
 * Reacts to boot completion, user unlock and app-update broadcasts by starting the display
 * orchestrator service and setting a one-shot alarm that opens StartupActivity five seconds later.
 * onReceive filters the action and scheduleLaunch does the work; if AlarmManager is unavailable,
 * neither the service start nor the alarm happens.
 */
package uz.smartscreen.tv;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "BootReceiver";
    private static final int REQUEST_CODE = 1001;
    private static final long LAUNCH_DELAY_MS = 5_000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_USER_UNLOCKED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            Log.d(TAG, "Scheduling app launch after system event: " + action);
            scheduleLaunch(context);
        }
    }

    private void scheduleLaunch(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log.w(TAG, "AlarmManager unavailable, skipping auto launch");
            return;
        }

        // The service start is requested right away; only the activity launch waits for the alarm.
        DisplayOrchestratorService.ensureStarted(context);

        Intent launchIntent = new Intent(context, StartupActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across events, so
        // a second broadcast replaces the pending alarm instead of adding another launch.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                REQUEST_CODE,
                launchIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // ELAPSED_REALTIME_WAKEUP counts time since boot, so wall-clock changes do not shift it,
        // and it wakes the device when due.
        alarmManager.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + LAUNCH_DELAY_MS,
                pendingIntent
        );
    }
}
