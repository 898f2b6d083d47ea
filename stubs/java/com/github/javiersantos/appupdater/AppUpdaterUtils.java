/*
 * start calls onSuccess on the caller's thread before returning, where the library reports after
 * an asynchronous check; onFailed is never called.
 */
package com.github.javiersantos.appupdater;

import android.content.Context;
import android.content.pm.PackageManager;

import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.objects.Update;

/**
 * Stand-in for AppUpdater's AppUpdaterUtils (com.github.javiersantos:AppUpdater is not served here),
 * with only the members the app calls. The store check finds no newer version: start reports the
 * installed version as the latest one, with isUpdateAvailable false.
 */
public class AppUpdaterUtils {

    public interface UpdateListener {
        void onSuccess(Update update, Boolean isUpdateAvailable);

        void onFailed(AppUpdaterError error);
    }

    private final Context context;
    private UpdateListener listener;

    public AppUpdaterUtils(Context context) {
        this.context = context;
    }

    public AppUpdaterUtils withListener(UpdateListener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        if (listener == null) {
            return;
        }
        String installed = null;
        try {
            installed = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        listener.onSuccess(new Update(installed), false);
    }
}
