/*
 * Provides the search home screen widget. Every render builds a static RemoteViews in which the
 * root, the search hint and the logo all share one PendingIntent that opens the app's search page.
 * Nothing is read from storage. The enable and disable callbacks still start and cancel
 * WidgetUpdateWorker alongside the other widgets.
 */
package ir.renlador.twa;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Search widget — tapping anywhere opens the app search page.
 */
public class SearchWidget extends AppWidgetProvider {

    /**
     * The link is given a package below, so it opens in this app.
     */
    private static final String SEARCH_URL = "https://webapp.example/search?yk_src=widget&yk_content=search";

    private static RemoteViews buildViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                AppResources.layout.widget_search);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SEARCH_URL));
        intent.setPackage(context.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 20 keeps this intent apart from the other widgets' PendingIntents.
        PendingIntent pi = PendingIntent.getActivity(context, 20, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        // Three targets share one intent, so a tap on a child view behaves the same as a tap on
        // the background.
        views.setOnClickPendingIntent(AppResources.id.widget_root, pi);
        views.setOnClickPendingIntent(AppResources.id.search_hint, pi);
        views.setOnClickPendingIntent(AppResources.id.logo, pi);

        return views;
    }

    @Override
    public void onEnabled(Context context) {
        Log.d("WidgetPicker", "widget added: search");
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
        // No data changes between renders, so onUpdate only re-applies the same views.
        RemoteViews views = buildViews(context);
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
