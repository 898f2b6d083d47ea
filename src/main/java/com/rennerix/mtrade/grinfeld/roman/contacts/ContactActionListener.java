/*
 * Callbacks for opening or deleting a contact; ContactListFragment implements them and hands
 * itself to its ContactAdapter.
 */
package com.rennerix.mtrade.grinfeld.roman.contacts;

import com.rennerix.mtrade.grinfeld.roman.entity.Contact;

public interface ContactActionListener {
    void openContact(Contact contact);
    void confirmDelete(Contact contact);
}
