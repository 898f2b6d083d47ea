/*
 * Single callback for a finished OrderTableLoader run; the loader itself is passed to the
 * listener.
 */
package com.rennerix.mtrade.grinfeld.roman.listeners;

import com.rennerix.mtrade.grinfeld.roman.background.OrderTableLoader;

/**
 * Told when OrderTableLoader has loaded the order table.
 */
public interface ResultCallback {

    void onOrderTableLoaded(OrderTableLoader loader);
}
