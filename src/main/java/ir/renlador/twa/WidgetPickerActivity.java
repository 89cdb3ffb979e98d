/*
 * Shows a screen with a close button and one add button per widget provider, and each button gets
 * a PickerClickListener with its own code. Each add button asks the launcher, through WidgetUtils,
 * to pin that provider's widget. While the screen exists, it publishes sWidgetAddedCallback, a
 * DeferredTask of kind 9 that toasts on this activity. A provider's onEnabled runs that callback,
 * and onDestroy clears it.
 */
package ir.renlador.twa;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import app.trusted.bridge.DeferredTask;

/**
 * Lists the five widgets; each add button asks the launcher to pin that widget.
 */
public class WidgetPickerActivity extends Activity {

    /**
     * Set only while the picker is open; a widget's onEnabled runs it, which shows the added
     * toast.
     */
    public static Runnable sWidgetAddedCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_picker);
        // Widget broadcasts are handled on the main thread, so onEnabled can run this callback
        // directly to show the toast.
        sWidgetAddedCallback = new DeferredTask(9, this);

        findViewById(R.id.btn_close).setOnClickListener(new PickerClickListener(this, 0));
        findViewById(R.id.btn_add_currency).setOnClickListener(new PickerClickListener(this, 1));
        findViewById(R.id.btn_add_currency2x2).setOnClickListener(new PickerClickListener(this, 2));
        findViewById(R.id.btn_add_weather).setOnClickListener(new PickerClickListener(this, 3));
        findViewById(R.id.btn_add_prayer).setOnClickListener(new PickerClickListener(this, 4));
        findViewById(R.id.btn_add_search).setOnClickListener(new PickerClickListener(this, 5));
    }

    @Override
    protected void onDestroy() {
        // Clearing the field stops a later placement from toasting on a destroyed activity, and
        // the static field no longer keeps the activity alive.
        sWidgetAddedCallback = null;
        super.onDestroy();
    }

    public static void showWidgetToast(WidgetPickerActivity activity) {
        Toast.makeText(activity, "ویجت به صفحه اضافه شد", Toast.LENGTH_SHORT).show();
    }

    public static void dispatchCloseClick(WidgetPickerActivity activity, View view) {
        activity.finish();
    }

    public static void dispatchAddCurrencyClick(WidgetPickerActivity activity, View view) {
        pin(activity, CurrencyWidget.class);
    }

    public static void dispatchAddCurrency2x2Click(WidgetPickerActivity activity, View view) {
        pin(activity, CurrencyWidget2x2.class);
    }

    public static void dispatchAddWeatherClick(WidgetPickerActivity activity, View view) {
        pin(activity, WeatherWidget.class);
    }

    public static void dispatchAddPrayerClick(WidgetPickerActivity activity, View view) {
        pin(activity, PrayerWidget.class);
    }

    public static void dispatchAddSearchClick(WidgetPickerActivity activity, View view) {
        pin(activity, SearchWidget.class);
    }

    /**
     * Pinning is only a request. The toast comes later, from onEnabled, and only if the user
     * accepts and the widget is the first of its provider.
     */
    private static void pin(Activity activity, Class<? extends AppWidgetProvider> provider) {
        WidgetUtils.requestPinWidget(AppWidgetManager.getInstance(activity), new ComponentName(activity, provider));
    }
}
