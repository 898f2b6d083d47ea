/*
 * Derives two registration codes from the device id and the package name and keeps them in static
 * fields for the whole process. The getters return empty strings until createDeviceCode has run
 * and again after resetDeviceCode. The second code is the digest of the first, so the two always
 * change together.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Коды регистрации устройства: код устройства, который показывается пользователю (getCodeBuffer),
 * и код подтверждения, который ожидает устройство (getDeviceCode).
 */
public class DeviceCodes {

    /**
     * Length in hex characters. digest appends two per hash byte, so 20 keeps the first 10 of the
     * 32 SHA-256 bytes.
     */
    private static final int CODE_LENGTH = 20;

    private static String codeBuffer = "";
    private static String deviceCode = "";

    // Создаёт код устройства из идентификатора устройства и ожидаемый код подтверждения.
    // У зарегистрированного устройства уже созданные коды не пересоздаются.
    public static void createDeviceCode(Context context, boolean isRegistered) {
        // For an unregistered device both codes are rebuilt on every call, giving the same result
        // while the device id and package name stay the same.
        if (isRegistered && !deviceCode.isEmpty())
            return;
        codeBuffer = digest(AppUtils.getDeviceId() + context.getPackageName());
        deviceCode = digest(codeBuffer);
    }

    public static String getCodeBuffer() {
        return codeBuffer;
    }

    public static String getDeviceCode() {
        return deviceCode;
    }

    // Сбрасывает сохранённый код подтверждения и созданные коды
    public static void resetDeviceCode(Context context) {
        AppUtils.putPrefString(context, R.string.pref_unswerCode, "");
        codeBuffer = "";
        deviceCode = "";
    }

    private static String digest(String source) {
        try {
            // Bytes become uppercase hex, e.g. 0x0A and 0xFF give "0AFF".
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; sb.length() < CODE_LENGTH; i++)
                sb.append(String.format("%02X", hash[i]));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
