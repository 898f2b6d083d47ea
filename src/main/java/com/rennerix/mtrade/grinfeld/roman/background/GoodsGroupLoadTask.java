/*
 * Loads product groups from the database into Node lists off the UI thread and applies group
 * discounts to them. With no tree set, doInBackground loads the first level under the configured
 * root code into goodsTree. After setGoodsTree has supplied a tree, it instead loads the children
 * of parentNode, seeds them with the parent's discount, overrides that from the Discounts table
 * and attaches them with setChild. Mode 0 uses Node.loadSubGroups and mode 3
 * Node.loadSubGroupsSTM. onPostExecute hands the task itself to the listener, which reads the
 * result through getGoodsTree.
 */
package com.rennerix.mtrade.grinfeld.roman.background;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.entity.Node;
import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.interfaces.DataLoadListener;

import java.util.ArrayList;

/**
 * Загрузка списка групп
 */
public class GoodsGroupLoadTask extends AsyncTask<Void, Integer, Boolean> {

    private Context context;
    /**
     * Наблюдатель
     */
    private DataLoadListener listener;
    /**
     * Родительская группа
     */
    private Node parentNode;

    /**
     * Цены клиента
     */
    private String clientPriceCode;
    /**
     * Режим загрузки
     */
    private byte mode = 0;
    /**
     * Текст ошибки
     */
    private String errorMessage;
    /**
     * Дерево товарных групп
     */
    private ArrayList<Node> goodsTree;

    /**
     * mode selects the loader (0 or 3). parent matters only when a tree has been set before
     * execute, and clientPriceCode narrows discounts to one client price list.
     */
    public GoodsGroupLoadTask(Context context, DataLoadListener listener, byte mode, Node parent, String clientPriceCode) {
        this.context = context;
        this.listener = listener;
        this.mode = mode;
        this.parentNode = parent;
        this.clientPriceCode = clientPriceCode;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {

            ArrayList<Node> mGroup;
            SQLiteDatabase database = ((MyApp) context.getApplicationContext()).getDatabase();

            // Modes other than 0 and 3 load nothing and still return TRUE, leaving goodsTree as it
            // was.
            switch (mode) {
                case 0: {
                    // goodsTree decides the branch. Null means a first load of the root level.
                    // Non-null, as set through setGoodsTree, means expanding parentNode, and a
                    // null parentNode then does nothing.
                    if (goodsTree != null) {
                        // Добавленбие свои групп в предоставленное дерево
                        if (parentNode != null) {
                            // Загрузка дочерней группы
                            mGroup = Node.loadSubGroups(database, parentNode.getCode(), (byte) (parentNode.getLevel() + 1));
                            // Children inherit the parent's discount first, so a group with no own
                            // row in Discounts keeps it while applyDiscounts below overwrites the
                            // rest. The child level is the parent level plus one, e.g. 0 gives 1.
                            for (Node node : mGroup)
                                node.discount(parentNode.discount());

                            // Наложение скидок
                            if (clientPriceCode != null && clientPriceCode.length() > 0) {
                                // Runs only with a non-empty client price code; otherwise the
                                // children keep just the inherited discount.
                                applyDiscounts(database, parentNode.getCode(), clientPriceCode, mGroup);
                            }
                            if (mGroup != null) {
                                // Присоединение загруженной групыы
                                parentNode.setChild(mGroup);
                            }
                        }
                    } else {
                        // Загрузка корневой группы
                        goodsTree = Node.loadSubGroups(database, AppConfig.getInstance(context).getRootCode(), (byte) 0);

                        AppUtils.logInfo("!->LoadGoodsGroupTask", "mGoodsTree: " + String.valueOf(goodsTree));

                        // At root level discounts are applied even when clientPriceCode is null,
                        // and applyDiscounts then filters on the manager code alone.
                        applyDiscounts(database, AppConfig.getInstance(context).getRootCode(), this.clientPriceCode, this.goodsTree);
                    }
                    break;
                }
                // Same flow as mode 0, but through the STM loaders of Node.
                case 3: {
                    if (goodsTree != null) {
                        // Добавленбие свои групп в предоставленное дерево
                        if (parentNode != null) {
                            // Загрузка дочерней группы
                            mGroup = Node.loadSubGroupsSTM(database, parentNode.getCode(), (byte) (parentNode.getLevel() + 1));
                            for (Node node : mGroup)
                                node.discount(parentNode.discount());
                            // Наложение скидок
                            if (clientPriceCode != null && clientPriceCode.length() > 0) {
                                applyDiscounts(database, parentNode.getCode(), clientPriceCode, mGroup);
                            }
                            if (mGroup != null) {
                                // Присоединение загруженной групыы
                                parentNode.setChild(mGroup);
                            }
                        }
                    } else {
                        // Загрузка корневой группы
                        goodsTree = Node.loadSubGroupsSTM(database, AppConfig.getInstance(context).getRootCode(), (byte) 0);

                        AppUtils.logInfo("!->LoadGoodsGroupTask", "mGoodsTree: " + String.valueOf(goodsTree));
                        applyDiscounts(database, AppConfig.getInstance(context).getRootCode(), this.clientPriceCode, this.goodsTree);
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            // Any failure sets errorMessage and returns FALSE, and goodsTree or parentNode may
            // already hold partial results. onPostExecute still notifies the listener.
            errorMessage = ex.toString();
            AppUtils.logError("!->LoadGoodsGroupTask", errorMessage);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    public ArrayList<Node> getGoodsTree() {
        return goodsTree;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The listener gets the task, not the Boolean, so it sees a failure only as a missing or
        // unchanged tree.
        if (listener != null)
            listener.onGoodsGroupLoaded(this);
    }

    /**
     * Наложение скидок
     *
     * @param database       БД
     * @param fCodeParent    Группа, которй заданы скидки
     * @param fPriceClient   Кода прайс-листа клиента
     * @param fList          Список объектов, к которым нужно применить скидки
     */
    public void applyDiscounts(SQLiteDatabase database, String fCodeParent, String fPriceClient, ArrayList<Node> fList) {
        // A null list is a no-op, and no query is made.
        if(fList == null)
            return;
        Cursor data = null;
        try {
            int position0;
            int position1;
            // Only group rows (IsGroup = 1) for the current manager code are read. The client
            // price column joins the filter only when fPriceClient is non-null, giving two bound
            // arguments (manager, client) instead of one.
            String[] PARAMS_LOAD = new String[]{AppConfig.getInstance(context).getManagerCode()};
            String WHERE = String.format("%s = 1 AND %s = ? ", "IsGroup", "CodeAgentPrice");
            if (fPriceClient != null) {
                PARAMS_LOAD = new String[]{AppConfig.getInstance(context).getManagerCode(), fPriceClient};
                WHERE = String.format("%s AND %s = ?", WHERE, "CodeClientPrice");
            }
            data = database.query(
                    "Discounts",
                    null,
                    WHERE,
                    PARAMS_LOAD,
                    null, null, null);

            position0 = data.getColumnIndex("CodeGoodsPrice");
            position1 = data.getColumnIndex("DiscountSize");
            // Each discount row is matched case-insensitively to the first node with that code. A
            // later row for the same code overwrites the earlier value, and rows matching no node
            // are ignored. The size is cast to byte, so values outside -128..127 wrap.
            while (data.moveToNext()) {
                for (Node group : fList) {
                    if (!group.getCode().equalsIgnoreCase(data.getString(position0)))
                        continue;
                    AppUtils.logInfo("!->LoadGoodsGroupTask", group.getCode() + " "+ data.getString(position0));
                    group.discount((byte) data.getInt(position1));
                    break;
                }
            }
        } catch (Exception ignored) {
            // Errors are logged and swallowed, so nodes matched before the failure keep their new
            // discount.
            AppUtils.logError("!->LoadGoodsGroupTask", ignored.toString());
        } finally {
            if (data != null)
                data.close();
        }
    }

    /**
     * Must be called before execute to switch the task from root loading to expanding parentNode.
     */
    public void setGoodsTree(ArrayList<Node> goodsTree) {
        this.goodsTree = goodsTree;
    }
}
