/*
 * Loads notifications from the server and shows them in an expandable list, grouped by tag into
 * four fixed groups. It chains two OkHttp calls: a login that returns a token, then a notification
 * request that uses the token, the manager code and the server code. The JSON list is parsed on
 * the callback thread and posted to the main thread, where bindNotifications sorts each group
 * newest first. The optional "id" and "tag" arguments preselect a notification. That notification,
 * like any clicked child, goes to the ContentFragment in the contentMain container. A progress
 * dialog is shown while the requests run.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.adapter.NotificationExpandableAdapter;
import com.rennerix.mtrade.grinfeld.roman.entity.FireBaseNotification;
import com.rennerix.mtrade.grinfeld.roman.interfaces.ContentFragment;
import com.rennerix.mtrade.grinfeld.roman.net.ApiClient;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationTreeFragment extends Fragment implements ExpandableListView.OnChildClickListener {

    private ExpandableListView listView;
    /**
     * Maps each tag to its list. Group order is the insertion order, so tagToGroupIndex and
     * groupIndexToTag must agree with it.
     */
    private Map<String, List<FireBaseNotification>> groups;
    private NotificationExpandableAdapter adapter;

    /**
     * These lists are the same objects stored in groups and given to the adapter, so adding to
     * them changes what the adapter shows once it is notified.
     */
    private ArrayList<FireBaseNotification> webNotifications = new ArrayList<>();
    private ArrayList<FireBaseNotification> oneCNotifications = new ArrayList<>();
    private ArrayList<FireBaseNotification> mEscortNotifications = new ArrayList<>();
    private ArrayList<FireBaseNotification> dalimoNotifications =  new ArrayList<>();

    private ContentFragment contentFragment;
    /**
     * From the "id" argument: a notification id to open, or "0" to open the first notification of
     * the group named by selectedTag.
     */
    private String selectedId = null;
    private String selectedTag = null;
    private Handler handler;
    private ProgressDialog progressDialog;

    /**
     * Set by the login response, then used for the notification request and passed along with
     * every notification shown.
     */
    private String token;
    private String userLogin;
    private String userKey;

    /**
     * Notifications whose tag is none of the four known values are skipped by the switch. The put
     * calls store the same list under its existing key, which keeps the LinkedHashMap order. The
     * selected notification is the one whose id matches selectedId, with the last match winning.
     */
    private void bindNotifications(List<FireBaseNotification> notifications){
        if(notifications!=null){
            FireBaseNotification selected = null;
            for(FireBaseNotification notification : notifications){
                if(selectedId!=null&&!selectedId.equals("0")){
                    if(selectedId.equals(String.valueOf(notification.getId()))){
                        selected = notification;
                    }
                }

                String tag = notification.getTag();
                switch (tag) {
                    case "web":
                        webNotifications.add(notification);
                        groups.put("web", webNotifications);
                        break;
                    case "1c":
                        oneCNotifications.add(notification);
                        groups.put("1c", oneCNotifications);
                        break;
                    case "MEscort":
                        mEscortNotifications.add(notification);
                        groups.put("MEscort", mEscortNotifications);
                        break;
                    case "dalimo":
                        dalimoNotifications.add(notification);
                        groups.put("dalimo", dalimoNotifications);
                        break;
                }
            }
            sortByDateDesc(webNotifications);
            sortByDateDesc(oneCNotifications);
            sortByDateDesc(mEscortNotifications);
            sortByDateDesc(dalimoNotifications);
            adapter.notifyDataSetChanged();


            // id "0" opens the first notification of the requested group
            if(selected!=null||(selectedId!=null&&selectedId.equals("0"))){
                // With no tag the first group is used; an unknown tag also maps to 0.
                int groupPosition = selectedTag!=null ? tagToGroupIndex(selectedTag): 0;
                listView.expandGroup(groupPosition);
                // Converts group and first-child coordinates into a flat list index so that row
                // can be marked as checked.
                int x = listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, 0));
                listView.setItemChecked(x, true);
                // Picks the id match if there is one. Otherwise, for id "0", it picks the first
                // notification of the group when that group is non-empty; else it picks null.
                FireBaseNotification notification = selected!=null ? selected : selectedId.equals("0") && !groups.get(groupIndexToTag(groupPosition)).isEmpty() ? groups.get(groupIndexToTag(groupPosition)).get(0) : null;
                if(notification!=null)
                    contentFragment.showNotification(notification, token, adapter);
            }
        }
    }

    /**
     * Unknown tags fall through to position 0.
     */
    private int tagToGroupIndex(String tag){
        int position = 0;
        switch (tag){
            case "web":
                position = 0;
                break;
            case "1c":
                position = 1;
                break;
            case "MEscort":
                position = 2;
                break;
            case "dalimo":
                position = 3;
                break;
        }
        return position;
    }

    /**
     * Inverse of tagToGroupIndex; indexes outside 0 to 3 give null.
     */
    private String groupIndexToTag(int groupIndex){
        String tag = null;
        switch (groupIndex){
            case 0:
                tag = "web";
                break;
            case 1:
                tag = "1c";
                break;
            case 2:
                tag = "MEscort";
                break;
            case 3:
                tag = "dalimo";
                break;
        }
        return tag;
    }

    private void sortByDateDesc(ArrayList<FireBaseNotification> notifications){
        // Compares v2 to v1, which sorts newest first; dates 100, 300, 200 become 300, 200, 100.
        Collections.sort(notifications, (v1, v2)-> Long.valueOf(v2.getDate()).compareTo(v1.getDate()));
    }

    @Override
    public boolean onChildClick(ExpandableListView listView,
                                View v, int groupPosition, int childPosition,
                                long id) {
        // Finds the group list from the position through groupIndexToTag, which matches the order
        // of the adapter's groups.
        FireBaseNotification notification = groups
                .get(groupIndexToTag(groupPosition)).get(childPosition);
        contentFragment.showNotification(notification, token, adapter);

        int x = listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
        listView.setItemChecked(x, true);
        // Returning false leaves the click unconsumed, so the list still runs its default
        // handling.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The content fragment must already be in contentMain; preselection and clicks call it.
        contentFragment = (ContentFragment) getFragmentManager().findFragmentById(R.id.contentMain);
        View view = inflater.inflate(R.layout.fragment_firebase_message, container, false);
        if(getArguments()!=null){
            selectedId = (String) getArguments().get("id");
            selectedTag = (String) getArguments().get("tag");
        }
        listView = (ExpandableListView) view.findViewById(R.id.exListView);

        // A LinkedHashMap keeps the insertion order, so the groups appear as web, 1c, MEscort,
        // dalimo at indexes 0 to 3.
        groups = new LinkedHashMap<>();

        groups.put("web", webNotifications);
        groups.put("1c", oneCNotifications);
        groups.put("MEscort", mEscortNotifications);
        groups.put("dalimo", dalimoNotifications);

        adapter = new NotificationExpandableAdapter(getActivity(), groups);
        listView.setAdapter(adapter);

        userLogin = AppConfig.getServerCode(getActivity());
        userKey = AppConfig.getInstance(getActivity()).getManagerCode();

        // OkHttp runs enqueue callbacks on a background thread, so UI work is posted through this
        // main-thread handler.
        handler = new Handler(Looper.getMainLooper());
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please wait...");
        progressDialog.show();

        // The login must succeed first because its token is needed for the notification request.
        ApiClient.login().enqueue(new Callback() {
            @Override
            public void onResponse(Call httpCall, Response httpResponse) throws IOException {
                try {
                    String responseStr = httpResponse.body().string();
                    JSONObject object = new JSONObject(responseStr);
                    token = object.getString("token");
                    AppUtils.logInfo("#FragmentFireBaseMessageTreeView", userKey + " " + userLogin);
                    ApiClient.getNotifications(token, userKey, userLogin).enqueue(new Callback() {
                        @Override
                        public void onResponse(Call httpCall, Response httpResponse) throws IOException {
                            try {
                                List<FireBaseNotification> notifications = new ArrayList<>();
                                String body = httpResponse.body().string();
                                JSONObject object = new JSONObject(body);
                                // "data" is read as a string and parsed again as a JSON array.
                                String result = object.getString("data");
                                JSONArray array = new JSONArray(result);
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject notificationJson = array.getJSONObject(i);
                                    int id = notificationJson.getInt("id");
                                    String title = notificationJson.getString("title");
                                    String bodyMessage = notificationJson.getString("body");
                                    String tag = notificationJson.getString("tag");
                                    int isRead = notificationJson.getInt("read");
                                    long dateLong = notificationJson.getLong("date");
                                    notifications.add(new FireBaseNotification(id, title, bodyMessage, tag, isRead, dateLong));
                                }
                                // Binding touches views and the adapter, so it runs on the main
                                // thread together with the dismissal.
                                handler.post(()->{
                                    bindNotifications(notifications);
                                    progressDialog.dismiss();
                                });
                            } catch (JSONException e) {
                                AppUtils.logInfo("#FragmentFireBaseMessageTreeView", e.getMessage());
                                progressDialog.dismiss();
                            }
                        }

                        @Override
                        public void onFailure(Call httpCall, IOException e) {
                            // On failure the dialog is only dismissed, and the groups stay empty.
                            handler.post(()->{
                                progressDialog.dismiss();
                            });
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.post(()->progressDialog.dismiss());
                }


            }

            @Override
            public void onFailure(Call httpCall, IOException e) {
                AppUtils.logInfo("#FragmentFireBaseMessageTreeView", e.getMessage());
                // A failed login never sends the notification request.
                handler.post(()->progressDialog.dismiss());
            }
        });

        listView.setOnChildClickListener(this);
        return view;
    }
}
