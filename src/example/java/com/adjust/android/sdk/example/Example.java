/*
 * Plays a game's session against the SDK under Robolectric. It starts a local payment server and
 * starts analytics pointed at it, then registers a receiver that prints every SDK callback. It
 * then calls GooglePayManager's init, product and subscription methods in a game's order, and
 * finally loads one url through ResourceLoader. settle() runs after the steps whose answers come
 * back later, on the main looper or on another thread, and the server is stopped last.
 */
package com.adjust.android.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.adjust.android.sdk.callback.AdjustCallbackManager;
import com.adjust.android.sdk.pay.GooglePayManager;
import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.smaato.sdk.core.resourceloader.ResourceLoader;
import com.smaato.sdk.core.resourceloader.ResourceLoaderException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import paymentserver.PaymentServer;

/**
 * The game's part: a game's activity calls the SDK and prints what comes back. The settings of
 * src/test/resources point the SDK at the payment server stand-in on 127.0.0.1:18765.
 * Run with: mvn -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void play() throws Exception {
        PaymentServer server = new PaymentServer(18765);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SensorsDataAPI.startWithConfigOptions(activity, new SAConfigOptions("http://127.0.0.1:18765/sa"));
        // Registered before init so that init's callbacks are printed; with no receiver
        // AdjustCallbackManager would only log them, and a later register would replace this one.
        AdjustCallbackManager.getInstance().register((method, data) -> System.out.println("callback " + method + ": " + data));
        GooglePayManager pay = GooglePayManager.getInstance();

        System.out.println("init");
        pay.init(activity);
        settle();
        System.out.println("getProducts");
        pay.getProducts();
        System.out.println("getProduct coins_100");
        pay.getProduct("coins_100");
        settle();
        System.out.println("getProduct no_such_product");
        pay.getProduct("no_such_product");
        System.out.println("doSub vip_monthly");
        pay.doSub("vip_monthly");
        settle();
        System.out.println("backAndGetSubStatus");
        pay.backAndGetSubStatus();
        System.out.println("subsAvailable: " + pay.subsAvailable());

        String url = "http://127.0.0.1:18765/2016-08-15/proxy/?action=verify&order_id=none";
        // The listener runs on the network task's own thread, not the main looper, so only the
        // sleeps in settle() below give it time to print before the server stops.
        new ResourceLoader().loadResource(url, new ResourceLoader.Listener() {
            @Override
            public void onResourceLoaded(Object result) {
                System.out.println("loaded " + url + ": " + ((byte[]) result).length + " bytes");
            }

            @Override
            public void onFailure(ResourceLoaderException error) {
                // The message has the form "KIND: cause", for example "ERROR_STATUS: HTTP status
                // 404" for a 404 answer.
                System.out.println("failed to load " + url + ": " + error.getMessage());
            }
        });
        settle();
        server.stop();
    }

    /** Lets the store's answers on the main looper and the SDK's server calls finish. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of idling and 50 ms sleeps wait about one second in all, whether or not
        // any answer has come.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
