/*
 * Shows clients in a list, colouring each name by stop and visit state and toggling icons for
 * sales-plan type and foreign-agent status. One row can be highlighted. setSelectedPosition only
 * stores the index, so the highlight appears the next time the list calls getView for the rows.
 */
package com.rennerix.mtrade.grinfeld.roman.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennerix.mtrade.grinfeld.roman.AppConstants;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.entity.Client;

import java.util.ArrayList;

public class ClientListAdapter extends ArrayAdapter<Client> {
    private ArrayList<Client> clients;
    /**
     * -1 means no row is selected; any value above -1 is compared against each row's position.
     */
    private int selectedPosition = -1;

    public ClientListAdapter(Context context, ArrayList<Client> clients) {
        super(context, R.layout.client_list_item, clients);
        this.clients = clients;
    }


    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        // Counts the adapter's own list reference, so a null list yields zero rows instead of an
        // exception.
        return clients == null ? 0 : clients.size();
    }


    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.client_list_item, null);
        }
        if (this.clients == null) return v;
        Client c = clients.get(position);

        if (c != null) {
            // The cast requires the root of client_list_item to be a RelativeLayout.
            RelativeLayout relativeLayout = (RelativeLayout) v;
            if (relativeLayout != null) {
                // Every branch sets a background because a recycled row may still carry DKGRAY
                // from a previously selected position.
                if (selectedPosition > -1) {
                    if (selectedPosition == position) {
                        relativeLayout.setBackgroundColor(Color.DKGRAY);
                    } else {
                        relativeLayout.setBackgroundColor(Color.TRANSPARENT);
                    }
                } else {
                    relativeLayout.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            TextView tv = v.findViewById(R.id.tv_cliName);
            View img = v.findViewById(R.id.img_type_sales_plan);
            // Only typeSalesPlan 1 shows the sales-plan icon. GONE for other values frees the
            // space the icon took.
            if (c.typeSalesPlan == 1)
                img.setVisibility(View.VISIBLE);
            else
                img.setVisibility(View.GONE);

            View imgForeignAgent = v.findViewById(R.id.img_foreign_agent);
            if (c.isForeignAgent()) {
                imgForeignAgent.setVisibility(View.VISIBLE);
            } else {
                imgForeignAgent.setVisibility(View.GONE);
            }


            if (tv != null) {
                tv.setText(c.mName);
                int colorName;
                // The stop flag takes precedence over the visited state: a stopped client that was
                // also visited shows red, and cyan appears only for visited clients that are not
                // stopped.
                if (c.mIsStop) colorName = Color.RED;
                else if (c.visited()) colorName = Color.CYAN;
                else colorName = AppConstants.highlightColor;
                tv.setTextColor(colorName);
            }

            tv = v.findViewById(R.id.tv_cliPost);
            if (tv != null) {
                tv.setText(c.mPostAddress);
            }

        }
        return v;
    }
}
