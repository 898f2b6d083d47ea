/*
 * Drives the visit's contact screens under Robolectric and checks what reaches the stub server in
 * TestApp.server. Each test seeds the database through VisitTest.addClient and the table insert
 * helpers, starts a visit, then follows the screens by polling top(), which reads the fragment in
 * R.id.contentMain. Dialog buttons are pressed through ShadowDialog and followed by idling the
 * main looper, because the resulting fragment changes and callbacks are posted there. Contacts are
 * sent only when the list is left with back, so the tests wait for the reserved column of Contacts
 * to become 1 before reading the server's store.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rennerix.mtrade.grinfeld.roman.contacts.ContactEditorFragment;
import com.rennerix.mtrade.grinfeld.roman.contacts.ContactListFragment;
import com.rennerix.mtrade.grinfeld.roman.database.ContactsTable;
import com.rennerix.mtrade.grinfeld.roman.database.PostTable;
import com.rennerix.mtrade.grinfeld.roman.fragments.VisitFragmentContain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static com.rennerix.mtrade.grinfeld.roman.TestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Client contacts: kept from the visit and sent to the server when the list is left. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceCodes.class, VisitTest.RefusedNtp.class}, instrumentedPackages = "org.apache.commons.net.ntp")
public class ContactsTest {

    // Tests compare the class of this fragment to learn which screen is showing. Fragment
    // transactions finish later, so callers poll it through TestSupport.waitFor instead of reading
    // it once.
    private static Object top(VisitActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.contentMain);
    }

    // Presses OK on whichever AlertDialog opened last, so it must be called right after the wanted
    // dialog appears. Idling the looper lets the click's posted work, such as a fragment switch,
    // run before the caller asserts.
    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newContactIsSavedAndSentWhenTheListIsLeft() {
        ((MyApp) app()).getDatabase().execSQL(PostTable.insertPost(1, "Директор"));
        ((MyApp) app()).getDatabase().execSQL(PostTable.insertPost(2, "Товаровед"));
        VisitTest.addClient("K001", null);
        VisitActivity activity = VisitTest.startVisit(VisitTest.tapClient());
        // no contacts: the visit opens the contact list first
        TestSupport.waitFor("contact list", () -> top(activity) instanceof ContactListFragment);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Adding first asks for confirmation; clickPositive accepts it, and the editor then
        // replaces the list.
        menu.performIdentifierAction(R.id.action_add, 0);
        clickPositive();
        assertEquals(ContactEditorFragment.class, top(activity).getClass());

        ((EditText) activity.findViewById(R.id.et_fio)).setText("Орлова Ольга Олеговна");
        ((EditText) activity.findViewById(R.id.et_phone)).setText("(910) 111-22-33");
        ((CheckBox) activity.findViewById(R.id.cb_responsible)).setChecked(true);
        ((Spinner) activity.findViewById(R.id.spinner_post)).setSelection(1);
        activity.findViewById(R.id.btn_birth_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's month is zero-based, so Calendar.MARCH appears as 03 in the dd.MM.yyyy text
        // checked next.
        picker.updateDate(1980, Calendar.MARCH, 12);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12.03.1980", ((TextView) activity.findViewById(R.id.btn_birth_date)).getText().toString());
        // Saving returns to the list. The new contact is the only row, which is why child 0 is
        // opened for editing.
        menu.performIdentifierAction(R.id.action_save_contact, 0);
        TestSupport.waitFor("list again", () -> top(activity) instanceof ContactListFragment);
        android.widget.ListView rows = activity.findViewById(android.R.id.list);
        TestSupport.waitFor("row", () -> rows.getChildCount() > 0);
        rows.getChildAt(0).performClick(); // edited: the e-mail alone, the phone is left as shown
        TestSupport.waitFor("editor", () -> top(activity) instanceof ContactEditorFragment);
        ((EditText) activity.findViewById(R.id.et_email)).setText("orlova@example.com");
        menu.performIdentifierAction(R.id.action_save_contact, 0);
        TestSupport.waitFor("list again", () -> top(activity) instanceof ContactListFragment);

        // Back is the step that sends the contacts. The flag on the contact row changes after the
        // send, so waiting for it ensures the server store is filled before it is read.
        activity.onBackPressed();
        TestSupport.waitFor("visit screen", () -> top(activity) instanceof VisitFragmentContain);
        TestSupport.waitFor("contacts marked sent", () -> {
            Cursor c = ((MyApp) app()).getDatabase().rawQuery("SELECT reserved FROM Contacts", null);
            try {
                return c.moveToFirst() && c.getInt(0) == 1;
            } finally {
                c.close();
            }
        });
        List<String[]> sent = TestApp.server.store.contacts.get("K001");
        // The expected row shows how the editor's values arrive. Spinner position 1 gives post id
        // "2", the typed "(910) 111-22-33" arrives as "+79101112233", the e-mail comes from the
        // second edit, "1" is the ticked responsible box, and the birth date is followed by an
        // empty last field.
        assertArrayEquals(new String[]{"2", "Орлова Ольга Олеговна", "+79101112233", "orlova@example.com", "1", "12.03.1980", ""},
                sent.get(0));
    }

    @Test
    public void deletedContactIsNotSentWhenTheListIsLeft() {
        // With this start, the visit opens on its own screen instead of the contact list, so the
        // list is reached through visit_btContact.
        VisitTest.addClient("K001", VisitTest.today()); // Орлова, responsible
        ((MyApp) app()).getDatabase().execSQL(ContactsTable.insertContact("M01", "K001", "2", "Лебедев Лев Львович",
                "79102222222", "lebedev@example.com", 0, "01.07.1990", ""));
        VisitActivity activity = VisitTest.startVisit(VisitTest.tapClient());
        TestSupport.waitFor("visit screen", () -> top(activity) instanceof VisitFragmentContain);
        activity.findViewById(R.id.visit_btContact).performClick();
        TestSupport.waitFor("contact list", () -> top(activity) instanceof ContactListFragment);
        android.widget.ListView rows = activity.findViewById(android.R.id.list);
        // Two rows: the client's own contact and the one inserted above.
        TestSupport.waitFor("rows", () -> rows.getChildCount() == 2);
        rows.getChildAt(1).findViewById(R.id.img_del).performClick(); // Лебедев
        clickPositive();
        // getCount reads the adapter, not the drawn children, so this waits until the data itself
        // is down to one contact.
        TestSupport.waitFor("one row", () -> rows.getCount() == 1);

        activity.onBackPressed();
        TestSupport.waitFor("visit screen", () -> top(activity) instanceof VisitFragmentContain);
        // Only the remaining contact is flagged, and the server gets a list of just that one.
        TestSupport.waitFor("contacts marked sent", () -> android.database.DatabaseUtils.queryNumEntries(
                ((MyApp) app()).getDatabase(), "Contacts", "reserved = 1") == 1);
        List<String[]> sent = TestApp.server.store.contacts.get("K001");
        assertEquals(1, sent.size());
        assertEquals("Орлова Ольга Олеговна", sent.get(0)[1]);
    }

    @Test
    public void contactsOlderThanSixMonthsAreAskedForAtVisitStart() {
        Calendar old = Calendar.getInstance();
        // Seven months back is past the six-month limit named by the test, so the visit opens the
        // contact list with the update warning.
        old.add(Calendar.MONTH, -7);
        VisitTest.addClient("K001", new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).format(old.getTime()));
        VisitActivity activity = VisitTest.startVisit(VisitTest.tapClient());
        TestSupport.waitFor("contact list", () -> top(activity) instanceof ContactListFragment);
        assertEquals(app().getString(R.string.warning_mes_update_contact1),
                ((TextView) activity.findViewById(R.id.txt_update_contact)).getText().toString());
        // back is held until the contacts are brought up to date
        activity.onBackPressed();
        // Idling runs any posted navigation; the list must still be on top afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ContactListFragment.class, top(activity).getClass());
    }
}
