/*
 * Fetches the goods lines of orders from the server and turns the reply into display rows. Each
 * command goes over a socket ServerClient when connectionServer is "1"; otherwise it goes through
 * an HTTP ServerApi call, and the JSON "data" field becomes the reply. parseRows splits the reply
 * into entries, looks up each goods code in the local database and builds one map per known item.
 * rows keeps the parse of the last command that produced a reply, and onPostExecute hands the
 * loader to the callback, which reads getRows and getErrorMessage.
 */
package com.rennerix.mtrade.grinfeld.roman.background;

import android.app.Activity;
import android.os.AsyncTask;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.listeners.ResultCallback;
import com.rennerix.mtrade.grinfeld.roman.entity.Goods;
import com.rennerix.mtrade.grinfeld.roman.net.ServerApi;
import com.rennerix.mtrade.grinfeld.roman.net.ServerClient;
import com.rennerix.mtrade.grinfeld.roman.net.FtpConfig;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderTableLoader extends AsyncTask<String, Integer, Boolean> {

    /**
     * Prefix of every socket request, e.g. "GET_ORDER_TABLE_PART;<command>;<EOF>".
     */
    public static String tablePartCommand = "GET_ORDER_TABLE_PART";

    private Activity activity;
    private FtpConfig connector;
    private ServerClient serverChannel;
    private ResultCallback callback;
    private String errorMessage;
    private List<Map<String, String>> rows;

    public OrderTableLoader(Activity activity, FtpConfig connector, ResultCallback callback)
    {
        this.activity = activity;
        this.connector = connector;
        this.callback = callback;
    }

    /**
     * Expects entries like "code|count|amount|exists;". For "G1|2|150.5|1" the row gets the full
     * goods name, "2" plus a unit (a fixed label for weight goods, otherwise the base measure),
     * formatCurrency(150.5) and is_exist "1". Entries with fewer than two tokens or an unknown
     * code are dropped, and an exception drops only its own entry.
     */
    private List<Map<String, String>> parseRows(String source)
    {
        while (activity == null) {
            try {
                wait(100);
            } catch (Exception e) {
            }
        }

        MyApp myApp = (MyApp) activity.getApplication();

        List<Map<String, String>> data = new ArrayList<>();
        Map<String, String> row;
        StringTokenizer stk;
        String stroke = null;
        String[] rows = source.split(";");
        for (String aRow : rows) {
            try {
                stk = new StringTokenizer(aRow, "|");
                if (stk.countTokens() > 1) {
                    stroke = stk.nextToken();
                    Goods tmpGoods = Goods.load(myApp.getDatabase(), stroke);
                    if (tmpGoods != null && stk.hasMoreTokens()) {

                        String name = tmpGoods.getNameFull();
                        row = new HashMap<>(2);
                        row.put("goodsName", name);
                        row.put("count", String.format("%s %s", stk.nextToken(), tmpGoods.isWeightGood() ? "гол." : tmpGoods.getBaseMeash()));
                        // A missing amount token falls back to a fixed zero-currency text.
                        row.put("amount", stk.hasMoreTokens() ? AppUtils.formatCurrency(AppUtils.parseFloatSafe(stk.nextToken())) : "0,00 руб.");
                        if (stk.hasMoreTokens())
                            row.put("is_exist", stk.nextToken());
                        data.add(row);
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return data;
    }

    @Override
    protected Boolean doInBackground(String... commands)
    {
        String response;
        boolean error = false;
        for (String command : commands) {
            // The channel is chosen again for every command, reading the current config each time.
            if (AppConfig.getInstance(activity).connectionServer.equals("1")) {
                serverChannel = new ServerClient(connector);
                if (serverChannel.connect()) {
                    command = String.format("%s;%s;%s", tablePartCommand, command, "<EOF>");
                    serverChannel.send(command);
                    response = serverChannel.readResponse();
                }
                else {
                    // The failure is recorded but later commands still run; any failed command
                    // makes the task return false.
                    errorMessage = "Не удалось подключиться";
                    error = true;
                    continue;
                }
                // An error reply skips parsing and leaves errorMessage as it was, so rows keeps
                // the previous command's result.
                if (response.contains("<ERR>")) {
                    error = true;
                    continue;
                }

            }
            else {
                try {
                    Response httpResponse = ServerApi.callFunction("СодержаниеВОперативке", command, AppConfig.getServerCode(activity)).execute();
                    if (httpResponse.isSuccessful()) {
                        JSONObject jsonObject = new JSONObject(httpResponse.body().string());
                        response = jsonObject.getString("data");
                    }
                    else {
                        // A failed HTTP status parses as an empty reply, giving an empty row list
                        // without counting as an error.
                        response = "";
                    }
                }
                catch (IOException | JSONException e) {
                    errorMessage = e.getMessage();
                    error = true;
                    continue;
                }
            }
            // Each successful command replaces rows, so only the last one's items are kept.
            rows = parseRows(response);
        }

        return !error;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public List<Map<String, String>> getRows()
    {
        return rows;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean)
    {
        super.onPostExecute(aBoolean);
        // The callback receives the loader itself and reads its rows and error text from it.
        if (callback != null)
            callback.onOrderTableLoaded(this);
    }
}
