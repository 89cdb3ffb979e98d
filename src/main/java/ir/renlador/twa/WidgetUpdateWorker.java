/*
 * Fetches currency, weather and prayer data in one HTTPS GET, stores each section of the reply as
 * a JSON string in the widget preferences, and then redraws the installed widgets of those kinds.
 * doWork builds the query from the saved selections, parses the reply, writes the preferences and
 * only then calls pushUpdateToWidgets. The static helpers manage scheduling: scheduleIfNeeded
 * keeps one 30-minute periodic job, triggerNow replaces any pending one-off run, and
 * cancelIfNoWidgets stops the periodic job once none of the redrawn widget types remain.
 * formatUpdateTime reads back the stored fetch time.
 */
package ir.renlador.twa;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class WidgetUpdateWorker extends Worker {

    /**
     * With REPLACE, a new triggerNow request cancels and takes the place of a run under this name
     * that is still queued or running.
     */
    static final String ONE_TIME_WORK_NAME = "renlador_widget_update";
    /**
     * Shared by scheduleIfNeeded and cancelIfNoWidgets, so both act on the same single periodic
     * job.
     */
    static final String PERIODIC_WORK_NAME = "renlador_widget_periodic";
    /**
     * Used for both the connect and the read timeout, so each phase may wait up to 10 seconds.
     */
    private static final int TIMEOUT_MS = 10000;

    public WidgetUpdateWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // These defaults apply until the user saves selections.
        String cityId = WidgetPrefs.get(context).getString("city_id", "1");
        String currency1 = WidgetPrefs.get(context).getString("currency_1", "usd-irr");
        String currency2 = WidgetPrefs.get(context).getString("currency_2", "eur-irr");
        String currency3 = WidgetPrefs.get(context).getString("currency_3", "gbp-irr");

        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        // A null result leaves out both the ad id and the installed_widgets list.
        String gpsAdId = Application.awaitGpsAdId(3000);

        // appendQueryParameter adds a repeated key rather than replacing it, so the query carries
        // services=assets&services=weather&services=prayer and three assets values.
        Uri.Builder uriBuilder = new Uri.Builder()
                .scheme("https")
                .authority("widgets.example")
                .path("/api/v1/widget")
                .appendQueryParameter("services", "assets")
                .appendQueryParameter("services", "weather")
                .appendQueryParameter("services", "prayer")
                .appendQueryParameter("city_id", cityId)
                .appendQueryParameter("assets", currency1)
                .appendQueryParameter("assets", currency2)
                .appendQueryParameter("assets", currency3);

        if (gpsAdId != null) {
            uriBuilder.appendQueryParameter("gps_ad_id", gpsAdId);
            // The full-size and 2x2 currency widgets report together as one "currency" value.
            // Search widgets are reported here even though pushUpdateToWidgets does not redraw
            // them.
            int currencyCount = awm.getAppWidgetIds(new ComponentName(context, CurrencyWidget.class)).length
                    + awm.getAppWidgetIds(new ComponentName(context, CurrencyWidget2x2.class)).length;
            if (currencyCount > 0) uriBuilder.appendQueryParameter("installed_widgets", "currency");
            int weatherCount = awm.getAppWidgetIds(new ComponentName(context, WeatherWidget.class)).length;
            if (weatherCount > 0) uriBuilder.appendQueryParameter("installed_widgets", "weather");
            int prayerCount = awm.getAppWidgetIds(new ComponentName(context, PrayerWidget.class)).length;
            if (prayerCount > 0) uriBuilder.appendQueryParameter("installed_widgets", "prayer");
            int searchCount = awm.getAppWidgetIds(new ComponentName(context, SearchWidget.class)).length;
            if (searchCount > 0) uriBuilder.appendQueryParameter("installed_widgets", "search");
        }

        Uri url = uriBuilder.build();
        HttpURLConnection conn = null;

        try {
            conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");

            // Any other status, such as 204 or a redirect, counts as failure and the body is never
            // read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return Result.failure();
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder raw = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) raw.append(line);
            reader.close();

            JSONObject json = new JSONObject(raw.toString());
            SharedPreferences.Editor editor = WidgetPrefs.get(context).edit();

            // optJSONObject gives null when the key is missing or is not an object, so a partial
            // reply keeps the previously stored data for the absent sections.
            JSONObject assets = json.optJSONObject("assets");
            if (assets != null) editor.putString("data_currencies", assets.toString());

            JSONObject weather = json.optJSONObject("weather");
            if (weather != null) editor.putString("data_weather", weather.toString());

            JSONObject prayer = json.optJSONObject("prayer");
            if (prayer != null) editor.putString("data_prayer", prayer.toString());

            // Written even when all three sections are missing, so an empty {} reply still counts
            // as a fresh fetch.
            editor.putLong("last_fetch_ms", System.currentTimeMillis());
            editor.apply();

            pushUpdateToWidgets(context);
            return Result.success();

        } catch (Exception e) {
            Log.e("WidgetWorker", "fetch failed", e);
            return Result.failure();
        } finally {
            // Runs on every path, including the early failure return, so the connection is always
            // released.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Redraws only the widget types that have at least one placed instance; search widgets are not
     * redrawn here.
     */
    private void pushUpdateToWidgets(Context context) {
        AppWidgetManager awm = AppWidgetManager.getInstance(context);

        int[] currencyIds = awm.getAppWidgetIds(new ComponentName(context, CurrencyWidget.class));
        if (currencyIds.length > 0) CurrencyWidget.renderAndUpdate(context, awm, currencyIds);

        int[] currency2x2Ids = awm.getAppWidgetIds(new ComponentName(context, CurrencyWidget2x2.class));
        if (currency2x2Ids.length > 0) CurrencyWidget2x2.renderAndUpdate(context, awm, currency2x2Ids);

        int[] weatherIds = awm.getAppWidgetIds(new ComponentName(context, WeatherWidget.class));
        if (weatherIds.length > 0) WeatherWidget.renderAndUpdate(context, awm, weatherIds);

        int[] prayerIds = awm.getAppWidgetIds(new ComponentName(context, PrayerWidget.class));
        if (prayerIds.length > 0) PrayerWidget.renderAndUpdate(context, awm, prayerIds);
    }

    public static void scheduleIfNeeded(Context context) {
        WorkManager wm = WorkManager.getInstance(context);
        PeriodicWorkRequest periodic = new PeriodicWorkRequest.Builder(
                WidgetUpdateWorker.class,
                30, TimeUnit.MINUTES)
                .build();
        // KEEP leaves an existing job with this name untouched, so repeated calls do not reset the
        // 30-minute schedule.
        wm.enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                periodic);
    }

    public static void cancelIfNoWidgets(Context context) {
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        // Counts only the four redrawn types, so if only search widgets remain the total is 0 and
        // the periodic job is cancelled.
        int total = awm.getAppWidgetIds(new ComponentName(context, CurrencyWidget.class)).length
                + awm.getAppWidgetIds(new ComponentName(context, CurrencyWidget2x2.class)).length
                + awm.getAppWidgetIds(new ComponentName(context, WeatherWidget.class)).length
                + awm.getAppWidgetIds(new ComponentName(context, PrayerWidget.class)).length;
        if (total == 0) {
            // A one-off run already queued by triggerNow has a different name and still executes.
            WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_WORK_NAME);
        }
    }

    public static void triggerNow(Context context) {
        WorkManager wm = WorkManager.getInstance(context);
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(WidgetUpdateWorker.class).build();
        wm.enqueueUniqueWork(ONE_TIME_WORK_NAME, ExistingWorkPolicy.REPLACE, req);
    }

    public static String formatUpdateTime(Context context) {
        long ms = WidgetPrefs.get(context).getLong("last_fetch_ms", 0);
        // A 0 timestamp means no fetch has succeeded yet, so an empty string is shown.
        if (ms == 0) return "";
        // Uses the device's default time zone; a fetch at 9:05 local time gives "09:05".
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        return String.format("%02d:%02d",
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE));
    }
}
