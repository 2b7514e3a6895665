// Stand-in for Google Maps (play-services-maps is not served): only what SubmitReport calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final List<Marker> markers = new ArrayList<>();
    private CameraUpdate camera;

    public void clear() {
        markers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /**
     * Only records the update; Google Maps moves the camera on screen.
     */
    public void animateCamera(CameraUpdate update) {
        camera = update;
    }
}
