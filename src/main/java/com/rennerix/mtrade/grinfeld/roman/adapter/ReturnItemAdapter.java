/*
 * Shows returned goods as list rows with name, quantity with unit, price, amount, total weight and
 * a marker driven by getIsMercury. Each row is inflated from return_goods_item once, and its text
 * views are cached in a holder stored as the view's tag, so recycled rows skip the view lookups.
 * Price and amount text both pass through AppUtils.formatPrice with the adapter's foreignAgent
 * flag.
 */
package com.rennerix.mtrade.grinfeld.roman.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.entity.ReturnItem;

import java.util.ArrayList;

/**
 * Адаптер ReturnItem (возврат)
 */
public class ReturnItemAdapter extends ArrayAdapter<ReturnItem> {

    private boolean foreignAgent;

    private ArrayList<ReturnItem> items;

    /**
     * The adapter keeps the caller's list rather than a copy, so later changes to that list show
     * on the next redraw. foreignAgent is fixed for the adapter's lifetime and decides how every price
     * and amount is formatted.
     */
    public ReturnItemAdapter(Context context, int layoutResId, ArrayList<ReturnItem> items, boolean foreignAgent) {
        // The layout id goes only to the superclass; getView always inflates return_goods_item
        // itself.
        super(context, layoutResId, items);
        this.items = items;
        this.foreignAgent = foreignAgent;
    }

    @Override
    public int getCount() {
        // Reads the adapter's own list, and a null list counts as empty; getView checks for null
        // the same way.
        return (items != null) ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so a row's id changes when items are inserted or
        // removed ahead of it.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ReturnItemViewHolder viewHolder;
        // распяливаем макет
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.return_goods_item, null);
            viewHolder = new ReturnItemViewHolder();
            viewHolder.setNameView((TextView) view.findViewById(R.id.rgi_goodsName));
            viewHolder.setCountView((TextView) view.findViewById(R.id.rgi_goodsCount));
            viewHolder.setPriceView((TextView) view.findViewById(R.id.rgi_goodsPrice));
            viewHolder.setAmountView((TextView) view.findViewById(R.id.rgi_goodsAmount));
            viewHolder.setWeightView((TextView) view.findViewById(R.id.rgi_goodsWeight));
            viewHolder.mercuryView = (TextView) view.findViewById(R.id.txt_mercury);
            // запоминаем холдер
            view.setTag(viewHolder);
        } else {
            // A recycled view was built by the branch above, so its tag holds the holder set
            // there.
            viewHolder = (ReturnItemViewHolder) view.getTag();
        }
        ReturnItem ri = (items != null) ? items.get(position) : null;
        if (ri != null) {
            viewHolder.setNameText(ri.getNameGoods());
            // кол-во
            int count = (int) (ri.inPack() ? (ri.getCountPack() * ri.numInPack()) : ri.getCount());
            // The unit suffix depends on mIsWeightGoods; a count of 36 for ordinary goods shows as
            // "36 шт.".
            String unit = (ri.mIsWeightGoods) ? " гол." : " шт.";
            viewHolder.setCountText(String.format("%d%s", count, unit));
            viewHolder.setPriceText(AppUtils.formatPrice(ri.getPrice(), foreignAgent));
            viewHolder.setAmountText(AppUtils.formatPrice(ri.getAmount(), foreignAgent));
            // вес
            float weight = ri.getWeight() * count;
            viewHolder.setWeightText(AppUtils.formatDecimal(weight) + " кг.");
            // меркурий
            if(ri.getIsMercury()==1){
                viewHolder.setMercuryVisibility(View.VISIBLE);
            }
            else{
                viewHolder.setMercuryVisibility(View.GONE);
            }
        } else {
            // A null entry only logs a warning, and the row keeps whatever a recycled view last
            // showed.
            AppUtils.logWarn("ADAPTER", "ri == null");
        }
        return view;
    }

    /**
     * Holds a row's views, found once at inflation. Each text setter skips the update when the
     * layout lacks that view.
     */
    private static class ReturnItemViewHolder {
        private TextView nameView;
        private TextView countView;
        private TextView priceView;
        private TextView amountView;
        private TextView weightView;
        private TextView mercuryView;

        public void setAmountView(TextView view) {
            this.amountView = view;
        }

        public void setAmountText(String text) {
            if(this.amountView!=null) {
                this.amountView.setText(text);
            }
        }

        public void setCountView(TextView view) {
            this.countView = view;
        }
        public void setMercuryVisibility(int visibility){
            mercuryView.setVisibility(visibility);
        }
        public void setCountText(String text) {
            if(this.countView!=null) {
                this.countView.setText(text);
            }
        }

        public void setNameView(TextView view) {
            this.nameView = view;
        }

        public void setNameText(String text) {
            if(this.nameView!=null) {
                this.nameView.setText(text);
            }
        }

        public void setPriceView(TextView view) {
            this.priceView = view;
        }

        public void setPriceText(String text) {
            if(this.priceView!=null) {
                this.priceView.setText(text);
            }
        }

        public void setWeightView(TextView view) {
            this.weightView = view;
        }
        public void setWeightText(String text) {
            if(this.weightView!=null) {
                this.weightView.setText(text);
            }
        }
    }
}
