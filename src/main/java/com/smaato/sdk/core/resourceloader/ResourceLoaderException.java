package com.smaato.sdk.core.resourceloader;

import androidx.annotation.NonNull;

/**
 * Why a resource could not be loaded; the network layer's exception is its cause.
 */
public class ResourceLoaderException extends Exception {
    public enum Kind {
        /** The resource could not be reached. */
        UNREACHABLE,
        /** The server answered with an error status. */
        ERROR_STATUS
    }

    public final Kind kind;

    public ResourceLoaderException(@NonNull Kind kind, @NonNull Throwable cause) {
        // E.g. "ERROR_STATUS: HTTP status 404"; for a connection failure the cause's message is
        // the IOException's toString(), as Throwable(cause) builds it.
        super(kind + ": " + cause.getMessage(), cause);
        this.kind = kind;
    }
}
