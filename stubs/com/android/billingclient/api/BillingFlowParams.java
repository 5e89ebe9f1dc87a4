package com.android.billingclient.api;
/*
 * Stand-in for the billing library, which no registry here serves: only the members that
 * Billing.java calls. It answers as a store would for a user who has bought nothing.
 */

import java.util.List;

public class BillingFlowParams {
    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { return this; }
        public BillingFlowParams build() { return new BillingFlowParams(); }
    }

    public static class ProductDetailsParams {
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            public Builder setProductDetails(ProductDetails details) { return this; }
            public Builder setOfferToken(String token) { return this; }
            public ProductDetailsParams build() { return new ProductDetailsParams(); }
        }
    }
}
