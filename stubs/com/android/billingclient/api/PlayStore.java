package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Part of the Google Play Billing stand-in: the store behind BillingClient. Its listing is
 * play_store_listing.json; it owns nothing until a paid flow or a test's own call adds a purchase,
 * and a flow is paid only after a test's own call to setPaying(true).
 */
public final class PlayStore {
    static volatile boolean paying;
    private static final List<Purchase> owned = new ArrayList<>();
    private static JSONArray listing;

    private PlayStore() {
    }

    /** For tests only: whether the user pays in the next billing flows. */
    public static void setPaying(boolean pay) {
        paying = pay;
    }

    /** For tests only: forgets every owned purchase and stops paying. */
    public static synchronized void reset() {
        owned.clear();
        paying = false;
    }

    /** Adds an owned, purchased and not acknowledged purchase of a product, and returns it. */
    public static synchronized Purchase own(String sku, String type, String accountId, String profileId) {
        try {
            JSONObject json = new JSONObject()
                    .put("productId", sku)
                    .put("type", type)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("acknowledged", false)
                    .put("obfuscatedAccountId", accountId)
                    .put("obfuscatedProfileId", profileId);
            if (BillingClient.ProductType.SUBS.equals(type)) {
                json.put("autoRenewing", true);
            }
            Purchase purchase = new Purchase(json);
            owned.add(purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized List<SkuDetails> listing(String type, List<String> skus) {
        List<SkuDetails> found = new ArrayList<>();
        try {
            if (listing == null) {
                try (InputStream in = PlayStore.class.getResourceAsStream("/play_store_listing.json")) {
                    listing = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            for (int i = 0; i < listing.length(); i++) {
                JSONObject product = listing.getJSONObject(i);
                if (type.equals(product.getString("type")) && skus.contains(product.getString("productId"))) {
                    found.add(new SkuDetails(product));
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("play_store_listing.json can't be read", e);
        }
        return found;
    }

    public static synchronized List<Purchase> owned(String type) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (type.equals(purchase.json.optString("type"))) {
                found.add(purchase);
            }
        }
        return found;
    }

    static synchronized Purchase ownedPurchase(String sku) {
        for (Purchase purchase : owned) {
            if (purchase.getSkus().contains(sku)) {
                return purchase;
            }
        }
        return null;
    }

    static synchronized boolean consume(String token) {
        return owned.removeIf(purchase -> purchase.getPurchaseToken().equals(token));
    }

    static synchronized boolean acknowledge(String token) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(token)) {
                purchase.acknowledge();
                return true;
            }
        }
        return false;
    }
}
