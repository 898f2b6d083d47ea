/*
 * Binds goods to list rows. Each row shows name, code, stock, price and flag labels, plus a count
 * wheel and a measure wheel, and a finished scroll of either wheel is posted on the EventBus as a
 * GoodsQuantity or GoodsTag event. documentLines, matched to goods by code ignoring case, decides
 * which goods markInDocument flags as in the document and where each wheel starts. Separator rows
 * are placeholder Goods whose positions are kept in separatorPositions. GoodsFilter narrows the
 * shown goods by name into filteredGoods, which getView reads and maps back to goodsList. In test
 * mode rows also post click events, and without a group key a checkbox takes the wheels' place.
 */
package com.rennerix.mtrade.grinfeld.roman.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.refactor.library.SmoothCheckBox;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppConstants;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.holders.GoodsCount;
import com.rennerix.mtrade.grinfeld.roman.holders.GoodsQuantity;
import com.rennerix.mtrade.grinfeld.roman.holders.GoodsTag;
import com.rennerix.mtrade.grinfeld.roman.holders.ViewHolder;
import com.rennerix.mtrade.grinfeld.roman.components.WheelView;
import com.rennerix.mtrade.grinfeld.roman.entity.Goods;
import com.rennerix.mtrade.grinfeld.roman.entity.GoodsInDocument;
import com.rennerix.mtrade.grinfeld.roman.wheel.WheelScrollListener;
import com.rennerix.mtrade.grinfeld.roman.wheel.adapters.ArrayWheelAdapter;
import com.rennerix.mtrade.grinfeld.roman.wheel.adapters.WheelTextAdapter;

import org.greenrobot.eventbus.EventBus;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * goods adapter
 */
public class GoodsListAdapter extends ArrayAdapter<Goods> {

    /**
     * These drawables are static, so all instances share them, and each constructor reloads all
     * three from its own activity.
     */
    private static Drawable compassDrawable; // трансливитка
    private static Drawable infoDrawable; // информация
    private static Drawable starDrawable; //хит
    /**
     * Holds separator row positions, recorded by addSeparator as the list size just before its
     * placeholder is appended. getItemViewType looks them up here.
     */
    private TreeSet<Integer> separatorPositions = new TreeSet<Integer>();
    private ArrayList<Goods> goodsList; // список товаров
    /**
     * When this is null, markInDocument clears every in-document flag and both wheels start at
     * item zero.
     */
    ArrayList<GoodsInDocument> documentLines;//Строки документа
    /**
     * Starts as the same list object as goodsList and is replaced by publishResults. getView
     * indexes this list, while getCount sizes by goodsList.
     */
    private ArrayList<Goods> filteredGoods; //отфильрованный список
    private GoodsFilter goodsFilter;
    /**
     * The default of 30 is overwritten from AppConfig in the constructor. It is the count wheel's
     * length unless a document line's position needs more entries.
     */
    private short maxCount = 30;
    /**
     * getView handles display modes 0, 1 and 3; any other value leaves both wheels unconfigured.
     */
    private byte displayMode;
    /**
     * A non-null key hides both wheels and keeps the test-mode checkbox from being shown.
     */
    private String groupKey = null; // ключ группы
    /**
     * Mode 19 hides price, stock, the store and price images and the measure wheel.
     */
    private int mode; // режим работы, от которого зависит отображение списка
    /**
     * Written by setupMeashWheel on every row it binds. True puts the measure wheel on item 0, the
     * base measure.
     */
    private boolean packSelected;
    private boolean foreignAgent = false;
    /**
     * True when the configured measure equals the pieces string, ignoring case. It enables quant
     * steps on the count wheel and makes item 0 the measure wheel's default.
     */
    private boolean piecesUnit; // единицы измерения - штуки

    public GoodsListAdapter(
            Activity activity, ArrayList<Goods> goods, ArrayList<GoodsInDocument> documentLines,
            byte displayMode, String key, boolean foreignAgent) {
        super(activity, R.layout.goods_list_item, goods);
        groupKey = key;
        goodsList = goods;
        this.documentLines = documentLines;
        this.displayMode = displayMode;
        this.foreignAgent = foreignAgent;
        maxCount = AppConfig.getInstance(getContext()).getMaxWheelItems();
        compassDrawable = ContextCompat.getDrawable(activity, R.mipmap.compass);
        infoDrawable = ContextCompat.getDrawable(activity, R.mipmap.information);
        starDrawable = ContextCompat.getDrawable(activity, R.mipmap.star);
        filteredGoods = goodsList;
        goodsFilter = new GoodsFilter();
        piecesUnit = AppConfig.getInstance(getContext()).getMeasure().equalsIgnoreCase(activity.getString(R.string.pieces));
    }

    /**
     * Builds maxItems wheel labels, where entry i is i*quant passed through AppUtils.roundUp to 2
     * places. Fractional labels use "#.##" and others are cut to an int. For example, quant 0.5,
     * three items and fraction true give "0", "0.5", "1".
     */
    private String[] buildWheelValues(float quant, short maxItems, boolean fraction) {
        String[] resultArray = new String[maxItems];
        float currentValue;
        DecimalFormat format = new DecimalFormat("#.##");
        for (int i = 0; i < maxItems; i++) {
            currentValue = AppUtils.roundUp(i * quant, 2);
            // DecimalFormat uses the default locale's decimal separator, so a comma is turned into
            // a dot to keep labels uniform.
            resultArray[i] = fraction ? format.format(currentValue).replace(",", ".") : Integer.toString((int) currentValue);
        }
        return resultArray;
    }

    /**
     * Shows a count wheel for a non-bonus good outside a group, fills it with multiples of the
     * chosen step, and puts it at the document line's stored position or at 0.
     */
    private void setupCountWheel(WheelView wheel, Goods good, boolean useQuant, String nodeKey) {
        if (wheel == null) return;
        if ((nodeKey != null) || (good.getType() == Goods.Type.BONUS.getValue())) {
            wheel.setVisibility(View.GONE);
        } else {
            wheel.setTag(good);
            wheel.setCyclic(true);
            // The visible row count follows the protocol version, so version 2 shows three rows.
            wheel.setVisibleItems(AppConfig.getInstance(getContext()).getProtocolVersion() + 1);
            wheel.setVisibility(View.VISIBLE);
            int position = 0;
            float quant = 1;
            // The good's quant is the step only when quant is requested, the unit is pieces and
            // the good is not sold by weight. Otherwise each entry is one unit.
            if (useQuant && piecesUnit && !good.isWeightGood()) {
                quant = good.getQuant();
            }
            boolean fractional = !good.isWeightGood() && good.isFractional();
            short maxItems = maxCount;
            if ((documentLines != null) && good.inDocument()) {
                for (GoodsInDocument g : documentLines) {
                    // A line matches when its code equals the good's code, ignoring case, as in
                    // setupMeashWheel.
                    if (good.getCode().equalsIgnoreCase(g.getCode())) {
                        // a line in base units keeps the step, otherwise the step is one
                        float lineQuant = 1;
                        if (g.getMeashPosition() == 0) {
                            // With quant requested, a base-unit line takes the good's quant even
                            // when the unit is not pieces. Without it, the line keeps quant, which
                            // is still 1 here.
                            if (useQuant) {
                                if (!good.isWeightGood()) {
                                    lineQuant = good.getQuant();
                                }
                            } else {
                                lineQuant = quant;
                            }
                        }
                        // The stored position is a wheel index, not a quantity.
                        position = g.getCountPosition();
                        quant = lineQuant;
                        break;
                    }
                }
                // The wheel is stretched so the saved index exists: with maxCount 30 and position
                // 45 it gets 46 entries.
                if (position > maxCount) {
                    maxItems = (short) (position + 1);
                }
            }
            WheelTextAdapter adapter = new ArrayWheelAdapter<String>(getContext(), buildWheelValues(quant, maxItems, fractional));
            adapter.setTextSize(16);
            wheel.setViewAdapter(adapter);
            wheel.setCurrentItem(position);
            // The listener is removed before it is added because recycled rows reach here again,
            // and this stops one wheel from posting each scroll twice.
            wheel.removeScrollingListener(this.wheelListener);
            wheel.addScrollingListener(this.wheelListener);
        }
    }

    /**
     * Shows the base/pack measure wheel unless the row is in a group, is a bonus or mode is 19. It
     * starts on the document line's measure or on the unit default.
     */
    private void setupMeashWheel(WheelView meashWheel, Goods good, String nodeKey) {
        if (meashWheel == null) return;
        if ((nodeKey != null) || (good.getType() == Goods.Type.BONUS.getValue()) || (mode == 19)) {
            meashWheel.setVisibility(View.GONE);
        } else {
            meashWheel.setTag(good);
            packSelected = piecesUnit;
            // This local mode shadows the field. It is 0 for base measure and 1 for pack, and a
            // matching document line overrides it.
            int mode = packSelected ? 0 : 1;
            if ((documentLines != null) && good.inDocument()) {
                for (GoodsInDocument g : documentLines) {
                    if (good.getCode().equalsIgnoreCase(g.getCode())) {
                        mode = g.getMeashPosition();
                        packSelected = g.getMeashPosition() == 0;
                        break;
                    }
                }
            }
            // A weight good whose measure resolves to 0 gets no measure wheel.
            if (good.isWeightGood() && (mode < 1)) {
                meashWheel.setVisibility(View.GONE);
            } else {
                meashWheel.setVisibility(View.VISIBLE);
                meashWheel.setVisibility(View.VISIBLE);
                // Weight goods get two fixed labels; other goods get their own base and pack
                // measure names, in that order.
                String[] meas = (good.isWeightGood() ? new String[]{"гол.", "кор."} : new String[]{good.getBaseMeash(), good.getPackMeash()});
                WheelTextAdapter adapter = new ArrayWheelAdapter<String>(this.getContext(), meas);
                adapter.setTextSize(16);
                meashWheel.setViewAdapter(adapter);
                meashWheel.setVisibleItems(AppConfig.getInstance(getContext()).getProtocolVersion() + 1);
                // Item 0 is the base measure, so packSelected true selects it.
                meashWheel.setCurrentItem(packSelected ? 0 : 1);
                meashWheel.removeScrollingListener(this.wheelListener);
                meashWheel.addScrollingListener(this.wheelListener);
            }
        }
    }

    /**
     * Appends to the shared list and redraws. separatorPositions is left unchanged, so the new row
     * is an item.
     */
    public void addGoods(Goods good) {
        goodsList.add(good);
        notifyDataSetChanged();
    }

    /**
     * Records the index the placeholder will take before appending it, so getItemViewType returns
     * 1 for that row.
     */
    public void addSeparator() {
        separatorPositions.add(goodsList.size());
        goodsList.add(new Goods());
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Counts goodsList, separators included, and returns 0 when the list is null.
        return goodsList == null ? 0 : goodsList.size();
    }

    @Override
    public Filter getFilter() {
        return goodsFilter;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 means a separator row and 0 means a goods row.
        return separatorPositions.contains(position) ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        // Two types keep ListView from handing a separator view to a goods row or the reverse.
        return 2;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        GoodsViewHolder holder = null;
        View view = convertView;
        Goods good = null;
        int vtype = getItemViewType(position);
        LayoutInflater inflater = (LayoutInflater) MyApp.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (vtype == 1) {
            // Separator views are inflated on every call and never reused, and they get no click
            // listeners.
            return inflater.inflate(R.layout.goods_list_separator, parent, false);
        } else {
            if (view == null) {
                holder = new GoodsViewHolder();
                view = inflater.inflate(R.layout.goods_list_item, parent, false);
                holder.image = (ImageView) view.findViewById(R.id.gli_image);
                holder.nameView = (TextView) view.findViewById(R.id.gli_tvGoodsName);
                holder.restView = (TextView) view.findViewById(R.id.gli_tvRest);
                holder.priceView = (TextView) view.findViewById(R.id.gli_tvPrice);
                holder.infoView = (TextView) view.findViewById(R.id.gli_tvInfo);
                holder.inOrderView = (TextView) view.findViewById(R.id.gli_tvInOrder);
                holder.countWheel = (WheelView) view.findViewById(R.id.gli_wheelCount);
                holder.meashWheel = (WheelView) view.findViewById(R.id.gli_wheelMeash);
                holder.codeView = (TextView) view.findViewById(R.id.gli_tvCodeGoods);
                holder.reserveView = (TextView) view.findViewById(R.id.txt_reserve);
                holder.merchCheck = (SmoothCheckBox) view.findViewById(R.id.cb_merch);
                holder.checkFrame = (FrameLayout) view.findViewById(R.id.frame_check);
                holder.priceImage = (ImageView) view.findViewById(R.id.gli_imagePrice);
                holder.storeImage = (ImageView) view.findViewById(R.id.gli_imageStore);
                holder.mercuryView = (TextView) view.findViewById(R.id.txt_mercury);
                holder.customView = (TextView) view.findViewById(R.id.txt_is_custom);
                holder.nonCashView = (TextView) view.findViewById(R.id.txt_non_cash);
                holder.perishableView = (TextView) view.findViewById(R.id.txt_perishable);
                view.setTag(holder);
            } else holder = (GoodsViewHolder) view.getTag();
            if (goodsList == null && filteredGoods == null) {
                return view;
            }
            // The row's good comes from the filtered list and is then found in goodsList with
            // indexOf. If it is absent, good stays null and the row keeps its recycled content.
            final Goods vhgood = filteredGoods.get(position);
            int p = goodsList.indexOf(vhgood);
            if (-1 < p && p < goodsList.size()) {
                good = goodsList.get(p);
            }
            if (good != null) {
                if (holder.image != null) {
                    // A highlight value of 4 shows the star and the info label. Otherwise the info
                    // label is hidden, and the icon is the compass when transitList is non-null or
                    // the info icon when it is null.
                    if (good.getHighLight() == 4) {
                        holder.image.setImageDrawable(starDrawable);
                        if (holder.infoView != null) {
                            holder.infoView.setVisibility(View.VISIBLE);
                            holder.infoView.setText("ХИТ");
                        }
                    } else {
                        if (holder.infoView != null) {
                            holder.infoView.setVisibility(View.GONE);
                        }
                        holder.image.setImageDrawable(good.transitList() != null ? compassDrawable : infoDrawable);
                    }
                    holder.image.setTag(good);
                }
                if (holder.nameView != null) {
                    // The name colour starts from AppConstants.highlightColor and turns green for
                    // highlight 1 or for a shipment-must-list good, the latter applied last.
                    int color = AppConstants.highlightColor;
                    if (vhgood.getHighLight() == 1) color = Color.GREEN;
                    holder.nameView.setText(good.getName());
                    holder.nameView.setTextColor(color);
                    if (good.isShipmentMustList()) {
                        holder.nameView.setTextColor(Color.GREEN);
                    }
                }
                holder.codeView.setText("[" + good.getCode() + "]");
                final String restStatus = good.getRestOnStore() + " " + good.getBaseMeash();
                holder.restView.setText(restStatus);
                // The reserve label is hidden on every row.
                holder.reserveView.setVisibility(View.GONE);

                String strPrice = AppUtils.formatCurrency(good.price());
                holder.priceView.setText(AppUtils.formatPrice(good.price(), foreignAgent));
                // The in-document marker is shown only for non-bonus goods already flagged by
                // markInDocument.
                if (good.inDocument() && (good.getType() != Goods.Type.BONUS.getValue()))
                    holder.inOrderView.setVisibility(View.VISIBLE);
                else
                    holder.inOrderView.setVisibility(View.GONE);

                // Mode 19 only hides these views and never sets them back to visible.
                if (mode == 19) {
                    holder.priceView.setVisibility(View.GONE);
                    holder.restView.setVisibility(View.GONE);
                    holder.storeImage.setVisibility(View.GONE);
                    holder.priceImage.setVisibility(View.GONE);
                }

                // Test mode outside a group, unless mode is 19, replaces price and stock with a
                // checkbox showing whether the good is in the document.
                if (AppConfig.isTestMode() && (groupKey == null) && (mode != 19)) {
                    holder.inOrderView.setVisibility(View.GONE);
                    holder.priceView.setVisibility(View.GONE);
                    holder.restView.setVisibility(View.GONE);
                    holder.storeImage.setVisibility(View.GONE);
                    holder.priceImage.setVisibility(View.GONE);
                    if (groupKey == null) {
                        holder.checkFrame.setVisibility(View.VISIBLE);
                        if (good.inDocument()) holder.merchCheck.setChecked(true, false);
                        else holder.merchCheck.setChecked(false, false);
                        GoodsViewHolder finalHolder = holder;
                        Goods finalGood = good;
                        // The lambda captures copies of holder and good because lambdas need
                        // effectively final locals. The click posts quantity 0 when the box reads
                        // checked and 1 otherwise.
                        holder.merchCheck.setOnClickListener(v -> {
                            if (finalHolder.merchCheck.isChecked()) {
                                EventBus.getDefault().post(new GoodsQuantity(finalGood, 0));
                            } else
                                EventBus.getDefault().post(new GoodsQuantity(finalGood, 1));
                        });
                    }
                } else
                    switch (displayMode) {
                        // Display mode 1 sets up both wheels with a step of one, mode 0 both
                        // wheels with the good's quant, and mode 3 shows the info text and a count
                        // wheel with a step of one.
                        case 1:
                            setupMeashWheel(holder.meashWheel, good, groupKey);
                            setupCountWheel(holder.countWheel, good, false, groupKey);
                            break;
                        case 0:
                            setupMeashWheel(holder.meashWheel, good, groupKey);
                            setupCountWheel(holder.countWheel, good, true, groupKey);
                            break;
                        case 3:
                            holder.infoView.setVisibility(View.VISIBLE);
                            holder.infoView.setText(good.getInfo());
                            setupCountWheel(holder.countWheel, good, false, groupKey);
                            break;
                    }

                // Each flag label is set visible or gone on every bind, so a recycled row never
                // keeps the last good's label.
                if (good.getIsMercury() == 1) {
                    holder.mercuryView.setVisibility(View.VISIBLE);
                } else holder.mercuryView.setVisibility(View.GONE);

                if (good.getIsCustom() == 1) {
                    holder.customView.setVisibility(View.VISIBLE);
                } else holder.customView.setVisibility(View.GONE);

                if (good.isNonCash()) {
                    holder.nonCashView.setVisibility(View.VISIBLE);
                } else holder.nonCashView.setVisibility(View.GONE);

                if (good.perishable()) {
                    holder.perishableView.setVisibility(View.VISIBLE);
                } else holder.perishableView.setVisibility(View.GONE);

            }
        }

        // Test mode adds click handlers to goods rows only, since separators returned earlier.
        if (AppConfig.isTestMode()) {
            final Goods clickedGood = good;
            final View itemView = view;
            // The click posts the row position and the good, which is null when the good was not
            // found in goodsList.
            view.setOnClickListener(v -> EventBus.getDefault().post(new GoodsCount(clickedGood, position)));
            view.setOnLongClickListener(v -> {
                EventBus.getDefault().post(new ViewHolder(itemView));
                return true;
            });
        }

        return view;
    }

    /**
     * Sets each good's in-document flag from documentLines by code, ignoring case. With no lines
     * every flag is cleared. With lines, matching non-bonus goods are set to true and other goods
     * keep their previous flag.
     */
    public void markInDocument() {
        if (goodsList != null) {
            ArrayList<GoodsInDocument> lines = documentLines;
            Iterator<Goods> it = goodsList.iterator();
            Goods element = null;
            if (lines == null) {
                while (it.hasNext()) {
                    element = it.next();
                    element.inDocument(false);
                }
            } else {
                while (it.hasNext()) {
                    element = it.next();
                    for (GoodsInDocument g : documentLines) {
                        // Bonus goods are never marked, even when their code matches.
                        if ((element.getType() != Goods.Type.BONUS.getValue()) && (element.getCode().equalsIgnoreCase(g.getCode()))) {
                            element.inDocument(true);
                            break;
                        }
                    }
                }
            }
            this.notifyDataSetChanged();
        }
    }

    /**
     * Only stores the lines; flags and rows change after markInDocument is called.
     */
    public void setDocuments(ArrayList<GoodsInDocument> documentLines) {
        this.documentLines = documentLines;
    }

    /**
     * Takes effect on the next getView.
     */
    public void setMode(int newMode) {
        this.mode = newMode;
    }

    /**
     * One listener is shared by every wheel. It posts the wheel's current index when scrolling
     * stops, and the wheel's tag supplies the good.
     */
    private final WheelScrollListener wheelListener = new WheelScrollListener() {

        @Override
        public void onScrollingStarted(WheelView wheel) {
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            Goods good = (Goods) wheel.getTag();
            if (good == null) return;
            int position = wheel.getCurrentItem();
            switch (wheel.getId()) {
                case R.id.gli_wheelCount:
                    // The value sent is the index, not the shown amount: with step 6, index 3 is
                    // the label "18".
                    EventBus.getDefault().post(new GoodsQuantity(good, position));
                    break;
                case R.id.gli_wheelMeash:
                    // Index 0 is the base measure and 1 the pack measure, cast to byte.
                    EventBus.getDefault().post(new GoodsTag(good, (byte) position));
                    break;
            }
        }
    };

    /**
     * Caches each goods row's child views, found once per inflated view and kept in the view's
     * tag.
     */
    private static class GoodsViewHolder {
        public ImageView image;
        TextView nameView;
        TextView restView;
        TextView priceView;
        TextView infoView;
        TextView inOrderView;
        TextView codeView;
        TextView reserveView;
        TextView mercuryView;
        TextView customView;
        TextView nonCashView;
        TextView perishableView;
        ImageView storeImage;
        ImageView priceImage;
        WheelView countWheel;
        WheelView meashWheel;
        FrameLayout checkFrame;
        SmoothCheckBox merchCheck;
    }

    /**
     * Matches the filter text against each good's name in goodsList, ignoring case, and hands the
     * matches to publishResults.
     */
    private class GoodsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence filterString) {
            FilterResults results = new FilterResults();
            // An empty string is contained in every name, so empty text keeps every good.
            CharSequence filterNameString = filterString.toString().toLowerCase();
            final ArrayList<Goods> list = goodsList;
            int count = list.size();
            final ArrayList<Goods> nlist = new ArrayList<Goods>(count);
            String filterGoodName;
            if ((filterNameString != null) && (filterNameString.length() >= 0)) {
                Goods g;
                for (int i = 0; i < count; ++i) {
                    g = list.get(i);
                    filterGoodName = g.getName().toLowerCase();
                    if (filterGoodName.contains(filterNameString)) {
                        nlist.add(list.get(i));
                    }
                }
                results.values = nlist;
                results.count = nlist.size();
            } else {
                synchronized (this) {
                    results.values = list;
                    results.count = list.size();
                }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence contrain, FilterResults results) {
            // publishResults replaces filteredGoods, then empties the adapter through clear() and
            // adds each filtered good back one by one.
            filteredGoods = (ArrayList<Goods>) results.values;
            notifyDataSetChanged();
            clear();
            for (int i = 0; i < filteredGoods.size(); i++) {
                add(filteredGoods.get(i));
            }
            notifyDataSetInvalidated();
        }

    }
}
