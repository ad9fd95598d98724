/*
 * Drives the GooglePayManager singleton as a game would, against a local payment server and the
 * billing classes' PlayStore. The server is shared by every test in the class. Each test starts
 * with an empty store and no server orders, collects callbacks as "method:data" strings and waits
 * for the ones it expects while idling the main looper. It then checks the callbacks, what the
 * store still owns and which server orders were cancelled.
 */
package com.adjust.android.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.adjust.android.sdk.callback.AdjustCallbackManager;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import paymentserver.PaymentServer;

/** Calls GooglePayManager as a game does, against the payment server stand-in on the port of the test settings. */
@RunWith(RobolectricTestRunner.class)
public class GooglePayManagerTest {
    /**
     * Base url for the tests' own server calls; callServer appends a query such as
     * action=cancel&order_id=cancelled.
     */
    private static final String PAY_SERVER = "http://127.0.0.1:18765/2016-08-15/proxy/pay_inapp/google_pay/?";
    private static PaymentServer server;
    /**
     * Copy-on-write, so a receiver called on another thread can append while waitFor reads the
     * list.
     */
    private final List<String> callbacks = new CopyOnWriteArrayList<>();
    private final GooglePayManager manager = GooglePayManager.getInstance();

    @BeforeClass
    public static void startServer() throws IOException {
        server = new PaymentServer(18765);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Clears what earlier tests left in the store and on the server, then registers a fresh
        // receiver, which replaces the previous test's one.
        PlayStore.reset();
        server.orders.clear();
        AdjustCallbackManager.getInstance().register((method, data) -> callbacks.add(method + ":" + data));
    }

    private void init() {
        manager.init(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private static void callServer(String query) throws IOException {
        // The url is opened only so the server acts on the query; the body is ignored, and an
        // error status throws IOException.
        new URL(PAY_SERVER + query).openStream().close();
    }

    /** An order created on the server and the purchase of it that the store owns, as left by an earlier run. */
    private static Purchase ownedOrder(String orderId, String productId, String type) throws IOException {
        // PlayStore.own stores the order id as the purchase's profile id, beside the account u1
        // that the server order also names.
        callServer("action=create&order_id=" + orderId + "&uid=u1&product_id=" + productId + "&type=" + type);
        return PlayStore.own(productId, type, "u1", orderId);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 250 rounds of 20 ms give about 5 seconds; each round first idles the main looper, where
        // the billing client posts purchase answers.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    private void awaitCallback(String callback) throws InterruptedException {
        waitFor(() -> callbacks.contains(callback));
    }

    private boolean orderCancelled(String productId) {
        return server.orders.values().stream().anyMatch(order -> order.productId.equals(productId) && order.cancelled);
    }

    @Test
    public void initConsumesAndVerifiesOwnedPurchaseAndReportsState() throws Exception {
        // The store owns an unconsumed coins_100 purchase with a matching server order before init
        // runs.
        ownedOrder("o1", "coins_100", BillingClient.ProductType.INAPP);
        init();
        awaitCallback("paidSuccess:coins_100");
        assertTrue(callbacks.contains("subsAvailable:false"));
        assertTrue(callbacks.stream().anyMatch(c -> c.startsWith("productList:")));
        assertTrue(callbacks.stream().anyMatch(c -> c.startsWith("subList:")));
        // The test expects init to have used up the purchase, so no in-app purchase is left in the
        // store.
        assertTrue(PlayStore.owned(BillingClient.ProductType.INAPP).isEmpty());
    }

    @Test
    public void getProductsPublishesTheConfiguredProducts() throws Exception {
        init();
        // Drops init's callbacks so that findFirst below sees getProducts' own; they are read
        // without waiting, so getProducts must call back before returning.
        callbacks.clear();
        manager.getProducts();
        String products = callbacks.stream().filter(c -> c.startsWith("productList:")).findFirst().get();
        assertTrue(products.contains("\"coins_100\"") && products.contains("\"coins_500\""));
        String subs = callbacks.stream().filter(c -> c.startsWith("subList:")).findFirst().get();
        assertTrue(subs.contains("\"vip_monthly\"") && !subs.contains("coins"));
    }

    @Test
    public void buyingAProduct() throws Exception {
        init();
        // The store was reset to not paying, so the flow answers USER_CANCELED; the test expects
        // an empty paidCancel and a cancelled coins_500 order.
        manager.getProduct("coins_500");
        awaitCallback("paidCancel:");
        waitFor(() -> orderCancelled("coins_500"));

        // From here each flow is paid: the store answers OK and owns the new purchase.
        PlayStore.setPaying(true);
        manager.getProduct("coins_100");
        awaitCallback("paidSuccess:coins_100");
        assertTrue(PlayStore.owned(BillingClient.ProductType.INAPP).isEmpty());
        assertFalse(orderCancelled("coins_100"));

        // unknown_id is not listed in the store, so the test expects paidError with that id.
        manager.getProduct("unknown_id");
        awaitCallback("paidError:unknown_id");
    }

    @Test
    public void subscribingAcknowledgesVerifiesAndMakesSubsAvailable() throws Exception {
        init();
        PlayStore.setPaying(true);
        manager.doSub("vip_monthly");
        awaitCallback("paidSuccess:vip_monthly");
        awaitCallback("subsAvailable:true");
        // Paid subscriptions stay owned, so the one just bought is at index 0; its purchaseTime
        // must come back as the startTime callback.
        Purchase sub = PlayStore.owned(BillingClient.ProductType.SUBS).get(0);
        assertTrue(sub.isAcknowledged());
        assertTrue(callbacks.contains("startTime:" + new JSONObject(sub.getOriginalJson()).getLong("purchaseTime")));
        assertTrue(manager.subsAvailable());
    }

    @Test
    public void subscriptionStatusRefresh() throws Exception {
        init();
        assertFalse(manager.subsAvailable());
        ownedOrder("s1", "vip_monthly", BillingClient.ProductType.SUBS);
        callbacks.clear();
        // The store now owns a vip_monthly subscription that init never saw; subsAvailable:true
        // must be reported before this call returns, and the paidSuccess may come later.
        manager.backAndGetSubStatus();
        assertTrue(callbacks.contains("subsAvailable:true"));
        assertTrue(manager.subsAvailable());
        awaitCallback("paidSuccess:vip_monthly");
    }

    @Test
    public void verifyAnswersOtherThan200() throws Exception {
        // This purchase has no order on the server, so the test expects paidError for coins_100.
        PlayStore.own("coins_100", BillingClient.ProductType.INAPP, "u1", "never_created");
        ownedOrder("cancelled", "coins_500", BillingClient.ProductType.INAPP);
        callServer("action=cancel&order_id=cancelled");
        // The server has already verified this order before init, so it must add no paid callback.
        Purchase verified = ownedOrder("verified", "coins_500", BillingClient.ProductType.INAPP);
        callServer("action=verify&order_id=verified&product_id=coins_500&token=" + verified.getPurchaseToken());
        init();
        awaitCallback("paidError:coins_100");
        awaitCallback("paidCancel:");
        // After half a second the count must still be 2, the paidError and the paidCancel, so the
        // verified order added none.
        Thread.sleep(500);
        assertEquals(2, callbacks.stream().filter(c -> c.startsWith("paid")).count());
    }

    @Test
    public void itemAlreadyOwnedCancelsTheNewOrderAndRestoresTheOldOne() throws Exception {
        // init runs before the purchase is owned, so only getProduct meets it; the store answers
        // ITEM_ALREADY_OWNED because it finds an owned coins_100.
        init();
        ownedOrder("o1", "coins_100", BillingClient.ProductType.INAPP);
        manager.getProduct("coins_100");
        awaitCallback("paidCancel:");
        awaitCallback("paidSuccess:coins_100");
        waitFor(() -> orderCancelled("coins_100"));
        assertFalse(server.orders.get("o1").cancelled);
        assertTrue(PlayStore.owned(BillingClient.ProductType.INAPP).isEmpty());
    }
}
