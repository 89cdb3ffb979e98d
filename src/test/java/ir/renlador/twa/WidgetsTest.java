/*
 * Drives the home-screen widgets under Robolectric. It covers the WidgetUpdateWorker fetch that
 * fills WidgetPrefs, each provider drawing from that cache, the widgets' tap targets, the currency
 * and city config screens, and the pin picker. setUp starts and clears WebApiStandIn and installs
 * a synchronous test WorkManager. As a result, a fetch triggered by placing a widget, tapping
 * refresh or confirming a screen has already finished, and the cache is filled, when the next line
 * reads it. Widgets come from ShadowAppWidgetManager: place() creates one and runs its provider,
 * while bindAppWidgetId only binds an id.
 */
package ir.renlador.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import stubs.server.WebApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Context ctx;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        WebApiStandIn.start();
        WebApiStandIn.clear();
        ctx = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        widgets = shadowOf(AppWidgetManager.getInstance(ctx));
    }

    private int place(Class<? extends AppWidgetProvider> provider, int layout) {
        // Creates one widget of the given provider and layout and returns its id. The provider's
        // update runs as part of the creation.
        return widgets.createWidgets(provider, layout, 1)[0];
    }

    private String text(int widgetId, int viewId) {
        // Reads the text rendered in the widget's current view tree, so it reflects the latest
        // redraw. It throws ClassCastException if the view is not a TextView.
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    /** Taps a widget's view and returns the activity that its PendingIntent started. */
    private Intent tap(int widgetId, int viewId) {
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        // Draining the main looper runs whatever the PendingIntent sent. getNextStartedActivity is
        // null when the tap only sends a broadcast, as the refresh button does.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private WorkInfo.State state(String uniqueName) throws Exception {
        // Takes the first WorkInfo for the unique name. It throws IndexOutOfBoundsException if
        // nothing was ever enqueued under it.
        return WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(uniqueName).get().get(0).getState();
    }

    private String pref(String key) {
        return WidgetPrefs.get(ctx).getString(key, null);
    }

    // Job 1
    @Test
    public void refreshFetchesCachesAndRedrawsPlacedWidgets() throws Exception {
        // Id 7 is only bound, not created through the provider, so its prayer times on screen come
        // from the worker's redraw of placed widgets.
        int prayer = 7;
        widgets.bindAppWidgetId(prayer, new ComponentName(ctx, PrayerWidget.class));
        WidgetUpdateWorker.triggerNow(ctx);

        assertEquals(WorkInfo.State.SUCCEEDED, state(WidgetUpdateWorker.ONE_TIME_WORK_NAME));
        // With nothing stored yet, the worker asks for all three services for city 1 and for usd,
        // eur and gbp, in that order.
        assertEquals("GET /api/v1/widget?services=assets&services=weather&services=prayer&city_id=1"
                + "&assets=usd-irr&assets=eur-irr&assets=gbp-irr", WebApiStandIn.requests().get(0));
        assertTrue(pref("data_currencies").contains("1,140,000"));
        assertTrue(pref("data_weather").contains("صاف"));
        assertTrue(pref("data_prayer").contains("05:21"));
        // last_fetch_ms is written only on success. The nonnegative-failure test below checks that
        // it stays untouched.
        assertTrue(WidgetPrefs.get(ctx).getLong("last_fetch_ms", 0) > 0);
        assertEquals("11:58", text(prayer, AppResources.id.time_noon));

        WidgetUpdateWorker.scheduleIfNeeded(ctx);
        assertEquals(WorkInfo.State.ENQUEUED, state(WidgetUpdateWorker.PERIODIC_WORK_NAME));
        // A prayer widget is still bound, so cancelling is refused and the periodic work stays
        // enqueued.
        WidgetUpdateWorker.cancelIfNoWidgets(ctx);
        assertEquals(WorkInfo.State.ENQUEUED, state(WidgetUpdateWorker.PERIODIC_WORK_NAME));
    }

    // Job 2
    @Test
    public void currencyWidgetsDrawCacheAndTapsRefreshAndEdit() throws Exception {
        int wide = place(CurrencyWidget.class, AppResources.layout.widget_currency);
        int square = place(CurrencyWidget2x2.class, AppResources.layout.widget_currency_2x2);

        // Placing a currency widget is enough to enqueue the periodic fetch.
        assertEquals(WorkInfo.State.ENQUEUED, state(WidgetUpdateWorker.PERIODIC_WORK_NAME));
        for (int id : new int[]{wide, square}) {
            assertEquals("دلار آمریکا", text(id, AppResources.id.row1_name));
            assertEquals("1,140,000", text(id, AppResources.id.row2_price));
            assertEquals("+0.3%", text(id, AppResources.id.row3_change));
            // The update-time label shows WidgetUpdateWorker.formatUpdateTime(ctx) rather than a
            // fixed string.
            assertEquals(WidgetUpdateWorker.formatUpdateTime(ctx), text(id, AppResources.id.update_time));
        }
        assertFalse(text(wide, AppResources.id.update_time).isEmpty());

        int fetches = WebApiStandIn.requests().size();
        // Refresh starts no activity. It triggers one more fetch, visible as one more request.
        assertNull(tap(square, AppResources.id.btn_refresh));
        assertEquals(fetches + 1, WebApiStandIn.requests().size());

        Intent edit = tap(wide, AppResources.id.btn_edit);
        assertEquals(CurrencyWidgetConfigActivity.class.getName(), edit.getComponent().getClassName());
    }

    // Job 3
    @Test
    public void weatherWidgetDrawsCacheAndCityTapOpensCityScreen() {
        int id = place(WeatherWidget.class, AppResources.layout.widget_weather);

        assertEquals("تهران", text(id, AppResources.id.city_name));
        assertEquals("18°", text(id, AppResources.id.temperature));
        assertEquals("صاف", text(id, AppResources.id.weather_desc));
        assertEquals("☀", text(id, AppResources.id.weather_emoji));
        assertEquals("باد 12 km/h", text(id, AppResources.id.wind_info));
        assertTrue(text(id, AppResources.id.update_time).matches("\\d\\d:\\d\\d"));
        assertEquals(WeatherWidgetConfigActivity.class.getName(),
                tap(id, AppResources.id.city_name).getComponent().getClassName());
    }

    // Job 4
    @Test
    public void prayerWidgetDrawsTimesRedrawsOnRefreshAndOpensCityScreenAndApp() {
        int[] ids = widgets.createWidgets(PrayerWidget.class, AppResources.layout.widget_prayer, 2);
        assertEquals("05:21", text(ids[1], AppResources.id.time_fajr));

        // The city is changed straight in WidgetPrefs. The PRAYER_REFRESH broadcast then redraws
        // both prayer widgets for the new city.
        WidgetPrefs.get(ctx).edit().putString("city_id", "2").putString("city_name", "مشهد").apply();
        ctx.sendBroadcast(new Intent("ir.renlador.twa.PRAYER_REFRESH").setPackage(ctx.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : ids) {
            assertEquals("مشهد", text(id, AppResources.id.city_name));
            assertEquals("05:03", text(id, AppResources.id.time_fajr));
            assertEquals("16:48", text(id, AppResources.id.time_maghreb));
        }

        assertEquals(WeatherWidgetConfigActivity.class.getName(),
                tap(ids[0], AppResources.id.btn_location).getComponent().getClassName());
        Intent body = tap(ids[0], AppResources.id.widget_root);
        // Tapping the widget body opens the web app with the widget tracking parameters. The
        // intent is pinned to this package.
        assertEquals("https://webapp.example/?yk_src=widget&yk_content=prayer", body.getDataString());
        assertEquals(ctx.getPackageName(), body.getPackage());
    }

    // Job 5
    @Test
    public void searchWidgetTapOpensSearchPage() {
        int id = place(SearchWidget.class, AppResources.layout.widget_search);
        assertEquals("https://webapp.example/search?yk_src=widget&yk_content=search",
                tap(id, AppResources.id.search_hint).getDataString());
    }

    private Intent configIntent(Class<? extends Activity> screen, int widgetId) {
        // The widget id goes in as EXTRA_APPWIDGET_ID, as the launcher passes it when opening a
        // config screen.
        return new Intent(ctx, screen).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    }

    private static void click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        // Idling after the click lets any work or redraw the click posted run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Job 6
    @Test
    public void currencyScreenSavesThreePicksAndRedrawsBothSizes() throws Exception {
        int wide = place(CurrencyWidget.class, AppResources.layout.widget_currency);
        int square = place(CurrencyWidget2x2.class, AppResources.layout.widget_currency_2x2);
        Activity screen = Robolectric.buildActivity(CurrencyWidgetConfigActivity.class,
                configIntent(CurrencyWidgetConfigActivity.class, wide)).setup().get();
        ListView list = screen.findViewById(AppResources.id.currency_list);
        // The screen opens with row 1 checked and row 3 unchecked.
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(AppResources.id.currency_check)).isChecked());
        assertFalse(((CheckBox) list.getChildAt(3).findViewById(AppResources.id.currency_check)).isChecked());

        // Unchecking row 1 and checking row 3 keeps three picks, which are saved as usd, gbp and
        // aed.
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(3);
        click(screen, AppResources.id.btn_confirm);

        assertEquals("usd-irr", pref("currency_1"));
        assertEquals("gbp-irr", pref("currency_2"));
        assertEquals("aed-irr", pref("currency_3"));
        // Confirming leaves the periodic fetch enqueued and redraws both currency sizes with the
        // third pick.
        assertEquals(WorkInfo.State.ENQUEUED, state(WidgetUpdateWorker.PERIODIC_WORK_NAME));
        assertEquals("درهم امارات", text(wide, AppResources.id.row3_name));
        assertEquals("286,000", text(square, AppResources.id.row3_price));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result returns the same widget id with RESULT_OK, as a launcher expects before it
        // keeps the widget.
        assertEquals(wide, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(screen.isFinishing());
    }

    // Job 7
    @Test
    public void cityScreenPicksNearestCityAndRedrawsWeatherAndPrayer() throws Exception {
        int weather = place(WeatherWidget.class, AppResources.layout.widget_weather);
        int prayer = place(PrayerWidget.class, AppResources.layout.widget_prayer);
        // Coarse location is granted, and the network provider's last known location is set, so
        // the location button can use it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location nearShiraz = new Location(LocationManager.NETWORK_PROVIDER);
        nearShiraz.setLatitude(29.9);
        nearShiraz.setLongitude(52.2);
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, nearShiraz);
        Activity screen = Robolectric.buildActivity(WeatherWidgetConfigActivity.class,
                configIntent(WeatherWidgetConfigActivity.class, weather)).setup().get();

        // The location button selects the city nearest the last known location, id 4. Confirming
        // saves it and redraws both the weather and the prayer widget.
        click(screen, AppResources.id.btn_location);
        click(screen, AppResources.id.btn_confirm);

        assertEquals("4", pref("city_id"));
        assertEquals("شیراز", pref("city_name"));
        assertEquals("شیراز", text(weather, AppResources.id.city_name));
        assertEquals("16°", text(weather, AppResources.id.temperature));
        assertEquals("شیراز", text(prayer, AppResources.id.city_name));
        assertEquals("17:23", text(prayer, AppResources.id.time_maghreb));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(weather, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    // Job 8
    @Test
    public void pickerPinsEachWidgetToastsWhenOneIsAddedAndCloses() {
        // Pinning must be reported as supported for the picker's buttons to pin anything.
        widgets.setRequestPinAppWidgetSupported(true);
        ActivityController<WidgetPickerActivity> controller = Robolectric.buildActivity(WidgetPickerActivity.class).setup();
        Activity picker = controller.get();
        int[] buttons = {AppResources.id.btn_add_currency, AppResources.id.btn_add_currency2x2,
                AppResources.id.btn_add_weather, AppResources.id.btn_add_prayer, AppResources.id.btn_add_search};
        Class<?>[] providers = {CurrencyWidget.class, CurrencyWidget2x2.class, WeatherWidget.class,
                PrayerWidget.class, SearchWidget.class};
        AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
        for (int i = 0; i < buttons.length; i++) {
            click(picker, buttons[i]);
            // Each button pins exactly one widget of its own provider. The counts stay at one
            // because each provider is checked once.
            assertEquals(1, awm.getAppWidgetIds(new ComponentName(ctx, providers[i])).length);
        }

        // Placing a widget stands for the launcher finishing a pin, and it shows the added toast.
        place(SearchWidget.class, AppResources.layout.widget_search);
        assertEquals("ویجت به صفحه اضافه شد", ShadowToast.getTextOfLatestToast());

        click(picker, AppResources.id.btn_close);
        assertTrue(picker.isFinishing());
        controller.pause().stop().destroy();
        // After destroy the static callback is null, so the closed picker is no longer referenced.
        assertNull(WidgetPickerActivity.sWidgetAddedCallback);
    }

    // Branches

    @Test
    public void nonOkAnswerFailsAndKeepsTheCache() throws Exception {
        // City 99 gets a non-OK answer. The preset cache and a last_fetch_ms of 5 show whether a
        // failure touches them.
        WidgetPrefs.get(ctx).edit().putString("city_id", "99").putString("data_weather", "{\"temperature\":1}")
                .putLong("last_fetch_ms", 5).apply();
        WidgetUpdateWorker.triggerNow(ctx);

        // The one-time work ends FAILED, and the cached weather and the fetch time keep their
        // preset values.
        assertEquals(WorkInfo.State.FAILED, state(WidgetUpdateWorker.ONE_TIME_WORK_NAME));
        assertEquals("{\"temperature\":1}", pref("data_weather"));
        assertEquals(5, WidgetPrefs.get(ctx).getLong("last_fetch_ms", 0));
    }

    @Test
    public void onlySearchWidgetsLeftCancelsThePeriodicFetch() throws Exception {
        WidgetUpdateWorker.scheduleIfNeeded(ctx);
        // Only a search widget is left bound when the 2x2 currency provider gets its disabled
        // broadcast, so the periodic fetch is cancelled.
        widgets.bindAppWidgetId(9, new ComponentName(ctx, SearchWidget.class));
        ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(ctx, CurrencyWidget2x2.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WorkInfo.State.CANCELLED, state(WidgetUpdateWorker.PERIODIC_WORK_NAME));
    }

    @Test
    public void currencyScreenRefusesAFourthPickAndConfirmsOnlyThree() {
        // Opened with no widget id, the screen starts with three picks already checked.
        Activity screen = Robolectric.buildActivity(CurrencyWidgetConfigActivity.class).setup().get();
        ListView list = screen.findViewById(AppResources.id.currency_list);
        TextView count = screen.findViewById(AppResources.id.selected_count);

        // A fourth pick at row 4 is refused with a toast, and the count stays at three of three.
        shadowOf(list).performItemClick(4);
        assertEquals("حداکثر ۳ ارز می\u200cتوانید انتخاب کنید", ShadowToast.getTextOfLatestToast());
        assertEquals("۳ از ۳ انتخاب شده", count.getText().toString());

        // Unchecking row 0 drops the count to two. Confirming then shows the exactly-three toast,
        // saves nothing and keeps the screen open.
        shadowOf(list).performItemClick(0);
        assertEquals("۲ از ۳ انتخاب شده", count.getText().toString());
        click(screen, AppResources.id.btn_confirm);
        assertEquals("لطفاً دقیقاً ۳ ارز انتخاب کنید", ShadowToast.getTextOfLatestToast());
        assertNull(pref("currency_1"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void cityScreenWithoutLocationPermissionShowsHintAndTakesAListPick() {
        // With location denied, the fallback hint stays hidden until the location button is
        // tapped.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity screen = Robolectric.buildActivity(WeatherWidgetConfigActivity.class).setup().get();
        View hint = screen.findViewById(AppResources.id.fallback_hint);
        assertEquals(View.GONE, hint.getVisibility());

        click(screen, AppResources.id.btn_location);
        assertEquals(View.VISIBLE, hint.getVisibility());
        // Picking row 4 from the list saves city 5. Opened without a widget id, the screen leaves
        // its result as RESULT_CANCELED.
        shadowOf((ListView) screen.findViewById(AppResources.id.city_list)).performItemClick(4);
        click(screen, AppResources.id.btn_confirm);

        assertEquals("5", pref("city_id"));
        assertEquals("تبریز", pref("city_name"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
