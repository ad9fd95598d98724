package com.android.billingclient.api;

/** Part of the Google Play Billing stand-in (see BillingClient); it is its own builder. */
public class ConsumeParams {
    String purchaseToken;

    public static ConsumeParams newBuilder() {
        return new ConsumeParams();
    }

    public ConsumeParams setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
        return this;
    }

    /**
     * Accepts a missing token here; Play Billing's builder throws instead.
     */
    public ConsumeParams build() {
        return this;
    }
}
