/*
 * Draws the weather widget from the widget preferences. The saved city name is always shown.
 * Temperature, description, emoji and wind come from the cached JSON under data_weather, but only
 * when it parses. renderAndUpdate pushes one RemoteViews to every given id. The lifecycle
 * callbacks schedule and trigger WidgetUpdateWorker in the same way as CurrencyWidget. Tapping the
 * city name or the location button opens WeatherWidgetConfigActivity.
 */
package ir.renlador.twa;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Weather home screen widget: the chosen city's weather from the cache.
 */
public class WeatherWidget extends AppWidgetProvider {

    private static RemoteViews buildViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                AppResources.layout.widget_weather);

        SharedPreferences prefs = WidgetPrefs.get(context);
        // This default name stands until the config screen confirms a city, which also saves
        // city_name.
        String cityName = prefs.getString("city_name", "تهران");
        String weatherJson = prefs.getString("data_weather", null);

        // The city is set before the cache is parsed, so it still shows when the cache is missing
        // or broken.
        views.setTextViewText(AppResources.id.city_name, cityName);

        if (weatherJson != null) {
            try {
                JSONObject data = new JSONObject(weatherJson);
                // optString returns "" for a missing key, so the units are still added: a missing
                // temperature shows only the degree sign, and a wind_speed of 12 shows the prefix,
                // then 12, then km/h.
                views.setTextViewText(AppResources.id.temperature, data.optString("temperature") + "°");
                views.setTextViewText(AppResources.id.weather_desc, data.optString("description"));
                views.setTextViewText(AppResources.id.weather_emoji, data.optString("emoji"));
                views.setTextViewText(AppResources.id.wind_info, "باد " + data.optString("wind_speed") + " km/h");
            } catch (JSONException ignored) {}
        }
        views.setTextViewText(AppResources.id.update_time, WidgetUpdateWorker.formatUpdateTime(context));

        Intent configIntent = new Intent(context, WeatherWidgetConfigActivity.class);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // One pending intent serves both tap targets below. Request code 31 keeps it apart from
        // the currency widget's intents.
        PendingIntent configPi = PendingIntent.getActivity(context, 31, configIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(AppResources.id.btn_location, configPi);
        views.setOnClickPendingIntent(AppResources.id.city_name, configPi);

        return views;
    }

    @Override
    public void onEnabled(Context context) {
        Log.d("WidgetPicker", "widget added: weather");
        // Notifies the picker screen, if one is waiting, that a widget was placed.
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
        // The cache is drawn first for an immediate view, then fresh data is requested.
        renderAndUpdate(context, appWidgetManager, appWidgetIds);
        WidgetUpdateWorker.triggerNow(context);
    }

    public static void renderAndUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = buildViews(context);
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
