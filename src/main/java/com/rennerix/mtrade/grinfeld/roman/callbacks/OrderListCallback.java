/*
 * Has one method per document list: orders, document statuses and returns each arrive separately.
 * The finished task is passed in, so the listener reads its list from it.
 */
package com.rennerix.mtrade.grinfeld.roman.callbacks;

import com.rennerix.mtrade.grinfeld.roman.background.OrderListTask;
import com.rennerix.mtrade.grinfeld.roman.background.OrderStatusTask;
import com.rennerix.mtrade.grinfeld.roman.background.ReturnsListTask;

/**
 * Told when the document lists of the statistics screen have been loaded.
 */
public interface OrderListCallback {

    void onOrdersLoaded(OrderListTask task);

    void onDocsLoaded(OrderStatusTask task);

    void onReturnsLoaded(ReturnsListTask task);
}
