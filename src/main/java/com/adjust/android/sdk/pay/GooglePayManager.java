/*
 * Runs one-time and subscription purchases through the Play Billing client and reports each
 * outcome to the game as AdjustCallbackManager events such as paidSuccess, paidCancel, productList
 * and subsAvailable. init builds the one BillingClient with a purchase listener, then connects and
 * replays owned purchases, subscription state and the configured product catalog. A purchase start
 * (getProduct or doSub) queries one SKU, launches the billing flow under a fresh UUID order id and
 * reports a create request to the pay server. Completed purchases reach handlePurchase, which
 * acknowledges or consumes them and has the server verify them on a background thread. The orderId
 * and subsAvailable fields are shared across these callbacks, and the other public methods depend
 * on init having run first.
 */
package com.adjust.android.sdk.pay;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import b.b.a.a.c.EventTracker;
import b.b.a.a.d.KeyValueStore;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;

import com.adjust.android.sdk.callback.AdjustCallbackManager;
import com.adjust.android.sdk.model.ConfigBean;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayManager {
    /**
     * Created lazily by getInstance on its first call; every caller after that gets this same
     * object.
     */
    private static GooglePayManager instance;
    private static final String TAG = "AdjustGooglePayManager";
    private BillingClient mBillingClient;
    private Activity activity;
    /**
     * Order id of the latest purchase launch. doSub and doQuery(String) set it to a new UUID just
     * before the billing flow, it travels as the purchase's profile id, and the purchase listener
     * reads it to build the cancel URL. It starts empty, so a cancel that comes before any launch
     * sends an empty order_id.
     */
    private String orderId = "";
    /**
     * Last known subscription state. Only getSubState's callback writes it, and subsAvailable()
     * returns it.
     */
    private boolean subsAvailable = false;
    /**
     * Set by init. While it is false, backAndGetSubStatus, getProduct and doSub return without
     * doing anything.
     */
    private boolean initSuccess = false;

    private GooglePayManager() {

    }

    /**
     * Returns the shared instance and creates it the first time it is asked for.
     */
    public static GooglePayManager getInstance() {
        if(instance == null) {
            instance = new GooglePayManager();
        }
        return instance;
    }

    /**
     * Stores the activity, which later billing flows and KeyValueStore lookups use. Then it builds
     * the billing client with a listener for purchase results and runs doCheck to connect and
     * replay owned purchases. Calling it again replaces both the activity and the client.
     */
    public void init(Activity activity) {
        this.activity = activity;
        // The billing library calls this for each billing flow outcome. On OK, each purchased item
        // goes to handlePurchase. On user cancel or already owned, the game gets paidCancel and
        // the server gets a cancel request. Any other response code leaves the switch after only
        // the log line.
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {

            Log.e(TAG, "response==" + billingResult.getResponseCode());
            // The URL takes orderId at the moment the listener runs, so it names the order from
            // the most recent launch.
            String cancelUrl = ConfigBean.getConfig().getPayServer() + "/2016-08-15/proxy/pay_inapp.LATEST/google_pay/?action=cancel&order_id=" + orderId;
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.OK:
                    // An OK result can come with a null list, and then there is nothing to
                    // process.
                    if(purchases == null) {
                        return;
                    }
                    for(Purchase purchase : purchases) {
                        Log.e(TAG, "purchases==" + purchase.getOriginalJson());
                        Log.e(TAG, "state==" + purchase.getPurchaseState());
                        // Pending purchases are skipped here. Only the PURCHASED state leads to
                        // acknowledge or consume and to server verification.
                        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            handlePurchase(purchase);
                        }
                    }
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    AdjustCallbackManager.getInstance().callbackToGame("paidCancel", "");
                    // cancelOrder does blocking network I/O, so it runs on a new thread instead of
                    // the listener's thread.
                    new Thread(() -> {
                        cancelOrder(cancelUrl);
                    }).start();
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    AdjustCallbackManager.getInstance().callbackToGame("paidCancel", "");
                    new Thread(() -> {
                        cancelOrder(cancelUrl);
                    }).start();
                    // When the item is already owned, checkHistory(false) processes owned one-time
                    // purchases again and refreshes subscription state without reloading the
                    // catalog. An item that was never consumed is consumed and verified this way.
                    checkHistory(false);
                    break;
            }
        };
        initSuccess = true;
        // The billing library needs pending purchases enabled on this builder. Those purchases
        // then reach the listener, but the PURCHASED check above leaves them out.
        mBillingClient = BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener).enablePendingPurchases().build();

        doCheck();
    }

    /**
     * Reports a new order to the pay server with a GET and a 5 second read timeout, then logs the
     * body without reading its content. Any exception is tracked as a create_order_error event
     * with the exception message. That includes the IOException getInputStream throws for an error
     * status.
     */
    private void createOrder(String url) {
        Log.e(TAG, "createOrder::" + url);
        BufferedReader reader = null;
        try {
            URL httpUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) httpUrl.openConnection();
            connection.setReadTimeout(5000);
            connection.setRequestMethod("GET");
            InputStream requestIS = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(requestIS));
            StringBuffer sb = new StringBuffer();
            String str;
            while ((str = reader.readLine()) != null) {
                sb.append(str);
            }
            String result = sb.toString();
            connection.getResponseCode();
            Log.e(TAG, "create order result = " + result);
        } catch (Exception e) {
            e.printStackTrace();
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("error_msg", e.getMessage());
            EventTracker.getInstance().track("create_order_error", params);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Asks the pay server to verify a purchase with a GET and a 30 second read timeout, then turns
     * the JSON reply into a game callback. handlePurchase runs it on its own background threads.
     */
    private void verifyOrder(String url) {
        Log.e(TAG, "verifyOrder::" + url);
        BufferedReader reader = null;
        try {
            URL httpUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) httpUrl.openConnection();
            connection.setReadTimeout(30000);
            connection.setRequestMethod("GET");
            InputStream requestIS = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(requestIS));
            StringBuffer sb = new StringBuffer();
            String str;
            while ((str = reader.readLine()) != null) {
                sb.append(str);
            }
            String result = sb.toString();
            Log.e(TAG, "verify order result = " + result);
            // Only an HTTP 200 reply is parsed. The body must hold an integer "code" and a string
            // "product". If either is missing, the JSONException lands in the catch and is tracked
            // as verify_order_error.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                JSONObject resJson = new JSONObject(result);
                int code = resJson.getInt("code");
                String product = resJson.getString("product");
                // Example: the body {"code":200,"product":"p1"} sends paidSuccess with "p1" and
                // refreshes subscription state. Code 201 sends paidCancel, 204 sends nothing, and
                // any other value, such as 500, sends paidError with "p1".
                switch (code) {
                    case 200:
                        AdjustCallbackManager.getInstance().callbackToGame("paidSuccess", product);
                        // Passing true makes getSubState skip handlePurchase for owned
                        // subscriptions. This refresh therefore only updates subsAvailable and the
                        // game, and does not start another verification round.
                        getSubState(true);
                        break;
                    case 204:
                        break;
                    case 201:
                        AdjustCallbackManager.getInstance().callbackToGame("paidCancel", "");
                        break;
                    default:
                        AdjustCallbackManager.getInstance().callbackToGame("paidError", product);
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "verify order Exception = ");
            e.printStackTrace();
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("error_msg", e.getMessage());
            EventTracker.getInstance().track("verify_order_error", params);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Tells the pay server that an order was cancelled, with a GET and a 5 second read timeout.
     * Errors are only printed, and no event is tracked.
     */
    private void cancelOrder(String url) {
        Log.e(TAG, "cancelOrder::" + url);
        BufferedReader reader = null;
        try {
            URL httpUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) httpUrl.openConnection();
            connection.setReadTimeout(5000);
            connection.setRequestMethod("GET");
            InputStream requestIS = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(requestIS));
            StringBuffer sb = new StringBuffer();
            String str;
            while ((str = reader.readLine()) != null) {
                sb.append(str);
            }
            String result = sb.toString();
            Log.e(TAG, result);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Refreshes subscription state with no purchase check of its own, since it passes false so
     * owned, unacknowledged subscriptions still go to handlePurchase. If the client is not
     * connected, it connects first. getSubState then runs once setup finishes, whatever the setup
     * response code.
     */
    public void backAndGetSubStatus(){
        if(!initSuccess) {
            return;
        }
        if (mBillingClient.isReady()) {
            getSubState(false);
        } else {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    getSubState(false);
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }
    }

    /**
     * Starts a one-time product purchase for the SKU id. It uses the open connection, or connects
     * first and goes on only if setup returns OK. The purchase result arrives later through init's
     * listener.
     */
    public void getProduct(String id) {
        if(!initSuccess) {
            return;
        }
        if (mBillingClient.isReady()) {
            doQuery(id);
        } else {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        doQuery(id);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }
    }

    /**
     * Loads the product and subscription IDs configured in ConfigBean and sends their store
     * details to the game. A null model returns at once. It reads mBillingClient directly, so it
     * needs init to have run.
     */
    public void getProducts() {
        ConfigBean.GooglePayModel product = ConfigBean.getConfig().getGooglePayModel();
        if(product == null) {
            return;
        }
        if (mBillingClient.isReady()) {
            doQuery(product);
        } else {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        doQuery(product);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }
    }

    /**
     * Starts a subscription purchase. It queries subID as a SUBS product, launches the billing
     * flow for the first result and, when the launch returns OK, sends a create request to the pay
     * server. The payment outcome comes later through init's listener.
     */
    public void doSub(String subID) {
        if(!initSuccess) {
            return;
        }
        List<String> skuList = new ArrayList<> ();
        skuList.add(subID);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.ProductType.SUBS);
        mBillingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    // Process the result.
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                        // An empty result means the store returned no details for subID, so the
                        // game gets paidError with the requested id. A non-OK response only logs
                        // and sends no callback.
                        if(skuDetailsList.size() != 0) {
                            SkuDetails skuDetails = skuDetailsList.get(0);
                            Log.e(TAG, "subJson==" + skuDetails.getOriginalJson());

                            // Each launch gets a fresh UUID. It is sent as the purchase's profile
                            // id so handlePurchase can read it back, and as order_id in the create
                            // URL.
                            orderId = UUID.randomUUID().toString();
                            // KeyValueStore.value is called with the key "gaid" and the new order
                            // id, and its result is only forwarded as the gaid URL parameter.
                            String gaid = KeyValueStore.value(activity, "gaid", orderId);
                            // The analytics distinct id becomes the purchase's account id, which
                            // handlePurchase later reads back as uid.
                            String uid = SensorsDataAPI.sharedInstance().getDistinctId();
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails)
                                    .setObfuscatedAccountId(uid)
                                    .setObfuscatedProfileId(orderId)
                                    .build();
                            // launchBillingFlow returns OK once the purchase screen opens, not
                            // when payment completes. The create request is therefore sent for
                            // every started purchase, including ones the user later cancels.
                            BillingResult result = mBillingClient.launchBillingFlow(activity, billingFlowParams);
                            int resultcode = result.getResponseCode();
                            if(resultcode == BillingClient.BillingResponseCode.OK) {
                                // The create request carries the order id, the user ids, the
                                // package and the SKU details with their raw original JSON. The
                                // same order_id appears again in the verify request, which
                                // handlePurchase builds from the profile id.
                                String url = ConfigBean.getConfig().getPayServer() + "/2016-08-15/proxy/pay_inapp.LATEST/google_pay/?action=create&order_id=" + orderId + "&uid=" + uid
                                        + "&gaid=" + gaid + "&package=" + activity.getPackageName() + "&product_id=" + skuDetails.getSku() + "&type=" + skuDetails.getType()
                                        + "&title=" + skuDetails.getTitle() + "&price=" + skuDetails.getPrice() + "&micros=" + skuDetails.getPriceAmountMicros()
                                        + "&currency=" + skuDetails.getPriceCurrencyCode() + "&original_json=" + skuDetails.getOriginalJson();
                                createOrder(url);
                            }
                            Log.d(TAG, "resultcode==" + resultcode);
                        } else {
                            Log.e(TAG, "size==0");
                            AdjustCallbackManager.getInstance().callbackToGame("paidError", subID);
                        }
                    } else {
                        Log.e(TAG, "code != 0");
                    }
                }
        );

    }

    /**
     * Same launch-and-create sequence as doSub, but it queries the id as an INAPP one-time
     * product.
     */
    private void doQuery(String id) {
        List<String> skuList = new ArrayList<> ();
        skuList.add(id);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.ProductType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    // Process the result.
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                        if(skuDetailsList.size() != 0) {
                            SkuDetails skuDetails = skuDetailsList.get(0);
                            Log.e(TAG, "inappJson==" + skuDetails.getOriginalJson());
                            // Overwrites orderId, so a cancel reported by the listener after this
                            // launch uses this value.
                            orderId = UUID.randomUUID().toString();
                            String gaid = KeyValueStore.value(activity, "gaid", orderId);
                            String uid = SensorsDataAPI.sharedInstance().getDistinctId();
                            Log.e(TAG, "gaid==" + gaid + ", orderId==" + orderId);

                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails)
                                    .setObfuscatedAccountId(uid)
                                    .setObfuscatedProfileId(orderId)
                                    .build();
                            BillingResult result = mBillingClient.launchBillingFlow(activity, billingFlowParams);
                            int resultcode = result.getResponseCode();
                            if(resultcode == BillingClient.BillingResponseCode.OK) {
                                String url = ConfigBean.getConfig().getPayServer() + "/2016-08-15/proxy/pay_inapp.LATEST/google_pay/?action=create&order_id=" + orderId + "&uid=" + uid
                                        + "&gaid=" + gaid + "&package=" + activity.getPackageName() + "&product_id=" + skuDetails.getSku() + "&type=" + skuDetails.getType()
                                        + "&title=" + skuDetails.getTitle() + "&price=" + skuDetails.getPrice() + "&micros=" + skuDetails.getPriceAmountMicros()
                                        + "&currency=" + skuDetails.getPriceCurrencyCode() + "&original_json=" + skuDetails.getOriginalJson();
                                createOrder(url);
                            }
                            Log.d(TAG, "resultcode==" + resultcode);
                        } else {
                            // An empty result sends paidError with the requested id. A non-OK
                            // response below only logs.
                            AdjustCallbackManager.getInstance().callbackToGame("paidError", id);
                            Log.e(TAG, "size==0");
                        }
                    } else {
                        Log.e(TAG, "code != 0");
                    }
                }
        );

    }

    /**
     * Queries the configured INAPP and SUBS IDs in two separate async calls, and each one sends
     * its own JSON array to the game. A null or empty ID array skips that query, and the two
     * replies can arrive in either order.
     */
    private void doQuery(ConfigBean.GooglePayModel googlePayModel) {
        String[] item = googlePayModel.getProductIDs();
        if(item != null && item.length != 0) {
            List<String> skuList = Arrays.asList(item);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.ProductType.INAPP);
            mBillingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> {
                        // Process the result.
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            // An empty result sends no productList callback at all.
                            if(skuDetailsList.isEmpty()) {
                                return;
                            }
                            // Each SKU's original JSON is parsed into a generic object and written
                            // back out as one array. The game gets, for example,
                            // [{"productId":"a",...},{"productId":"b",...}] instead of a list of
                            // strings.
                            Gson gson = new Gson();
                            List<Object> products = new ArrayList<>();
                            for(SkuDetails s : skuDetailsList) {
                                products.add(gson.fromJson(s.getOriginalJson(), Object.class));
                            }
                            String product = gson.toJson(products);
                            AdjustCallbackManager.getInstance().callbackToGame("productList", product);
                            Log.e(TAG, "INAPPListJson==" + product);
                        } else {
                            Log.e(TAG, "code != OK");
                        }
                    }
            );
        }

        String[] subItem = googlePayModel.getSubIDs();
        if(subItem != null && subItem.length != 0) {
            List<String> subList = Arrays.asList(subItem);
            // The array was checked as non-empty above, so get(0) has an element here.
            Log.e(TAG, subList.get(0));
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(subList).setType(BillingClient.ProductType.SUBS);
            mBillingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> {
                        // Process the result.
                        if(skuDetailsList == null) {
                            return;
                        }
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if(skuDetailsList.isEmpty()) {
                                return;
                            }
                            Gson gson = new Gson();
                            List<Object> subs = new ArrayList<>();
                            for(SkuDetails s : skuDetailsList) {
                                subs.add(gson.fromJson(s.getOriginalJson(), Object.class));
                            }
                            String subscription = gson.toJson(subs);
                            AdjustCallbackManager.getInstance().callbackToGame("subList", subscription);
                            Log.e(TAG, "subListJson==" + subscription);
                        } else {
                            Log.e(TAG, "code==" + billingResult.getResponseCode() + ", size==" + skuDetailsList.size());
                        }
                    }
            );
        }
    }

    /**
     * Queries owned subscriptions and reports subsAvailable to the game, plus startTime when the
     * subscription is active. With success false, purchased subscriptions go to handlePurchase,
     * which only verifies unacknowledged ones. With success true, as after a verification, they
     * are not handled again.
     */
    private void getSubState(boolean success) {
        mBillingClient.queryPurchasesAsync(BillingClient.ProductType.SUBS, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                int result = billingResult.getResponseCode();
                if(result == BillingClient.BillingResponseCode.OK) {
                    // No owned subscriptions means no active subscription, so state is cleared and
                    // "false" is reported.
                    if(list.isEmpty()) {
                        AdjustCallbackManager.getInstance().callbackToGame("subsAvailable", "false");
                        Log.e(TAG, "subs size==0");
                        subsAvailable = false;
                    } else {
                        for(Purchase purchase : list) {
                            if(!success && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                handlePurchase(purchase);
                            }
                            Log.e(TAG, "substate==" + purchase.getOriginalJson());
                        }
                        // Only the first purchase in the list decides the state. If autoRenewing
                        // is true, the game gets "true" plus purchaseTime as a decimal string, for
                        // example startTime "12345" for purchaseTime 12345. If it is false, the
                        // game gets "false". A missing key throws and also ends in "false".
                        try {
                            JSONObject json = new JSONObject(list.get(0).getOriginalJson());
                            if (!json.getBoolean("autoRenewing")) {
                                AdjustCallbackManager.getInstance().callbackToGame("subsAvailable", "false");
                                Log.e(TAG, "No Subs");
                                subsAvailable = false;
                            } else {
                                AdjustCallbackManager.getInstance().callbackToGame("subsAvailable", "true");
                                AdjustCallbackManager.getInstance().callbackToGame("startTime", "" + json.getLong("purchaseTime"));
                                subsAvailable = true;
                            }
                        } catch (JSONException e) {
                            subsAvailable = false;
                            AdjustCallbackManager.getInstance().callbackToGame("subsAvailable", "false");
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Any non-OK response clears the state and reports "false", the same as having
                    // no subscription.
                    subsAvailable = false;
                    Log.e(TAG, "responseCode==" + result);
                    AdjustCallbackManager.getInstance().callbackToGame("subsAvailable", "false");
                }

            }
        });
    }

    /**
     * Processes owned one-time purchases, then refreshes subscription state, and reloads the
     * catalog when query is true. getSubState and getProducts start right after the INAPP query is
     * issued, without waiting for its reply.
     */
    private void checkHistory(boolean query) {
        mBillingClient.queryPurchasesAsync(BillingClient.ProductType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                Log.e(TAG, "size==" + list.size());
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && !list.isEmpty()) {
                    for(Purchase purchase : list) {
                        Log.e(TAG, "inapp==" + purchase.getOriginalJson());
                        Log.e(TAG, "state==" + purchase.getPurchaseState());
                        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            handlePurchase(purchase);
                        }
                    }
                }
            }
        });
        getSubState(false);
        if(query) {
            getProducts();
        }
    }

    /**
     * Completes a purchased item. It reads the order id and uid back from the account identifiers,
     * then either acknowledges and verifies a subscription or consumes and verifies a one-time
     * product. It returns early when the purchase has no SKUs or no account identifiers, so such
     * purchases are neither acknowledged, consumed nor verified.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getSkus().isEmpty()) {
            return;
        }
        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        if(accountIdentifiers == null) {
            return;
        }
        // The billing flow stores the order id as profile id and the user id as account id
        String currentOrderId = accountIdentifiers.getObfuscatedProfileId();
        // Looks up the gaid value with the order id read back from the purchase, matching the call
        // made when the order was created.
        String gaid = KeyValueStore.value(activity, "gaid", currentOrderId);
        String uid = accountIdentifiers.getObfuscatedAccountId();
        String originalJson = purchase.getOriginalJson();
        // Only the first SKU is sent for verification, so a purchase with several SKUs reports
        // just that one.
        String productId = purchase.getSkus().get(0);
        Log.e(TAG, "handlePurchase==" + purchase.getOriginalJson());
        // Subscriptions are acknowledged, one-time products are consumed
        if (originalJson.contains("autoRenewing")) {
            // An acknowledged subscription is neither acknowledged nor verified again, so repeated
            // getSubState(false) calls do not send more verify requests for it.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // The acknowledgement result is only logged, and verification starts without
                // waiting for it.
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        billingResult -> {
                            Log.e(TAG, "acknowledgePurchase==" + billingResult.getResponseCode());
                        });
                // The verify path differs from the create and cancel paths (no ".LATEST"). It
                // carries order_type=subs and the purchase token for the server to check.
                String url = ConfigBean.getConfig().getPayServer() + "/2016-08-15/proxy/pay_inapp/google_pay/?action=verify&order_id=" + currentOrderId + "&gaid="
                        + gaid + "&uid=" + uid + "&package=" + activity.getPackageName() + "&product_id="
                        + productId + "&order_type=subs&token=" + purchase.getPurchaseToken();
                new Thread(()->{
                    verifyOrder(url);
                }).start();
            }
        } else {
            // One-time products are consumed on every call so they can be bought again. The verify
            // request runs in parallel, without waiting for the consume result.
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            mBillingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
                Log.e(TAG, "consumeAsync==" + billingResult.getResponseCode());
            });
            String url = ConfigBean.getConfig().getPayServer() + "/2016-08-15/proxy/pay_inapp/google_pay/?action=verify&order_id=" + currentOrderId + "&gaid="
                    + gaid + "&uid=" + uid + "&package=" + activity.getPackageName() + "&product_id="
                    + productId + "&order_type=inapp&token=" + purchase.getPurchaseToken();
            new Thread(()->{
                verifyOrder(url);
            }).start();
        }
    }

    /**
     * Returns the state cached by the last getSubState callback. It stays false until one has
     * completed with an auto-renewing subscription.
     */
    public boolean subsAvailable() {
        return subsAvailable;
    }

    /**
     * Connects when needed, then runs checkHistory(true) once setup finishes, whatever the setup
     * response code. The disconnect callback is empty. Later calls to getProduct, getProducts or
     * backAndGetSubStatus connect again when the client is not ready.
     */
    private void doCheck() {
        if (mBillingClient.isReady()) {
            checkHistory(true);
        } else {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    checkHistory(true);
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }
    }
}
