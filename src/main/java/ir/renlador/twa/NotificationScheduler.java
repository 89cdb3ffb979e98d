/*
 * Creates the daily-price and discovery notification channels and sets alarms that broadcast to
 * DailyNotificationReceiver and DiscoveryNotificationReceiver. Each schedule method works out its
 * next trigger time in local time using Calendar. The PendingIntents use the fixed request codes 0
 * and 1 with FLAG_UPDATE_CURRENT, so each call replaces the earlier alarm of its kind instead of
 * adding another. The channels only need creating on Android 8.0 and above.
 */
package ir.renlador.twa;

import compat.PlatformCompat;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import channels.ChannelSetup;

import java.util.Calendar;

/**
 * Creates the notification channels and schedules the daily and discovery alarms.
 */
public class NotificationScheduler {

    public static final String CHANNEL_ID = "renlador_daily_prices";
    public static final String CHANNEL_NAME = "قیمت\u200cهای روزانه";
    public static final String DISCOVERY_CHANNEL_ID = "renlador_discovery_v2";
    public static final String DISCOVERY_CHANNEL_NAME = "مطالب برگزیده";
    static final int NOTIFICATION_ID = 1001;
    static final int DISCOVERY_NOTIFICATION_ID = 1002;

    // Daily discovery slots as {hour, minute}
    private static final int[][] DISCOVERY_TIMES = {{8, 30}, {11, 0}, {14, 30}, {17, 30}, {20, 30}, {22, 30}};

    /**
     * Creates the daily prices notification channel.
     * No-op below Android 8.0.
     */
    public static void createChannel(Context context) {
        // On a repeat call with the same id, createNotificationChannel keeps the settings the user
        // has changed. Edits to sound or importance here may therefore not reach devices that
        // already have the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = ChannelSetup.newDailyChannel();
            ChannelSetup.configureDaily(channel);
            ChannelSetup.configureDailyExtras(channel);
            ChannelSetup.configureCommon(channel);
            // Set after the ChannelSetup helpers run, so the default notification tone wins over
            // any sound they may have set.
            channel.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(channel);
        }
    }

    public static void createDiscoveryChannel(Context context) {
        // Follows the same steps as createChannel, using the discovery versions of the
        // ChannelSetup calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = ChannelSetup.newDiscoveryChannel();
            ChannelSetup.configureDiscovery(channel);
            ChannelSetup.configureDiscoveryExtras(channel);
            ChannelSetup.configureCommon(channel);
            channel.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(channel);
        }
    }

    /**
     * Schedules the daily alarm at 11:30. If already past today's 11:30, sets tomorrow.
     */
    public static void schedule(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        PendingIntent pi = buildPendingIntent(context);

        // Uses the device time zone. At 09:00 this gives 11:30 today; at exactly 11:30:00.000 or
        // later, the check below moves it to tomorrow.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 11);
        cal.set(Calendar.MINUTE, 30);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        if (cal.getTimeInMillis() <= System.currentTimeMillis()) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }

        long trigger = cal.getTimeInMillis();

        // From Android 12, exact alarms need the user's permission. Without it the daily alarm
        // falls back to am.set, which the system may deliver late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (am.canScheduleExactAlarms()) {
                PlatformCompat.setExactAlarm(am, trigger, pi);
            } else {
                // Inexact fallback
                am.set(AlarmManager.RTC_WAKEUP, trigger, pi);
            }
        } else {
            PlatformCompat.setExactAlarm(am, trigger, pi);
        }
    }

    /**
     * Schedules the discovery alarm at the next daily slot; once all of today's
     * slots have passed, at the first slot tomorrow.
     */
    public static void scheduleDiscovery(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        long now = System.currentTimeMillis();
        long trigger = -1;
        int[] nextTime = null;

        // Find the first slot that hasn't passed today
        for (int[] t : DISCOVERY_TIMES) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, t[0]);
            cal.set(Calendar.MINUTE, t[1]);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // Example: at 12:00 this passes over 08:30 and 11:00 and picks 14:30. At 23:00 nothing
            // matches, and the block below picks 08:30 tomorrow.
            if (cal.getTimeInMillis() > now) {
                trigger = cal.getTimeInMillis();
                nextTime = t;
                break;
            }
        }

        // If all slots passed today, use the first slot tomorrow
        if (nextTime == null) {
            nextTime = DISCOVERY_TIMES[0];
            Calendar cal = Calendar.getInstance();
            // The day is added before the time fields are set, so Calendar handles month and year
            // rollover.
            cal.add(Calendar.DAY_OF_YEAR, 1);
            cal.set(Calendar.HOUR_OF_DAY, nextTime[0]);
            cal.set(Calendar.MINUTE, nextTime[1]);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            trigger = cal.getTimeInMillis();
        }

        // The chosen slot is sent as the "hours" extra. The receiver learns which slot fired from
        // this extra, not from the request code, which stays 1 for every slot.
        PendingIntent pi = buildDiscoveryPendingIntent(context, nextTime[0], nextTime[1]);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (am.canScheduleExactAlarms()) {
                PlatformCompat.setExactAlarm(am, trigger, pi);
            } else {
                // Inexact fallback
                PlatformCompat.setInexactAlarm(am, trigger, pi);
            }
        } else {
            // Unlike schedule, below Android 12 the discovery alarm always takes the inexact path.
            PlatformCompat.setInexactAlarm(am, trigger, pi);
        }
    }

    /**
     * The intent has no extras and uses request code 0. Repeat calls therefore match the earlier
     * PendingIntent, so rescheduling replaces the alarm and the same object can cancel it.
     */
    public static PendingIntent buildPendingIntent(Context context) {
        Intent intent = new Intent(context, DailyNotificationReceiver.class);
        return PendingIntent.getBroadcast(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    public static PendingIntent buildDiscoveryPendingIntent(Context context, int hour, int minute) {
        Intent intent = new Intent(context, DiscoveryNotificationReceiver.class);
        // %02d pads to two digits, so hour 8 and minute 30 become 08:30, written in the default
        // locale's digits.
        intent.putExtra("hours", String.format("%02d:%02d", hour, minute));
        return PendingIntent.getBroadcast(
            context, 1, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }
}
