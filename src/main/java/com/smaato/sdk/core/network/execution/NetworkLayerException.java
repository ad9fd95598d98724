package com.smaato.sdk.core.network.execution;

/**
 * What a network task fails with: a connection that failed (its cause is kept), or an HTTP error
 * status that the server answered.
 */
public class NetworkLayerException extends Exception {
    /** The HTTP status that the server answered, or NO_STATUS when no answer came. */
    public static final int NO_STATUS = -1;
    public final int statusCode;

    public NetworkLayerException(Throwable cause) {
        super(cause);
        // NO_STATUS is what ResourceLoaderErrorMapper reads as unreachable.
        this.statusCode = NO_STATUS;
    }

    public NetworkLayerException(int statusCode) {
        // No cause here; the message reads e.g. "HTTP status 404".
        super("HTTP status " + statusCode);
        this.statusCode = statusCode;
    }
}
