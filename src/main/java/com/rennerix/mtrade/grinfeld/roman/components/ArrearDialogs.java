/*
 * Builds the payment dialog for one debt document. The Arrear travels in the fragment arguments
 * and the user edits the amount. On a valid amount the same key carries the updated Arrear back
 * through the target fragment's onActivityResult. The caller must set a target fragment on the
 * returned dialog, or the payment is never delivered.
 */
package com.rennerix.mtrade.grinfeld.roman.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.rennerix.mtrade.grinfeld.roman.entity.Arrear;

import java.util.Locale;

/**
 * The payment dialog of the client's debts screen: it takes the amount paid on a debt document (or
 * on a new payment) and hands the document back, with that amount as its payment, to the target
 * fragment's onActivityResult under EXTRA_ARREAR. Cancelling hands nothing back.
 */
public class ArrearDialogs {

    /**
     * Key shared by the dialog arguments and the result Intent.
     */
    public static final String EXTRA_ARREAR = "extra_arrear";

    private ArrearDialogs() {
    }

    public static DialogFragment createDialog(Arrear arrear) {
        PaymentDialog dialog = new PaymentDialog();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_ARREAR, arrear);
        dialog.setArguments(args);
        return dialog;
    }

    public static class PaymentDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Read from the arguments, which survive recreation of the fragment.
            final Arrear arrear = getArguments().getParcelable(EXTRA_ARREAR);
            final EditText amountEdit = new EditText(getActivity());
            amountEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            amountEdit.setHint("Сумма оплаты");
            // An earlier payment is offered for correction, else the whole debt.
            float offered = arrear.getDocPayment() > 0 ? arrear.getDocPayment() : arrear.getDocCredit();
            if (offered > 0) {
                // Formatted with a point, e.g. 1234.5 as "1234.50", so the text parses back with
                // Float.parseFloat.
                amountEdit.setText(String.format(Locale.ENGLISH, "%.2f", offered));
            }

            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle("Оплата документа " + arrear.getDocNumber())
                    .setMessage(String.format(Locale.getDefault(), "Сумма документа: %.2f\nДолг: %.2f",
                            arrear.getDocSum(), arrear.getDocCredit()))
                    .setView(amountEdit)
                    .setPositiveButton("Оплатить", null)
                    .setNegativeButton("Отмена", null)
                    .create();
            // The positive button is wired here so that a wrong amount keeps the dialog open.
            dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                float amount;
                try {
                    // A comma is accepted as the decimal mark, so "150,5" gives 150.5. Empty or
                    // unreadable text counts as 0 and is rejected below.
                    amount = Float.parseFloat(amountEdit.getText().toString().trim().replace(',', '.'));
                } catch (NumberFormatException e) {
                    amount = 0;
                }
                // Zero and negative amounts keep the dialog open with an error; an amount above
                // the debt is accepted.
                if (amount <= 0) {
                    amountEdit.setError("Введите сумму оплаты");
                    return;
                }
                arrear.setDocPayment(amount);
                Fragment target = getTargetFragment();
                if (target != null) {
                    Intent data = new Intent();
                    data.putExtra(EXTRA_ARREAR, arrear);
                    // Called directly, so the target handles the result before the dialog is
                    // dismissed.
                    target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                }
                // Also reached without a target; the amount set on the Arrear then goes nowhere.
                dismiss();
            }));
            return dialog;
        }
    }
}
