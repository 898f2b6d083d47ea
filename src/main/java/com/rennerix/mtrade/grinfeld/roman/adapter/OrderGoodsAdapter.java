/*
 * Shows the goods of an order as list rows, each with two scroll wheels that edit the item in
 * place. The count wheel's position is the item's count, in packs or in units depending on inPack.
 * The measure wheel switches between unit and pack. When scrolling stops, the listener writes the
 * new value into the OrderItem tagged on the wheel, removes the item from the order if the count
 * is 0, recalculates the order total and redraws the list. The adapter and the order share the
 * same items list, so a removal appears after the redraw. The row's checkbox writes its state to
 * the item and saves the global order to the database.
 */
package com.rennerix.mtrade.grinfeld.roman.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.components.WheelView;
import com.rennerix.mtrade.grinfeld.roman.entity.Order;
import com.rennerix.mtrade.grinfeld.roman.entity.OrderItem;
import com.rennerix.mtrade.grinfeld.roman.wheel.WheelScrollListener;
import com.rennerix.mtrade.grinfeld.roman.wheel.adapters.ArrayWheelAdapter;
import com.rennerix.mtrade.grinfeld.roman.wheel.adapters.WheelAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class OrderGoodsAdapter extends ArrayAdapter<OrderItem> {

    private ArrayList<OrderItem> items;
    private Order order;
    /**
     * These drawables are static, so every instance shares them, and each constructor reloads them
     * from its own context.
     */
    private static Drawable pieceIcon, boxIcon;
    private Context context;
    private static int defaultTextColor = Color.WHITE;
    /**
     * Used as the default wheel length. The configured maximum replaces it, and it also sizes the
     * array when a negative length is requested.
     */
    private short fallbackCount = 30;
    private static Drawable flagIcon;

    /**
     * CONSTRUCTOR
     *
     * @param context        context
     * @param textViewResId  resource id
     * @param order          order object
     */
    public OrderGoodsAdapter(Context context, int textViewResId,Order order) {
        super(context, textViewResId, order.getItems());
        items = order.getItems();
        fallbackCount = AppConfig.getInstance(context).getMaxWheelItems();
        this.context = context;
        // load icons
        pieceIcon = ContextCompat.getDrawable(context,R.mipmap.m);
        boxIcon = ContextCompat.getDrawable(context,R.mipmap.h);
        flagIcon = ContextCompat.getDrawable(context,R.mipmap.flag);
        this.order = order;
    }

    private static class OrderViewHolder {
        CheckBox checkBox;
        ImageView image;
        TextView nameText, priceText, amountText, weightText, restText;
        WheelView measureWheel, countWheel;
        TextView mercuryText, nonCashText, customText, perishableText;
    }

    /**
     * Builds the wheel labels: index n shows n*step. Weight-style labels keep up to two decimals,
     * with any comma turned into a dot, e.g. step 0.5 gives "1.5" at index 3. Other labels are
     * truncated to an int, e.g. step 6 gives "12" at index 2.
     */
    private String[] buildWheelValues(float step, short count, boolean isWeight) {
        String[] values;

        try {
            values = new String[count];
        } catch (NegativeArraySizeException exc) {
            // A negative count gives an array of fallbackCount entries. The loop below then runs
            // zero times, so those entries stay null.
            values = new String[fallbackCount];
        }

        for(int n = 0; n < count; n++) {
            float value = n * step;
            values[n] = isWeight
                    ? new DecimalFormat("#.##").format(value).replace(",", ".")
                    : Integer.toString((int) value);
        }

        return values;
    }

    /**
     * Setup wheel for count
     *
     * @param item       current item
     * @param wheelCount wheel object
     */
    private void setupCountWheel(OrderItem item, WheelView wheelCount) {
        wheelCount.setPadding(0, 0, 20, 0);
        wheelCount.setCyclic(true);
        wheelCount.setTag(item);
        // The number of visible wheel rows comes from the config's getProtocolVersion value.
        wheelCount.setVisibleItems(AppConfig.getInstance(getContext()).getProtocolVersion());

        // Items in packs count and step by whole packs. Loose items use their quant as the step,
        // and weight goods always step by 1.
        int value = item.inPack() ? item.getCountPack() : item.getCount();
        float step = item.inPack() ? 1.0f : item.getQuant();

        if(item.mIsWeightGoods) { step = 1.0f; }
        // Decimal labels are used only for fractional items that are neither weight goods nor in
        // packs.
        boolean isWeight = (item.mIsWeightGoods || item.inPack()) ? false : item.isFractional();
        // The wheel must have an index equal to the current count. With fallbackCount 30 and a
        // count of 45, it gets 46 entries (0..45). With a count of 10, it keeps 30 entries.
        short dataSize = (value > fallbackCount) ? (short) (value + 1) : fallbackCount;
        WheelAdapter adapterCount = new ArrayWheelAdapter<String>(getContext()
                , buildWheelValues(step, dataSize, isWeight));
        adapterCount.setTextSize(16);
        wheelCount.setViewAdapter(adapterCount);
        // The count itself is the wheel index, so the listener later stores the selected index,
        // not index*step.
        wheelCount.setCurrentItem(value);
        // Recycled rows reuse the same wheel, so the listener is removed before it is added to
        // keep only one registration.
        wheelCount.removeScrollingListener(wheelListener);
        wheelCount.addScrollingListener(wheelListener);
    }

    /**
     * Setup wheel measure
     *
     * @param item       current item
     * @param wheelMeash wheel object
     */
    private void setupMeasureWheel(OrderItem item, WheelView wheelMeash) {
        wheelMeash.setTag(item);
        wheelMeash.setVisibleItems(AppConfig.getInstance(getContext()).getProtocolVersion());
        // Loose weight goods have no measure choice, so the wheel is hidden.
        if (item.mIsWeightGoods && !item.inPack()) {
            wheelMeash.setVisibility(View.GONE);
        } else {
            wheelMeash.setVisibility(View.VISIBLE);

            String[] data_1x1 = {"шт.", "уп."};
            String[] data_1x2 = {"гол.", "кор."};

            // Weight goods use the second label pair and other goods the first. In both pairs
            // index 1 means pack, which the inPack check below selects.
            String[] data = item.mIsWeightGoods ? data_1x2 : data_1x1;

            int value = 0;

            if (item.inPack()) {
                value = 1;
            }

            WheelAdapter adapterMeash = new ArrayWheelAdapter<String>(getContext(), data);
            adapterMeash.setTextSize(16);
            wheelMeash.setViewAdapter(adapterMeash);
            wheelMeash.setCurrentItem(value);
            wheelMeash.removeScrollingListener(wheelListener);
            wheelMeash.addScrollingListener(wheelListener);
        }
    }

    /**
     * Scroll listener
     */
    private final WheelScrollListener wheelListener = new WheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView wheel) {}

        // The wheel's tag holds the item it was last bound to, and its view id tells count wheels
        // apart from measure wheels.
        @Override
        public void onScrollingFinished(WheelView wheel) {
            int value = 0;

            OrderItem item = (OrderItem) wheel.getTag();
            if (order == null || item == null) {
                return;
            }

            switch (wheel.getId()) {
                case R.id.ogi_wheelCount:
                    value = wheel.getCurrentItem();
                    if (value > 0) {
                        // A positive count clears mIsHalfHead and is stored as packs or units,
                        // matching the mode the wheel was built for.
                        item.mIsHalfHead = false;

                        if (item.inPack()) {
                            item.setCountPack(value);
                        } else {
                            item.setCount(value);
                        }
                    } else {
                        // Index 0 deletes the item from the order, but only if the order still
                        // contains it.
                        int index = order.getIndex(item);
                        if (index > -1) order.removeItem(index);
                    }
                    break;
                case R.id.ogi_wheelMeash:
                    value = wheel.getCurrentItem();
                    // Index 1 switches the item to packs and index 0 to units.
                    item.changePack(value == 1);
                    break;
                default:
                    break;
            }

            // Every finished scroll recalculates the order amount and rebinds all rows, which
            // rebuilds both wheels with the new mode and count.
            order.recalcAmount(false);
            notifyDataSetChanged();
        }

    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderViewHolder holder;

        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.item_order_goods, null);

            holder = new OrderViewHolder();

            holder.checkBox = (CheckBox) v.findViewById(R.id.ogi_check);
            holder.image = (ImageView) v.findViewById(R.id.ogi_image);
            holder.nameText = (TextView) v.findViewById(R.id.ogi_tvName);
            holder.priceText = (TextView) v.findViewById(R.id.ogi_tvPrice);
            holder.amountText = (TextView) v.findViewById(R.id.ogi_tvAmount);
            holder.weightText = (TextView) v.findViewById(R.id.ogi_tvWeight);
            holder.restText = (TextView) v.findViewById(R.id.ogi_tvRest);

            holder.measureWheel = (WheelView) v.findViewById(R.id.ogi_wheelMeash);
            holder.countWheel = (WheelView) v.findViewById(R.id.ogi_wheelCount);

            holder.mercuryText = (TextView) v.findViewById(R.id.txt_mercury);
            holder.nonCashText = (TextView) v.findViewById(R.id.txt_non_cash);
            holder.customText = (TextView) v.findViewById(R.id.txt_is_custom);
            holder.perishableText = (TextView) v.findViewById(R.id.txt_perishable);

            v.setTag(holder);
        } else {
            holder = (OrderViewHolder) v.getTag();
        }

        // An out-of-range position or a null list gives a null item, and the recycled row is
        // returned without rebinding.
        final OrderItem p = (items == null || position >= items.size()) ? null : items.get(position);

        if (p != null) {

            // The listener is attached before setChecked, so binding a recycled row whose box
            // state differs fires it. It sets the flag on the item at this row's position and
            // saves the global order.
            holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                items.get(position).isChecked(isChecked);
                MyApp app = (MyApp) context.getApplicationContext();
                Order.getOrder().update(app.getDatabase());
            });

            // is checked
            if (holder.checkBox != null) {
                holder.checkBox.setChecked(p.isChecked());
            }

            holder.nameText.setText(p.getNameGoods().toString());
            // Items that are not in stock get red names and all others get the white default.
            holder.nameText.setTextColor(p.notInStock() ? Color.RED : defaultTextColor);

            // 1 x 1
            // 1 x 2
            // image
            switch (p.mHighLight) {
                // mHighLight picks the row icon: pieceIcon for must-list items, boxIcon for new
                // items, flagIcon for discounts. H_NOTHING and unknown values hide the icon.
                case OrderItem.H_MUSTLIST:
                    holder.image.setImageDrawable(pieceIcon);
                    holder.image.setVisibility(View.VISIBLE);
                    break;
                case OrderItem.H_NEWBEE:
                    holder.image.setImageDrawable(boxIcon);
                    holder.image.setVisibility(View.VISIBLE);
                    break;
                case OrderItem.H_NOTHING:
                    holder.image.setVisibility(View.INVISIBLE);
                    break;
                case OrderItem.H_DISCOUNT:
                    holder.image.setImageDrawable(flagIcon);
                    holder.image.setVisibility(View.VISIBLE);
                    break;
                default:
                    holder.image.setVisibility(View.INVISIBLE);
                    break;
            }

            if (holder.priceText != null) {
                // Price and amount are formatted according to whether the order's client is a
                // foreign agent.
                holder.priceText.setText(AppUtils.formatPrice(p.getPrice(), order.getClient().isForeignAgent()));
            }
            if (holder.amountText != null) {
                holder.amountText.setText(AppUtils.formatPrice(p.getAmount(), order.getClient().isForeignAgent()));
            }
            if (holder.weightText != null) {
                holder.weightText.setText(new DecimalFormat("#.###").format(p.getTotalWeight()));
            }
            if (holder.restText != null) {
                holder.restText.setText(new DecimalFormat("#.###").format(p.restOnStore()));
            }

            if (holder.measureWheel != null) {
                // The measure wheel is set up only when the global order exists and is not
                // non-liquid. Otherwise the recycled wheel keeps its previous setup.
                if (Order.getOrder() != null && Order.getOrder().quality() != Order.QUALITY_NON_LIQUID) {
                    setupMeasureWheel(p, holder.measureWheel);
                }
            }
            if (holder.countWheel != null) {
                setupCountWheel(p, holder.countWheel);
            }

            // mercury
            if(p.getIsMercury() == 1) {
                // Each of the four badge labels is set visible or gone on every bind, so a
                // recycled row never keeps another item's badges.
                holder.mercuryText.setVisibility(View.VISIBLE);
            }else {
                holder.mercuryText.setVisibility(View.GONE);
            }

            // non cash
            if(p.isNonCash()) {
                holder.nonCashText.setVisibility(View.VISIBLE);
            }else {
                holder.nonCashText.setVisibility(View.GONE);
            }

            // is custom
            if(p.getIsCustom() == 1) {
                holder.customText.setVisibility(View.VISIBLE);
            }else {
                holder.customText.setVisibility(View.GONE);
            }

            // perishable
            if(p.perishable()) {
                holder.perishableText.setVisibility(View.VISIBLE);
            }else{
                holder.perishableText.setVisibility(View.GONE);
            }

        }

        return v;
    }
}
