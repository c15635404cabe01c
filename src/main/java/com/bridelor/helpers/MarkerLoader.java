/*
 * Keeps the set of map models (pokemon, gyms and pokestops) that have markers, and drives their
 * lifecycle through the registered BrideLorApi listeners. Callers add models with addToQueue. A
 * loop on its own HandlerThread turns queued models into creation requests and then, about once a
 * second, asks for an update or removal of every known model. buildMarker and updateMarker do the
 * map side: they create invisible markers and later set icons and visibility from preferences that
 * updatePrefs loads into static fields. All state is static and shared between the worker thread,
 * the view's thread and callers, so it lives in concurrent maps and a volatile stop flag.
 */
package com.bridelor.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.bridelor.BrideLorController;
import com.bridelor.Utils;
import com.bridelor.api.BrideLorApi;
import com.bridelor.cache.IconCache;
import com.bridelor.models.BrideLorGym;
import com.bridelor.models.BrideLorModel;
import com.bridelor.models.BrideLorPokemon;
import com.bridelor.models.BrideLorPokestop;
import com.bridelor.services.ScanService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.joda.time.Instant;

/**
 * Access goes through getInstance, whose first call also starts the worker loop; the instance
 * holds no state of its own.
 */
public class MarkerLoader {
    
    private static MarkerLoader sInstance;
    /**
     * Models whose creation has been requested, keyed by model id. deliverOnRequestMarkerCreation
     * adds entries, deliverOnRequestMarkerRemoved removes them, and the worker visits every value
     * on each pass.
     */
    private static final ConcurrentHashMap<String, BrideLorModel> sModels = new ConcurrentHashMap<>();
    /**
     * Models waiting for their first creation request. The worker takes off those it sees on every
     * pass.
     */
    private static final ConcurrentHashMap<String, BrideLorModel> sQueue = new ConcurrentHashMap<>();
    /**
     * Ids hidden by hideUid, stored with the id as both key and value. processPokemon tests this
     * map with contains, which on ConcurrentHashMap searches values, so the repeated id is what
     * lets that lookup find it.
     */
    private static final ConcurrentHashMap<String, String> sHidden = new ConcurrentHashMap<>();
    /**
     * The worker thread runs MarkerWorkerTask. Because it has a single looper, a newly posted task
     * only starts after the previous run() returns.
     */
    private static final HandlerThread sWorkerThread = new HandlerThread("bridelor-marker-loader");
    private static final HandlerThread sMarkerUpdaterThread = new HandlerThread("bridelor-markerupdater-loader");
    private static final Handler sWorker;
    private static final Handler sMarkerWorker;
    
    /**
     * Display preferences read by the worker and the map code. Each default equals the value
     * updatePrefs falls back to when its key is missing.
     */
    private static boolean sGyms = true;
    private static boolean sPokestops = true;
    private static boolean sPokestopsOnlyLured = false;
    private static boolean sTimers = true;
    private static boolean sCacheTimers = true;
    private static boolean sTimersColors = false;
    /**
     * 0 means no rarity filter; otherwise a pokemon shows only if its rarity plus one reaches this
     * value.
     */
    private static int sRarityFilter = 0;
    
    /**
     * Volatile, so the worker thread sees a stop set by clear() on another thread at its next loop
     * check.
     */
    private static volatile boolean sStopWorker = false;
    
    static {
        // getLooper returns null for a HandlerThread that has not been started, so both threads
        // are started before the handlers are built.
        sWorkerThread.start();
        sMarkerUpdaterThread.start();
        sWorker = new Handler(sWorkerThread.getLooper());
        sMarkerWorker = new Handler(sMarkerUpdaterThread.getLooper());
    }
    
    /**
     * The first call creates the instance and posts the worker loop; later calls return the same
     * instance without posting again.
     */
    public static MarkerLoader getInstance() {
        if (sInstance == null) {
            sInstance = new MarkerLoader();
            sWorker.post(new MarkerWorkerTask());
        }
        return sInstance;
    }
    
    /**
     * Returns the live shared map, so changes made by callers are seen by the worker loop.
     */
    public ConcurrentHashMap<String, BrideLorModel> getModels() {
        return sModels;
    }
    
    public ConcurrentHashMap<String, BrideLorModel> getQueue() {
        return sQueue;
    }
    
    /**
     * Each flag is stored as an int, where 1 means on and any other value means off. Values are
     * read only here, so preference changes take effect the next time this is called.
     */
    public void updatePrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        sGyms = prefs.getInt("gyms", 1) == 1;
        sPokestops = prefs.getInt("pokestops", 1) == 1;
        sPokestopsOnlyLured = prefs.getInt("pokestops_onlylured", 0) == 1;
        sTimers = prefs.getInt("timers", 1) == 1;
        sCacheTimers = prefs.getInt("timers_cache", 1) == 1;
        sTimersColors = prefs.getInt("timers_colors", 0) == 1;
        sRarityFilter = prefs.getInt("rarity_filter", 0);
    }
    
    /**
     * Builds a fresh list of the known pokemon, leaving out gyms and pokestops by type.
     */
    public ArrayList<BrideLorPokemon> getAvailablePokemon() {
        ArrayList<BrideLorPokemon> pokemon = new ArrayList<>();
        for (BrideLorModel model : sModels.values()) {
            if (model instanceof BrideLorPokemon) {
                pokemon.add((BrideLorPokemon) model);
            }
        }
        return pokemon;
    }
    
    /**
     * Linear search over that list. Returns null when no known pokemon has the id, including ids
     * still waiting in the queue.
     */
    public BrideLorPokemon findPokemonById(String id) {
        ArrayList<BrideLorPokemon> models = getAvailablePokemon();
        for(BrideLorPokemon model : models) {
            if (model.getId().equals(id)) {
                return model;
            }
        }
        return null;
    }
    
    /**
     * Stops the running loop and starts a new one. The flag makes the current loop exit after its
     * pass and sleep. The new task, posted 1200 ms later on the same single-thread handler, clears
     * the flag when it starts. Listeners get no removal request for the cleared models.
     */
    public void clear() {
        sStopWorker = true;
        sModels.clear();
        sQueue.clear();
        sWorker.postDelayed(new MarkerWorkerTask(), 1200);
    }
    
    /**
     * Listeners are told first, and then the model is recorded in sModels, which keeps addToQueue
     * without force and the worker from requesting it again. All deliver methods synchronize on
     * the class, so their listener calls never interleave.
     */
    public static synchronized void deliverOnRequestMarkerCreation(BrideLorModel model) {
        for(BrideLorApi api : ScanService.Scanner.getInstance(null).getApis()) {
            api.onRequestMarkerCreation(model);
        }
        sModels.put(model.getId(), model);
    }
    
    public static synchronized void deliverOnRequestMarkerUpdate(BrideLorModel model) {
        for(BrideLorApi api : ScanService.Scanner.getInstance(null).getApis()) {
            api.onRequestMarkerUpdate(model);
        }
    }
    
    /**
     * Listeners are told before the id leaves sModels. Once it is gone, addToQueue without force
     * can queue the id again.
     */
    public static synchronized void deliverOnRequestMarkerRemoved(BrideLorModel model, String reason) {
        Utils.log("remove! "+ reason);
        for(BrideLorApi api : ScanService.Scanner.getInstance(null).getApis()) {
            api.onRequestMarkerRemove(model, reason);
        }
        sModels.remove(model.getId());
    }
    
    public static synchronized void deliverOnMarkerCreated(BrideLorModel model, Marker marker) {
        for(BrideLorApi api : ScanService.Scanner.getInstance(null).getApis()) {
            api.onMarkerCreated(model, marker);
        }
    }

    public void addToQueue(BrideLorModel model) {
        addToQueue(model, false);
    }

    /**
     * Without force, an id that is already known or queued is ignored. With force, the queue entry
     * is replaced, but if the id is still in sModels the worker drops it without a new creation
     * request.
     */
    public void addToQueue(BrideLorModel model, boolean force) {
        if (!force) {
            if (!isCollected(model.getId())) {
                sQueue.put(model.getId(), model);
            }
        } else {
            sQueue.put(model.getId(), model);
        }
    }

    /**
     * True while the id is queued, or has had creation requested and no removal yet.
     */
    public boolean isCollected(String uid) {
        return sModels.get(uid) != null || sQueue.get(uid) != null;
    }

    /**
     * Returns true when the two points are more than 800 meters apart by Location.distanceTo;
     * exactly 800 counts as near.
     */
    public static boolean isTooFar(LatLng myLocation, LatLng markerLocation) {
        Location l = new Location("");
        l.setLatitude(myLocation.latitude);
        l.setLongitude(myLocation.longitude);
        Location it = new Location("");
        it.setLatitude(markerLocation.latitude);
        it.setLongitude(markerLocation.longitude);
        return l.distanceTo(it) > 800;
    }

    /**
     * Adds one marker for the model, with the map calls posted to the view's thread. Markers start
     * invisible and updateMarker decides visibility later. The model becomes the marker tag and
     * listeners get onMarkerCreated. Any model that is neither a pokemon nor a gym is cast to a
     * pokestop.
     */
    public void buildMarker(final String uid, View view, final GoogleMap googleMap, final BrideLorModel model) {
        if (model instanceof BrideLorPokemon) {
            final BrideLorPokemon pokemon = (BrideLorPokemon) model;
            final LatLng position = new LatLng(pokemon.getLatitude(), pokemon.getLongitude());
            // The marker title follows the icon cache's naming setting: the original name or the
            // localized one.
            final String title = IconCache.getInstance().isUsingOriginalNames(view.getContext()) ? pokemon.getOriginalPokemonName() : pokemon.getLocalizedPokemonName();
            view.post(new Runnable() {
                @Override
                public void run() {
                    BitmapDescriptor descriptor;
                    // If building the bitmap throws or runs out of memory, the icon cache is
                    // cleared and the build is retried once. A second failure propagates.
                    try {
                        descriptor = BitmapDescriptorFactory.fromBitmap(pokemon.getMarkerBitmap(view.getContext(), sTimers, sCacheTimers, sTimersColors));
                    } catch (RuntimeException | OutOfMemoryError e) {
                        IconCache.getInstance().clearCache();
                        descriptor = BitmapDescriptorFactory.fromBitmap(pokemon.getMarkerBitmap(view.getContext(), sTimers, sCacheTimers, sTimersColors));
                    }
                    Marker marker = googleMap.addMarker(new MarkerOptions()
                                            .position(position)
                                            .title(title)
                                            .visible(false)
                                            .icon(descriptor)
                                    );
                    // When addMarker returns null, no tag is set and listeners are not told.
                    if (marker != null) {
                        marker.setTag(model);
                        deliverOnMarkerCreated(model, marker);
                    }
                }
            });
        } else if (model instanceof BrideLorGym) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    BrideLorGym gym = (BrideLorGym) model;
                    BitmapDescriptor descriptor;
                    // Gym descriptors are cached per owning team under "gym_" plus the team, so
                    // each team's icon bitmap is built once and then reused.
                    if (IconCache.getInstance().getDescriptor("gym_" + gym.getData().getOwnedByTeam()) != null) {
                        descriptor = IconCache.getInstance().getDescriptor("gym_" + gym.getData().getOwnedByTeam());
                    } else {
                        descriptor = BitmapDescriptorFactory.fromBitmap(IconCache.getInstance().getGymIconByTeam(view.getContext(), gym.getData().getOwnedByTeam()));
                        IconCache.getInstance().addDescriptor("gym_" + gym.getData().getOwnedByTeam(), descriptor);
                    }
                    Marker marker = googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(gym.getData().getLatitude(), gym.getData().getLongitude()))
                            .icon(descriptor)
                            .visible(false)
                            .title("")
                            .snippet(""));
                    marker.setTag(model);
                    deliverOnMarkerCreated(model, marker);
                }
            });
        } else {
            view.post(new Runnable() {
                @Override
                public void run() {
                    BrideLorPokestop stop = (BrideLorPokestop) model;
                    BitmapDescriptor descriptor;
                    // Pokestop descriptors are cached by lure state only (0 or 1). The first stop
                    // drawn in each state sets the icon that all later stops in that state share.
                    final int lured = stop.getData().hasLure() ? 1 : 0;
                    if (IconCache.getInstance().getDescriptor("pokestop_" + lured) != null) {
                        descriptor = IconCache.getInstance().getDescriptor("pokestop_" + lured);
                    } else {
                        descriptor = BitmapDescriptorFactory.fromBitmap(IconCache.getInstance().getPokestopIcon(stop, view.getContext()));
                        IconCache.getInstance().addDescriptor("pokestop_" + lured, descriptor);
                    }
                    Marker marker = googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(stop.getData().getLatitude(), stop.getData().getLongitude()))
                            .icon(descriptor)
                            .visible(false)
                            .title("")
                            .snippet(""));
                    if (marker != null) {
                        marker.setTag(model);
                        deliverOnMarkerCreated(model, marker);
                    }
                }
            });
        }
    }

    /**
     * Does nothing when view is null. A null marker sends a new creation request instead of an
     * update. Pokemon are handled directly on the calling thread, while gyms and pokestops post
     * their work to the view's thread.
     */
    public void updateMarker(final BrideLorApi api, View view, final GoogleMap googleMap, final BrideLorModel model, final Marker marker) {
        if (view != null) {
            if (marker == null) {
                deliverOnRequestMarkerCreation(model);
            } else if (model instanceof BrideLorPokemon) {
                boolean showCache = true;
                BrideLorPokemon pokemon = (BrideLorPokemon) model;
                BrideLorPokemon orig = BrideLorController.getInstance().getPokemons().get(pokemon.getPokemonNumber());
                // An exact expiry of -1 means there is none, so the cache expiration time is used
                // instead.
                DateTime dt = new DateTime(pokemon.getExpirationTimeMs() == -1 ? pokemon.getCacheExpirationTime() : pokemon.getExpirationTimeMs());
                if (orig != null) {
                    // Example: rarity 2 gives 3, so a filter of 3 shows it and 4 hides it, while
                    // filter 0 shows every showable pokemon. With no template in the controller,
                    // showCache stays true.
                    boolean isInRarity = orig.isShowable() ? (sRarityFilter == 0 || ((orig.getRarity() + 1) >= sRarityFilter)) : false;
                    showCache = orig.isShowable() && isInRarity;
                }
                if (dt.isAfter(new Instant())) {
                    if (showCache) {
                        Bitmap bitmap;
                        // Running out of memory clears the icon cache and retries once; a second
                        // failure propagates.
                        try {
                            bitmap = pokemon.getMarkerBitmap(view.getContext(), sTimers, sCacheTimers, sTimersColors);
                        } catch (OutOfMemoryError e) {
                            IconCache.getInstance().clearCache();
                            bitmap = pokemon.getMarkerBitmap(view.getContext(), sTimers, sCacheTimers, sTimersColors);
                        }
                        if (bitmap != null) {
                            try {
                                BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
                                api.onMarkerIconUpdated(marker, model, descriptor);
                            } catch (RuntimeRemoteException e) {
                                System.gc();
                            }
                        }
                    } else {
                        api.onMarkerVisibilityUpdate(marker, false);
                    }
                } else {
                    // An expired pokemon gets a removal request, which also drops it from sModels.
                    deliverOnRequestMarkerRemoved(model, "Time expire in update marker");
                }
            } else if (model instanceof BrideLorGym) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        if (googleMap != null) {
                            boolean showable = sGyms;
                            try {
                                // Gyms show only above zoom 13 with the gym preference on. A
                                // NullPointerException from the camera leaves visibility
                                // unchanged.
                                if (googleMap.getCameraPosition().zoom > 13 && showable) {
                                    marker.setVisible(true);
                                } else {
                                    marker.setVisible(false);
                                }
                            } catch (NullPointerException e) {

                            }
                        }
                    }
                });
            } else {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        if (googleMap != null) {
                            boolean showable = sPokestops;
                            // With only-lured on, stops without a lure stay hidden at any zoom.
                            // Otherwise the zoom threshold is 14, one level above the threshold
                            // for gyms.
                            if (sPokestopsOnlyLured) {
                                if (!((BrideLorPokestop) model).getData().hasLure()) {
                                    showable = false;
                                }
                            }
                            try {
                                if (googleMap.getCameraPosition().zoom > 14 && showable) {
                                    marker.setVisible(true);
                                } else {
                                    marker.setVisible(false);
                                }
                            } catch (NullPointerException e) {

                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Only pokemon check this set. A hidden pokemon gets a removal request on the worker's next
     * pass, and restoreUid does not bring it back; it must be queued again.
     */
    public void hideUid(String uid) {
        sHidden.put(uid, uid);
    }

    public void restoreUid(String uid) {
        sHidden.remove(uid);
    }
    
    private static class MarkerWorkerTask implements Runnable {
        
        @Override
        public void run() {
            // Each pass updates or removes every known model, requests creation for queued models
            // not yet known, takes them off the queue and sleeps one second.
            sStopWorker = false;
            while(!sStopWorker) {
                // Iterating ConcurrentHashMap values tolerates removals that listeners or the
                // deliver methods make during the pass.
                for (BrideLorModel model : sModels.values()) {
                    if (model instanceof BrideLorPokemon) {
                        processPokemon((BrideLorPokemon)model);
                    } else if (model instanceof BrideLorGym) {
                        processGym((BrideLorGym) model);
                    } else {
                        processPokestop((BrideLorPokestop) model);
                    }
                }
                // Creation is requested only for ids not yet known. The later two-argument remove
                // deletes an entry only while it still maps to this same object, so a forced
                // replacement queued mid-pass survives.
                for (BrideLorModel model : sQueue.values()) {
                    if (sModels.get(model.getId()) == null) {
                        deliverOnRequestMarkerCreation(model);
                    }
                    // Queued models already present in sModels are discarded here without a new
                    // creation request. One queued while this pass runs waits for the next.
                    sQueue.remove(model.getId(), model);
                }
                // An interrupt is ignored and the loop continues; only sStopWorker ends it.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        }
        
        /**
         * Expiry uses the cache time when the exact time is negative. A pokemon is removed when it
         * has expired, when its id is hidden, or when its template in the controller is not
         * showable. Rarity is checked only in updateMarker, not here.
         */
        private void processPokemon(final BrideLorPokemon pokemon) {
            BrideLorPokemon orig = BrideLorController.getInstance().getPokemons().get(pokemon.getPokemonNumber());
            DateTime dt = new DateTime(pokemon.getExpirationTimeMs() < 0 ? pokemon.getCacheExpirationTime() : pokemon.getExpirationTimeMs());
            boolean showable = !sHidden.contains(pokemon.getId());
            if (showable && orig != null) {
                showable = orig.isShowable();
            }
            if (dt.isAfter(new Instant()) && showable) {
            	deliverOnRequestMarkerUpdate(pokemon);
            } else {
                deliverOnRequestMarkerRemoved(pokemon, "Time expire in process pokemon");
            }
        }
        
        /**
         * Gyms and pokestops never expire here; each pass only requests an update for them.
         */
        private void processGym(BrideLorGym gym) {
            deliverOnRequestMarkerUpdate(gym);
        }
        
        private void processPokestop(BrideLorPokestop stop) {
            deliverOnRequestMarkerUpdate(stop);
        }
        
    }
    
}
