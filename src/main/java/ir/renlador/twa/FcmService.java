/*
 * Receives Firebase push tokens and messages. onNewToken stores the token and a pending flag in
 * the renlador_fcm preferences, then hands the token to submitTokenIfOnline, which posts it on a
 * new thread. postToken clears the pending flag only on a 200 or 201 reply. onMessageReceived
 * merges the notification and data fields and passes them to showNotification, which uses the same
 * per-day ID and channel as DiscoveryWorker. DiscoveryWorker reads the stored token to report
 * has_fcm, and LauncherActivity reads it to resubmit after the notification permission is granted.
 */
package ir.renlador.twa;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

import androidx.core.app.NotificationCompat;

import compat.PlatformCompat;

public class FcmService extends FirebaseMessagingService {

    /**
     * Preference names shared with DiscoveryWorker and LauncherActivity. KEY_FCM_TOKEN_PENDING
     * stays true until a post succeeds.
     */
    static final String PREFS_NAME        = "renlador_fcm";
    static final String KEY_FCM_TOKEN     = "fcm_token";
    static final String KEY_FCM_TOKEN_PENDING = "fcm_token_pending";

    private static final String REGISTER_API = "https://sample.example/api/v1/fcm-token";
    private static final int CONNECT_TIMEOUT_MS = 8_000;
    private static final int READ_TIMEOUT_MS    = 8_000;

    /**
     * Returns false when the connectivity service is missing or no active network is connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Does nothing for a null token or when offline, which leaves any pending flag set. The post
     * runs on its own thread because it does network I/O and may wait for the advertising ID.
     */
    public static void submitTokenIfOnline(final Context context, final String token) {
        if (token == null || !isOnline(context)) return;
        new Thread(() -> postToken(token, context)).start();
    }

    private static void postToken(String token, Context context) {
        HttpURLConnection conn = null;
        try {
            JSONObject payload = new JSONObject();
            payload.put("fcm_token", token);
            String adId = Application.awaitGpsAdId(3_000L);
            // Always sent under google_advertising_id here, unlike DiscoveryWorker, which switches
            // the key on Huawei devices.
            if (adId != null) payload.put("google_advertising_id", adId);
            byte[] bytes = payload.toString().getBytes("UTF-8");

            conn = (HttpURLConnection) new URL(REGISTER_API).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(bytes);
            }
            int code = conn.getResponseCode();
            // Any other status, and every exception below, leaves the pending flag true and fails
            // silently.
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED) {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .edit().putBoolean(KEY_FCM_TOKEN_PENDING, false).apply();
            }
        } catch (Exception ignored) {
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d("FCM_TOKEN", "Device FCM token received");

        // The token and the pending flag are stored before the post is attempted. A failed or
        // skipped submission therefore still leaves the token available for LauncherActivity to
        // resubmit later.
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_FCM_TOKEN, token)
                .putBoolean(KEY_FCM_TOKEN_PENDING, true)
                .apply();

        submitTokenIfOnline(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        RemoteMessage.Notification noti = message.getNotification();

        String title = noti != null ? noti.getTitle() : null;
        String body  = noti != null ? noti.getBody() : null;

        // Only the sender's own data keys; the reserved google./gcm. keys are left out.
        Map<String, String> data = message.getData();

        // Data payload fields override the notification part
        if (data.containsKey("title")) title = data.get("title");
        if (data.containsKey("body"))  body  = data.get("body");

        String url;
        // Without a url key, tapping the notification opens the site root.
        if (data.containsKey("url")) {
            url = data.get("url");
        } else {
            url = "https://sample.example";
        }

        // A missing title falls back to the app name, but a missing or empty body drops the
        // message without showing any notification.
        if (title == null) title = getString(R.string.appName);
        if (body == null || body.isEmpty()) return;

        showNotification(title, body, url);
    }

    /**
     * Unlike DiscoveryWorker, the URL is used exactly as given, with no empty check and no yk_src
     * parameter appended.
     */
    private void showNotification(String title, String body, String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && PlatformCompat.checkNotificationPermission(this) != PackageManager.PERMISSION_GRANTED) return;

        // Counts days since the epoch, the same as DiscoveryWorker. A push shown on a given day
        // therefore replaces that day's article notification, and the reverse also holds.
        int notifId = (int) (System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS);

        Uri dl = Uri.parse(url);
        Intent tapIntent = new Intent(Intent.ACTION_VIEW, dl);
        tapIntent.setPackage(getPackageName());
        tapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, notifId, tapIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "renlador_discovery_v2");
        builder.setSmallIcon(R.drawable.ic_notification_icon);
        builder.setLargeIcon(largeIcon);
        builder.setContentTitle(title);
        builder.setContentText(body);
        builder.setContentIntent(pi);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(notifId, builder.build());
    }
}
