/*
 * Catalog goods record that is loaded from the database, given a client-specific visible price,
 * marked for list display and passed through a Parcel. load delegates the row query to GoodsList
 * and takes the first result. loadTransitList reads Transit rows into Shipment objects, which are
 * attached through transitList or addTransitItem. The six stored prices stay fixed: getPrice picks
 * one by price type and calcVisiblePrice derives mPrice from it, so mPrice means something only
 * after that call or after price(float). The Parcel constructor and writeToParcel must list the
 * fields in the same order.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;
import com.rennerix.mtrade.grinfeld.roman.database.ColumnNames;

import java.util.ArrayList;

/**
 * Товар каталога (строка таблицы GoodsInStor) с ценой для клиента и отметками для списка.
 * <p>
 * The six prices are indexed by the client's price type, in the order of R.array.list_prices:
 * 0 retail (PriceShop), 1 wholesale (PriceOptSection), 2 base (PriceStandard), 3 small wholesale
 * (PriceRegion), 4 large wholesale (PriceMarket), 5 special (PriceContract).
 */
public class Goods implements Parcelable {
    private static final String TAG = "!->Goods";

    /**
     * Вид строки в списке товаров: обычный товар, товар акции, бонусный товар акции.
     */
    public enum Type {
        NORMAL(0), PROMOTION(1), BONUS(2);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Rebuilds goods through the protected Parcel constructor; newArray leaves every slot null.
     */
    public static final Creator<Goods> CREATOR = new Creator<Goods>() {
        @Override
        public Goods createFromParcel(Parcel in) {
            return new Goods(in);
        }

        @Override
        public Goods[] newArray(int size) {
            return new Goods[size];
        }
    };

    /**
     * Text fields default to empty strings, so unset text reads as empty rather than null.
     */
    private String mCode = "";
    private String mName = "";
    private String mNameFull = "";
    private String mParentCode = "";
    private String mBaseMeash = "";
    private String mPackMeash = "";
    private float mNumInPack;
    private float mQuant;
    private float mRestOnStore;
    private float mPriceContract;
    private float mPriceStandart;
    private float mPriceShop;
    private float mPriceRegion;
    private float mPriceMarket;
    private float mPriceOptSection;
    /**
     * Visible price after discount. It is zero until calcVisiblePrice or price(float) sets it, and
     * it is not recomputed when a stored price changes.
     */
    private float mPrice;
    private String mBestBefore = "";
    private byte mNDS;
    private String mCountry = "";
    private float mWeight;
    private byte mHighLight;
    private boolean mIsWeightGood;
    private boolean mIsHalfHead;
    private boolean mPerishable;
    private boolean mStm;
    private String mManager = "";
    /**
     * Null when no shipment is known, both by default and when loadTransitList finds nothing;
     * addTransitItem creates it on first use.
     */
    private ArrayList<Shipment> mTransitList;
    private int mIsMercury;
    private int mIsCustom;
    private boolean mNonCash;
    /**
     * Holds the int value of a Type, NORMAL by default.
     */
    private int mType = Type.NORMAL.getValue();
    private boolean mInDocument;
    private String mInfo = "";
    private boolean mShipmentMustList;

    public Goods() {
    }

    /**
     * Field order mirrors writeToParcel one to one. The transit list is read with Shipment.CREATOR
     * to match the typed-list write.
     */
    protected Goods(Parcel in) {
        mCode = in.readString();
        mName = in.readString();
        mNameFull = in.readString();
        mParentCode = in.readString();
        mBaseMeash = in.readString();
        mPackMeash = in.readString();
        mNumInPack = in.readFloat();
        mQuant = in.readFloat();
        mRestOnStore = in.readFloat();
        mPriceContract = in.readFloat();
        mPriceStandart = in.readFloat();
        mPriceShop = in.readFloat();
        mPriceRegion = in.readFloat();
        mPriceMarket = in.readFloat();
        mPriceOptSection = in.readFloat();
        mPrice = in.readFloat();
        mBestBefore = in.readString();
        mNDS = in.readByte();
        mCountry = in.readString();
        mWeight = in.readFloat();
        mHighLight = in.readByte();
        // The seven flags travel as one boolean array. Its length here must equal the length
        // written, or reading fails, so adding a flag means changing the size and both lists
        // together.
        boolean[] flags = new boolean[7];
        in.readBooleanArray(flags);
        mIsWeightGood = flags[0];
        mIsHalfHead = flags[1];
        mPerishable = flags[2];
        mStm = flags[3];
        mNonCash = flags[4];
        mInDocument = flags[5];
        mShipmentMustList = flags[6];
        mManager = in.readString();
        mTransitList = in.createTypedArrayList(Shipment.CREATOR);
        mIsMercury = in.readInt();
        mIsCustom = in.readInt();
        mType = in.readInt();
        mInfo = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCode);
        dest.writeString(mName);
        dest.writeString(mNameFull);
        dest.writeString(mParentCode);
        dest.writeString(mBaseMeash);
        dest.writeString(mPackMeash);
        dest.writeFloat(mNumInPack);
        dest.writeFloat(mQuant);
        dest.writeFloat(mRestOnStore);
        dest.writeFloat(mPriceContract);
        dest.writeFloat(mPriceStandart);
        dest.writeFloat(mPriceShop);
        dest.writeFloat(mPriceRegion);
        dest.writeFloat(mPriceMarket);
        dest.writeFloat(mPriceOptSection);
        dest.writeFloat(mPrice);
        dest.writeString(mBestBefore);
        dest.writeByte(mNDS);
        dest.writeString(mCountry);
        dest.writeFloat(mWeight);
        dest.writeByte(mHighLight);
        dest.writeBooleanArray(new boolean[]{mIsWeightGood, mIsHalfHead, mPerishable, mStm, mNonCash,
                mInDocument, mShipmentMustList});
        dest.writeString(mManager);
        // A null list is written as a null marker and comes back as null from
        // createTypedArrayList, so the no-transit case survives the round trip.
        dest.writeTypedList(mTransitList);
        dest.writeInt(mIsMercury);
        dest.writeInt(mIsCustom);
        dest.writeInt(mType);
        dest.writeString(mInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The goods with this code, with its transit, or null.
     */
    public static Goods load(SQLiteDatabase db, String code) {
        // The selection compares the Code column to the argument. If several rows match, the first
        // one in the returned list is used.
        GoodsList list = GoodsList.loadList(db, String.format("%s = ?", ColumnNames.Code.columnName),
                new String[]{code}, null);
        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * The deliveries in transit of the goods, earliest first, or null when there are none.
     */
    public static ArrayList<Shipment> loadTransitList(SQLiteDatabase db, String code) {
        ArrayList<Shipment> list = null;
        Cursor cursor = null;
        try {
            // Rows are sorted by DateShip as stored, so the earliest-first order relies on that
            // column sorting chronologically.
            cursor = db.rawQuery("SELECT DateShip, NumItem FROM Transit WHERE CodeGoods = ? ORDER BY DateShip",
                    new String[]{code});
            while (cursor.moveToNext()) {
                // The list is created only when the first row arrives, so goods without transit
                // get null rather than an empty list.
                if (list == null) list = new ArrayList<>();
                list.add(new Shipment(TimeFormatter.parseSqlDate(cursor.getString(0)), cursor.getInt(1)));
            }
        } catch (Exception e) {
            AppUtils.logError(TAG, e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    /**
     * The price of the given price type (see the class comment); the base price for an unknown
     * type.
     */
    public float getPrice(byte priceType) {
        // Base (type 2) shares the default branch with unknown values; for example, both 2 and 9
        // return mPriceStandart.
        switch (priceType) {
            case 0:
                return mPriceShop;
            case 1:
                return mPriceOptSection;
            case 3:
                return mPriceRegion;
            case 4:
                return mPriceMarket;
            case 5:
                return mPriceContract;
            default:
                return mPriceStandart;
        }
    }

    /**
     * Sets the shown price: the price of the type less the discount in percent.
     */
    public void calcVisiblePrice(byte priceType, float discount) {
        float price = getPrice(priceType);
        // The discount is a percent of the chosen price. Price 200 with discount 5 gives 200 - 2 *
        // 5 = 190; a discount of 0 leaves the price unchanged, 100 gives 0, and a negative
        // discount raises the price.
        mPrice = price - price / 100 * discount;
    }

    /**
     * Overload for a whole-percent byte discount; the byte is widened to float and the same
     * formula is applied.
     */
    public void calcVisiblePrice(byte priceType, byte discount) {
        calcVisiblePrice(priceType, (float) discount);
    }

    /**
     * Appends in call order with no sorting and no duplicate check, unlike loadTransitList, whose
     * rows are ordered by date.
     */
    public void addTransitItem(Shipment shipment) {
        if (mTransitList == null) mTransitList = new ArrayList<>();
        mTransitList.add(shipment);
    }

    /**
     * Returns the held list itself, or null, so changes made through it change this goods.
     */
    public ArrayList<Shipment> transitList() {
        return mTransitList;
    }

    /**
     * Replaces the list reference, so passing null clears the transit.
     */
    public void transitList(ArrayList<Shipment> transitList) {
        mTransitList = transitList;
    }

    /**
     * True when the quantum has a fractional part, e.g. 0.5.
     */
    public boolean isFractional() {
        // Subtracting the truncated integer part leaves the fraction: a quantum of 2.5 gives 0.5
        // and true, while 3.0 gives 0 and false.
        return (mQuant - (int) mQuant) > 0;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getNameFull() {
        return mNameFull;
    }

    public void setNameFull(String nameFull) {
        mNameFull = nameFull;
    }

    public String getParentCode() {
        return mParentCode;
    }

    public void setParentCode(String parentCode) {
        mParentCode = parentCode;
    }

    public String getBaseMeash() {
        return mBaseMeash;
    }

    public void setBaseMeash(String baseMeash) {
        mBaseMeash = baseMeash;
    }

    public String getPackMeash() {
        return mPackMeash;
    }

    public void setPackMeash(String packMeash) {
        mPackMeash = packMeash;
    }

    public float getNumInPack() {
        return mNumInPack;
    }

    public void setNumInPack(float numInPack) {
        mNumInPack = numInPack;
    }

    public float getQuant() {
        return mQuant;
    }

    public void setQuant(float quant) {
        mQuant = quant;
    }

    public float getRestOnStore() {
        return mRestOnStore;
    }

    public void setRestOnStore(float restOnStore) {
        mRestOnStore = restOnStore;
    }

    public void setPriceContract(float price) {
        mPriceContract = price;
    }

    public float getPriceStandart() {
        return mPriceStandart;
    }

    public void setPriceStandart(float price) {
        mPriceStandart = price;
    }

    public void setPriceShop(float price) {
        mPriceShop = price;
    }

    public void setPriceRegion(float price) {
        mPriceRegion = price;
    }

    public void setPriceMarket(float price) {
        mPriceMarket = price;
    }

    public void setPriceOptSection(float price) {
        mPriceOptSection = price;
    }

    /**
     * The shown price.
     */
    public float price() {
        return mPrice;
    }

    /**
     * Sets the visible price directly, bypassing price type and discount.
     */
    public void price(float price) {
        mPrice = price;
    }

    public void setBestBefore(String bestBefore) {
        mBestBefore = bestBefore;
    }

    public void setNDS(byte nds) {
        mNDS = nds;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public float getWeight() {
        return mWeight;
    }

    public void setWeight(float weight) {
        mWeight = weight;
    }

    public byte getHighLight() {
        return mHighLight;
    }

    public void setHighLight(byte highLight) {
        mHighLight = highLight;
    }

    public boolean isWeightGood() {
        return mIsWeightGood;
    }

    public void setIsWeightGood(boolean isWeightGood) {
        mIsWeightGood = isWeightGood;
    }

    public boolean isHalfHead() {
        return mIsHalfHead;
    }

    public void isHalfHead(boolean isHalfHead) {
        mIsHalfHead = isHalfHead;
    }

    public boolean perishable() {
        return mPerishable;
    }

    public void perishable(boolean perishable) {
        mPerishable = perishable;
    }

    public void stm(boolean stm) {
        mStm = stm;
    }

    public void manager(String manager) {
        mManager = manager;
    }

    public int getIsMercury() {
        return mIsMercury;
    }

    public void setIsMercury(int isMercury) {
        mIsMercury = isMercury;
    }

    public int getIsCustom() {
        return mIsCustom;
    }

    public void setIsCustom(int isCustom) {
        mIsCustom = isCustom;
    }

    public boolean isNonCash() {
        return mNonCash;
    }

    public void setNonCash(boolean nonCash) {
        mNonCash = nonCash;
    }

    public int getType() {
        return mType;
    }

    /**
     * Accepts any int; a value outside the Type values is stored as given.
     */
    public void setType(int type) {
        mType = type;
    }

    public boolean inDocument() {
        return mInDocument;
    }

    /**
     * Only a marker: within this class, just the getter and the parcel use it.
     */
    public void inDocument(boolean inDocument) {
        mInDocument = inDocument;
    }

    public String getInfo() {
        return mInfo;
    }

    public void setInfo(String info) {
        mInfo = info;
    }

    public boolean isShipmentMustList() {
        return mShipmentMustList;
    }

    /**
     * Sets the flag returned by isShipmentMustList; it is parcelled as the seventh flag.
     */
    public void setSnipmentMustList(boolean shipmentMustList) {
        mShipmentMustList = shipmentMustList;
    }
}
