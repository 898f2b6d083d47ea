/*
 * Adds nothing to ServerClient; its constructor only hands the FtpConfig on.
 */
package com.rennerix.mtrade.grinfeld.roman.net;

/** A socket ("APP") server exchange: the same protocol as ServerClient. */
public class ExchangeClient extends ServerClient {
    public ExchangeClient(FtpConfig config) {
        super(config);
    }
}
