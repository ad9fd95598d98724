/*
 * Bridges a Task's callbacks to a ResourceLoader.Listener: a success result is passed straight
 * through, while a failure is logged with the url through the resource loader's logger and then
 * mapped before being reported.
 */
package com.smaato.sdk.core.resourceloader;

import androidx.annotation.NonNull;

import com.smaato.sdk.core.Task;
import com.smaato.sdk.core.log.LogDomain;
import com.smaato.sdk.core.network.execution.NetworkLayerException;

class ResourceLoaderTaskListener implements Task.Listener {
    final ResourceLoader resourceLoader;
    final String url;
    final ResourceLoader.Listener listener;

    ResourceLoaderTaskListener(ResourceLoader resourceLoader, ResourceLoader.Listener listener, String url) {
        this.resourceLoader = resourceLoader;
        this.listener = listener;
        this.url = url;
    }

    @Override
    public void onFailure(@NonNull Task task, @NonNull Object error) {
        // The error is cast to NetworkLayerException, so any other error type throws
        // ClassCastException here.
        onLoadFailure(task, (NetworkLayerException)error);
    }

    @Override
    public void onSuccess(@NonNull Task task, @NonNull Object result) {
        listener.onResourceLoaded(result);
    }

    public void onLoadFailure(@NonNull Task task, @NonNull NetworkLayerException error) {
        this.resourceLoader.logger.error(LogDomain.RESOURCE_LOADER, "Failed to load resource at url: %s with error: %s", this.url, error);
        // The listener receives the mapped error, not the raw network exception.
        this.listener.onFailure(ResourceLoaderErrorMapper.map(error));
    }
}
