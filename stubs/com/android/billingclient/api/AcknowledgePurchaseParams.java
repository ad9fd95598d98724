package com.android.billingclient.api;

/** Part of the Google Play Billing stand-in (see BillingClient); it is its own builder. */
public class AcknowledgePurchaseParams {
    String purchaseToken;

    public static AcknowledgePurchaseParams newBuilder() {
        return new AcknowledgePurchaseParams();
    }

    public AcknowledgePurchaseParams setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
        return this;
    }

    /**
     * Accepts a missing token here; Play Billing's builder throws instead.
     */
    public AcknowledgePurchaseParams build() {
        return this;
    }
}
