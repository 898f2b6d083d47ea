/*
 * Loads the goods of one group off the UI thread behind a modal progress dialog and prepares them
 * for display. doInBackground picks a GoodsList loader from loadMode and priceMode. On the loaded
 * list it then computes visible prices from per-item discounts, marks must-list items for
 * highlighting, flags items already in the document and applies warehouse filters, which can drop
 * items and recompute their stock. setHighlightGroup and setClientPriceCode must be called before
 * execute, because the background step reads them. onPostExecute closes the dialog and passes the
 * task to the listener, which reads getGoodsList.
 */
package com.rennerix.mtrade.grinfeld.roman.background;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.fragments.GoodsListFragment;
import com.rennerix.mtrade.grinfeld.roman.entity.Goods;
import com.rennerix.mtrade.grinfeld.roman.entity.GoodsInDocument;
import com.rennerix.mtrade.grinfeld.roman.entity.GoodsList;
import com.rennerix.mtrade.grinfeld.roman.entity.Remainder;
import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.database.DatabaseHelper;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.interfaces.DataLoadListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Загрузчик товаров
 */
public class GoodsLoadTask extends AsyncTask<String, Integer, Boolean> {

    @Override
    @SuppressLint("LongLogTag")
    protected Boolean doInBackground(String... params) {

        // Without an argument array the configured root code is used as the group; otherwise only
        // the first argument counts.
        String mCodeGroup;
        if(params != null) {
            mCodeGroup = params[0];
        }else
            mCodeGroup = AppConfig.getInstance(context).getRootCode();
        try {
            SQLiteDatabase database = ((MyApp) context.getApplicationContext()).getDatabase();
                // Загрузка списка потоваров из базы
                switch (loadMode) {
                    // Mode 3 ignores priceMode.
                    case 3: {
                        goodsList = GoodsList.loadChildSTM(database, mCodeGroup);
                        break;
                    }
                    // Mode 2 loads from the matrix with the group and client price code as query
                    // arguments. priceMode 1 uses goodsInStorPositiveByClientQuery, and any other
                    // value uses goodsInStorByClientAndGoodsQuery.
                    case 2: {
                        switch (priceMode) {
                            case 1:
                                goodsList = GoodsList.loadMatrix(database, DatabaseHelper.goodsInStorPositiveByClientQuery, new String[]{mCodeGroup, clientPriceCode});
                                break;
                            default:
                                goodsList = GoodsList.loadMatrix(database, DatabaseHelper.goodsInStorByClientAndGoodsQuery, new String[]{mCodeGroup, clientPriceCode});
                        }
                        break;
                    }
                    // In mode 0, priceMode 1 loads with rest and 2 uses the STM loader. 0 or any
                    // other value uses the plain child loader.
                    case 0: {
                        switch (priceMode) {
                            case 0:
                                goodsList = GoodsList.loadChild(database, mCodeGroup);
                                break;
                            case 1:
                                goodsList = GoodsList.loadChildWithRest(database, mCodeGroup);
                                break;
                            case 2:
                                goodsList = GoodsList.loadChildSTM(database, mCodeGroup);
                                break;
                            default:
                                goodsList = GoodsList.loadChild(database, mCodeGroup);
                        }
                        break;
                    }
                    // Mode 4 ignores the group and builds the list from the highlight group's
                    // must-list, with one Goods.load per code. A null or empty must-list leaves
                    // goodsList null, which skips every later step. Any loadMode not handled here
                    // also leaves it null.
                    case 4: {
                        ArrayList<String> mMustList = GoodsList.loadMustList(database, AppConfig.getInstance(context).getManagerCode(), highlightGroup, null);
                        if (mMustList != null && mMustList.size() > 0) {
                            GoodsList tmpList = new GoodsList();
                            for (String barcode : mMustList)
                                tmpList.add(Goods.load(database, barcode));
                            goodsList = tmpList;
                        }
                        break;
                    }
                }
                // Everything below changes the loaded list in place; a null list reaches the
                // listener as null.
                if (goodsList != null) {

                    // Matrix lists (mode 2) keep their loaded prices. Other modes read per-item
                    // discounts (IsGroup = 0) for the manager and client price. An item with a
                    // discount row gets its visible price from the primary type and that discount;
                    // otherwise it gets it from the primary and secondary price types.
                    if (loadMode != 2) {
                        ArrayList<DiscountEntry> mDiscounts = loadDiscounts(database, AppConfig.getInstance(context).getManagerCode(), clientPriceCode);

                        for (Goods goods : goodsList) {
                            DiscountEntry entry = findDiscount(mDiscounts, goods.getCode());
                            if (entry != null) {
                                goods.calcVisiblePrice(primaryPriceType, entry.getDiscountSize());
                            } else {
                                goods.calcVisiblePrice(primaryPriceType, secondaryPriceType);
                            }
                        }
                    }
                    // Unlike mode 4, this must-list is limited to the current group. Each code
                    // highlights the first item whose code matches case-insensitively.
                    ArrayList<String> mMustList = GoodsList.loadMustList(database, AppConfig.getInstance(context).getManagerCode(), highlightGroup, mCodeGroup);
                    if (mMustList != null && mMustList.size() > 0) {
                        for (String barcode : mMustList) {
                            for (Goods goods : goodsList) {
                                if (goods.getCode().equalsIgnoreCase(barcode)) {
                                    goods.setHighLight((byte) 1);
                                    break;
                                }
                            }
                        }
                    }
                    // Flags the first list item that matches each document line
                    // case-insensitively; a null documentGoods skips this.
                    if (documentGoods != null) {
                        for (GoodsInDocument goodsInDocument : documentGoods) {
                            for (Goods goods : goodsList) {
                                if (goodsInDocument.getCode().equalsIgnoreCase(goods.getCode())) {
                                    goods.inDocument(true);
                                    break;
                                }
                            }
                        }
                    }
                    // Codes stocked in checked warehouses are kept, and codes stocked only in
                    // unchecked ones are removed. For example, checked A holds {1, 2} and
                    // unchecked B holds {2, 3]: remove starts as {2, 3}, loses 2 because A has it,
                    // and item 3 is dropped from the list.
                    if (remainderFilters != null && remainderFilters.size() > 0) {

                        Set<String> remove = new LinkedHashSet<>();
                        Set<String> rest0 = new LinkedHashSet<>();

                        for (GoodsListFragment.WarehouseFilter filter : remainderFilters) {
                            String stringClient = filter.getName();
                            if (filter.isChecked()) {
                                List<String> list2 = Remainder.loadCodeGoodsToSclad(context, stringClient);
                                if (list2 != null) {
                                    rest0.addAll(list2);
                                }
                            } else {
                                List<String> list2 = Remainder.loadCodeGoodsToSclad(context, stringClient);
                                if (list2 != null) {
                                    remove.addAll(list2);
                                }
                            }
                        }

                        // Takes out of remove every code that a checked warehouse also holds, so
                        // an item stocked in any selected warehouse survives.
                        for (Iterator<String> iterator = remove.iterator(); iterator.hasNext(); ) {
                            String stringRemove = iterator.next();
                            for (String stringRemove2 : rest0) {
                                if (stringRemove.equals(stringRemove2)) {
                                    iterator.remove();
                                    break;
                                }
                            }
                        }

                        // Codes are compared case-sensitively here, unlike the matching above.
                        for (Iterator<Goods> iterator = goodsList.iterator(); iterator.hasNext(); ) {
                            Goods goods = iterator.next();
                            for (String stringRemove : remove) {
                                if (goods.getCode().equals(stringRemove)) {
                                    iterator.remove();
                                    break;
                                }
                            }
                        }
                        // Stock is recomputed only when at least one code was marked for removal.
                        // The sum covers the remainders that Remainder.load returns for the
                        // filters and skips empty strings, so "5" and "2.5" give 7.5. A
                        // non-numeric string throws and ends the task with FALSE.
                        if (remove.size() > 0) {

                            for (Goods goods : goodsList) {
                                Float restSum = 0f;
                                List<Remainder> listRest = Remainder.load(context, goods.getCode(), remainderFilters);
                                if (listRest != null) {
                                    for (Remainder remainder : listRest) {
                                        if (!remainder.getRemainder().isEmpty()) {
                                            restSum = restSum + Float.valueOf(remainder.getRemainder());
                                        }
                                    }
                                    goods.setRestOnStore(restSum);
                                }
                            }
                        }
                    }
            }

        } catch (Exception ex) {
            // Any failure returns FALSE with goodsList possibly half processed, and onPostExecute
            // still notifies the listener.
            ex.printStackTrace();
            ex.toString();
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Поиск в списке скидок
     */
    private DiscountEntry findDiscount(ArrayList<DiscountEntry> list, String code) {
        // Linear, case-insensitive search. The first entry wins when codes repeat, and null means
        // no match.
        for (DiscountEntry entry : list) {
            if (entry.getCode().equalsIgnoreCase(code))
                return entry;
        }
        return null;
    }

    /**
     * Pairs a goods code with its discount size as read from the Discounts table.
     */
    private class DiscountEntry {
        private float discountSize;

        public DiscountEntry(String code, float discountSize) {
            this.code = code;
            this.discountSize = discountSize;
        }

        public float getDiscountSize() {
            return discountSize;
        }

        public String getCode() {
            return code;
        }

        private String code;
    }

    /**
     * Загрузка списка скидок "В лоб"
     */
    @SuppressLint("LongLogTag")
    private ArrayList<DiscountEntry> loadDiscounts(SQLiteDatabase database, String agentPrice, String clientPrice) {
        // Always returns a list: empty when the query fails before any row, otherwise the rows
        // read up to the failure.
        ArrayList<DiscountEntry> mDiscounts = new ArrayList<>();
        String mSQlQuery = String.format("SELECT * FROM %s WHERE %s = 0 AND %s = ? AND %s = ?", "Discounts", "IsGroup", "CodeAgentPrice", "CodeClientPrice");
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(mSQlQuery, new String[]{agentPrice, clientPrice});
            int index0 = cursor.getColumnIndex("CodeGoodsPrice");
            int index1 = cursor.getColumnIndex("DiscountSize");
            while (cursor.moveToNext()) {
                mDiscounts.add(new DiscountEntry(cursor.getString(index0), cursor.getFloat(index1)));
            }
        } catch (Exception ex) {
            AppUtils.logError("!->LoadGoodsOnTreeClickTask", ex.toString());

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return mDiscounts;
    }

    /**
     * highlightGroup and clientPriceCode are not taken here; they arrive through their setters.
     */
    public GoodsLoadTask(Context context, ArrayList<GoodsInDocument> documentGoods, DataLoadListener listener, byte loadMode, byte priceMode, byte primaryPriceType, byte secondaryPriceType, List<GoodsListFragment.WarehouseFilter> remainderFilters) {
        this.context = context;
        this.listener = listener;
        this.loadMode = loadMode;
        this.priceMode = priceMode;
        this.documentGoods = documentGoods;
        this.primaryPriceType = primaryPriceType;
        this.secondaryPriceType = secondaryPriceType;
        this.remainderFilters = remainderFilters;
    }

    /**
     * текущий прогресс загрузки
     */
    private ProgressDialog progressDialog;

    /**
     * Контекст
     */
    private Context context;

    /**
     * Наблюдатель
     */
    private DataLoadListener listener;

    private GoodsList goodsList;

    /**
     * Режим загрузки
     */
    private byte loadMode = 0;

    /**
     * Режим прайс-листа
     */
    private byte priceMode;

    /**
     * Подсвечиваемая группа
     */
    private String highlightGroup;

    /**
     * Цены клиента
     */
    private String clientPriceCode;

    /**
     * Основной тип цены
     */
    private byte primaryPriceType;

    /**
     * дополнительный тип цены
     */
    private byte secondaryPriceType;

    /**
     * Список товаров в документе
     */
    private ArrayList<GoodsInDocument> documentGoods;

    /**
     * Warehouse checkboxes; null or empty turns warehouse filtering off.
     */
    private List<GoodsListFragment.WarehouseFilter> remainderFilters;

    @Override
    protected void onPreExecute() {
        // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getText(R.string.mes_wait_for_load));
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The dialog is closed whatever the outcome, and then the task itself, not the result,
        // goes to the listener.
        progressDialog.dismiss();
        if (listener != null)
            listener.onGoodsLoaded(this);
    }

    public GoodsList getGoodsList() {
        return goodsList;
    }

    /**
     * Read by mode 4 and by must-list highlighting, so it has to be set before execute.
     */
    public void setHighlightGroup(String highlightGroup) {
        this.highlightGroup = highlightGroup;
    }

    /**
     * Used by mode 2 queries and by discount loading, so it has to be set before execute.
     */
    public void setClientPriceCode(String clientPriceCode) {
        this.clientPriceCode = clientPriceCode;
    }

}
