// Stand-in for the Myket in-app billing client's purchase record: only its token.
package purchase;

public class PurchaseInfo {
    public final String token;

    PurchaseInfo(String token) {
        this.token = token;
    }
}
