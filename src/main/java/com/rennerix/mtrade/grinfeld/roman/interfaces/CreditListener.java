/*
 * Receives the GoodsLimitCheckTask itself; the limit is read from that task rather than passed as
 * a value.
 */
package com.rennerix.mtrade.grinfeld.roman.interfaces;

import com.rennerix.mtrade.grinfeld.roman.background.GoodsLimitCheckTask;

/**
 * Told when GoodsLimitCheckTask has the client's remaining goods limit.
 */
public interface CreditListener {

    void onCreditLoaded(GoodsLimitCheckTask task);
}
