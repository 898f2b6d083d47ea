/*
 * Immutable host, port and timeout for ServerClient's socket. fromPreferences builds it from the
 * app settings, and fromContext is another name for the same call.
 */
package com.rennerix.mtrade.grinfeld.roman.net;

import android.content.Context;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.R;

/**
 * Where the socket ("APP") server is: host from the ftpServer preference, port from
 * pref_serverPort (default 11000), timeout in seconds from pref_server_timeout (default 60).
 */
public class FtpConfig {
    public final String host;
    public final int port;
    /**
     * Seconds, not milliseconds. ServerClient multiplies this by 1000 for both its connect and its
     * read timeout.
     */
    public final int timeout;

    public FtpConfig(String host, int port, int timeout) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
    }

    public static FtpConfig fromPreferences(Context context) {
        // A stored timeout of 0 or less falls back to 60, so 0 gives 60 while 30 stays 30. The
        // port falls back to 11000 when the setting gives none.
        int timeout = AppUtils.getPrefByte(context, R.string.pref_server_timeout);
        return new FtpConfig(AppUtils.getPrefString(context, R.string.pref_ftp_server),
                AppUtils.getPrefInt(context, R.string.pref_serverPort, 11000),
                timeout > 0 ? timeout : 60);
    }

    public static FtpConfig fromContext(Context context) {
        return fromPreferences(context);
    }
}
