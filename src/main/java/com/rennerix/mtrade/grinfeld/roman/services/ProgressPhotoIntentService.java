/*
 * Relays the int "extra" progress value from the incoming intent as a broadcast. A null intent
 * yields a broadcast without the extra, and a missing extra is sent as 0.
 */
package com.rennerix.mtrade.grinfeld.roman.services;

import android.app.IntentService;
import android.content.Intent;

public class ProgressPhotoIntentService extends IntentService {

    public ProgressPhotoIntentService() {
        super("com.example.mtrade.progressPhoto");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Intent reportIntent = new Intent("com.example.mtrade.progressPhoto");
        if (intent != null) {
            int progress = intent.getIntExtra("extra", 0);

            reportIntent.putExtra("extra", progress);
        }
        sendBroadcast(reportIntent);
    }
}
