// Stand-in for the Myket in-app billing client's helper: holds what MyketPurchaseActivity reads
// to bind Myket's billing service. Billing is not rebuilt here.
package billing;

import android.content.Context;

import ir.myket.billingclient.util.a_2;
import logging.BillingLogger;

public class BillingHelper {
    public boolean disposed;
    /** The bound billing client; null until setup starts. */
    public a_2 iab;
    public final BillingLogger logger = new BillingLogger();
    /** The stand-in checks no purchase signatures, so it holds no key. */
    public String verificationKey;
    public Context context;

    public BillingHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public String serviceAction() {
        return "ir.mservices.market.InAppBillingService.BIND";
    }

    public String servicePackage() {
        return "ir.mservices.market";
    }
}
