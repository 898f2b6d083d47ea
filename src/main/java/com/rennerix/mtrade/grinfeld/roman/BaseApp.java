/*
 * Application base class whose static accessors delegate to MyApp for the context and read the
 * installed version name, returning null if the package lookup fails.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.multidex.MultiDexApplication;

public class BaseApp extends MultiDexApplication {

    @SuppressLint("StaticFieldLeak")
    private static volatile Context appContext;


    public static Context getAppContext() {
        return MyApp.getAppContext();
    }

    public static String getVersionName() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getAppContext().getPackageManager().getPackageInfo(getAppContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return packageInfo != null ? packageInfo.versionName : null;
    }


}
