/*
 * Builds Retrofit OkClient instances over OkHttp, all with the same setup. Each client uses
 * HTTP/1.1 only, equal connect and read timeouts, a version interceptor, an optional Stetho
 * network interceptor and certificate pinning. Pins sit in a static host-to-hash table filled once
 * when the class loads. Each new client looks up the host of the stored server URL and installs a
 * pinner only when that host has entries.
 */
package com.lannomex.android.bormdm.app.crypto;

import android.content.Context;

import com.lannomex.android.bormdm.app.EnvironmentInfo;
import com.lannomex.android.bormdm.app.Util;
import com.facebook.stetho.okhttp.StethoInterceptor;
import com.squareup.okhttp.CertificatePinner;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import enrollment.VersionInterceptor;

import retrofit.client.OkClient;

/**
 * Common OkClient factory class
 */
public class OkClientFactory {
    /**
     * Keyed by bare host name and shared by every instance. Only the static initializer writes to
     * it.
     */
    private static final HashMap<String, List<String>> pinnedCertificates = new HashMap<>();

    private final Context context;

    static {
        //public keys to use
        addPin("mdm.server.example", "sha1/kZlGCk3rDu2lxoFF5LxmowP3yHc=");
    }

    /**
     * Replaces any earlier list for the same host, so calling it twice for one host keeps only the
     * second pin.
     */
    private static void addPin(String serverHost, String publicKeySha1) {
        List<String> pins = new ArrayList<>();
        pins.add(publicKeySha1);
        pinnedCertificates.put(serverHost, pins);
    }

    public OkClientFactory(Context context) {
        this.context = context;
    }

    /**
     * Adds pins only for the entry whose key equals the current host. When none matches, no pinner
     * is set on the client.
     */
    private void applyPins(OkHttpClient okHttpClient) {
        boolean havePins = false;
        CertificatePinner.Builder certBuilder = new CertificatePinner.Builder();
        for (Map.Entry<String, List<String>> entry : pinnedCertificates.entrySet()) {
            if (entry.getKey().equals(getHost())) {
                for (String pin : entry.getValue()) {
                    certBuilder.add(entry.getKey(), pin);
                    havePins = true;
                }
            }
        }
        if (havePins) {
            okHttpClient.setCertificatePinner(certBuilder.build());
        }
    }

    private String getHost() {
        String serverUrl = Util.getServerUrl(context);
        return serverUrl != null ? serverUrl.replace("http://", "").replace("https://", "") : "";
    }

    /**
     * Creates the OkClient.
     *
     * @param timeoutSeconds
     *            read and connect timeout
     * @return A Retrofit OkHttp client.  If Stetho is enabled, the returned client will allow
     *         inspection of network traffic via Stetho.
     */
    public OkClient createClient(int timeoutSeconds) {
        OkHttpClient client = new OkHttpClient();
        client.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        // Stetho network inspection is added only when EnvironmentInfo reports it enabled.
        if (new EnvironmentInfo().isEnabled()) {
            client.networkInterceptors().add(new StethoInterceptor());
        }
        client.setConnectTimeout(timeoutSeconds, TimeUnit.SECONDS);
        client.setReadTimeout(timeoutSeconds, TimeUnit.SECONDS);
        // Added as an application interceptor, so it runs once per call rather than once per
        // network hop.
        client.interceptors().add(new VersionInterceptor(context));
        applyPins(client);
        return new OkClient(client);
    }

    /**
     * Uses the same configuration as createClient, built as a separate client instance.
     */
    public OkClient createBackupClient(int timeoutSeconds) {
        OkHttpClient backup = new OkHttpClient();
        backup.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        if (new EnvironmentInfo().isEnabled()) {
            backup.networkInterceptors().add(new StethoInterceptor());
        }
        backup.setConnectTimeout(timeoutSeconds, TimeUnit.SECONDS);
        backup.setReadTimeout(timeoutSeconds, TimeUnit.SECONDS);
        backup.interceptors().add(new VersionInterceptor(context));
        applyPins(backup);
        return new OkClient(backup);
    }

    public OkClient createDefaultClient() {
        // Uses 30 seconds for both the connect and read timeouts.
        return createClient(30);
    }

}
