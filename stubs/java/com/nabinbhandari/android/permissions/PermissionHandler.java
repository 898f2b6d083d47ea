/*
 * Only onGranted here; the library also has onDenied.
 */
package com.nabinbhandari.android.permissions;

/**
 * Stand-in for the permissions library's PermissionHandler: the callback Permissions.check runs
 * when the permission is held.
 */
public abstract class PermissionHandler {

    public abstract void onGranted();
}
