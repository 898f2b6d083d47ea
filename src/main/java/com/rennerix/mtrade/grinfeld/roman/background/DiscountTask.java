/*
 * Asks the server for discounted prices for one client's order lines and writes the answer back
 * onto the caller's `OrderItem` list, which is changed in place on the background thread. If the
 * first argument is null, `doInBackground` builds a command from every item's code and quantity,
 * sends it over `FtpClient` and reads the reply. Otherwise the argument is used as a ready reply.
 * A reply with `<ERR>` fills `error`; any other reply updates prices and stock flags. A progress
 * dialog is shown before the work, and `onPostExecute` closes it before calling
 * `onStockCheckFinished`.
 */
package com.rennerix.mtrade.grinfeld.roman.background;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.entity.OrderItem;
import com.rennerix.mtrade.grinfeld.roman.interfaces.AutoOrderListener;
import com.rennerix.mtrade.grinfeld.roman.net.FtpClient;
import com.rennerix.mtrade.grinfeld.roman.net.FtpConfig;

import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * The `Byte` result is 0 when a reply was applied and -1 on connect failure or `<ERR>`.
 * `onPostExecute` ignores it, so listeners only learn of failures through `getError`.
 */
public class DiscountTask extends AsyncTask<String, Integer, Byte> {

    private Context context;
    private ProgressDialog progressDialog;
    private AutoOrderListener listener;
    private String clientCode;
    private ArrayList<OrderItem> items;
    /**
     * Holds the server text before `<ERR>`. It stays empty when connecting fails or `<ERR>` starts
     * the reply.
     */
    private String error;
    /**
     * Only changed through `setApplied`; nothing in this task sets it.
     */
    private boolean applied;
    private FtpConfig ftpConfig;
    private FtpClient connection;

    public DiscountTask(Context context, String clientCode, ArrayList<OrderItem> items, AutoOrderListener listener) {
        super();
        error = "";
        applied = false;
        this.context = context;
        this.clientCode = clientCode;
        this.items = items;
        this.listener = listener;
        ftpConfig = FtpConfig.fromPreferences(context);
    }

    private void dismissDialog() {
        if (progressDialog == null) {
            return;
        }
        progressDialog.hide();
        progressDialog.dismiss();
    }

    /**
     * Методы, вызываемые для предварительных действий
     */
    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.mes_wait_for_load));
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    /**
     * Метод, вызываемый после окончания работы
     */
    @Override
    protected void onPostExecute(Byte res) {
        dismissDialog();
        if (listener != null) {
            listener.onStockCheckFinished(this);
        }
    }

    // принимаем ответ
    private void applyDiscountResponse(String ret) {
        // Records are separated by ";" and fields by "|". For example, "A1|12.50|0" sets item A1's
        // price to 12.5 and marks it out of stock.
        String[] arr = ret.split(";");
        for(String s : arr) {
            try {
                StringTokenizer st2 = new StringTokenizer(s, "|");
                // Records with fewer than three fields, such as plain header tokens, are skipped.
                if (st2.countTokens() > 2) {
                    String code = st2.nextToken();
                    String price = st2.nextToken();
                    String estimate = st2.nextToken();
                    if(code.length() == 0) {
                        continue;
                    }
                    // Codes match case-insensitively, and only the first matching item is updated.
                    for (OrderItem item: items) {
                        if (item.getCodeGoods().equalsIgnoreCase(code)) {
                            if (!item.mIsSpecialPrice) { // скидка не применяется к спецпредложению
                                item.setPrice(AppUtils.parseFloatSafe(price));
                            }
                            // An estimate of "0" marks the item out of stock unless it is custom
                            // or perishable.
                            if (estimate.equalsIgnoreCase("0")) {
                                if (item.getIsCustom() != 1 && !item.perishable()) {
                                    item.notInStock(true);
                                }
                            }
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // A bad record is logged and the loop moves on to the next one.
                AppUtils.logError("Ошибка", e.toString());
            }
        }
    }

    /**
     * Запускаем в фоновом потоке
     */
    @Override
    protected Byte doInBackground(String... strings) {
        byte result = -1;
        String response;

        // The caller must pass at least one argument, even if it is null, or `strings[0]` throws.
        if (strings[0] == null) {
            String nl = ";";
            String sep = "|";
            AppConfig config = AppConfig.getInstance(context);
            // An item with code A1 and 3 pieces adds "A1#3.00|", giving
            // "COMMAND;<manager>;РасчетСкидки;999;<client>;A1#3.00|;". `send` then appends
            // "<EOF>".
            StringBuilder command = new StringBuilder(String.format(Locale.ENGLISH, "%s;%s;%s;%d;%s;",
                    "COMMAND", config.getManagerCode(), "РасчетСкидки", 999, clientCode));
            float count;
            for (OrderItem oi : items) {
                if (oi.mIsWeightGoods) {
                    count = oi.getTotalWeight();
                } else {
                    count = oi.getCountInPieces();
                }
                command.append(String.format(Locale.ENGLISH, "%s#%.2f%s", oi.getCodeGoods(), count, sep));
            }
            command.append(nl);
            connection = new FtpClient(ftpConfig);
            // On connect failure the task returns -1 with `error` still empty.
            if (!connection.connect()) {
                return result;
            }
            connection.send(command + "<EOF>");
            response = connection.readResponse();
            AppUtils.logInfo("#AskDiscountTask", "РасчетСкидки APP: " + response);
            connection.disconnect();
        } else {
            response = strings[0];
        }
        if (response.contains("<ERR>")) {
            int index = response.indexOf("<ERR>");
            if (index > 0) {
                error = response.substring(0, index);
            }
        } else {
            applyDiscountResponse(response);
            result = 0;
        }
        return result;
    }

    public String getError() {
        return error;
    }

    public boolean isApplied() {
        return applied;
    }

    public void setApplied(boolean apply) {
        applied = apply;
    }

}
