/*
 * Receives the finished GoodsByGroupTask, from which the listener reads the client's must-list.
 */
package com.rennerix.mtrade.grinfeld.roman.callbacks;

import com.rennerix.mtrade.grinfeld.roman.background.GoodsByGroupTask;

/**
 * Told when GoodsByGroupTask has loaded the client's must-list (goods with mandatory shipment).
 */
public interface GoodsCallback {

    void onMustListLoaded(GoodsByGroupTask task);
}
