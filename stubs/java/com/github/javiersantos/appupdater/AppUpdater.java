/*
 * start does nothing here; the library's start checks for an update.
 */
package com.github.javiersantos.appupdater;

import android.content.Context;

/**
 * Stand-in for AppUpdater's AppUpdater dialog (not served here), with only the members the app
 * calls. Its store check finds no newer version, so start never shows the dialog and the texts
 * set here are not used.
 */
public class AppUpdater {

    public AppUpdater(Context context) {
    }

    public AppUpdater setContentOnUpdateAvailable(String content) {
        return this;
    }

    public AppUpdater setTitleOnUpdateAvailable(String title) {
        return this;
    }

    public AppUpdater setButtonDoNotShowAgain(String text) {
        return this;
    }

    public void start() {
    }
}
