/*
 * Called by GoEditText after a paste has already put the text into the field.
 */
package com.rennerix.mtrade.grinfeld.roman.clipboard;

/**
 * Told when the user pastes into one of the activation code fields, so the whole code can be
 * spread over all of them.
 */
public interface CodePasteListener {

    void pasteCode();
}
