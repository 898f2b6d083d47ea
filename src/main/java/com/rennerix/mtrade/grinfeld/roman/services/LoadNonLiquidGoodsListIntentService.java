/*
 * Loads a list of goods with prices and stock levels from the server and broadcasts it sorted by
 * name. The manager code and server type are read from preferences and AppConfig. Type "1" uses a
 * ServerConnection; other types use the HTTP function API and take its "data" field.
 * loadGoodsFromData clears the GoodsNonLiquid table, then matches each received record against
 * locally stored goods by code. It updates price, description and stock on each match, and flags
 * goods that already appear in the current order. broadcastResult sends the status byte, message
 * and list under the service's action string.
 */
package com.rennerix.mtrade.grinfeld.roman.services;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.entity.Goods;
import com.rennerix.mtrade.grinfeld.roman.entity.GoodsList;
import com.rennerix.mtrade.grinfeld.roman.entity.Order;
import com.rennerix.mtrade.grinfeld.roman.entity.OrderItem;
import com.rennerix.mtrade.grinfeld.roman.net.FtpConfig;
import com.rennerix.mtrade.grinfeld.roman.net.ServerApi;
import com.rennerix.mtrade.grinfeld.roman.net.ServerConnection;

import okhttp3.Response;
import okhttp3.ResponseBody;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class LoadNonLiquidGoodsListIntentService extends IntentService{

    private FtpConfig connectionSettings; // настройки для соединения
    /**
     * This is reset to the default at the start of each intent. It is replaced only by
     * server-supplied error text or by a specific failure message.
     */
    private String errorMessage = "Ошибка"; // окончательное сообщение
    private byte taskStatus = Byte.MAX_VALUE; // флаг статуса выполнения задачи
    /**
     * This field is kept between intents and stays null until the first parse. broadcastResult
     * sends whatever list is held at that moment.
     */
    private ArrayList<Goods> goodsList; // массив считанных товаров
    /**
     * This placeholder is overwritten from preferences before any request is built.
     */
    private String managerCode = "XXXXXX";

    public LoadNonLiquidGoodsListIntentService() {
        super("com.example.mtrade.loadnonliquidgoodslisttask");
    }

    /**
     * Records are separated by ";" and their fields by "|". The result is true on every path. An
     * exception is only logged, and the list then holds the records parsed before the failure.
     */
    private boolean loadGoodsFromData(String readData) {
        String[] goodsArray = readData.split(";");
        try {
            SQLiteDatabase db = ((MyApp)getApplicationContext()).getDatabase();
            // The table is emptied before parsing; this method inserts nothing back into it.
            db.execSQL("DELETE FROM GoodsNonLiquid");
            goodsList = new GoodsList();
            for (String goodInfo : goodsArray) {
                StringTokenizer token = new StringTokenizer(goodInfo, "|");
                // Records with fewer than five fields are skipped, and fields beyond the fifth are
                // ignored. For example, "123|10,5|box|kg|7,5" sets info "box kg" and stock 7.5.
                if (token.countTokens() >= 5) {
                    // информация по товару: код, цена, две части описания, остаток
                    String cCode = token.nextToken();
                    String cPrice = token.nextToken();
                    String cPackage = token.nextToken();
                    String cMeasure = token.nextToken();
                    String cNumInPackage = token.nextToken();
                    // находим среди товаров нужный по коду
                    Goods good = Goods.load(db, cCode);
                    // Codes that are not found in the local goods table are dropped from the
                    // result.
                    if (good != null) {
                        good.price(AppUtils.parseFloatSafe(cPrice));
                        String description = String.format("%s %s", cPackage, cMeasure);
                        good.setInfo(description);
                        // The comma is converted so that "7,5" parses. A non-numeric value throws,
                        // which aborts the remaining records and skips the order marking below.
                        float restOnStore = Float.parseFloat(cNumInPackage.replace(",", "."));
                        good.setRestOnStore(restOnStore);
                        goodsList.add(good);
                    }
                }
            }
            // For each order item, only the first list entry with a case-insensitively equal code
            // is flagged as in the document. The break stops the search at that entry.
            Order order = Order.getOrder();
            if (order != null) {
                Iterator<OrderItem> orderItemIterator = order.getItems().iterator();
                OrderItem orderItem;
                Iterator<Goods> goodsIterator;
                Goods goodInOrder;
                while (orderItemIterator.hasNext()) {
                    orderItem = orderItemIterator.next();
                    goodsIterator = goodsList.iterator();
                    while (goodsIterator.hasNext()) {
                        goodInOrder = goodsIterator.next();
                        if ((orderItem != null) && (goodInOrder != null) && (orderItem.getCodeGoods().equalsIgnoreCase(goodInOrder.getCode()))) {
                            goodInOrder.inDocument(true);
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            AppUtils.logError("!->LoadNonLiquidTask", ex.toString());
        }
        return true;
    }

    /**
     * отправка по рассылке результата выполнения задачи
     */
    private void broadcastResult() {
        Intent reportIntent = new Intent("com.example.mtrade.loadnonliquidgoodslisttask");

        reportIntent.putExtra("TaskStatus", taskStatus);
        reportIntent.putExtra("ErrorMessage", errorMessage);
        if (goodsList != null)
            Collections.sort(goodsList, ((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName())));
        reportIntent.putParcelableArrayListExtra("GoodsList", goodsList);
        sendBroadcast(reportIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The status and message are reset because the fields persist across intents handled by
        // the same instance.
        taskStatus = Byte.MAX_VALUE;
        errorMessage = "Ошибка";
        String cmd = "ОстаткиБрака";
        // считать настройки соединения
        connectionSettings = FtpConfig.fromPreferences(getApplicationContext());
        managerCode = AppUtils.getPrefString(getApplicationContext(), R.string.pref_codeManager);
        String typeServer = AppConfig.getInstance(getApplicationContext()).connectionServer;
        // Starting from "<ERR>" makes an unsuccessful HTTP response, or a null body, fall into the
        // error branch. There the index is 0, so the default message stays.
        String readString = "<ERR>";
        StringBuilder cmdBuilder;
        if (typeServer.equals("1")) {
            cmdBuilder = new StringBuilder(String.format("%s;%s;%s;", "COMMAND", managerCode, cmd));
            ServerConnection connection = new ServerConnection(connectionSettings);
            if (connection.connect()) {
                connection.send(cmdBuilder + "<EOF>");
                readString = connection.readResponse();
                // This path returns early after broadcasting, so disconnect only needs to run
                // after a successful connect.
                connection.disconnect();
            } else {
                errorMessage = "Не удалось подключиться";
                taskStatus = Byte.MIN_VALUE;
                broadcastResult();
                return;
            }
        } else {
            try {
                String server = AppConfig.getServerCode(getApplicationContext());
                Response response = ServerApi.callFunction(cmd, managerCode, server).execute();
                if (response.isSuccessful()) {
                    ResponseBody bodys = response.body();
                    if (bodys != null) {
                        String bodyString = bodys.string();
                        JSONObject jsonObject = new JSONObject(bodyString);
                        readString = jsonObject.getString("data");
                    }
                }
            } catch (Exception ex) {
                // Status is set here, but readString is still "<ERR>", so control reaches the
                // common failure broadcast anyway.
                taskStatus = Byte.MIN_VALUE;
            }
        }

        // проверяем нет ли в данных ошибочного сообщения
        if (!readString.contains("<ERR>")) {
            // парсинг полученных данных
            if (loadGoodsFromData(readString)) {
                broadcastResult();
                return;
            } else {
                errorMessage = "Ошибка при обработке входящего сообщения";
            }

        } else {
            int index = readString.indexOf("<ERR>");
            // Only text that comes before the first "<ERR>" becomes the message. For example, "No
            // data<ERR>" yields "No data", while a reply that starts with the marker keeps the
            // default.
            if (index > 0) {
                errorMessage = readString.substring(0, index);
            }
        }
        taskStatus = Byte.MIN_VALUE;
        broadcastResult();
    }
}
