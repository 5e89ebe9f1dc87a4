package com.android.billingclient.api;
/*
 * Stand-in for the billing library, which no registry here serves: only the members that
 * Billing.java calls. It answers as a store would for a user who has bought nothing.
 */

/** No purchase is ever made here, so none of these is made; Billing.java names its getters. */
public abstract class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public abstract int getPurchaseState();
    public abstract boolean isAcknowledged();
    public abstract String getPurchaseToken();
}
