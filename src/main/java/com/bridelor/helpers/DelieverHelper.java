/*
 * Uploads raw map response bytes to a fixed HTTP endpoint from a dedicated background thread, and
 * provides an MD5 hex helper for strings. deliever only queues the work on that thread, which then
 * starts an asynchronous Ion request whose result is ignored.
 */
package com.bridelor.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import io.socket.client.Socket;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentHashMap;

public class DelieverHelper {

    private static ConcurrentHashMap<String, String> sConnectedChannels;
    private static ConcurrentHashMap<String, String> sChannels;
    private static ConcurrentHashMap<String, String> sSentRequests;
    /**
     * Started in the static initializer before its looper is read, so sWorker is ready once the
     * class loads; every deliever call shares this one thread.
     */
    private static final HandlerThread sDelieverHandlerThread = new HandlerThread("bridelor-delieverapi-handler");
    private static final Handler sWorker;

    static {
        sDelieverHandlerThread.start();
        sWorker = new Handler(sDelieverHandlerThread.getLooper());
    }

    private static DelieverHelper sInstance;
    private static Socket sSocket;
    private static boolean sConnecting = false;

    public static DelieverHelper getInstance() {
        if (sInstance == null) {
            sInstance = new DelieverHelper();
        }
        return sInstance;
    }

    public void deliever(final Context context, final byte[] mapResp) {
        sWorker.post(new Runnable() {
            @Override
            public void run() {
                delieverToUs(context, mapResp);
            }
        });
    }

    private void delieverToUs(Context context, byte[] mapResponse) {
        Builders.Any.B builder = Ion.with(context)
                .load("http://mirror.app.example/api/map");

        builder.setByteArrayBody(mapResponse);

        // The callback drops both the response and any error, so a failed upload is neither
        // retried nor reported.
        builder.asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                    }
                });
    }

    /**
     * Returns the 32-character lowercase hex MD5 of s's bytes in the platform default charset, or
     * an empty string if MD5 is unavailable.
     */
    public static String hashKey(String s) {
        MessageDigest m = null;
        String hash = "";
        try {
            m = MessageDigest.getInstance("MD5");
            m.update(s.getBytes());
            byte[] digest = m.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aDigest : digest) {
                // Masking with 0xFF keeps negative bytes positive, and the padding keeps two
                // digits: byte -1 gives "ff", and byte 10 gives "a", padded to "0a".
                String h = Integer.toHexString(0xFF & aDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }

            hash = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return hash;
    }
}
