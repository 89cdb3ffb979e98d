/*
 * Draws the currency widget from the widget preferences and wires its taps: refresh goes back to
 * the provider, and edit opens the config screen. buildViews reads the three chosen slugs, fills
 * each row from the cached JSON under data_currencies and stamps the update time. renderAndUpdate
 * then pushes that one RemoteViews to each given id. The lifecycle callbacks schedule or trigger
 * WidgetUpdateWorker for fresh data. CurrencyWidget2x2 reuses buildViews with its own layout and
 * class.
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
 * Currency home screen widget (4x1): the three chosen currencies from the cache.
 */
public class CurrencyWidget extends AppWidgetProvider {

    private static final String ACTION_REFRESH = "ir.renlador.twa.CURRENCY_REFRESH";

    /**
     * Shared by both sizes; the refresh tap is sent back to the given provider class.
     */
    static RemoteViews buildViews(Context context, int layoutId, Class<? extends CurrencyWidget> provider) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

        SharedPreferences prefs = WidgetPrefs.get(context);
        // The defaults hold until a choice is saved, and slot i always fills row i.
        String[] slugs = {
                prefs.getString("currency_1", "usd-irr"),
                prefs.getString("currency_2", "eur-irr"),
                prefs.getString("currency_3", "gbp-irr")};
        // Each row lists its name, price and change view ids, so rows[i][k] pairs with the k-th
        // field read below.
        int[][] rows = {
                {AppResources.id.row1_name, AppResources.id.row1_price, AppResources.id.row1_change},
                {AppResources.id.row2_name, AppResources.id.row2_price, AppResources.id.row2_change},
                {AppResources.id.row3_name, AppResources.id.row3_price, AppResources.id.row3_change}};
        // With no cache yet, or a cache that fails to parse, the rows keep the layout's text, but
        // the update time and both taps are still set.
        String currenciesJson = prefs.getString("data_currencies", null);

        if (currenciesJson != null) {
            try {
                JSONObject data = new JSONObject(currenciesJson);
                for (int i = 0; i < 3; i++) {
                    // A currency missing from the cache keeps its row as laid out.
                    JSONObject item = data.optJSONObject(slugs[i]);
                    if (item == null) continue;
                    // optString gives "" for a missing field, so an entry without a price blanks
                    // that text instead of skipping the row.
                    views.setTextViewText(rows[i][0], item.optString("name"));
                    views.setTextViewText(rows[i][1], item.optString("price"));
                    views.setTextViewText(rows[i][2], item.optString("change"));
                }
            } catch (JSONException ignored) {}
        }
        views.setTextViewText(AppResources.id.update_time, WidgetUpdateWorker.formatUpdateTime(context));

        // Sending the tap to provider rather than CurrencyWidget makes a 2x2 refresh reach
        // CurrencyWidget2x2, which inherits the same onReceive check.
        Intent refreshIntent = new Intent(context, provider).setAction(ACTION_REFRESH);
        // Request codes 40 and 41 keep the refresh and edit pending intents apart.
        // FLAG_UPDATE_CURRENT reuses an existing one in place of creating a duplicate.
        PendingIntent refreshPi = PendingIntent.getBroadcast(context, 40, refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(AppResources.id.btn_refresh, refreshPi);

        // NEW_TASK is required to start an activity from a widget. CLEAR_TOP brings back a config
        // screen that is already open instead of stacking another one. The intent carries no
        // widget id.
        Intent editIntent = new Intent(context, CurrencyWidgetConfigActivity.class);
        editIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent editPi = PendingIntent.getActivity(context, 41, editIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(AppResources.id.btn_edit, editPi);

        return views;
    }

    @Override
    public void onEnabled(Context context) {
        // Android calls onEnabled only when the first instance of this provider is placed, so
        // adding a second currency widget shows no toast.
        Log.d("WidgetPicker", "widget added: currency");
        // Notifies the picker screen, if one is waiting, that a widget was placed.
        if (WidgetPickerActivity.sWidgetAddedCallback != null) WidgetPickerActivity.sWidgetAddedCallback.run();
        // triggerNow fetches at once, so a new widget fills without waiting for the scheduled
        // work.
        WidgetUpdateWorker.scheduleIfNeeded(context);
        WidgetUpdateWorker.triggerNow(context);
    }

    @Override
    public void onDisabled(Context context) {
        // Runs after the last instance of this provider is removed. The worker itself checks
        // whether any other widgets still need it.
        WidgetUpdateWorker.cancelIfNoWidgets(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The widget draws from the cache first so it shows at once, and then asks for fresh data.
        renderAndUpdate(context, appWidgetManager, appWidgetIds);
        WidgetUpdateWorker.triggerNow(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The refresh tap fetches again; the worker redraws every placed widget when it is done.
        super.onReceive(context, intent);
        // super.onReceive runs first so the standard widget broadcasts still reach onUpdate and
        // the other callbacks.
        if (ACTION_REFRESH.equals(intent.getAction())) WidgetUpdateWorker.triggerNow(context);
    }

    public static void renderAndUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = buildViews(context, AppResources.layout.widget_currency, CurrencyWidget.class);
        // One RemoteViews serves every id, because each instance shows the same three currencies.
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
