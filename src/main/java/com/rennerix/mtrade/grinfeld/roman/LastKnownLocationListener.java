package com.rennerix.mtrade.grinfeld.roman;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Keeps the last fix reported to it. Registered with LocationManager on the main thread and read
 * from a background task, so the fix is held in a volatile field.
 */
public class LastKnownLocationListener implements LocationListener {

    private volatile Location lastLocation;

    /**
     * @return the last reported fix, or null while none has arrived
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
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
