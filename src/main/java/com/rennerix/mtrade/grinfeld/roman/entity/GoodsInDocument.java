/*
 * Record of one goods line chosen for a document, passed between components through a Parcel. It
 * is built with its code, count, unit, quantum, price and weight. The four row flags start false
 * and are set afterwards through their setters. writeToParcel and the protected constructor must
 * keep the same field order, with the flags packed into one boolean array.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Товар в документе (заявке, возврате, задаче) при выборе из каталога: код, количество в
 * выбранной единице, единица (0 - штуки, 1 - упаковки), квант, цена, вес и признаки строки.
 */
public class GoodsInDocument implements Parcelable {
    public static final String KEY = "GoodsInDocumentsExtra";

    /**
     * Rebuilds entries through the protected Parcel constructor; newArray leaves every slot null.
     */
    public static final Creator<GoodsInDocument> CREATOR = new Creator<GoodsInDocument>() {
        @Override
        public GoodsInDocument createFromParcel(Parcel in) {
            return new GoodsInDocument(in);
        }

        @Override
        public GoodsInDocument[] newArray(int size) {
            return new GoodsInDocument[size];
        }
    };

    private String mCode;
    /**
     * The count is in the unit given by mMeashPosition, not always in pieces.
     */
    private int mCountPosition;
    private byte mMeashPosition;
    private float mQuant;
    /**
     * Price as set by the caller; this class does no discount or unit conversion.
     */
    private float mPrice;
    private float mWeight;
    /**
     * These flags default to false because the constructor does not set them.
     */
    private boolean mQualityDoc;
    private boolean mSertificate;
    private boolean mSpecPrice;
    private boolean mIsHalfHead;

    /**
     * The code is fixed after construction, since it has no setter.
     */
    public GoodsInDocument(String code, int countPosition, byte meashPosition, float quant, float price, float weight) {
        mCode = code;
        mCountPosition = countPosition;
        mMeashPosition = meashPosition;
        mQuant = quant;
        mPrice = price;
        mWeight = weight;
    }

    protected GoodsInDocument(Parcel in) {
        mCode = in.readString();
        mCountPosition = in.readInt();
        mMeashPosition = in.readByte();
        mQuant = in.readFloat();
        mPrice = in.readFloat();
        mWeight = in.readFloat();
        // Array length 4 must match the written array; a new flag needs this size and both orders
        // updated together.
        boolean[] flags = new boolean[4];
        in.readBooleanArray(flags);
        mQualityDoc = flags[0];
        mSertificate = flags[1];
        mSpecPrice = flags[2];
        mIsHalfHead = flags[3];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCode);
        dest.writeInt(mCountPosition);
        dest.writeByte(mMeashPosition);
        dest.writeFloat(mQuant);
        dest.writeFloat(mPrice);
        dest.writeFloat(mWeight);
        // The order is mQualityDoc, mSertificate, mSpecPrice, mIsHalfHead, and they are read back
        // into the same fields.
        dest.writeBooleanArray(new boolean[]{mQualityDoc, mSertificate, mSpecPrice, mIsHalfHead});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCode() {
        return mCode;
    }

    public int getCountPosition() {
        return mCountPosition;
    }

    public void setCountPosition(int countPosition) {
        mCountPosition = countPosition;
    }

    public byte getMeashPosition() {
        return mMeashPosition;
    }

    public void setMeashPosition(byte meashPosition) {
        mMeashPosition = meashPosition;
    }

    public float getQuant() {
        return mQuant;
    }

    public void setQuant(float quant) {
        mQuant = quant;
    }

    public float getPrice() {
        return mPrice;
    }

    public void setPrice(float price) {
        mPrice = price;
    }

    public float getWeight() {
        return mWeight;
    }

    public void setWeight(float weight) {
        mWeight = weight;
    }

    public boolean isQualityDoc() {
        return mQualityDoc;
    }

    /**
     * The flag setters share their getters' names and differ only by the boolean argument.
     */
    public void isQualityDoc(boolean qualityDoc) {
        mQualityDoc = qualityDoc;
    }

    public boolean isSertificate() {
        return mSertificate;
    }

    public void isSertificate(boolean sertificate) {
        mSertificate = sertificate;
    }

    public boolean isSpecPrice() {
        return mSpecPrice;
    }

    public void isSpecPrice(boolean specPrice) {
        mSpecPrice = specPrice;
    }

    /**
     * Getter for mIsHalfHead, which is parcelled as the fourth flag.
     */
    public boolean ismIsHalfHead() {
        return mIsHalfHead;
    }

    public void setmIsHalfHead(boolean isHalfHead) {
        mIsHalfHead = isHalfHead;
    }
}
