package com.rennerix.mtrade.grinfeld.roman;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import b.o.b_2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.rennerix.mtrade.grinfeld.roman.net.CoinMarketCapAuthInterceptor;
import com.rennerix.mtrade.grinfeld.roman.net.StorageApi;
import com.rennerix.mtrade.grinfeld.roman.net.PromotionsApi;
import com.rennerix.mtrade.grinfeld.roman.net.PhotoUploadInterceptor;
import com.rennerix.mtrade.grinfeld.roman.database.DatabaseHelper;
import com.rennerix.mtrade.grinfeld.roman.database.DatabaseManager;

import i.h0.a_2;
import i.x;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import l.x.a.h_2;

/**
 * Application object. It owns the static API clients, preferences, the single writable database,
 * notification channels and the forced Russian locale.
 */
public class MyApp extends b_2 {
    @SuppressLint("StaticFieldLeak")
    private static volatile Context appContext;
    private static PromotionsApi apiService;
    private static StorageApi secondApiService;
    private static SharedPreferences prefs;
    /**
     * The helper and database are opened once in onCreate and shared through getDatabase.
     */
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
     * prefs is assigned in attachBaseContext, so user access before that would hit a null field.
     */
    public static String getUser() {
        return prefs.getString("user", null);
    }

    private void initRetrofit() {
        x.b_2 clientBuilder = new x.b_2();
        clientBuilder.a(new CoinMarketCapAuthInterceptor(this));
        a_2 loggingInterceptor = new a_2();
        loggingInterceptor.e(a_2.a_3.BODY);
        clientBuilder.a(loggingInterceptor);
        clientBuilder.f(60, TimeUnit.SECONDS);
        clientBuilder.e(60, TimeUnit.SECONDS);
        x httpClient = clientBuilder.b();

        // Only fields marked with Gson's @Expose are serialized or read, for both API clients.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        l.s.b_2 retrofitBuilder = new l.s.b_2();
        retrofitBuilder
                .c("http://api.shop.example/api/v1/")
                .g(httpClient)
                .b(l.y.a.a_2.f(gson))
                .a(h_2.d());

        l.s retrofit = retrofitBuilder.e();
        apiService = retrofit.b(PromotionsApi.class);


        // Photo uploads use a separate client with its own interceptor and base URL.
        x.b_2 clientBuilderForUploadPhoto = new x.b_2();
        clientBuilderForUploadPhoto.a(new PhotoUploadInterceptor(this));
        a_2 loggingInterceptorForUploadPhoto = new a_2();
        loggingInterceptorForUploadPhoto.e(a_2.a_3.BODY);
        clientBuilderForUploadPhoto.a(loggingInterceptorForUploadPhoto);
        clientBuilderForUploadPhoto.f(60, TimeUnit.SECONDS);
        clientBuilderForUploadPhoto.e(60, TimeUnit.SECONDS);
        x httpClientForUploadPhoto = clientBuilderForUploadPhoto.b();

        l.s.b_2 secondRetrofitBuilder = new l.s.b_2();
        secondRetrofitBuilder
                .c("https://sales.shop.example/api/v1/")
                .g(httpClientForUploadPhoto)
                .b(l.y.a.a_2.f(gson));

        l.s secondRetrofit = secondRetrofitBuilder.e();
        secondApiService = secondRetrofit.b(StorageApi.class);
    }

    private void initDatabase() {
        dbHelper = new DatabaseHelper(this);
        database = dbHelper.getWritableDatabase();
    }

    public static void setUser(String user) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("user", user);
        editor.apply();
    }

    /**
     * Makes ru-RU the JVM default for every later Locale.getDefault() call, including photo time
     * stamps.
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
     * Before API 24 the existing resources are updated in place.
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
        // Preferences are opened here, before onCreate, so the static accessors work as early as
        // possible.
        prefs = getSharedPreferences("mysettings2", Context.MODE_PRIVATE);
    }

    public synchronized SQLiteDatabase getDatabase() {
        return database;
    }

    public void createNotificationChannels() {
        // Channels exist only on Android O and later. Re-creating an existing ID does not change
        // its importance.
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
        appContext = this;
        AuthManager.init(this);
        DatabaseManager.closeDatabase();
        initDatabase();
        createNotificationChannels();
        initRetrofit();
        applyLocale(appContext);
    }

}
