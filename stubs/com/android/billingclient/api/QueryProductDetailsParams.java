package com.android.billingclient.api;
/*
 * Stand-in for the billing library, which no registry here serves: only the members that
 * Billing.java calls. It answers as a store would for a user who has bought nothing.
 */

import java.util.List;

public class QueryProductDetailsParams {
    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        public Builder setProductList(List<Product> list) { return this; }
        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(); }
    }

    public static class Product {
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            public Builder setProductId(String id) { return this; }
            public Builder setProductType(String type) { return this; }
            public Product build() { return new Product(); }
        }
    }
}
