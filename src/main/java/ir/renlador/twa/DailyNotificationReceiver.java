package ir.renlador.twa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.s_2;
import androidx.work.t_2;

import java.util.HashMap;

import work.WorkRequestBuilder;
import workmodel.WorkSpec;
import workruntime.WorkManagerImpl;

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
        Data.b(inputData);
        WorkRequestBuilder builder = new s_2(DailyNotificationWorker.class, 0);
        ((WorkSpec) builder.workSpec).input = inputData;
        t_2 workRequest = (t_2) builder.build();
        WorkManagerImpl.getInstance(context).enqueue(workRequest);
    }
}
