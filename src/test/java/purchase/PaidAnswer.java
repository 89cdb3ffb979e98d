package purchase;

/** Test-side hook: the billing stand-in answers purchases paid with this token; null: unpaid. */
public final class PaidAnswer {
    public static void set(String token) {
        ServiceBilling.paidAnswer = token == null ? null : purchase(token);
    }

    public static PurchaseInfo purchase(String token) {
        return new PurchaseInfo(token);
    }
}
