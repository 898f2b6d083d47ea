/*
 * Captures the lower-cased manufacturer and the OS release string from the build constants;
 * AppConfig.findStoragePath uses these to choose a storage folder.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceInfo {

    private String osVersion, manufacturer;

    /**
     * Manufacturer is lower-cased here, so callers compare it with lower-case names.
     */
    public DeviceInfo() {
        manufacturer = android.os.Build.MANUFACTURER.toLowerCase();
        String model = android.os.Build.MODEL.toLowerCase();
        osVersion = android.os.Build.VERSION.RELEASE;
    }

    /**
     * The returned object carries only what the constructor captured. A SecurityException from the
     * telephony reads goes to the caller; AppConfig catches it and goes on with a null DeviceInfo.
     */
    public static DeviceInfo fromContext(Context context) {
        String unknown = context.getString(R.string.defaultDeviceCode);
        String defaultPhoneNum = context.getString(R.string.defaultPhoneNum);

        DeviceInfo deviceInfo = new DeviceInfo();
        TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (tMgr == null)
            return deviceInfo;
        String deviceId;
        deviceId = tMgr.getDeviceId();
        String phoneNumber = tMgr.getLine1Number();
        if (phoneNumber != null && phoneNumber.length() == 0) {
            String errorMsg = "";
        }
        return deviceInfo;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getOsVersion() {
        return osVersion;
    }
}
