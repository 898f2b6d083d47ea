/*
 * Runs as an IntentService: each start is handled on its worker thread, and the service stops
 * itself once no starts remain. Its only work is one broadcast.
 */
package com.rennerix.mtrade.grinfeld.roman.services;

import android.app.IntentService;
import android.content.Intent;

/**
 * Started by the journal when the camera (request 17) returns. CamActivity has already saved the
 * photo file and its PaybackPhoto row, so this only tells the journal's photo grid, through the
 * com.example.mtrade.addphoto broadcast, to list the photos again.
 */
public class AddPhotoIntentService extends IntentService {

    public AddPhotoIntentService() {
        // The name given to the worker thread; it is the same text as the broadcast action.
        super("com.example.mtrade.addphoto");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        sendBroadcast(new Intent("com.example.mtrade.addphoto"));
    }
}
