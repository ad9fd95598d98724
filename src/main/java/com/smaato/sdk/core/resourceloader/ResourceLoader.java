package com.smaato.sdk.core.resourceloader;

import androidx.annotation.NonNull;

import com.smaato.sdk.core.log.Logger;
import com.smaato.sdk.core.network.execution.NetworkTask;

/**
 * Loads a resource from a url and hands its bytes, or a ResourceLoaderException, to a listener.
 * The listener is called on the network task's thread.
 */
public class ResourceLoader {
    final Logger logger = new Logger();

    public interface Listener {
        void onResourceLoaded(@NonNull Object result);

        void onFailure(@NonNull ResourceLoaderException error);
    }

    public void loadResource(@NonNull String url, @NonNull Listener listener) {
        // Returns before anything is loaded; each call makes its own request on its own thread.
        new NetworkTask(url, new ResourceLoaderTaskListener(this, listener, url)).start();
    }
}
