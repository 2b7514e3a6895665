// Stand-in for Google Maps (play-services-maps is not served): only what SubmitReport calls.
package com.google.android.gms.maps.model;

public final class Marker {

    final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }
}
