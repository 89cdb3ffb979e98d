package ir.renlador.twa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.HashMap;

/**
 * Receives the discovery notification alarm, re-schedules it and
 * enqueues {@link DiscoveryWorker}.
 */
public class DiscoveryNotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "NimbusAlarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "DiscoveryReceiver: onReceive fired");
        // Re-schedule the next discovery alarm.
        NotificationScheduler.scheduleDiscovery(context);

        // May be null. It is passed to the worker unchanged.
        String hours = intent.getStringExtra("hours");
        // Gate on network only.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();

        HashMap<String, Object> values = new HashMap<>();
        values.put("hours", hours);
        // Taken when the alarm fires, before any wait for the network constraint.
        values.put("trigger_millis", System.currentTimeMillis());
        Data inputData = new Data(values);
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(DiscoveryWorker.class);
        builder.setInputData(inputData);
        // Set on the builder before build(), so the built request carries these constraints.
        builder.setConstraints(constraints);
        OneTimeWorkRequest workRequest = builder.build();
        WorkManager.getInstance(context).enqueue(workRequest);
        Log.d(TAG, "DiscoveryReceiver: WorkManager job enqueued");
    }
}
