/*
 * Callbacks a map screen implements so that data and scan code can report login failures, ask for
 * data around a position, and drive each model's map marker through request, create, update and
 * remove steps; a scan reports its area when it starts and the found lists when it finishes.
 */
package com.bridelor.api;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.bridelor.models.BrideLorGym;
import com.bridelor.models.BrideLorModel;
import com.bridelor.models.BrideLorPokemon;
import com.bridelor.models.BrideLorPokestop;

import java.util.ArrayList;

public interface BrideLorApis {

    void onLoginFailed(String msg, int code);
    void onRequestPokemonGoData(int x, LatLng lastLatLong, ArrayList<BrideLorPokemon> listPokemonsOnScreen);
    boolean isMarkerOnMap(BrideLorModel markerModel);

    void onRequestMarkerCreation(BrideLorModel markerModel);
    void onRequestMarkerUpdate(BrideLorModel markerModel);
    void onMarkerCreated(BrideLorModel markerModel, Marker googleMapMarker);

    void onRequestMarkerRemove(BrideLorModel markerModel);


    void onStartScan(LatLng scanArea);
    void onFinishScan(LatLng scanArea, ArrayList<BrideLorPokemon> pokemons, ArrayList<BrideLorGym> gyms, ArrayList<BrideLorPokestop> pokestops);
}
