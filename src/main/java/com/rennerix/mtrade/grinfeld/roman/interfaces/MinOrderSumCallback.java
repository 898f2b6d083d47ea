/*
 * The finished MinOrderSumTask is handed to the callee, which reads the minimum sum from it.
 */
package com.rennerix.mtrade.grinfeld.roman.interfaces;

import com.rennerix.mtrade.grinfeld.roman.background.MinOrderSumTask;

/**
 * Told when MinOrderSumTask has the client's minimum order sum (the order's "traffic light").
 */
public interface MinOrderSumCallback {

    void onTrafficLightLoaded(MinOrderSumTask task);
}
