/*
 * Asks the server whether the goods limit still has stock left for a user and a limit parameter. A
 * non-null first argument is taken as a ready reply and skips the network. Otherwise
 * doInBackground sends one COMMAND line and stores the reply, which stays null if the connect
 * fails. onPostExecute passes the task to the CreditListener.
 */
package com.rennerix.mtrade.grinfeld.roman.background;

import android.content.Context;
import android.os.AsyncTask;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.interfaces.CreditListener;
import com.rennerix.mtrade.grinfeld.roman.net.FtpConfig;
import com.rennerix.mtrade.grinfeld.roman.net.ServerClient;

import java.util.Locale;

public class GoodsLimitCheckTask extends AsyncTask<String, Void, String> {
    private String result = null;
    private Context context;
    private FtpConfig settings;
    private ServerClient connection;
    private CreditListener callback;
    private String userId;
    private String limitParam;

    public GoodsLimitCheckTask(Context context, CreditListener callback, String userId, String limitParam) {
        this.context = context;
        this.userId = userId;
        this.limitParam = limitParam;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        // The first argument is used as a cached reply; a null value leads to the server request
        // below.
        if (params != null)
            result = params[0];
        if (result == null) {
            settings = FtpConfig.fromPreferences(context);
            // The line ends with a separator after limitParam; "<EOF>" is added only once the
            // connection is open.
            StringBuilder builder = new StringBuilder(String.format(Locale.ENGLISH,
                    "%s;%s;%s;%s;%s;", "COMMAND", userId, "ПроверкаОстаткаТоварногоЛимита", userId, limitParam));
            connection = new ServerClient(settings);
            if (connection.connect()) {
                builder.append("<EOF>");
                connection.send(builder.toString());
                result = connection.readResponse();
            }
            // String.valueOf logs "null" when the connect failed and no reply was read.
            AppUtils.logInfo("#OrderGoodsFragment", String.valueOf(result));
            connection.disconnect();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // The task itself is handed over; the listener reads the reply from it.
        callback.onCreditLoaded(this);
    }
}
