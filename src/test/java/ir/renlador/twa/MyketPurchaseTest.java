/*
 * Tests the purchase deep link. MyketPurchaseActivity binds the billing service and then opens the
 * payment result page with status, platform, plan_id and, on success, the purchase token;
 * afterwards it finishes. installMyket makes the bind intent resolve. PaidAnswer decides whether
 * the billing answer is paid. A link without a sku finishes without opening any page.
 */
package ir.renlador.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import purchase.PaidAnswer;
import purchase.PurchaseResult;

@RunWith(RobolectricTestRunner.class)
public class MyketPurchaseTest {
    /**
     * The result page keeps plan_id percent-encoded, as ERROR shows.
     */
    static final String LINK = "renlador://purchase?plan_id=gold%201&sku=sku_gold";
    static final String PAGE = "https://webapp.example/payment/result?status=";
    static final String ERROR = PAGE + "error&platform=myket&plan_id=gold%201";
    final Application app = RuntimeEnvironment.getApplication();

    /** Starts the activity that the deep link resolves to, as Android does. */
    static <T extends Activity> T open(Class<T> type, String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Checks that the manifest maps the link to the expected activity before the activity is
        // built directly.
        assertEquals(type.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        return Robolectric.buildActivity(type, view).create().get();
    }

    /** The page the activity opened once the billing service answered, or null; it has finished. */
    String page(Activity activity) {
        // Runs queued main-thread work, such as the service connection callbacks, before the
        // result is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        Intent opened = shadowOf(app).getNextStartedActivity();
        return opened == null ? null : opened.getDataString();
    }

    void installMyket() {
        ResolveInfo myket = new ResolveInfo();
        myket.serviceInfo = new ServiceInfo();
        myket.serviceInfo.packageName = "ir.mservices.market";
        myket.serviceInfo.name = "ir.mservices.market.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(
                "ir.mservices.market.InAppBillingService.BIND").setPackage("ir.mservices.market"), myket);
    }

    @Test
    public void purchaseWithoutBillingServiceOpensErrorPage() {
        // With no billing service to bind, the error page opens.
        assertEquals(ERROR, page(open(MyketPurchaseActivity.class, LINK)));
    }

    @Test
    public void linkWithoutSkuJustFinishes() {
        assertNull(page(open(MyketPurchaseActivity.class, "renlador://purchase?plan_id=gold")));
    }

    @Test
    public void installedBillingServiceAnswersUnpaidUnlessTestPays() {
        installMyket();
        assertEquals(ERROR, page(open(MyketPurchaseActivity.class, LINK)));
        // The service was bound, yet the answer is still an error while PaidAnswer is unset.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // PaidAnswer.set is static, so the finally block resets it to keep the later tests unpaid.
        PaidAnswer.set("tok/1");
        try {
            // The token tok/1 is percent-encoded as tok%2F1.
            assertEquals(PAGE + "success&platform=myket&plan_id=gold%201&purchase_token=tok%2F1",
                    page(open(MyketPurchaseActivity.class, LINK)));
        } finally {
            PaidAnswer.set(null);
        }
    }

    @Test
    public void forwardedResultOpensThePageOnlyOnce() {
        installMyket();
        MyketPurchaseActivity activity = open(MyketPurchaseActivity.class, LINK);
        // Hands a paid purchase straight to the activity. The check after page() shows that the
        // later billing answer doesn't open a second page.
        new PurchaseForwarder(activity).handlePurchase(PaidAnswer.purchase("t"), new PurchaseResult(0));
        assertEquals(PAGE + "success&platform=myket&plan_id=gold%201&purchase_token=t", page(activity));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
