/*
 * Static helpers shared across the app: toasts, price and number formatting, zip extraction,
 * keyboard hiding, telephony identifiers, typed preference reads and writes keyed by string
 * resources, a time zone chosen by server code, and lenient parsers that return a fallback instead
 * of throwing. Preference reads go through getPrefStringOrDefault, which turns a resource ID into
 * a key; the byte, short and int readers parse that string, so numbers must be stored as text. The
 * error, info and warn loggers pass everything to one private log method.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AppUtils {

    /**
     * A null text is skipped; the toast uses the long duration.
     */
    public static void showToast(Context context, String text) {
        if (text == null)
            return;
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void showToastMessage(String text) {
        Context context = BaseApp.getAppContext();
        showToast(context, text);
    }

    /**
     * With foreignAgent set, the price is multiplied by the stored rate and truncated to a whole number:
     * 10.5 × 5.2 = 54.6 gives "54". If the rate is empty or unparsable, two decimals are used
     * whatever foreignAgent says.
     */
    public static String formatPrice(float price, boolean foreignAgent) {
        try {
            float rate = Float.parseFloat(AppUtils.getPrefString(MyApp.getAppContext(), R.string.pref_foreign_price));
            price = foreignAgent ? price * rate : price;
            return foreignAgent ? String.format(Locale.US, "%d\u20b8", (int) price) : String.format(Locale.US, "%.2f\u0420", price);
        } catch (Exception ignored) {
            return String.format(Locale.US, "%.2f\u0420", price);
        }
    }


    /**
     * Extracts inPath/name into outPath and returns false on any exception, leaving files already
     * written in place. No directories are created, so an entry inside a folder that does not
     * exist under outPath, or a directory entry, makes the open fail and the result false.
     */
    public static boolean unzip(String inPath, String outPath, String name) {
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        ZipInputStream zipInputStream = null;
        try {
            fileInputStream = new FileInputStream(inPath + File.separator + name);
            zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));
            // The trailing separator matters: without it "/data/out" would also match a resolved
            // path like "/data/outX/a".
            String basePath = new File(outPath + File.separator).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                // Each entry is read fully into memory before its file is opened.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = zipInputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, count);
                }
                String file_name = zipEntry.getName();
                byte[] b = byteArrayOutputStream.toByteArray();
                File outFile = new File(outPath + File.separator + file_name);
                // A name such as "../a.txt" resolves outside basePath and throws here, so
                // extraction stops with false.
                if (!outFile.getCanonicalPath().startsWith(basePath)) {
                    throw new IOException("Entry is outside of the target dir: " + file_name);
                }
                fileOutputStream = new FileOutputStream(outFile);
                fileOutputStream.write(b);
                fileOutputStream.close();
            }
        } catch (Exception ex) {
            return false;
        } finally {
            try {
                if (zipInputStream != null) {
                    zipInputStream.close();
                }
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception ignored) {
            }
        }
        return true;
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }


    /**
     * Turns space-separated numbers into characters, subtracting the running count from odd
     * positions and half of it from even ones. For "66 67 69": 66-1 gives 'A', 67-2/2 gives 'B',
     * 69-3 gives 'B', so the result is "ABB". Text without a space is returned unchanged; a
     * non-numeric token throws NumberFormatException.
     */
    public static String parseCharCodes(String str) {
        String[] splitArr = str.split(" ");
        if (splitArr.length <= 1)
            return str;

        String res = "";
        boolean trigger = false;
        byte counter = 1;

        for (String item : splitArr) {
            // Empty tokens from double spaces are skipped without advancing counter or trigger.
            if (item.length() < 1)
                continue;

            res += (char) (trigger ? Short.parseShort(item) - (counter / 2) : Short.parseShort(item) - counter);

            counter++;
            trigger = !trigger;
        }
        return res;
    }

    public static String formatFloat(String format, float value) {
        return String.format(Locale.ENGLISH, format, value);
    }

    public static String formatCurrency(float value) {
        return AppConstants.currencyFormat.format(value);
    }

    /**
     * Uses the three-decimal rateFormat in the English locale.
     */
    public static String formatDecimal(float value) {
        return formatFloat(AppConstants.rateFormat, value);
    }

    /**
     * Returns count(*) for the named table; the cursor is closed before returning.
     */
    public static int countRows(SQLiteDatabase db, String table) {
        Cursor c = db.rawQuery(String.format("SELECT count(*) FROM %s", table), null);
        c.moveToFirst();
        int rowCount = c.getInt(0);
        c.close();
        return rowCount;
    }

    /**
     * An exception from the telephony call, or a null ID in the second branch, gives the fixed
     * fallback string instead.
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId() {
        Context context = MyApp.getAppContext();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceCode = null;
        if (telephonyManager != null)
            try {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    return telephonyManager.getDeviceId();
                } else {
                    deviceCode = telephonyManager.getDeviceId();
                }
            } catch (Exception ignored) {
            }
        return (deviceCode == null) ? "0123456789ABCDEFFFFF" : deviceCode;
    }

    @SuppressLint("HardwareIds")
    public static String getPhoneNumber() {
        Context context = MyApp.getAppContext();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = null;
        if (telephonyManager != null)
            try {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    return telephonyManager.getLine1Number();
                } else {
                    phoneNumber = telephonyManager.getLine1Number();
                }
            } catch (Exception ignored) {
            }
        return (phoneNumber == null) ? "+01234567890" : phoneNumber;
    }

    public static String getPrefString(Context context, int id) {
        return getPrefStringOrDefault(context, id, "");
    }

    /**
     * The resource is resolved to a preference key first; if that key is empty, "" is returned
     * even when a different default is given.
     */
    public static String getPrefStringOrDefault(Context context, int id, String defaultValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String name = context.getResources().getString(id, "");
        if (name.equalsIgnoreCase(""))
            return "";
        return sp.getString(name, defaultValue);
    }

    /**
     * Non-numeric, missing or out-of-range text gives 0: "200" overflows a byte and gives 0.
     */
    public static byte getPrefByte(Context context, int id) {
        byte x = 0;
        try {
            x = Byte.parseByte(getPrefString(context, id));
        } catch (Exception ignored) {
        }
        return x;
    }

    /**
     * Parses the text preference; a missing, non-numeric or non-string value gives defaultValue,
     * for example "abc" with default 11001 gives 11001.
     */
    public static int getPrefInt(Context context, int id, int defaultValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String name = context.getResources().getString(id, "");
        try {
            defaultValue = Integer.parseInt(getPrefString(context, id));
        } catch (Exception ignored) {
        }
        return defaultValue;
    }

    public static short getPrefShort(Context context, int id) {
        short x = 0;
        try {
            x = Short.parseShort(getPrefString(context, id));
        } catch (Exception ignored) {
        }
        return x;
    }

    /**
     * A null code gives GMT+03:00. Example: "NV" gives GMT+07:00, "UF" keeps GMT+05:00, and an
     * unlisted code gives GMT+03:00.
     */
    public static String getTimeZone(Context context) {
        String str = "GMT+05:00";
        String serverCode = AppConfig.getServerCode(context);
        if (serverCode != null) {
            switch (serverCode) {
                case "NV":
                    str = "GMT+07:00";
                    break;
                case "SM":
                case "SR":
                case "TL":
                case "UL":
                    str = "GMT+04:00";
                    break;
                case "KH":
                    str = "GMT+10:00";
                    break;
                case "OR":
                case "CH":
                    str = "GMT+05:00";
                    break;
                case "UF":
                    break;
                default:
                    str = "GMT+03:00";
            }
        } else {
            return "GMT+03:00";
        }
        return str;
    }



    private static void log(LogLevel level, String tag, String msg) {
    }

    public static void logError(String TAG, String msg) {
        log(LogLevel.Error, TAG, msg);
    }

    public static void logInfo(String TAG, String msg) {
        log(LogLevel.Info, TAG, msg);
    }

    public static void logWarn(String TAG, String msg) {
        log(LogLevel.Warn, TAG, msg);
    }

    /**
     * Keeps digits and commas only: "1 234,50 x" becomes "1234,50".
     */
    public static String keepDigits(String source) {
        return source.replaceAll("[^0-9,]", "");
    }

    /**
     * Drops CR, LF, single and double quotes, semicolons and percent signs.
     */
    public static String sanitize(String source) {
        return source.replaceAll("[\r\n'\";%]", "");
    }

    /**
     * A comma becomes a decimal point, so "12,5" gives 12.5; null or unparsable text gives 0.
     */
    public static float parseFloatSafe(String str) {
        float x = 0;
        try {
            str = str.replace(',', '.');
            x = Float.parseFloat(str);
        } catch (Exception ignored) {
        }
        return x;
    }

    public static int parseIntSafe(String str) {
        return parseIntOrDefault(str, 0);
    }

    public static int parseIntOrDefault(String str, int defaultValue) {
        int x = defaultValue;
        try {
            x = Integer.parseInt(str);
        } catch (Exception ignored) {
        }
        return x;
    }

    public enum LogLevel {
        Error, Info, Warn
    }

    /**
     * RoundingMode.UP moves away from zero at any nonzero remainder, and the BigDecimal holds the
     * float's exact binary value: 1.231 with 2 places gives 1.24, and 1.1f with 1 place gives 1.2
     * because 1.1f is stored slightly above 1.1.
     */
    public static float roundUp(float value, int places) {
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.UP);
        return bd.floatValue();
    }

    /**
     * commit writes synchronously; an empty resource key writes nothing.
     */
    public static void putPrefLong(Context context, int id, long value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        String name = context.getResources().getString(id, "");
        if (name != null && name.length() > 0) {
            editor.putLong(name, value);
            editor.commit();
        }
    }

    /**
     * Unlike putPrefLong this uses apply, which returns before the write reaches disk.
     */
    public static void putPrefString(Context context, int id, String value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        String name = context.getResources().getString(id, "");
        if (name != null && name.length() > 0) {
            editor.putString(name, value);
            editor.apply();
        }
    }


}
