/*
 * Drives a partial payment of a client's debt through the UI under Robolectric and checks the
 * screen and the database afterwards. The test opens a ClientCreditFragment from the journal,
 * clicks the first debt, picks the second item of the dialog that appears, types an amount into
 * the payment dialog and confirms it. It then waits for one Payment row and compares the redrawn
 * debt row, the client's two total labels and the stored row. The texts helper flattens a row's
 * view tree into one string, so a row can be matched with startsWith.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.app.AlertDialog;
import android.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rennerix.mtrade.grinfeld.roman.fragments.ClientCreditFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static com.rennerix.mtrade.grinfeld.roman.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Payments on arrears: journal (payments) → client → the client's debts → partial payment. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCodes.class)
public class PaymentTest {

    /** The texts of a row as the adapter draws it. */
    private static String texts(android.view.View view) {
        // A TextView gives its text plus " | ", so a row holding TextViews "A" and "B" flattens to
        // "A | B | ". Any view that is neither a TextView nor a ViewGroup gives the empty string.
        if (view instanceof TextView) return ((TextView) view).getText() + " | ";
        StringBuilder sb = new StringBuilder();
        // Children are visited in index order, so the flattened text follows the row's layout
        // order.
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                sb.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }

    @Test
    public void partialPaymentOfADebt() {
        // Called before the screen is opened, so work started while it opens already runs under it
        // when the row count is asserted.
        TestSupport.inlineAsyncTasks();
        MainActivity main = OrderTest.openFromJournal(3, 0);
        Fragment screen = main.getFragmentManager().findFragmentById(R.id.contentMain);
        assertTrue(screen instanceof ClientCreditFragment);
        ListView debts = ((ClientCreditFragment) screen).getListView();
        // Exactly two debts are expected; the payment below goes to row 0.
        assertEquals(2, debts.getAdapter().getCount()); // K001: РН-0001 and РН-0007

        // With a null view and id 0, the list's listener only learns the position, 0.
        debts.performItemClick(null, 0, 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // Частичная оплата
        // Polls until executePendingTransactions returns false, meaning no fragment transaction is
        // left, so the latest dialog read next is the payment dialog.
        waitFor("payment dialog", () -> !main.getFragmentManager().executePendingTransactions());
        AlertDialog pay = (AlertDialog) ShadowDialog.getLatestDialog();
        // The cast assumes that the dialog's whole custom view is the amount field.
        EditText amount = (EditText) shadowOf(pay).getView();
        amount.setText("5000");
        pay.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // One Payment row is the only sign that the save finished; every check below relies on it.
        waitFor("payment", () -> OrderTest.count("Payment") == 1);
        // the debt row keeps its debt and shows the part paid; the client's totals: debt and paid so far
        assertTrue(texts(debts.getAdapter().getView(0, null, debts)).startsWith("РН-0001 | 01.12.26 | 12500.00Р | 12500.00Р | 5000.00Р |"));
        // The client's paid total equals the single 5000 payment.
        assertEquals("5000.00Р", ((TextView) main.findViewById(R.id.cci_lbClientPayment)).getText().toString());
        assertEquals("13800.50Р", ((TextView) main.findViewById(R.id.cci_lbClientCredit)).getText().toString());
        // stringForQuery reads the first column of the first row; with one Payment row, the four
        // fields joined by '|' come from that row.
        assertEquals("K001|РН-0001|5000|1", android.database.DatabaseUtils.stringForQuery(
                ((MyApp) TestSupport.app()).getDatabase(), "SELECT CodeCli||'|'||NumDoc||'|'||Amount||'|'||RecType FROM Payment", null));
    }
}
