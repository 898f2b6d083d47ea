package com.rennerix.mtrade.grinfeld.roman;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import b.o.b_2;

public class BaseApp extends b_2 {

    @SuppressLint("StaticFieldLeak")
    private static volatile Context appContext;


    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Returns null if the package lookup fails.
     */
    public static String getVersionName() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return packageInfo != null ? packageInfo.versionName : null;
    }


}
