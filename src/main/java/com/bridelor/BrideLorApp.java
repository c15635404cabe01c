/*
 * Holds process-wide networking and analytics objects. getClient gives out one OkHttp client per
 * account, builds it on first request from the proxy settings in the "prefs" file, and caches it
 * in a static map. getDefaultTracker lazily creates a single analytics tracker. Both methods are
 * synchronized, so two first calls that race still build only one object.
 */
package com.bridelor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.HashMap;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class BrideLorApp extends Application {

    /**
     * Keyed by account, and an entry is never replaced, so proxy settings changed after a client
     * is built don't reach that account's client.
     */
    private static final HashMap<String, OkHttpClient> sClients = new HashMap<>();

    private Tracker mTracker;

    // One client per account, built once; goes through the HTTP proxy of the settings when it is on.
    public static synchronized OkHttpClient getClient(Context context, String account) {
        OkHttpClient client = sClients.get(account);
        if (client == null) {
            SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            String port = prefs.getString("proxy_port", "");
            // The proxy applies only when "proxycon" is 1 and a port is stored. The port string
            // goes through Integer.parseInt, so it must hold digits.
            if (prefs.getInt("proxycon", 0) == 1 && !port.isEmpty()) {
                builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(prefs.getString("proxy_ip", ""), Integer.parseInt(port))));
                final String user = prefs.getString("proxy_user", "");
                final String pass = prefs.getString("proxy_pass", "");
                if (!user.isEmpty()) {
                    // OkHttp calls this when the proxy answers 407, and the request is retried
                    // with basic credentials taken from the settings.
                    builder.proxyAuthenticator(new Authenticator() {
                        @Override
                        public Request authenticate(Route route, Response response) {
                            return response.request().newBuilder().header("Proxy-Authorization", Credentials.basic(user, pass)).build();
                        }
                    });
                }
            }
            client = builder.build();
            sClients.put(account, client);
        }
        return client;
    }

    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-1");
        }
        return mTracker;
    }
}
