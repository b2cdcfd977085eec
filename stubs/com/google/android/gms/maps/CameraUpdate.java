// Stand-in for the Google Maps SDK (plain stand-in, no rendering): a camera change, either a position or bounds to centre on.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLngBounds bounds;

    CameraUpdate(CameraPosition position, LatLngBounds bounds) {
        this.position = position;
        this.bounds = bounds;
    }

    /** Bounds centre the camera on them and keep the zoom: the stand-in has no view size to fit them to. */
    CameraPosition applyTo(CameraPosition current) {
        if (position != null) {
            return position;
        }
        return new CameraPosition.Builder().target(bounds.getCenter()).zoom(current.zoom).build();
    }
}
