// Stand-in for the Myket in-app billing client's logger: writes to the Android log.
package logging;

import android.util.Log;

public class BillingLogger {
    public static void logError(String message) {
        Log.e("MyketBilling", message);
    }
}
