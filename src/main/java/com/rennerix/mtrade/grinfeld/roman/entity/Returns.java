/*
 * Models a goods return. It holds a header (client, agent, dates, payment and act types, flags), a
 * list of returned items and a list of payback photos, and it keeps running totals of sum and
 * weight. A single static "current" return is created by newReturn or set by setReturn and read
 * back with getReturn. Changes to items adjust the totals and report them to a listener. load
 * rebuilds a return from the Returns table, from ReturnItem joined with GoodsInStor and from
 * PaybackPhoto. insert and update write the header and all item rows inside one transaction.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;
import com.rennerix.mtrade.grinfeld.roman.database.ColumnNames;
import com.rennerix.mtrade.grinfeld.roman.database.DbProp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

public class Returns {
    public static final String KEY = "returns";
    /**
     * Written to the ReturnState column for a deleted return; changeDeleteMark writes it when the
     * stored value is not the normal marker.
     */
    public static final String STATE_DELETED = "X";
    /**
     * Written to ReturnState for a normal return; load treats any stored string that contains this
     * marker as Normal, and changeDeleteMark compares it ignoring case.
     */
    public static final String STATE_NORMAL = "V";
    /**
     * Pattern used by getReturnTime for the GetOrderTime column, e.g. a time of 9:05 becomes
     * "09:05".
     */
    public static final String FORMAT_TIME = "HH:mm";
    /**
     * Номер возврата для незакрытого возврата
     */
    public static short UNCONFIRMED_RETURN_NUMBER = 998;
    private static final String TAG = "!->Returns";
    /**
     * Persisted as TypeAct by insert and update, and read back by load.
     */
    public byte mTypeAct;
    private byte photoIsExist;
    public State mState;
    private short mNumReturn;
    private String mCodeAgent;
    private boolean mWasSended;
    private Client mClient;
    private Date mDateReturn;
    private Date dateGetGoodsBack;
    private short mFirmFK;
    public String mDocNum;
    public Date mDocDate;
    /**
     * Persisted as TypePay1, while mTypeDoc is persisted as TypePay2.
     */
    public byte mTypeMoney;
    private byte mTypeDoc;
    public String mNote;
    /**
     * Running totals are changed step by step by addItem, removeItem, updateItem and
     * removeMercuryItems, and rebuilt from scratch by recalcTotals; they are written as
     * TotalWeight and TotalSum.
     */
    private float mTotalWeight = 0;
    private float mTotalSum = 0;
    /**
     * Set lazily on the first getReturnTime call and reused afterwards, so every later insert or
     * update of the same object writes the same GetOrderTime.
     */
    private Date mGetReturnTime;
    private UUID mVisit_fk;
    private UUID uuidDoc;
    private boolean isReserved;
    private boolean pickup;
    private String invoiceNumber;
    private byte repayment;
    private ArrayList<ReturnItem> mItemsList;
    private ArrayList<PaybackPhoto> paybackPhotos;
    /**
     * The one current return shared through getReturn, setReturn and newReturn; assigning a new
     * one drops the reference to the previous one.
     */
    private static Returns mReturn;
    private ItemAddListener mAddItemListener;
    private ItemRemoveListener mRemoveItemListener;
    private int typeServer = 0;
    /**
     * Static, so one handler is shared by all returns; changeDeleteMark sends it message 2 after a
     * successful state toggle.
     */
    private static Handler mHandler;

    /**
     * Delegates with number 0, Normal state, empty agent and note, TypePay1 = 1, TypePay2 = 2, no
     * pickup, act type 0 and server type 0; the main constructor fills the dates.
     */
    public Returns() {
        this((short) 0, Returns.State.Normal, "", null, "", null, "",
                null, (byte) 1, (byte) 2, false, "", (byte) 0, 0);
    }

    public Returns(short numReturn) {
        this(numReturn, Returns.State.Normal, "", null, "", null, "",
                null, (byte) 1, (byte) 2, false, "", (byte) 0, 0);
    }

    /**
     * The return date is always "now". A null docDate also becomes "now", and a null dateGoodsBack
     * becomes now plus one calendar day. The item and photo lists are always created, so they are
     * non-null right after construction. The docNumber argument is not assigned to any field here.
     */
    public Returns(short numReturn, State returnState, String codeAgent, Client client, String docNumber,
                   Date docDate, String noinvoice, Date dateGoodsBack,
                   byte typePayment, byte typePayment2, boolean pickup,
                   String note, byte typeAct, int tyServer) {
        mNumReturn = numReturn;
        mState = returnState;
        mCodeAgent = codeAgent;
        mClient = client;
        mTypeAct = typeAct;
        Calendar calendar = Calendar.getInstance();
        Calendar goodsBackCalendar = Calendar.getInstance();
        // Calendar.DATE rolls across month and year ends, so a return created on the last day of a
        // month gets a goods-back date on the first day of the next month.
        goodsBackCalendar.add(Calendar.DATE, 1);
        mDateReturn = calendar.getTime();
        if (dateGoodsBack == null) {
            this.dateGetGoodsBack = goodsBackCalendar.getTime();
        } else {
            this.dateGetGoodsBack = dateGoodsBack;
        }
        if (docDate == null) {
            mDocDate = calendar.getTime();
        } else {
            mDocDate = docDate;
        }
        mTypeMoney = typePayment;
        mTypeDoc = typePayment2;
        mNote = note;
        mWasSended = false;
        isReserved = false;
        mItemsList = new ArrayList<ReturnItem>();
        paybackPhotos = new ArrayList<>();
        invoiceNumber = noinvoice;
        this.pickup = pickup;
        mFirmFK = 0;
        typeServer = tyServer;
    }

    public byte getPhotoIsExist() {
        return photoIsExist;
    }

    public void setPhotoIsExist(byte photoIsExist) {
        this.photoIsExist = photoIsExist;
    }

    public UUID getUuidDoc() {
        return uuidDoc;
    }

    public void setUuidDoc(UUID uuidDoc) {
        this.uuidDoc = uuidDoc;
    }

    public ArrayList<PaybackPhoto> getPaybackPhotos() {
        return paybackPhotos;
    }

    /**
     * Flips the stored state of the return with the given number and returns true when the row was
     * updated. It returns false when no row matches or when the update throws. After a successful
     * update it pings the shared handler, if one is set.
     */
    public static boolean changeDeleteMark(SQLiteDatabase db, short num) {

        String query = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s = %d",
                "ReturnState", "Returns",
                "NumReturn", num);
        Cursor cs = null;
        try {
            cs = db.rawQuery(query, null);
            if (cs == null) {
                return false;
            }
            if (cs.moveToFirst()) {
                String str = cs.getString(0);
                // Despite its name, newState holds the state currently stored; the put below
                // writes the opposite marker. For example, a stored "v" compares equal to
                // STATE_NORMAL ignoring case, so STATE_DELETED is written.
                State newState = (str.equalsIgnoreCase(STATE_NORMAL)) ? State.Normal : State.Deleted;
                ContentValues values = new ContentValues();
                // Toggle the state: a normal return becomes deleted and vice versa
                values.put("ReturnState", newState == State.Normal ? STATE_DELETED : STATE_NORMAL);

                String where = String.format(Locale.ENGLISH, "%s = %d", "NumReturn", num);

                try {
                    db.update("Returns", values, where, null);
                } catch (Exception e) {
                    AppUtils.logError("!->ReturnMarkError", e.toString());
                    return false;
                }
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(2);
                }
                return true;

            } else {

                return false;
            }
        } catch (Exception e) {
            AppUtils.logError("!->changeDeleteMark", e.toString());
            return true;
        } finally {
            if (cs != null) {
                cs.close();
            }
        }
    }

    public static void deleteUnsavedReturn(SQLiteDatabase db) {
    }

    public static Returns getReturn() {
        return mReturn;
    }

    /**
     * Formats with the device's default locale; the time is captured once per object (see
     * mGetReturnTime).
     */
    private String getReturnTime() {

        if (mGetReturnTime == null) {
            mGetReturnTime = new Date(System.currentTimeMillis());
        }

        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_TIME, Locale.getDefault());
        return sdf.format(mGetReturnTime);
    }

    /**
     * Returns a tri-state result: null when no row has this uuid_doc or the query throws, true
     * when is_reserved equals 1, and false for any other stored value. It reads through the
     * application's own database, not a passed-in one.
     */
    public static Boolean isReserved(UUID uuidDoc) {
        Boolean isReserved = null;

        String query = String.format("SELECT %s FROM %s WHERE %s = '%s'",
                "is_reserved", "Returns", "uuid_doc", uuidDoc);

        Cursor cs = null;
        try {
            MyApp app = (MyApp) MyApp.getAppContext();
            cs = app.getDatabase().rawQuery(query, null);
            if (cs.moveToFirst()) {
                isReserved = cs.getInt(cs.getColumnIndex("is_reserved")) == 1;
            }
        } catch (Exception e) {
            AppUtils.logError(TAG, e.toString());
        } finally {
            if (cs != null) {
                cs.close();
            }
        }

        return isReserved;
    }

    /**
     * Returns null when the where clause matches no row, and only the first row is used when it
     * matches several. Column 0 is taken as the return number. Dates are parsed with
     * TimeFormatter.parseSqlDate, whose ParseException propagates to the caller. Items and photos
     * are loaded afterwards with separate queries.
     */
    public static Returns load(SQLiteDatabase db, String where) throws ParseException {

        Cursor cs = db.query("Returns", null, where, null, null, null, null);
        if (!cs.moveToFirst()) return null;

        short num = cs.getShort(0);
        // The constructor supplies defaults (for example a goods-back date of tomorrow) that the
        // reads below overwrite.
        Returns order = new Returns(num);
        String state = cs.getString(cs.getColumnIndex("ReturnState"));
        order.mState = (state.contains(STATE_NORMAL)) ? State.Normal : State.Deleted;
        order.mCodeAgent = cs.getString(cs.getColumnIndex("CodeAgent"));
        String codeCli = cs.getString(cs.getColumnIndex("CodeCli"));
        order.mClient = Client.load(db, codeCli);
        String date = cs.getString(cs.getColumnIndex("DateReturn"));
        order.mDateReturn = TimeFormatter.parseSqlDate(date);
        order.mDocNum = cs.getString(cs.getColumnIndex("DocNum"));
        date = cs.getString(cs.getColumnIndex("DocDate"));
        order.mDocDate = TimeFormatter.parseSqlDate(date);
        order.mTypeMoney = (byte) cs.getShort(cs.getColumnIndex("TypePay1"));
        order.setmTypeAct((byte) cs.getShort(cs.getColumnIndex("TypeAct")));
        order.mTypeDoc = (byte) cs.getShort(cs.getColumnIndex("TypePay2"));
        order.typeServer = cs.getInt(cs.getColumnIndex("ReturnTypeServer"));
        order.mNote = cs.getString(cs.getColumnIndex("Note"));
        order.wasSended(cs.getInt(cs.getColumnIndex("WasSended")) == 1);
        order.setInvoice(cs.getString(cs.getColumnIndex("InvoiceNum")));
        order.setPickup(cs.getShort(cs.getColumnIndex("Pickup")) == 1);
        // UUID.fromString throws on a null or malformed value; the error is logged and the visit
        // link is left null instead of aborting the load.
        String visitFk = cs.getString(cs.getColumnIndex("VisitFK"));
        try {
            order.visitFK((UUID.fromString(visitFk)));
        } catch (Exception e) {
            AppUtils.logError("!->Returns", e.toString());
        }

        // getColumnIndex returns -1 when the column does not exist in the result; in that case the
        // constructor's default goods-back date (now plus one day) is kept.
        int index = cs.getColumnIndex("DateGetGoods");
        if (index > -1) {
            date = cs.getString(index);
            order.dateGetGoodsBack = TimeFormatter.parseSqlDate(date);
        }

        order.firmFK(cs.getShort(cs.getColumnIndex("FirmFK")));
        order.setRepayment((byte) cs.getShort(cs.getColumnIndex("ReturnRepayment")));
        order.setPhotoIsExist((byte) cs.getShort(cs.getColumnIndex("photoIsExist")));
        // A malformed uuid_doc is only logged, but the raw string is still used below to match
        // photos.
        String uuidDoc = cs.getString(cs.getColumnIndex("uuid_doc"));
        try {
            order.setUuidDoc(UUID.fromString(uuidDoc));
        } catch (Exception e) {
            AppUtils.logError(TAG, e.toString());
        }


        cs.close();

        // Joins ReturnItem to GoodsInStor on GoodsInStor.Code = ReturnItem.CodeGoods for this
        // return number. GoodsInStor's pack size is aliased goodsNumInPack and
        // ReturnItem.NumInPack is aliased countPack, which matches insert storing getCountPack
        // into NumInPack. Because the join is INNER, an item whose goods code has no GoodsInStor
        // row is not loaded.
        String query = String.format(Locale.ENGLISH, "SELECT %s, %s, %s.%s as %s, %s, %s.%s, %s, %s.%s as %s, %s, %s, %s, %s, %s.%s, %s, %s" +
                        " FROM %s INNER JOIN %s ON (%s.%s = %s.%s) WHERE %s.%s = %d",
                ColumnNames.GoodsNameColumn.columnName,
                ColumnNames.IsWeightGood.columnName,
                "GoodsInStor", ColumnNames.GoodsInStorColumn.columnName, "goodsNumInPack",
                "NumReturn",
                "ReturnItem", "CodeGoods",
                "NumItem", "ReturnItem", "NumInPack", "countPack",
                "Price", "Amount", "Weight",
                "Info", "ReturnItem", "BestBefore",
                "calcPrice",
                "inPack",
                "GoodsInStor",
                "ReturnItem", "GoodsInStor", ColumnNames.Code.columnName, "ReturnItem", "CodeGoods",
                "ReturnItem", "NumReturn", num);

        cs = db.rawQuery(query, null);
        // Each joined row becomes one ReturnItem; addItem stamps it with the return number again
        // and adds its amount and weight to the totals.
        while (cs.moveToNext()) {
            ReturnItem item = new ReturnItem();
            item.setNum(num);
            item.setNameGoods(cs.getString(cs.getColumnIndex(ColumnNames.GoodsNameColumn.columnName)));
            item.mIsWeightGoods = cs.getShort(cs.getColumnIndex(ColumnNames.IsWeightGood.columnName)) == 1;
            item.setNumInPack(cs.getFloat(cs.getColumnIndex("goodsNumInPack")));
            item.setCodeGoods(cs.getString(cs.getColumnIndex("CodeGoods")));
            item.setCount(cs.getFloat(cs.getColumnIndex("NumItem")));
            item.setCountPack(cs.getInt(cs.getColumnIndex("countPack")));
            item.setPrice(cs.getFloat(cs.getColumnIndex("Price")));
            item.setAmount(cs.getFloat(cs.getColumnIndex("Amount")));
            item.setWeight(cs.getFloat(cs.getColumnIndex("Weight")));
            item.setInfo(cs.getString(cs.getColumnIndex("Info")));
            item.inPack(cs.getShort(cs.getColumnIndex("inPack")) == 1);
            // A further lookup per row copies the goods' mercury flag, which removeMercuryItems
            // later relies on.
            Goods goods = Goods.load(db, item.getCodeGoods());
            item.setIsMercury(goods.getIsMercury());
            // Totals are rebuilt from the loaded item amounts; the stored TotalSum and TotalWeight
            // columns are not read.
            order.addItem(item);
        }

        cs.close();

        // Photos are matched on the uuid column equal to the document's uuid_doc text.
        query = String.format(Locale.US, "select * from %s where %s = '%s'", "PaybackPhoto", "uuid", uuidDoc);
        cs = db.rawQuery(query, null);
        while (cs.moveToNext()) {
            PaybackPhoto paybackPhoto = new PaybackPhoto(cs.getInt(cs.getColumnIndex("id")),
                    cs.getString(cs.getColumnIndex("url")));
            order.paybackPhotos.add(paybackPhoto);
        }
        cs.close();

        return order;
    }

    public static Returns load(SQLiteDatabase db, short num) throws ParseException {

        String where = String.format(Locale.ENGLISH, "%s = %d", "NumReturn", num);
        return load(db, where);
    }

    /**
     * Replaces the current return with a fresh one. Its number comes from DbProp.getOrderNumber,
     * it gets a new random document UUID, and it is linked to the given agent and visit.
     */
    public static void newReturn(String codeAgent, UUID visitUuid) {
        mReturn = new Returns(DbProp.getOrderNumber());
        mReturn.setCodeAgent(codeAgent);
        mReturn.setUuidDoc(UUID.randomUUID());
        mReturn.visitFK(visitUuid);
    }

    /**
     * Reports the current total sum, item count and total weight through onItemAdd after every
     * change to the items.
     */
    private void notifyListener() {

        if (mAddItemListener != null) {
            mAddItemListener.onItemAdd(mTotalSum, getItemsCount(), mTotalWeight);
        }

        if (mRemoveItemListener != null) {
            mAddItemListener.onItemAdd(mTotalSum, getItemsCount(), mTotalWeight);
        }
    }

    public static void setHandler(Handler handler) {
        mHandler = handler;
    }

    public static void setReturn(Returns newReturn) {
        mReturn = newReturn;
    }

    /**
     * Silently ignores an out-of-range index. Otherwise it removes the old item's amount and
     * weight from the totals and adds the new item's, e.g. totals 100 with the old amount 30 and
     * the new amount 45 give 115.
     */
    private void updateItem(int num, ReturnItem item) {

        if (mItemsList == null || num < 0 || num >= mItemsList.size()) {
            return;
        }

        ReturnItem oldItem = mItemsList.get(num);
        mTotalSum -= oldItem.getAmount();
        mTotalWeight -= oldItem.getWeight();

        mItemsList.set(num, item);
        mTotalSum += item.getAmount();
        mTotalWeight += item.getWeight();

        notifyListener();
    }

    /**
     * A null item is ignored. The item is given this return's number so that insert and update
     * write it under the right NumReturn.
     */
    public void addItem(ReturnItem item) {

        if (item == null) {
            return;
        }

        item.setNum(mNumReturn);
        if (mItemsList != null) {
            mTotalSum += item.getAmount();
            mTotalWeight += item.getTotalWeight();
            mItemsList.add(item);
            notifyListener();
        }
    }

    /**
     * Linear search comparing goods codes ignoring case; returns the first match or null.
     */
    public ReturnItem find(String codeGoods) {
        for (int i = 0; i < mItemsList.size(); i++) {
            if (mItemsList.get(i).getCodeGoods().equalsIgnoreCase(codeGoods)) {
                return mItemsList.get(i);
            }
        }
        return null;
    }

    public short firmFK() {
        return mFirmFK;
    }

    public void firmFK(short firmFK) {
        mFirmFK = firmFK;
    }

    public Client getClient() {
        return mClient;
    }

    public String getCodeAgent() {
        return mCodeAgent;
    }

    public Date getDateGoodsBack() {
        return dateGetGoodsBack;
    }

    public Date getDateReturn() {
        return mDateReturn;
    }

    /**
     * Same search as find, but it returns the position, or -1 when nothing matches;
     * updateItem(ReturnItem) relies on the -1.
     */
    public short getIndex(String codeGoods) {
        for (short i = 0; i < mItemsList.size(); i++) {
            if (mItemsList.get(i).getCodeGoods().equalsIgnoreCase(codeGoods)) {
                return i;
            }
        }
        return -1;
    }

    public String getInvoice() {
        return invoiceNumber;
    }

    public ReturnItem getItem(int num) {
        if (num < 0 || num >= mItemsList.size()) {
            return null;
        }
        return mItemsList.get(num);
    }

    public ArrayList<ReturnItem> getItems() {
        return mItemsList;
    }

    /**
     * The count is narrowed to short, matching the listener signatures.
     */
    public short getItemsCount() {

        if (mItemsList != null) {
            return (short) mItemsList.size();
        }

        return 0;
    }

    public short getNumReturn() {
        return mNumReturn;
    }

    public boolean getPickup() {
        return pickup;
    }

    public float getTotalAmount() {
        return mTotalSum;
    }

    public float getTotalWeight() {
        return mTotalWeight;
    }

    public int getTypeServer() {
        return typeServer;
    }

    /**
     * Requires at least one item and a non-null client; otherwise it returns false without
     * touching the database. A null note is stored as a single space. VisitFK and uuid_doc are
     * left out when null. The header and all items are inserted in one transaction, so any failure
     * ends it without success and nothing is kept.
     */
    public boolean insert(SQLiteDatabase db) {

        if (mItemsList.size() < 1 || mClient == null) {
            return false;
        }

        ContentValues values = new ContentValues();

        values.put("NumReturn", mNumReturn);
        values.put("ReturnState", mState == State.Normal ? STATE_NORMAL : STATE_DELETED);
        values.put("CodeAgent", mCodeAgent);
        values.put("CodeCli", mClient.getCode());
        values.put("DateReturn", TimeFormatter.isoDateFormat.format(mDateReturn));
        values.put("TypePay1", mTypeMoney);
        values.put("TypePay2", mTypeDoc);

        String note = mNote;
        if (mNote == null) {
            note = " ";
        }

        values.put("Note", note);
        // Newlines become spaces and single quotes become double quotes, so "A'1" followed by a
        // line break and "2" is stored as A"1 2; mDocNum must be non-null here.
        values.put("DocNum", mDocNum.replace('\n', ' ').replace('\'', '"'));
        values.put("DocDate", TimeFormatter.isoDateFormat.format(mDocDate));
        values.put("TotalWeight", mTotalWeight);
        values.put("TotalSum", mTotalSum);
        values.put("GetOrderTime", getReturnTime());
        values.put("WasSended", mWasSended);
        values.put("is_reserved", isReserved);
        values.put("InvoiceNum", invoiceNumber);
        values.put("DateGetGoods", TimeFormatter.isoDateFormat.format(dateGetGoodsBack));
        values.put("Pickup", pickup);
        values.put("TypeAct", mTypeAct);
        values.put("ReturnRepayment", repayment);
        values.put("photoIsExist", photoIsExist);
        if (mVisit_fk != null) {
            values.put("VisitFK", mVisit_fk.toString());
        }


        values.put("FirmFK", mFirmFK);
        if (uuidDoc != null) {
            values.put("uuid_doc", uuidDoc.toString());
        }

        db.beginTransaction();

        try {
            if (db.insert("Returns", null, values) == -1) {
                // Ending the transaction without setTransactionSuccessful rolls back everything
                // written since beginTransaction.
                db.endTransaction();
                return false;
            }
        } catch (Exception e) {
            AppUtils.logError("ReturnInsertError", e.toString());
            db.endTransaction();
            return false;
        }


        // Each item row uses item.getNum(), which addItem and setNumReturn keep equal to this
        // return's number.
        for (ReturnItem item : mItemsList) {

            ContentValues itemValues = new ContentValues();
            itemValues.put("NumReturn", item.getNum());
            itemValues.put("CodeGoods", item.getCodeGoods());
            itemValues.put("NumInPack", item.getCountPack());
            itemValues.put("NumItem", item.getCount());
            itemValues.put("Price", item.getPrice());
            itemValues.put("Amount", item.getAmount());
            // Stores the per-piece weight from getWeightAtPiece.
            itemValues.put("Weight", item.getWeightAtPiece());
            itemValues.put("Info", item.getInfo());
            itemValues.put("inPack", item.inPack());

            try {
                if (db.insert("ReturnItem", null, itemValues) == -1) {
                    db.endTransaction();
                    return false;
                }
            } catch (Exception e) {
                AppUtils.logError("ReturnItemInsertError", "item: " + item.getCodeGoods() + " " + e.toString());
                db.endTransaction();
                return false;
            }
        }

        // Marks success only after the header and every item were inserted, so the commit covers
        // the whole return.
        db.setTransactionSuccessful();
        db.endTransaction();

        return true;


    }

    public boolean isReserved() {
        return isReserved;
    }

    /**
     * Zeroes both totals, then sums getAmount and getWeight over all items, e.g. amounts 10.5 and
     * 4.5 give 15.0. The listener is notified even when the list is empty.
     */
    public void recalcTotals() {
        mTotalSum = 0;
        mTotalWeight = 0;
        if (mItemsList == null) return;
        for (ReturnItem item : mItemsList) {
            mTotalSum += item.getAmount();
            mTotalWeight += item.getWeight();
        }
        notifyListener();
    }

    /**
     * An out-of-range index is ignored. Otherwise the item's amount and total weight are
     * subtracted before it is removed.
     */
    public void removeItem(int num) {

        if (mItemsList == null || num < 0 || num >= mItemsList.size()) {
            return;
        }

        ReturnItem item = mItemsList.get(num);
        mTotalSum -= item.getAmount();
        mTotalWeight -= item.getTotalWeight();
        mItemsList.remove(num);
        notifyListener();
    }

    /**
     * Drops every item whose mercury flag is 1. The iterator's remove is used so the list can
     * change during the loop without a ConcurrentModificationException. The listener is notified
     * even if nothing was removed.
     */
    public void removeMercuryItems() {
        if (mItemsList == null) return;
        Iterator<ReturnItem> iterator = mItemsList.iterator();
        while (iterator.hasNext()) {
            ReturnItem returnItem = iterator.next();
            if (returnItem.getIsMercury() == 1) {
                mTotalSum -= returnItem.getAmount();
                mTotalWeight -= returnItem.getTotalWeight();
                iterator.remove();
            }
        }
        notifyListener();
    }

    /**
     * A null client is logged but still assigned; insert and update then return false.
     */
    public void setClient(Client client) {
        if (client == null) {
            AppUtils.logError("returns.setClient", "client is null");
        }
        mClient = client;
    }

    public void setCodeAgent(String codeAgent) {
        mCodeAgent = codeAgent;
    }

    public void setDateGetGoods(Date date) {
        dateGetGoodsBack = date;
    }

    public void setDateReturn(Date date) {
        mDateReturn = date;
    }

    /**
     * Applies the same quote and newline replacement as insert and update; a null argument throws
     * a NullPointerException.
     */
    public void setDocNum(String docNum) {
        mDocNum = docNum.replace('\'', '"').replace('\n', ' ');
    }

    public void setInvoice(String invoice) {
        invoiceNumber = invoice;
    }

    public void setItemAddListener(ItemAddListener listener) {
        mAddItemListener = listener;
    }

    /**
     * Renumbers every item too, so the header and the item rows stay under the same NumReturn when
     * saved.
     */
    public void setNumReturn(short num) {
        mNumReturn = num;
        for (ReturnItem item : mItemsList) {
            item.setNum(mNumReturn);
        }
    }

    public void setPickup(boolean pickup) {
        this.pickup = pickup;
    }

    public void setReserved(boolean isReserved) {
        this.isReserved = isReserved;
    }

    public void setTypeServer(int typeServer) {
        this.typeServer = typeServer;
    }

    /**
     * Has the same preconditions as insert. It rewrites the header row where NumReturn matches,
     * then deletes all of that return's item rows and reinserts the current list, all in one
     * transaction. Unlike insert, it does not write WasSended or is_reserved. It writes an empty
     * string for a null VisitFK or uuid_doc instead of leaving the column out.
     */
    public boolean update(SQLiteDatabase db) {

        if (mItemsList.size() < 1 || mClient == null) {
            return false;
        }

        ContentValues values = new ContentValues();

        values.put("NumReturn", mNumReturn);
        values.put("ReturnState", mState == State.Normal ? STATE_NORMAL : STATE_DELETED);
        values.put("CodeAgent", mCodeAgent);
        values.put("CodeCli", mClient.getCode());
        values.put("DateReturn", TimeFormatter.isoDateFormat.format(mDateReturn));
        values.put("TypePay2", mTypeDoc);
        values.put("TypePay1", mTypeMoney);
        values.put("TypeAct", mTypeAct);

        String note = mNote;
        if (mNote == null) {
            note = " ";
        }

        values.put("Note", note);
        values.put("DocNum", mDocNum.replace('\n', ' ').replace('\'', '"'));
        values.put("DocDate", TimeFormatter.isoDateFormat.format(mDocDate));
        values.put("TotalWeight", mTotalWeight);
        values.put("TotalSum", mTotalSum);
        values.put("GetOrderTime", getReturnTime());
        values.put("InvoiceNum", invoiceNumber);
        values.put("DateGetGoods", TimeFormatter.isoDateFormat.format(dateGetGoodsBack));
        values.put("Pickup", pickup);
        values.put("VisitFK", mVisit_fk == null ? "" : mVisit_fk.toString());
        values.put("FirmFK", mFirmFK);
        values.put("ReturnRepayment", repayment);
        values.put("photoIsExist", photoIsExist);
        values.put("uuid_doc", uuidDoc != null ? uuidDoc.toString() : "");

        db.beginTransaction();
        String where = String.format(Locale.ENGLISH, "%s = %d", "NumReturn", mNumReturn);
        try {
            if (db.update("Returns", values, where, null) == -1) {
                db.endTransaction();
                return false;
            }
            // Reuses the header's where clause, so exactly the items of this return number are
            // replaced.
            db.execSQL(String.format("DELETE FROM %s WHERE %s", "ReturnItem", where));
        } catch (Exception e) {
            AppUtils.logError("!->ReturnUpdateError", e.toString());
            db.endTransaction();
            return false;
        }

        for (ReturnItem item : mItemsList) {

            ContentValues itemValues = new ContentValues();
            itemValues.put("NumReturn", item.getNum());
            itemValues.put("CodeGoods", item.getCodeGoods());
            itemValues.put("NumInPack", item.getCountPack());
            itemValues.put("NumItem", item.getCount());
            itemValues.put("Price", item.getPrice());
            itemValues.put("Amount", item.getAmount());
            itemValues.put("Weight", item.getWeightAtPiece());
            itemValues.put("Info", item.getInfo());
            itemValues.put("inPack", item.inPack());

            try {
                if (db.insert("ReturnItem", null, itemValues) == -1) {
                    db.endTransaction();
                    return false;
                }
            } catch (Exception e) {
                AppUtils.logError("!->ReturnItemInsertError", "item: " + item.getCodeGoods() + " " + e.toString());
                db.endTransaction();
                return false;
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        return true;
    }

    /**
     * Replaces the first item with the same goods code (ignoring case) and returns false when
     * there is none. recalcTotals then rebuilds the totals from scratch, so the listener fires
     * twice.
     */
    public boolean updateItem(ReturnItem item) {
        short index = getIndex(item.getCodeGoods());
        if (index > -1) {
            updateItem(index, item);
            recalcTotals();
            return true;
        }
        return false;
    }

    /**
     * Always sets is_reserved to true. WasSended and ReturnTypeServer are written only when
     * wasSended is true. Returns true when at least one row with this number changed. The
     * in-memory mWasSended and isReserved fields are not touched.
     */
    public boolean updateSendSign(SQLiteDatabase db, boolean wasSended, int typeServer) {

        ContentValues values = new ContentValues();

        if (wasSended) {
            values.put("WasSended", true);
            values.put("ReturnTypeServer", typeServer);
        }

        values.put("is_reserved", true);

        String where = String.format("%s = ?", "NumReturn");

        return db.update("Returns", values, where, new String[]{Short.toString(mNumReturn)}) > 0;
    }

    public UUID visitFK() {
        return mVisit_fk;
    }

    public void visitFK(UUID visitFk) {
        mVisit_fk = visitFk;
    }

    public void wasSended(boolean wasSended) {
        mWasSended = wasSended;
    }

    public boolean wasSended() {
        return mWasSended;
    }

    public byte getmTypeAct() {
        return mTypeAct;
    }

    public void setmTypeAct(byte typeAct) {
        this.mTypeAct = typeAct;
    }

    public void setRepayment(byte repayment) {
        this.repayment = repayment;
    }

    /**
     * Receives the totals after every item change; notifyListener is the only caller shown.
     */
    public interface ItemAddListener {

        void onItemAdd(float totalAmount, short itemsCount, float totalWeight);
    }

    public interface ItemRemoveListener {

        void onItemRemove(float totalAmount, short itemsCount, float totalWeight);
    }

    /**
     * Normal is stored as STATE_NORMAL and Deleted as STATE_DELETED in the ReturnState column.
     */
    public enum State {

        Normal,
        Deleted
    }
}
