package com.android.billingclient.api;

import org.json.JSONObject;

/** Part of the Google Play Billing stand-in (see BillingClient): a product of the store's listing. */
public class SkuDetails {
    private final JSONObject json;

    /**
     * The library's constructor is public and parses a JSON string; this takes parsed JSON.
     */
    SkuDetails(JSONObject json) {
        this.json = json;
    }

    public String getOriginalJson() {
        return json.toString();
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }
}
