package com.android.billingclient.api;
/*
 * Stand-in for the billing library, which no registry here serves: only the members that
 * Billing.java calls. It answers as a store would for a user who has bought nothing.
 */

public class AcknowledgePurchaseParams {
    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        public Builder setPurchaseToken(String token) { return this; }
        public AcknowledgePurchaseParams build() { return new AcknowledgePurchaseParams(); }
    }
}
