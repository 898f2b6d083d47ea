/*
 * Interface constants are implicitly public static final, so any implementer can read them
 * unqualified. Each pair uses 1 for the socket path and 2 for the HTTP one, giving three names for
 * the same two values.
 */
package com.rennerix.mtrade.grinfeld.roman.listeners;

import com.rennerix.mtrade.grinfeld.roman.background.OrderSendTask;
import com.rennerix.mtrade.grinfeld.roman.background.ReturnSendTask;

/**
 * Told when OrderSendTask or ReturnSendTask has sent the documents. The constants (read as
 * JournalFragment.X, which implements this) say how a document or visit went to the server; the
 * journal shows 1 as "APP" (socket) and 2 as "IIS" (HTTP API).
 */
public interface PromotionListener {

    byte SERVER_TYPE_SOCKET = 1;
    byte SERVER_TYPE_HTTP = 2;
    byte SOURCE_FTP = 1;
    byte SOURCE_API = 2;
    byte CHANNEL_SOCKET = 1;
    byte CHANNEL_HTTP = 2;

    void onOrdersSent(OrderSendTask task);

    void onReturnsSent(ReturnSendTask task);
}
