/*
 * Fills the prayer-times home screen widget from values stored in WidgetPrefs: the city name and a
 * JSON object of times. It also wires two taps: one opens the location config screen, the other
 * opens the app's prayer page. Rendering always reads prefs and never fetches data; onEnabled,
 * onUpdate and the refresh broadcast ask WidgetUpdateWorker for fresh data, which later renders
 * read from prefs. All instances of the widget share one RemoteViews built per render.
 */
package ir.renlador.twa;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prayer (Athan) home screen widget.
 */
public class PrayerWidget extends AppWidgetProvider {

    /**
     * A custom broadcast action; onReceive answers it by re-rendering every instance of this
     * widget.
     */
    private static final String ACTION_REFRESH = "ir.renlador.twa.PRAYER_REFRESH";

    private static RemoteViews buildViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                AppResources.layout.widget_prayer);

        SharedPreferences prefs = WidgetPrefs.get(context);
        // If no city is stored, a built-in default name is shown.
        String cityName = prefs.getString("city_name", "تهران");
        String prayerJson = prefs.getString("data_prayer", null);

        views.setTextViewText(AppResources.id.city_name, cityName);

        // With no stored JSON, or JSON that fails to parse, the time views keep whatever text the
        // layout defines.
        if (prayerJson != null) {
            try {
                JSONObject data = new JSONObject(prayerJson);
                // The "imsaak" value fills the time_fajr view. Missing keys show "--:--".
                views.setTextViewText(AppResources.id.time_fajr, cleanTime(data.optString("imsaak", "--:--")));
                views.setTextViewText(AppResources.id.time_noon, cleanTime(data.optString("noon", "--:--")));
                views.setTextViewText(AppResources.id.time_maghreb, cleanTime(data.optString("maghreb", "--:--")));
            } catch (JSONException ignored) {}
        }

        Intent configIntent = new Intent(context, WeatherWidgetConfigActivity.class);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Distinct request codes, 32 here and 12 below, keep the two click PendingIntents from
        // replacing each other.
        PendingIntent configPi = PendingIntent.getActivity(context, 32, configIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(AppResources.id.btn_location, configPi);

        Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://webapp.example/?yk_src=widget&yk_content=prayer"));
        // setPackage keeps the link inside this app instead of letting any browser handle it.
        launchIntent.setPackage(context.getPackageName());
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent launchPi = PendingIntent.getActivity(context, 12, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(AppResources.id.widget_root, launchPi);

        return views;
    }

    /**
     * Keeps the text before the first space, so "05:12 AM" becomes "05:12". A leading space gives
     * index 0, which fails the > 0 test, so the whole string is returned.
     */
    private static String cleanTime(String time) {
        if (time == null || time.isEmpty()) return "--:--";
        int space = time.indexOf(' ');
        if (space > 0) return time.substring(0, space);
        return time;
    }

    @Override
    public void onEnabled(Context context) {
        Log.d("WidgetPicker", "widget added: prayer");
        // The static callback is set by WidgetPickerActivity; it is run only when non-null.
        if (WidgetPickerActivity.sWidgetAddedCallback != null) WidgetPickerActivity.sWidgetAddedCallback.run();
        WidgetUpdateWorker.scheduleIfNeeded(context);
        WidgetUpdateWorker.triggerNow(context);
    }

    @Override
    public void onDisabled(Context context) {
        WidgetUpdateWorker.cancelIfNoWidgets(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        renderAndUpdate(context, appWidgetManager, appWidgetIds);
        WidgetUpdateWorker.triggerNow(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts to onUpdate, onEnabled and the
        // other callbacks.
        super.onReceive(context, intent);
        if (ACTION_REFRESH.equals(intent.getAction())) {
            AppWidgetManager am = AppWidgetManager.getInstance(context);
            int[] ids = am.getAppWidgetIds(new ComponentName(context, PrayerWidget.class));
            renderAndUpdate(context, am, ids);
            WidgetUpdateWorker.triggerNow(context);
        }
    }

    public static void renderAndUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = buildViews(context);
        // The same views object is pushed to every id; an empty id array updates nothing.
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
