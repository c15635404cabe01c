// Stand-in for the Google Maps SDK error of a failed call into the maps service; never thrown here.
package com.google.android.gms.maps.model;

public class RuntimeRemoteException extends RuntimeException {
}
