/*
 * Behaves exactly as ServerClient; its constructor only passes the FtpConfig through.
 */
package com.rennerix.mtrade.grinfeld.roman.net;

/** A socket ("APP") server exchange: the same protocol as ServerClient. */
public class ServerConnection extends ServerClient {
    public ServerConnection(FtpConfig config) {
        super(config);
    }
}
