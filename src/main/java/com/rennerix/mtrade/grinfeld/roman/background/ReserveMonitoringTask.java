/*
 * Sends each monitoring document, chosen by the database _id values passed to execute, to the
 * server as a "СоздатьДокументМониторингаФормат" request and marks it reserved when the server
 * confirms. AppConfig.connectionServer picks a DalimoClient socket or a DalimoApi call, and the
 * socket is used as a fallback when the API call throws. buildMessage turns a Monitoring into the
 * semicolon-separated payload; doInBackground collects error texts, and onPostExecute gives the
 * task to the ReserveListener, which reads getErrorMessage.
 */
package com.rennerix.mtrade.grinfeld.roman.background;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;
import com.rennerix.mtrade.grinfeld.roman.listeners.ReserveListener;
import com.rennerix.mtrade.grinfeld.roman.entity.Monitoring;
import com.rennerix.mtrade.grinfeld.roman.entity.MonitoringProduct;
import com.rennerix.mtrade.grinfeld.roman.fragments.JournalFragment;
import com.rennerix.mtrade.grinfeld.roman.net.DalimoApi;
import com.rennerix.mtrade.grinfeld.roman.net.DalimoClient;
import com.rennerix.mtrade.grinfeld.roman.net.FtpConfig;

import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class ReserveMonitoringTask extends AsyncTask<Short, Void, Boolean> {
    private Context context;
    private String errorMessage;
    private ReserveListener listener;
    private FtpConfig connection;

    public ReserveMonitoringTask(Context context, ReserveListener listener) {
        this.context = context;
        this.listener = listener;
        this.connection = FtpConfig.fromPreferences(context);
    }

    /**
     * The payload holds id, date, client, manager, agent and the date again, then the codes of
     * checked products each followed by "|", then the exclusive preference between semicolons, for
     * example "5;d;cli;man;ag;d;A|B|;x;".
     */
    private String buildMessage(Monitoring monitoring) {
        String buferS = String.format(Locale.getDefault(), "%d;%s;%s;%s;%s;%s;",
                monitoring.getId(),
                TimeFormatter.ruShortDateFormat.format(monitoring.getDate()),
                monitoring.getCodeClient(),
                monitoring.getCodeManager(),
                monitoring.getCodeAgent(),
                TimeFormatter.ruShortDateFormat.format(monitoring.getDate()));
        StringBuffer buf = new StringBuffer(buferS);
        for (MonitoringProduct product : monitoring.getItemsList()) {
            // Only products with check value 1 are sent.
            if (product.getCheck() == 1) {
                buf.append(product.getCodeProduct());
                buf.append("|");
            }
        }
        String exclus = AppUtils.getPrefString(context, R.string.pref_exclusive);
        buf.append(String.format(";%s;", exclus));
        return buf.toString();
    }

    @Override
    protected Boolean doInBackground(Short... shorts) {
        // Starts true, so an empty list of ids returns true.
        boolean mIsOk = true;
        DalimoClient client = null;
        try {
            AppConfig config = AppConfig.getInstance(context);
            SQLiteDatabase database = ((MyApp) context.getApplicationContext()).getDatabase();
            for (Short index : shorts) {
                // Loads the row by _id; get(0) throws when nothing matches, and the catch then
                // ends the whole batch.
                Monitoring monitoring = Monitoring.load(database, String.format(Locale.ENGLISH, "%s = %d", "_id", index)).get(0);
                // The COMMAND prefix is only sent on the socket path; the API call receives just
                // the payload.
                StringBuilder message = new StringBuilder(String.format("%s;%s;%s;", "COMMAND", config.getManagerCode(), "СоздатьДокументМониторингаФормат"));
                String bufer = buildMessage(monitoring);
                String res;
                byte typeServer;
                // The string "1" selects the socket connection; any other value tries the API
                // first.
                if (config.connectionServer.equals("1")) {
                    client = new DalimoClient(connection);
                    // A failed connect stops the remaining documents as well.
                    if (!client.connect()) {
                        mIsOk = false;
                        break;
                    }
                    String requestMessage = message.append(bufer).append("<EOF>").toString();//КОнец сообщения
                    AppUtils.logInfo("!->SetReserveMonitoring", "send: " + requestMessage);
                    client.send(requestMessage);
                    res = client.readResponse();
                    typeServer = JournalFragment.SERVER_TYPE_SOCKET;
                    client.disconnect();
                } else {
                    String codeServer = AppConfig.getServerCode(MyApp.getAppContext());
                    try {
                        okhttp3.Response response1 = DalimoApi.callFunction("СоздатьДокументМониторингаФормат", bufer, codeServer).execute();
                        if (response1.isSuccessful()) {
                            String body = response1.body().string();
                            // The API answers with JSON whose "data" field carries the same kind
                            // of reply text as the socket.
                            res = new JSONObject(body).getString("data");
                            typeServer = JournalFragment.SERVER_TYPE_API;
                        } else {
                            // A non-success HTTP status becomes "ERR", which is counted as a
                            // failure below.
                            res = "ERR";
                            typeServer = 0;
                        }
                    } catch (Exception ee) {
                        // Запасной вариант: отправка через сокетное соединение
                        client = new DalimoClient(connection);
                        if (!client.connect()) {
                            mIsOk = false;
                            break;
                        }
                        String requestMessage = message.append(bufer).append("<EOF>").toString();//КОнец сообщения
                        AppUtils.logInfo("!->SetReserveMonitoring", "send: " + requestMessage);
                        client.send(requestMessage);
                        res = client.readResponse();
                        typeServer = JournalFragment.SERVER_TYPE_SOCKET;
                        client.disconnect();
                    }
                }
                if (res.contains("ERR")) {
                    // Error texts from several documents are concatenated in order.
                    this.errorMessage = this.errorMessage == null ? res : this.errorMessage + res;
                    mIsOk = false;
                } else {
                    // Reserved flag and server type are set on the in-memory object first, but
                    // saved by update only when the first token contains "OK".
                    monitoring.setReserved(true);
                    monitoring.setTypeServer(typeServer);
                    StringTokenizer tokenizer = new StringTokenizer(res, ";");
                    // mIsOk is reassigned for each document, so the value returned reflects the
                    // last document processed.
                    mIsOk = false;
                    byte count = 0;
                    while (tokenizer.hasMoreElements()) {
                        String nextToken = tokenizer.nextToken();
                        if (count == 0) {
                            mIsOk = nextToken.contains("OK");
                        }
                        ++count;
                    }
                    if (mIsOk) {
                        monitoring.update(context);
                    }
                }
            }
        } catch (Exception e) {
            // An exception text replaces any errors collected from earlier documents.
            errorMessage = e.toString();
            mIsOk = false;
        } finally {
            // Disconnects the last client once more on every exit, including break and exceptions.
            if (client != null) {
                client.disconnect();
            }
        }

        return Boolean.valueOf(mIsOk);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // The listener receives the task itself so it can read getErrorMessage.
        if (listener != null) listener.onReserveComplete(this);
    }
}
