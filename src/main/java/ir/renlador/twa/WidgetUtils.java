package ir.renlador.twa;

/**
 * Stateless helpers; the java.time methods require API level 26 or newer.
 */
public abstract class WidgetUtils {
    public static String formatIsoDate(java.time.LocalDateTime ts) { return ts.format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE); }

    public static java.time.OffsetDateTime toUtcDateTime(java.time.Instant ts) { return ts.atOffset(java.time.ZoneOffset.UTC); }

    /**
     * Returns nothing, so the caller cannot tell whether the launcher supports pinning or accepted
     * the request.
     */
    public static void requestPinWidget(android.appwidget.AppWidgetManager awm, android.content.ComponentName provider) { awm.requestPinAppWidget(provider, null, null); }
}
