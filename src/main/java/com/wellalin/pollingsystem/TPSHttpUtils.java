/*
 * Opens plain URL connections for device traffic and hands out one static HttpUtils instance, so
 * every caller of getHttpUtils shares the same object. Instances come only from newTPSHttpUtils,
 * and useTheProxyForDeviceConnections always answers false.
 */
package com.wellalin.pollingsystem;

import com.vaultagemedia.io.HttpUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class TPSHttpUtils {

    private TPSHttpUtils() {
    }

    public static TPSHttpUtils newTPSHttpUtils() {
        return new TPSHttpUtils();
    }

    public boolean useTheProxyForDeviceConnections() {
        return false;
    }

    public HttpURLConnection openConnection(String address) throws IOException {
        URL url = new URL(address);
        return (HttpURLConnection) url.openConnection();
    }

    private static HttpUtils httpUtils = new HttpUtils();

    public static HttpUtils getHttpUtils() {
        return httpUtils;
    }

}
