// Stand-in for the Myket in-app billing client's service connection. Billing is not rebuilt: the
// service named by bindAction/bindPackage is bound where installed, and every purchase is answered
// unpaid. Only code among the tests may set paidAnswer.
package purchase;

import android.app.Activity;
import android.content.Context;
import android.content.ServiceConnection;

import java.util.function.BiConsumer;

import ir.myket.billingclient.util.a_2;
import logging.BillingLogger;

public class ServiceBilling extends a_2 {
    /** Null (unpaid) unless a test sets it. */
    static PurchaseInfo paidAnswer;

    public boolean connected;
    public String statusMessage;
    public ServiceConnection connection;
    public final String bindAction;
    public final String bindPackage;

    public ServiceBilling(BillingLogger logger, String bindAction, String bindPackage, String verificationKey) {
        // The stand-in logs nothing and checks no signatures: logger and key go unused.
        this.bindAction = bindAction;
        this.bindPackage = bindPackage;
    }

    @Override
    public void f(Context context, Activity activity, String sku,
            BiConsumer<PurchaseResult, PurchaseInfo> callback, String payload) {
        // 1: no payment was made
        callback.accept(new PurchaseResult(paidAnswer == null ? 1 : 0), paidAnswer);
    }

    @Override
    public void a(Context context) {
        if (connected) {
            context.unbindService(connection);
        }
        connected = false;
        b = false;
    }
}
