/*
 * Holds the app's settings as one lazily built AppConfig instance read from the default
 * SharedPreferences, plus static helpers that read or write single preferences. getInstance builds
 * the instance through loadPreferences on first use, and reload or preferenceListener replace it
 * with a new one, so callers should fetch it again after a change instead of keeping an old
 * reference. loadPreferences also picks a storage folder through findStoragePath and creates its
 * Photos subfolder. The photo port and the timeout are static fields, so they survive rebuilds,
 * and their setters keep the old value when the new one is out of range.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.rennerix.mtrade.grinfeld.roman.interfaces.RedoHandler;

import java.io.File;
import java.util.Locale;
import java.util.StringTokenizer;

public class AppConfig {

    /**
     * Rebuilds the shared instance on every key except "TimeZone", using the context stored by the
     * constructor or by getInstance. A change to "ftpServer" or "ManagerCode" also asks
     * sessionListener, if one is set, to start a sync.
     */
    public static SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
                    if (!key.equals("TimeZone"))
                        instance = loadPreferences(appContext);
                    if (key.equals("ftpServer") || key.equals("ManagerCode"))
                        if (sessionListener != null)
                            sessionListener.onSyncRequested();
                }
            };

    /**
     * Fixed at 3 and returned by getProtocolVersion; no code here changes it.
     */
    private static byte protocolVersion = 3;
    /**
     * Application context, kept so the listener can rebuild settings without a caller passing a
     * context in.
     */
    private static Context appContext;
    private static AppConfig instance;

    //region Fields

    public static RedoHandler sessionListener;

    private String managerCode = null; //Код мен
    private String dataDir = null;
    private String photosDir = null;
    private String ftpServer = null;
    private String ftpServerA = null;
    /**
     * Used when no root code is stored.
     */
    private String rootCode = "00000";
    private short maxWheelItems = 30;
    private String measure = "Штуки";

    public String connectionServer;


    /**
     * Tokens split on "|" from the autoOrder preference, filled by loadPreferences.
     */
    public String[] autoOrderItems = null;
    /**
     * -1 is the default when no index is stored.
     */
    public byte autoOrderSelectedIndex = -1;

    /**
     * Static, so a value accepted by setPhotoServerPort stays across reload; 10999 remains until a
     * port between 1 and 65534 is stored.
     */
    private static int photoServerPort = 10999;
    /**
     * Static, 60 by default; setServerTimeout only replaces it with a positive value.
     */
    private static byte serverTimeout = 60;


    //endregion
    //region Init
    private AppConfig(Context context) {
        // Each load overwrites the static context with the application context, so an Activity is
        // not kept alive by it.
        appContext = context.getApplicationContext();
    }

    /**
     * Writes under the literal key "region", not a resource key; apply saves in the background.
     */
    static void saveRegion(Context context, String srcKey) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("region", srcKey);
        editor.apply();
    }


    /**
     * mkdir creates only the last path element, so if the parent is missing it returns false and
     * no directory is made; an existing path is left as it is.
     */
    private static void createDir(String path) {
        File dir = new File(path);
        if (!dir.exists())
            try {
                if (dir.mkdir()) {
                    AppUtils.logInfo("!->App", "Каталог создан - " + path);
                }
            } catch (Exception e) {
                AppUtils.logError("!->App", "Не удалось создать каталог");
            }
    }


    /**
     * Always builds a fresh instance, even if one exists, unlike getInstance.
     */
    public static void reload(Context context) {
        instance = loadPreferences(context);
    }

    /**
     * The first caller's context supplies appContext; later calls return the cached instance until
     * reload or the listener replaces it.
     */
    public static AppConfig getInstance(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        if (instance == null) {
            instance = loadPreferences(context);
        }
        return instance;
    }

    /**
     * Picks a candidate root from the manufacturer and OS version, then appends exchangeCode. If
     * that folder exists it is used; otherwise the folder under primary external storage is
     * created and returned. With no DeviceInfo the candidate is primary external storage itself.
     */
    private static String findStoragePath(DeviceInfo deviceInfo) {
        String externalStorageDirectory = Environment.getExternalStorageDirectory().getPath();
        if (deviceInfo != null) {
            float version = 0;
            try {
                // Parses at most the first three characters: "4.4.2" becomes "4.4", giving 4.4;
                // "10" gives 10. A release string that will not parse leaves version at 0.
                version = Float.valueOf(deviceInfo.getOsVersion().length() <= 3 ? deviceInfo.getOsVersion() : deviceInfo.getOsVersion().substring(0, 3));
            } catch (Exception ignored) {
            }

            // Manufacturer is already lower-cased by DeviceInfo. For samsung with version 4.4 the
            // candidate is "//mnt/extSdCard"; below 4 it is external_sd under primary storage.
            if (deviceInfo.getManufacturer().contains("samsung")) {
                externalStorageDirectory = version >= 4 ? "//mnt" + File.separator + "extSdCard" : externalStorageDirectory + File.separator + "external_sd";
            } else if (deviceInfo.getManufacturer().contains("digma") || deviceInfo.getManufacturer().toLowerCase().contains("zte") || deviceInfo.getManufacturer().toLowerCase().contains("irbis")) {
                externalStorageDirectory = "//storage/emulated/0";
            } else externalStorageDirectory = "//mnt" + File.separator + "sdcard2";
        }
        // Example: candidate "//mnt/sdcard2" gives "//mnt/sdcard2/IMPEXP" when exchangeCode is
        // "IMPEXP".
        String dir = externalStorageDirectory + File.separator + AppConstants.exchangeCode;
        File file = new File(dir);
        if (file.exists())
            return dir;

        // Fallback used whenever the device-specific folder does not exist.
        dir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + AppConstants.exchangeCode;
        createDir(dir);
        return dir;
    }

    /**
     * Builds a new AppConfig from preferences. Every read is inside one try, so an exception at
     * any step skips the rest and leaves those fields at their defaults; for example dataDir and
     * photosDir stay null.
     */
    @SuppressLint("StringFormatInvalid")
    private static AppConfig loadPreferences(Context context) {
        AppConfig config = new AppConfig(context);

        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String codeManager = "XXXXXX";
            config.managerCode = sp.getString(context.getResources().getString(R.string.pref_codeManager, codeManager), "");

            String key = sp.getString(context.getString(R.string.pref_unswerCode), "");

            String[] items = context.getResources().getStringArray(R.array.list_prices);
            String selected = sp.getString(context.getString(R.string.pref_priceLevel), items[2]);

            int index;
            for (index = 0; index < items.length && items[index].compareToIgnoreCase(selected) != 0; index++) ;

            config.rootCode = sp.getString(context.getString(R.string.pref_root_code), "00000");
            config.measure = sp.getString(context.getString(R.string.pref_meash), "");
            // getInt throws ClassCastException if this key was stored as text, which ends the
            // whole load through the outer catch.
            config.maxWheelItems = (short) sp.getInt(context.getString(R.string.pref_maxWheelItemscount), 30);
            try {
                String settingValue = sp.getString(context.getString(R.string.pref_autoOrder), "AutoOrder");
                if (settingValue != null) {
                    // Splits on "|": "A|B|C" gives three items; the default "AutoOrder" gives one;
                    // an empty string gives an empty array.
                    StringTokenizer stringTokenizer = new StringTokenizer(settingValue, "|");
                    config.autoOrderItems = new String[stringTokenizer.countTokens()];
                    // A byte index wraps after 127, so a value with more than 128 tokens throws
                    // here and only this inner catch logs it.
                    byte iterator = 0;
                    while (stringTokenizer.hasMoreElements()) {
                        config.autoOrderItems[iterator] = stringTokenizer.nextToken();
                        iterator++;
                    }
                }
            } catch (Exception e) {
                AppUtils.logError("!->App.parseAutoOrder", e.toString());
            }


            // The stored int is cast to byte, so 200 becomes -56.
            config.autoOrderSelectedIndex = (byte) sp.getInt(context.getString(R.string.pref_autoOrderSelectedIndex), -1);


            config.ftpServer = AppUtils.getPrefString(context, R.string.pref_ftp_server);
            String ftpLogin = AppUtils.getPrefString(context, R.string.pref_ftp_login);
            String ftpPassword = AppUtils.getPrefString(context, R.string.pref_ftp_password);
            config.ftpServerA = AppUtils.getPrefString(context, R.string.pref_ftp_serverA);

            // These setters check ranges; stored strings are parsed by AppUtils, and missing or
            // non-numeric values give the given defaults.
            config.setGpsPort(AppUtils.getPrefInt(context, R.string.pref_gpsPort, 11001));
            config.setServerPort(AppUtils.getPrefInt(context, R.string.pref_serverPort, 0));
            config.setPhotoServerPort(AppUtils.getPrefInt(context, R.string.pref_serverPortPhoto, 0));
            // getPrefByte returns 0 for a missing value or one above 127, and setServerTimeout
            // ignores 0, so the timeout then keeps its current value.
            config.setServerTimeout(AppUtils.getPrefByte(context, R.string.pref_server_timeout));
            config.connectionServer = AppUtils.getPrefString(context, R.string.pref_connection_server);

            DeviceInfo deviceInfo = null;
            // Any failure building DeviceInfo leaves it null, which makes findStoragePath use
            // primary external storage.
            try {
                deviceInfo = DeviceInfo.fromContext(context);
            } catch (Exception ignored) {
            }

            config.dataDir = findStoragePath(deviceInfo);
            config.photosDir = config.dataDir + File.separator + "Photos";
            // Done after dataDir is set, so Photos is created inside the chosen folder.
            createDir(config.photosDir);

        } catch (Exception e) {
            AppUtils.logError("!->App.loadPref", e.toString());
        }
        return config;
    }


    public void setGpsPort(int i) {

    }

    public void setFtpServerA(String ftpServerA) {
        this.ftpServerA = ftpServerA;
    }

    //endregion
    //region Methods

    public void setServerPort(int i) {

    }

    /**
     * Zero or negative values are ignored.
     */
    public void setServerTimeout(byte timeout) {
        if (timeout > 0) {
            serverTimeout = timeout;
        }
    }

    /**
     * Example: dataDir "/sdcard/IMPEXP" and manager code "M01" give
     * "/sdcard/IMPEXP/M01_dolgi.html".
     */
    public String getDolgiPath() {
        return String.format("%s%s%s", getDataDir(), File.separator, getDolgiFileName());
    }

    /**
     * Finds the stored server in values_servers and returns the two characters before the last one
     * of the key at the same index, so key_servers must be at least as long as values_servers.
     * Returns null when nothing matches, including the "-1" default.
     */
    public static String getServerCode(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String server = sp.getString(context.getString(R.string.pref_ftp_server), "-1");
        String[] keys = context.getResources().getStringArray(R.array.key_servers);
        String[] values = context.getResources().getStringArray(R.array.values_servers);
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(server)) {
                int len = keys[i].length();
                // For key "abcNVz" (length 6) this is substring(3, 5), which is "NV"; a key
                // shorter than three characters throws.
                return keys[i].substring(len - 3, len - 1);
            }
        }
        return null;
    }

    /**
     * Same lookup as getServerCode but over id_servers, returning the whole entry, or "0" when the
     * stored server is not in the list.
     */
    public static String getServerId(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String server = sp.getString(context.getString(R.string.pref_ftp_server), "-1");
        String[] keys = context.getResources().getStringArray(R.array.id_servers);
        String[] values = context.getResources().getStringArray(R.array.values_servers);
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(server)) {
                return keys[i];
            }
        }
        return "0";
    }

    public static void acceptPrivacyPolicy(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(context.getString(R.string.pref_is_check_privacy_policy), true);
        editor.apply();
    }

    /**
     * False until acceptPrivacyPolicy has stored true.
     */
    public static boolean isPrivacyPolicyAccepted(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(context.getString(R.string.pref_is_check_privacy_policy), false);
    }

    public static boolean isTestMode() {
        return false;
    }

    //endregion
    //region Getters/Setters
    public String getManagerCode() {
        return managerCode;
    }

    public String getFtpServer() {
        return ftpServer;
    }

    public String getFtpServerA() {
        return ftpServerA;
    }

    public String getDataDir() {
        return dataDir;
    }

    public short getMaxWheelItems() {
        return maxWheelItems;
    }

    public String getMeasure() {
        return measure;
    }

    public String getPhotosDir() {
        return photosDir;
    }

    public String getRootCode() {
        return rootCode;
    }

    public byte getServerTimeout() {
        return serverTimeout;
    }

    public final byte getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * String.format writes a null manager code as "null", giving "null_dolgi.html".
     */
    public String getDolgiFileName() {
        return String.format(Locale.getDefault(), "%s_dolgi.html", getManagerCode());
    }

    public int getPhotoServerPort() {
        return photoServerPort;
    }

    /**
     * Accepts 1 through 65534; 0 (the default read by loadPreferences) or a larger value keeps the
     * current port.
     */
    public void setPhotoServerPort(int port) {
        if (port > 0 && port < 65535)
            photoServerPort = port;
    }

    //endregion
}
