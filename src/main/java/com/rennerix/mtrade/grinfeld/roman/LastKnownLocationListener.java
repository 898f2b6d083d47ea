/*
 * Receives location fixes from the platform and keeps the newest for readers that poll it. Every
 * fix is also recorded as a row of the GPS track, and the upload service is then started. The
 * database write and the service start both run inside the callback, on the thread that delivers
 * the fixes.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.rennerix.mtrade.grinfeld.roman.database.GeolocationDao;
import com.rennerix.mtrade.grinfeld.roman.entity.Geolocation;
import com.rennerix.mtrade.grinfeld.roman.services.ReportingService;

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
        // Stored before the database write, so readers see the fix even if the insert throws.
        lastLocation = location;
        // Each fix of the rep also goes to the GPS track: stored unsent, then uploaded by ReportingService
        Geolocation geolocation = new Geolocation();
        geolocation.setProvider(location.getProvider());
        geolocation.setTime(location.getTime());
        geolocation.setLatitude(location.getLatitude());
        geolocation.setLongitude(location.getLongitude());
        geolocation.setSpeed(location.getSpeed());
        geolocation.setAccuracy(location.getAccuracy());
        Context context = MyApp.getAppContext();
        // The application context must be a MyApp, otherwise the cast throws ClassCastException.
        GeolocationDao.insertGeolocation(((MyApp) context).getDatabase(), geolocation);
        // Started on every fix; if the service is already running, it only gets another start
        // command.
        context.startService(new Intent(context, ReportingService.class));
    }

    /**
     * Provider status and on/off changes are ignored, so the last fix stays readable after its
     * provider is disabled.
     */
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
