/*
 * The notification comes with an access token and the tree's adapter, so the fragment that shows
 * it can use both without looking them up itself.
 */
package com.rennerix.mtrade.grinfeld.roman.interfaces;

import com.rennerix.mtrade.grinfeld.roman.adapter.NotificationExpandableAdapter;
import com.rennerix.mtrade.grinfeld.roman.entity.FireBaseNotification;

/**
 * The fragment in contentMain that shows a notification picked in the notification tree.
 */
public interface ContentFragment {

    void showNotification(FireBaseNotification notification, String accessToken,
                          NotificationExpandableAdapter adapter);
}
