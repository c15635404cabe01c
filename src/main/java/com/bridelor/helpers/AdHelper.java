/*
 * Fills ad containers with banners and shows full-screen interstitials from two ad SDKs, Smaato
 * and StartApp. It picks a provider at random and falls back to the other when one fails. Both
 * loadBanner and loadInterstitial post their work onto the target view's queue and then build the
 * chosen provider's ad. Each failure callback adds the failed provider to a copied exclusion list,
 * asks getProviders for what remains and calls the same load method again, stopping when nothing
 * is left. Smaato banners are remembered per container id and the Smaato interstitial in a field,
 * so a later load or onDestroy can release them.
 */
package com.bridelor.helpers;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bridelor.R;
import com.bridelor.Utils;
import com.bridelor.activities.BrideLorBaseActivity;
import com.smaato.soma.AdDimension;
import com.smaato.soma.AdDownloaderInterface;
import com.smaato.soma.AdListenerInterface;
import com.smaato.soma.BannerView;
import com.smaato.soma.ReceivedBannerInterface;
import com.smaato.soma.bannerutilities.constant.BannerStatus;
import com.smaato.soma.exception.AdReceiveFailed;
import com.smaato.soma.interstitial.Interstitial;
import com.smaato.soma.interstitial.InterstitialAdListener;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdDisplayListener;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.banner.Banner;
import com.startapp.android.publish.banner.BannerListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

public class AdHelper {

    // Smaato publisher and ad space ids
    private static final long SMAATO_PUBLISHER_ID = 0L;
    /**
     * loadBanner chooses one of these banner ad spaces from the container's view id; the
     * interstitial space is used only by loadInterstitial.
     */
    private static final long SMAATO_ADSPACE_MAIN = 0L;
    private static final long SMAATO_ADSPACE_LIST = 0L;
    private static final long SMAATO_ADSPACE_ENCOUNTER = 0L;
    private static final long SMAATO_ADSPACE_SETTINGS = 0L;
    private static final long SMAATO_ADSPACE_INTERSTITIAL = 0L;

    /**
     * Used to construct every ad view and interstitial this helper creates.
     */
    private Context mContext;

    /**
     * Keyed by container view id, with at most one Smaato banner per id. The next loadBanner into
     * that container replaces and destroys it, and onDestroy destroys them all. Containers with
     * the same id, including ones with no id set, share an entry.
     */
    private LinkedHashMap<Integer, BannerView> mSmaatoBanners = new LinkedHashMap<>();
    /**
     * Only the latest Smaato interstitial is kept, because a new Smaato attempt destroys the
     * previous one first.
     */
    private Interstitial mSmaatoInterstitial;
    /**
     * Reassigned on each StartApp attempt; the load callback shows the ad through this field.
     */
    private StartAppAd mStartappInterstitial;

    public AdHelper(Context context) {
        mContext = context;
    }

    public void loadBanner(final ViewGroup injection) {
        // Starts with both providers in shuffled order and no exclusions.
        loadBanner(injection, getProviders(null), null);
    }

    /**
     * providers must be non-empty, because the random index is taken from its length and an empty
     * array would throw when indexed. exclusions lists the providers already tried for this
     * container and is null on the first call.
     */
    public void loadBanner(final ViewGroup injection, final PROVIDER[] providers, final ArrayList<PROVIDER> exclusions) {
        // Posting runs the body on the view's UI thread, so view changes stay on that thread even
        // when a fallback is started from an SDK callback.
        injection.post(new Runnable() {
            @Override
            public void run() {
                // Clearing first means a fallback replaces the failed banner instead of stacking a
                // second one beside it.
                injection.removeAllViews();
                // A Smaato banner this container showed before is destroyed, so it stops reloading
                BannerView previous = mSmaatoBanners.remove(injection.getId());
                if (previous != null) {
                    previous.destroy();
                }

                // Picks uniformly: with two providers, Math.random() = 0.7 gives (int) 1.4 = 1,
                // the second entry.
                final PROVIDER p = providers[(int) (Math.random() * providers.length)];

                switch (p) {
                    case STARTAPP: {
                        Banner startAppBanner = new Banner(mContext);

                        FrameLayout.LayoutParams bannerParameters =
                                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                        bannerParameters.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

                        startAppBanner.setBannerListener(new BannerListener() {
                            @Override
                            public void onReceiveAd(View view) {
                            }

                            @Override
                            public void onFailedToReceiveAd(View view) {
                                // Copies the exclusions instead of adding to the caller's list, so
                                // each retry carries its own history. If StartApp fails with no
                                // prior exclusions, exc is [STARTAPP], getProviders returns
                                // [SMAATO] and Smaato is tried next. Once both are excluded, the
                                // array is empty and the container is left blank.
                                ArrayList<PROVIDER> exc = new ArrayList<>();
                                if (exclusions != null) {
                                    exc.addAll(exclusions);
                                }
                                exc.add(PROVIDER.STARTAPP);
                                PROVIDER[] newProviders = getProviders(exc);

                                if (newProviders.length > 0) {
                                    loadBanner(injection, newProviders, exc);
                                }
                            }

                            @Override
                            public void onClick(View view) {
                            }
                        });
                        injection.addView(startAppBanner, bannerParameters);
                        break;
                    }
                    case SMAATO: {
                        BannerView bannerView = new BannerView(mContext);

                        long adSpaceId;
                        // The Smaato ad space follows the container's view id; any container not
                        // listed uses the main ad space.
                        switch (injection.getId()) {
                            case R.id.adview:
                                adSpaceId = SMAATO_ADSPACE_MAIN;
                                break;
                            case R.id.ilp_adview:
                                adSpaceId = SMAATO_ADSPACE_LIST;
                                break;
                            case R.id.encounter_adview:
                                adSpaceId = SMAATO_ADSPACE_ENCOUNTER;
                                break;
                            case R.id.settings_adview:
                                adSpaceId = SMAATO_ADSPACE_SETTINGS;
                                break;
                            default:
                                adSpaceId = SMAATO_ADSPACE_MAIN;
                                break;
                        }

                        bannerView.getAdSettings().setPublisherId(SMAATO_PUBLISHER_ID);
                        bannerView.getAdSettings().setAdspaceId(adSpaceId);

                        // The banner reloads every 30000 ms (30 seconds) until destroyed, which is
                        // why an earlier banner in the same container must be destroyed above.
                        bannerView.setAutoReloadEnabled(true);
                        bannerView.setAutoReloadFrequency(30000);
                        bannerView.asyncLoadNewBanner();
                        bannerView.setLocationUpdateEnabled(true);
                        bannerView.getAdSettings().setAdDimension(AdDimension.DEFAULT);

                        bannerView.setGravity(Gravity.CENTER);
                        bannerView.addAdListener(new AdListenerInterface() {
                            @Override
                            public void onReceiveAd(AdDownloaderInterface adDownloaderInterface, ReceivedBannerInterface banner) throws AdReceiveFailed {
                                // Only an ERROR status starts a fallback. Because auto reload
                                // keeps delivering banners, a later error also falls back, and
                                // that new loadBanner destroys this banner through the map.
                                if (banner.getStatus() == BannerStatus.ERROR) {
                                    ArrayList<PROVIDER> exc = new ArrayList<>();
                                    if (exclusions != null) {
                                        exc.addAll(exclusions);
                                    }
                                    exc.add(PROVIDER.SMAATO);
                                    PROVIDER[] newProviders = getProviders(exc);

                                    if (newProviders.length > 0) {
                                        loadBanner(injection, newProviders, exc);
                                    }
                                }
                            }
                        });
                        // Registered under the container id, so the next loadBanner for this
                        // container or onDestroy can destroy it.
                        mSmaatoBanners.put(injection.getId(), bannerView);
                        // Width wraps the content, while height is fixed at Utils.dpToPx(50).
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Utils.dpToPx(50));
                        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                        injection.addView(bannerView, layoutParams);
                        break;
                    }
                }
            }
        });
    }

    public void loadInterstitial(View postview) {
        // With no close callback, nothing is notified when the ad closes or when every provider
        // fails.
        loadInterstitial(postview, null, getProviders(null), null);
    }

    public void loadInterstitial(View postView, OnInterstitialClosed onInterstitialClosed) {
        loadInterstitial(postView, onInterstitialClosed, getProviders(null), null);
    }

    /**
     * Does nothing when postView is null; otherwise the attempt is queued on postView.
     * onInterstitialClosed, when given, is called when the ad is hidden or closing, and also when
     * every provider has failed. As in loadBanner, providers must be non-empty.
     */
    public void loadInterstitial(final View postView, final OnInterstitialClosed onInterstitialClosed, final PROVIDER[] providers, final ArrayList<PROVIDER> exclusions) {
        if (postView != null) {
            postView.post(new Runnable() {
                @Override
                public void run() {
                    // Set before a provider is picked, so it is cleared on every attempt,
                    // including fallback retries.
                    BrideLorBaseActivity.sShouldPreventStart = false;

                    final PROVIDER p = providers[(int) (Math.random() * providers.length)];

                    switch (p) {
                        case STARTAPP: {
                            // Assigned before loadAd because onReceiveAd reads the field to show
                            // the ad.
                            mStartappInterstitial = new StartAppAd(mContext);
                            mStartappInterstitial.loadAd(StartAppAd.AdMode.AUTOMATIC, new AdEventListener() {
                                @Override
                                public void onReceiveAd(Ad ad) {
                                    // The ad is shown as soon as it loads, and the caller learns
                                    // of its closing through adHidden.
                                    mStartappInterstitial.showAd(new AdDisplayListener() {
                                        @Override
                                        public void adHidden(Ad ad) {
                                            if (onInterstitialClosed != null) {
                                                onInterstitialClosed.onClosed();
                                            }
                                        }

                                        @Override
                                        public void adDisplayed(Ad ad) {
                                        }

                                        @Override
                                        public void adClicked(Ad ad) {
                                        }

                                        @Override
                                        public void adNotDisplayed(Ad ad) {
                                            // A loaded ad that could not be displayed counts as a
                                            // StartApp failure and gets the same fallback as a
                                            // failed load.
                                            ArrayList<PROVIDER> exc = new ArrayList<>();
                                            if (exclusions != null) {
                                                exc.addAll(exclusions);
                                            }
                                            exc.add(PROVIDER.STARTAPP);
                                            PROVIDER[] newProviders = getProviders(exc);

                                            if (newProviders.length > 0) {
                                                loadInterstitial(postView, onInterstitialClosed, newProviders, exc);
                                            } else {
                                                // With every provider excluded, onClosed is still
                                                // called, so the caller can continue as if an ad had
                                                // been dismissed.
                                                if (onInterstitialClosed != null) {
                                                    onInterstitialClosed.onClosed();
                                                }
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onFailedToReceiveAd(Ad ad) {
                                    ArrayList<PROVIDER> exc = new ArrayList<>();
                                    if (exclusions != null) {
                                        exc.addAll(exclusions);
                                    }
                                    exc.add(PROVIDER.STARTAPP);
                                    PROVIDER[] newProviders = getProviders(exc);

                                    if (newProviders.length > 0) {
                                        loadInterstitial(postView, onInterstitialClosed, newProviders, exc);
                                    } else {
                                        if (onInterstitialClosed != null) {
                                            onInterstitialClosed.onClosed();
                                        }
                                    }
                                }
                            });
                            break;
                        }
                        case SMAATO: {
                            // Destroys the earlier Smaato interstitial before replacing it, so
                            // only one exists at a time.
                            if (mSmaatoInterstitial != null) {
                                mSmaatoInterstitial.destroy();
                            }
                            mSmaatoInterstitial = new Interstitial(mContext);
                            mSmaatoInterstitial.setInterstitialAdListener(new InterstitialAdListener() {
                                @Override
                                public void onReadyToShow() {
                                    if (mSmaatoInterstitial != null) {
                                        mSmaatoInterstitial.show();
                                    }
                                }

                                @Override
                                public void onWillShow() {
                                }

                                @Override
                                public void onWillOpenLandingPage() {
                                }

                                @Override
                                public void onWillClose() {
                                    if (onInterstitialClosed != null) {
                                        onInterstitialClosed.onClosed();
                                    }
                                }

                                @Override
                                public void onFailedToLoadAd() {
                                    // The same fallback with SMAATO excluded. For example, if this
                                    // call came with exclusions [STARTAPP], exc becomes [STARTAPP,
                                    // SMAATO], getProviders returns an empty array and onClosed is
                                    // called.
                                    ArrayList<PROVIDER> exc = new ArrayList<>();
                                    if (exclusions != null) {
                                        exc.addAll(exclusions);
                                    }
                                    exc.add(PROVIDER.SMAATO);
                                    PROVIDER[] newProviders = getProviders(exc);

                                    if (newProviders.length > 0) {
                                        loadInterstitial(postView, onInterstitialClosed, newProviders, exc);
                                    } else {
                                        if (onInterstitialClosed != null) {
                                            onInterstitialClosed.onClosed();
                                        }
                                    }
                                }
                            });

                            // The ids are set after the listener and before asyncLoadNewBanner, so
                            // the load uses them and its result reaches the listener.
                            mSmaatoInterstitial.getAdSettings().setPublisherId(SMAATO_PUBLISHER_ID);
                            mSmaatoInterstitial.getAdSettings().setAdspaceId(SMAATO_ADSPACE_INTERSTITIAL);
                            mSmaatoInterstitial.setLocationUpdateEnabled(true);
                            mSmaatoInterstitial.asyncLoadNewBanner();
                            break;
                        }
                    }
                }
            });
        }
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    }

    /**
     * Destroys each Smaato banner held in the map and the current Smaato interstitial; the map
     * entries and the field are left in place.
     */
    public void onDestroy() {
        if (mSmaatoBanners.size() > 0) {
            for (BannerView bannerView : mSmaatoBanners.values()) {
                bannerView.destroy();
            }
        }

        if (mSmaatoInterstitial != null) {
            mSmaatoInterstitial.destroy();
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * Returns the providers not yet tried: both providers in random order, minus each excluded
     * one. A null list excludes none, and a repeated exclusion is harmless because removing an
     * absent entry does nothing. For example, [SMAATO] yields [STARTAPP], while [SMAATO, STARTAPP]
     * yields an empty array, which callers take as the signal to stop.
     */
    private PROVIDER[] getProviders(ArrayList<PROVIDER> exclusions) {
        ArrayList<PROVIDER> providers = new ArrayList<>();
        providers.add(PROVIDER.SMAATO);
        providers.add(PROVIDER.STARTAPP);
        Collections.shuffle(providers);
        if (exclusions != null) {
            for (PROVIDER p : exclusions) {
                providers.remove(p);
            }
        }

        PROVIDER[] returns = new PROVIDER[providers.size()];
        for (int i = 0; i < providers.size(); i++) {
            returns[i] = providers.get(i);
        }

        return returns;
    }

    public enum PROVIDER {
        SMAATO,
        STARTAPP
    }

    public interface OnInterstitialClosed {
        void onClosed();
    }
}
