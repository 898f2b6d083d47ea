/*
 * Wraps one int so it can be posted as an event; the value is final and set only by the
 * constructor.
 */
package com.rennerix.mtrade.grinfeld.roman.holders;

/**
 * An EventBus event carrying one int: the number of goods picked into the document.
 */
public class IntHolder {

    private final int value;

    public IntHolder(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
