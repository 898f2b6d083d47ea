/*
 * Gets the finished task; ClientTicketFragment calls get() on it and treats a null result as
 * failure.
 */
package com.rennerix.mtrade.grinfeld.roman.listener;

import com.rennerix.mtrade.grinfeld.roman.background.TicketClientLoadTask;

/**
 * Told when TicketClientLoadTask has loaded the client's tickets.
 */
public interface TicketListListener {

    void onTicketsLoaded(TicketClientLoadTask task);
}
