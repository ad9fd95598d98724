/*
 * Holds the SDK's settings, which getConfig() parses with Gson from the classpath resource
 * adjust_config.json on its first call and then keeps for the process. They are the product and
 * subscription ids of GooglePayModel and the payment server's url.
 */
package com.adjust.android.sdk.model;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The SDK's settings, read once from adjust_config.json on the classpath.
 */
public class ConfigBean {
    private static ConfigBean config;
    private GooglePayModel googlePayModel;
    /**
     * Kept when the JSON has no payServer key, because Gson builds the object through the implicit
     * no-argument constructor, which runs this initializer.
     */
    private String payServer = "https://payment-service.example";

    public static class GooglePayModel {
        private String[] productIDs;
        private String[] subIDs;

        public String[] getProductIDs() {
            return productIDs;
        }

        public String[] getSubIDs() {
            return subIDs;
        }
    }

    public static synchronized ConfigBean getConfig() {
        if(config == null) {
            try (Reader reader = new InputStreamReader(
                    ConfigBean.class.getResourceAsStream("/adjust_config.json"), StandardCharsets.UTF_8)) {
                config = new Gson().fromJson(reader, ConfigBean.class);
            } catch (Exception e) {
                throw new IllegalStateException("adjust_config.json can't be read", e);
            }
        }
        return config;
    }

    public GooglePayModel getGooglePayModel() {
        return googlePayModel;
    }

    public String getPayServer() {
        return payServer;
    }
}
