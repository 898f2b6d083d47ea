/*
 * Wraps the long-clicked row view for posting. It is unrelated to RecyclerView.ViewHolder despite
 * the name, and subscribers get the same View object.
 */
package com.rennerix.mtrade.grinfeld.roman.holders;

import android.view.View;

/**
 * An EventBus event posted on a long click of a goods row, carrying the row view.
 */
public class ViewHolder {

    private final View view;

    public ViewHolder(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
