/*
 * Lets the user choose three currencies for the home-screen currency widgets, then saves them and
 * redraws every widget of both providers. onCreate fills the shared `selected` list from saved
 * preferences, and both the checkbox rows and the count label read that list. Row clicks toggle a
 * slug in the list, which can never grow past three. Confirming saves the list only when it holds
 * exactly three slugs. Confirm then writes the slugs in list order, starts the refresh worker,
 * renders the widgets and returns the widget id to the launcher.
 */
package ir.renlador.twa;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration screen shown when the user adds the currency widget.
 *
 * <p>Lets the user pick exactly 3 currencies. The chosen slugs are persisted
 * into SharedPreferences and the widget is immediately re-drawn and the
 * periodic {@link WidgetUpdateWorker} is scheduled.</p>
 */
public class CurrencyWidgetConfigActivity extends Activity {

    /** Catalog of supported currencies: {slug, Persian label}. */
    private static final String[][] CURRENCIES = {
            {"usd-irr", "دلار آمریکا"},
            {"eur-irr", "یورو"},
            {"gbp-irr", "پوند انگلیس"},
            {"aed-irr", "درهم امارات"},
            {"try-irr", "لیر ترکیه"},
            {"cad-irr", "دلار کانادا"},
            {"aud-irr", "دلار استرالیا"},
            {"cny-irr", "یوان چین"},
            {"chf-irr", "فرانک سوئیس"},
            {"jpy-irr", "ین ژاپن"},
            {"rub-irr", "روبل روسیه"},
            {"sar-irr", "ریال عربستان"},
            {"usdt-irr", "تتر (USDT)"},
            {"gld18-irr", "طلا ۱۸ عیار"},
            {"gld24-irr", "طلا ۲۴ عیار"},
            {"icn-irr", "سکه امامی"},
            {"bacn-irr", "سکه بهار آزادی"},
            {"gldonc-usd", "اونس طلا"},
            {"btc-usdt", "بیت\u200cکوین"},
            {"eth-usdt", "اتریوم"},
    };

    /**
     * Slugs in the order they were chosen. confirm stores index 0, 1 and 2 under currency_1,
     * currency_2 and currency_3, and the adapter ticks a row whenever its slug is in this list.
     */
    private final List<String> selected = new ArrayList<>();
    private TextView selectedCountView;
    /**
     * Stays INVALID when the launching intent carries no id, and then confirm finishes without
     * replacing the CANCELED result.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Return CANCELED by default; we flip to OK on confirmation.
        setResult(RESULT_CANCELED);

        // Extract the appWidgetId extra from the launching intent.
        Bundle extras = getIntent().getExtras();
        // With no extras at all, appWidgetId keeps its INVALID default.
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        setContentView(R.layout.activity_currency_config);

        // Pre-populate from saved prefs (if re-configuring).
        SharedPreferences prefs = WidgetPrefs.get(this);
        // Three entries are always added, so a fresh screen opens at three of three and the user
        // must untick one before picking another currency.
        selected.add(prefs.getString("currency_1", "usd-irr"));
        selected.add(prefs.getString("currency_2", "eur-irr"));
        selected.add(prefs.getString("currency_3", "gbp-irr"));

        selectedCountView = findViewById(R.id.selected_count);
        updateCountLabel();

        ListView listView = findViewById(R.id.currency_list);
        listView.setAdapter(new CurrencyAdapter());
        listView.setOnItemClickListener(new ConfigItemClickListener(this, listView, 0));

        findViewById(R.id.btn_confirm).setOnClickListener(new ConfigClickListener(this, 2));
    }

    public static void onCurrencyItemClicked(CurrencyWidgetConfigActivity activity, ListView listView,
            AdapterView parent, View view, int position, long id) {
        // The position indexes CURRENCIES directly, which matches the list because the adapter is
        // backed by that same array.
        String slug = CURRENCIES[position][0];
        if (activity.selected.contains(slug)) {
            activity.selected.remove(slug);
        } else {
            // Ticking a fourth currency while three are chosen shows the toast and returns before
            // any redraw, so nothing changes. Unticking a chosen row is always allowed and frees a
            // slot.
            if (activity.selected.size() >= 3) {
                Toast.makeText(activity, "حداکثر ۳ ارز می\u200cتوانید انتخاب کنید",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            activity.selected.add(slug);
        }
        // Refresh the list so checkboxes update
        listView.invalidateViews();
        // The label is refreshed after each change that gets this far.
        activity.updateCountLabel();
    }

    public static void onConfirmClicked(CurrencyWidgetConfigActivity activity, View view) {
        activity.confirm();
    }

    private void confirm() {
        // Fewer than three, for example after unticking one, leaves the screen open with nothing
        // saved.
        if (selected.size() != 3) {
            Toast.makeText(this, "لطفاً دقیقاً ۳ ارز انتخاب کنید",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Persist the selection.
        SharedPreferences.Editor editor = WidgetPrefs.get(this).edit();
        // Key order follows tap order. Starting from usd, eur, gbp, unticking usd and ticking cad
        // stores eur, gbp, cad.
        editor.putString("currency_1", selected.get(0));
        editor.putString("currency_2", selected.get(1));
        editor.putString("currency_3", selected.get(2));
        // apply updates the in-memory preferences at once and writes to disk later, so the renders
        // below already see the new slugs.
        editor.apply();

        // Schedule periodic refresh, then trigger an immediate first refresh.
        WidgetUpdateWorker.scheduleIfNeeded(this);
        WidgetUpdateWorker.triggerNow(this);

        // Force-render all currency widget sizes.
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        // Each widget provider is queried separately, and a provider with no placed widgets is
        // skipped.
        int[] ids4x1 = manager.getAppWidgetIds(new ComponentName(this, CurrencyWidget.class));
        if (ids4x1.length > 0) {
            CurrencyWidget.renderAndUpdate(this, manager, ids4x1);
        }
        int[] ids2x2 = manager.getAppWidgetIds(new ComponentName(this, CurrencyWidget2x2.class));
        if (ids2x2.length > 0) {
            CurrencyWidget2x2.renderAndUpdate(this, manager, ids2x2);
        }

        // Tell the launcher that configuration succeeded.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // The result must echo the same widget id so the launcher keeps the widget. Otherwise
            // the earlier CANCELED result stands.
            Intent result = new Intent();
            result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, result);
        }
        finish();
    }

    /** Converts an integer to a string of Persian digits. */
    private static String toPersian(int n) {
        // Only digit characters are swapped, so a minus sign would pass through. For example, 3
        // becomes the Persian digit three.
        String s = String.valueOf(n);
        return s.replace('0', '\u06f0').replace('1', '\u06f1').replace('2', '\u06f2').replace('3', '\u06f3')
                .replace('4', '\u06f4').replace('5', '\u06f5').replace('6', '\u06f6').replace('7', '\u06f7')
                .replace('8', '\u06f8').replace('9', '\u06f9');
    }

    private void updateCountLabel() {
        // The count is shown in Persian digits before the fixed suffix, for example two of three.
        selectedCountView.setText(toPersian(selected.size()) + " از ۳ انتخاب شده");
    }

    /** Adapter that renders each row with a checkbox reflecting selection state. */
    public class CurrencyAdapter extends ArrayAdapter<String[]> {
        public CurrencyAdapter() {
            // Backed by CURRENCIES, so the row count and row order equal the catalog's.
            super(CurrencyWidgetConfigActivity.this, R.layout.item_currency_select, CURRENCIES);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so the text and checkbox are reset on every call;
            // otherwise a reused row would keep the previous row's tick.
            View row = convertView;
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.item_currency_select, parent, false);
            }
            String[] item = CURRENCIES[position];
            TextView name = row.findViewById(R.id.currency_name);
            name.setText(item[1]);

            CheckBox check = row.findViewById(R.id.currency_check);
            // The tick is taken from `selected` each time, which is why the click handler only
            // needs to invalidate the views.
            check.setChecked(selected.contains(item[0]));
            return row;
        }
    }
}
