/*
 * Adds nothing to ServerClient; the given FtpConfig goes straight to its constructor.
 */
package com.rennerix.mtrade.grinfeld.roman.net;

/** A socket ("APP") server exchange: the same protocol as ServerClient. */
public class DalimoClient extends ServerClient {
    public DalimoClient(FtpConfig config) {
        super(config);
    }
}
