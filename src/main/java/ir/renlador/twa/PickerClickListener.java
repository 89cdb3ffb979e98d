/*
 * Sends each click on the widget picker screen to one of six static dispatch methods on
 * WidgetPickerActivity, chosen by the kind fixed at construction. One listener class therefore
 * serves every picker button, with one instance per button.
 */
package ir.renlador.twa;

import android.view.View;

public final class PickerClickListener implements View.OnClickListener {
    // Selects which picker button handler the click is routed to.
    public final int kind;
    public final WidgetPickerActivity activity;

    public PickerClickListener(WidgetPickerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (this.kind) {
            case 0:
                WidgetPickerActivity.dispatchCloseClick(this.activity, view);
                break;
            case 1:
                WidgetPickerActivity.dispatchAddCurrencyClick(this.activity, view);
                break;
            case 2:
                WidgetPickerActivity.dispatchAddCurrency2x2Click(this.activity, view);
                break;
            case 3:
                WidgetPickerActivity.dispatchAddWeatherClick(this.activity, view);
                break;
            case 4:
                WidgetPickerActivity.dispatchAddPrayerClick(this.activity, view);
                break;
            // Kind 5 and any value outside 0 to 4 reach the search dispatch, so an unknown kind
            // still triggers that action instead of failing.
            default:
                WidgetPickerActivity.dispatchAddSearchClick(this.activity, view);
                break;
        }
    }
}
