/*
 * Holds one firm's payment totals, cash and non-cash, as floats. The firm name is fixed at
 * construction, while both sums have setters so a caller can add to them or correct them after the
 * row exists. Nothing here touches a database.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

/**
 * Строка итогов оплат по фирме: наличные и безналичные суммы.
 */
public class PaymentTable {
    private String mNameFirma;
    private float mPayNal;
    private float mPayBezNal;

    public PaymentTable(String nameFirma, float payNal, float payBezNal) {
        mNameFirma = nameFirma;
        mPayNal = payNal;
        mPayBezNal = payBezNal;
    }

    public String getNameFirma() {
        return mNameFirma;
    }

    public float getPayNal() {
        return mPayNal;
    }

    public void setPayNal(float payNal) {
        mPayNal = payNal;
    }

    public float getPayBezNal() {
        return mPayBezNal;
    }

    public void setPayBezNal(float payBezNal) {
        mPayBezNal = payBezNal;
    }
}
