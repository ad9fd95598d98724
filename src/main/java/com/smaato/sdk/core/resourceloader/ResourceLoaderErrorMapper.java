/*
 * Picks the loader's error kind from a network failure: NO_STATUS, meaning the connection itself
 * failed, gives UNREACHABLE, and any HTTP status gives ERROR_STATUS. The network exception is kept
 * as the cause.
 */
package com.smaato.sdk.core.resourceloader;

import androidx.annotation.NonNull;

import com.smaato.sdk.core.network.execution.NetworkLayerException;

/**
 * Maps the network layer's failures to the loader's own errors.
 */
final class ResourceLoaderErrorMapper {
    private ResourceLoaderErrorMapper() {
    }

    @NonNull
    static ResourceLoaderException map(@NonNull NetworkLayerException error) {
        ResourceLoaderException.Kind kind = error.statusCode == NetworkLayerException.NO_STATUS
                ? ResourceLoaderException.Kind.UNREACHABLE
                : ResourceLoaderException.Kind.ERROR_STATUS;
        return new ResourceLoaderException(kind, error);
    }
}
