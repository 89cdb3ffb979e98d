// Stand-in for the Myket in-app billing client's billing connection type.
package ir.myket.billingclient.util;

import android.app.Activity;
import android.content.Context;

import java.util.function.BiConsumer;

import purchase.PurchaseInfo;
import purchase.PurchaseResult;

public abstract class a_2 {
    /** True once the billing service is bound and set up. */
    public boolean b;

    /** Starts the purchase of sku; callback gets the result and, when paid, the purchase. */
    public abstract void f(Context context, Activity activity, String sku,
            BiConsumer<PurchaseResult, PurchaseInfo> callback, String payload);

    /** Unbinds the billing service. */
    public abstract void a(Context context);
}
