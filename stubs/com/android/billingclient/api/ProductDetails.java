package com.android.billingclient.api;
/*
 * Stand-in for the billing library, which no registry here serves: only the members that
 * Billing.java calls. It answers as a store would for a user who has bought nothing.
 */

import java.util.List;

public class ProductDetails {
    final List<SubscriptionOfferDetails> offers;

    ProductDetails(List<SubscriptionOfferDetails> offers) { this.offers = offers; }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return offers; }

    public static class SubscriptionOfferDetails {
        final String offerToken;
        final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String getOfferToken() { return offerToken; }
        public PricingPhases getPricingPhases() { return pricingPhases; }
    }

    public static class PricingPhases {
        final List<PricingPhase> phases;

        PricingPhases(List<PricingPhase> phases) { this.phases = phases; }

        public List<PricingPhase> getPricingPhaseList() { return phases; }
    }

    public static class PricingPhase {
        final String formattedPrice;
        final String currencyCode;

        PricingPhase(String formattedPrice, String currencyCode) {
            this.formattedPrice = formattedPrice;
            this.currencyCode = currencyCode;
        }

        public String getFormattedPrice() { return formattedPrice; }
        public String getPriceCurrencyCode() { return currencyCode; }
    }
}
