/*
 * Carries no arguments, so the implementer decides which parameters to reload and from where.
 */
package com.rennerix.mtrade.grinfeld.roman.interfaces;

/**
 * Asks the main screen to load the work parameters from the server again: after the server or the
 * manager code changed in the settings, or on the settings menu's "redo" action.
 */
public interface RedoHandler {

    void onSyncRequested();
}
