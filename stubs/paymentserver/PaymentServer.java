package paymentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the payment server that GooglePayManager creates, cancels and verifies orders on.
 * It answers every path under /2016-08-15/proxy/ by the action parameter, on 127.0.0.1.
 * Start it alone with: java -cp target/classes paymentserver.PaymentServer PORT
 */
public class PaymentServer {
    public static class Order {
        public final String uid;
        public final String productId;
        public final String type;
        public volatile boolean cancelled;

        Order(String uid, String productId, String type) {
            this.uid = uid;
            this.productId = productId;
            this.type = type;
        }
    }

    /** The orders created, by order id. */
    public final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final Set<String> verifiedTokens = ConcurrentHashMap.newKeySet();
    private final HttpServer http;

    public PaymentServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/2016-08-15/proxy/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        String orderId = String.valueOf(query.get("order_id"));
        String productId = query.get("product_id");
        Order order = orders.get(orderId);
        int code;
        switch (String.valueOf(query.get("action"))) {
            case "create":
                orders.put(orderId, new Order(query.get("uid"), productId, query.get("type")));
                code = 200;
                break;
            case "cancel":
                code = order == null ? 404 : 200;
                if (order != null) {
                    order.cancelled = true;
                }
                break;
            case "verify":
                if (order == null || !order.productId.equals(productId)) {
                    code = 404;
                } else if (order.cancelled) {
                    code = 201;
                } else if (!verifiedTokens.add(String.valueOf(query.get("token")))) {
                    code = 204;
                } else {
                    code = 200;
                }
                break;
            default:
                code = 400;
        }
        byte[] body = String.format("{\"code\": %d, \"product\": \"%s\"}", code, productId)
                .getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        new PaymentServer(port);
        System.out.println("Payment server stand-in on http://127.0.0.1:" + port + "/2016-08-15/proxy/");
    }
}
