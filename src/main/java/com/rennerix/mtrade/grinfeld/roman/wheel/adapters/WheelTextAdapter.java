/*
 * Base for text-only wheel adapters that keeps the context and one text size shared by all items.
 */
package com.rennerix.mtrade.grinfeld.roman.wheel.adapters;

import android.content.Context;

/**
 * A WheelAdapter whose items are drawn as text of a settable size.
 */
public abstract class WheelTextAdapter implements WheelAdapter {

    public static final int DEFAULT_TEXT_SIZE = 20;

    protected final Context context;
    /**
     * Stays at DEFAULT_TEXT_SIZE, 20 sp, until setTextSize. No range check is made, so any int is
     * kept.
     */
    private int textSize = DEFAULT_TEXT_SIZE;

    protected WheelTextAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getTextSize() {
        return textSize;
    }

    @Override
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }
}
