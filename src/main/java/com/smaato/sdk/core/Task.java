package com.smaato.sdk.core;

import androidx.annotation.NonNull;

/**
 * A piece of work that reports its result, or its error, to a listener once started.
 */
public interface Task {
    void start();

    /**
     * NetworkTask calls exactly one of these per start, from its own thread.
     */
    interface Listener {
        void onSuccess(@NonNull Task task, @NonNull Object result);

        void onFailure(@NonNull Task task, @NonNull Object error);
    }
}
