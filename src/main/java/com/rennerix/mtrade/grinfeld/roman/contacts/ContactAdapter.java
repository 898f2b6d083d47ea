/*
 * Binds a list of Contact objects to rows of the client_editor_list_item layout, showing each
 * contact's fio and post and sending row clicks and delete-button clicks to the
 * ContactActionListener given at construction.
 */
package com.rennerix.mtrade.grinfeld.roman.contacts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.entity.Contact;

import java.util.List;

public class ContactAdapter extends ArrayAdapter<Contact> {

    /**
     * Kept alongside the superclass copy so getCount and getView can read it directly and treat a
     * null list as empty.
     */
    private List<Contact> contacts;
    private ContactActionListener actionListener;


    public ContactAdapter(Context context, List<Contact> contacts, ContactActionListener actionListener) {
        super(context, R.layout.client_editor_list_item, contacts);
        this.contacts = contacts;
        this.actionListener = actionListener;
    }

    @Override
    public int getCount()
    {
        // A null list gives zero rows, so getView is never asked for a position in a missing list.
        if (contacts == null)
            return 0;
        else
            return contacts.size();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        // Reuses the recycled row when the list view passes one in; otherwise inflates a new row
        // with no parent.
        if (v == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.client_editor_list_item, null);
        }

        if (contacts==null)
            return v;

        final Contact contact = contacts.get(position);

        if (contact != null)
        {
            TextView fio = v
                    .findViewById(R.id.tv_cliName);
            if (fio != null)
            {
                fio.setText(contact.getFio());
            }

            TextView post = v
                    .findViewById(R.id.tv_cliPost);
            if (post != null)
            {
                post.setText(contact.getPost());
            }
            // Both listeners are set again on every bind, so a recycled row always acts on the
            // contact at its current position.
            v.setOnClickListener(v1 -> actionListener.openContact(contact));
            ImageButton img = v.findViewById(R.id.img_del);
            img.setOnClickListener(v12 -> actionListener.confirmDelete(contact));
        }
        return v;
    }
}
