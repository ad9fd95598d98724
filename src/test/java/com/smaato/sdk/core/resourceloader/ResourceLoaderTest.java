/*
 * Checks ResourceLoader end to end against a JDK HttpServer on a free loopback port. A 200 body
 * must arrive byte for byte. A 404 for an unknown path and a refused connection must reach the
 * listener as ERROR_STATUS and UNREACHABLE, and the test expects both urls to appear in the log
 * under the RESOURCE_LOADER tag.
 */
package com.smaato.sdk.core.resourceloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ResourceLoaderTest {
    /**
     * Holds a zero byte, 0xff and a newline, so the comparison fails if the bytes are decoded as
     * text or split into lines on the way.
     */
    private static final byte[] BODY = {0, (byte) 0xff, 'a', '\n'};
    /**
     * The listener runs on the network task's thread, so results cross to the test thread through
     * this queue.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which the base url then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/resource", exchange -> {
            // The fixed length is 4 bytes, as BODY holds; only /resource has a handler, so other
            // paths get the server's 404.
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Object load(String url) throws InterruptedException {
        new ResourceLoader().loadResource(url, new ResourceLoader.Listener() {
            @Override
            public void onResourceLoaded(Object result) {
                results.add(result);
            }

            @Override
            public void onFailure(ResourceLoaderException error) {
                results.add(error);
            }
        });
        // Gives null when nothing arrives within 10 seconds, and the caller's assertion then
        // fails.
        return results.poll(10, TimeUnit.SECONDS);
    }

    private static boolean logged(String url) {
        // ShadowLog records android.util.Log calls, and Logger tags them with the domain's name.
        return ShadowLog.getLogsForTag("RESOURCE_LOADER").stream().anyMatch(log -> log.msg.contains(url));
    }

    @Test
    public void loadingHandsTheBodyOverUnchanged() throws Exception {
        assertArrayEquals(BODY, (byte[]) load(base + "/resource"));
    }

    @Test
    public void failuresReachTheListenerAsTheirLoaderErrorAndAreLogged() throws Exception {
        String missing = base + "/missing";
        assertEquals(ResourceLoaderException.Kind.ERROR_STATUS, ((ResourceLoaderException) load(missing)).kind);
        assertTrue(logged(missing));

        // Relies on nothing listening on port 1, so the connection is refused and the IOException
        // maps to UNREACHABLE.
        String refused = "http://127.0.0.1:1/resource";
        assertEquals(ResourceLoaderException.Kind.UNREACHABLE, ((ResourceLoaderException) load(refused)).kind);
        assertTrue(logged(refused));
    }
}
