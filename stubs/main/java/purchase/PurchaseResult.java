// Stand-in for the Myket in-app billing client's result: 0 is success, anything else a failure.
package purchase;

public class PurchaseResult {
    public final int responseCode;

    public PurchaseResult(int responseCode) {
        this.responseCode = responseCode;
    }
}
