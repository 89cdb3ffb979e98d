/*
 * Sends a button click to a static handler on a weather or currency config activity, chosen by the
 * kind given at construction. The held activity is cast to the type that kind names, so a
 * mismatched pair throws ClassCastException on click.
 */
package ir.renlador.twa;

import android.app.Activity;
import android.view.View;

public final class ConfigClickListener implements View.OnClickListener {
    // Selects which button handler the click is routed to.
    public final int kind;
    public final Activity activity;

    public ConfigClickListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (this.kind) {
            case 0:
                WeatherWidgetConfigActivity.dispatchLocationClick((WeatherWidgetConfigActivity) this.activity, view);
                break;
            case 1:
                WeatherWidgetConfigActivity.dispatchConfirmClick((WeatherWidgetConfigActivity) this.activity, view);
                break;
            // Every kind other than 0 and 1 reaches this branch.
            default:
                CurrencyWidgetConfigActivity.onConfirmClicked((CurrencyWidgetConfigActivity) this.activity, view);
                break;
        }
    }
}
