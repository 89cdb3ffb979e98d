/*
 * Static helpers: a LocalDateTime as an ISO date (yyyy-MM-dd) with the time dropped, an Instant
 * viewed at the UTC offset, and a request for the launcher to pin a widget provider with no extras
 * and no success callback.
 */
package ir.renlador.twa;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public abstract class WidgetUtils {
    public static String formatIsoDate(LocalDateTime ts) { return ts.format(DateTimeFormatter.ISO_LOCAL_DATE); }

    public static OffsetDateTime toUtcDateTime(Instant ts) { return ts.atOffset(ZoneOffset.UTC); }

    public static void requestPinWidget(AppWidgetManager awm, ComponentName provider) { awm.requestPinAppWidget(provider, null, null); }
}
