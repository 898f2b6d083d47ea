/*
 * Callback for item changes of a WheelView; the listener receives the wheel with its old and new
 * values.
 */
package com.rennerix.mtrade.grinfeld.roman.wheel;

import com.rennerix.mtrade.grinfeld.roman.components.WheelView;

/**
 * Told each time the current item of a WheelView changes, while scrolling or by setCurrentItem.
 */
public interface WheelChangeListener {

    void onChanged(WheelView wheel, int oldValue, int newValue);
}
