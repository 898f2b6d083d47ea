/*
 * Edits the header of a return document held in the shared Returns.getReturn() instance: client,
 * firm, dates, payment type, act type, invoice, note and pickup. exchangeData(false) fills the
 * widgets from the return, and exchangeData(true) writes them back when OK is pressed, before
 * ReturnGoodsFragment opens. Mode 22 (edit) is chosen when the target request code is 16,
 * otherwise mode 21 (new). In onCreateView, resolveMode must run before setupFirmSpinner and
 * exchangeData, since both branch on mode. Picked dates arrive as EventBus DateChangedEvent, which
 * is received only between onResume and onPause.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.components.DatePickerFragment;
import com.rennerix.mtrade.grinfeld.roman.entity.Client;
import com.rennerix.mtrade.grinfeld.roman.entity.Firm;
import com.rennerix.mtrade.grinfeld.roman.entity.Returns;
import com.rennerix.mtrade.grinfeld.roman.holders.DateChangedEvent;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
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

public class ReturnCommonFragment extends Fragment implements View.OnClickListener {
  /*
  mode: 21 - Новый возврат, 22 - Редактирование возврата
  */
  byte mode = 21; // Новый возврат по умолчанию
  /**
   * Host activity, captured in onCreateView; used for loading firms, toasts, hiding the keyboard
   * and the action bar.
   */
  private Activity activity;
  /**
   * Assigned in setupFirmSpinner from Returns.getReturn(); exchangeData(false) reads its firmFK.
   */
  Returns currentReturn;
  TextView nameLabel,
      addressLabel;
  EditText docNumField,
        invoiceField,
        noteField;
  Button docDateButton,
      shipDateButton;
  RadioButton cashRadio,
      cashlessRadio,
      returnActRadio,
      lossActRadio,
      repaymentRadio;
  CheckBox pickupCheck;

  private void resolveMode() {
    // Request code 16 means edit (22); any other code means a new return (21).
    mode = getTargetRequestCode() == 16 ? (byte) 22 : (byte) 21;
  }

  private void setClickListener(View bt) {
    // Skips ids missing from the inflated layout instead of failing.
    if (bt != null) bt.setOnClickListener(this);
  }

  private void setupButtons(View view) {
    // Кнопки внизу фрагмента
    setClickListener(view.findViewById(R.id.rc_btCancel));
    setClickListener(view.findViewById(R.id.rc_btOk));
    // Кнопки с датами
    setClickListener(view.findViewById(R.id.rc_btDateDoc));
    setClickListener(view.findViewById(R.id.rc_btShipDate));
  }

  private void setupFirmSpinner(View view) {
    Spinner listFirm = (Spinner) view.findViewById(R.id.rc_listFirms);
    if (listFirm != null) {
      currentReturn = Returns.getReturn();
      if (currentReturn != null) {
        if (currentReturn.getClient() != null) {
          if (currentReturn.getClient().currentFirm() != null) {
            // The spinner is shown and wired only when the client has more than one firm entry;
            // otherwise firmFK is left as it is.
            if (currentReturn.getClient().currentFirm().size() > 1) {
              listFirm.setVisibility(View.VISIBLE);

              ArrayList<Firm> firms = new ArrayList<>();
              int currPos = -1; //индекс текущей организации

              for (Map.Entry<String, String> entry : currentReturn.getClient().currentFirm().entrySet()) {

                // A key that does not parse leaves code -1, and a null result from Firm.load keeps
                // that entry out of the list.
                short code = -1;
                try {
                  code = Short.parseShort(entry.getKey());
                } catch (Exception e) {
                }
                Firm tmpFirm = Firm.load(activity, code);
                if (tmpFirm != null) {
                  firms.add(tmpFirm);
                }

              }

              ArrayAdapter<Firm> adapterFirms = new ArrayAdapter<Firm>(activity,
                  R.layout.spinner_item, firms);
              adapterFirms.setDropDownViewResource(R.layout.spinner_dropdown_view);

              listFirm.setAdapter(adapterFirms);

              if (mode == 22) {
                // возврат редактируем в списке
                // Ищем текущую орг., если не нашли - берётся последняя в списке
                for (int i = 0; i < firms.size(); i++) {
                  currPos = i;
                  if (firms.get(i).getCode() == currentReturn.firmFK()) {
                    break;
                  }
                }
                if (currPos > -1) {
                  listFirm.setSelection(currPos);
                }

                if (firms.size() > 0) {
                  // Writes the code back so firmFK always names a firm that is in the list, even
                  // when no match was found.
                  currentReturn.firmFK(firms.get(currPos).getCode());
                }
              } else {
                // Новый возврат - текущая орг. первая в списке
                if (firms.size() > 0) {
                  // A new return starts on the first listed firm.
                  currentReturn.firmFK(firms.get(0).getCode());
                }
              }


              listFirm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int pos, long id) {
                  try {
                    Firm firm = (Firm) parent.getAdapter().getItem(pos);
                    short firmCode = firm.getCode();
                    Returns.getReturn().firmFK(firmCode);
                    // For a new return the payment type follows the newly chosen firm.
                    if (mode == 21) {
                      Client cli = Returns.getReturn().getClient();
                      // The firm map is keyed by "0" plus the code (code 5 looks up "05"); edit
                      // mode keeps the stored payment type.
                      paymentRadio(cli.currentFirm().get("0" + firmCode), cli).setChecked(true);
                    }
                  } catch (Exception e) {
                    // Any failure here, such as a missing client or firm entry, is only logged and
                    // the selection stays applied.
                    AppUtils.logError("#ReturnCommonFragment", e.toString());
                  }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
              });
            }
          }
        }
      }
    }
  }

  private void showDatePicker(View v, Date date) {
    new DatePickerFragment(v, date).show(getFragmentManager(), "datePicker");
  }

  /**
   * The payment type of a new return: the client's sign for the firm when there is one ("П" is
   * cashless), else the client's mTypeDoc.
   */
  private RadioButton paymentRadio(String typePayment, Client cli) {
    // A non-empty value gives cashless for "П" and cash for anything else; null or empty falls
    // back to mTypeDoc.
    if (typePayment != null && !typePayment.equals("")) {
      return typePayment.equals("П") ? cashlessRadio : cashRadio;
    }
    // 1 - безнал, иначе нал
    return cli.mTypeDoc == 1 ? cashlessRadio : cashRadio;
  }

  /**
   * true copies widgets into the return; false copies the return into the widgets. Any exception
   * is shown as a toast rather than thrown.
   */
  private void exchangeData(boolean directionIsOut) {
    Returns current = Returns.getReturn();
    if (current == null) return;
    try {
      if (directionIsOut) {
        current.mDocNum = AppUtils.sanitize(docNumField.getText().toString());
        current.setInvoice(AppUtils.sanitize(invoiceField.getText().toString()));
        // Cash is stored as 2 and everything else as 1; the reverse mapping below turns any value
        // other than 2 into cashless.
        current.mTypeMoney = (byte) (cashRadio.isChecked() ? 2 : 1);
        // Act type codes: 0 return, 1 loss, 2 repayment, matching the mapping used when filling.
        if (returnActRadio.isChecked()) current.mTypeAct = 0;
        else if (lossActRadio.isChecked()) current.mTypeAct = 1;
        else current.mTypeAct = 2; // Оплата долга
        current.mNote = AppUtils.sanitize(noteField.getText().toString());
        // The pickup checkbox is optional in the layout, so it is read and filled only when
        // present.
        if(pickupCheck != null) current.setPickup(pickupCheck.isChecked());
      } else {
        // This runs on every view creation, so a new return's document date is reset to the
        // current time each time the view is built.
        if (mode == 21) {
          // Дата документа - текущая
          current.mDocDate.setTime(Calendar.getInstance().getTimeInMillis());
        }

        RadioButton rb;
        Client cli = current.getClient();
        if (cli != null) {
          nameLabel.setText(cli.mNameFull);
          addressLabel.setText(cli.mPostAddress);
          // Same "0"-prefixed key as the spinner listener, looked up for the currently chosen
          // firm.
          String typePayment = cli.currentFirm().get("0" + currentReturn.firmFK());

          if (mode == 21) {
            rb = paymentRadio(typePayment, cli);
          } else {
            rb = current.mTypeMoney == 2 ? cashRadio : cashlessRadio;
          }
          rb.setChecked(true);
        }
        docNumField.setText(current.mDocNum);

        // Values other than 0 and 1 select the repayment button.
        if (current.mTypeAct == 0) rb = returnActRadio;
        else if (current.mTypeAct == 1) rb = lossActRadio;
        else rb = repaymentRadio; // Оплата долга
        rb.setChecked(true);

        // Дата документа
        docDateButton.setText(getString(R.string.lb_client_doc_num) + ":" +
            TimeFormatter.ruDateFormat.format(current.mDocDate));

        // Дата возврата
        shipDateButton.setText(getString(R.string.lb_return_date) + ":" +
            TimeFormatter.ruDateFormat.format(current.getDateGoodsBack()));

        // Накладная
        invoiceField.setText(current.getInvoice());

        // Примечание
        noteField.setText(current.mNote);

        if(pickupCheck != null) pickupCheck.setChecked(current.getPickup());
      }
    } catch (Exception ex) {
      AppUtils.showToast(activity, ex.getMessage());
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 11 is the code given to ReturnGoodsFragment; on success the result goes on to this
    // fragment's own target, and this fragment pops itself.
    if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
      getTargetFragment().onActivityResult(requestCode, resultCode, data);
      getFragmentManager().popBackStack();
    }
  }

  @Override
  public void onClick(View v) {
    Date date;
    // Date buttons break out to open the picker; OK and Cancel return before reaching it.
    switch (v.getId()) {
      // Кнопки с датами
      case R.id.rc_btDateDoc:
        date = Returns.getReturn().mDocDate;
        break;
      case R.id.rc_btShipDate:
        date = Returns.getReturn().getDateGoodsBack();
        break;
      // Кнопки внизу фрагмента
      case R.id.rc_btOk:
        // The widgets are written to the shared return first, so ReturnGoodsFragment sees the
        // edited header.
        exchangeData(true);
        AppUtils.logInfo("#ReturnCommonFragment", String.valueOf(Returns.getReturn().mTypeMoney));
        Bundle args = new Bundle();
        args.putString("return_mode", getString(mode == 21 ? R.string.intent_new_return_goods :
            R.string.intent_edit_return_goods));
        ReturnGoodsFragment nextFrag = new ReturnGoodsFragment();
        // Targeting this fragment with code 11 routes the goods screen's result back to
        // onActivityResult.
        nextFrag.setTargetFragment(this, 11);
        nextFrag.setArguments(args);
        // Открываем фрагмент содержимого возвратов
        getFragmentManager()
            .beginTransaction()
            .replace(R.id.contentMain, nextFrag, "#ReturnGoodsFragment")
            .addToBackStack(null)
            .commit();
        return;
      case R.id.rc_btCancel:
        // After popping, control falls into default, which returns without opening a picker.
        getFragmentManager().popBackStack();
      default:
        return;
    }

    showDatePicker(v, date);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    menu.clear();
    super.onCreateOptionsMenu(menu, inflater);
  }

  //В этом методе производится инициализация компонентов
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_return_common, container, false);

    // Required for onCreateOptionsMenu to be called, and that method clears the menu.
    setHasOptionsMenu(true);

    activity = getActivity();
    nameLabel = (TextView) view.findViewById(R.id.rc_lbName);
    addressLabel = (TextView) view.findViewById(R.id.rc_lbAddress);
    docNumField = (EditText) view.findViewById(R.id.rc_etDocNum);
    invoiceField = (EditText) view.findViewById(R.id.rc_invoice);
    cashRadio = (RadioButton) view.findViewById(R.id.rc_radioNal);
    cashlessRadio = (RadioButton) view.findViewById(R.id.rc_radioBeznal);
    lossActRadio = (RadioButton) view.findViewById(R.id.rb_act_loss);
    returnActRadio = (RadioButton) view.findViewById(R.id.rb_act_return);
    noteField = (EditText) view.findViewById(R.id.rc_etInfo);
    pickupCheck = view.findViewById(R.id.rc_pickup);
    repaymentRadio = view.findViewById(R.id.rb_repayment);


    docDateButton = (Button) view.findViewById(R.id.rc_btDateDoc);
    shipDateButton = (Button) view.findViewById(R.id.rc_btShipDate);

    // The cast requires an AppCompatActivity host; the title is set again in onResume.
    ActionBar toolbar = ((AppCompatActivity) activity).getSupportActionBar();

    if (toolbar != null) {
      toolbar.setSubtitle("");
      toolbar.setTitle("Новый возврат");
    }

    // Must run first: setupFirmSpinner and exchangeData both depend on mode, and exchangeData uses
    // currentReturn set by setupFirmSpinner.
    resolveMode();
    setupButtons(view);
    setupFirmSpinner(view);

    // Заполнение полей фрагмента через exchangeData
    exchangeData(false);

    return view;
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onDateChanged(DateChangedEvent event) {
    int year  = event.getYear();
    int month = event.getMonth();
    int day   = event.getDay();
    View v    = event.getView();

    // The event month is zero-based; the label adds 1, so day 5 and month 0 show as "05.01."
    // followed by the year.
    Calendar cal = new GregorianCalendar(year, month, day);
    // The event carries the button that opened the picker, which decides which date of the return
    // is changed.
    switch (v.getId()) {
      // Кнопки с датами
      case R.id.rc_btDateDoc:
        Returns.getReturn().mDocDate = cal.getTime();
        ((Button) v).setText(getString(R.string.lb_client_doc_num) + ":" +
            String.format(Locale.ENGLISH, "%02d.%02d.%d", day, month + 1, year));
        break;
      case R.id.rc_btShipDate:
        Returns.getReturn().setDateGetGoods(cal.getTime());
        ((Button) v).setText(getString(R.string.lb_return_date) + ":" +
            String.format(Locale.ENGLISH, "%02d.%02d.%d", day, month + 1, year));
        break;
      default:
        break;
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Hides any keyboard left open by the text fields when the view is torn down.
    AppUtils.hideKeyboard(activity);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pairs with registration in onResume, so date events are received only while the fragment is
    // resumed and registration never doubles.
    EventBus.getDefault().unregister(this);
  }

  @Override
  public void onResume() {
    ActionBar toolbar = ((AppCompatActivity) activity).getSupportActionBar();
    if (toolbar != null) {
      toolbar.setSubtitle("");
      toolbar.setTitle("Новый возврат");
    }

    EventBus.getDefault().register(this);
    super.onResume();
  }
}
