/*
 * Holds one sales order, its header fields and its list of OrderItem rows, and keeps running
 * totals of sum and weight for all items and for unchecked items only. Every method that adds,
 * removes or replaces items adjusts these totals in step and then passes them to an
 * ITotalsChangedListener. A static currentOrder holds the order being edited, saved under
 * UNCONFIRMED_ORDER_NUMBER. The static helpers create, load, save and delete that order through
 * the application database. load reads an Orders row by column position and then the joined
 * GoodsInStor and OrderItem rows. insert and update write the header and all item rows inside one
 * SQLite transaction.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;
import com.rennerix.mtrade.grinfeld.roman.database.DatabaseHelper;
import com.rennerix.mtrade.grinfeld.roman.database.GoodsSql;
import com.rennerix.mtrade.grinfeld.roman.database.OrderItemTable;
import com.rennerix.mtrade.grinfeld.roman.database.OrderSql;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

public class Order {

    /**
     * mQuality is stored in the NonLiquid column; load copies the goods quantity into each item
     * only when it equals QUALITY_NORMAL.
     */
    public static final byte QUALITY_NORMAL = 0;
    public static final byte QUALITY_NON_LIQUID = 1;

    /**
     * Written to CodeCli by insert and update whenever no client is set.
     */
    private static final String DEF_CLIENT_CODE = "XXXXXX";

    //типы сделанных авто-заказов
    public static final byte AUTOORDER_NOT_USED = 0;
    /**
     * These values go unchanged into the WasAutoOrder column and come back through
     * wasAutoOrder(byte) in load.
     */
    public static final byte AUTOORDER_ONLINE = 1;
    public static final byte AUTOORDER_OFFLINE = 2;

    //статус удаленного заказа
    public static final String STATE_NORMAL = "V";
    /**
     * load and changeDeleteMark read any stored state string containing "V" as Normal and anything
     * else as Deleted; insert and update write exactly one of these two strings.
     */
    public static final String STATE_DELETED = "X";
    //время получения заказа
    public static final String FORMAT_TIME = "HH:mm";
    //теги
    public static final String TAG = "!->Order";
    /**
     * A byte-typed zero, so the short constructor can fill byte parameters without casts.
     */
    private static byte zero = 0;
    // текущий заказ
    private static Order currentOrder = null;
    //обработчик мессаджей
    private static Handler mHandler = null;
    /**
     * The order number under which the order being edited is stored; isUnsavedOrderExists,
     * loadUnsavedOrder, saveUnconfirmedOrder, newOrder and deleteUnsavedOrder all key on it.
     */
    public static short UNCONFIRMED_ORDER_NUMBER = 999;
    public String mCodeAgent;     // агент од которого создан заказ
    public String mNote;     //коммент в заказе
    public State mState;     //состояние заказа
    public byte mTypePay;    //отсрочка
    public byte mPrintBill;    //печать
    public byte mTypeMoney;     //тип оплаты
    public byte mTypeVisit;     //тип визита
    public boolean mTakeMoney;     //получено монеда
    public boolean mVetSpr;     //получена ветспрака
    public boolean mSertificates;
    public boolean mQualityDocs;
    public boolean mReserved;
    public boolean mWarranty;
    public boolean mWasPhotoReport;
    public boolean mWasNewbeeShown; //признак что хоть раз показали заказ новичку
    public short mFirmFK;
    public int typeServer; //определение заказа по типу сервера
    public int isDegustation; // признак дегустации
    /**
     * Receives the totals from notifyListener after each change; while it is null, changes are
     * counted but nobody is told.
     */
    private ITotalsChangedListener mItemAddListener = null;
    private short mNumOrder;   //номер заказа
    private Client mClient;         //Клиент, на которго создается заказ
    private Date mDateShip;     //Желаемая дата получения
    private float mSumToGet;    //сумма к получению
    private Date mGetOrderTime; // Время получения заказа
    private float mTotalWeight = 0f;  //Общий вес заказа
    private float mTotalSum = 0f;   //Общая сумма заказа
    /**
     * The unchecked totals are the share of mTotalWeight and mTotalSum that comes from items whose
     * isChecked() is false. mUncheckedCount counts those items, and the item mutators below keep
     * these three values in step with the list.
     */
    private float mTotalWeightUnchecked = 0f;  //Вес неотмеченных позиций
    private float mTotalSumUnchecked = 0f;   //Сумма неотмеченных позиций
    private short mUncheckedCount = 0;
    private byte mQuality;          //качество товара
    private byte mWasAutoOrder;         //автозаказ
    private boolean mSelfDelivery;      //самовывоз
    private boolean mWasCheck;          //был ли составлен заказ по подсказке
    private String mDocNums;
    private ArrayList<OrderItem> mItemsList; //список элементов заказа
    /**
     * Moves one item's amount and weight out of the unchecked totals when it becomes checked, and
     * back in when it is unchecked. Example: an item of amount 120 and weight 3 gets checked, so
     * the unchecked sum falls by 120, the unchecked weight by 3 and the count by 1. It relies on
     * isChecked() already showing the new state, and then it notifies the listener.
     */
    private OrderItem.ICheckedChanged listener = item -> {
        if (item.isChecked()) {
            mTotalSumUnchecked -= item.getAmount();
            mTotalWeightUnchecked -= item.getTotalWeight();
            mUncheckedCount--;
        } else {
            mTotalSumUnchecked += item.getAmount();
            mTotalWeightUnchecked += item.getTotalWeight();
            mUncheckedCount++;
        }
        notifyListener();
    };
    /**
     * Written to VisitFK only when not null; load leaves it null if the stored text is not a valid
     * UUID.
     */
    private UUID mVisit_fk;             //визит, в котором был сформирован заказ

    static {
        // The static OrderItem listener hands a toggled mark to the current order's listener, so
        // loading or building another order does not take the current order's unchecked totals.
        OrderItem.setCheckedListener(item -> {
            if (currentOrder != null) currentOrder.listener.onCheckedChanged(item);
        });
    }

    public Order(short numOrder) {
        // Delegates with an empty agent code, no client, null dates, Normal state, all flags false
        // and all numeric codes zero. The null dates make the main constructor fill in its date
        // defaults.
        this(numOrder, "", null, null, null, State.Normal, zero, zero, 0f, zero, zero, false, false, false, false, (byte) 0, (byte) 0, false, false, false, zero, 0, 0);
    }

    public Order(short numOrder, String codeAgent, Client client, Date dateShip, Date getOrderTime, State state, byte typePay,
                 byte typeVisit, float sumToGet, byte typeMoney, byte printBill, boolean takeMoney, boolean vetSpr, boolean sertificated,
                 boolean qualityDoc, byte qualityIndicator, byte wasAutoOrder, boolean warranty, boolean selfDelivery, boolean wasCheck,
                 byte firmFK, int typeServer, int isDegustation) {
        this.mNumOrder = numOrder;
        this.mCodeAgent = codeAgent;
        this.mClient = client;

        // c is the moment of creation and c2 is the same clock time one day later. An order
        // created at 15:40 therefore defaults to shipping at 15:40 on the next day, with the order
        // time set to now.
        Calendar c = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c2.add(Calendar.DATE, 1);

        // The defaults apply only when the argument is null; a given date is kept as passed.
        this.mDateShip = (dateShip == null ? c2.getTime() : dateShip);
        this.mGetOrderTime = (getOrderTime == null ? c.getTime() : getOrderTime);
        this.mState = state;
        this.mTypePay = typePay;
        this.mTypeVisit = typeVisit;
        this.mSumToGet = sumToGet;
        this.mTypeMoney = typeMoney;
        this.mPrintBill = printBill;
        this.mTakeMoney = takeMoney;
        this.mVetSpr = vetSpr;
        this.mSertificates = sertificated;
        this.mQualityDocs = qualityDoc;
        this.mQuality = qualityIndicator;
        this.mWasAutoOrder = wasAutoOrder;
        this.mWarranty = warranty;
        this.mSelfDelivery = selfDelivery;
        this.mWasCheck = wasCheck;
        this.mWasPhotoReport = false;
        this.mWasNewbeeShown = false;
        this.mFirmFK = firmFK;
        // DocNums starts empty rather than null, so insert writes an empty string until
        // DocNums(String) is called.
        this.mDocNums = "";
        // The list starts empty and all totals start at zero, so the totals match the list from
        // the start.
        this.mItemsList = new ArrayList<>();
        this.typeServer = typeServer;
        this.isDegustation = isDegustation;
    }

    /**
     * The static OrderItem listener forwards check toggles to whichever order is current, so only
     * the order set here gets its unchecked totals updated.
     */
    public static void setOrder(Order order) {
        currentOrder = order;
    }

    public static Order getOrder() {
        return currentOrder;
    }

    /**
     * Reads the stored state for numOrder and writes back the opposite: Normal becomes "X" and
     * Deleted becomes "V". It returns false when no row exists or when the update throws.
     */
    public static boolean changeDeleteMark(SQLiteDatabase db, short numOrder) {
        String SQLgetOrder = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s = %d",
                "OrderState",
                "Orders",
                "NumOrder",
                numOrder);

        boolean result = false;
        State state;
        Cursor cr = null;

        try {
            cr = db.rawQuery(SQLgetOrder, null);
            if (cr.moveToFirst()) {
                String stateString = cr.getString(0);

                // Uses the same contains rule as load, so a value such as "V " still counts as
                // Normal.
                state = stateString.contains(STATE_NORMAL) ? State.Normal : State.Deleted;

                ContentValues values = new ContentValues();
                values.put("OrderState", (state == State.Normal ? STATE_DELETED : STATE_NORMAL));
                String wherec = String.format(Locale.ENGLISH, "%s = %d", "NumOrder", numOrder);

                try {
                    db.update("Orders", values, wherec, null);//возвращает число измененных строк
                } catch (Exception e) {
                    AppUtils.logError("!->OrderMarkError", e.toString());
                    return false;
                }
                if (mHandler != null)
                    mHandler.sendEmptyMessage(2);
                result = true;

            }
        } catch (Exception e) {
            AppUtils.logError(TAG, e.toString());
            result = true;
        } finally {
            if (cr != null) cr.close();
        }

        return result;
    }

    /**
     * True when at least one Orders row has this number; query errors are logged and reported as
     * false.
     */
    public static boolean isExist(SQLiteDatabase db, short numOrder) {
        String query = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s = %d", "Orders", "NumOrder", numOrder);

        boolean result = false;

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                result = true;
            }
        } catch (Exception e) {
            AppUtils.logError(TAG, e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }

        return result;
    }


    /**
     * Any exception from the where-clause load becomes null here, so a caller cannot tell a
     * missing order from a failed read.
     */
    public static Order load(SQLiteDatabase db, short numOrder) {
        try {
            String wherec = String.format(Locale.ENGLISH, "%s = %d", "NumOrder", numOrder);
            return load(db, wherec);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The header is read by position, so the Orders columns must be in exactly the order that the
     * indices 0 to 26 assume. Only the first matching row is used, and the method returns null
     * when no row matches.
     */
    public static Order load(SQLiteDatabase db, String whereClause) throws Exception {
        Order order = null;
        Cursor c = db.query("Orders", null, whereClause, null, null, null, null);
        if (c.moveToFirst()) {
            // заполнение "шапки" заказа
            int idOfCol = 0;
            short numOrder = c.getShort(idOfCol);
            // Starts from the short constructor's defaults. Fields not read below, such as
            // mSertificates, mQualityDocs and mWarranty's neighbours at columns 11 and 12, keep
            // those defaults until set elsewhere.
            order = new Order(numOrder);
            idOfCol++; //1
            String stateString = c.getString(idOfCol);
            order.mState = stateString.contains(STATE_NORMAL) ? State.Normal : State.Deleted;

            idOfCol++; //2
            order.mCodeAgent = c.getString(idOfCol);
            idOfCol++; //3
            // The client is rebuilt through Client.load from the code stored in column 3.
            order.mClient = Client.load(db, c.getString(idOfCol));
            idOfCol++; //4
            // дата отгрузки
            order.mDateShip = TimeFormatter.parseSqlDate(c.getString(idOfCol));
            // условия продажи
            idOfCol++; //5
            order.mTypePay = (byte) c.getShort(idOfCol);
            idOfCol++; //6
            order.mPrintBill = (byte) c.getShort(idOfCol);
            idOfCol++; //7
            order.mTypeMoney = (byte) c.getShort(idOfCol);
            idOfCol++; //8
            order.mTypeVisit = (byte) c.getShort(idOfCol);
            idOfCol++; //9
            order.mTakeMoney = c.getShort(idOfCol) == 1;
            idOfCol++; //10
            order.mVetSpr = c.getShort(idOfCol) == 1;
            idOfCol++; //11
            // Columns 11 and 12 are stepped over without being read.
            idOfCol++; //12
            idOfCol++; //13
            order.mNote = c.getString(idOfCol);
            idOfCol++; //14
            order.mReserved = c.getShort(idOfCol) == 1;
            idOfCol++; //15
            order.mQuality = (byte) c.getShort(idOfCol);
            idOfCol++; //16
            String timeString = c.getString(idOfCol); // время получения заказа
            int hours = 0, minutes = 0;
            // Expects the "HH:mm" text that getOrderTime writes, so "09:30" gives hours 9 and
            // minutes 30. If parsing fails, or the text is null, both end up at 0, because hours
            // is reset and minutes is never set or stays at its default.
            try {
                hours = Integer.parseInt(timeString.substring(0, 2));
                minutes = Integer.parseInt(timeString.substring(3, 5));
            } catch (Exception e) {
                hours = 0;
            }
            // Only the hour and minute are set on a calendar taken now. The stored time therefore
            // lands on today's date, with seconds and milliseconds taken from the current moment.
            Calendar mCalendar = Calendar.getInstance();
            mCalendar.set(Calendar.HOUR_OF_DAY, hours);
            mCalendar.set(Calendar.MINUTE, minutes);
            order.mGetOrderTime = mCalendar.getTime();
            idOfCol++;  //17
            order.mWasCheck = c.getShort(idOfCol) == 1;
            idOfCol++;  //18
            order.mWarranty = c.getShort(idOfCol) == 1;
            idOfCol++;  //19
            order.mSumToGet = c.getFloat(idOfCol);
            idOfCol++;  //20
            order.selfDelivery(c.getShort(idOfCol) == 1);
            idOfCol++;  //21
            order.wasAutoOrder((byte) c.getShort(idOfCol));
            idOfCol++;  //22
            // A null or malformed VisitFK is logged and leaves mVisit_fk null, so the rest of the
            // header still loads.
            try {
                order.visitFK(UUID.fromString(c.getString(idOfCol)));
            } catch (Exception e) {
                AppUtils.logError("!->Order", e.toString());
            }
            idOfCol++;  //23
            order.firmFK(c.getShort(idOfCol));
            idOfCol++;  //24
            order.DocNums(c.getString(idOfCol));
            idOfCol++;  //25
            order.typeServer = c.getInt(idOfCol);
            idOfCol++;  //26
            order.isDegustation = c.getInt(idOfCol);
            // The header cursor is closed before c is reused for the item query.
            c.close();

            //заполнение списка элементов заказа
            String qs = String.format(Locale.ENGLISH, "SELECT * FROM %s INNER JOIN %s ON (%s.%s = %s.%s) WHERE %s = %d",
                    "GoodsInStor",
                    "OrderItem",
                    "GoodsInStor",
                    GoodsSql.CodeColumn.NAME,
                    "OrderItem",
                    "OICodeGoods",
                    "NumOrderFK",
                    numOrder
            );

            // Because of the inner join, item rows whose goods code has no GoodsInStor row are not
            // loaded at all. The columns of the joined row are looked up by name, not by position.
            c = db.rawQuery(qs, null);
            while (c.moveToNext()) {
                OrderItem oi = new OrderItem();
                oi.setNumOrder(numOrder);
                oi.setNameGoods(c.getString(c.getColumnIndex(GoodsSql.GoodsNameColumn.NAME)));
                int columnIndex = c.getColumnIndex(GoodsSql.IsWeightGood.NAME);
                oi.mIsWeightGoods = c.getShort(columnIndex) == 1;
                columnIndex = c.getColumnIndex(GoodsSql.QuantColumn.NAME);
                // For any quality other than QUALITY_NORMAL, the item keeps whatever quantity
                // OrderItem starts with.
                if (order.mQuality == QUALITY_NORMAL)
                    oi.setQuant(c.getFloat(columnIndex));
                oi.setWeight(c.getFloat(c.getColumnIndex(GoodsSql.WeightColumn.NAME)));
                oi.restOnStore(c.getFloat(c.getColumnIndex(GoodsSql.RestColumn.NAME)));
                oi.numInPack(c.getFloat(c.getColumnIndex(GoodsSql.GoodsInStorColumn.NAME)));
                oi.setCodeGoods(c.getString(c.getColumnIndex("OICodeGoods")));
                oi.setCount(c.getInt(c.getColumnIndex("OINumItem")));
                oi.setCountPack(c.getInt(c.getColumnIndex("OINumInPack")));
                columnIndex = c.getColumnIndex("OIInPack");
                // getColumnIndex returns -1 for a missing column, so the in-pack flag is read only
                // when OIInPack is present.
                if (columnIndex > 0)
                    oi.inPack(c.getShort(columnIndex) == 1);
                oi.setPrice(c.getFloat(c.getColumnIndex("OIPrice")));
                oi.mIsSpecialPrice = (c.getShort(c.getColumnIndex("OIisSpecialPrice")) == 1);
                oi.isSertificateNeed((c.getShort(c.getColumnIndex("OIisSertificate")) == 1));
                oi.isQualityDocNeed((c.getShort(c.getColumnIndex("OIisQualityDoc")) == 1));
                oi.mIsHalfHead = (c.getShort(c.getColumnIndex("OIisHalfHead")) == 1);
                oi.mHighLight = (byte) c.getShort(c.getColumnIndex("OIHighLight"));
                oi.isChecked((c.getInt(c.getColumnIndex("IsChecked")) == 1));

                // Runs one more query per item to take the mercury and non-cash flags from the
                // goods record.
                Goods g = Goods.load(db, oi.getCodeGoods());
                oi.setIsMercury(g.getIsMercury());
                oi.setNonCash(g.isNonCash());

                // The item amount is recomputed before addItem, so the order totals add up the
                // fresh amount rather than a stale one.
                oi.recalcAmount();
                // addItem also renumbers the item and counts it in the unchecked totals if needed;
                // no totals listener is set on a freshly loaded order, so nothing is notified.
                order.addItem(oi);

            }

            c.close();
            // Sets mSertificates to true only when every loaded item needs a certificate.
            order.checkAllItemsHaveSertificatesChecked();

            return order;
        }

        c.close();
        return null;
    }

    /**
     * Any failure, including the application context not being MyApp, is logged and reported as
     * false.
     */
    public static boolean isUnsavedOrderExists(Context context) {
        boolean res = false;
        try {
            MyApp app = (MyApp) context.getApplicationContext();
            res = isExist(app.getDatabase(), UNCONFIRMED_ORDER_NUMBER);
        } catch (Exception e) {
            AppUtils.logError("isUnsavedOrderExists", e.toString());
        }

        return res;
    }

    /**
     * Replaces currentOrder; it becomes null both when no stored row exists and when loading
     * fails.
     */
    public static void loadUnsavedOrder(Context context) {
        try {
            MyApp app = (MyApp) context.getApplicationContext();
            currentOrder = load(app.getDatabase(), UNCONFIRMED_ORDER_NUMBER);
        } catch (Exception e) {
            AppUtils.logError(TAG, e.toString());
            currentOrder = null;
        }
    }

    /**
     * Writes currentOrder back under its own number. Any exception, including a null currentOrder,
     * drops the current order, while a false result from update leaves it in place.
     */
    public static void updateUnsavedOrder(Context context) {
        try {
            MyApp app = (MyApp) context.getApplicationContext();
            currentOrder.update(app.getDatabase());
        } catch (Exception e) {
            currentOrder = null;
        }
    }

    @SuppressLint("LongLogTag")
    public static void saveUnconfirmedOrder(Context context) {
        try {
            MyApp app = (MyApp) context.getApplicationContext();
            // The existence check uses the unconfirmed number, while update and insert use
            // currentOrder's own number; the two match for orders created by newOrder.
            if (isExist(app.getDatabase(), UNCONFIRMED_ORDER_NUMBER))
                currentOrder.update(app.getDatabase());
            else
                currentOrder.insert(app.getDatabase());

        } catch (Exception e) {
            AppUtils.logError(TAG + ".saveUnconfirmedMonitoring", e.toString());
            currentOrder = null;
        }
    }

    /**
     * Создаем новый заказ
     */
    public static void newOrder(String codeAgent) {
        // The new order lives only in memory until saveUnconfirmedOrder writes it.
        currentOrder = new Order(UNCONFIRMED_ORDER_NUMBER);
        currentOrder.mCodeAgent = codeAgent;
    }

    /**
     * Exceptions are swallowed, so a failed delete is neither logged nor reported.
     */
    public static void deleteUnsavedOrder(Context context) {
        try {
            MyApp app = (MyApp) context.getApplicationContext();
            deleteUnsavedOrder(app.getDatabase());
        } catch (Exception e) {
        }
    }

    public static void deleteUnsavedOrder(SQLiteDatabase db) {
        deleteOrder(db, UNCONFIRMED_ORDER_NUMBER);
    }

    // удаляет заказ и его строки в одной транзакции
    public static void deleteOrder(SQLiteDatabase db, short numOrder) {
        // The item rows are deleted before the header row.
        String sqlDeleteItems = OrderItemTable.deleteByNumOrder(numOrder);
        String sqlDeleteOrder = OrderSql.deleteOrderByNumOrder(numOrder);
        DatabaseHelper.execMultipleSQLTxn(db, new String[]{
                sqlDeleteItems,
                sqlDeleteOrder
        });
    }

    /**
     * Needs a non-null currentOrder, because the assignments run outside updateUnsavedOrder's try
     * block. It sets print bill 2 and money type 1 and then persists the order.
     */
    public static void changeTypeMoney(Context context) {
        currentOrder.mPrintBill = 2;
        currentOrder.mTypeMoney = 1;
        updateUnsavedOrder(context);
    }

    public short getNumOrder() {
        return mNumOrder;
    }

    /**
     * Renumbers every item too, because insert and update write each item's own number into
     * NumOrderFK; without this, the items would stay tied to the old header.
     */
    public void setNumOrder(short numOrder) {
        this.mNumOrder = numOrder;
        if (mItemsList != null)
            for (OrderItem oi : mItemsList)
                oi.setNumOrder(numOrder);
    }

    public Client getClient() {
        return this.mClient;
    }

    /**
     * The photo-report flag is reset only when both the old and the new client exist and their
     * codes differ, ignoring case. Setting the client to or from null keeps the flag.
     */
    public void setClient(Client client) {
        //если клиент изменился, то сбрасываем признак фотоотчета
        if (this.mClient != null && client != null)
            if (!this.mClient.getCode().equalsIgnoreCase(client.getCode()))
                this.mWasPhotoReport = false;

        this.mClient = client;
    }

    public void setDateShip(Date date) {
        this.mDateShip = date;
    }

    public void setDateShip(long date) {
        this.mDateShip = new Date(date);
    }

    public Date getDateShip() {
        return this.mDateShip;
    }

    /**
     * Unlike addItems, this does not check for duplicate goods codes. It returns false only when
     * the list or the item is null.
     */
    public boolean addItem(OrderItem item) {
        if (mItemsList == null || item == null)
            return false;

        item.setNumOrder(this.mNumOrder);
        mTotalSum += item.getAmount();
        mTotalWeight += item.getTotalWeight();

        if (!item.isChecked()) {
            mTotalSumUnchecked += item.getAmount();
            mTotalWeightUnchecked += item.getTotalWeight();
            mUncheckedCount++;
        }

        this.mItemsList.add(item);
        notifyListener();

        return true;
    }

    /**
     * Skips nulls and codes already present, ignoring case. Since find sees items added earlier in
     * the same loop, a batch of [A, A] adds A once. The listener is notified a single time after
     * the loop.
     */
    public void addItems(ArrayList<OrderItem> listItems) {
        if (mItemsList == null)
            mItemsList = new ArrayList<>();

        for (OrderItem item : listItems) {
            if (item == null || find(item.getCodeGoods()) != null)
                continue;

            item.setNumOrder(this.mNumOrder);
            mTotalSum += item.getAmount();
            mTotalWeight += item.getTotalWeight();

            //неотмеченные позиции учитываются в отдельных итогах
            if (!item.isChecked()) {
                mTotalSumUnchecked += item.getAmount();
                mTotalWeightUnchecked += item.getTotalWeight();
                mUncheckedCount++;
            }

            this.mItemsList.add(item);
        }

        notifyListener();
    }

    /**
     * The index must be valid, since get throws otherwise. The totals are reduced by the item's
     * values before it leaves the list.
     */
    public void removeItem(int index) {
        OrderItem removedItem = mItemsList.get(index);
        mTotalSum -= removedItem.getAmount();
        mTotalWeight -= removedItem.getTotalWeight();

        if (!removedItem.isChecked()) {
            mTotalSumUnchecked -= removedItem.getAmount();
            mTotalWeightUnchecked -= removedItem.getTotalWeight();
            mUncheckedCount--;
        }

        this.mItemsList.remove(index);
        notifyListener();
    }

    /**
     * Takes the old item's figures out of the totals, puts the new one at the same index and adds
     * its figures. Example: replacing an unchecked item of 100 with a checked item of 80 changes
     * the total by -20 and the unchecked sum by -100, and the count falls by 1.
     */
    public void updateItem(int index, OrderItem newItem) {
        OrderItem oldItem = mItemsList.get(index);
        if (oldItem != null) {
            mTotalSum -= oldItem.getAmount();
            mTotalWeight -= oldItem.getTotalWeight();

            if (!oldItem.isChecked()) {
                mTotalSumUnchecked -= oldItem.getAmount();
                mTotalWeightUnchecked -= oldItem.getTotalWeight();
                mUncheckedCount--;
            }

            this.mItemsList.set(index, newItem);

            mTotalSum += newItem.getAmount();
            mTotalWeight += newItem.getTotalWeight();

            if (!newItem.isChecked()) {
                mTotalSumUnchecked += newItem.getAmount();
                mTotalWeightUnchecked += newItem.getTotalWeight();
                mUncheckedCount++;
            }

            notifyListener();
        }
    }

    /**
     * Matches on goods code, ignoring case, and replaces only the first match; when no item
     * matches, newitem is appended.
     */
    public void updateItem(OrderItem newitem) {
        boolean isNewItem = true;
        for (int i = 0; i < mItemsList.size(); i++) {
            OrderItem oldItem = mItemsList.get(i);
            if (oldItem.getCodeGoods().equalsIgnoreCase(newitem.getCodeGoods())) {
                mTotalSum -= oldItem.getAmount();
                mTotalWeight -= oldItem.getTotalWeight();

                if (!oldItem.isChecked()) {
                    mTotalSumUnchecked -= oldItem.getAmount();
                    mTotalWeightUnchecked -= oldItem.getTotalWeight();
                }

                this.mItemsList.set(i, newitem);

                mTotalSum += newitem.getAmount();
                mTotalWeight += newitem.getTotalWeight();

                if (!newitem.isChecked()) {
                    mTotalSumUnchecked += newitem.getAmount();
                    mTotalWeightUnchecked += newitem.getTotalWeight();
                }

                isNewItem = false;
                break;
            }
        }

        if(isNewItem)
            this.mItemsList.add(newitem);
    }

    // пересчитывает итоги заказа; при isSilent слушатель не уведомляется
    public void recalcAmount(boolean isSilent) {
        // Rebuilds every total from the list, so any drift left by the incremental updates is
        // cleared. Example: a checked item of 100 and an unchecked item of 50 give a total of 150,
        // an unchecked sum of 50 and a count of 1.
        mTotalSum = 0f;
        mTotalWeight = 0f;
        mUncheckedCount = 0;
        mTotalSumUnchecked = 0f;
        mTotalWeightUnchecked = 0f;
        for (OrderItem oi : mItemsList) {
            mTotalSum += oi.getAmount();
            mTotalWeight += oi.getTotalWeight();

            if (!oi.isChecked()) {
                mTotalSumUnchecked += oi.getAmount();
                mTotalWeightUnchecked += oi.getTotalWeight();
                mUncheckedCount++;
            }
        }
        if (!isSilent)
            notifyListener();
    }

    private void notifyListener() {
        if (mItemAddListener != null) {
            // Arguments follow the interface order: unchecked count, total sum, total weight,
            // unchecked sum, unchecked weight.
            mItemAddListener.onTotalsChanged(mUncheckedCount, mTotalSum, mTotalWeight, mTotalSumUnchecked, mTotalWeightUnchecked);
        }
    }

    public ArrayList<OrderItem> getItems() {
        return this.mItemsList;
    }

    public OrderItem getItem(int index) {
        // Returns null for a missing list or for any index outside 0 to size-1, rather than
        // throwing.
        if (mItemsList != null && -1 < index && index < mItemsList.size())
            return mItemsList.get(index);

        return null;
    }

    public int getIndex(OrderItem item) {
        for (int i = 0; i < mItemsList.size(); i++) {
            OrderItem it = mItemsList.get(i);

            // Compares with equals, so the result depends on how OrderItem defines equality; it is
            // -1 when nothing matches.
            if (it.equals(item))
                return i;
        }

        return -1;
    }

    /**
     * Returns the position of the first item with this code, ignoring case, as a short, or -1 if
     * there is none.
     */
    public short getIndex(String itemCode) {
        for (int i = 0; i < mItemsList.size(); i++) {
            OrderItem it = mItemsList.get(i);

            if (it.getCodeGoods().equalsIgnoreCase(itemCode))
                return (short) i;
        }

        return -1;
    }

    public short getItemsCount() {
        if (mItemsList != null)
            return (short) mItemsList.size();
        else
            return 0;
    }

    public float getTotalAmount() {
        return mTotalSum;
    }

    public float getTotalWeight() {
        return mTotalWeight;
    }

    public short getUncheckedCount() {
        return mUncheckedCount;
    }

    public float getTotalSumUnchecked() {
        return mTotalSumUnchecked;
    }

    /**
     * These two setters overwrite one unchecked total without touching the count or the other
     * totals; the next recalcAmount replaces the value.
     */
    public void setTotalSumUnchecked(float mTotalSumUnchecked) {
        this.mTotalSumUnchecked = mTotalSumUnchecked;
    }

    public float getTotalWeightUnchecked() {
        return mTotalWeightUnchecked;
    }

    public void setTotalWeightUnchecked(float mTotalWeightUnchecked) {
        this.mTotalWeightUnchecked = mTotalWeightUnchecked;
    }

    public byte quality() {
        return mQuality;
    }

    public void quality(byte quality) {
        this.mQuality = quality;
    }

    /**
     * Returns the index of the first checked item, or -1 when none is checked.
     */
    public int hasChecked() {
        for (int i = 0; i < mItemsList.size(); i++) {
            if (mItemsList.get(i).isChecked())
                return i;
        }

        return -1;
    }

    /**
     * Collects the checked items first and then removes them with removeAll. removeAll drops every
     * list element equal to any collected item, and recalcAmount then rebuilds all totals.
     */
    public void deleteChecked(boolean isSilent) {
        if (mItemsList == null)
            return;

        ArrayList<OrderItem> subItems = new ArrayList<>();
        for (int i = 0; i < mItemsList.size(); i++) {
            OrderItem item = mItemsList.get(i);
            if (item != null && item.isChecked())
                subItems.add(item);
        }

        if (subItems.size() > 0) {
            boolean res = mItemsList.removeAll(subItems);

            AppUtils.logInfo(TAG, res ? "Группа элементов успешно удалена" : "Ошибка при удалении группы элементов");
        }

        recalcAmount(isSilent);
    }

    /**
     * Unchecks every item; this method itself does not adjust any totals or notify.
     */
    public void clearChecked() {
        for (OrderItem item : mItemsList)
            item.isChecked(false);
    }

    /**
     * Empties the list and zeroes every total together, so the totals still match the now empty
     * list before the listener is told.
     */
    public void clear() {
        mTotalSum = 0f;
        mTotalWeight = 0f;
        mTotalSumUnchecked = 0f;
        mTotalWeightUnchecked = 0f;
        mUncheckedCount = 0;
        this.mItemsList.clear();
        notifyListener();
    }

    /**
     * Returns the first item whose code matches, ignoring case, or null; addItems relies on the
     * null to detect new codes.
     */
    public OrderItem find(String codeId) {
        OrderItem result = null;
        for (int i = 0; i < mItemsList.size(); i++) {
            if (mItemsList.get(i).getCodeGoods().equalsIgnoreCase(codeId)) {
                result = mItemsList.get(i);
                break;
            }
        }
        return result;
    }

    /**
     * Writes the header and then each item inside one transaction. Every failure path ends the
     * transaction without marking it successful, so SQLite rolls back the rows already written,
     * and the method returns true only after all rows are in.
     */
    public boolean insert(SQLiteDatabase db) {
        ContentValues values = new ContentValues();

        values.put("NumOrder", mNumOrder);
        values.put("OrderState", mState == State.Normal ? STATE_NORMAL : STATE_DELETED);
        values.put("CodeAgent", mCodeAgent);

        values.put("CodeCli", (this.mClient == null ? DEF_CLIENT_CODE : this.mClient.getCode()));

        // условия продажи
        values.put("DateShip", TimeFormatter.isoDateFormat.format(mDateShip));
        values.put("TypePay1", mTypePay);//отсрочка
        values.put("TypePay2", mPrintBill);//печать
        values.put("TypePay3", mTypeMoney);//тип оплаты
        values.put("TypeDo", mTypeVisit);//тип визита
        values.put("GetReturn", (mTakeMoney ? 1 : 0)); //взяты деньги?
        values.put("Veterinar", (mVetSpr ? 1 : 0)); //взяты ветспраки?
        // A null note is stored as a single space.
        values.put("Note", (this.mNote == null ? " " : this.mNote));
        // The stored totals are the cached running values, not a fresh sum over the items.
        values.put("TotalWeight", mTotalWeight);
        values.put("TotalSum", mTotalSum);
        // Stored as "HH:mm", the format that load parses back into hours and minutes.
        values.put("GetOrderTime", getOrderTime());
        values.put("Reserved", (mReserved ? 1 : 0));
        values.put("NonLiquid", mQuality);
        values.put("WasCheck", (mWasCheck ? 1 : 0));
        // Warranty and SelfDelivery are passed as booleans; load reads them back with getShort()
        // == 1.
        values.put("Warranty", mWarranty);
        values.put("SumToGet", mSumToGet);
        values.put("SelfDelivery", mSelfDelivery);
        values.put("WasAutoOrder", mWasAutoOrder);
        if (mVisit_fk != null)
            values.put("VisitFK", mVisit_fk.toString());
        values.put("FirmFK", mFirmFK);
        values.put("DocNums", mDocNums);
        values.put("IsDegustation", isDegustation);
        values.put("OrderTypeServer", typeServer);

        db.beginTransaction();

        //внести запись в Orders
        long rowID;
        try {
            rowID = db.insert("Orders", null, values);
            // db.insert reports a failed insert as -1 instead of throwing, so both paths end the
            // transaction and return false.
            if (rowID == -1) {
                db.endTransaction();
                return false;
            }

        } catch (Exception e) {
            db.endTransaction();
            AppUtils.logError("OrderInsertError", e.toString());
            return false;
        }

        //внести записи в OrderItem
        for (OrderItem oi : mItemsList) {
            values = new ContentValues();
            // Each item carries its own order number, which setNumOrder and addItem keep equal to
            // the header's number.
            values.put("NumOrderFK", oi.getNumOrder());
            values.put("OICodeGoods", oi.getCodeGoods());
            values.put("OINumInPack", oi.getCountPack());
            values.put("OINumItem", oi.getCount());
            values.put("OIPrice", oi.getPrice());
            values.put("OIAmount", oi.getAmount());
            values.put("OIWeight", oi.getTotalWeight());
            values.put("OIisSertificate", (oi.isSertificateNeed() ? 1 : 0));
            values.put("OIisQualityDoc", (oi.isQualityDocNeed() ? 1 : 0));
            values.put("OIisSpecialPrice", (oi.mIsSpecialPrice ? 1 : 0));
            values.put("OIisHalfHead", (oi.mIsHalfHead ? 1 : 0));
            values.put("OIHighLight", oi.mHighLight);
            values.put("OIInPack", oi.inPack());
            values.put("IsChecked", (oi.isChecked() ? 1 : 0));

            try {
                rowID = db.insert("OrderItem", null, values);
                if (rowID == -1) {
                    db.endTransaction();
                    return false;
                }
            } catch (Exception e) {
                db.endTransaction();
                AppUtils.logError("OrderItemInsertError", "item: " + oi.getCodeGoods() + " " + e.toString());
                return false;
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        return true;
    }

    @SuppressLint("LongLogTag")
    public boolean update(SQLiteDatabase db) {
        ContentValues values = new ContentValues();

        values.put("NumOrder", mNumOrder);
        values.put("OrderState", mState == State.Normal ? STATE_NORMAL : STATE_DELETED);
        values.put("CodeAgent", mCodeAgent);
        values.put("CodeCli", (this.mClient == null ? DEF_CLIENT_CODE : this.mClient.getCode()));

        // условия продажи
        values.put("DateShip", TimeFormatter.isoDateFormat.format(mDateShip));
        values.put("TypePay1", mTypePay);//отсрочка
        values.put("TypePay2", mPrintBill);//печать
        values.put("TypePay3", mTypeMoney);//тип оплаты
        values.put("TypeDo", mTypeVisit);//тип визита

        // For visit type 3, the sum to collect is set to the order total before it is written. A
        // total of 1500 makes SumToGet 1500, and the field keeps that value in memory.
        if (mTypeVisit == 3)
            mSumToGet = mTotalSum;

        values.put("GetReturn", (mTakeMoney ? 1 : 0)); //взяты деньги?
        values.put("Veterinar", (mVetSpr ? 1 : 0)); //взяты ветспраки?

        values.put("Note", (this.mNote == null ? " " : this.mNote));
        values.put("TotalWeight", mTotalWeight);
        values.put("TotalSum", mTotalSum);
        values.put("Reserved", (mReserved ? 1 : 0)); // создан из резерва
        values.put("NonLiquid", mQuality);
        values.put("WasCheck", (mWasCheck ? 1 : 0));
        values.put("Warranty", mWarranty);
        values.put("SumToGet", mSumToGet);
        values.put("SelfDelivery", mSelfDelivery);
        values.put("WasAutoOrder", mWasAutoOrder);
        if (mVisit_fk != null)
            values.put("VisitFK", mVisit_fk.toString());
        values.put("FirmFK", mFirmFK);
        values.put("DocNums", mDocNums);
        values.put("OrderTypeServer", typeServer);
        values.put("IsDegustation", isDegustation);

        db.beginTransaction();

        String wherec = String.format(Locale.ENGLISH, "%s = %d", "NumOrder", mNumOrder);

        //обновить запись в Orders
        long rowID;
        try {
            // db.update returns the number of changed rows.
            rowID = db.update("Orders", values, wherec, null);//возвращает число измененных строк
            if (rowID == -1) {
                db.endTransaction();
                return false;
            }
        } catch (Exception e) {
            AppUtils.logError("!->OrderUpdateError", e.toString());
            db.endTransaction();
            return false;
        }

        //внести записи в OrderItem
        if (mItemsList != null) {
            //сначала удалить все строки, относящиеся к данному номеру заказа
            String delSql = OrderItemTable.deleteByNumOrder(mNumOrder);
            try {
                db.execSQL(delSql);
            } catch (Exception e) {
                AppUtils.logError(TAG + ".clear table part", e.toString());
            }

            for (OrderItem oi : mItemsList) {
                values = new ContentValues();
                values.put("NumOrderFK", oi.getNumOrder());
                values.put("OICodeGoods", oi.getCodeGoods());
                values.put("OINumInPack", oi.getCountPack());
                values.put("OINumItem", oi.getCount());
                values.put("OIPrice", oi.getPrice());
                values.put("OIAmount", oi.getAmount());
                values.put("OIWeight", oi.getTotalWeight());
                values.put("OIisSertificate", (oi.isSertificateNeed() ? 1 : 0));
                values.put("OIisQualityDoc", (oi.isQualityDocNeed() ? 1 : 0));
                values.put("OIisSpecialPrice", (oi.mIsSpecialPrice ? 1 : 0));
                values.put("OIisHalfHead", (oi.mIsHalfHead ? 1 : 0));
                values.put("OIHighLight", oi.mHighLight);
                values.put("OIInPack", oi.inPack());
                values.put("IsChecked", (oi.isChecked() ? 1 : 0));

                try {
                    rowID = db.insert("OrderItem", null, values);
                    if (rowID == -1) {
                        db.endTransaction();
                        return false;
                    }
                } catch (Exception e) {
                    AppUtils.logError("!->OrderItemInsertError", "item: " + oi.getCodeGoods() + " " + e.toString());
                    db.endTransaction();
                    return false;
                }
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        return true;
    }

    public boolean wasCheck() {
        return mWasCheck;
    }

    public void wasCheck(boolean b) {
        this.mWasCheck = b;
    }

    public float sumToGet() {
        return mSumToGet;
    }

    public void sumToGet(float sumToGET) {
        this.mSumToGet = sumToGET;
    }

    public void setTotalsChangedListener(ITotalsChangedListener listener) {
        mItemAddListener = listener;
    }

    /**
     * Removes each non-cash item through the iterator, so the list can change during the loop. It
     * subtracts the item's figures from the totals as it goes and notifies once at the end.
     */
    public void removeNonCashItems() {
        if (mItemsList == null)
            return;

        Iterator<OrderItem> iterator = mItemsList.iterator();
        while (iterator.hasNext()) {
            OrderItem item = iterator.next();
            if (item.isNonCash()) {
                mTotalSum -= item.getAmount();
                mTotalWeight -= item.getTotalWeight();
                if (!item.isChecked()) {
                    mUncheckedCount--;
                    mTotalSumUnchecked -= item.getAmount();
                    mTotalWeightUnchecked -= item.getTotalWeight();
                }
                iterator.remove();
            }
        }

        notifyListener();
    }

    public void removeMercuryItems() {
        if (mItemsList == null)
            return;

        Iterator<OrderItem> iterator = mItemsList.iterator();
        while (iterator.hasNext()) {
            OrderItem item = iterator.next();
            // Only an item whose mercury flag equals exactly 1 is removed; totals are adjusted the
            // same way as in removeNonCashItems.
            if (item.getIsMercury() == 1) {
                mTotalSum -= item.getAmount();
                mTotalWeight -= item.getTotalWeight();
                if (!item.isChecked()) {
                    mUncheckedCount--;
                    mTotalSumUnchecked -= item.getAmount();
                    mTotalWeightUnchecked -= item.getTotalWeight();
                }
                iterator.remove();
            }
        }

        notifyListener();

    }

    /**
     * Resets each item's not-in-stock mark; the totals are unaffected.
     */
    public void clearMark() {
        for (OrderItem item : mItemsList) {
            item.notInStock(false);
        }
    }

    public byte wasAutoOrder() {
        return mWasAutoOrder;
    }

    public void wasAutoOrder(byte wasAutoOrder) {
        this.mWasAutoOrder = wasAutoOrder;
    }

    public boolean selfDelivery() {
        return mSelfDelivery;
    }

    public void selfDelivery(boolean selfDelivery) {
        this.mSelfDelivery = selfDelivery;
    }

    public UUID visitFK() {
        return mVisit_fk;
    }

    public void visitFK(UUID visitFK) {
        this.mVisit_fk = visitFK;
    }

    public Date getGetOrderTime() {
        return mGetOrderTime;
    }

    public String getOrderTime() {
        // Formats with the default locale, giving for example "09:30"; load reads back characters
        // 0 to 1 and 3 to 4.
        SimpleDateFormat df = new SimpleDateFormat(FORMAT_TIME, Locale.getDefault());
        return df.format(mGetOrderTime);
    }

    public short firmFK() {
        return mFirmFK;
    }

    public void firmFK(short fk) {
        this.mFirmFK = fk;
    }

    public String DocNums() {
        return mDocNums;
    }

    public void DocNums(String DocNums) {
        this.mDocNums = DocNums;
    }

    /**
     * Changes the flag on each item but leaves the order's mSertificates field as it is.
     */
    public void setSertificateSignForAllItems(boolean sign) {
        for (OrderItem item : mItemsList) {
            item.isSertificateNeed(sign);
        }
    }

    /**
     * Changes each item's quality-document flag; mQualityDocs on the order is not touched.
     */
    public void setQualityDocSignForAllItems(boolean sign) {
        for (OrderItem item : mItemsList) {
            item.isQualityDocNeed(sign);
        }
    }

    public void checkAllItemsHaveSertificatesChecked() { //функция для выставления атрибута "по всем товарам необходим сертификат", если по всем позициям стоит галочка
        // With no items, mSertificates keeps its current value instead of becoming true.
        if (mItemsList.size() < 1)
            return;

        for (OrderItem orderItem : mItemsList) {
            if (!orderItem.isSertificateNeed()) {
                this.mSertificates = false;
                return;
            }
        }
        this.mSertificates = true;
    }


    /**
     * Called by notifyListener with the unchecked count, the total sum, the total weight, the
     * unchecked sum and the unchecked weight, in that order.
     */
    public interface ITotalsChangedListener {
        void onTotalsChanged(short uncheckedCount, float totalAmount, float totalWeight, float summaryUnchecked, float weightUnchecked);
    }

    /**
     * Stored as "V" for Normal and "X" for Deleted.
     */
    public enum State {Normal, Deleted}

}
