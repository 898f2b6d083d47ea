/*
 * Edits one return line (a ReturnItem) and hands it back to the fragment that opened this screen.
 * The line is either passed in directly or built from a Goods passed in. Three text watchers and a
 * wheel listener keep count, price, discount percent and amount consistent through the shared
 * fields returnItem, standardPrice and discountPercent. Every code path that writes a field first
 * detaches that field's watcher or mutes the discount wheel through its tag, so a programmatic
 * write is not read back as user input. OK sends the item to the target fragment's
 * onActivityResult, and both buttons then pop the back stack.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.components.WheelView;
import com.rennerix.mtrade.grinfeld.roman.entity.Goods;
import com.rennerix.mtrade.grinfeld.roman.entity.ReturnItem;
import com.rennerix.mtrade.grinfeld.roman.wheel.WheelChangeListener;
import com.rennerix.mtrade.grinfeld.roman.wheel.adapters.ArrayWheelAdapter;
import com.rennerix.mtrade.grinfeld.roman.wheel.adapters.WheelAdapter;

public class ReturnQuantityFragment extends Fragment implements View.OnClickListener {

    /**
     * Unit-of-measure wheel: item 0 is the base unit and item 1 the pack unit, or a single
     * disabled "кг." entry for weight goods.
     */
    WheelView meashWheel;
    private EditText countEdit, priceEdit, amountEdit;
    private TextView totalSumView, goodsNameView, numInPackView, weightView, quantView, priceStandardView, restView,
            messageView, cancelButton, okButton;
    private WheelView discountWheel;
    private WheelChangeListener wheelListener;
    private ReturnItem returnItem;
    /**
     * Базовая цена - цена без скидки
     */
    private float standardPrice;
    private Goods goods;
    /**
     * True when the configured measure equals the pieces string; it picks the base unit (item 0)
     * as the default wheel position instead of the pack (item 1).
     */
    private boolean piecesMode;

    /**
     * Signed percent relative to standardPrice; the discount wheel shows it at item index
     * discountPercent + 100.
     */
    private int discountPercent = 0;
    /**
     * Passed to every AppUtils.formatPrice call so prices are formatted for the chosen currency.
     */
    private boolean foreignCurrency = false;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rq_btCancel:
                break;
            // fillGoodsInfo(true) returns at once, so the item is sent exactly as the watchers
            // last left it.
            case R.id.rq_btOK:
                fillGoodsInfo(true);
                Intent intent = new Intent();
                returnItem.setInfo("1");
                intent.putExtra("return_item", returnItem);
                // The opener must have set a target fragment and request code; the result goes
                // straight to its onActivityResult, not through the activity.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                        intent);
                break;
            default:
                // Clicks from any other view return here, so the back stack is popped only for
                // Cancel and OK.
                return;
        }
        FragmentManager manager = getFragmentManager();
        manager.popBackStack();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items contributed by the host and other fragments, so this screen shows an empty
        // options menu.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_return_quantity, container, false);
        Activity activity = getActivity();
        // The host must be an AppCompatActivity, or this cast fails.
        ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
        if(ab != null) {
            ab.setSubtitle("Добавление товара");
            ab.setTitle("Новый возврат");
        }
        setHasOptionsMenu(true);

        countEdit = (EditText) view.findViewById(R.id.rq_etCount);
        countEdit.addTextChangedListener(countWatcher);

        priceEdit = (EditText) view.findViewById(R.id.rq_etPrice);
        priceEdit.addTextChangedListener(priceWatcher);

        amountEdit = (EditText) view.findViewById(R.id.rq_etAmount);
        totalSumView = (TextView) view.findViewById(R.id.rq_tvTotalSum);

        amountEdit.addTextChangedListener(amountWatcher);

        discountWheel = (WheelView) view.findViewById(R.id.rq_wheelDiscount);

        numInPackView = (TextView) view.findViewById(R.id.rq_tvNumInPack);
        weightView = (TextView) view.findViewById(R.id.rq_tvWeight);
        quantView = (TextView) view.findViewById(R.id.rq_tvQuant);
        priceStandardView = (TextView) view.findViewById(R.id.rq_tvPriceStandart);
        restView = (TextView) view.findViewById(R.id.rq_tvRest);
        messageView = (TextView) view.findViewById(R.id.rq_tvMessage);

        goodsNameView = (TextView) view.findViewById(R.id.rq_tvNameGoods);
        //
        // инициализируем поле выбора единицы измерения (базовая единица, упаковка)
        //
        meashWheel = (WheelView) view.findViewById(R.id.rq_wheelMeash);

        cancelButton = (TextView) view.findViewById(R.id.rq_btCancel);
        okButton = (TextView) view.findViewById(R.id.rq_btOK);

        wheelListener = new WheelValueListener();

        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        // Computed before fillGoodsInfo, which passes it to setupMeashWheel.
        piecesMode = AppConfig.getInstance(getActivity()).getMeasure().equalsIgnoreCase(getString(R.string.pieces));

        // Arguments are read on first creation; after recreation the saved state is used.
        if (savedInstanceState == null) {
            Bundle arguments = getArguments();

            // в фрагмент передается либо информация о товаре (Goods), либо возвратный объект (ReturnItem)
            returnItem = arguments.getParcelable("return_item");
            // A Goods argument is needed to fill the info panel; when only a ReturnItem arrives,
            // the goods are loaded from the database by code.
            goods = arguments.getParcelable("goods");
            foreignCurrency = arguments.getBoolean("key_foreign");

            if (returnItem != null && goods == null) {
                // информация о товаре нам все равно нужна заполнения прочих полей - остатки, упаковка и т.п. В этой ветке мы получаем ее из БД
                goods = loadGoods(returnItem.getCodeGoods());
            } else if (returnItem == null && goods != null) {
                returnItem = new ReturnItem(goods);
            }

            // When goods are missing (loadGoods returns null on any error), the item's current
            // price becomes the base, so the discount starts at 0%.
            standardPrice = goods != null ? goods.getPriceStandart() : returnItem.getPrice();

            // The wheel is built at 0%; fillGoodsInfo then moves it to the computed percent with
            // recalculation muted.
            setupDiscountWheel(0);
            fillGoodsInfo(false);
        } else {
            // discountPercent is not saved; fillGoodsInfo recomputes it from the restored price
            // and standardPrice.
            returnItem = savedInstanceState.getParcelable("return_item");
            goods = savedInstanceState.getParcelable("goods");
            foreignCurrency = savedInstanceState.getBoolean("key_foreign");
            standardPrice = savedInstanceState.getFloat("standard_price");
            setupDiscountWheel(0);
            fillGoodsInfo(false);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Activity activity = getActivity();
        // Hides the soft keyboard left open by the edit fields when this view goes away.
        AppUtils.hideKeyboard(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("return_item", returnItem);
        outState.putParcelable("goods", goods);
        outState.putBoolean("key_foreign", foreignCurrency);
        // Saved because it cannot be re-derived when goods are null.
        outState.putFloat("standard_price", standardPrice);
    }

    private void setupDiscountWheel(int defValue) {
        //
        // инициализируем Wheel для выбора скидки от -100 до 100 процентов
        //
        if (discountWheel != null) {
            // 201 labels with index = percent + 100: -100% is item 0, 0% is item 100, 100% is item
            // 200.
            String list[] = new String[201];
            int i = -100;
            while (i < 101) {
                list[i + 100] = Integer.toString(i) + "%";
                i++;
            }
            WheelAdapter adapter = new ArrayWheelAdapter<String>(getActivity(),list);
            adapter.setTextSize(18);
            discountWheel.setViewAdapter(adapter);
            discountWheel.setVisibleItems(3);
            discountWheel.setCurrentItem(defValue + 100);
            discountWheel.addChangingListener(wheelListener);
        }

    }

    private void setupMeashWheel(Goods goods, ReturnItem rItem, boolean piecesMode) {
        //
        // заполняем единицы измерения в специальном Wheel
        //
        if (goods != null && meashWheel != null) {
            String list[];
            boolean isWeight = goods.isWeightGood();
            // A base measure containing "кг(уп" is treated as weight even when isWeightGood() is
            // false.
            if (goods.getBaseMeash().contains("кг(уп")) {
                isWeight = true;
            }
            if (isWeight) {
                list = new String[]{"кг."};
                // Weight goods have a single unit, so the wheel is disabled.
                meashWheel.setEnabled(false);
            } else {
                list = new String[]{goods.getBaseMeash(), goods.getPackMeash()};
            }
            WheelAdapter adapter = new ArrayWheelAdapter<String>(getActivity(),list);
            adapter.setTextSize(18);
            meashWheel.setViewAdapter(adapter);
            meashWheel.setVisibleItems(3);

            if (rItem != null) {
                // Sets the flag that fillGoodsInfo and countWatcher read next, so this method must
                // run before the count text is built.
                rItem.mIsWeightGoods = isWeight;
                // Pack if the item is already in packs; otherwise the configured default.
                meashWheel.setCurrentItem(rItem.inPack() ? 1 : (piecesMode ? 0 : 1));
            } else {
                meashWheel.setCurrentItem(piecesMode ? 0 : 1);
            }

            meashWheel.addChangingListener(wheelListener);
        }
    }

    private Goods loadGoods(String codeGoods) {
        Goods goods = null;
        try {
            // Any load error is logged and null is returned.
            goods = Goods.load(((MyApp) getActivity().getApplication()).getDatabase(), codeGoods);
        } catch (Exception e) {
            AppUtils.logError("#ReturnQuantityFragment", e.toString());
        }
        return goods;
    }

    private final void updateAmountView() {
        if (returnItem == null) {
            return;
        }
        if (totalSumView != null) {
            totalSumView.setText(AppUtils.formatPrice(returnItem.getAmount(), foreignCurrency));
        }
        if (amountEdit != null) {
            // Without detaching, this setText would fire amountWatcher, which would store the
            // rounded text as the amount and call recalcPrice.
            amountEdit.removeTextChangedListener(amountWatcher);
            amountEdit.setText(AppUtils.formatPrice(returnItem.getAmount(), foreignCurrency));
            amountEdit.addTextChangedListener(amountWatcher);
        }
    }

    private final void updateDiscountWheel() {
        if (discountWheel != null) {
            // пока тег равен FALSE, обработчик колеса не пересчитывает цену
            discountWheel.setTag(Boolean.FALSE);
            discountWheel.setCurrentItem(discountPercent + 100);
            discountWheel.setTag(Boolean.TRUE);
        }
    }

    private final void updatePriceView() {
        if (returnItem == null) {
            return;
        }
        if (priceEdit != null) {
            // Detached so a formatted price written here is not re-parsed by priceWatcher.
            priceEdit.removeTextChangedListener(priceWatcher);
            priceEdit.setText(AppUtils.formatPrice(returnItem.getPrice(), foreignCurrency));
            priceEdit.addTextChangedListener(priceWatcher);
        }
    }

    /**
     * Works in tenths of a percent, then floors. Example: standard 200, price 150 gives
     * -(50*1000/200) = -250, floor(-25.0) = -25. Price 199 gives -5, floor(-0.5) = -1. A zero
     * standard price yields 0.
     */
    private int calcDiscountPercent() {
        int percent = 0;
        if (returnItem != null) {
            float price = returnItem.getPrice();
            if (standardPrice != 0) {
                float diff = 0.0f;
                if (price >= standardPrice) {
                    // прибавка к цене
                    diff = (price - standardPrice) * 1000 / standardPrice;
                } else {
                    // скидка
                    diff = 0 - ((standardPrice - price) * 1000 / standardPrice);
                }
                percent = (int) (Math.floor(diff / 10));
            }
        }
        return percent;
    }

    /**
     * With saveChanges true it returns at once. Otherwise it fills the info panel from goods and
     * the editors from returnItem. An exception is logged and leaves the remaining views as they
     * were.
     */
    private void fillGoodsInfo(boolean saveChanges) {
        if (saveChanges) {
            return;
        }
        try {
            if (goods != null) {
                messageView.setVisibility((goods.isWeightGood() ? View.VISIBLE : View.INVISIBLE));
                goodsNameView.setText(goods.getNameFull());
                numInPackView.setText(Float.toString(goods.getNumInPack()));
                final float weight = goods.getWeight();
                weightView.setText(AppUtils.formatDecimal(weight));
                quantView.setText(Float.toString(goods.getQuant()));
                priceStandardView.setText(AppUtils.formatPrice(goods.getPriceStandart(), foreignCurrency));
                restView.setText(Float.toString(goods.getRestOnStore()));
            }
            if (returnItem != null) {
                // устанавливаем единицы измерения
                setupMeashWheel(goods, returnItem, piecesMode);
                // Must be computed before updateDiscountWheel below positions the wheel from it.
                discountPercent = calcDiscountPercent();
                // заполняем количество
                String countStr = "";
                // Only weight goods show the weight: countWatcher reads every other text as the count.
                if (returnItem.mIsWeightGoods) {
                    final float weight = returnItem.getWeight();
                    countStr = AppUtils.formatDecimal(weight);
                } else {
                    // Non-weight items show the piece count with one decimal, or the whole number
                    // of packs.
                    if (!returnItem.inPack()) {
                        countStr = AppUtils.formatFloat("%.1f", returnItem.getCount());
                    } else {
                        countStr = Integer.toString(returnItem.getCountPack());
                    }
                }
                // countWatcher is attached, so this setText also writes the parsed value back into
                // the item and refreshes price and amount.
                countEdit.setText(countStr);
                updateDiscountWheel();
                updatePriceView();
                updateAmountView();
            }
        } catch (Exception e) {
            AppUtils.logError("#ReturnQuantityFragment", e.toString());
        }
    }

    /**
     * Обработчик раскручивания Wheel'ов
     */
    private class WheelValueListener implements WheelChangeListener {

        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            switch (wheel.getId()) {
                case R.id.rq_wheelMeash:
                    if (returnItem != null) {
                        // Item 0 switches the line to base units, and any other item to packs.
                        returnItem.inPieces((newValue == 0));
                        updateAmountView();
                        if (countEdit != null) {
                            // The count is shown in the newly chosen unit; setting it fires
                            // countWatcher, which stores it back.
                            String countText = (returnItem.inPack() ? Integer.toString(returnItem.getCountPack()) :
                                    AppUtils.formatFloat("%.1f", returnItem.getCount()));
                            countEdit.setText(countText);
                        }
                    }
                    break;
                case R.id.rq_wheelDiscount:
                    // The percent is recorded even when the wheel is muted, keeping it equal to
                    // the wheel position.
                    discountPercent = newValue - 100;
                    // FALSE during programmatic moves from updateDiscountWheel, so a typed price
                    // or amount is not overwritten.
                    boolean enabled = (Boolean) wheel.getTag();
                    if (returnItem != null && enabled) {
                        applyDiscount();
                        updateAmountView();
                        updatePriceView();
                    }
                    break;
            }
        }

        /**
         * Пересчет цены с учетом скидки
         */
        private void applyDiscount() {
            // Example: standard 200 and -15% give increase 2 * -15 = -30, so the price becomes
            // 170.
            float increase = standardPrice / 100 * discountPercent;
            returnItem.setPrice(standardPrice + increase);
        }
    }

    /**
     * Обработчик изменения в строке Количество
     **/
    private final TextWatcher countWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            // Text that does not parse, such as an empty field while typing, is logged and treated
            // as 0.
            float value = 0.0f;
            try {
                value = Float.parseFloat(s.toString());
            } catch (Exception e) {
                AppUtils.logError("#ReturnQuantityFragment", e.toString());
            }
            if (returnItem == null) {
                return;
            }
            // Piece and pack counts keep only the integer part: "2.5" stores 2.
            int quantity = (int) value;
            if (returnItem.mIsWeightGoods) {
                // For weight goods, the field holds the weight and the count is fixed at 1.
                returnItem.setWeight(value);
                returnItem.setCount(1.0f);
            } else {
                if (returnItem.inPack()) {
                    returnItem.setCountPack(quantity);
                } else {
                    returnItem.setCount(quantity);
                }
            }
            updatePriceView();
            updateAmountView();
        }
    };

    /**
     * Обработчик изменения в поле Цена
     */
    private final TextWatcher priceWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // A parse failure is logged and leaves the item's price unchanged.
            try {
                float value = Float.parseFloat(s.toString());
                returnItem.setPrice(value);
                // The wheel follows the typed price but does not drive it. Example: standard 200,
                // typed 171 gives -145 tenths, floor(-14.5) = -15, so the wheel shows -15% while
                // the price stays 171.
                discountPercent = calcDiscountPercent();
                updateAmountView();
                updateDiscountWheel();
            } catch (Exception e) {
                AppUtils.logError("#ReturnQuantityFragment", e.getLocalizedMessage());
            }
        }
    };

    /**
     * Watches the amount field: the typed amount is stored, recalcPrice is called, and the price
     * field and discount wheel are refreshed from the resulting price.
     */
    private final TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                float value = Float.parseFloat(s.toString());
                returnItem.setAmount(value);
                returnItem.recalcPrice();
                // The percent is recomputed from whatever price recalcPrice left in the item.
                discountPercent = calcDiscountPercent();
                updatePriceView();
                updateDiscountWheel();
            } catch (Exception e) {
                AppUtils.logError("#ReturnQuantityFragment", e.getLocalizedMessage());
            }
        }
    };


}
