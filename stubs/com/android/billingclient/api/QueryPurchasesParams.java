package com.android.billingclient.api;
/*
 * Stand-in for the billing library, which no registry here serves: only the members that
 * Billing.java calls. It answers as a store would for a user who has bought nothing.
 */

public class QueryPurchasesParams {
    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        public Builder setProductType(String type) { return this; }
        public QueryPurchasesParams build() { return new QueryPurchasesParams(); }
    }
}
