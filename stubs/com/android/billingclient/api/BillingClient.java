package com.android.billingclient.api;
/*
 * Stand-in for the billing library, which no registry here serves: only the members that
 * Billing.java calls. It answers as a store would for a user who has bought nothing.
 */

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
    }

    /** Nothing is ever bought here, so the purchases listener is never called. */
    public static final class Builder {
        public Builder setListener(PurchasesUpdatedListener l) { return this; }
        public Builder enablePendingPurchases() { return this; }
        public BillingClient build() { return new BillingClient(); }
    }

    public static Builder newBuilder(Context context) { return new Builder(); }

    static BillingResult result(int code) { return new BillingResult(code); }

    public void startConnection(BillingClientStateListener l) {
        l.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    /** No purchases: the user has bought nothing. */
    public void queryPurchasesAsync(QueryPurchasesParams p, PurchasesResponseListener l) {
        l.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) {
        l.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
    }

    /** No store to buy from. */
    public BillingResult launchBillingFlow(Activity a, BillingFlowParams p) {
        return result(BillingResponseCode.BILLING_UNAVAILABLE);
    }

    /** No products on offer. */
    public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) {
        l.onProductDetailsResponse(result(BillingResponseCode.OK), new ArrayList<>());
    }
}
