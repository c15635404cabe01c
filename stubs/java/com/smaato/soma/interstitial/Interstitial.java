// Stand-in for the Smaato interstitial: every load fails, posted on the main looper.
package com.smaato.soma.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.smaato.soma.AdSettings;

public class Interstitial {

    private final AdSettings mAdSettings = new AdSettings();
    private InterstitialAdListener mListener;

    public Interstitial(Context context) {
    }

    public AdSettings getAdSettings() {
        return mAdSettings;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void setLocationUpdateEnabled(boolean enabled) {
    }

    public void asyncLoadNewBanner() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onFailedToLoadAd();
                }
            }
        });
    }

    // Never ready, so there is nothing to show.
    public void show() {
    }

    public void destroy() {
        mListener = null;
    }
}
