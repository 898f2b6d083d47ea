/*
 * Contract between a wheel and its data: an item count, the text for each index, and a text size
 * the adapter keeps.
 */
package com.rennerix.mtrade.grinfeld.roman.wheel.adapters;

/**
 * The items a WheelView shows, as text.
 */
public interface WheelAdapter {

    int getItemsCount();

    CharSequence getItemText(int index);

    /**
     * @return text size in sp
     */
    int getTextSize();

    void setTextSize(int textSize);
}
