/*
 * The finished DiscountTask is passed back, so the listener can fetch its result from it.
 */
package com.rennerix.mtrade.grinfeld.roman.interfaces;

import com.rennerix.mtrade.grinfeld.roman.background.DiscountTask;

/**
 * Told when DiscountTask has checked the order's stock and discounts.
 */
public interface AutoOrderListener {

    void onStockCheckFinished(DiscountTask task);
}
