/*
 * Launch activity for the trusted web activity that decorates the start URL and drives the
 * permission prompts. getLaunchingUrl accepts a url extra only when it shares scheme, host and
 * port with the default. It then adds version, advertising ID, notification-permission and market
 * parameters. Each onResume schedules both notification alarms when notifications are allowed, or
 * else asks once for POST_NOTIFICATIONS. A later resume may open the exact-alarm settings. Flags
 * in renlador_prefs record that a prompt was issued, so it is not issued again.
 */
package ir.renlador.twa;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.trusted.bridge.DeferredTask;

public class LauncherActivity extends com.google.androidbrowserhelper.trusted.LauncherActivity {

    private static final int REQUEST_NOTIFICATIONS = 100;
    private static final String PREFS_NAME = "renlador_prefs";
    private static final String KEY_NOTIFICATION_ASKED = "notification_permission_asked";
    private static final String KEY_ALARM_ASKED = "alarm_permission_asked_v2";

    @Override
    public Uri getLaunchingUrl() {
        String customUrl = getIntent() != null ? getIntent().getStringExtra("url") : null;
        Uri defaultUrl = super.getLaunchingUrl();
        Uri custom = (customUrl != null && !customUrl.isEmpty())
                ? Uri.parse(customUrl)
                : null;
        // A url extra from another origin is ignored, and the default start URL is used instead.
        Uri base = (custom != null && isSameOrigin(custom, defaultUrl))
                ? custom
                : defaultUrl;
        // Runs while the launch URL is being built and passes a 3000 ms bound when fetching the
        // advertising ID; a null result omits gps_adid.
        String adId = Application.awaitGpsAdId(3_000L);
        Uri.Builder b = base.buildUpon().appendQueryParameter("version", "2.0.0");
        if (adId != null) b.appendQueryParameter("gps_adid", adId);
        // Evaluates to "1" below API 33, where no runtime notification permission exists, or when
        // that permission is granted.
        boolean notifEnabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED;
        b.appendQueryParameter("notif_perm", notifEnabled ? "1" : "0");
        b.appendQueryParameter("market", "myket");
        return b.build();
    }

    /**
     * getPort returns -1 when no port is written, so an explicit :443 port does not match an
     * omitted one.
     */
    private static boolean isSameOrigin(Uri candidate, Uri reference) {
        if (candidate == null || reference == null) return false;
        String scheme = candidate.getScheme();
        String host = candidate.getHost();
        return scheme != null && host != null
                && scheme.equalsIgnoreCase(reference.getScheme())
                && host.equalsIgnoreCase(reference.getHost())
                && candidate.getPort() == reference.getPort();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is requested only on API 27 and above; API 26 and below request no particular
        // orientation.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // On a grant, the stored token is resubmitted and both alarms are scheduled; a denial does
        // nothing here.
        if (requestCode == REQUEST_NOTIFICATIONS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                FcmService.submitTokenIfOnline(
                        getApplicationContext(),
                        getSharedPreferences(FcmService.PREFS_NAME, Context.MODE_PRIVATE)
                                .getString(FcmService.KEY_FCM_TOKEN, null));
                NotificationScheduler.schedule(getApplicationContext());
                NotificationScheduler.scheduleDiscovery(getApplicationContext());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Read before requestNotificationPermissionOnce can set it. The exact-alarm prompt
        // therefore never shares a resume with the first notification prompt and starts on a later
        // one.
        boolean notifAsked = p.getBoolean(KEY_NOTIFICATION_ASKED, false);

        requestNotificationPermissionOnce();

        if (notifAsked) {
            requestAlarmPermissionOnce();
        }
    }

    private void openAlarmPermissionSettings(SharedPreferences prefs) {
        // Guards delayed callbacks that run after the activity is finishing or destroyed.
        if (!this.isFinishing() && !this.isDestroyed()) {
            try {
                startActivity(new Intent(
                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.fromParts("package", getPackageName(), null)));
                // The flag is set only after the settings screen starts; if startActivity throws,
                // the next resume tries again.
                prefs.edit().putBoolean(KEY_ALARM_ASKED, true).apply();
            } catch (Exception ignored) {}
        }
    }

    private void promptNotificationPermission() {
        if (!this.isFinishing() && !this.isDestroyed()) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_NOTIFICATIONS);
        }
    }

    /** The delayed notification prompt, posted by requestNotificationPermissionOnce. */
    public static void dispatchNotificationPrompt(LauncherActivity activity) {
        activity.promptNotificationPermission();
    }

    /**
     * Needs API 31, where canScheduleExactAlarms exists. Returns early when exact alarms are
     * already allowed or the settings screen was opened before. The 500 ms delay runs on the main
     * looper.
     */
    private void requestAlarmPermissionOnce() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmManager == null || alarmManager.canScheduleExactAlarms()) return;

        SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (p.getBoolean(KEY_ALARM_ASKED, false)) return;

        new Handler(Looper.getMainLooper()).postDelayed(() -> openAlarmPermissionSettings(p), 500);
    }

    private void requestNotificationPermissionOnce() {
        // Below API 33 there is no runtime prompt, so both alarms are scheduled on every resume.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            NotificationScheduler.schedule(getApplicationContext());
            NotificationScheduler.scheduleDiscovery(getApplicationContext());
            return;
        }

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            NotificationScheduler.schedule(getApplicationContext());
            NotificationScheduler.scheduleDiscovery(getApplicationContext());
            return;
        }

        SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A user who was asked once is not asked again, and gets no scheduling from this path
        // unless the permission is granted.
        if (p.getBoolean(KEY_NOTIFICATION_ASKED, false)) return;

        // The flag is written before the delayed post, so another resume within the 1500 ms cannot
        // post a second prompt.
        p.edit().putBoolean(KEY_NOTIFICATION_ASKED, true).apply();
        new Handler(Looper.getMainLooper()).postDelayed(new DeferredTask(8, this), 1500);
    }
}
