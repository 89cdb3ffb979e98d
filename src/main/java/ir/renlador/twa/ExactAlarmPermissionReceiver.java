/*
 * Broadcast receiver that re-schedules both notification alarms through NotificationScheduler
 * whenever it fires, whatever the intent's action or extras.
 */
package ir.renlador.twa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ExactAlarmPermissionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Re-schedule both notification alarms.
        NotificationScheduler.schedule(context);
        NotificationScheduler.scheduleDiscovery(context);
    }
}
