/*
 * Turns incoming Firebase Cloud Messaging messages that carry a notification payload into a system
 * notification; data-only messages show nothing. Tapping the notification starts an activity
 * through an intent built from the message's click action. That intent carries the "id" data value
 * and the notification tag.
 */
package com.rennerix.mtrade.grinfeld.roman.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.rennerix.mtrade.grinfeld.roman.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        showNotification(remoteMessage);
    }

    private void showNotification(RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() == null) {
            return;
        }
        final String title = remoteMessage.getNotification().getTitle();
        final String text = remoteMessage.getNotification().getBody();
        final String tag = remoteMessage.getNotification().getTag();
        final String clickAction = remoteMessage.getNotification().getClickAction();

        // The click action string becomes the intent action, which Android uses to pick the
        // activity to start.
        Intent intent = new Intent(clickAction);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        final String id = remoteMessage.getData().get("id");

        intent.putExtra("id", id);
        intent.putExtra("tag", tag);

        // Request code 0 combined with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras
        // are replaced by those of the newest message.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

         NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.example.trade.download_info")
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // On Lollipop and later, a raw integer resource id is passed as the small icon and an
        // accent colour is set; older versions use the mipmap icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(2131230940);
            builder.setColor(getResources().getColor(R.color.colorBlue));
        } else {
            builder.setSmallIcon(R.mipmap.main_icon);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The fixed id 0 means each new message replaces the notification shown before it.
            notificationManager.notify(0, builder.build());
        }
    }
}
