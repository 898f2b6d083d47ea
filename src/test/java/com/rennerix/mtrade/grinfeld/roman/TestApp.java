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
        resetAppStatics();
        installProviders();
        super.onCreate();
    }

    /**
     * Robolectric calls this after each test, before it clears the main looper. Background work the
     * test left running (AsyncTasks, HTTP calls, which OkHttp runs on threads named after the URL)
     * may finish first, so its results are posted here and cleared, not delivered in the next test.
     */
    @Override
    public void onTerminate() {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
                || Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("OkHttp http")))) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        super.onTerminate();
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

    /**
     * Static fields outlive the application in one JVM: the EventBus still delivers to the last
     * test's fragments, TaskDao keeps the last test's database, the open order/return, page and
     * filter flags stay. Each is set back to what a fresh process starts with.
     */
    private static void resetAppStatics() {
        String app = "com.rennerix.mtrade.grinfeld.roman.";
        String[] nulls = {"org.greenrobot.eventbus.EventBus.defaultInstance", app + "database.TaskDao.instance",
                app + "entity.Order.currentOrder", app + "entity.Order.mHandler", app + "entity.Returns.mReturn",
                app + "entity.Returns.mHandler", app + "entity.Task.currentTask",
                app + "entity.Monitoring.currentMonitoring", app + "entity.Node.mLastSelected",
                app + "entity.GoodsMatrix.nodes", app + "entity.GoodsMatrix.subNodes", app + "entity.Arrear.mList",
                app + "fragments.GoodsListFragment.documentGoods", app + "fragments.GoodsListFragment.searchMenuItem",
                app + "fragments.GoodsListFragment.currentGoods", app + "fragments.JournalFragment.mainFab",
                app + "fragments.JournalFragment.secondaryFab"};
        try {
            for (String name : nulls) {
                int dot = name.lastIndexOf('.');
                setStatic(Class.forName(name.substring(0, dot)), name.substring(dot + 1), null);
            }
            Class<?> list = Class.forName(app + "fragments.GoodsListFragment");
            setStatic(list, "filterMode", (byte) 1);
            Class<?> clients = Class.forName(app + "fragments.ClientSelectFragment");
            setStatic(clients, "viewPagerPosition", 0);
            setStatic(clients, "searchActive", false);
            setStatic(clients, "attached", false);
            Class<?> journal = Class.forName(app + "fragments.JournalFragment");
            setStatic(journal, "pageSelected", false);
            setStatic(journal, "visitMenuEnabled", false);
            setStatic(journal, "currentMode", 0);
            setStatic(MainActivity.class, "isLoading", true);
            setStatic(Class.forName(app + "fragments.StatisticsFragment"), "confirmImportEnabled", true);
            Class<?> dbProp = Class.forName(app + "database.DbProp");
            setStatic(dbProp, "docNumber", (short) 1);
            setStatic(dbProp, "orderNumber", (short) 1);
            Class<?> document = Class.forName(app + "entity.Document");
            setStatic(document, "mCount", (short) 0);
            setStatic(document, "mList", new java.util.ArrayList<>());
            setStatic(AppConfig.class, "photoServerPort", 10999);
            setStatic(AppConfig.class, "serverTimeout", (byte) 60);
            Class<?> manager = Class.forName(app + "database.DatabaseManager");
            java.lang.reflect.Field instance = manager.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            for (String field : new String[]{"database", "refCount"}) {
                java.lang.reflect.Field f = manager.getDeclaredField(field);
                f.setAccessible(true);
                f.set(instance.get(null), field.equals("refCount") ? (Object) 0 : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void resetStatic(Class<?> type, String field) {
        setStatic(type, field, null);
    }

    private static void setStatic(Class<?> type, String field, Object value) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
