/*
 * Lets the user set the quantity, unit and price of one goods line, then hands that line to the
 * target fragment as an OrderItem. onCreate reads the Goods and the OrderItem from the arguments,
 * builds whichever one is missing, and fixes the base, standard and minimum prices. onViewCreated
 * then binds the goods details, the unit and discount wheels, the count and price fields, the
 * checkboxes and the buttons. Every input writes straight into the shared orderItem, and the
 * total, weight, count or price views are then redrawn from it. Pressing OK parses the price
 * field, raises it to the minimum if needed, sends the item back through the target fragment's
 * onActivityResult and pops the back stack.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.components.WheelView;
import com.rennerix.mtrade.grinfeld.roman.entity.Client;
import com.rennerix.mtrade.grinfeld.roman.entity.Goods;
import com.rennerix.mtrade.grinfeld.roman.entity.Order;
import com.rennerix.mtrade.grinfeld.roman.entity.OrderItem;
import com.rennerix.mtrade.grinfeld.roman.entity.Task;
import com.rennerix.mtrade.grinfeld.roman.wheel.WheelChangeListener;
import com.rennerix.mtrade.grinfeld.roman.wheel.adapters.ArrayWheelAdapter;
import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;

import java.util.Locale;

public class GoodsQuantityFragment extends Fragment implements View.OnClickListener
{
    /**
     * Goods shown on screen. When only an order item is passed, onCreate loads it from the
     * database.
     */
    private Goods goods;
    /**
     * Line being edited. Every listener writes into it, and every update method reads from it.
     */
    private OrderItem orderItem;

    private WheelView meashWheel;
    private TextView totalSumView;
    private TextView weightView;
    private EditText countEdit;
    private EditText priceEdit;

    /**
     * Client price type used to look up the standard price. It stays 0 unless goods.price() is
     * zero in onCreate.
     */
    private byte priceType = 0;
    /**
     * Reference price that the discount wheel offsets. It is also copied into minPrice, so it is
     * the lowest price the wheel or OK can store.
     */
    private float basePrice = 0f;
    private float standardPrice;
    private float minPrice;

    /**
     * Attached to countEdit only while the field has focus. Text set from code while the field is
     * unfocused therefore never feeds back into the item.
     */
    private TextWatcher countWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        @Override
        public void afterTextChanged(Editable editable)
        {

            if (orderItem != null)
            {
                // In pack mode the typed number is taken as a count of packs.
                if (orderItem.inPack())
                {
                    orderItem.setCountPack(AppUtils.parseIntSafe(editable.toString()));
                }
                else
                {

                    int count;
                    OrderItem item;
                    // Weight goods, and goods whose quant is at most 1, take the typed number as
                    // the count unchanged.
                    if(orderItem.mIsWeightGoods || orderItem.getQuant() <= 1)
                    {
                        item = orderItem;
                        count = AppUtils.parseIntSafe(editable.toString());
                    }
                    else{
                         item = orderItem;
                         // Otherwise the typed value is read in base units, divided by the quant
                         // and rounded up with Math.ceil. updateCountField shows it back as the
                         // count multiplied by the quant.
                         count = (int) Math.ceil(AppUtils.parseIntSafe(editable.toString())/orderItem.getQuant());
                    }
                    item.setCount(count);
                }
                // Weight and total both depend on the new count, so both are redrawn.
                updateWeight();
                updateTotalSum();
            }

        }

    };
    /**
     * Attached and detached on focus like countWatcher. Each parsed value becomes the item price
     * at once, without the minPrice check that OK applies.
     */
    private TextWatcher priceWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        @Override
        public void afterTextChanged(Editable editable)
        {
            if (orderItem != null)
            {
                orderItem.setPrice(AppUtils.parseFloatSafe(editable.toString()));
                updateTotalSum();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Either argument may be missing. The next two checks fill in whichever is absent.
        goods = getArguments().getParcelable("goods");
        orderItem = getArguments().getParcelable("order_item");

        // Only an order item was passed, so its goods are read from the database by goods code.
        if (orderItem != null && goods == null)
            goods = Goods.load(((MyApp) getActivity().getApplication()).getDatabase(), orderItem.getCodeGoods());
        // Only goods were passed, so a new line is built. It copies the certificate and
        // quality-document flags from the current order, if there is one.
        if (orderItem == null && goods != null)
        {
            orderItem = new OrderItem(goods);
            if(Order.getOrder() != null){
                orderItem.isSertificateNeed(Order.getOrder().mSertificates);
                orderItem.isQualityDocNeed(Order.getOrder().mQualityDocs);
            }

        }


        basePrice = goods.price();

        // A zero goods price means the price comes from the client: its price type picks the goods
        // price, and its discount percent is taken off. Example: price 200 and mDiscount 5 give
        // discount 200 / 100 * -5 = -10, so basePrice is 190.
        if (basePrice == 0)
        {
            Client client;
            // In test mode the client comes from the current task instead of the current order.
            if (AppConfig.isTestMode())
            {
                client = Task.getCurrentTask().getClient();
            }
            else
            {
                client = Order.getOrder().getClient();
            }


            priceType = client.mPriceType;

            float discount = -1 * client.mDiscount;
            float price = goods.getPrice(priceType);

            discount = price / 100 * discount;
            price += discount;
            AppUtils.logInfo("#GoodsQuantityFragment", "discount " + discount + ", client.mPriceType " + price);
            basePrice = price;

        }

        // Standard price for the chosen price type, shown for reference only. minPrice equals
        // basePrice, so the wheel and OK never store a price below the computed base.
        standardPrice = goods.getPrice(priceType);
        minPrice = basePrice;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The title depends on whether the app runs in test mode.
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(
                    AppConfig.isTestMode()
                            ? "Новая задача"
                            : "Новая заявка");
            actionBar.setSubtitle("Добавление товара");
        }

        return inflater.inflate(R.layout.fragment_goods_quantity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        bindGoodsInfo(view);
        setupInputFields(view);
        setupCheckBoxes(view);
        bindButtons(view);

    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Hides any keyboard that the count or price field may have opened.
        AppUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Removes menu items added by other fragments, so this screen shows none.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);

    }


    /**
     * Fills the fixed goods details and then sets up the wheels. The standard price text needs
     * standardPrice from onCreate and the current order's client.
     */
    private void bindGoodsInfo(View view)
    {
        ((TextView) view.findViewById(R.id.gq_tvNameGoods)).setText(goods.getNameFull());
        ((TextView) view.findViewById(R.id.gq_tvNumInPack)).setText(String.format("%.2f %s", goods.getNumInPack(), goods.getBaseMeash()));


        ((TextView) view.findViewById(R.id.gq_tvQuant)).setText(Float.toString(goods.getQuant()) + " " + goods.getBaseMeash());
        ((TextView) view.findViewById(R.id.gq_tvRest)).setText(Float.toString(goods.getRestOnStore()) + " " + goods.getBaseMeash());
        ((TextView) view.findViewById(R.id.gq_tvPriceStandart)).
                setText(AppUtils.formatPrice(standardPrice, Order.getOrder().getClient().isForeignAgent()));

        setupWheels(view);

    }

    private void setupWheels(final View view)
    {

        meashWheel = (WheelView) view.findViewById(R.id.gq_wheelMeash);
        if (meashWheel != null)
        {
            String[] meashes;
            // Non-weight goods offer the base unit and the pack unit. When both units have the
            // same name, only one entry is listed and the wheel is disabled.
            if (!goods.isWeightGood())
            {
                if (goods.getBaseMeash().equalsIgnoreCase(goods.getPackMeash()))
                {
                    meashes = new String[]{goods.getBaseMeash()};
                    meashWheel.setEnabled(false);
                }
                else
                    meashes = new String[]{goods.getBaseMeash(), goods.getPackMeash()};
            }
            else
            {
                // Weight goods always get two fixed labels. Index 1 is treated as pack mode
                // everywhere below.
                meashes = new String[]{"гол.", "кор."};

            }
            ArrayWheelAdapter<String> meashAdapter = new ArrayWheelAdapter<String>(getActivity(), meashes);
            meashWheel.setViewAdapter(meashAdapter);


            meashWheel.setVisibleItems(AppConfig.getInstance(getActivity()).getProtocolVersion());


            // Index 1 selects pack mode, matching orderItem.inPack().
            if (orderItem != null)
                meashWheel.setCurrentItem(orderItem.inPack() ? 1 : 0);
            else
                meashWheel.setCurrentItem(0);

            meashWheel.addChangingListener(new WheelChangeListener()
            {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue)
                {
                    // Switching the unit moves the line between pack and unit mode, then redraws
                    // the total, count and weight from the converted item.
                    orderItem.changePack(newValue == 1);
                    updateTotalSum();
                    updateCountField();
                    updateWeight();
                }
            });
        }

        WheelView wheelDiscount = (WheelView) view.findViewById(R.id.gq_wheelDiscount);

        if (wheelDiscount != null)
        {
            // The wheel lists 0 to 20. Item i holds the text of i - min, and the selected index is
            // the percent of basePrice added to the price.
            final int min = 0;
            final int max = 20;
            String[] meashes = new String[max + 1];
            for (int i = min; i <= max; i++)
            {
                meashes[i - min] = Integer.toString(i);
            }
            ArrayWheelAdapter<String> meashAdapter = new ArrayWheelAdapter<String>(getActivity(), meashes);
            wheelDiscount.setViewAdapter(meashAdapter);

            wheelDiscount.setVisibleItems(AppConfig.getInstance(getActivity()).getProtocolVersion());

            int currentItem = 0;

            // When the stored price differs from basePrice, the wheel starts at the percent gap.
            // Example: basePrice 190 and price 209 give (190 - 209) / 1.9 = -10, so the wheel
            // starts at item 10.
            if (orderItem.getPrice() != basePrice)
            {
                currentItem = min;
                currentItem -= Math.round((basePrice - orderItem.getPrice()) / (basePrice / 100));
            }

            wheelDiscount.setCurrentItem(currentItem);


            wheelDiscount.addChangingListener(new WheelChangeListener()
            {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue)
                {
                    // Adds newValue percent of basePrice, rounded to two decimals. Example:
                    // basePrice 190 at item 10 gives 19.00, so the price is 209. The result is
                    // raised to minPrice if it falls below it.
                    float discount = AppUtils.roundUp((basePrice / 100) * (min + newValue), 2);

                    float price = basePrice + discount;

                    if (price < minPrice)
                    {
                        price = minPrice;
                    }

                    orderItem.setPrice(price);
                    updatePriceField();
                    updateTotalSum();
                }
            });
        }
    }

    private void setupInputFields(final View view)
    {
        // Each view is looked up and filled from orderItem straight away, so it shows the values
        // computed in onCreate.
        totalSumView = (TextView) view.findViewById(R.id.gq_tvTotalSum);
        updateTotalSum();

        weightView = (TextView) view.findViewById(R.id.gq_tvWeight);
        updateWeight();

        countEdit = (EditText) view.findViewById(R.id.gq_etCount);
        updateCountField();

        if (countEdit != null)
            countEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    EditText edit = (EditText) view;
                    // On focus the watcher is attached and the cursor moves to the end of the
                    // text. On losing focus the watcher is detached.
                    if (hasFocus)
                    {
                        edit.addTextChangedListener(countWatcher);
                        int len = 0;
                        try
                        {
                            len = edit.getText().toString().length();
                        }
                        catch (Exception ignored) { }
                        edit.setSelection(len, len);
                    }
                    else
                    {
                        edit.removeTextChangedListener(countWatcher);
                    }
                }
            });

        priceEdit = (EditText) view.findViewById(R.id.gq_etPrice);

        updatePriceField();
    }

    private void setupCheckBoxes(final View view)
    {
        // Without a line to edit, no checkbox is bound.
        if (orderItem == null)
            return;

        // Полуголовы
        CheckBox halfHeadCheckBox = (CheckBox) view.findViewById(R.id.gq_cbHalfHead);
        if (halfHeadCheckBox != null)
        {
            // Shown only when goods.isHalfHead() is true. Checking it locks the count field and
            // the unit wheel and recalculates the amount.
            halfHeadCheckBox.setVisibility(goods.isHalfHead() ? View.VISIBLE : View.GONE);
            halfHeadCheckBox.setChecked(orderItem.mIsHalfHead);
            halfHeadCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state)
                {
                    orderItem.mIsHalfHead = state;
                    countEdit.setEnabled(!state);
                    meashWheel.setEnabled(!state);
                    orderItem.recalcAmount();
                }
            });
        }
        //Спец.цена
        CheckBox specPriceCheckBox = (CheckBox) view.findViewById(R.id.gq_cbSpecialPrice);
        if (specPriceCheckBox != null)
        {
            // The price row is visible only while special price is on.
            specPriceCheckBox.setChecked(orderItem.mIsSpecialPrice);
            View priceFiled = getView().findViewById(R.id.gq_rlPrice);

            if(priceFiled != null)
                priceFiled.setVisibility(orderItem.mIsSpecialPrice ? View.VISIBLE : View.GONE);

            specPriceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state)
                {
                    // Turning special price off restores goods.price() as the item price and
                    // redraws the field before the flag is cleared.
                    if(!state)
                    {
                        orderItem.setPrice(goods.price());
                        updatePriceField();
                    }
                    View priceFiled = getView().findViewById(R.id.gq_rlPrice);
                    if(priceFiled != null)
                        priceFiled.setVisibility(state ? View.VISIBLE : View.GONE);

                    orderItem.mIsSpecialPrice = state;
                }
            });
        }
        //Сертификат
        CheckBox sertificatCheckBox = (CheckBox) view.findViewById(R.id.gq_cbSertificat);
        if(sertificatCheckBox != null)
        {
            // The checkbox mirrors the item's certificate flag both ways.
            sertificatCheckBox.setChecked(orderItem.isSertificateNeed());
            sertificatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    orderItem.isSertificateNeed(b);

                }
            });
        }
    }

    /**
     * Writes the item price into priceEdit, formatted for the client's agent type. It also binds
     * the focus listener that attaches priceWatcher only while the field has focus.
     */
    private void updatePriceField()
    {
        if (priceEdit != null)
        {
            priceEdit.setText(AppUtils.formatPrice(orderItem.getPrice(),
                    Order.getOrder().getClient().isForeignAgent()));
            priceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    EditText edit = priceEdit;
                    if (hasFocus)
                    {
                        edit.addTextChangedListener(priceWatcher);
                    }
                    else
                    {
                        edit.removeTextChangedListener(priceWatcher);
                    }
                }
            });
        }
    }

    /**
     * In pack mode the pack count is shown. Otherwise weight goods show the raw count, and other
     * goods show the count times the integer part of the quant, for example count 3 with quant 10
     * shows 30.
     */
    private void updateCountField()
    {
        if (orderItem != null && countEdit != null)
        {
            String count;
            if (orderItem.mIsWeightGoods)
            {
                if(orderItem.isFractional())
                    count = orderItem.inPack() ? String.format(Locale.ENGLISH, "%d", orderItem.getCountPack())
                        : String.format(Locale.ENGLISH, "%d", orderItem.getCount());
                else{
                    count = orderItem.inPack() ? String.format(Locale.ENGLISH, "%d", orderItem.getCountPack()) :
                            String.format(Locale.ENGLISH, "%d", orderItem.getCount());
                }
            }
            else
            {
                if (orderItem.inPack())
                    count = String.format(Locale.ENGLISH, "%d", orderItem.getCountPack());
                else{
                    int formatedCount = orderItem.getCount() * ((int) orderItem.getQuant());
                    count = String.format(Locale.ENGLISH, "%d", formatedCount);
                }
            }
            countEdit.setText(count);
        }
    }

    /**
     * Shows the item amount, formatted for the client's agent type.
     */
    private void updateTotalSum()
    {
        if (orderItem != null && totalSumView != null)
        {
            totalSumView.setText(
                    AppUtils.formatPrice(
                            orderItem.getAmount(),
                            Order.getOrder().getClient().isForeignAgent()));
        }
    }

    /**
     * Shows the item's total weight as a decimal.
     */
    private void updateWeight()
    {
        if (orderItem != null)
            weightView.setText(AppUtils.formatDecimal(orderItem.getTotalWeight()));
    }

    /**
     * Both buttons are handled by onClick.
     */
    private void bindButtons(View view)
    {
        View btnOK = view.findViewById(R.id.gq_btOK);
        View btnCancel = view.findViewById(R.id.gq_btCancel);

        btnOK.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.gq_btOK:
            {
                // The price is re-read from the field text because priceWatcher only runs while
                // the field has focus.
                String strPrice = priceEdit.getText().toString();
                //удаляет валюту цены
                boolean isForeignAgent = Order.getOrder().getClient().isForeignAgent();
                // Removes a trailing one-character currency sign, if the text ends with one.
                if (!strPrice.isEmpty() && !Character.isDigit(strPrice.charAt(strPrice.length() - 1)))
                    strPrice = strPrice.substring(0, strPrice.length() - 1);
                strPrice = strPrice.trim();
                // A comma is read as the decimal point. For a foreign agent the value is
                // multiplied by the pref_foreign_price preference, which defaults to "1". Example:
                // "12,50" becomes 12.5 times that factor.
                float price = (strPrice.contains(","))
                        ? AppUtils.parseFloatSafe(strPrice.replaceAll(",", ".")) * (isForeignAgent ? Float.parseFloat(AppUtils.getPrefStringOrDefault(getActivity(), R.string.pref_foreign_price, "1")) : 1)
                        : AppUtils.parseFloatSafe(strPrice)  * (isForeignAgent ? Float.parseFloat(AppUtils.getPrefStringOrDefault(getActivity(), R.string.pref_foreign_price, "1")) : 1);
                // Prices below minPrice are raised to it.
                if (price < minPrice)
                {
                    orderItem.setPrice(minPrice);
                }
                else
                {
                    orderItem.setPrice(price);
                }

                Intent intent = new Intent().putExtra("order_item", orderItem);
                // The edited item goes back to the target fragment under its request code.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            }

            // The OK case has no break, so after sending its result it also runs this case and
            // pops the back stack.
            case R.id.gq_btCancel:
            {
                getFragmentManager().popBackStack();
            }
            break;
        }
    }
}
