/*
 * Renders a mixed list of help rows in a RecyclerView, with HeaderItem rows as section titles and
 * FaqItem rows as icon-and-title entries. getItemViewType maps each row's class to a view type.
 * onCreateViewHolder inflates the matching layout into a holder, and onBindViewHolder fills that
 * holder from the row at the same position. setItems replaces the contents and redraws everything;
 * getItem lets click handlers look up the tapped row.
 */
package com.rennerix.mtrade.grinfeld.roman.help;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rennerix.mtrade.grinfeld.roman.R;

import java.util.ArrayList;
import java.util.List;

public class HelpAdapter extends RecyclerView.Adapter {
    /**
     * The adapter's own copy of the rows, changed only through setItems.
     */
    private final ArrayList<HelpRow> items = new ArrayList<>();

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 0 for HeaderItem and 1 for FaqItem must match the checks in onCreateViewHolder; any
        // other HelpRow gets -1.
        if (items.get(position) instanceof HeaderItem) {
            return 0;
        } else if (items.get(position) instanceof FaqItem) {
            return 1;
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder type chosen in onCreateViewHolder follows the row's class, so each cast
        // matches its holder.
        if (holder instanceof HeaderHolder) {
            ((HeaderHolder) holder).bind((HeaderItem) items.get(position));
        }

        if (holder instanceof ItemHolder) {
            ((ItemHolder) holder).bind((FaqItem) items.get(position));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new HelpAdapter.HeaderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.help_and_support_header, parent, false));
        } else if (viewType == 1) {
            return new HelpAdapter.ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.help_and_support_item, parent, false));
        }
        return null;
    }

    public HelpRow getItem(int position) {
        return items.get(position);
    }

    public void setItems(List<HelpRow> dataSource) {
        // Clears, then copies, so later changes to the caller's list do not show up here.
        items.clear();
        items.addAll(dataSource);
        notifyDataSetChanged();
    }

    class HeaderHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        public HeaderHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.header_title);
        }

        public void bind(HeaderItem headerItem) {
            titleView.setText(headerItem.getTitle());
        }
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView iconView;

        public ItemHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.item_title);
            iconView = itemView.findViewById(R.id.item_icon);
        }

        void bind(FaqItem faqItem) {
            titleView.setText(faqItem.getTitle());
            iconView.setImageResource(faqItem.getIconRes());
        }
    }
}
