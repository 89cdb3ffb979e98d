// Stand-in for the Myket in-app billing client's setup listener: reports the setup outcome,
// 0 when bound, 3 (billing unavailable) when no billing service could be bound.
package setup;

import java.util.function.Consumer;

import billing.BillingHelper;
import purchase.PurchaseResult;

public class SetupListener {
    private final BillingHelper helper;
    private final Consumer<PurchaseResult> callback;

    public SetupListener(BillingHelper helper, Consumer<PurchaseResult> callback) {
        this.helper = helper;
        this.callback = callback;
    }

    public void onConnected() {
        report(0);
    }

    public void onBindFailed() {
        report(3);
    }

    private void report(int responseCode) {
        // A helper disposed of meanwhile no longer takes results.
        if (!helper.disposed) {
            callback.accept(new PurchaseResult(responseCode));
        }
    }
}
