package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Play Billing's client, which needs the Play Store's billing service. It
 * serves the small store in PlayStore, which answers unpaid unless a test's own call says so.
 */
public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface SkuDetailsResponseListener {
        void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
    }

    public interface ConsumeResponseListener {
        void onConsumeResponse(BillingResult billingResult, String purchaseToken);
    }

    public interface AcknowledgePurchaseResponseListener {
        void onAcknowledgePurchaseResponse(BillingResult billingResult);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here; the real builder's build() throws unless this was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores the context, which the real client needs to reach Google Play.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Becomes ready and answers OK before returning, and never reports a disconnect; the real
     * client binds to the billing service and answers later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    /**
     * Answers before returning, as consumeAsync and acknowledgePurchase below also do; the real
     * client answers later.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK),
                PlayStore.listing(params.type, params.skus));
    }

    /** Answers OK, then posts the user's answer to the purchases listener on the main looper. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        int code = BillingResponseCode.USER_CANCELED;
        List<Purchase> purchases = null;
        if (PlayStore.ownedPurchase(sku) != null) {
            code = BillingResponseCode.ITEM_ALREADY_OWNED;
        } else if (PlayStore.paying) {
            code = BillingResponseCode.OK;
            purchases = Collections.singletonList(PlayStore.own(sku, params.skuDetails.getType(),
                    params.obfuscatedAccountId, params.obfuscatedProfileId));
        }
        BillingResult answer = new BillingResult(code);
        List<Purchase> paid = purchases;
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(answer, paid));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), PlayStore.owned(productType));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean consumed = PlayStore.consume(params.purchaseToken);
        responseListener.onConsumeResponse(new BillingResult(consumed ? BillingResponseCode.OK
                : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        boolean acknowledged = PlayStore.acknowledge(params.purchaseToken);
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(acknowledged ? BillingResponseCode.OK
                : BillingResponseCode.ITEM_NOT_OWNED));
    }
}
