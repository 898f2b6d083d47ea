/*
 * Shows one notification's title and message, read from the "notification" parcelable argument. If
 * there are no arguments or no notification, the two text views keep whatever the layout sets.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.entity.FireBaseNotification;

public class NotificationDetailFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view is inflated on every call, so nothing is cached between creations.
        View rootView = inflater.inflate(R.layout.fragment_firebase_message_detail, container, false);
        TextView tvDetail = rootView.findViewById(R.id.tv_detail);
        TextView tvTitle = rootView.findViewById(R.id.tv_title);
        if (getArguments() != null) {
            FireBaseNotification notification = getArguments().getParcelable("notification");
            if (notification != null) {
                tvTitle.setText(notification.getTitle());
            }
            if (notification != null) {
                tvDetail.setText(notification.getMessage());
            }
        }
        return rootView;
    }
}
