/*
 * Runs a single Myket purchase for the plan id and SKU given in the launch URI, opens the payment
 * result page with the outcome, and closes. onCreate creates a BillingHelper, stores a
 * ServiceBilling on it and binds the billing service with a SetupListener. The listener's result
 * goes to handleOnCreateResult, which calls launchPurchaseFlow on success. The purchase callback
 * then reaches navigateToResult. The resultDelivered flag ensures that only the first outcome
 * builds a URL. onDestroy hands the context to the stored billing object and marks the helper
 * disposed.
 */
package ir.renlador.twa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import billing.BillingHelper;
import logging.BillingLogger;
import purchase.BillingServiceConnection;
import purchase.PurchaseInfo;
import purchase.PurchaseResult;
import purchase.ServiceBilling;
import setup.SetupListener;

import java.util.List;

/**
 * Handles Myket in-app purchase flows:
 * 1. Reads the plan id and SKU from the launch URI
 * 2. Launches Myket IAB checkout
 * 3. Opens the payment result page with the outcome and purchase token
 * 4. Closes itself
 */
public class MyketPurchaseActivity extends Activity {

    /**
     * Set in onCreate and cleared in onDestroy. launchPurchaseFlow dereferences it, so it must run
     * only after onCreate has set it.
     */
    private BillingHelper iabHelper;
    /**
     * planId and sku are both required query parameters; they are also reused when building the
     * result URL.
     */
    private String planId;
    private String sku;
    /**
     * Guards navigateToResult so that a second callback cannot open the result page twice.
     */
    private boolean resultDelivered = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = getIntent().getData();
        if (uri == null) {
            finish();
            return;
        }

        // For a URI ending in ?plan_id=p1&sku=s1 these return "p1" and "s1". A missing parameter
        // returns null, and the check below then finishes without billing.
        planId = uri.getQueryParameter("plan_id");
        sku = uri.getQueryParameter("sku");

        if (planId == null || sku == null) {
            finish();
            return;
        }

        BillingHelper helper = new BillingHelper(this);
        iabHelper = helper;
        // A freshly built helper should be neither disposed nor already holding a billing object.
        // launchPurchaseFlow repeats the disposed check.
        if (helper.disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
        if (helper.iab != null) {
            throw new IllegalStateException("IAB helper is already set up.");
        }

        // Bind to the Myket billing service; the setup listener reports the outcome.
        ServiceBilling serviceBilling = new ServiceBilling(helper.logger, helper.serviceAction(),
                helper.servicePackage(), helper.verificationKey);
        serviceBilling.connected = false;
        serviceBilling.statusMessage = "";
        // The lambda sends the setup outcome to handleOnCreateResult, which decides whether
        // checkout starts.
        SetupListener setupListener = new SetupListener(helper, result -> handleOnCreateResult(result));
        // Stored before binding so that launchPurchaseFlow and onDestroy can reach it through
        // helper.iab.
        helper.iab = serviceBilling;
        Context context = helper.context;
        serviceBilling.connection = new BillingServiceConnection(serviceBilling, setupListener);
        Intent serviceIntent = new Intent(serviceBilling.bindAction);
        serviceIntent.setPackage(serviceBilling.bindPackage);
        // Checking for a matching service first means a device without the billing service fails
        // fast through onBindFailed instead of attempting a bind.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services == null || services.isEmpty()) {
            setupListener.onBindFailed();
            return;
        }
        try {
            // A false return from bindService and a thrown exception are both treated like a
            // missing service.
            if (!context.bindService(serviceIntent, serviceBilling.connection, Context.BIND_AUTO_CREATE)) {
                setupListener.onBindFailed();
            }
        } catch (Exception e) {
            setupListener.onBindFailed();
        }
    }

    private void launchPurchaseFlow() {
        BillingHelper helper = iabHelper;
        if (helper.disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
        ir.myket.billingclient.util.a_2 iab = helper.iab;
        if (iab == null || !iab.b) {
            BillingLogger.logError("Illegal state for operation (launchPurchaseFlow): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: launchPurchaseFlow");
        }
        // The lambda forwards the purchase callback to handleLaunchPurchaseResult, where sku and
        // planId shape the request.
        iab.f(helper.context, this, sku, (result, info) -> handleLaunchPurchaseResult(result, info), planId);
    }

    private void handleOnCreateResult(PurchaseResult result) {
        // Response code 0 is the only success; any other code skips checkout and reports "error".
        if (result.responseCode == 0) {
            launchPurchaseFlow();
        } else {
            navigateToResult("error", null);
        }
    }

    private void handleLaunchPurchaseResult(PurchaseResult result, PurchaseInfo info) {
        // Success needs both code 0 and a non-null purchase record; a 0 code with no info still
        // reports "error".
        if (result.responseCode == 0 && info != null) {
            navigateToResult("success", info.token);
        } else {
            navigateToResult("error", null);
        }
    }

    /**
     * A static route into the same handler. Note that it takes info before result, the reverse of
     * handleLaunchPurchaseResult.
     */
    static void invokeLaunchPurchaseCallback(MyketPurchaseActivity activity, PurchaseInfo info, PurchaseResult result) {
        activity.handleLaunchPurchaseResult(result, info);
    }

    /**
     * Opens the payment result page with the purchase outcome, then closes.
     * The result is delivered only once.
     */
    private void navigateToResult(String status, String purchaseToken) {
        if (resultDelivered) return;
        resultDelivered = true;

        // Example: status "success", plan id "gold 1" and token "t/2" give
        // ...result?status=success&platform=myket&plan_id=gold%201&purchase_token=t%2F2.
        StringBuilder url = new StringBuilder("https://webapp.example/payment/result?");
        url.append("status=").append(status);
        url.append("&platform=myket");
        url.append("&plan_id=").append(Uri.encode(planId));

        // When the token is null or empty, the URL carries only status, platform and plan_id.
        if (purchaseToken != null && !purchaseToken.isEmpty()) {
            url.append("&purchase_token=").append(Uri.encode(purchaseToken));
        }

        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // If no app can handle the URL, startActivity throws; the exception is swallowed so that
        // finish still runs.
        try {
            startActivity(viewIntent);
        } catch (Exception e) {
            // No handler for the result URL: just close
        }

        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BillingHelper helper = iabHelper;
        // This check covers onCreate's early returns, which finish before iabHelper is set.
        if (helper != null) {
            ir.myket.billingclient.util.a_2 iab = helper.iab;
            if (iab != null) {
                iab.a(helper.context);
            }
            helper.disposed = true;
            helper.context = null;
            iabHelper = null;
        }
    }
}
