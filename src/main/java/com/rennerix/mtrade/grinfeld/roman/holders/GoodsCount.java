/*
 * Pairs a Goods with an int, both final. getCount returns the int exactly as it was posted, so the
 * poster decides what it counts or indexes.
 */
package com.rennerix.mtrade.grinfeld.roman.holders;

import com.rennerix.mtrade.grinfeld.roman.entity.Goods;

/**
 * An EventBus event posted when a goods row is clicked: the goods and its position in the list.
 */
public class GoodsCount {

    private final Goods goods;
    private final int count;

    public GoodsCount(Goods goods, int count) {
        this.goods = goods;
        this.count = count;
    }

    public Goods getGoods() {
        return goods;
    }

    public int getCount() {
        return count;
    }
}
