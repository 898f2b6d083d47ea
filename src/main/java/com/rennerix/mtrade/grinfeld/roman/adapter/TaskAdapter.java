/*
 * Lists tasks with the latest due date first, showing the description, a completion percent, a
 * send label for unreserved tasks, the number of goods and the due date. The constructor sorts the
 * caller's list in place, so the caller sees the new order too.
 */
package com.rennerix.mtrade.grinfeld.roman.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;
import com.rennerix.mtrade.grinfeld.roman.entity.Task;

import java.util.ArrayList;
import java.util.Collections;

public class TaskAdapter extends ArrayAdapter<Task> {
    private ArrayList<Task> tasks;
    private int selectedPosition = -1;

    public TaskAdapter(Context context, ArrayList<Task> data) {
        super(context, R.layout.task_item, data);
        // Sorts descending by dateDue: due values 100, 300 and 200 end up as 300, 200, 100.
        Collections.sort(data, (o1, o2) -> Long.compare(o2.dateDue(), o1.dateDue()));
        this.tasks = data;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.task_item, null);
        }

        if(tasks == null)
            return (convertView);

        Task task = tasks.get(position);
        if (task != null) {
            LinearLayout linear = (LinearLayout) v;
            if (linear != null) {
                // The background is set in both branches, so a recycled row doesn't keep another
                // row's colour.
                if (selectedPosition > -1 && selectedPosition == position)
                    linear.setBackgroundColor(Color.DKGRAY);
                else
                    linear.setBackgroundColor(Color.TRANSPARENT);
            }

            TextView tv = (TextView) v.findViewById(R.id.taskItem_description);
            tv.setText(task.description());

            tv = (TextView) v.findViewById(R.id.taskItem_lbPercent);

            // The percent is all or nothing: status 3 shows 100, and any other status shows 0.
            tv.setText(String.valueOf(task.currentStatus() == 3 ? 100 : 0));

            tv = (TextView) v.findViewById(R.id.taskItem_send);
            // The send label shows only for tasks that are not reserved.
            if(task.isReserved()){
                tv.setVisibility(View.GONE);
            } else {
                tv.setVisibility(View.VISIBLE);
            }

            tv = (TextView) v.findViewById(R.id.taskItem_lbCountGoods);
            // A null goods list shows as 0 goods.
            tv.setText(Integer.toString(task.goodsList() != null ? task.goodsList().size() : 0 ));

            tv = (TextView) v.findViewById(R.id.taskItem_dateDue);
            // dateDue is formatted with TimeFormatter's shared ruShortDateFormat.
            tv.setText(TimeFormatter.ruShortDateFormat.format(task.dateDue()));
        }
        return (v);
    }
}
