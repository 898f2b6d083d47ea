/*
 * Application class that sets up shared state on start: a static application context, a private
 * preferences file for the user code, one open writable SQLite database, two notification
 * channels, two Retrofit services, and a ru-RU default locale. attachBaseContext loads the
 * preferences before onCreate, so getUserCode and setUser work from then on. Other classes reach
 * this state through the static getters and getDatabase. The API services stay null until onCreate
 * has run initRetrofit.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import androidx.multidex.MultiDexApplication;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.rennerix.mtrade.grinfeld.roman.net.CoinMarketCapAuthInterceptor;
import com.rennerix.mtrade.grinfeld.roman.net.StorageApi;
import com.rennerix.mtrade.grinfeld.roman.net.PromotionsApi;
import com.rennerix.mtrade.grinfeld.roman.net.PhotoUploadInterceptor;
import com.rennerix.mtrade.grinfeld.roman.database.DatabaseHelper;
import com.rennerix.mtrade.grinfeld.roman.database.DatabaseManager;

import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.OkHttpClient;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class MyApp extends MultiDexApplication {
    @SuppressLint("StaticFieldLeak")
    private static volatile Context appContext;
    private static PromotionsApi apiService;
    private static StorageApi secondApiService;
    private static SharedPreferences prefs;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public static PromotionsApi getApiService() {
        return apiService;
    }

    public static StorageApi getSecondApiService() {
        return secondApiService;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Returns null when no user has been stored with setUser.
     */
    public static String getUserCode() {
        return prefs.getString("user", null);
    }

    /**
     * Builds two independent clients with 60-second read and connect timeouts. The first adds the
     * auth interceptor, logs bodies only in debuggable builds, takes its base URL from the
     * "promotionsBaseUrl" preference and adapts calls to RxJava2. The second adds the photo upload
     * interceptor, always logs bodies, reads "storageBaseUrl" and has only Retrofit's default call
     * adapters.
     */
    private void initRetrofit() {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.addInterceptor(new CoinMarketCapAuthInterceptor(this));
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // FLAG_DEBUGGABLE is set for debug builds, so release builds log nothing from this client.
        loggingInterceptor.setLevel((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        clientBuilder.addInterceptor(loggingInterceptor);
        clientBuilder.readTimeout(60, TimeUnit.SECONDS);
        clientBuilder.connectTimeout(60, TimeUnit.SECONDS);
        OkHttpClient httpClient = clientBuilder.build();

        // With excludeFieldsWithoutExposeAnnotation, model fields without @Expose are neither
        // serialized nor deserialized by either service.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        retrofit2.Retrofit.Builder retrofitBuilder = new retrofit2.Retrofit.Builder();
        retrofitBuilder
                .baseUrl(android.preference.PreferenceManager.getDefaultSharedPreferences(this).getString("promotionsBaseUrl", "http://api.shop.example/api/v1/"))
                .client(httpClient)
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create());

        retrofit2.Retrofit retrofit = retrofitBuilder.build();
        apiService = retrofit.create(PromotionsApi.class);


        OkHttpClient.Builder clientBuilderForUploadPhoto = new OkHttpClient.Builder();
        clientBuilderForUploadPhoto.addInterceptor(new PhotoUploadInterceptor(this));
        HttpLoggingInterceptor loggingInterceptorForUploadPhoto = new HttpLoggingInterceptor();
        loggingInterceptorForUploadPhoto.setLevel(HttpLoggingInterceptor.Level.BODY);
        clientBuilderForUploadPhoto.addInterceptor(loggingInterceptorForUploadPhoto);
        clientBuilderForUploadPhoto.readTimeout(60, TimeUnit.SECONDS);
        clientBuilderForUploadPhoto.connectTimeout(60, TimeUnit.SECONDS);
        OkHttpClient httpClientForUploadPhoto = clientBuilderForUploadPhoto.build();

        retrofit2.Retrofit.Builder secondRetrofitBuilder = new retrofit2.Retrofit.Builder();
        secondRetrofitBuilder
                .baseUrl(android.preference.PreferenceManager.getDefaultSharedPreferences(this).getString("storageBaseUrl", "https://sales.shop.example/api/v1/"))
                .client(httpClientForUploadPhoto)
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create(gson));

        retrofit2.Retrofit secondRetrofit = secondRetrofitBuilder.build();
        secondApiService = secondRetrofit.create(StorageApi.class);
    }

    private void initDatabase() {
        dbHelper = new DatabaseHelper(this);
        // Opens the database once (creating or upgrading it through DatabaseHelper) and keeps that
        // connection for the life of the process.
        database = dbHelper.getWritableDatabase();
    }

    public static void setUser(String user) {
        // apply makes the value readable from prefs at once and writes the file in the background.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("user", user);
        editor.apply();
    }

    /**
     * Sets the JVM default locale to ru-RU, which also affects Locale.getDefault() users such as
     * date formatting. From API 24 the locale is carried by the returned configuration context;
     * earlier versions change the given context's resources in place.
     */
    private Context applyLocale(Context context) {
        final Locale appLocale = new Locale("ru", "RU");
        Locale.setDefault(appLocale);
        if (Build.VERSION.SDK_INT >= 24) {
            return updateLocaleContext(context, appLocale);
        } else {
            return updateLocaleLegacy(context, appLocale);
        }
    }

    @TargetApi(24)
    private Context updateLocaleContext(Context context, Locale locale) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    /**
     * Changes the configuration of the context's shared resources in place and returns the same
     * context.
     */
    private Context updateLocaleLegacy(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Preferences are loaded here, before onCreate, so the static user accessors work as soon
        // as the base context is attached.
        prefs = getSharedPreferences("mysettings2", Context.MODE_PRIVATE);
    }

    public synchronized SQLiteDatabase getDatabase() {
        return database;
    }

    public void createNotificationChannels() {
        // Channels exist only from Android O. Creating an existing channel id again does not reset
        // importance the user changed, so this can run on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (null != notificationManager) {
                NotificationChannel serviceChannel = new NotificationChannel("com.example.trade.service",
                        "App Service",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(serviceChannel);

                NotificationChannel infoChannel = new NotificationChannel("com.example.trade.download_info",
                        "Download Info",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(infoChannel);

            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Order matters: appContext is set before AuthManager.init; any open database is closed
        // through DatabaseManager before a new one is opened; the locale is applied last.
        appContext = this;
        AuthManager.init(this);
        DatabaseManager.closeDatabase();
        initDatabase();
        createNotificationChannels();
        initRetrofit();
        applyLocale(appContext);
    }

}
