/*
 * Runs after the daily alarm and posts a prices notification only when the server reports an
 * article. doWork first drops any job that starts more than two hours after its trigger time, then
 * calls hasArticleData and, if that returns true, showNotification. hasArticleData POSTs a small
 * JSON body holding an ad identifier, whether an FCM token is stored and a fixed app version, then
 * checks the reply's article field. Any network, HTTP or parse failure there yields false, so no
 * notification is posted.
 */
package ir.renlador.twa;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Posts the daily prices notification.
 *
 * Before showing, queries the server to check whether an article
 * exists. If no article is available, the notification is skipped.
 */
public class DailyNotificationWorker extends Worker {

    private static final String TAG = "NimbusAlarm";
    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 ms, or two hours.
     */
    private static final long WINDOW_MS = 2 * 60 * 60 * 1000L;
    private static final String NOTIFICATION_API = "https://nimbus.example/api/v1/notification";
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 8000;

    public DailyNotificationWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        // A missing or non-Long trigger_millis becomes 0, which turns the window check off. For
        // example, a job triggered at 10:00 that runs at 12:30 is 9,000,000 ms late, which exceeds
        // the window, so it is skipped.
        long triggerMs = getInputData().getKeyValueMap().get("trigger_millis") instanceof Long
                ? (Long) getInputData().getKeyValueMap().get("trigger_millis")
                : 0;
        if (triggerMs > 0 && (System.currentTimeMillis() - triggerMs) > WINDOW_MS) {
            Log.d(TAG, "DailyNotificationWorker: window expired, skipping");
            // Every path, whether skipped, failed or shown, returns the same success result.
            return Result.success();
        }

        // Exceptions thrown by showNotification are caught here and logged.
        try {
            if (hasArticleData()) {
                showNotification(getApplicationContext());
            } else {
                Log.d(TAG, "DailyNotificationWorker: no article data from API, skipping");
            }
        } catch (Exception e) {
            Log.e(TAG, "DailyNotificationWorker: error", e);
        }
        return Result.success();
    }

    /**
     * POST /api/v1/notification — returns true if the response
     * carries a non-null article.
     */
    private boolean hasArticleData() {
        HttpURLConnection conn = null;
        try {
            JSONObject payload = new JSONObject();
            // Resolve ad ID — block up to 3s on a worker thread.
            String adId = Application.awaitGpsAdId(3000L);
            // A null id leaves both id keys out of the payload entirely.
            if (adId != null) {
                // The key name is chosen by whether the package checked in hasHuaweiMobileServices
                // is installed.
                if (hasHuaweiMobileServices()) {
                    payload.put("huawei_id", adId);
                } else {
                    payload.put("google_advertising_id", adId);
                }
            }
            SharedPreferences p = getApplicationContext()
                    .getSharedPreferences(FcmService.PREFS_NAME, Context.MODE_PRIVATE);
            // Only whether a token is stored is sent, never the token itself.
            boolean hasFcm = p.getString(FcmService.KEY_FCM_TOKEN, null) != null;
            payload.put("has_fcm", hasFcm);
            payload.put("app_version", "2.0.0");

            // The byte count, not the character count, must match the fixed-length streaming size
            // set below.
            byte[] body = payload.toString().getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(NOTIFICATION_API).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }

            // Any status other than 200 counts as no article, and the body is not read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;

            // Read response — check if article exists.
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();

            JSONObject data = new JSONObject(sb.toString());
            // isNull is true both for a missing key and for a JSON null. A body that is not a JSON
            // object throws an exception and returns false through the catch.
            return !data.isNull("article");
        } catch (Exception e) {
            Log.e(TAG, "DailyNotificationWorker: API check failed", e);
            return false;
        } finally {
            // Runs on every path, including the early returns and the catch.
            if (conn != null) conn.disconnect();
        }
    }

    private boolean hasHuaweiMobileServices() {
        try {
            // The lookup throws NameNotFoundException when the package is absent, so reaching the
            // next line means it is installed.
            getApplicationContext().getPackageManager().getApplicationInfo("com.huawei.hwid", 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    private void showNotification(Context context) {
        // From Android 13 on, posting needs the runtime permission, and without it the method
        // returns silently. Older versions skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The date string is appended at the end of the text below.
        String todayJalali = JalaliCalendar.getTodayString();

        String text =
                "\u0642\u06CC\u0645\u062A \u0627\u0645\u0631\u0648\u0632 \u062F\u0644\u0627\u0631\u060C \u0637\u0644\u0627 \u062F\u0631 \u062A\u0627\u0631\u06CC\u062E " + todayJalali;

        String url = "https://nimbus.example/markets?yk_src=markets-notif";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Restricting the VIEW intent to this package opens the page inside this app rather than
        // in another browser.
        intent.setPackage(context.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Android 12 and later require an explicit mutability flag. With request code 0, each
        // posting reuses and updates the same PendingIntent.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, piFlags);

        // On Android 8 and later, the notification only shows if a channel with this id exists.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, "renlador_daily_prices");
        builder.setSmallIcon(R.drawable.ic_notification_icon);
        builder.setContentTitle("Nimbus");
        builder.setContentText(text);
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND);

        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id means each day's notification replaces the previous one if it is still
        // showing.
        if (nm != null) nm.notify(NotificationScheduler.NOTIFICATION_ID, builder.build());
    }
}
