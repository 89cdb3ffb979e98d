package compat;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The platform calls that the scheduler and the permission screens share.
 */
public final class PlatformCompat {
    /** The request code of permission prompts made through requestPermissions. */
    public static final int REQUEST_PERMISSIONS = 1;

    private PlatformCompat() {}

    /** Wakes the device at the given time, also in idle mode. */
    public static void setExactAlarm(AlarmManager am, long triggerAtMillis, PendingIntent pi) {
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
    }

    /** Wakes the device near the given time, also in idle mode; the system may defer it. */
    public static void setInexactAlarm(AlarmManager am, long triggerAtMillis, PendingIntent pi) {
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
    }

    /** PackageManager.PERMISSION_GRANTED (0) when the app may post notifications. */
    public static int checkNotificationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS);
    }

    public static void requestPermissions(Activity activity, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_PERMISSIONS);
    }
}
