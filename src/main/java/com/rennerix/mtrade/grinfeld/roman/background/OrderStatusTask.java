/*
 * Fetches order statuses for one date in the background, stores them in the local OrderStatus
 * table and then notifies a listener. doInBackground either sends a route command to the server
 * through ServerClient and reads the reply, or takes a ready reply as its first parameter.
 * parseOrderStatuses turns the reply into INSERT statements, which run in one batch after the
 * table is cleared. onPostExecute calls the listener whether the load succeeded or not, so the
 * listener has to read the table itself to see the result.
 */
package com.rennerix.mtrade.grinfeld.roman.background;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;
import com.rennerix.mtrade.grinfeld.roman.callbacks.OrderListCallback;
import com.rennerix.mtrade.grinfeld.roman.database.DatabaseHelper;
import com.rennerix.mtrade.grinfeld.roman.net.FtpConfig;
import com.rennerix.mtrade.grinfeld.roman.net.ServerClient;

import java.util.ArrayList;
import java.util.Date;

public class OrderStatusTask extends AsyncTask<String, Integer, Boolean> {

    private Context context;
    private OrderListCallback listener;
    private ServerClient session;

    private String date;

    /**
     * The date is formatted once here, so every request made by this task carries the date given
     * at construction.
     */
    public OrderStatusTask(Context context, OrderListCallback listener, Date date) {
        this.context = context;
        this.listener = listener;

        session = new ServerClient(FtpConfig.fromPreferences(context));

        this.date = TimeFormatter.ruShortDateFormat.format(date);
    }

    // doubles single quotes so the value can be placed inside an SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Splits the reply into records on ';' and each record into up to five '|' fields (client,
     * expeditor, phone, status, order type), returning one INSERT per record or null for an empty
     * reply. Java's split drops trailing empty strings, so "a|b|1|ok|N;" yields one record, not
     * two.
     */
    private String[] parseOrderStatuses(String orderStatuses) {
        String[] individualStatuses = orderStatuses.split(";");
        if (individualStatuses.length < 1 || orderStatuses.equals("")) return null;

        ArrayList<String> values = new ArrayList<>();

        String client, expeditor, phone, status, docType;
        for (String rawValues : individualStatuses) {
            client = expeditor = phone = status = docType = "";
            // Limit -1 keeps trailing empty fields, so "A|B||" gives four entries; fields missing
            // from a short record stay empty strings, and fields past the fifth are ignored.
            String[] values2 = rawValues.split("\\|", -1);
            int valuesCount = values2.length;
            for (int i = 0; i < valuesCount; i++) {
                switch (i) {
                    case 0:
                        client = values2[i];
                        break;
                    case 1:
                        expeditor = values2[i];
                        break;
                    case 2:
                        phone = AppUtils.keepDigits(values2[i]);
                        break;
                    case 3:
                        status = values2[i];
                        break;
                    case 4:
                        docType = values2[i];
                        break;
                }
            }
            values.add(String.format("INSERT INTO %s (%s, %s, %s, %s, %s) VALUES ('%s', '%s', '%s', '%s', '%s')",
                    "OrderStatus", "Client", "Expeditor",
                    "Phone", "Status", "OrderType",
                    escapeSql(client), escapeSql(expeditor), escapeSql(phone), escapeSql(status), escapeSql(docType)));
        }

        return values.toArray(new String[values.size()]);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected Boolean doInBackground(String... params) {
        String query = null;

        if (params != null) {
            query = params[0];
        }

        // A non-null first parameter is used as the reply itself, and no connection is made.
        String response = query;
        if (query == null) {
            // формирование запроса
            query = String.format("%s;%s;%s;%s;%s;", "COMMAND", AppConfig.getInstance(context).getManagerCode(), "ПолучитьМаршруты",
                    AppConfig.getInstance(context).getManagerCode(), date);

            // A failed connection returns before the table is touched, leaving the previous
            // statuses in place.
            if (!session.connect()) {
                return false;
            }

            session.send(query + "<EOF>");
            response = session.readResponse();
            session.disconnect();
        }

        // Any reply containing ERR counts as a failure and also leaves the table unchanged.
        if (response.contains("ERR")) {
            int errorIndex = response.indexOf("ERR");
            if (errorIndex > 0) {
                response.substring(0, errorIndex);
            }
            return false;
        }

        try {
            SQLiteDatabase db = ((MyApp) context.getApplicationContext()).getDatabase();
            // Old rows are deleted before parsing, so an empty reply leaves the table empty; any
            // exception here is only logged and the task still reports true.
            db.execSQL("DELETE FROM OrderStatus");

            String[] values = parseOrderStatuses(response);
            if (values != null) {
                DatabaseHelper.execMultipleSQLTxn(db, values);
            }

        } catch (Exception e) {
            AppUtils.logError("!->GetOrderStatusTask", e.toString());
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if (listener != null) listener.onDocsLoaded(this);
    }
}
