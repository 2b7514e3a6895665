/*
 * Gets a position for the caller. getLocation checks the network provider first and then GPS; for
 * each enabled provider it registers this object for updates and keeps that provider's last known
 * fix, so a GPS fix replaces a network one. canGetLocation tells whether any provider was enabled
 * on the last call. Later onLocationChanged callbacks overwrite the stored location, but
 * getLocation returns only the value it has when it finishes.
 */
package com.velrivex.irestore_firstresponder;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Last known position of the enabled GPS or network provider; GPS wins when both have one.
 */
public class GPSTracker implements LocationListener {

    private static final long MIN_TIME_BW_UPDATES = 60000;
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
    /**
     * The order matters: GPS comes last, so when it has a fix it overwrites the network one.
     */
    private static final String[] PROVIDERS = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};

    private final Context mContext;
    private boolean canGetLocation = false;
    private Location location;

    public GPSTracker(Context context) {
        this.mContext = context;
    }

    public Location getLocation() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Reset first, so a call with every provider off returns null and leaves canGetLocation
        // false.
        canGetLocation = false;
        location = null;
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider)) {
                canGetLocation = true;
                // Asks for updates at most every 60 s and 10 m of movement. Without location
                // permission the platform throws a SecurityException here.
                locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                Location lastKnown = locationManager.getLastKnownLocation(provider);
                if (lastKnown != null) {
                    location = lastKnown;
                }
            }
        }
        return location;
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
