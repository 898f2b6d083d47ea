/*
 * Fetches an auto-order for the current client and turns it into order items, either from a reply
 * string passed to execute or by sending a command over a DalimoClient connection and reading the
 * response. doInBackground first loads the client and the saved auto-order from the app database,
 * then arms the timer created in onPreExecute; if it fires after timeoutSeconds, the task is
 * marked timed out and the shared Order is filled from the saved auto-order. Reply records of
 * goods code, quantity and newbee flag are priced with a per-goods or client discount and
 * collected into orderItems. onPostExecute stops the timer and hands the task to the listener,
 * which reads getItems, getResult and isTimedOut.
 */
package com.rennerix.mtrade.grinfeld.roman.background;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.interfaces.AutoOrderListener2;
import com.rennerix.mtrade.grinfeld.roman.entity.Client;
import com.rennerix.mtrade.grinfeld.roman.entity.Goods;
import com.rennerix.mtrade.grinfeld.roman.entity.Order;
import com.rennerix.mtrade.grinfeld.roman.entity.OrderItem;
import com.rennerix.mtrade.grinfeld.roman.net.DalimoClient;
import com.rennerix.mtrade.grinfeld.roman.net.FtpConfig;
import com.rennerix.mtrade.grinfeld.roman.database.ColumnNames;

import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

public class AutoOrderTask extends AsyncTask<String, Void, Boolean> {

    private AutoOrderListener2 listener;
    /**
     * Items built from the server reply; the timer task replaces it with the saved auto-order list
     * when it fires.
     */
    private ArrayList<OrderItem> orderItems;
    /**
     * Goods codes skipped both when parsing the reply and when applying the saved auto-order; null
     * means nothing is excluded.
     */
    private ArrayList<String> excludedCodes;
    private DalimoClient connection = null;
    /**
     * Delay before the fallback runs, in seconds; multiplied by 1000 for Timer.schedule, so 60
     * gives 60000 ms.
     */
    private short timeoutSeconds = 60;
    /**
     * Set only by the timer task, so the listener can tell a fallback result from a server result.
     */
    private boolean timedOut = false;
    /**
     * Created in onPreExecute, so the task has to be started through execute for doInBackground to
     * find a timer to schedule on.
     */
    private Timer timer;
    private Context context;
    private String agentCode, clientCode, priceCode;
    /**
     * result holds the raw reply first, and is later overwritten with an error text, the cancel
     * message or addedMessage for the listener.
     */
    private String result, cancelledMessage, addedMessage;
    private FtpConfig connectionManager;
    private boolean needSertificate, needQualityDoc;
    /**
     * Saved auto-order rows read from the database, or null when the query matched nothing or
     * failed before any row.
     */
    private ArrayList<OrderItem> autoOrderItems;

    public AutoOrderTask(Context context, String agentCode, String clientCode, String priceCode, boolean sert, boolean qDoc) {
        this.context = context;
        this.agentCode = agentCode;
        this.clientCode = clientCode;
        this.priceCode = priceCode;
        this.needSertificate = sert;
        this.needQualityDoc = qDoc;
        result = "";
        // Messages are resolved here on the constructing thread, so the background code only
        // assigns strings.
        addedMessage = context.getString(R.string.mes_oi_added);
        cancelledMessage = this.context.getString(R.string.mes_cancelled_by_user);
        // Connection settings are read once at construction; later preference changes do not reach
        // this task.
        connectionManager = FtpConfig.fromPreferences(context);
    }

    /**
     * Проверяет вхождение кода товара в список исключений
     *
     * @param code - код товара
     * @return true - если список исключений содержит код, иначе - false;
     */
    private boolean containsCode(String code, ArrayList<String> excludedCodes) {
        // A null exclusion list means no code is excluded.
        if (excludedCodes == null) return false;
        // Linear search by equals; code "123" in ["045","123"] is at index 1, so the result is
        // true.
        return excludedCodes.indexOf(code) > -1;
    }

    /**
     * Загружает скидку
     *
     * @param db        - база данных
     * @param codeAgent - код агента
     * @param codeCli   - код клиента
     * @param codeGoods - код товара
     * @return - скидка
     */
    private byte loadDiscount(SQLiteDatabase db, String codeAgent, String codeCli, String codeGoods) {
        // 0 is returned when no row matches or the query fails, and the caller treats 0 as "use
        // the client's discount".
        byte res = 0;
        Cursor cursor = null;
        // Only non-group rows (IsGroup = 0) that match agent, client and goods codes exactly are
        // considered.
        String query = String.format("SELECT * FROM %s WHERE %s = 0 AND %s = ? AND %s = ? AND %s = ?", "Discounts", "IsGroup", "CodeAgentPrice", "CodeClientPrice", "CodeGoodsPrice");

        try {
            cursor = db.rawQuery(query, new String[]{codeAgent, codeCli, codeGoods});

            int ind = cursor.getColumnIndex("DiscountSize");
            if (cursor.moveToFirst()) {
                // Every matching row is read and each overwrites res, so the last row returned
                // decides the discount.
                do {
                    // DiscountSize is narrowed to a byte, so a stored 200 comes back as -56.
                    res = (byte) cursor.getShort(ind);
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());
            }
        } catch (Exception e) {
            AppUtils.logError("!->AutoOrderTask", e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }
        return res;
    }

    /**
     * Загружает сохранённый в базе автозаказ текущего клиента
     *
     * @param db - база данных
     */
    private void loadAutoOrder(SQLiteDatabase db) {
        Cursor cursor = null;
        ArrayList<OrderItem> list = null;

        // Agent, client and document flags come from the shared Order rather than the constructor
        // arguments, so Order.getOrder must already hold a client.
        String codeAgent = Order.getOrder().mCodeAgent;
        String clientCode = Order.getOrder().getClient().getCode();
        boolean QuDoc = Order.getOrder().mQualityDocs;
        boolean Sert = Order.getOrder().mSertificates;
        // Joins stock goods to the saved auto-order on goods code, limited to this agent and
        // client.
        String query = String.format("SELECT * FROM %s INNER JOIN %s ON %s.%s = %s.%s WHERE %s = ? AND %s = ?", "GoodsInStor", "AutoOrder", "GoodsInStor", ColumnNames.Code.columnName, "AutoOrder", "CodeGoods", "CodeAgent", "CodeCli");
        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(codeAgent), String.valueOf(clientCode)});
            // The list stays null when no rows match, which applyAutoOrder reads as nothing to
            // apply.
            if (cursor.getCount() > 0) {
                list = new ArrayList<>();
            }
            while (cursor.moveToNext()) {
                OrderItem orderItem = new OrderItem();
                orderItem.setCodeGoods(cursor.getString(ColumnNames.Code.columnIndex));
                orderItem.isQualityDocNeed(QuDoc);
                orderItem.isSertificateNeed(Sert);
                orderItem.setNameGoods(cursor.getString(ColumnNames.GoodsNameColumn.columnIndex));
                orderItem.mIsWeightGoods = cursor.getInt(ColumnNames.IsWeightGood.columnIndex) == 1;
                orderItem.setQuant(cursor.getFloat(ColumnNames.Quant.columnIndex));
                orderItem.numInPack(cursor.getFloat(ColumnNames.GoodsInStorColumn.columnIndex));
                orderItem.setPrice(cursor.getFloat(ColumnNames.PriceShop.columnIndex));
                int quantInd = cursor.getColumnIndex("Count");
                int mLInd = cursor.getColumnIndex("MLSign");
                int zInd = cursor.getColumnIndex("NewbeeSign");
                // The saved count is read as a float and truncated, so 2.7 becomes 2; the item
                // weight is that count times the unit weight.
                int count = (int) cursor.getFloat(quantInd);
                orderItem.setCount(count);
                orderItem.setWeight(count * cursor.getFloat(ColumnNames.Weight.columnIndex));
                if (cursor.getInt(zInd) == 1) {
                    orderItem.mHighLight = OrderItem.H_NEWBEE;
                }
                // The must-list check runs after the newbee check, so a row with both flags ends
                // up as H_MUSTLIST.
                if (cursor.getInt(mLInd) == 1) {
                    orderItem.mHighLight = OrderItem.H_MUSTLIST;
                }
                orderItem.isChecked(true);
                list.add(orderItem);
            }
        } catch (Exception e) {
            AppUtils.logError("!->AutoOrderTask", e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }
        // Assigned even after an exception, so rows read before the failure are kept.
        autoOrderItems = list;
    }

    /**
     * Заполняет текущий заказ позициями автозаказа, кроме исключённых
     *
     * @param typeAutoOrder - тип автозаказа
     */
    private void applyAutoOrder(byte typeAutoOrder) {
        try {
            Order order = Order.getOrder();
            if (order != null && autoOrderItems != null) {
                // Both lists are cloned so removing matches leaves autoOrderItems and the caller's
                // excludedCodes unchanged for a later call.
                ArrayList<OrderItem> list = (ArrayList<OrderItem>) autoOrderItems.clone();
                ArrayList<String> excluded = excludedCodes == null ? null : (ArrayList<String>) excludedCodes.clone();
                int ind;
                if (excluded != null) {
                    for (int i = 0; i < list.size(); i++) {
                        // Each exclusion entry is consumed by one match and i steps back because
                        // remove shifts the next item into slot i; items [A,B,C] with excluded [B]
                        // leave [A,C], and a second B item would stay unless B were listed twice.
                        ind = excluded.indexOf(list.get(i).getCodeGoods());
                        if (ind > -1) {
                            list.remove(i);
                            excluded.remove(ind);
                            i--;
                        }
                    }
                }
                // The current order is emptied first, so its previous items are replaced rather
                // than merged, then the auto-order type is recorded.
                order.clear();
                order.addItems(list);
                order.wasAutoOrder(typeAutoOrder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        // Returns false at once, without touching the network, when there is no current order or
        // client.
        if (Order.getOrder() == null || Order.getOrder().getClient() == null)
            return false;
        boolean mIsOk = false;

        try {
            SQLiteDatabase db = ((MyApp) context.getApplicationContext()).getDatabase();
            // The client may be null; pricing below then falls back to price type 2 and discount
            // 0.
            Client client = Client.load(db, clientCode);
            loadAutoOrder(db);
            try {
                // Runs on the Timer thread while doInBackground may still be working: stops the
                // timer, flags the timeout and applies the saved auto-order to the shared Order as
                // type 2.
                TimerTask cancelTask = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        timedOut = true;
                        orderItems = autoOrderItems;
                        applyAutoOrder((byte) 2);
                        cancel();
                    }
                };
                timer.schedule(cancelTask, timeoutSeconds * 1000);
            } catch (Exception ex) {
                AppUtils.logError("!->AutoOrderTask", ex.toString());
            }
            // A non-null first argument is taken as the server reply, and no connection is opened.
            if (strings != null && strings[0] != null) {
                result = strings[0];
                mIsOk = true;
            } else {
                connection = new DalimoClient(connectionManager);
                // On a failed connect, result holds the connection error and false is returned;
                // the finally block still disconnects.
                if (connection.connect()) {
                    mIsOk = true;
                } else {
                    result = connection.getLastError();
                    mIsOk = false;
                    return mIsOk;
                }
                // Fields are joined with semicolons and end with <EOF>; the agent code is sent
                // twice and the client code is uppercased.
                String message = String.format("%s;%s;%s;%s;%s;%s;%s", "COMMAND", agentCode, "ПолучитьАвтозаказ", agentCode, clientCode.toUpperCase(), priceCode, "<EOF>");
                connection.send(message);
                result = connection.readResponse();

                if (isCancelled()) {
                    result = cancelledMessage;
                    mIsOk = false;
                }
                connection.disconnect();
                // Cancelling after the reply arrives keeps the fallback from running; when the
                // reply is passed in, the timer stays armed until onPostExecute.
                timer.cancel();
            }
            // Any "ERR" marks failure and result keeps only the text before it, so "no stock
            // ERR12" becomes "no stock ".
            if (result != null && result.contains("ERR")) {
                int beginIndex = result.indexOf("ERR");
                result = result.substring(0, beginIndex);
                mIsOk = false;
            } else {
                // The reply is a list of ';'-separated records, each "code|quant|newbee".
                String[] lines = result.split(";");

                if (isCancelled()) {
                    result = cancelledMessage;
                    mIsOk = false;
                }
                orderItems = new ArrayList<>();
                //Загрузка типа цены и скидки
                byte typePrice = client == null ? (byte) 2 : client.mPriceType;
                byte typeDiscount = client == null ? (byte) 0 : client.mDiscount;
                for (String line : lines) {
                    if (isCancelled()) {
                        result = cancelledMessage;
                        mIsOk = false;
                        break;
                    }
                    StringTokenizer tokenizer = new StringTokenizer(line, "|");
                    int count = 0;
                    // Records with fewer than two '|' fields, such as an empty trailing segment,
                    // are skipped.
                    if (tokenizer.countTokens() > 1) {
                        String goodsCode = tokenizer.nextToken();
                        if (!containsCode(goodsCode, excludedCodes)) {
                            // An empty or missing quantity field means 1.
                            int quant;
                            try {
                                String quantStr = tokenizer.nextToken();
                                if (quantStr.length() > 0)
                                    quant = AppUtils.parseIntSafe(quantStr);
                                else
                                    quant = 1;
                            } catch (NoSuchElementException e) {
                                quant = 1;
                            }
                            boolean isNewBee = false;
                            try {
                                String new_bee_str = tokenizer.nextToken();
                                // Only the text "1", in any case, marks the goods as new.
                                isNewBee = new_bee_str.equalsIgnoreCase("1") ? true : false;
                            } catch (NoSuchElementException e) {
                                isNewBee = false;
                            }
                            Goods goods = Goods.load(db, goodsCode);
                            // Goods missing from the local database are dropped silently.
                            if (goods == null)
                                continue;
                            // Загрузка скидки
                            byte discount = loadDiscount(db, AppConfig.getInstance(context).getManagerCode(), clientCode, goodsCode);
                            if (discount == 0) {
                                discount = typeDiscount;
                            }
                            goods.calcVisiblePrice(typePrice, discount);
                            OrderItem oi = new OrderItem(goods);
                            boolean isRegMercury = Order.getOrder().getClient().isRegMercury();
                            byte typeMoney = Order.getOrder().mTypeMoney;
                            // The Mercury flag is copied only for clients not registered in
                            // Mercury and money type 2.
                            if (!isRegMercury && typeMoney == 2) {
                                oi.setIsMercury(goods.getIsMercury());    //Признак Меркурий
                            }
                            oi.setNonCash(goods.isNonCash());
                            float packCount;
                            // Weight goods keep the raw quantity; other goods convert it to whole
                            // packs, truncated with a minimum of 1, so 25 with 10 per pack gives 2
                            // and 4 gives 1.
                            if (goods.isWeightGood()) {
                                oi.setCount(quant);
                            } else {
                                packCount = quant / goods.getQuant();
                                count = packCount < 1 ? 1 : (int) packCount;
                                oi.setCount(count);
                            }
                            if (isNewBee)
                                oi.mHighLight = 1;
                            else
                                oi.mHighLight = 0;
                            oi.isChecked(true);
                            oi.isSertificateNeed(needSertificate);
                            oi.isQualityDocNeed(needQualityDoc);
                            orderItems.add(oi);
                        }
                    }
                }
                result = addedMessage;
            }
        } catch (Exception e) {
            // Any exception text becomes the result shown to the listener.
            result = e.toString();
            AppUtils.logError("!->AutoOrderTask", result);
            mIsOk = false;
        } finally {
            // Disconnects again on every exit path, including early return and exceptions.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return mIsOk;
    }

    public ArrayList<OrderItem> getItems() {
        return orderItems;
    }

    public String getResult() {
        return result;
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // Stops the timer so the fallback cannot run after the listener has been notified.
        if (timer != null) timer.cancel();
        if (listener != null) listener.onAutoOrderFinished(this);
    }

    public void setExcludedCodes(ArrayList<String> excludedCodes) {
        this.excludedCodes = excludedCodes;
    }

    @Override
    protected void onPreExecute() {
        // onPreExecute runs on the calling thread before doInBackground, so the timer exists by
        // the time it is scheduled.
        timer = new Timer();
    }

    public void setListener(AutoOrderListener2 listener) {
        this.listener = listener;
    }
}
