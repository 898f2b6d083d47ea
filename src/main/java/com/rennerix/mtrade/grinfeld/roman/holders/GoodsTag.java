/*
 * Pairs a Goods with a byte for the chosen measure. Both are final, and this class gives no
 * meaning to the byte values.
 */
package com.rennerix.mtrade.grinfeld.roman.holders;

import com.rennerix.mtrade.grinfeld.roman.entity.Goods;

/**
 * An EventBus event posted when the measure (pieces or packs) chosen for a goods changes.
 */
public class GoodsTag {

    private final Goods goods;
    private final byte tag;

    public GoodsTag(Goods goods, byte tag) {
        this.goods = goods;
        this.tag = tag;
    }

    public Goods getGoods() {
        return goods;
    }

    public byte getTag() {
        return tag;
    }
}
