/*
 * Adds nothing to ServerClient; the FtpConfig passes straight through its constructor.
 */
package com.rennerix.mtrade.grinfeld.roman.net;

/** A socket ("APP") server exchange: the same protocol as ServerClient. */
public class FtpClient extends ServerClient {
    public FtpClient(FtpConfig config) {
        super(config);
    }
}
