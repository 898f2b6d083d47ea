/*
 * Models one line of a goods return and keeps its monetary amount consistent with quantity,
 * packing and price. recalcAmount derives mAmount, and the setters for count, pack count, price
 * and weight call it. recalcPrice runs the other way, deriving a unit price from the amount. The
 * class is Parcelable, and writeToParcel and the Parcel constructor must keep the same field
 * order.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;

import java.util.Date;

/**
 * Класс ReturnItem
 * - позиция возврата товара
 */

public class ReturnItem implements Parcelable {
    public static final String KEY = "return_item";
    public static final Parcelable.Creator<ReturnItem> CREATOR = new Parcelable.Creator<ReturnItem>() {

        @Override
        public ReturnItem createFromParcel(Parcel source) {
            return new ReturnItem(source);
        }

        @Override
        public ReturnItem[] newArray(int size) {
            return new ReturnItem[size];
        }
    };
    private String mCodeGoods;
    private String mNameGoods;
    /**
     * Pieces for piece goods, or the multiplier of mWeight for weight goods.
     */
    private float mCount;
    private int mCountPack;
    /**
     * Pieces per pack. Used when inPack is true and by inPieces(false). setNumInPack does not
     * recompute the amount.
     */
    private float mNumInPack;
    private float mPrice = 0;
    private float mWeight;
    /**
     * Derived by recalcAmount, but setAmount and the parcel can also set it directly.
     */
    private float mAmount;
    private String mInfo;
    private Short mNumReturn;
    public boolean mIsWeightGoods;
    private boolean inPack;
    /**
     * Not written to the parcel, so an item rebuilt from a Parcel has 0 here.
     */
    private int isMercury;


    public ReturnItem() {
        // Defaults: count 0, one pack, price 0 and one piece per pack, which give an amount of 0.
        this((short) 0, "", "", 0, 1, 0, 0, "", null, 1, false, false);
    }

    private ReturnItem(Parcel parcel) {
        // The Short was written with writeInt and is narrowed back here. Reads must follow
        // writeToParcel exactly: int, two strings, float, int, four floats, string, then a
        // two-element boolean array.
        mNumReturn = (short) parcel.readInt();
        this.mCodeGoods = parcel.readString();
        this.mNameGoods = parcel.readString();
        this.mCount = parcel.readFloat();
        this.mCountPack = parcel.readInt();
        this.mNumInPack = parcel.readFloat();
        this.mPrice = parcel.readFloat();
        this.mWeight = parcel.readFloat();
        // The amount is taken as written and not recomputed, so a value set through setAmount
        // survives parcelling.
        this.mAmount = parcel.readFloat();
        this.mInfo = parcel.readString();

        boolean b[] = new boolean[2];
        parcel.readBooleanArray(b);
        mIsWeightGoods = b[0];
        inPack = b[1];
    }

    public ReturnItem(Goods g) {
        this((short) 0, g.getCode(), g.getNameFull(),
                1, 1, 0, g.isWeightGood() ? 1 : g.getWeight(),
                "", null, g.getNumInPack(), g.isWeightGood(), false);
        // A base unit containing "кг(уп" also marks the item as weight goods. This is set after
        // recalcAmount, and the amount is still 0 because the price is 0.
        if (g.getBaseMeash().contains("кг(уп")) {
            mIsWeightGoods = true;
        }
    }

    public ReturnItem(short numReturn,
                      String codeGoods, String nameGoods,
                      float count, int countPack, float price,
                      float weight,
                      String info, Date datePostData,
                      float numInPack, boolean isWeightGoods, boolean inPackF) {
        mNumReturn = numReturn;
        mCodeGoods = codeGoods;
        mNameGoods = nameGoods;
        mCount = count;
        mCountPack = countPack;
        mPrice = price;
        mWeight = weight;
        mNumInPack = numInPack;
        mInfo = info;
        mIsWeightGoods = isWeightGoods;
        inPack = inPackF;

        recalcAmount();
    }

    /**
     * Three cases. Weight goods give weight*count*price. Loose pieces give count*price. Packs give
     * countPack*numInPack*price, so 2 packs of 6 at 10 make 120.
     */
    private void recalcAmount() {
        float amount;
        if (mIsWeightGoods) {
            amount = mWeight * mCount;
        } else {
            if (!inPack) {
                amount = mCount;
            } else {
                amount = mCountPack * mNumInPack;
            }
        }

        mAmount = amount * mPrice;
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

    public float getCount() {
        return mCount;
    }

    /**
     * For piece goods this multiplies count by pack count, so count 3 and 2 packs give 6. Weight
     * goods return the count unchanged.
     */
    public float getCountInPieces() {
        if (mIsWeightGoods) {
            return mCount;
        } else {
            return mCount * mCountPack;
        }
    }

    public int getCountPack() {
        return mCountPack;
    }


    public String getInfo() {
        return mInfo;
    }

    public int getIsMercury() {
        return isMercury;
    }

    public String getNameGoods() {
        return mNameGoods;
    }

    public short getNum() {
        return mNumReturn;
    }

    public float getPrice() {
        return mPrice;
    }

    /**
     * In packs, 2 packs of 6 at weight 0.5 give 6.0. Otherwise weight*count. The result passes
     * through AppUtils.roundUp with precision 3.
     */
    public float getTotalWeight() {
        float totalWeight;
        if (inPack) {
            totalWeight = mWeight * (mCountPack * mNumInPack);
        } else {
            totalWeight = mWeight * mCount;
        }
        return AppUtils.roundUp(totalWeight, 3);
    }

    public float getWeight() {
        return mWeight;
    }

    public float getWeightAtPiece() {
        return mWeight;
    }

    /**
     * Changes only the flag. The amount follows at the next call that runs recalcAmount.
     */
    public void inPack(boolean yes) {
        inPack = yes;
    }

    public boolean inPack() {
        return inPack;
    }

    /**
     * true switches to loose pieces with count 1. false switches to packs with count set to
     * numInPack truncated, for example 6.5 gives 6. Either way the pack count resets to 1 before
     * the amount is recomputed.
     */
    public void inPieces(boolean yes) {
        inPack = !yes;
        mCount = yes ? 1 : (int) mNumInPack;
        mCountPack = 1;

        recalcAmount();
    }

    public float numInPack() {
        return mNumInPack;
    }

    /**
     * Inverts the amount. A weight above 1, or more than one piece, divides the amount: 120 over 6
     * pieces gives 20. At 1 or below the amount becomes the price, which also avoids dividing by
     * zero.
     */
    public void recalcPrice() {
        float priceMultiplicity = 0;
        if (mIsWeightGoods) {
            priceMultiplicity = mWeight;
        } else {
            priceMultiplicity = getCountInPieces();
        }

        mPrice = priceMultiplicity > 1 ? mAmount / priceMultiplicity : mAmount;
    }

    /**
     * Sets the amount directly, without adjusting the price. Call recalcPrice afterwards to keep
     * the two consistent.
     */
    public void setAmount(float amount) {
        mAmount = amount;
    }

    public void setCodeGoods(String codeGoods) {
        mCodeGoods = codeGoods;
    }

    public void setCount(float count) {
        mCount = count;
        recalcAmount();
    }

    public void setCountPack(int countPack) {
        mCountPack = countPack;
        recalcAmount();
    }

    public void setInfo(String info) {
        mInfo = info;
    }

    public void setIsMercury(int isMercury) {
        this.isMercury = isMercury;
    }

    public void setNameGoods(String nameGoods) {
        mNameGoods = nameGoods;
    }

    public void setNum(short num) {
        mNumReturn = num;
    }

    public void setNumInPack(float numInPack) {
        mNumInPack = numInPack;
    }

    public void setPrice(float price) {
        mPrice = price;
        recalcAmount();
    }

    public void setWeight(float weight) {
        mWeight = weight;
        recalcAmount();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mNumReturn);
        dest.writeString(mCodeGoods);
        dest.writeString(mNameGoods);
        dest.writeFloat(mCount);
        dest.writeInt(mCountPack);
        dest.writeFloat(mNumInPack);
        dest.writeFloat(mPrice);
        dest.writeFloat(mWeight);
        dest.writeFloat(mAmount);
        dest.writeString(mInfo);
        dest.writeBooleanArray(new boolean[]{mIsWeightGoods, inPack});
    }
}
