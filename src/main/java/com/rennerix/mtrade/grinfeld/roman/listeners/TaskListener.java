package com.rennerix.mtrade.grinfeld.roman.listeners;

import com.rennerix.mtrade.grinfeld.roman.callbacks.ReturnPricesCallback;

/**
 * A returns screen that takes the prices ReturnPricesTask received.
 */
public interface TaskListener extends ReturnPricesCallback {
}
