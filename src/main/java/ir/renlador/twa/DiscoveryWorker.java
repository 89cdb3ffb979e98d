/*
 * Background job that asks the notification endpoint for one article and shows it as a
 * notification that opens the article when tapped. doWork first drops runs whose trigger_millis
 * input is more than two hours old. It then calls fetchFirstArticle, which posts a JSON body and
 * turns the reply into an Article or null, and passes any result to showNotification. The has_fcm
 * flag it sends is read from the preferences that FcmService.onNewToken writes. The notification
 * uses the same daily ID and channel as FcmService, so the two can replace each other on the same
 * day.
 */
package ir.renlador.twa;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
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

public class DiscoveryWorker extends Worker {

    private static final String NOTIFICATION_API = "https://sample.example/api/v1/notification";
    private static final int CONNECT_TIMEOUT_MS = 8_000;
    private static final int READ_TIMEOUT_MS    = 8_000;
    /**
     * Compared against the time since the trigger_millis input: 2 * 60 * 60 * 1000 = 7,200,000 ms.
     */
    private static final long WINDOW_MS         = 2 * 60 * 60 * 1_000L; // 2 hours

    /**
     * Holder for the parsed reply. No field is ever null, because each is filled from optString
     * with a default or from the built URL.
     */
    public static class Article {
        final String title;
        final String siteName;
        final String url;
        final String image;

        public Article(String title, String siteName, String url, String image) {
            this.title    = title;
            this.siteName = siteName;
            this.url      = url;
            this.image    = image;
        }
    }

    public DiscoveryWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Log.d("SampleAlarm", "DiscoveryWorker: doWork started");
        // A missing key yields 0, which skips the staleness check and lets the run proceed.
        long triggerMillis = getInputData().getLong("trigger_millis", 0L);
        if (triggerMillis > 0L) {
            long elapsed = System.currentTimeMillis() - triggerMillis;
            // For example, a trigger at 10:00 that runs at 12:00:01 has elapsed 7,201,000 ms and
            // is skipped.
            if (elapsed > WINDOW_MS) {
                Log.d("SampleAlarm", "DiscoveryWorker: window expired, skipping");
                return Result.success();
            }
        }
        try {
            Article article = fetchFirstArticle();
            if (article != null) {
                Log.d("SampleAlarm", "DiscoveryWorker: showing notification: " + article.title);
                showNotification(getApplicationContext(), article);
            } else {
                Log.d("SampleAlarm", "DiscoveryWorker: article is null, no notification");
            }
        } catch (Exception e) {
            Log.e("SampleAlarm", "DiscoveryWorker: error", e);
        }
        // Success is returned on every path, including skips and errors, so WorkManager never
        // retries this run.
        return Result.success();
    }

    /**
     * Returns null on any non-200 status, a disabled or missing article, or any exception, and the
     * connection is released in finally in every case.
     */
    private Article fetchFirstArticle() {
        HttpURLConnection conn = null;
        try {
            JSONObject body = new JSONObject();

            // Passes a 3000 ms bound when fetching the advertising ID; a null result means no ID
            // key is sent at all.
            String adId = Application.awaitGpsAdId(3_000L);
            if (adId != null) {
                // The same ID is sent under huawei_id when the com.huawei.hwid package is
                // installed, and under google_advertising_id otherwise.
                if (hasHuaweiMobileServices()) body.put("huawei_id", adId);
                else                           body.put("google_advertising_id", adId);
            }

            Object hoursInput = getInputData().getKeyValueMap().get("hours");
            // Only a String value is forwarded; a number or any other type stored under hours is
            // dropped.
            String hours = hoursInput instanceof String ? (String) hoursInput : null;
            if (hours != null) {
                body.put("hours", hours);
            }

            SharedPreferences fcmPrefs = getApplicationContext()
                    .getSharedPreferences(FcmService.PREFS_NAME, Context.MODE_PRIVATE);
            // True once FcmService has stored a token, whether or not the server accepted that
            // token.
            boolean hasFcm = fcmPrefs.getString(FcmService.KEY_FCM_TOKEN, null) != null;
            body.put("has_fcm", hasFcm);

            body.put("app_version", "2.0.0");

            // The encoded byte count, not the character count, must feed
            // setFixedLengthStreamingMode, since non-ASCII text takes several bytes.
            byte[] bytes = body.toString().getBytes("UTF-8");

            Log.d("SampleAlarm", "DiscoveryWorker: POST " + NOTIFICATION_API + " body=" + body);

            conn = (HttpURLConnection) new URL(NOTIFICATION_API).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(bytes);
            }

            // Any status other than 200, including 201 or 204, is treated as no article.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();

            Log.d("SampleAlarm", "DiscoveryWorker: response body=" + sb);

            JSONObject json = new JSONObject(sb.toString());
            // An absent flag counts as enabled; only an explicit false suppresses the
            // notification.
            if (!json.optBoolean("notification_enabled", true)) return null;
            JSONObject articleJson = json.optJSONObject("article");
            if (articleJson == null) return null;

            String contentKey = articleJson.optString("content_key", "");
            String articleUrl;
            if (!contentKey.isEmpty()) {
                // Strips a leading articles/ and a trailing .html, so "articles/foo.html" becomes
                // "foo" and the link becomes the site's /article/foo path. A key that reduces to
                // empty falls back to the site root.
                String slug = contentKey.replaceFirst("^articles/", "").replaceFirst("\\.html$", "");
                articleUrl = slug.isEmpty() ? "https://sample.example" : "https://sample.example/article/" + slug;
            } else {
                // Used only when content_key is absent or empty.
                articleUrl = articleJson.optString("url", "https://sample.example");
            }

            Log.d("SampleAlarm", "DiscoveryWorker: articleUrl=" + articleUrl);

            return new Article(
                    articleJson.optString("title", "نمونه"),
                    articleJson.optString("site_name", ""),
                    articleUrl,
                    articleJson.optString("image", "")
            );
        } catch (Exception e) {
            Log.e("SampleAlarm", "DiscoveryWorker: fetchFirstArticle failed", e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // True when the Huawei ID service package is installed
    private boolean hasHuaweiMobileServices() {
        try {
            getApplicationContext().getPackageManager()
                    .getApplicationInfo("com.huawei.hwid", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns silently on API 33 and above when POST_NOTIFICATIONS has not been granted.
     */
    private void showNotification(Context context, Article article) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;

        // One notification ID per day, so a newer notification replaces that day's earlier one
        int notifId = (int) (System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS);

        // An empty URL falls back to the site root before the yk_src parameter is appended.
        String rawUrl = article.url.isEmpty() ? "https://sample.example" : article.url;
        Uri dl = Uri.parse(rawUrl).buildUpon()
                .appendQueryParameter("yk_src", "notif-article")
                .build();
        Intent tapIntent = new Intent(Intent.ACTION_VIEW, dl);
        // Restricting the VIEW intent to this package keeps the link inside the app rather than
        // offering other handlers.
        tapIntent.setPackage(context.getPackageName());
        tapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The day number doubles as the request code, and FLAG_UPDATE_CURRENT makes a same-day
        // PendingIntent carry the newest URL.
        PendingIntent piMain = PendingIntent.getActivity(context, notifId, tapIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap largeIcon = BitmapFactory.decodeResource(
                context.getResources(), R.mipmap.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "renlador_discovery_v2");
        builder.setSmallIcon(R.drawable.ic_notification_icon);
        builder.setLargeIcon(largeIcon);
        builder.setContentTitle("نمونه");
        builder.setContentText(article.title);
        builder.setContentIntent(piMain);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);

        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // When the manager is unavailable, nothing is shown and only an error is logged.
        if (nm != null) {
            nm.notify(notifId, builder.build());
            Log.d("SampleAlarm", "DiscoveryWorker: nm.notify called");
        } else {
            Log.e("SampleAlarm", "DiscoveryWorker: nm is null");
        }
    }
}
