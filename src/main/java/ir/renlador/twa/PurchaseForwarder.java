/*
 * Holds a purchase activity and hands each purchase's info and result straight to that activity's
 * static launch-purchase callback, adding no logic of its own.
 */
package ir.renlador.twa;

public final class PurchaseForwarder {
    public final MyketPurchaseActivity activity;

    public PurchaseForwarder(MyketPurchaseActivity activity) {
        this.activity = activity;
    }

    public void handlePurchase(purchase.PurchaseInfo purchase, purchase.PurchaseResult result) {
        MyketPurchaseActivity.invokeLaunchPurchaseCallback(this.activity, purchase, result);
    }
}
