package com.android.billingclient.api;
/*
 * Stand-in for the billing library, which no registry here serves: only the members that
 * Billing.java calls. It answers as a store would for a user who has bought nothing.
 */

import java.util.List;

public class BillingFlowParams {
    final List<ProductDetailsParams> productDetailsParamsList;

    BillingFlowParams(List<ProductDetailsParams> list) { productDetailsParamsList = list; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        List<ProductDetailsParams> list;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> l) { list = l; return this; }
        public BillingFlowParams build() { return new BillingFlowParams(list); }
    }

    public static class ProductDetailsParams {
        final ProductDetails productDetails;
        final String offerToken;

        ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            ProductDetails productDetails;
            String offerToken;

            public Builder setProductDetails(ProductDetails d) { productDetails = d; return this; }
            public Builder setOfferToken(String t) { offerToken = t; return this; }
            public ProductDetailsParams build() { return new ProductDetailsParams(productDetails, offerToken); }
        }
    }
}
