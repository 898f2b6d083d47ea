/*
 * Pairs a Goods with its new quantity as a whole number. Both are final, so each change is posted
 * as a new event object.
 */
package com.rennerix.mtrade.grinfeld.roman.holders;

import com.rennerix.mtrade.grinfeld.roman.entity.Goods;

/**
 * An EventBus event posted when the quantity of a goods in the list changes.
 */
public class GoodsQuantity {

    private final Goods goods;
    private final int quantity;

    public GoodsQuantity(Goods goods, int quantity) {
        this.goods = goods;
        this.quantity = quantity;
    }

    public Goods getGoods() {
        return goods;
    }

    public int getQuantity() {
        return quantity;
    }
}
