// Stand-in for the Smaato banner: every load reports an ERROR banner, posted on the main looper.
package com.smaato.soma;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.smaato.soma.bannerutilities.constant.BannerStatus;
import com.smaato.soma.exception.AdReceiveFailed;

import java.util.ArrayList;

public class BannerView extends RelativeLayout {

    private final AdSettings mAdSettings = new AdSettings();
    private final ArrayList<AdListenerInterface> mListeners = new ArrayList<>();

    public BannerView(Context context) {
        super(context);
    }

    public AdSettings getAdSettings() {
        return mAdSettings;
    }

    public void setAutoReloadEnabled(boolean enabled) {
    }

    public void setAutoReloadFrequency(int frequency) {
    }

    public void setLocationUpdateEnabled(boolean enabled) {
    }

    public void addAdListener(AdListenerInterface listener) {
        mListeners.add(listener);
    }

    /**
     * Unlike the Smaato SDK, never requests an ad: each call posts to the main looper one ERROR
     * banner for every listener, with a null downloader.
     */
    public void asyncLoadNewBanner() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ReceivedBannerInterface noAd = new ReceivedBannerInterface() {
                    @Override
                    public BannerStatus getStatus() {
                        return BannerStatus.ERROR;
                    }
                };
                for (AdListenerInterface listener : new ArrayList<>(mListeners)) {
                    try {
                        listener.onReceiveAd(null, noAd);
                    } catch (AdReceiveFailed e) {
                    }
                }
            }
        });
    }

    public void destroy() {
        mListeners.clear();
    }
}
