/*
 * Builds the daily and discovery notification channels, and sets their properties in separate
 * steps that the caller applies one by one before it registers each channel. The daily channel has
 * default importance and no vibration. The discovery channel has high importance and vibrates.
 * Both show a badge and have public lock-screen visibility.
 */
package channels;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import ir.renlador.twa.NotificationScheduler;

/**
 * Builds the two notification channels; NotificationScheduler adds the sound and registers them.
 */
public final class ChannelSetup {
    private ChannelSetup() {}

    public static NotificationChannel newDailyChannel() {
        return new NotificationChannel(NotificationScheduler.CHANNEL_ID,
                NotificationScheduler.CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel newDiscoveryChannel() {
        return new NotificationChannel(NotificationScheduler.DISCOVERY_CHANNEL_ID,
                NotificationScheduler.DISCOVERY_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void configureDaily(NotificationChannel channel) {
        channel.setDescription("قیمت روزانه دلار و طلا");
    }

    public static void configureDailyExtras(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void configureDiscovery(NotificationChannel channel) {
        channel.setDescription("مطالب برگزیده روز");
    }

    public static void configureDiscoveryExtras(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void configureCommon(NotificationChannel channel) {
        channel.setShowBadge(true);
        // Public visibility shows the whole notification on a secure lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }
}
