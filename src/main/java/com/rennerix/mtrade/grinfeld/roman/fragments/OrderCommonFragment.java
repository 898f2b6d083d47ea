/*
 * Edits the header of the current order for one client: firm, payment type, bill printing,
 * quality, ship date, delivery flags, money to collect and a note. The widgets and the shared
 * order from Order.getOrder() are kept in step by loadOrder. loadOrder(false) pushes order fields
 * into the widgets, loadOrder(true) pulls widget state back, and several checkbox listeners write
 * into the order at once. sourceMode is set from the target request code (15 gives 22, anything
 * else 21). It decides whether the payment type is re-derived from the firm and which action the
 * goods screen gets on OK. Ship dates arrive through EventBus while resumed, and a broadcast
 * receiver reloads the form when the data update service reports completion.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.holders.DateChangedEvent;
import com.rennerix.mtrade.grinfeld.roman.interfaces.ActivityHost;
import com.rennerix.mtrade.grinfeld.roman.components.ScheduleRoutes;
import com.rennerix.mtrade.grinfeld.roman.components.DatePickerFragment;
import com.rennerix.mtrade.grinfeld.roman.entity.Client;
import com.rennerix.mtrade.grinfeld.roman.entity.Firm;
import com.rennerix.mtrade.grinfeld.roman.entity.Order;
import com.rennerix.mtrade.grinfeld.roman.entity.ShippingPlan;
import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.services.UpdateDataIntentService;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements View.OnClickListener so one switch in onClick serves the date, payment, quality, OK,
 * cancel, claim and advantage widgets.
 */
public class OrderCommonFragment extends Fragment implements View.OnClickListener {

    /**
     * 0 until onCreateView picks a mode. 21 makes loadOrder re-derive the payment type from the
     * firm and makes OK save an unconfirmed order. 22 keeps the stored payment type and the
     * order's firm.
     */
    private byte sourceMode = 0;
    /**
     * Stays 0 unless onActivityResult sees request code 23. In mode 22 a value of 0 opens the
     * goods screen with the edit action, and any other value uses the new-order action.
     */
    private byte lastRequestCode = 0;

    private TextView nameView;
    private TextView mercuryView;
    private Spinner firmSpinner;
    private TextView okView;
    private TextView cancelView;
    private TextView addressView;
    Button dateButton;
    private RadioButton cashRadio;
    private RadioButton cashlessRadio;
    private RadioButton qualityNormRadio;
    private RadioButton qualityNonLiquidRadio;
    private CheckBox warrantyCheck;
    private CheckBox sertificateCheck;
    private CheckBox selfDeliveryCheck;
    private CheckBox dontShipCheck;
    private CheckBox getMoneyCheck;
    private CheckBox degustationCheck;
    private ImageButton advantageButton;

    private CheckBox printBillCheck;
    EditText noteEdit;
    private EditText sumEdit;
    private ImageButton claimButton;

    /**
     * Read from the fragment arguments in onCreateView and used unchecked for the name, address,
     * firm sign lookup and claim link.
     */
    private Client client;
    private Order order;
    /**
     * Null until registerUpdateReceiver runs. The null check in onCreateView stops a second
     * registration when the view is rebuilt, and onDestroy uses it to unregister.
     */
    BroadcastReceiver updateReceiver;

    /**
     * Cached in onCreateView and used as the context for dialogs, toasts, the receiver and the
     * update service.
     */
    private Activity activity;

    /**
     * Runs after the firm setup and before the first loadOrder(false). Because of that order, the
     * setChecked calls in loadOrder also reach these listeners whenever they change a box's state.
     */
    private void setupListeners() {
        cashRadio.setOnClickListener(this);
        cashlessRadio.setOnClickListener(this);
        okView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        dateButton.setOnClickListener(this);
        qualityNormRadio.setOnClickListener(this);
        qualityNonLiquidRadio.setOnClickListener(this);
        claimButton.setOnClickListener(this);
        advantageButton.setOnClickListener(this);
        // Checking writes visit type 3. Unchecking writes 0, whatever visit type the order held
        // before.
        dontShipCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Order order = Order.getOrder();
                if (order != null)
                    order.mTypeVisit = (byte) (isChecked ? 3 : 0);
            }
        });

        // Only toggles the flag and the sum field's visibility; the sum itself is parsed and
        // checked only when OK is pressed.
        getMoneyCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Order order1 = Order.getOrder();
            if (order1 != null)
                order1.mTakeMoney = isChecked;

            if (sumEdit != null) {
                sumEdit.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        // Sets the order-level flag and copies it to every item through
        // setSertificateSignForAllItems.
        sertificateCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Order order12 = Order.getOrder();
            if (order12 != null) {
                order12.mSertificates = isChecked;
                order12.setSertificateSignForAllItems(isChecked);
            }
        });

        degustationCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Order order13 = Order.getOrder();
            if(order13 != null) {
                order13.isDegustation = isChecked ? (byte) 1 : 0;
            }
        });

    }

    /**
     * Stores the client as a Parcelable under "client_key", which onCreateView reads back. A
     * fragment built without these arguments has a null Bundle there.
     */
    public static OrderCommonFragment newInstance(Client client) {

        Bundle args = new Bundle();
        args.putParcelable("client_key", client);
        OrderCommonFragment fragment = new OrderCommonFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Removes every menu item, so no options entries show while this fragment has its options menu
     * enabled.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((ActivityHost) getActivity()).updateTitle(null);
        setHasOptionsMenu(true);
        activity = getActivity();

        View view = inflater.inflate(R.layout.fragment_order_common, container, false);

        nameView = (TextView) view.findViewById(R.id.oc_lbName);
        firmSpinner = (Spinner) view.findViewById(R.id.oc_listFirms);
        addressView = (TextView) view.findViewById(R.id.oc_lbAddress);
        mercuryView = (TextView) view.findViewById(R.id.tv_reg_mercury);

        qualityNormRadio = (RadioButton) view.findViewById(R.id.oc_radioQualityNorm);
        qualityNonLiquidRadio = (RadioButton) view.findViewById(R.id.oc_radioQualityNonLiquid);
        dateButton = (Button) view.findViewById(R.id.btn_get_date);
        cashRadio = (RadioButton) view.findViewById(R.id.oc_radioNal);
        cashlessRadio = (RadioButton) view.findViewById(R.id.oc_radioBeznal);
        warrantyCheck = (CheckBox) view.findViewById(R.id.oc_checkWarrant);
        advantageButton = (ImageButton) view.findViewById(R.id.oc_btAdvantage);
        claimButton = (ImageButton) view.findViewById(R.id.oc_btClaim);
        sertificateCheck = (CheckBox) view.findViewById(R.id.oc_checkSertificate);
        selfDeliveryCheck = (CheckBox) view.findViewById(R.id.oc_checkSelfDelivery);
        dontShipCheck = (CheckBox) view.findViewById(R.id.oc_checkDontShip);
        getMoneyCheck = (CheckBox) view.findViewById(R.id.oc_checkGetMoney);
        degustationCheck = (CheckBox) view.findViewById(R.id.cb_degustation);
        printBillCheck = (CheckBox) view.findViewById(R.id.oc_checkPrintBill);
        noteEdit = (EditText) view.findViewById(R.id.oc_tbNote);
        sumEdit = (EditText) view.findViewById(R.id.oc_etSumToGet);
        okView = (TextView) view.findViewById(R.id.oc_btOk);
        cancelView = (TextView) view.findViewById(R.id.oc_btCancel);

        final View listClickView = view.findViewById(R.id.routes_list_click_view);
        listClickView.setOnClickListener(v -> showTransportRoutes());

        // Registers at most once per fragment instance, even when the view is recreated from the
        // back stack.
        if (updateReceiver == null)
            registerUpdateReceiver();

        // Chosen only while still 0, so mode 22 set by onActivityResult(23) survives a rebuilt
        // view.
        if (sourceMode == 0) {
            if (getTargetRequestCode() == 15)
                sourceMode = 22;
            else
                sourceMode = 21;
        }

        final Bundle arguments = getArguments();
        client = arguments.getParcelable("client_key");

        // The mercury label is shown only for a client that is not registered there.
        if (client != null) {

            if(client.isRegMercury()) {
                mercuryView.setVisibility(View.GONE);
            } else {
                mercuryView.setVisibility(View.VISIBLE);
            }

        }

        order = Order.getOrder();
        // The firm list needs the order, its client and that client's current-firm map. Without
        // any of them, firmFK and the spinner are left as they are.
        if (order != null && order.getClient() != null && order.getClient().currentFirm() != null) {
            ArrayList<Firm> firms = new ArrayList<>();
            int j = 0, selIndex = -1;

            // selIndex counts only entries whose Firm loaded, matching the firms list. An
            // unparseable key leaves firmCode at -1, and selIndex stays -1 when no key matches the
            // order's firm.
            for (Map.Entry<String, String> entry : order.getClient().currentFirm().entrySet()) {
                java.lang.String k = entry.getKey();
                short firmCode = -1;

                try {
                    firmCode = Short.parseShort(k);
                } catch (Exception ignored) {

                }
                final Firm firm = Firm.load(activity, firmCode);

                if (firm != null) {
                    firms.add(firm);

                    if (order.firmFK() == firmCode)
                        selIndex = j;

                    j++;
                }
            }

            // With two or more loaded firms the spinner is shown. With exactly one, its code is
            // written silently, and with none firmFK is left unchanged.
            if (firms.size() > 1) {
                firmSpinner.setVisibility(View.VISIBLE);
                ArrayAdapter<Firm> spinnerArrayAdapter =
                        new ArrayAdapter<>(activity,
                                android.R.layout.simple_spinner_item, firms);

                spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_view);
                firmSpinner.setAdapter(spinnerArrayAdapter);
                firmSpinner.setTag(firms);

                try {
                    // Mode 22 keeps the order's firm by selecting selIndex. Mode 21 forces the
                    // first firm. When selIndex stays -1, firms.get throws and the catch leaves
                    // firmFK as it was.
                    if (sourceMode == 22) {
                        if (firms.size() > 0)
                            firmSpinner.setSelection(selIndex);
                        order.firmFK(firms.get(selIndex).getCode());
                    } else {
                        if (firms.size() > 0) {
                            short code = firms.get(0).getCode();
                            order.firmFK(code);
                        }
                    }

                } catch (IndexOutOfBoundsException ignored) {
                }

                // Attached after the initial selection. Each change first writes the form into the
                // order, so unsaved edits survive, then reloads it, which in mode 21 re-derives
                // the payment type for the new firm.
                firmSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            // The adapter was built from Firm objects, so the item at any position
                            // casts to Firm.
                            Object sel = parent.getAdapter().getItem(position);
                            Firm selFirm = (Firm) sel;
                            Order.getOrder().firmFK(selFirm.getCode());
                            loadOrder(true);
                            loadOrder(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            } else {
                if (firms.size() > 0)
                    order.firmFK(firms.get(0).getCode());
            }
        }

        setupListeners();

        // Uses the order's ship date, or tomorrow when it has none. GregorianCalendar.add rolls
        // over month ends, so the 31st of a month becomes the 1st of the next. The default is only
        // shown on the button and is not stored in the order.
        Date d = null;
        if (order != null)
            d = order.getDateShip();

        String date;
        if (d != null) {
            date = TimeFormatter.ruDateFormat.format(d);
        } else {
            GregorianCalendar gr = new GregorianCalendar();
            gr.add(Calendar.DAY_OF_MONTH, 1);
            date = TimeFormatter.ruDateFormat.format(gr.getTime());
        }
        setDateText(date);

        // loadOrder(false) runs last so the widgets reflect the order after the firm choice above.
        nameView.setText(client.mName);
        addressView.setText(client.mPostAddress);
        loadOrder(false);

        return view;
    }

    /**
     * Fills the route rows of the transport dialog from the order client's shipping plans.
     * descriptionWidth is a sixth of the screen width plus 12: for a screen 1080 px wide, 180 + 12
     * = 192 px.
     */
    private void showRoutes(Dialog dialog) {
        if (Order.getOrder() != null && Order.getOrder().getClient() != null) {
            final Client client = Order.getOrder().getClient();
            final Display display = activity.getWindowManager().getDefaultDisplay();
            final DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            int
                descriptionWidth = metrics.widthPixels / 6;
            descriptionWidth += 12;

            ScheduleRoutes routes;
            // The dummy row gets an empty description and an all-zero seven-character route.
            routes = (ScheduleRoutes) dialog.findViewById(R.id.oc_srDummy);
            if (routes != null) {
                routes.setShowText(true);
                routes.setDescriptionText("");
                routes.setDescriptionWidth(descriptionWidth);
                routes.setRoute("0000000");
            }

            final ArrayList<ShippingPlan> list = client.mShippingPlan;
            if (list != null) {
                for (ShippingPlan plan : list) {
                    routes = null;
                    // Plan codes 1 to 4 each map to one row. Any other code leaves routes null,
                    // and fillRouteDescription then skips the plan.
                    switch (plan.mCode) {
                        case 1:
                            routes = (ScheduleRoutes) dialog.findViewById(R.id.oc_srCommon);
                            break;
                        case 2:
                            routes = (ScheduleRoutes) dialog.findViewById(R.id.oc_srFast);
                            break;
                        case 3:
                            routes = (ScheduleRoutes) dialog.findViewById(R.id.oc_srFreeze);
                            break;
                        case 4:
                            routes = (ScheduleRoutes) dialog.findViewById(R.id.oc_srMars);
                            break;
                    }
                    fillRouteDescription(plan, routes, descriptionWidth);
                }
            }
        }
    }

    /**
     * Shows a title-less dialog with a static layout whose only wired button dismisses it.
     */
    private void showAdvantageDialog() {
        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_advantage_order_common);
        Button cancelButton = (Button) d.findViewById(R.id.cancel_dialog);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_get_date:
                if (Order.getOrder() == null)
                    break;
                showDatePicker(v, Order.getOrder().getDateShip());
                break;
            case R.id.oc_btAdvantage:
                showAdvantageDialog();
                break;

            // Cash re-enables the print-bill box but leaves its checked state as it was.
            case R.id.oc_radioNal:
                printBillCheck.setEnabled(true);
                break;

            // Cashless forces bill printing on and locks the box, the same as loadOrder(false)
            // does for payment type 2.
            case R.id.oc_radioBeznal:
                printBillCheck.setChecked(true);
                printBillCheck.setEnabled(false);
                break;

            // The change applies directly when the quality is already normal or the order has no
            // items. Otherwise the confirmation dialog decides, and its yes button clears the
            // items.
            case R.id.oc_radioQualityNorm:
                if (Order.getOrder() == null)
                    break;
                if (Order.getOrder().quality() == Order.QUALITY_NORMAL || Order.getOrder().getItemsCount() == 0) {
                    Order.getOrder().quality(Order.QUALITY_NORMAL);
                } else {
                    final Dialog d = createQualityDialog();
                    d.show();
                }
                break;
            case R.id.oc_radioQualityNonLiquid:
                if (Order.getOrder() == null)
                    break;
                if (Order.getOrder().quality() == Order.QUALITY_NON_LIQUID || Order.getOrder().getItemsCount() == 0) {
                    Order.getOrder().quality(Order.QUALITY_NON_LIQUID);
                } else {
                    final Dialog d2 = createQualityDialog();
                    d2.show();
                }
                break;
            // Creates an order for this client if none exists yet. It then checks the sum, saves
            // the form into the order, checks the ship date and opens the goods screen.
            case R.id.oc_btOk:
                if (Order.getOrder() == null) {
                    Order.newOrder(AppConfig.getInstance(activity).getManagerCode());
                    Order.getOrder().setClient(client);
                }

                Order.getOrder().quality();

                // When money is to be collected, a parsed sum of 0 or less focuses the field,
                // shows a toast and aborts. When not, the stored sum is reset to 0.
                if(getMoneyCheck != null && sumEdit != null) {
                    float parsedSum = 0.0f;
                    if (getMoneyCheck.isChecked()) {

                        if ((parsedSum = AppUtils.parseFloatSafe(sumEdit.getText().toString())) <= 0.0f) {
                            sumEdit.requestFocus();
                            AppUtils.showToast(activity, getString(R.string.mes_input_sum));
                            return;
                        } else {
                            Order.getOrder().sumToGet(parsedSum);
                        }

                    } else {
                        Order.getOrder().sumToGet(parsedSum);
                    }
                }

                // Saves the form before the date checks, so the edits stay in the order even when
                // the date is rejected.
                loadOrder(true);
                final Date shipDate = Order.getOrder().getDateShip();
                if (shipDate == null) {
                    AppUtils.showToast(activity, "Проверьте дату поставки");
                    break;
                }
                // The ship date is moved to 23:59 of its own day before comparing with now. A date
                // of today therefore passes until the end of the day, and yesterday fails.
                final Calendar cal = Calendar.getInstance();
                cal.setTime(shipDate);
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                if (cal.before(Calendar.getInstance())) {
                    AppUtils.showToast(activity, "Проверьте дату поставки");
                    break;
                }

                // Mode 21 first saves the order as unconfirmed. In mode 22 the action depends on
                // whether request code 23 was ever seen.
                if (sourceMode == 21) {
                    Order.saveUnconfirmedOrder(activity);
                    openFragment(getString(R.string.intent_new_order_goods));
                } else if (lastRequestCode == 0) {
                    openFragment(getString(R.string.intent_edit_order_goods));
                } else {
                    openFragment(getString(R.string.intent_new_order_goods));
                }
                break;
            case R.id.oc_btCancel:
                getFragmentManager().popBackStack();
                break;
            case R.id.oc_btClaim:
                try {
                    // The claim link needs a non-empty nomenclature code from default preferences
                    // and a non-empty manager code. It is built from those two and the client
                    // code, then opened with ACTION_VIEW. Any exception is shown as a toast.
                    final String code = PreferenceManager.getDefaultSharedPreferences(activity).getString(getString(R.string.pref_code_nomenclature), "");
                    String managerCode = null;
                    if(this.activity != null) {
                        AppConfig config = AppConfig.getInstance(this.activity.getApplicationContext());
                        if(config != null)
                            managerCode = config.getManagerCode();
                    }

                    if (code != null && !code.isEmpty() && managerCode != null && !managerCode.isEmpty()) {
                        final String url = String.format("http://clients.example/m/new.php?n=%s&k=%s&c=%s", code, client.getCode(), managerCode);
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } else {
                        AppUtils.showToast(activity, "Недостаточно параметров для претензии");
                    }
                } catch (Exception e) {
                    AppUtils.showToast(activity, e.toString());
                }
                break;
        }
    }

    /**
     * Replaces the main content with OrderGoodsFragment and passes the action string under
     * "actions". This fragment is set as its target with request code 10, which onActivityResult
     * handles. The back stack entry lets the goods screen return here.
     */
    private void openFragment(String actions) {
        final Fragment orderGoodsFragment = new OrderGoodsFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("actions", actions);
        orderGoodsFragment.setArguments(bundle);
        orderGoodsFragment.setTargetFragment(this, 10);
        getFragmentManager().beginTransaction()
                .replace(R.id.contentMain, orderGoodsFragment, "#OGFragment")
                .addToBackStack(null)
                .commit();
    }

    /**
     * The chosen date comes back as a DateChangedEvent to onDateChanged, not through a return
     * value.
     */
    private void showDatePicker(View view, Date date) {
        new DatePickerFragment(view, date).show(getFragmentManager(), "datePicker");
    }


    /**
     * A null row is ignored. An unknown plan code still sets width and route, with an empty
     * description.
     */
    private void fillRouteDescription(ShippingPlan plan, ScheduleRoutes routes, int descriptionWidth) {
        if (routes != null) {
            String description = "";
            switch (plan.mCode) {
                case 4:
                    description = ShippingPlan.ROUTE_MARS;
                    break;
                case 3:
                    description = ShippingPlan.ROUTE_FREEZE;
                    break;
                case 2:
                    description = ShippingPlan.ROUTE_PERISHABLE;
                    break;
                case 1:
                    description = ShippingPlan.ROUTE_COMMON;
                    break;
            }
            routes.setDescriptionText(description);
            routes.setDescriptionWidth(descriptionWidth);
            routes.setRoute(plan.mPlan);
        }
    }

    /**
     * Converts between widgets and order fields. mTypeMoney is 1 for cash and 2 for cashless,
     * mPrintBill is 1 for yes and 2 for no, and isDegustation is 1 or 0. Any exception is shown as
     * a toast instead of thrown.
     */
    private void loadOrder(boolean toOrder) {
        final Order order = Order.getOrder();
        if (order == null)
            return;

        try {
            if (toOrder) {
                order.mTypeMoney = (byte) (cashRadio.isChecked() ? 1 : 2);
                order.mPrintBill = (byte) (printBillCheck.isChecked() ? 1 : 2);
                order.isDegustation = degustationCheck.isChecked() ? (byte) 1:0;
                order.mWarranty = warrantyCheck.isChecked();
                order.selfDelivery(selfDeliveryCheck.isChecked());
                order.mNote = AppUtils.sanitize(noteEdit.getText().toString());
            } else {
                // The button text changes only when the order has a date, so the default set in
                // onCreateView stays otherwise.
                if (order.getDateShip() != null) {
                    String date = TimeFormatter.ruDateFormat.format(order.getDateShip());

                    setDateText(date);
                }
                final RadioButton qualityRadio = (order.quality() == Order.QUALITY_NORMAL)
                        ? qualityNormRadio
                        : qualityNonLiquidRadio;
                qualityRadio.setChecked(true);

                // The sign key is "0" followed by the firm code, so firm 5 looks up "05".
                // Short.parseShort in onCreateView reads that key back as 5. In mode 21 a
                // non-empty sign decides cashless by equality with the one-letter code. A missing
                // or empty sign falls back to the client's mTypeDoc: 1 gives mTypeMoney 2.
                String signFirm = client.currentFirm().get("0" + order.mFirmFK);
                if (sourceMode == 21) {
                    boolean cashless = (signFirm != null && !signFirm.equals("") ?
                            signFirm.equals("П") : client.mTypeDoc == 1);
                    order.mTypeMoney = (byte) (cashless ? 2 : 1);
                }

                if (order.mTypeMoney == 2) {
                    printBillCheck.setChecked(true);
                    printBillCheck.setEnabled(false);
                    cashlessRadio.setChecked(true);
                } else {
                    cashlessRadio.setChecked(false);
                    cashRadio.setChecked(true);
                    printBillCheck.setEnabled(true);
                    // Checked unless mPrintBill is 2, so an unset 0 shows as checked.
                    printBillCheck.setChecked(
                            (order.mPrintBill == (byte) 2)
                                    ? false
                                    : true);
                }
                degustationCheck.setChecked(order.isDegustation == (byte) 1);
                warrantyCheck.setChecked(order.mWarranty);
                // Recomputes the certificate flag from the items before the box reads it.
                order.checkAllItemsHaveSertificatesChecked();
                sertificateCheck.setChecked(order.mSertificates);
                selfDeliveryCheck.setChecked(order.selfDelivery());
                dontShipCheck.setChecked(order.mTypeVisit == (byte) 3);
                getMoneyCheck.setChecked(order.mTakeMoney);
                sumEdit.setVisibility(order.mTakeMoney ? View.VISIBLE : View.GONE);
                // Float.toString shows the sum with a decimal point, so 0 appears as "0.0".
                sumEdit.setText(Float.toString(order.sumToGet()));
                noteEdit.setText(order.mNote);

            }
        } catch (Exception ex) {
            AppUtils.showToast(activity, ex.toString());
        }
    }

    /**
     * The dialog cannot be cancelled by back or outside taps, so one of its two buttons must be
     * pressed.
     */
    protected Dialog createQualityDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.cap_confirm));
        builder.setMessage(getString(R.string.mes_confirm_change_quality));
        builder.setIcon(R.mipmap.main_icon);
        builder.setPositiveButton(getString(android.R.string.yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Order order = Order.getOrder();
                        if (order != null) {
                            // Yes empties the order and then flips its quality to the other value.
                            order.clear();
                            order.quality((order.quality() == Order.QUALITY_NORMAL)
                                    ? Order.QUALITY_NON_LIQUID
                                    : Order.QUALITY_NORMAL);
                        }
                    }
                });
        builder.setNegativeButton(getString(android.R.string.no),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Order order = Order.getOrder();
                        // No re-checks the radio that matches the unchanged quality, undoing the
                        // click that opened the dialog.
                        if (order.quality() == Order.QUALITY_NORMAL
                                && qualityNormRadio != null) {//switch norm
                            qualityNormRadio.setChecked(true);
                        } else if (order.quality() == Order.QUALITY_NON_LIQUID
                                && qualityNonLiquidRadio != null) {//switch non liquid
                            qualityNonLiquidRadio.setChecked(true);
                        }
                        dialog.cancel();
                    }
                });
        builder.setCancelable(false);
        return builder.create();
    }

    public void setDateText(String date) {
        // Every date shown on the button goes through this prefix, from onCreateView, loadOrder
        // and onDateChanged.
        dateButton.setText("Дата поставки: " + date);
    }

    void registerUpdateReceiver() {

        // Broadcasts without a TaskStatus extra read as 0 and are ignored.
        updateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                byte taskStatus = intent.getByteExtra(
                        "TaskStatus",
                        (byte) 0);
                // 127: all update tasks finished
                if (taskStatus == 127) {
                    loadOrder(false);
                }
            }
        };

        final IntentFilter intentFilter =
                new IntentFilter("com.example.mtrade.updatedata");

        // Registered on the activity, so it lives until onDestroy unregisters it, not just while
        // the view exists.
        activity.registerReceiver(updateReceiver, intentFilter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10 is the goods screen. With RESULT_OK the form is saved, the result is
        // passed on to this fragment's own target, and the back stack is popped. Other codes and
        // results do nothing.
        switch (requestCode) {
            case 10:
                if (resultCode == Activity.RESULT_OK) {
                    loadOrder(true);
                    getTargetFragment().onActivityResult(requestCode, resultCode, data);
                    getFragmentManager().popBackStack();
                }
                break;

            // Switches to mode 22, records the code and starts the update service, whose
            // completion broadcast reloads the form through updateReceiver.
            case 23:
                sourceMode = 22;
                lastRequestCode = (byte) requestCode;
                final Intent intent = new Intent(activity, UpdateDataIntentService.class);
                activity.startService(intent);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDateChanged(DateChangedEvent dateChangedEvent) {
        // Calendar months are zero-based, so the text adds 1: month 2, day 7 shows as 07.03.
        // followed by the year. HOUR is the 12-hour field and seconds are kept from now.
        final int year = dateChangedEvent.getYear(),  //year without decrement
                monthOfYear = dateChangedEvent.getMonthOfYear(),
                dayOfMonth = dateChangedEvent.getDayOfMonth();
        final Calendar cal = Calendar.getInstance();

        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, monthOfYear);
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        // Called only while resumed, since EventBus registration is tied to onResume and onPause.
        Order.getOrder().setDateShip(cal.getTime());
        final String dateString = String.format(Locale.ENGLISH, "%02d.%02d.%d", dayOfMonth, monthOfYear + 1, year);
        setDateText(dateString);
    }

    /**
     * Pairs with the registration in onCreateView. The check skips instances where no receiver was
     * ever created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (updateReceiver != null) {
            activity.unregisterReceiver(updateReceiver);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppUtils.hideKeyboard(activity);
    }

    /**
     * Unregistering here means date events fired while paused are not delivered to this fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        EventBus.getDefault().register(this);
        super.onResume();
    }

    /**
     * The dialog cannot be cancelled, so only its dismiss button closes it. showRoutes must fill
     * the rows before show is called.
     */
    public void showTransportRoutes() {
        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setContentView(R.layout.dialog_transport_routes);
        showRoutes(d);
        final Button dismissButton = (Button) d.findViewById(R.id.oc_btDialogDismiss);
        dismissButton.setOnClickListener(view -> d.dismiss());
        d.show();
    }

}
