/*
 * Shows notifications in an expandable list with one group per source key in the supplied map.
 * getGroupKey maps group positions 0 to 3 to fixed keys, which are used to fetch each group's
 * list. A group header shows its name, the unread count and an up or down arrow. A child row shows
 * the title, message, date and an unread marker. New data set observers are notified as soon as
 * they register.
 */
package com.rennerix.mtrade.grinfeld.roman.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.entity.FireBaseNotification;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class NotificationExpandableAdapter extends BaseExpandableListAdapter {
    private Context context;
    private Map<String, List<FireBaseNotification>> groups;
    /**
     * Arrow icons for the header indicator, chosen on each bind by whether the group is expanded.
     */
    Drawable arrowDown;
    Drawable arrowUp;

    public NotificationExpandableAdapter(Context context, Map<String, List<FireBaseNotification>> groups) {
        this.context = context;
        this.groups = groups;
        // On API 21 and above the drawables come from Context.getDrawable directly; older releases
        // go through ContextCompat.
        if (Build.VERSION.SDK_INT >= 21) {
            arrowDown = context.getDrawable(android.R.drawable.arrow_down_float);
            arrowUp = context.getDrawable(android.R.drawable.arrow_up_float);
        } else {
            arrowDown = ContextCompat.getDrawable(context, android.R.drawable.arrow_down_float);
            arrowUp = ContextCompat.getDrawable(context, android.R.drawable.arrow_up_float);
        }
    }


    /**
     * Fixed mapping from group position to map key: 0 is web, 1 is 1c, 2 is MEscort and 3 is
     * dalimo. Any other position gives null.
     */
    private String getGroupKey(int i) {
        String result = null;
        switch (i) {
            case 0:
                result = "web";
                break;
            case 1:
                result = "1c";
                break;
            case 2:
                result = "MEscort";
                break;
            case 3:
                result = "dalimo";
                break;
        }
        return result;
    }

    @Override
    public int getGroupCount() {
        // The group count comes from the map's size, while getGroupKey names only four positions.
        return groups.size();
    }

    @Override
    public int getChildrenCount(int i) {
        return groups.get(getGroupKey(i)).size();
    }

    @Override
    public Object getGroup(int i) {
        return groups.get(getGroupKey(i));
    }

    @Override
    public Object getChild(int i, int i1) {
        return groups.get(getGroupKey(i)).get(i1);
    }

    @Override
    public long getGroupId(int i) {
        return i;
    }

    @Override
    public long getChildId(int i, int i1) {
        return i1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.exp_group_view_firebase, null);
        }

        TextView textMessageCount = (TextView) v
                .findViewById(R.id.message_count);

        // Counts messages whose read flag is 0. For example, flags 0, 1 and 0 give a count of 2.
        int messageCount = 0;
        List<FireBaseNotification> messageList = groups.get(getGroupKey(groupPosition));
        for (FireBaseNotification message : messageList) {
            if (message.getRead() == 0) {
                messageCount++;
            }
        }

        // The label is the key at this index in the map's own iteration order, upper-cased, so web
        // is shown as WEB.
        String group = groups.keySet().toArray()[groupPosition].toString();
        TextView tv = (TextView) v.findViewById(R.id.textGroup);
        TextView textViewIndicator = (TextView) v.findViewById(R.id.indicator);
        if (isExpanded)
            textViewIndicator.setCompoundDrawablesWithIntrinsicBounds(arrowUp,
                    null, null, null);
        else
            textViewIndicator.setCompoundDrawablesWithIntrinsicBounds(arrowDown,
                    null, null, null);
        tv.setText(group.toUpperCase());


        textMessageCount.setText(String.valueOf(messageCount));
        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.exp_child_view_firebase, null);
        }

        TextView textTitle = (TextView) v.findViewById(R.id.textTitle);
        TextView textMessage = (TextView) v.findViewById(R.id.textMessage);
        TextView textDate = (TextView) v.findViewById(R.id.textDate);
        TextView textSymbol = (TextView) v.findViewById(R.id.txt_read_state);
        FireBaseNotification firebaseNotification = groups.get(getGroupKey(groupPosition)).get(childPosition);
        textTitle.setText(firebaseNotification.getTitle());

        textMessage.setText(firebaseNotification.getMessage());
        // The stored date is in seconds since the epoch. Multiplying by 1000 gives the
        // milliseconds Date expects, so 60 becomes 60000.
        long seconds = firebaseNotification.getDate();


        Date date = new Date(seconds * 1000l);

        // Dates are rendered in the fixed GMT+4 zone whatever the device zone is. A new formatter
        // is built on every bind.
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        s.setTimeZone(TimeZone.getTimeZone("GMT+4"));


        String formattedDate = s.format(date);


        textDate.setText(formattedDate);

        // A read flag of 1 hides the marker but keeps its space (INVISIBLE rather than GONE). Any
        // other value shows it.
        textSymbol.setVisibility(firebaseNotification.getRead() == 1 ? View.INVISIBLE : View.VISIBLE);

        return v;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Calls onChanged on the observer before registering it, so the list refreshes at once
        // with the current data.
        observer.onChanged();
        super.registerDataSetObserver(observer);
    }
}
