/*
 * Passes each SDK result, as a method name and a data string, to the one receiver the game
 * registered. A later register replaces the earlier receiver, and while none is registered a
 * result is only written to the log.
 */
package com.adjust.android.sdk.callback;

import android.util.Log;

/**
 * Hands the SDK's results to the game, through the one receiver that the game registers.
 */
public class AdjustCallbackManager {
    private static final String TAG = "AdjustCallbackManager";
    private static AdjustCallbackManager instance;
    /**
     * volatile, so a receiver registered on one thread is seen by callbacks made on another.
     */
    private volatile Receiver receiver;

    public interface Receiver {
        void onCallback(String method, String data);
    }

    public static synchronized AdjustCallbackManager getInstance() {
        if(instance == null) {
            instance = new AdjustCallbackManager();
        }
        return instance;
    }

    public void register(Receiver receiver) {
        this.receiver = receiver;
    }

    public void callbackToGame(String method, String data) {
        // Read once, so the null check and the call use the same receiver even if register runs in
        // between.
        Receiver current = receiver;
        if(current == null) {
            Log.i(TAG, "callbackToGame " + method + ": " + data);
        } else {
            current.onCallback(method, data);
        }
    }
}
