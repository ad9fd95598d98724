/*
 * Fetches a url with a GET on a new thread for each start() and reports to the listener on that
 * thread. A status below 400 gives the body's bytes. A status of 400 or above gives a
 * NetworkLayerException carrying that status. An IOException, such as a malformed url, a refused
 * connection or a timeout, gives one that wraps it with NO_STATUS.
 */
package com.smaato.sdk.core.network.execution;

import androidx.annotation.NonNull;

import com.smaato.sdk.core.Task;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs a url off the main thread and reports the body's bytes, or a NetworkLayerException.
 */
public class NetworkTask implements Task {
    private static final int TIMEOUT_MILLIS = 10000;
    private final String url;
    private final Task.Listener listener;

    public NetworkTask(@NonNull String url, @NonNull Task.Listener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void start() {
        // Each call starts its own thread, so calling start() twice fetches and reports twice.
        new Thread(this::run).start();
    }

    private void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The request is sent here; the 10000 ms connect and read limits surface as
            // IOException from this call or from reading the body.
            int status = connection.getResponseCode();
            // For example, a 404 fails with statusCode 404 and its body is never read, while a 200
            // goes on to read the body.
            if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                listener.onFailure(this, new NetworkLayerException(status));
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(body);
            }
            listener.onSuccess(this, body.toByteArray());
        } catch (IOException e) {
            listener.onFailure(this, new NetworkLayerException(e));
        } finally {
            // Runs after the listener has returned, on every path, including a failure before the
            // connection existed, when connection is still null.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
