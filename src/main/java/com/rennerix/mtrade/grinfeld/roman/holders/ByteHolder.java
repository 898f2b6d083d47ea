/*
 * Wraps one byte so it can be posted as an event; the value is final and fixed at construction.
 */
package com.rennerix.mtrade.grinfeld.roman.holders;

/**
 * An EventBus event carrying one byte: the goods filter mode chosen in GoodsListFragment.
 */
public class ByteHolder {

    private final byte value;

    public ByteHolder(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
