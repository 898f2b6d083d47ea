/*
 * Loads the list of current orders from the server for an operation code and a date, which
 * defaults to now. A non-null first argument stands in for the server reply. A usable reply,
 * meaning non-null and without "<ERR>", is written raw to filePath and then parsed into Status
 * entries. getStatuses returns those entries after onPostExecute notifies the callback.
 * doInBackground returns true only when parsing succeeds, but the callback receives the task, not
 * that flag.
 */
package com.rennerix.mtrade.grinfeld.roman.background;

import android.os.AsyncTask;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;
import com.rennerix.mtrade.grinfeld.roman.callbacks.OrderListCallback;
import com.rennerix.mtrade.grinfeld.roman.entity.Status;
import com.rennerix.mtrade.grinfeld.roman.net.FtpConfig;
import com.rennerix.mtrade.grinfeld.roman.net.ServerClient;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class OrderListTask extends AsyncTask<String, Integer, Boolean> {
    private FtpConfig settings;
    private ServerClient connection;
    private OrderListCallback callback;
    private ArrayList<com.rennerix.mtrade.grinfeld.roman.entity.Status> statuses;
    private String operation;
    private Date date;
    private String result = null;
    private String filePath;

    public OrderListTask(FtpConfig settings, String operation, Date date, String filePath,
                         OrderListCallback callback) {
        this.settings = settings;
        this.operation = operation;
        // A null date means the current moment.
        if (date != null)
            this.date = date;
        else
            this.date = new Date(System.currentTimeMillis());
        this.filePath = filePath;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        if (params != null)
            result = params[0];
        if (result == null) {
            // The operation code appears twice, around the command name, followed by the date
            // formatted with TimeFormatter.dateFormats.
            String connQuery = String.format(Locale.ENGLISH, "%s;%s;%s;%s;%s;%s", "COMMAND", operation,
                    "ЗаказыВОперативке", operation, TimeFormatter.dateFormats.format(date), "<EOF>");
            connection = new ServerClient(settings);
            if (connection.connect()) {
                connection.send(connQuery);
                result = connection.readResponse();
            } else {
                // A failed connect ends the task with false, and statuses stays null.
                return false;
            }
            connection.disconnect();
        }
        if (result != null && !result.contains("<ERR>")) {
            // run() is called directly, so the file is written on this worker thread before
            // parsing starts.
            new Runnable() {
                @Override
                public void run() {
                    FileOutputStream fout = null;
                    try {
                        fout = new FileOutputStream(filePath);
                        OutputStreamWriter sw = new OutputStreamWriter(fout);
                        // The reply is written with the platform default charset. Closing the
                        // writer also closes fout.
                        sw.write(result);
                        sw.close();
                    } catch (Exception e) {
                        // A failed write is only logged, so parsing still runs and the task can
                        // return true without a saved file.
                        AppUtils.logError("!->GetOrderListTask", e.toString());
                    } finally {
                        if (fout != null) {
                            try {
                                fout.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }.run();
            try {
                // Parses the same reply string that was written to disk.
                statuses = com.rennerix.mtrade.grinfeld.roman.entity.Status.loadOrdersFromString(result);
            } catch (Exception e) {
                // statuses is reset to null on a parse failure so callers can tell it apart from a
                // successful load.
                statuses = null;
                e.toString();
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onPreExecute() {

    }

    /**
     * Returns null unless the last run parsed a usable reply.
     */
    public ArrayList<com.rennerix.mtrade.grinfeld.roman.entity.Status> getStatuses() {
        return statuses;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // The callback fires on success and failure alike, so it should check getStatuses for
        // null.
        if (callback != null)
            callback.onOrdersLoaded(this);
    }
}
