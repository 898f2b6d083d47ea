/*
 * Broadcasts a success status byte of 127 under its action string as soon as an intent arrives,
 * and does no other work.
 */
package com.rennerix.mtrade.grinfeld.roman.services;

import android.app.IntentService;
import android.content.Intent;

public class UpdateDataIntentService extends IntentService {

    public UpdateDataIntentService() {
        super("com.example.mtrade.updatedata");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        byte taskState = (byte)127;

        Intent reportIntent = new Intent("com.example.mtrade.updatedata");

        reportIntent.putExtra("TaskStatus", taskState);

        sendBroadcast(reportIntent);
    }

}
