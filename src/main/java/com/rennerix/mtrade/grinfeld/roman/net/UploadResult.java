/*
 * Pairs the server's reply text with an optional error. Success means only that no error was set,
 * so a failed result may still carry the reply text.
 */
package com.rennerix.mtrade.grinfeld.roman.net;

/** Outcome of a GPS upload: successful, or the error that stopped it. */
public class UploadResult {
    private final Exception error;
    private final String reply;

    public UploadResult(String reply, Exception error) {
        this.reply = reply;
        this.error = error;
    }

    public boolean isSuccessful() {
        return error == null;
    }

    public Exception getError() {
        return error;
    }

    @Override
    public String toString() {
        return error == null ? "UploadResult{reply=" + reply + "}" : "UploadResult{error=" + error + "}";
    }
}
