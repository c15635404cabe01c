// Stand-in for the Google Maps SDK camera move: a new target and, when given, a new zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng mTarget;
    private final Float mZoom;

    CameraUpdate(LatLng target, Float zoom) {
        mTarget = target;
        mZoom = zoom;
    }

    CameraPosition apply(CameraPosition position) {
        return new CameraPosition(mTarget, mZoom != null ? mZoom : position.zoom);
    }
}
