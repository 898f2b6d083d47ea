/*
 * Uploads stored geolocations that have not yet been sent to a server whose host and GPS port come
 * from preferences. Rows with send = 0 are read in time order, 500 at a time, and uploaded. Each
 * uploaded batch is marked sent, and the loop repeats until no unsent rows remain, which also
 * cancels any earlier error notification. A failed upload or any other exception ends the loop and
 * posts a high-priority error notification under the same id. The database comes from
 * DatabaseManager in onCreate and is closed through it in onDestroy.
 */
package com.rennerix.mtrade.grinfeld.roman.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.app.NotificationCompat;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.AuthManager;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.database.DatabaseHelper;
import com.rennerix.mtrade.grinfeld.roman.database.DatabaseManager;
import com.rennerix.mtrade.grinfeld.roman.database.GeolocationDao;
import com.rennerix.mtrade.grinfeld.roman.entity.Geolocation;
import com.rennerix.mtrade.grinfeld.roman.net.UploadRequests;
import com.rennerix.mtrade.grinfeld.roman.net.UploadResult;

import java.net.InetSocketAddress;
import java.util.List;

public class ReportingService extends IntentService {

    private DatabaseHelper database;
    private AuthManager settings = AuthManager.getInstance();
    private String userName;

    public ReportingService() {
        super(ReportingService.class.getSimpleName());
        // The token is read once, when the service instance is constructed. If it is null, every
        // intent handled by this instance returns without uploading.
        userName = settings.getToken();
    }

    @Override
    public void onCreate() {
        database = DatabaseManager.getDatabase(this);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        database = null;
        DatabaseManager.closeDatabase();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (userName == null) {
            return;
        }
        try {
            SQLiteDatabase db = database.getWritableDatabase();

            // отправляем неотправленные геолокации порциями, пока они не закончатся
            while (true) {
                // The filter is "send = 0", ordered by "time", with the limit "500". Because sent
                // rows are marked before the next query, each pass picks up the next batch.
                List<Geolocation> geolocations = GeolocationDao.queryGeolocations(
                        db,
                        String.format("%s = %s", "send", 0),
                        null,
                        "time",
                        "500");

                if (geolocations.size() == 0) {
                    AppUtils.logInfo("#GeolocationService ", "geolocations.size() == 0");
                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        // An empty result means everything has been sent, so a previously posted
                        // error notification is removed.
                        notificationManager.cancel(R.id.notifications_reporting_service_error);
                    }
                    return;
                }

                String serverName = AppUtils.getPrefString(this, R.string.pref_ftp_server);
                // Port 1001 is used when no GPS port preference is set.
                int port = AppUtils.getPrefInt(this, R.string.pref_gpsPort, 1001);

                final UploadRequests.UploadRequestBuilder upb = new UploadRequests.UploadRequestBuilder();
                upb.address(new InetSocketAddress(serverName, port));
                upb.userName(userName);
                upb.geolocations(geolocations);
                final UploadResult dr = upb.build().execute();

                if (dr.isSuccessful()) {
                    AppUtils.logInfo("#GeolocationService response success", dr.toString());
                    final ContentValues cv = new ContentValues(1);
                    cv.put("send", 1);
                    for (Geolocation gl : geolocations) {
                        // Rows are matched by their time value, so every row sharing that time is
                        // marked sent; for example, time 1000 gives "time = 1000".
                        String where = String.format("%s = %s", "time", String.valueOf(gl.getTime()));
                        db.update("geolocations", cv, where, null);
                    }
                } else {
                    AppUtils.logInfo("#GeolocationService 1", String.valueOf(dr.getError()));
                    // Rethrowing sends control to the catch block. Batches uploaded before this
                    // one stay marked as sent.
                    throw dr.getError();
                }
            }
        } catch (Exception e) {
            AppUtils.logInfo("#GeolocationService 2", String.valueOf(e.getMessage()));
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, "com.example.mtrade.download_info")
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle("MTRADE")
                            .setContentText(getString(R.string.reporting_error))
                            .setPriority(2)
                            .setDefaults(Notification.DEFAULT_ALL);

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(mBuilder);
            bigTextStyle.bigText(getString(R.string.failed_to_connect_to_the_server));

            Notification notification = bigTextStyle.build();
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The id matches the cancel call above, so a later run that empties the queue clears
            // this notification.
            notificationManager.notify(R.id.notifications_reporting_service_error, notification);
        }
    }
}
