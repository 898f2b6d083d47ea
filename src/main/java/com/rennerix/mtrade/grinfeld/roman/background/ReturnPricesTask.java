/*
 * Asks the server for return prices of a list of ReturnItem codes for a user and a date, and
 * writes each price into the matching item in place. When connectionServer is "1", the request
 * goes over the ServerClient socket protocol. Otherwise it goes through the HTTP function call,
 * and any exception there falls back to the socket. Both paths then share the same "<ERR>" check
 * and the same reply parser. The callback gets the task itself and reads getErrorMessage and the
 * mutated item list.
 */
package com.rennerix.mtrade.grinfeld.roman.background;

import android.os.AsyncTask;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.callbacks.ReturnPricesCallback;
import com.rennerix.mtrade.grinfeld.roman.entity.ReturnItem;
import com.rennerix.mtrade.grinfeld.roman.net.FtpConfig;
import com.rennerix.mtrade.grinfeld.roman.net.ServerApi;
import com.rennerix.mtrade.grinfeld.roman.net.ServerClient;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Загрузка цен на товара для возврата
 */
public class ReturnPricesTask extends AsyncTask<Void, Integer, Boolean> {
    private FtpConfig connection;
    private ServerClient session;
    private ReturnPricesCallback callback;
    private String errorMessage = "";
    private String userId;
    private String date;
    private ArrayList<ReturnItem> returnItems;

    public ReturnPricesTask(FtpConfig connection, String userId, String date, ArrayList<ReturnItem> returnItems,
                            ReturnPricesCallback callback) {
        this.connection = connection;
        this.userId = userId;
        this.date = date;
        this.returnItems = returnItems;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * The reply holds rows separated by ";", each as code|price. For example, "A1|12.5;B2|3" sets
     * A1 to 12.5 and B2 to 3.
     */
    private void applyPrices(ArrayList<ReturnItem> items, String response) {
        String items_ = response;

        String priceStr = "";
        String codeGoods = null;
        String rows[] = items_.split(";");
        float price;
        for (String row : rows) {
            String cols[] = row.split("[|]");
            try {
                // A row without a "|" still sets codeGoods from cols[0] before cols[1] throws, so
                // the matching item gets price 0.
                codeGoods = cols[0];
                priceStr = cols[1];
            } catch (Exception e) {
                AppUtils.logError("!->GetReturnItemPricesTask", e.toString());
                priceStr = "0";
            }
            price = AppUtils.parseFloatSafe(priceStr);

            // Only the first item whose code matches, ignoring case, and whose info is not "1"
            // receives the price. Items with info "1" are never changed.
            for (ReturnItem item : items) {
                if (item.getCodeGoods().equalsIgnoreCase(codeGoods) && !item.getInfo().equals("1")) {
                    item.setPrice(price);
                    break;
                }
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (returnItems == null) {
            errorMessage = "Ошибка получения элементов возврата";
            return false;
        }
        // The full socket packet is "COMMAND;userId;ПолучитьЦеныВозврата;" plus
        // "userId;date;code1;code2;" plus "<EOF>". Each code ends with ";".
        String codeGoodsList = String.format("%s;%s;%s;", "COMMAND", userId, "ПолучитьЦеныВозврата");
        StringBuilder goodsList = new StringBuilder();
        goodsList.append(userId);
        goodsList.append(";");
        goodsList.append(date);
        goodsList.append(";");
        for (ReturnItem item : returnItems) {
            goodsList.append(item.getCodeGoods());
            goodsList.append(";");
        }
        String packet = codeGoodsList;
        if (AppConfig.getInstance(MyApp.getAppContext()).connectionServer.equals("1")) {
            session = new ServerClient(connection);
            if (!session.connect()) {
                errorMessage = "Не удалось подключиться";
                return false;
            }
            session.send(packet + goodsList.toString() + "<EOF>");
            String response = session.readResponse();
            session.disconnect();

            // Text before "<ERR>" becomes the error message, so "abc<ERR>" gives "abc". When
            // "<ERR>" starts the reply, the message stays "".
            if (response.contains("<ERR>")) {
                int errorIdx = response.indexOf("<ERR>");
                if (errorIdx > 0) {
                    errorMessage = response.substring(0, errorIdx);
                }
                return false;
            }
            applyPrices(returnItems, response);
            return true;

        } else {
            String functionName = "ПолучитьЦеныВозврата";
            String serverCode = AppConfig.getServerCode(MyApp.getAppContext());
            String response;
            try {
                // the trailing ";" is removed from goodsList in place
                okhttp3.Response hr = ServerApi.callFunction(functionName, goodsList.replace(goodsList.lastIndexOf(";"),
                        goodsList.lastIndexOf(";") + 1, "").toString(), serverCode).execute();
                // A non-2xx HTTP status is turned into "<ERR>", so the task fails with an empty
                // error message. A missing "data" key throws and falls back to the socket.
                if (hr.isSuccessful()) {
                    String text = hr.body().string();
                    JSONObject json = new JSONObject(text);
                    response = json.getString("data");
                } else {
                    response = "<ERR>";
                }
            } catch (Exception e) {
                // The socket fallback reuses goodsList after the trailing ";" was already removed
                // above. So this packet ends "…code2<EOF>" without the last ";".
                session = new ServerClient(connection);
                if (!session.connect()) {
                    errorMessage = "Не удалось подключиться";
                    return false;
                }
                session.send(packet + goodsList.toString() + "<EOF>");
                response = session.readResponse();
                session.disconnect();
            }

            if (response.contains("<ERR>")) {
                int errorIdx = response.indexOf("<ERR>");
                if (errorIdx > 0) {
                    errorMessage = response.substring(0, errorIdx);
                }
                return false;
            }
            applyPrices(returnItems, response);
            return true;
        }
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback decides success from the task state. The Boolean result is not passed on.
        if (callback != null) {
            callback.onTaskFinished(this);
        }
    }
}
