package com.android.billingclient.api;
/*
 * Stand-in for the billing library, which no registry here serves: only the members that
 * Billing.java calls. It answers as a store would for a user who has bought nothing.
 */

import java.util.List;

public class QueryProductDetailsParams {
    final List<Product> productList;

    QueryProductDetailsParams(List<Product> productList) { this.productList = productList; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        List<Product> productList;

        public Builder setProductList(List<Product> list) { productList = list; return this; }
        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(productList); }
    }

    public static class Product {
        final String productId;
        final String productType;

        Product(String productId, String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            String productId;
            String productType;

            public Builder setProductId(String id) { productId = id; return this; }
            public Builder setProductType(String type) { productType = type; return this; }
            public Product build() { return new Product(productId, productType); }
        }
    }
}
