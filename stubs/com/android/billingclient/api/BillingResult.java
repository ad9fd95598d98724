package com.android.billingclient.api;

/** Part of the Google Play Billing stand-in (see BillingClient). */
public class BillingResult {
    /**
     * Holds only a code; Play Billing's result also carries a debug message.
     */
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
