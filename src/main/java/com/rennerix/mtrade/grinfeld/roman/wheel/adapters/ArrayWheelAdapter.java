/*
 * Adapts a plain array to the wheel's text contract, inheriting the text size handling of
 * WheelTextAdapter.
 */
package com.rennerix.mtrade.grinfeld.roman.wheel.adapters;

import android.content.Context;

/**
 * Wheel items taken from an array; each shows its toString().
 */
public class ArrayWheelAdapter<T> extends WheelTextAdapter {

    private final T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        super(context);
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items == null ? 0 : items.length;
    }

    @Override
    public CharSequence getItemText(int index) {
        // A null array counts as empty. An index outside the range, or a null element, shows as
        // empty text instead of throwing.
        if (index < 0 || index >= getItemsCount() || items[index] == null) {
            return "";
        }
        return items[index].toString();
    }
}
