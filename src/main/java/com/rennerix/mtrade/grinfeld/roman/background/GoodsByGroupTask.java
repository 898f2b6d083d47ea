/*
 * Sends one request over a ServerClient session for a group code and user, with the codes of a
 * supplied goods list attached, and keeps the raw reply. The connection settings are read from
 * preferences on the worker thread. When the task finishes on the UI thread, it passes itself to
 * the GoodsCallback instead of the reply string.
 */
package com.rennerix.mtrade.grinfeld.roman.background;

import android.content.Context;
import android.os.AsyncTask;

import com.rennerix.mtrade.grinfeld.roman.callbacks.GoodsCallback;
import com.rennerix.mtrade.grinfeld.roman.entity.Goods;
import com.rennerix.mtrade.grinfeld.roman.net.ServerClient;
import com.rennerix.mtrade.grinfeld.roman.net.FtpConfig;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Загрузка отгрузок по маст-листу
 */
public class GoodsByGroupTask extends AsyncTask<Void, Void, String> {
    private Context context;
    private FtpConfig connection;
    private ServerClient session;
    private String groupCode;
    private String response = null;
    private String userId;

    private ArrayList<Goods> goodsList;

    private GoodsCallback listener;

    /**
     * конструктор
     * @param groupCode  код группы
     * @param userId     id юзера, для к-го берём
     */
    public GoodsByGroupTask(Context context, GoodsCallback listener, String groupCode, String userId, ArrayList<Goods> goodsList) {
        this.context = context;
        this.listener = listener;
        this.groupCode = groupCode;
        this.userId = userId;
        this.goodsList = goodsList;
    }

    @Override
    protected String doInBackground(Void... voids) {
        StringBuilder goodsListStr = new StringBuilder();

        // A null goodsList leaves the codes segment empty, so the packet has ";;" where the codes
        // would go.
        if (goodsList != null) {
            for (Goods goods : goodsList) {
                // Every code is followed by "|", so codes A and B become "A|B|" with a trailing
                // pipe.
                goodsListStr.append(goods.getCode());
                goodsListStr.append("|");
            }
        }

        // userId appears twice: once as the sender field after COMMAND and again as a command
        // argument after groupCode.
        String packet = String.format(Locale.ENGLISH, "%s;%s;%s;%s;%s;%s;%s", "COMMAND", userId,
                "ПолучитьОтгрузкиПоМастЛисту", groupCode, userId, goodsListStr.toString(), "<EOF>");

        connection = FtpConfig.fromPreferences(context);

        session = new ServerClient(connection);
        if (!session.connect())
            return null;

        session.send(packet);

        response = session.readResponse();
        session.disconnect();

        // Returns null when there is no reply or the reply contains "<ERR>". The response field
        // still keeps the "<ERR>" text in that case.
        return response == null || response.contains("<ERR>") ? null : response;
    }

    @Override
    protected void onPostExecute(String responseStr) {
        super.onPostExecute(responseStr);

        // The listener gets the task itself, and the result argument is not forwarded.
        listener.onMustListLoaded(this);
    }
}
