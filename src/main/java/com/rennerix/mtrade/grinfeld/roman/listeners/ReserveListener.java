/*
 * SERVER_TYPE_API has the same value, 2, as PromotionListener's HTTP constants, so both mark HTTP
 * sends alike.
 */
package com.rennerix.mtrade.grinfeld.roman.listeners;

import com.rennerix.mtrade.grinfeld.roman.background.ReserveMonitoringTask;

/**
 * Told when ReserveMonitoringTask has sent the monitorings. SERVER_TYPE_API marks one sent through the
 * HTTP API ("IIS" in the journal).
 */
public interface ReserveListener {

    byte SERVER_TYPE_API = 2;

    void onReserveComplete(ReserveMonitoringTask task);
}
