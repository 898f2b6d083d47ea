/*
 * Wraps SimpleAdapter so that each row's name text turns red when the matching entry in a separate
 * items list has an "is_exist" value other than "0", and white otherwise.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.rennerix.mtrade.grinfeld.roman.R;

import java.util.List;
import java.util.Map;

class ExistHighlightAdapter extends SimpleAdapter {

    /**
     * Rows look this up by position, so it must line up with the adapter's data list and be at
     * least as long.
     */
    final List items;

    ExistHighlightAdapter(StatDocFragment statDocFragment, Context context, List data, int resource, String[] from, int[] to, List items) {
        super(context, data, resource, from, to);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View wrapped = super.getView(position, convertView, parent); //let existing implementation do the job
        TextView tv = (TextView) wrapped.findViewById(R.id.tp_name); //further modify the view
        @SuppressWarnings("unchecked")
        String exist = (String) ((Map) items.get(position)).get("is_exist");
        // For example, "1" gives red, while "0" or a missing key gives white.
        tv.setTextColor(exist != null && !exist.equals("0") ? Color.RED : Color.WHITE);
        return wrapped;
    }
}
