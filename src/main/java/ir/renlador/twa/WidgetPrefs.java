package ir.renlador.twa;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The widgets' shared preferences: chosen currencies and city, and the data WidgetUpdateWorker
 * caches.
 */
public final class WidgetPrefs {
    static final String NAME = "renlador_widgets";

    private WidgetPrefs() {}

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
