package ir.renlador.twa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.collections.EmptySet;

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
        Set triggerUris = new LinkedHashSet<>();
        Set uris;
        if (Build.VERSION.SDK_INT >= 24) {
            uris = triggerUris.isEmpty() ? EmptySet.INSTANCE
                    : (triggerUris.size() == 1
                    ? Collections.singleton(triggerUris.iterator().next())
                    : new LinkedHashSet<>(triggerUris));
        } else {
            uris = EmptySet.INSTANCE;
        }
        Constraints constraints = new Constraints(
                NetworkType.CONNECTED, false, false, false, false, -1L, -1L, uris);

        HashMap<String, Object> values = new HashMap<>();
        values.put("hours", hours);
        // Taken when the alarm fires, before any wait for the network constraint.
        values.put("trigger_millis", System.currentTimeMillis());
        Data inputData = new Data(values);
        Data.toByteArrayInternal(inputData);
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(DiscoveryWorker.class);
        builder.setInputData(inputData);
        // Set on the builder before build(), so the built request carries these constraints.
        builder.setConstraints(constraints);
        OneTimeWorkRequest workRequest = builder.build();
        WorkManager.getInstance(context).enqueue(workRequest);
        Log.d(TAG, "DiscoveryReceiver: WorkManager job enqueued");
    }
}
