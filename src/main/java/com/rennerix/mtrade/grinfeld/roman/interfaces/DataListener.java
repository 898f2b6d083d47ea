/*
 * The callback hands back the LocationFetchTask, so the listener queries it for the fix.
 */
package com.rennerix.mtrade.grinfeld.roman.interfaces;

import com.rennerix.mtrade.grinfeld.roman.background.LocationFetchTask;

/**
 * Told when LocationFetchTask has a location fix (or gave up).
 */
public interface DataListener {

    void onLocationResult(LocationFetchTask task);
}
