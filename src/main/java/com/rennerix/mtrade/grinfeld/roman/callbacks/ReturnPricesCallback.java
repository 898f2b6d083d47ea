/*
 * Receives the finished ReturnPricesTask, from which the listener reads the prices of the returned
 * goods.
 */
package com.rennerix.mtrade.grinfeld.roman.callbacks;

import com.rennerix.mtrade.grinfeld.roman.background.ReturnPricesTask;

/**
 * Told when ReturnPricesTask has received the prices of the returned goods.
 */
public interface ReturnPricesCallback {

    void onTaskFinished(ReturnPricesTask task);
}
