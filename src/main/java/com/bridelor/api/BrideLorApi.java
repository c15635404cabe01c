/*
 * Declares the callbacks that client, scanning and marker code use to report events to the map
 * side and to ask it for state. The marker methods cover creation, update, removal with a reason,
 * visibility and icon changes. The scan methods report a scan's start, each data request with its
 * retry count, its finish and any async errors.
 */
package com.bridelor.api;

import android.location.Location;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.bridelor.helpers.ClientsHelper;
import com.bridelor.models.AccountModel;
import com.bridelor.models.BrideLorModel;

import java.util.ArrayList;
import java.util.Set;

/**
 * an interface  that provides API for getting event for map updates
 */

public interface BrideLorApi {

    void onClientConnected();

    void onConnectingClient();

    boolean isMarkerOnMap(BrideLorModel model);

    void onRequestMarkerCreation(BrideLorModel model);

    void onRequestMarkerRemove(BrideLorModel model, String reason);

    void onRequestMarkerUpdate(BrideLorModel model);

    void onMarkerCreated(BrideLorModel model, Marker marker);

    void onMarkerVisibilityUpdate(Marker marker, boolean visibility);

    void onMarkerIconUpdated(Marker marker, BrideLorModel model, BitmapDescriptor descriptor);

    Set<Integer> getActiveMarkers();

    Set<Integer> getActiveCircles();

    void onLoginFailed(String s, int tries);

    void onCheckChallenge(ClientsHelper.PokemonGoClient client, String url);

    void onFinishScan(int scanId, Location l, ArrayList<String> pokemons, int index);

    void onAsyncException(String message);

    void onNoMoreTargetScanning(int skipped);

    void onStartScan(int points, Location location, int scanId);

    /**
     * Passes one request's scan id, retry count, scan location, target point, account and loop
     * index together.
     */
    void onRequestPokemonGoData(int scanId, int tries, Location loc, LatLng point, AccountModel account, int loopIndex);

    void onRequestClientStatus(ArrayList<ClientsHelper.PokemonGoClient> pgoClients);

    void onUnPaused();
}
