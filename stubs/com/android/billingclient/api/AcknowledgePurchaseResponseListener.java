package com.android.billingclient.api;
/*
 * Stand-in for the billing library, which no registry here serves: only the members that
 * Billing.java calls. It answers as a store would for a user who has bought nothing.
 */

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
