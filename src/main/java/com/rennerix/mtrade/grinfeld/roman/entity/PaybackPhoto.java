/*
 * Holds an immutable pair of a photo row id and its URL. Visit writes both to a parcel and
 * rebuilds the photos from them in the same order.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

/**
 * Фото к визиту или возврату (строка таблицы PaybackPhoto): id строки и адрес фото в хранилище.
 */
public class PaybackPhoto {
    private int mId;
    private String mUrl;

    public PaybackPhoto(int id, String url) {
        mId = id;
        mUrl = url;
    }

    public int getId() {
        return mId;
    }

    public String getUrl() {
        return mUrl;
    }
}
