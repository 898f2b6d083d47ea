/*
 * Callback pair around one scroll of a WheelView: a start call, then a finish call once the wheel
 * stops.
 */
package com.rennerix.mtrade.grinfeld.roman.wheel;

import com.rennerix.mtrade.grinfeld.roman.components.WheelView;

/**
 * Told when the user starts scrolling a WheelView and when the wheel has stopped on an item.
 */
public interface WheelScrollListener {

    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
