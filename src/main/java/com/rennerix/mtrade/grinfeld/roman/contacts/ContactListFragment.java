/*
 * Shows the contacts stored for one client in a list and shows a warning banner when that list is
 * empty, has no responsible contact, or is stale. In those same cases it intercepts the back key
 * to show a reminder instead of leaving. The client key arrives through the newInstance arguments
 * and is read in onViewCreated. That method loads contacts from the app database into the contacts
 * field, which the adapter, confirmDelete and onDetach all use. Row actions come back through
 * ContactActionListener. On detach, every contact in that field is serialized and posted to the
 * server, and on an OK reply each one is marked in the database.
 */
package com.rennerix.mtrade.grinfeld.roman.contacts;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.entity.Client;
import com.rennerix.mtrade.grinfeld.roman.entity.Contact;
import com.rennerix.mtrade.grinfeld.roman.entity.Post;
import com.rennerix.mtrade.grinfeld.roman.net.ServerApi;
import com.rennerix.mtrade.grinfeld.roman.interfaces.ActivityHost;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ContactListFragment extends ListFragment implements ContactActionListener {
    private ContactAdapter adapter;
    /**
     * Assigned in onViewCreated and again after each successful delete; onDetach uploads whatever
     * it holds at that moment.
     */
    private List<Contact> contacts;
    /**
     * Activity captured in onCreateView; dialogs, toasts and the adapter are built with it.
     */
    private Context context;
    private String clientKey;
    private ListView listView;

    /**
     * Banner that carries at most one warning about the state of the contact list.
     */
    private TextView txtVisitWarning;

    // True when the contacts were last updated six or more months ago
    private boolean isContactListStale(){
        // The stored value is per client key and is text in dd.MM.yyyy form, or the same form with
        // a two-digit year.
        String lastDate = Client.getLastUpdateContact(getActivity(), clientKey);
        // A two-digit year is expanded to 20yy
        if (lastDate.length() == 8) {
            lastDate = lastDate.substring(0, 6) + "20" + lastDate.substring(6, 8);
        }
        Date date = null;
        try {
            date = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).parse(lastDate);
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparsable date counts as not stale, so it raises neither the banner nor the exit
            // reminder.
            return false;
        }

        Date now = new Date();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        calendar.add(Calendar.MONTH, -6);
        Date before = calendar.getTime();

        // The parsed date is midnight, while the cutoff keeps the current time of day, so a date
        // falling exactly on the cutoff day already counts as stale.
        return date.getTime() <= before.getTime();
    }

    /**
     * True when no contact has the responsible flag set to 1, and also for an empty list.
     */
    private boolean hasNoResponsible(List<Contact> contacts) {
        for (Contact contact : contacts) {
            if (contact.getResponsible() == 1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Reads the client's contacts filtered by the current manager code; on any exception it shows
     * the message as a toast and returns the empty list it started with.
     */
    private List<Contact> loadContacts(String code) {
        List<Contact> contacts = new ArrayList<>();
        SQLiteDatabase db;
        try {
            db = ((MyApp) getActivity().getApplication()).getDatabase();
            contacts = Contact.loadContacts(db, code, AppConfig.getInstance(getActivity()).getManagerCode());
        } catch (Exception e) {
            AppUtils.showToast(context, e.toString());
        }
        return contacts;
    }

    /**
     * Stores the key under "client_key", which onViewCreated reads back from the arguments, so the
     * fragment has to be created through this factory.
     */
    @NonNull
    public static ContactListFragment newInstance(String clientKey) {
        Bundle args = new Bundle();
        args.putString("client_key", clientKey);

        ContactListFragment fragment = new ContactListFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Replaces the main content with the contact editor and pushes the transaction onto the back
     * stack so back returns here; the add action passes null instead of a contact.
     */
    private void openContactDetail(Contact contact) {

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction
                .replace(R.id.contentMain, ContactEditorFragment.newInstance(contact, clientKey))
                .addToBackStack(null).commit();
    }

    @Override
    public void openContact(Contact contact) {
        openContactDetail(contact);
    }

    /**
     * After confirmation it deletes by id, and only if that reports success does it reload from
     * the database and install a fresh adapter rather than editing the old one.
     */
    @Override
    public void confirmDelete(Contact contact) {
        final Contact contactClicked = contact;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(R.string.confirmation))
                .setMessage("Удалить контакт: " + contact.getFio())
                .setPositiveButton("OK", (dialog, which) -> {
                    boolean deleted = Contact.deleteContact(((MyApp) getActivity().getApplication()).getDatabase(), contactClicked.getId());
                    if (deleted) {
                        List<Contact> updatedContacts = loadContacts(clientKey);
                        // Keeping the field in step means onDetach uploads the list without the
                        // deleted contact.
                        contacts = updatedContacts;
                        adapter = new ContactAdapter(context, updatedContacts, this);
                        listView.setAdapter(adapter);
                        // Same priority as in onViewCreated: empty first, then no responsible
                        // contact, then stale; only the first matching warning is shown.
                        if (updatedContacts.size() == 0) {
                            txtVisitWarning.setVisibility(View.VISIBLE);
                            txtVisitWarning.setText(getString(R.string.warning_mes_update_contact2));
                        } else if (hasNoResponsible(updatedContacts)) {
                            txtVisitWarning.setVisibility(View.VISIBLE);
                            txtVisitWarning.setText(getString(R.string.warning_mes_update_contact3));
                        } else if (isContactListStale()) {
                            txtVisitWarning.setVisibility(View.VISIBLE);
                            txtVisitWarning.setText(getString(R.string.warning_mes_update_contact1));
                        }
                    }
                })
                .setNegativeButton("Отмена", null);

        alertDialogBuilder.create();
        alertDialogBuilder.show();
    }

    /**
     * Re-reads the database rather than using the field, and returns true for the same three
     * conditions that raise the warning banner.
     */
    public boolean shouldConfirmExit() {
        List<Contact> updatedContacts = loadContacts(clientKey);
        if (updatedContacts.size() == 0) {
            return true;
        } else if (hasNoResponsible(updatedContacts)) {
            return true;
        }

        return isContactListStale();
    }

    /**
     * Informs only, with a single OK button; no data changes.
     */
    public void showUpdateReminder(){
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(R.string.confirmation))
                .setMessage("Актуализируйте сведения")
                .setPositiveButton("OK", null).create();

        if(!dialog.isShowing())
            dialog.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View v = getView();
        if (v != null) {
            // The root view must be focusable and hold focus for its key listener to receive the
            // back key.
            v.setFocusableInTouchMode(true);
            v.requestFocus();
            v.setOnKeyListener((v1, keyCode, event) -> {
                // Only the release of back is acted on; other keys and the press event return
                // false and pass through.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    // When the list needs attention, the reminder is shown and the event consumed,
                    // so the user stays on this screen.
                    if (shouldConfirmExit()) {
                        showUpdateReminder();
                        return true;
                    }

                    // Otherwise the activity's normal back handling runs, and returning true keeps
                    // the event from being handled again.
                    getActivity().onBackPressed();
                    return true;
                }
                return false;
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first leaves only the new-contact item in the menu.
        menu.clear();
        inflater.inflate(R.menu.new_contact, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // context is set here, before onViewCreated needs it for the adapter and for toasts.
        setHasOptionsMenu(true);
        context = getActivity();
        ((ActivityHost) getActivity()).updateTitle(null);

        return inflater.inflate(R.layout.contact_list_fragment, container, false);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        final SQLiteDatabase mDatabase = ((MyApp) MyApp.getAppContext()).getDatabase();
        String server = AppConfig.getServerCode(context);
        String manCode = AppConfig.getInstance(context).getManagerCode();
        StringBuilder str = new StringBuilder();

        Post post;
        int postId;
        int resp;

        // Each contact becomes one line of nine semicolon-terminated fields: manager code, client
        // code, post id, fio, phone, email, responsible flag, birth date, note.
        for (Contact c : contacts) {
            post = Post.getPostWhereName(mDatabase, c.getPost());
            // A post name with no matching Post record is sent as id 0.
            postId = post != null ? post.getId() : 0;
            resp = c.getResponsible();

            str.append(String.format("%s;%s;%s;%s;%s;%s;%s;%s;%s;\n",
                    manCode,
                    c.getCodeClient(),
                    postId,
                    c.getFio(),
                    c.getTel(), // телефон
                    c.getEmail(),
                    resp,
                    c.getDateBirth(),
                    c.getNote()
            ));
        }
        // An empty list produces no request.
        if (!str.toString().isEmpty()) {
            // The final newline is cut off, so two contacts give "line1\nline2", with each line
            // still ending in ';'; the call is enqueued and completes after the fragment has gone.
            ServerApi.callFunction("ПринятьФайлСКонтактами",
                    str.toString().substring(0, str.lastIndexOf("\n")), server)
                    .enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        ResponseBody resp = response.body();
                        // Contacts are marked through updateReservedContact only when the HTTP
                        // status is successful and the body contains OK<EOF>.
                        if (resp != null && resp.string().contains("OK<EOF>")) {
                            for (Contact contact : contacts) {
                                Contact.updateReservedContact(mDatabase, contact.getId());
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {

                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add action asks for confirmation before opening the editor with no contact; the
        // event is still passed on to super.
        if (item.getItemId() == R.id.action_add) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(getString(R.string.confirmation))
                    .setMessage("Добавить новый контакт")
                    .setPositiveButton("OK", (dialog, which) -> {
                        openContactDetail(null);
                    })
                    .setNegativeButton("Отмена", null);

            alertDialogBuilder.create();
            alertDialogBuilder.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Key stored by newInstance; every database lookup in this fragment uses it.
        clientKey = getArguments().getString("client_key");
        contacts = loadContacts(clientKey);

        txtVisitWarning = (TextView) view.findViewById(R.id.txt_update_contact);

        // The checks run in priority order, so an empty list shows only the empty-list warning.
        if (contacts.size() == 0) {
            txtVisitWarning.setVisibility(View.VISIBLE);
            txtVisitWarning.setText(getString(R.string.warning_mes_update_contact2));
        } else if (hasNoResponsible(contacts)) {
            txtVisitWarning.setVisibility(View.VISIBLE);
            txtVisitWarning.setText(getString(R.string.warning_mes_update_contact3));
        } else if (isContactListStale()) {
            txtVisitWarning.setVisibility(View.VISIBLE);
            txtVisitWarning.setText(getString(R.string.warning_mes_update_contact1));
        }

        // ListFragment expects the list under android.R.id.list; emptyElement is shown while the
        // adapter has no rows.
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setEmptyView(view.findViewById(R.id.emptyElement));

        // The fragment passes itself as the ContactActionListener, so row actions come back to
        // openContact and confirmDelete.
        adapter = new ContactAdapter(context, contacts, this);
        listView.setAdapter(adapter);
    }
}
