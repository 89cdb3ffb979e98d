package ir.renlador.twa;

import android.util.Log;

import androidx.work.Configuration;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import app.trusted.bridge.DeferredTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Creates the notification channels, reads the Google ad id once in the background, and gives
 * WorkManager its configuration (it starts on demand).
 */
public class Application extends android.app.Application implements Configuration.Provider {

    private static volatile CountDownLatch sAdIdRead = new CountDownLatch(1);
    private static volatile String sGpsAdId;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationScheduler.createChannel(this);
        NotificationScheduler.createDiscoveryChannel(this);
        sAdIdRead = new CountDownLatch(1);
        new Thread(new DeferredTask(7, this), "gps-ad-id").start();
    }

    /** Runs off the main thread: the ad id client blocks and refuses the main thread. */
    public static void readGpsAdId(Application app) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(app);
            if (info != null) sGpsAdId = info.getId();
        } catch (Exception e) {
            Log.d("Application", "no Google ad id: " + e);
        } finally {
            sAdIdRead.countDown();
        }
    }

    /** Waits up to ms for the ad id read at start-up; null when there is none. */
    public static String awaitGpsAdId(long ms) {
        try {
            sAdIdRead.await(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return sGpsAdId;
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
