/*
 * Fetches the minimum order sum for a client, tied to the current order's shipping date. A
 * non-null first argument is treated as a ready reply. Otherwise doInBackground sends one COMMAND
 * line with the client, the formatted date and the user. A reply is returned only if it is
 * non-null and has no "<ERR>" marker, and a failed connect returns null. onPostExecute passes the
 * task to onTrafficLightLoaded.
 */
package com.rennerix.mtrade.grinfeld.roman.background;

import android.content.Context;
import android.os.AsyncTask;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.interfaces.MinOrderSumCallback;
import com.rennerix.mtrade.grinfeld.roman.entity.Order;
import com.rennerix.mtrade.grinfeld.roman.net.FtpConfig;
import com.rennerix.mtrade.grinfeld.roman.net.ServerClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MinOrderSumTask extends AsyncTask<String, Void, String> {
    private Context context;
    private FtpConfig settings;
    private ServerClient connection;
    private MinOrderSumCallback callback;
    private String result = null;
    private String userId;
    private String clientId;

    public MinOrderSumTask(Context context, MinOrderSumCallback callback, String userId, String clientId) {
        this.context = context;
        this.callback = callback;
        this.userId = userId;
        this.clientId = clientId;
    }

    @Override
    protected String doInBackground(String... params) {
        if (params != null) {
            // A supplied reply skips the server request but still goes through the "<ERR>" check
            // below.
            result = params[0];
        }
        if (result == null) {
            Order order = Order.getOrder();
            // The shipping date comes from the shared current Order, so that order must already
            // have one set.
            Date dateShip = order.getDateShip();
            // Formats the date as two-digit day, month and year separated by dots.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yy");
            String stringDateShip = simpleDateFormat.format(dateShip);
            // The request line is "COMMAND;clientId;МинимальнаяСуммаЗаказа;date;userId;<EOF>".
            String connQuery = String.format(Locale.ENGLISH, "%s;%s;%s;%s;%s;%s", "COMMAND", clientId,
                    "МинимальнаяСуммаЗаказа", stringDateShip, userId, "<EOF>");
            settings = FtpConfig.fromPreferences(context);
            connection = new ServerClient(settings);
            if (connection.connect()) {
                connection.send(connQuery);
                result = connection.readResponse();
            } else {
                return null;
            }
            connection.disconnect();
        }
        // Any reply containing "<ERR>" is turned into null, so the callback sees either a usable
        // reply or nothing.
        if (result != null && !result.contains("<ERR>")) {
            AppUtils.logInfo("#OrderGoodsFragment", String.valueOf(result));
            return result;
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // The task is handed over rather than s.
        callback.onTrafficLightLoaded(this);
    }
}
