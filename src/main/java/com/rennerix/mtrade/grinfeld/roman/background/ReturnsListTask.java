/*
 * Fetches the list of return documents for a user and a date, or accepts a reply string passed to
 * execute. It saves the raw text to a file and parses it into Status objects. The socket request
 * and the file write both run on the worker thread. The result is true only when the reply has no
 * "<ERR>" and parsing succeeds. On the UI thread, the callback receives the task and reads
 * getStatuses.
 */
package com.rennerix.mtrade.grinfeld.roman.background;

import android.os.AsyncTask;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.callbacks.OrderListCallback;
import com.rennerix.mtrade.grinfeld.roman.entity.Status;
import com.rennerix.mtrade.grinfeld.roman.net.ServerClient;
import com.rennerix.mtrade.grinfeld.roman.net.FtpConfig;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Загрузка списка документов для возврата
 */
public class ReturnsListTask extends AsyncTask<String, Integer, Boolean> {
    private FtpConfig connection;
    private String userId;
    private String fileName;
    private ArrayList<com.rennerix.mtrade.grinfeld.roman.entity.Status> statuses;
    /**
     * Defaults to the construction time. The constructor keeps this default when it is given a
     * null date.
     */
    private Date date = Calendar.getInstance().getTime();
    private OrderListCallback callback;

    private String response = null;

    public ReturnsListTask(FtpConfig connection, String userId, Date date, String fileName, OrderListCallback callback) {
        this.connection = connection;
        this.userId = userId;
        if (date != null)
            this.date = date;

        this.fileName = fileName;
        this.callback = callback;
    }

    private void reset() {
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // A string passed to execute is treated as the server reply, and the network request is
        // skipped. Passing null fetches the reply from the server.
        if (params != null)
            response = params[0];
        if (response == null) {
            // The date goes out in TimeFormatter.ruShortDateFormat, and userId appears both as the
            // sender and as the argument.
            String packet = String.format(Locale.ENGLISH, "%s;%s;%s;%s;%s;%s", "COMMAND", userId,
                    "ВозвратыВОперативке", userId, TimeFormatter.ruShortDateFormat.format(date), "<EOF>");

            ServerClient session = new ServerClient(connection);
            if (!session.connect())
                return false;

            session.send(packet);

            response = session.readResponse();
            session.disconnect();

        }
        if (response != null && !response.contains("<ERR>")) {
            // run() is called directly, so the file is written on this worker thread before
            // parsing. A write failure is only logged and does not change the result.
            Runnable myRunnable = () -> {
                FileOutputStream fOut = null;
                try {
                    fOut = new FileOutputStream(fileName);
                    OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                    myOutWriter.write(response);
                    myOutWriter.close();
                } catch (Exception e) {
                    AppUtils.logError("!->GetReturnsListTask", e.toString());
                } finally {
                    try {
                        if (fOut != null)
                            fOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            };
            myRunnable.run();

            try {
                // Any parse exception is treated like a null list, so the task reports false.
                statuses = com.rennerix.mtrade.grinfeld.roman.entity.Status.loadReturnsFromString(response);
            } catch (Exception e) {
                statuses = null;
            }

            return statuses != null;
        } else {
            return false;
        }
    }

    public ArrayList<com.rennerix.mtrade.grinfeld.roman.entity.Status> getStatuses() {
        return statuses;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The reply text is dropped before the callback runs, and only the parsed statuses stay
        // readable.
        response = null;
        reset();
        if (callback != null) {
            callback.onReturnsLoaded(this);
        }
    }
}
