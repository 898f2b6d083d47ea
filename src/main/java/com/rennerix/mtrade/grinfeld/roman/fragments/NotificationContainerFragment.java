/*
 * Hosts a notification list and its detail, in one or two panes depending on which containers the
 * inflated layout has. onCreateView builds the view once, places a NotificationTreeFragment with
 * any "id" and "tag" arguments passed on, and adds an empty detail pane when the layout has one.
 * showNotification marks the given notification read on the server and in the list, then shows it
 * in a NotificationDetailFragment. onDestroyView detaches the cached view so that the next
 * onCreateView can attach it again.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.adapter.NotificationExpandableAdapter;
import com.rennerix.mtrade.grinfeld.roman.api.ApiClient;
import com.rennerix.mtrade.grinfeld.roman.entity.FireBaseNotification;
import com.rennerix.mtrade.grinfeld.roman.interfaces.ContentFragment;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;

public class NotificationContainerFragment extends Fragment implements ContentFragment {

    private View rootView;

    @Override
    public void showNotification(FireBaseNotification notification, String accessToken,
                                    NotificationExpandableAdapter adapter) {
        Fragment detailFragment = new NotificationDetailFragment();
        // The request runs in the background and nothing waits for its outcome. The local read
        // flag below is set at once either way.
        ApiClient.markNotificationRead(notification.getId(), accessToken)
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                    }

                    @Override
                    public void onFailure(Call call, IOException e) {

                    }
                });
        notification.setRead(1);
        // Refreshes the list so that the entry shows as read.
        adapter.notifyDataSetChanged();
        Bundle args = new Bundle();
        args.putParcelable("notification", notification);
        detailFragment.setArguments(args);
        // A detail container means a two-pane layout, so the detail is swapped in place with no
        // back stack entry. Otherwise the detail replaces the whole content area and goes on the
        // back stack, so Back returns to the list. That commit allows state loss, so a call made
        // after the activity saved its state does not throw.
        if (rootView.findViewById(R.id.detailFragmentContainer) != null) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.detailFragmentContainer, detailFragment)
                    .commit();
        } else {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.contentMain, detailFragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_goods_tree_contener, container, false);
            Fragment tree = new NotificationTreeFragment();
            // With no arguments the tree fragment is added without any.
            if (getArguments() != null) {
                String id = (String) getArguments().get("id");
                String tag = (String) getArguments().get("tag");
                Bundle args = new Bundle();
                args.putString("id", id);
                args.putString("tag", tag);
                tree.setArguments(args);
            }
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentContainer, tree)
                    .commit();
            if (rootView.findViewById(R.id.detailFragmentContainer) != null) {
                NotificationDetailFragment notificationDetailFragment = new NotificationDetailFragment();
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.detailFragmentContainer, notificationDetailFragment)
                        .commit();
            }
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        super.onDestroyView();
    }
}
