/*
 * Lists shipments as rows showing a quantity in pieces and a short-format ship date, read directly
 * from the list given to the constructor.
 */
package com.rennerix.mtrade.grinfeld.roman.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;
import com.rennerix.mtrade.grinfeld.roman.entity.Shipment;

import java.util.ArrayList;

/**
 * Адаптер для списка транзита: количество и дата отгрузки
 */
public class ShipmentAdapter extends ArrayAdapter<Shipment> {

    private ArrayList<Shipment> shipments;

    public ShipmentAdapter(Context context, int layoutResId, ArrayList<Shipment> objects) {
        super(context, layoutResId, objects);
        this.shipments = objects;
    }

    @Override
    public Shipment getItem(int position) {
        // Reads the adapter's own list directly, so the position must be within its bounds.
        return shipments.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // распяливаем макет
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated only when no recycled view is given; its text views are looked
            // up again on every bind.
            view = inflater.inflate(R.layout.transit_item, null);
        }
        TextView leftTextView = (TextView) view.findViewById(R.id.tv_left);
        TextView rightTextView = (TextView) view.findViewById(R.id.tv_right);
        Shipment transit = shipments.get(position);
        if (transit != null) {
            if (leftTextView != null) {
                // The count is printed with a fixed piece suffix, e.g. 5 becomes "5 шт.".
                leftTextView.setText(String.format("%d%s", transit.getCount(), " шт."));
            }
            if (rightTextView != null) {
                // The date is formatted with TimeFormatter's shared ruShortDateFormat.
                rightTextView.setText(TimeFormatter.ruShortDateFormat.format(transit.getDateShip()));
            }
        }
        return view;
    }
}
