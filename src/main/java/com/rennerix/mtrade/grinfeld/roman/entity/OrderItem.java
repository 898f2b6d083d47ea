/*
 * Represents one line of a goods order: the goods code and name, a quantity counted either in
 * pieces or in packs, unit price, weight and pack size, plus flags for documents, pricing and
 * stock. inc, dec, setCount, setCountPack, changePack, setPrice and the constructors call
 * recalcAmount, which sets mAmount to quantity times units per quantity times price. Setters such
 * as inPack, setQuant, setWeight and numInPack leave mAmount as it was until the next
 * recalculation. The item moves between Android components as a Parcelable, and check toggles go
 * to one static listener shared by all items.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;

@SuppressWarnings({"UnusedDeclaration", "BooleanMethodIsAlwaysInverted"})
public class OrderItem implements Parcelable, Cloneable {

    public static final String KEY = "order_item";
    public static final byte H_NOTHING = 0;
    public static final byte H_MUSTLIST = 1;
    public static final byte H_NEWBEE = 2;
    public static final byte H_DISCOUNT = 3;
    public static final byte H_ZERO_COUNT = 99;
    public static final Parcelable.Creator<OrderItem> CREATOR = new Parcelable.Creator<OrderItem>() {
        @Override
        public OrderItem createFromParcel(Parcel parcel) {
            return new OrderItem(parcel);
        }

        @Override
        public OrderItem[] newArray(int size) {
            return new OrderItem[size];
        }
    };
    // Static: one listener for every OrderItem, replaced by setCheckedListener and called from
    // toggle.
    private static ICheckedChanged mListener;
    private String mCodeGoods;
    private String mNameGoods;
    private int mCount;
    private int mCountPack;
    private float mNumInPack;
    private float mPrice;
    private float mWeight;
    // Units per piece, 1 by default; a non-integer value makes isFractional true and changes how
    // getCountInPieces counts.
    private float mQuant = 1;
    // Derived by recalcAmount and never written to the parcel; the Parcel constructor recomputes
    // it.
    private float mAmount;
    private String mInfo;
    private boolean mIsChecked;
    public byte mHighLight;
    private boolean mQualityDocNeed;
    private boolean mSertificateNeed;
    public boolean mIsSpecialPrice;
    public boolean mIsWeightGoods;
    public boolean mIsHalfHead;
    private float mRestOnStore; // тут остатки на складе
    private Short mNumOrder;
    private int isCustom = 0;
    private int isMercury = 0;
    private boolean isNonCash = false;
    private boolean mNotInStock;
    private boolean isPerishable;
    private boolean mInPack; //Если true то считаем в упаковке


    // Empty item with quant 1 and every count, price and weight at zero, so its amount is 0.
    public OrderItem() {
        this((short) 0, "", "", 0, 0, 0, 0, 0, 1, "", false, false, false, false, false, (byte) 0, false, 0);
    }

    // Reads in the order writeToParcel writes; mNumOrder travels as an int and is narrowed back to
    // short. mIsChecked, mNotInStock, isPerishable, isCustom, isMercury and isNonCash are not in
    // the parcel, so a restored item has their defaults.
    private OrderItem(Parcel parcel) {
        mNumOrder = (short) parcel.readInt();
        mCodeGoods = parcel.readString();
        mNameGoods = parcel.readString();
        mCount = parcel.readInt();
        mCountPack = parcel.readInt();
        mNumInPack = parcel.readFloat();
        mPrice = parcel.readFloat();
        mWeight = parcel.readFloat();
        mQuant = parcel.readFloat();
        mInfo = parcel.readString();
        mHighLight = parcel.readByte();
        mRestOnStore = parcel.readFloat();

        boolean bools[] = new boolean[6];
        parcel.readBooleanArray(bools);
        mQualityDocNeed = bools[0];
        mSertificateNeed = bools[1];
        mIsSpecialPrice = bools[2];
        mIsWeightGoods = bools[3];
        mIsHalfHead = bools[4];
        mInPack = bools[5];

        recalcAmount();
    }

    // Copies code, full name, pack size, price, weight, quant, the weight-goods flag, highlight
    // and stock rest from the goods record, with both counts at zero in pieces mode, so the
    // starting amount is 0.
    public OrderItem(Goods item) {
        this((short) 0, item.getCode(), item.getNameFull(), 0, 0,
                (item.getNumInPack()), item.price(), item.getWeight(),
                (item.getQuant()), "", false, false, false, item.isWeightGood(), false,
                item.getHighLight(), false, item.getRestOnStore());
        recalcAmount();
    }

    public OrderItem(short numOrder, String codeGoods, String nameGoods,
                     int count, int countPak,
                     float numInPack, float price, float weight, float quant,
                     String info, boolean isQualityNeed, boolean isSertificateNeed,
                     boolean isSpecialPrice, boolean isWeightGoods, boolean isHalfHead,
                     byte highLight, boolean inPack, float restOnStore) {
        mNumOrder = numOrder;
        mCodeGoods = codeGoods;
        mNameGoods = nameGoods;
        mCount = count;
        mCountPack = countPak;
        mNumInPack = numInPack;
        mPrice = price;
        mWeight = weight;
        mQuant = quant;
        mInfo = info;
        mHighLight = highLight;
        mQualityDocNeed = isQualityNeed;
        mSertificateNeed = isSertificateNeed;
        mIsSpecialPrice = isSpecialPrice;
        mIsWeightGoods = isWeightGoods;
        mIsHalfHead = isHalfHead;
        mInPack = inPack;
        mRestOnStore = restOnStore;

        recalcAmount();
    }

    public static void setCheckedListener(ICheckedChanged iCheckedChanged) {
        mListener = iCheckedChanged;
    }

    /**
     * Меняет состояние товара на hasPack, сбрасывает количество
     * и пересчитывает сумму
     *
     * @param hasPack - если true то в уп-ке
     */
    public void changePack(boolean hasPack) {
        mInPack = hasPack;
        // Switching mode restarts at one unit of the new kind: one pack with zero pieces, or one
        // piece with zero packs.
        if (hasPack) {
            mCount = 0;
            mCountPack = 1;
        } else {
            mCount = 1;
            mCountPack = 0;
        }
        recalcAmount();
    }

    // Stops at zero; the pack count is not touched, so in pack mode the amount stays the same.
    public void dec() {
        if (mCount >= 1) mCount--;
        recalcAmount();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public float getAmount() {
        return mAmount;
    }

    public String getCodeGoods() {
        return mCodeGoods;
    }

    public int getCount() {
        return mCount;
    }

    // Check order matters: pack mode comes first, then weight goods and a fractional quant return
    // mCount as is, otherwise mCount is scaled by quant. Examples: 2 packs of 12 give 24; quant
    // 2.5 with count 3 gives 3; quant 2 with count 3 gives 6.
    public float getCountInPieces() {
        if (mInPack) return mCountPack * mNumInPack;
        if (mIsWeightGoods) return mCount;
        if (isFractional()) return mCount;
        else return mCount * mQuant;
    }

    public int getCountPack() {
        return mCountPack;
    }

    public String getInfo() {
        return mInfo;
    }

    public int getIsCustom() {
        return isCustom;
    }

    public int getIsMercury() {
        return isMercury;
    }

    public String getNameGoods() {
        return mNameGoods;
    }

    public short getNumOrder() {
        return mNumOrder;
    }

    public float getPrice() {
        return mPrice;
    }

    public float getQuant() {
        return mQuant;
    }

    // Pieces times unit weight, halved for half heads: 4 pieces of 1.5 give 6, or 3 when
    // mIsHalfHead is set.
    public float getTotalWeight() {
        float weightPerItem = getCountInPieces() * mWeight;
        return mIsHalfHead ? weightPerItem / 2 : weightPerItem;
    }

    public float getWeight() {
        return mWeight;
    }

    public void inPack(boolean is) {
        mInPack = is;
    }

    public boolean inPack() {
        return mInPack;
    }

    // No upper bound; the pack count is not touched.
    public void inc() {
        mCount++;
        recalcAmount();
    }

    public void isChecked(boolean isChecked) {
        mIsChecked = isChecked;
    }

    public boolean isChecked() {
        return mIsChecked;
    }

    // True only for a positive fractional part: 1.5 leaves 0.5 and gives true, 2.0 gives false,
    // and a negative quant such as -1.5 leaves -0.5 and gives false.
    public boolean isFractional() {
        return (mQuant - (int) mQuant) > 0;
    }

    public boolean isNonCash() {
        return isNonCash;
    }

    public void isQualityDocNeed(boolean isQualityDocNeed) {
        this.mQualityDocNeed = isQualityDocNeed;
    }

    public boolean isQualityDocNeed() {
        return mQualityDocNeed;
    }

    public void isSertificateNeed(boolean isSertificateNeed) {
        this.mSertificateNeed = isSertificateNeed;
    }

    public boolean isSertificateNeed() {
        return mSertificateNeed;
    }

    public void notInStock(boolean b) {
        mNotInStock = b;
    }

    public boolean notInStock() {
        return mNotInStock;
    }

    public float numInPack() {
        return mNumInPack;
    }

    public void numInPack(float numInPack) {
        mNumInPack = numInPack;
    }

    public void perishable(boolean b) {
        isPerishable = b;
    }

    public boolean perishable() {
        return isPerishable;
    }

    // For weight goods the roles swap: weight (halved for half heads) is the quantity and mCount
    // the multiplier, e.g. weight 4, half head, count 3, price 10 gives 2*3*10 = 60. Otherwise it
    // is packs times pack size or pieces times quant: 2 packs of 12 at 5 give 120, and 3 pieces of
    // quant 2 at 10 give 60.
    public void recalcAmount() {
        float count, price;
        if (mIsWeightGoods) { //Если товар весовой
            count = mIsHalfHead ? mWeight / 2 : mWeight;
            price = mCount;
        } else {
            count = mInPack ? mCountPack : mCount; //Сколько упаковок или штук
            price = mInPack ? mNumInPack : mQuant; //сколько единиц в одной упаковке или штуке
        }

        mAmount = count * price * mPrice;
    }

    public float restOnStore() {
        return mRestOnStore;
    }

    public void restOnStore(float restOnStore) {
        mRestOnStore = restOnStore;
    }

    public void setCodeGoods(String codeGoods) {
        this.mCodeGoods = codeGoods;
    }

    public void setCount(int count) {
        this.mCount = count;
        recalcAmount();
    }

    public void setCountPack(int countPack) {
        this.mCountPack = countPack;
        recalcAmount();
    }

    public void setInfo(String info) {
        this.mInfo = info;
    }

    public void setIsCustom(int isCustom) {
        this.isCustom = isCustom;
    }

    public void setIsMercury(int isMercury) {
        this.isMercury = isMercury;
    }

    public void setNameGoods(String nameGoods) {
        this.mNameGoods = nameGoods;
    }

    public void setNonCash(boolean nonCash) {
        isNonCash = nonCash;
    }

    public void setNumOrder(short numOrder) {
        this.mNumOrder = numOrder;
    }

    public void setPrice(float price) {
        mPrice = price;
        recalcAmount();
    }

    // mAmount is not recalculated here.
    public void setQuant(float quant) {
        mQuant = quant;
    }

    // Stored after AppUtils.roundUp with 3 places; mAmount is not recalculated. The constructors
    // store weight without this step.
    public void setWeight(float weight) {
        mWeight = AppUtils.roundUp(weight, 3);
    }

    // Flips the check state, then passes this item to the shared listener if one is set.
    public void toggle() {
        mIsChecked = !mIsChecked;
        if (mListener != null) {
            mListener.onCheckedChanged(this);
        }
    }

    // Field order must match the private Parcel constructor; the six flags go as one boolean array
    // in the order read back there.
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(mNumOrder);
        parcel.writeString(mCodeGoods);
        parcel.writeString(mNameGoods);
        parcel.writeInt(mCount);
        parcel.writeInt(mCountPack);
        parcel.writeFloat(mNumInPack);
        parcel.writeFloat(mPrice);
        parcel.writeFloat(mWeight);
        parcel.writeFloat(mQuant);
        parcel.writeString(mInfo);
        parcel.writeByte(mHighLight);
        parcel.writeFloat(mRestOnStore);

        parcel.writeBooleanArray(new boolean[]{mQualityDocNeed, mSertificateNeed, mIsSpecialPrice,
                mIsWeightGoods, mIsHalfHead, mInPack});
    }

    public interface ICheckedChanged {
        public void onCheckedChanged(OrderItem orderItem);
    }
}
