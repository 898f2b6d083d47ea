/*
 * Holds one goods group's sales plan figures as an immutable value. The completion percentage is
 * stored exactly as passed and is never computed here from the plan and fact SKU counts. It
 * therefore shows whatever the caller supplied, even if it disagrees with those two numbers.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

/**
 * Исполнение плана продаж по товарной группе: SKU план и факт, процент выполнения.
 */
public class PlanSales {
    private int mSkuPlan;
    private int mSkuFact;
    private int mPercentageCompletion;
    private String mGroupGoodsName;

    public PlanSales(int skuPlan, int skuFact, int percentageCompletion, String groupGoodsName) {
        mSkuPlan = skuPlan;
        mSkuFact = skuFact;
        mPercentageCompletion = percentageCompletion;
        mGroupGoodsName = groupGoodsName;
    }

    public int getSkuPlan() {
        return mSkuPlan;
    }

    public int getSkuFact() {
        return mSkuFact;
    }

    public int getPercentageCompletion() {
        return mPercentageCompletion;
    }

    public String getGroupGoodsName() {
        return mGroupGoodsName;
    }
}
