/*
 * Fetches debts on waybills from the server on a worker thread. doInBackground builds one
 * semicolon-separated COMMAND line, sends it over a ServerClient set up from stored preferences,
 * and keeps either the server reply or the connection's last error in result. onPostExecute then
 * passes the task itself, not the string, to the listener on the UI thread.
 */
package com.rennerix.mtrade.grinfeld.roman.background;

import android.content.Context;
import android.os.AsyncTask;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.callbacks.DataListener2;
import com.rennerix.mtrade.grinfeld.roman.net.FtpConfig;
import com.rennerix.mtrade.grinfeld.roman.net.ServerClient;

import java.util.Locale;

public class DebtsOnWaybillsTask extends AsyncTask<Void, Void, String> {
    private Context context;
    private ServerClient connection;
    private String command = "ДолгиПоНакладным";
    private DataListener2 callback;
    private String result;

    public DebtsOnWaybillsTask(Context context, DataListener2 callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void[] params) {
        AppConfig config = AppConfig.getInstance(context);
        // The manager code is sent twice, around the command name, giving
        // "COMMAND;<code>;ДолгиПоНакладным;<code>;<EOF>".
        StringBuilder connQuery = new StringBuilder(String.format(Locale.ENGLISH,
                "%s;%s;%s;%s;%s", "COMMAND", config.getManagerCode(), command, config.getManagerCode(), "<EOF>"));
        connection = new ServerClient(FtpConfig.fromPreferences(context));
        if (connection.connect()) {
            connection.send(connQuery.toString());
            result = connection.readResponse();
        } else result = connection.getLastError();
        AppUtils.logInfo("#GetDebtsOnWaybills", result);
        // Disconnect runs in both branches, including after a failed connect.
        connection.disconnect();
        return result;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // The listener receives the task, not s, so it has to read what it needs from the task
        // object.
        callback.onDebtsLoaded(this);
    }
}
