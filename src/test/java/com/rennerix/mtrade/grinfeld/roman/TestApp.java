package com.rennerix.mtrade.grinfeld.roman;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;

import salesstub.SalesServer;

/**
 * The app as tests and the start command run it: the stand-in sales server is started on this
 * machine, and the app's server settings point at it before MyApp starts.
 */
public class TestApp extends MyApp {
    public static SalesServer server;

    @Override
    public void onCreate() {
        try {
            if (server != null)
                server.stop();
            server = SalesServer.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String http = "http://127.0.0.1:" + server.httpPort + "/";
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString(getString(R.string.pref_ftp_server), "127.0.0.1")
                .putString(getString(R.string.pref_serverPort), String.valueOf(server.socketPort))
                .putString(getString(R.string.pref_serverPortPhoto), String.valueOf(server.photoPort))
                .putString(getString(R.string.pref_gpsPort), String.valueOf(server.gpsPort))
                .putString(getString(R.string.pref_server_timeout), "10")
                .putString(getString(R.string.pref_catalog_url), http + "get_images.php?secret=")
                .putString("httpServerUrl", http)
                .putString("promotionsBaseUrl", http + "api/v1/")
                .putString("storageBaseUrl", http + "api/v1/")
                .putString("photoLinkBaseUrl", http + "photos/")
                .putString("storageLinkBaseUrl", http + "storage/")
                .putString("portalUrl", http + "portal")
                .putString("ntpServer", "127.0.0.1")
                .commit();
        resetStatic(AuthManager.class, "instance"); // each test gets a new application in one JVM
        resetStatic(AppConfig.class, "instance"); // else the last test's settings and photo folder stay
        resetStatic(AppConfig.class, "appContext");
        resetStatic(AppConfig.class, "sessionListener");
        installProviders();
        super.onCreate();
    }

    /**
     * What a device does before Application.onCreate and Robolectric's runner does not: creates
     * the content providers the manifest declares (FirebaseInitProvider initialises Firebase).
     */
    private void installProviders() {
        com.google.firebase.FirebaseApp.clearInstancesForTest();
        try {
            for (android.content.pm.ProviderInfo info : getPackageManager().getPackageInfo(getPackageName(),
                    android.content.pm.PackageManager.GET_PROVIDERS).providers)
                ((android.content.ContentProvider) Class.forName(info.name).newInstance()).attachInfo(this, info);
        } catch (ReflectiveOperationException | android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void resetStatic(Class<?> type, String field) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
