/*
 * Screens cast getActivity() to this type, so a host that does not implement it fails with a
 * ClassCastException. Passing null, as ClientTicketFragment does, is accepted.
 */
package com.rennerix.mtrade.grinfeld.roman.interfaces;

/**
 * Host activity of the screens: a screen calls updateTitle when it is shown, and the host sets its toolbar
 * title, subtitle and up arrow for the fragment now in contentMain. The argument is read only by some
 * screens (PdfFragment's document type, ContactEditorFragment's contact name).
 */
public interface ActivityHost {

    void updateTitle(String title);
}
