package ir.renlador.twa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.HashMap;

/**
 * Receives the daily alarm, re-schedules it for the next day,
 * and enqueues {@link DailyNotificationWorker} via WorkManager.
 * The worker checks the server for an article before showing
 * the notification.
 */
public class DailyNotificationReceiver extends BroadcastReceiver {

    /**
     * Reschedules before enqueuing, so tomorrow's alarm is set even if the work request is never
     * built.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Re-schedule for tomorrow.
        NotificationScheduler.schedule(context);

        // Enqueue a worker — it will check server data then show notification.
        HashMap<String, Object> values = new HashMap<>();
        // DailyNotificationWorker skips the notification when it runs more than 2 hours after this
        // timestamp.
        values.put("trigger_millis", System.currentTimeMillis());
        Data inputData = new Data(values);
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(DailyNotificationWorker.class);
        builder.setInputData(inputData);
        OneTimeWorkRequest workRequest = builder.build();
        WorkManager.getInstance(context).enqueue(workRequest);
    }
}
