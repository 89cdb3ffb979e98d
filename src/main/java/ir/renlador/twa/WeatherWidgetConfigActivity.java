package ir.renlador.twa;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * City screen for the weather and prayer widgets: a city from the list, or the one nearest to the
 * device's last known location.
 */
public class WeatherWidgetConfigActivity extends Activity {

    /** Catalog of cities: {city_id as the widget API knows it, Persian name}. */
    private static final String[][] CITIES = {
            {"1", "تهران"},
            {"2", "مشهد"},
            {"3", "اصفهان"},
            {"4", "شیراز"},
            {"5", "تبریز"},
    };

    /** Latitude and longitude of each city, in the order of CITIES. */
    private static final double[][] COORDS = {
            {35.69, 51.39},
            {36.30, 59.60},
            {32.65, 51.67},
            {29.59, 52.58},
            {38.08, 46.29},
    };

    private int selected;
    private ListView cityList;
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // CANCELED until the city is confirmed, as in CurrencyWidgetConfigActivity.
        setResult(RESULT_CANCELED);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        setContentView(R.layout.activity_weather_config);

        String[] names = new String[CITIES.length];
        for (int i = 0; i < CITIES.length; i++) names[i] = CITIES[i][1];
        cityList = findViewById(R.id.city_list);
        cityList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        cityList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        // Starts on the saved city; an unknown id leaves the first city selected.
        String cityId = WidgetPrefs.get(this).getString("city_id", "1");
        for (int i = 0; i < CITIES.length; i++) {
            if (CITIES[i][0].equals(cityId)) select(i);
        }
        cityList.setOnItemClickListener(new ConfigItemClickListener(this, cityList, 1));

        findViewById(R.id.btn_location).setOnClickListener(new ConfigClickListener(this, 0));
        findViewById(R.id.btn_confirm).setOnClickListener(new ConfigClickListener(this, 1));
    }

    private void select(int position) {
        selected = position;
        cityList.setItemChecked(position, true);
    }

    public static void dispatchCityItemSelected(WeatherWidgetConfigActivity activity, ListView listView,
            AdapterView adapterView, View view, int position, long id) {
        activity.select(position);
    }

    /**
     * Picks the city nearest to the last known network location. Without the coarse location
     * permission, or with no location known, it shows the hint to pick from the list instead.
     */
    public static void dispatchLocationClick(WeatherWidgetConfigActivity activity, View view) {
        Location location = null;
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager lm = (LocationManager) activity.getSystemService(LOCATION_SERVICE);
            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location == null) {
            activity.findViewById(R.id.fallback_hint).setVisibility(View.VISIBLE);
            return;
        }
        int nearest = 0;
        float nearestMeters = Float.MAX_VALUE;
        float[] meters = new float[1];
        for (int i = 0; i < COORDS.length; i++) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), COORDS[i][0], COORDS[i][1], meters);
            if (meters[0] < nearestMeters) {
                nearestMeters = meters[0];
                nearest = i;
            }
        }
        activity.select(nearest);
    }

    public static void dispatchConfirmClick(WeatherWidgetConfigActivity activity, View view) {
        activity.confirm();
    }

    private void confirm() {
        SharedPreferences.Editor editor = WidgetPrefs.get(this).edit();
        editor.putString("city_id", CITIES[selected][0]);
        editor.putString("city_name", CITIES[selected][1]);
        editor.apply();

        // Both widgets show the one city, so every instance of each is redrawn.
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        WeatherWidget.renderAndUpdate(this, manager, manager.getAppWidgetIds(new ComponentName(this, WeatherWidget.class)));
        PrayerWidget.renderAndUpdate(this, manager, manager.getAppWidgetIds(new ComponentName(this, PrayerWidget.class)));
        // The cached weather and prayer times are the old city's until this fetch is done.
        WidgetUpdateWorker.triggerNow(this);

        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            Intent result = new Intent();
            result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
