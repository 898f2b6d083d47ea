/*
 * Waits up to about six seconds for a device location fix. onPreExecute registers two listeners
 * for location updates on the UI thread. doInBackground polls their last fixes once a second,
 * keeping the network fix unless the GPS fix is more accurate. It stops when accuracy is within
 * 300 m or the attempt limit is passed. onPostExecute unregisters both listeners and passes the
 * task to the callback. The result is null when no fix ever arrived.
 */
package com.rennerix.mtrade.grinfeld.roman.background;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.LastKnownLocationListener;
import com.rennerix.mtrade.grinfeld.roman.interfaces.DataListener;

public class LocationFetchTask extends AsyncTask<Void, Integer, Location> {
    private DataListener callback;
    /**
     * The best fix found so far, returned from doInBackground; null until a listener reports a
     * location.
     */
    private Location lastLocation = null;
    private Activity activity;
    private LocationManager locationManager;
    private LastKnownLocationListener networkListener;
    private LastKnownLocationListener gpsListener;
    /**
     * Counts one-second polling passes; it also decides whether the fallback after the loop runs.
     */
    private int attempts = 0;

    public LocationFetchTask(Activity activity, DataListener callback) {
        networkListener = new LastKnownLocationListener();
        gpsListener = new LastKnownLocationListener();
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * The lint warning is suppressed because permissions are checked by hand below.
     */
    @SuppressWarnings({"MissingPermission"})
    private void requestUpdates(LastKnownLocationListener listener, String provider, float minAccuracy) {
        try {
            if (locationManager == null)
                locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

            // Returns silently when neither fine nor coarse location is granted. The listeners
            // then never get a fix, and polling ends with a null location.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return;
            // The given listener is registered with both the GPS and network providers, with 0 ms
            // minimum time and 0 m minimum distance, so it receives every update.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
            AppUtils.logInfo("#FetchLocationTask", locationManager + " requestLocationUpdates");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Location doInBackground(Void... params) {
        // attempts goes from 0 to 5, so the loop runs at most six passes of about one second each.
        // A fix with accuracy above 300 m counts as not good enough.
        while ((lastLocation == null || lastLocation.getAccuracy() > 300) && attempts <= 5) {
            AppUtils.logInfo("#FetchLocationTask", attempts + " " + lastLocation);
            // Each pass starts over from the network listener's newest fix, dropping the earlier
            // choice.
            lastLocation = networkListener.getLastLocation();
            if (isCancelled())
                break;
            if (lastLocation == null)
                lastLocation = gpsListener == null ? null : gpsListener.getLastLocation();

            else {
                // A smaller getAccuracy radius is better: with network at 500 m and GPS at 20 m,
                // the GPS fix wins.
                Location gpsLocation = gpsListener == null ? null : gpsListener.getLastLocation();
                if (gpsLocation != null && lastLocation.getAccuracy() > gpsLocation.getAccuracy())
                    lastLocation = gpsLocation;
            }
            try {
                // Pauses between passes so the listeners have time to receive updates.
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            attempts++;
        }
        // This block runs when attempts ended at 5 or 6. It then prefers the GPS listener's last
        // fix over the network one, whatever their accuracy.
        if (attempts >= 5) {
            if (gpsListener.getLastLocation() != null)
                lastLocation = gpsListener.getLastLocation();
            else if (networkListener.getLastLocation() != null)
                lastLocation = networkListener.getLastLocation();
        }
        // May be null if neither listener ever received a fix.
        return lastLocation;
    }

    @Override
    protected void onPostExecute(Location location) {
        // Both listeners are unregistered before the callback so that updates stop once a result
        // is delivered.
        if (locationManager != null && networkListener != null)
            locationManager.removeUpdates(networkListener);
        if (locationManager != null && gpsListener != null)
            locationManager.removeUpdates(gpsListener);
        callback.onLocationResult(this);
    }

    @Override
    protected void onPreExecute() {
        // The manager is obtained here on the UI thread before the listeners are registered.
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        requestUpdates(networkListener, LocationManager.NETWORK_PROVIDER, 10);
        requestUpdates(gpsListener, LocationManager.GPS_PROVIDER, 10);
    }
}
