/*
 * Lets the user create or edit a contact of a client. onCreateView reads an optional Contact and
 * the client key from the arguments and fills the form, and the options menu either saves the form
 * or imports data from the phone's address book. Saving runs validateInput first; saveContact then
 * inserts a new row or updates the existing one in the app's SQLite database and stamps the
 * client's last-modify date, and the fragment pops itself. The birth date arrives as a
 * DateChangedEvent over EventBus, so the fragment is registered only between onResume and onPause.
 */
package com.rennerix.mtrade.grinfeld.roman.contacts;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.components.DatePickerFragment;
import com.rennerix.mtrade.grinfeld.roman.interfaces.ActivityHost;
import com.rennerix.mtrade.grinfeld.roman.database.ContactsTable;
import com.rennerix.mtrade.grinfeld.roman.database.DatabaseHelper;
import com.rennerix.mtrade.grinfeld.roman.entity.Client;
import com.rennerix.mtrade.grinfeld.roman.entity.Contact;
import com.rennerix.mtrade.grinfeld.roman.entity.Post;
import com.rennerix.mtrade.grinfeld.roman.holders.DateChangedEvent;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContactEditorFragment extends Fragment implements View.OnClickListener {

    private EditText emailField;
    private EditText fioField;
    private MaskedEditText phoneField;
    private Button birthDateButton;
    private Spinner postSpinner;
    private EditText noteField;

    /**
     * Null means a new contact is being created; onCreateView sets it from the arguments when one
     * was passed, and saveContact branches on it.
     */
    private Contact contact = null;

    private CheckBox responsibleCheckBox;

    @Override
    public void onResume() {
        // Registration in onResume is paired with unregistration in onPause, so onDateChanged,
        // which writes to birthDateButton, only receives events while the fragment is visible.
        EventBus.getDefault().register(this);
        super.onResume();

    }
    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * All form fields are looked up here, so this must run before anything else touches them;
     * populateForm comes last because it needs postSpinner and the edit fields already bound.
     */
    private void initViews(View v, Contact contact) {
        phoneField = v.findViewById(R.id.et_phone);
        emailField = v.findViewById(R.id.et_email);
        fioField = v.findViewById(R.id.et_fio);
        noteField = v.findViewById(R.id.et_note);
        responsibleCheckBox = v.findViewById(R.id.cb_responsible);
        birthDateButton = v.findViewById(R.id.btn_birth_date);
        postSpinner = v.findViewById(R.id.spinner_post);
        birthDateButton.setOnClickListener(this);

        populateForm(contact);
    }


    // Removes a leading "+7", "8" or "7" from the phone number
    private String stripPhonePrefix(String phoneText) {
        // Null or empty input gives an empty string. Example: "+79001234567" loses two characters
        // and becomes "9001234567", "89001234567" loses one; any other start is returned
        // unchanged.
        if (phoneText != null && !phoneText.isEmpty()) {
            if (phoneText.substring(0, 2).equals("+7")) {
                return phoneText.substring(2);
            } else if (phoneText.substring(0, 1).equals("8") || phoneText.substring(0, 1).equals("7")) {
                return  phoneText.substring(1);
            } else
                return phoneText;
        }else
            return "";
    }

    /**
     * Compares post names case-insensitively and returns the position of the first match, or 0 so
     * the spinner falls back to its first entry when the contact's post is not in the list.
     */
    private int findPostIndex(List<Post> posts, String contactPostName){
        int i = 0;
        for (Post post : posts){
            if(post.getName().equalsIgnoreCase(contactPostName)){
                return i;
            }
            i++;
        }
        return 0;
    }

    /**
     * Queries the contacts provider's email rows for the given contact id, sorted by address, and
     * returns the first address, or an empty string when the contact has none; the loop breaks
     * after one row, so at most one value is read.
     */
    public static String getEmailByContactId(Context context, long contactId) {
        String email = "";
        Uri contentUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;

        String selection = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = '" + contactId
                + "'";

        String[] projection = { ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.DATA2 };

        Cursor c = context.getContentResolver().query(contentUri, projection,
                selection, null, ContactsContract.CommonDataKinds.Email.DATA
                        + " COLLATE LOCALIZED ASC");

        int columnIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
        while (c.moveToNext()) {
            email = c.getString(columnIndex);
            break;
        }
        c.close();

        return email;
    }

    private boolean isValidEmail(CharSequence target) {
        String emailRegex = ".+@.+\\.[a-z]+";
        Pattern emailPattern = Pattern.compile(emailRegex);

        return emailPattern.matcher(target).matches();
    }

    /**
     * Pattern.matches requires the whole string to be letters, so mixed input such as "12a" passes
     * this check and is judged by length alone; the raw text is valid only at exactly 10
     * characters.
     */
    private boolean isValidPhone(String text) {
        boolean letters = Pattern.matches("[a-zA-Z]+", text);
        if (!letters) {
            AppUtils.logInfo("#ContactEditorFragment", String.valueOf(text.length()));
            return text.length() == 10;
        } else
            return false;
    }

    /**
     * The contact is put into the arguments only when non-null, which is how onCreateView tells
     * editing from creating; the client key is always stored and later used by saveContact as the
     * contact's codPt.
     */
    public static Fragment newInstance(Contact contact, String clientKey) {

        Fragment fragment = new ContactEditorFragment();
        Bundle bundle = new Bundle();
        if (contact != null) bundle.putParcelable("key_contacts", contact);
        bundle.putString("client_key", clientKey);

        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Reads every form field, then runs the ContactsTable.insertContact SQL when contact is null,
     * or updates the row with contact.getId() otherwise. Both paths store the phone as "+7"
     * followed by the raw field text and use a fixed post name when the spinner has no selection.
     * After either path the client's last-modify contact date is set to today in dd.MM.yy form.
     */
    private void saveContact() {

        String managerCode = AppConfig.getInstance(getActivity()).getManagerCode();
        MyApp app = (MyApp) getActivity().getApplication();
        String codPt = getArguments().getString("client_key");
        SQLiteDatabase database = app.getDatabase();
        Post post = (Post) postSpinner.getSelectedItem();
        String fio = fioField.getText().toString();
        String phone = phoneField.getRawText();
        String email = emailField.getText().toString();
        int responsible = responsibleCheckBox.isChecked()?1:0;
        String birthDate = birthDateButton.getText().toString();
        // A button still showing its fixed label means no date was picked, so the birth date is
        // stored as empty.
        birthDate = birthDate.equals("Выберите дату")?"":birthDate;
        String postName = post != null ? post.getName() : "Генеральный директор";
        String note = noteField.getText().toString();

        if (contact == null) {
            String sql = ContactsTable.insertContact(managerCode, codPt, postName, fio,
                    "+7".concat(phone), email, responsible, birthDate, note);
            DatabaseHelper.execMultipleSQL(database, new String[]{sql});
        } else {
            ContentValues values = new ContentValues();
            values.put(ContactsTable.POST.VALUE, postName);
            values.put(ContactsTable.FIO.VALUE, fio);
            values.put(ContactsTable.TEL.VALUE, "+7".concat(phone));
            values.put(ContactsTable.EMAIL.VALUE, email);
            values.put(ContactsTable.RESPONSIBLE.VALUE, responsible);
            values.put(ContactsTable.DATE_BIRTH.VALUE, birthDate);
            values.put(ContactsTable.NOTE.VALUE, note);
            Contact.updateContact(database, values, contact.getId());
        }
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
        Client.updateLastModifyContact(database, sdf.format(new Date()), codPt);
    }

    private void populateForm(Contact contact) {
            // Always fills the post spinner, adding one fixed post with id 0 when the table
            // returns none so the spinner is never empty; the other fields are filled only when
            // editing an existing contact.
            List<Post> posts = Post.getPosts(((MyApp)getActivity().getApplication()).getDatabase());
            if (posts.size() == 0) {
                posts.add(new Post(0, "Генеральный директор"));
            }
            ArrayAdapter<Post> adapter = new ArrayAdapter<Post>(
                    getActivity(), android.R.layout.simple_spinner_item, posts);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_view);
            postSpinner.setAdapter(adapter);
            if (contact != null) {
                noteField.setText(contact.getNote());
                // The country prefix is stripped before display because saveContact prepends +7 to
                // the raw text again; without the strip the prefix would be doubled on each edit.
                if (!contact.getTel().isEmpty()) {
                    String phone = stripPhonePrefix(contact.getTel());
                    phoneField.setText(phone);
                }
                emailField.setText(contact.getEmail());
                fioField.setText(contact.getFio());
                boolean adult = contact.getResponsible() == 1;
                responsibleCheckBox.setChecked(adult);
                if (!contact.getDateBirth().isEmpty()) {
                    birthDateButton.setText(contact.getDateBirth());
                }
                // The spinner position is looked up by post name, not by id, so a name missing
                // from the list selects the first entry.
                int index = findPostIndex(posts, contact.getPost());
                postSpinner.setSelection(index);
            }

    }

    private void showDatePicker(View v, Date date) {
        DatePickerFragment fragment = new DatePickerFragment(v, date);
        fragment.show(getFragmentManager(), "datePicker");
    }

    /**
     * Checks fields in a fixed order and flags only the first failure: empty fio, then a non-empty
     * but malformed email (email may stay blank), then an empty phone, then a phone rejected by
     * isValidPhone. The message is set as the error on that field and false is returned; true lets
     * saveContact run.
     */
    private boolean validateInput() {
        String message = "введите обязательное поле";
        EditText requestFocus;
        if (fioField.getText().toString().trim().isEmpty()) {
            requestFocus = fioField;
        } else if (!emailField.getText().toString().trim().isEmpty() && !isValidEmail(emailField.getText())) {
            requestFocus = emailField;
            message = "email не валидный";
        } else if (phoneField.getRawText().trim().isEmpty()) {
            requestFocus = phoneField;
        } else if (!isValidPhone(phoneField.getRawText())) {
            requestFocus = phoneField;
            message = "номер телефона не валидный";
        } else {
            return true;
        }
        requestFocus.setError(message);
        return false;
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // Request code 12 is the one passed to startActivityForResult by the contact-pick menu
        // action.
        switch (reqCode) {
            case (12):
                if (resultCode == Activity.RESULT_OK) {

                    Uri contactData = data.getData();
                    String[] phoneProjection = new String[] {
                            Phone.NUMBER,
                            Phone.DISPLAY_NAME,
                            Phone.CONTACT_ID};
                    // Reads the number, display name and contact id of the picked phone row; the
                    // email is not in that row, so getEmailByContactId fetches it with a second
                    // query by contact id.
                    Cursor contactNameMobile = getActivity().getContentResolver().query(contactData, phoneProjection,
                            null, null, null);
                    if (contactNameMobile != null && contactNameMobile.moveToFirst()) {
                        int mobileIndex = contactNameMobile.getColumnIndex(Phone.NUMBER);
                        int fioIndex = contactNameMobile.getColumnIndex(Phone.DISPLAY_NAME);
                        int id = contactNameMobile.getInt(contactNameMobile.getColumnIndex(Phone.CONTACT_ID));
                        String email = getEmailByContactId(getActivity(), id);
                        String mobile = contactNameMobile.getString(mobileIndex);
                        String fio = contactNameMobile.getString(fioIndex);

                        // The picked number goes through the same prefix stripping as stored
                        // contacts, so the field gets it without its country prefix, as
                        // saveContact expects.
                        mobile = stripPhonePrefix(mobile);
                        phoneField.setText(mobile);
                        fioField.setText(fio);
                        emailField.setText(email);
                    }
                    // The cursor is closed whether or not it had a row.
                    if (contactNameMobile != null) {
                        contactNameMobile.close();
                    }
                }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_birth_date) {
            // The picker always opens at new Date(0), not at the date already shown on the button.
            showDatePicker(v, new Date(0));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items already in the menu, so only the edit_contact items are
        // shown.
        menu.clear();
        inflater.inflate(R.menu.edit_contact, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.contact_editor_fragment, container, false);
        // The title gets the contact's fio, or null when no contact was passed.
        if (getArguments() != null) {
            contact = getArguments().getParcelable("key_contacts");
        }
        String fio = contact != null ? contact.getFio() : null;
        ((ActivityHost) getActivity()).updateTitle(fio);
        initViews(v, contact);
        return v;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDateChanged(DateChangedEvent event) {
        int year = event.getYear();
        int month = event.getMonth();
        int day = event.getDay();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        // The event month is shown plus one, so it is zero-based as in Calendar; for example day
        // 5, month 0, year 1990 gives "05.01.1990". Locale.ENGLISH keeps the digits ASCII whatever
        // the device locale.
        birthDateButton.setText(String.format(Locale.ENGLISH, "%02d.%02d.%d", day, month + 1, year));

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the soft keyboard when the view is torn down so it does not stay open over the
        // next screen.
        AppUtils.hideKeyboard(getActivity());
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save_contact :
                // A valid form is saved and the fragment leaves the back stack; an invalid one
                // stays open with the error shown.
                if (validateInput()) {
                    saveContact();
                    getFragmentManager().popBackStack();
                }
                break;
            case R.id.action_get_contact:
                // The pick intent starts only after READ_CONTACTS is granted; its result comes
                // back to onActivityResult under code 12.
                Permissions.check(getActivity(), "android.permission.READ_CONTACTS", null, new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        Intent phoneIntent = new Intent(Intent.ACTION_PICK);
                        phoneIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                        startActivityForResult(phoneIntent, 12);
                    }
                });

        }
        // Both handled items still fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);

    }
}
