package com.rennerix.mtrade.grinfeld.roman.listeners;

import com.rennerix.mtrade.grinfeld.roman.callbacks.GoodsCallback;

/**
 * A goods list that flags the client's must-list goods once GoodsByGroupTask has loaded them.
 */
public interface CountSelectListener extends GoodsCallback {
}
