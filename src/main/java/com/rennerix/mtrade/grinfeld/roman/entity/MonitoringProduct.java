/*
 * Holds one product of a monitoring as its monitoring id, product code and check mark. Monitoring
 * reads these from and writes them to the MonitoringProduct table. Only the check mark can change
 * after construction.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

/**
 * Товар мониторинга (строка таблицы MonitoringProduct): id мониторинга, код товара и отметка
 * (1 - товар есть).
 */
public class MonitoringProduct {
    /**
     * Set at construction and not read here. Monitoring.writeItems writes the owning monitoring's
     * id instead.
     */
    private int mIdMonitoring;
    private String mCodeProduct;
    private int mCheck;

    public MonitoringProduct(int idMonitoring, String codeProduct, int check) {
        mIdMonitoring = idMonitoring;
        mCodeProduct = codeProduct;
        mCheck = check;
    }

    public String getCodeProduct() {
        return mCodeProduct;
    }

    public int getCheck() {
        return mCheck;
    }

    public void setCheck(int check) {
        mCheck = check;
    }
}
