/*
 * Forwards list item clicks to a static handler on a currency or weather config activity, passing
 * the stored ListView along with the usual callback arguments. The activity is cast to the type
 * that kind selects, so a mismatched pair throws ClassCastException on the first click.
 */
package ir.renlador.twa;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public final class ConfigItemClickListener implements AdapterView.OnItemClickListener {
    // Selects which config activity receives the click: 0 = currency, otherwise weather.
    public final int kind;
    public final ListView listView;
    public final Activity activity;

    public ConfigItemClickListener(Activity activity, ListView listView, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.listView = listView;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        switch (this.kind) {
            case 0:
                CurrencyWidgetConfigActivity.onCurrencyItemClicked((CurrencyWidgetConfigActivity) this.activity, this.listView, adapterView, view, position, id);
                break;
            // Every kind other than 0 reaches this branch.
            default:
                WeatherWidgetConfigActivity.dispatchCityItemSelected((WeatherWidgetConfigActivity) this.activity, this.listView, adapterView, view, position, id);
                break;
        }
    }
}
