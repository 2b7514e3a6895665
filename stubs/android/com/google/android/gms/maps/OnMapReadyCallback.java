// Stand-in for Google Maps (play-services-maps is not served): only what SubmitReport calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
