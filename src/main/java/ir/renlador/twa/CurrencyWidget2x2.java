package ir.renlador.twa;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

/**
 * Currency home screen widget (2x2): the same data, taps and lifecycle as CurrencyWidget in a
 * square layout.
 */
public class CurrencyWidget2x2 extends CurrencyWidget {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        renderAndUpdate(context, appWidgetManager, appWidgetIds);
        WidgetUpdateWorker.triggerNow(context);
    }

    public static void renderAndUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = buildViews(context, AppResources.layout.widget_currency_2x2, CurrencyWidget2x2.class);
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
