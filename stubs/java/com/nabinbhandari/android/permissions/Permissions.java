/*
 * rationale is ignored here; the library shows it when asking again.
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for com.nabinbhandari.android:permissions (not served here), with only the call the app
 * makes. check asks the system whether the permission is held and runs handler.onGranted when it
 * is; when it is not, nothing happens (no rationale, no request dialog).
 */
public class Permissions {

    public static void check(Context context, String permission, String rationale,
                             PermissionHandler handler) {
        if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            handler.onGranted();
        }
    }
}
