/*
 * Shows goods groups as an indented tree of single-line rows. Each row has an expand or collapse
 * icon, a discount icon when the group has a discount, a grey background when selected and its
 * child count after the name.
 */
package com.rennerix.mtrade.grinfeld.roman.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.entity.Node;

import java.util.ArrayList;

public class GroupListAdapter extends ArrayAdapter<Node> {
	private Context context;
	private ArrayList<Node> nodes; // группы товаров
	private Drawable addIcon;
	private Drawable removeIcon;
    private Drawable discountIcon;

    @SuppressLint("NewApi")
    public GroupListAdapter(Context context, ArrayList<Node> nodes) {
        super(context, R.layout.goods_group_item, nodes);
        this.context = context;
        this.nodes = nodes;
	    // From API 21 the icons come from Context.getDrawable; older versions use ContextCompat.
	    if (Build.VERSION.SDK_INT >= 21) {
            addIcon = context.getDrawable(R.mipmap.add);
            removeIcon = context.getDrawable(R.mipmap.remove);
            discountIcon = context.getDrawable(R.mipmap.discount);
        } else {
            addIcon = ContextCompat.getDrawable(context, R.mipmap.add);
            removeIcon = ContextCompat.getDrawable(context, R.mipmap.remove);
            discountIcon = ContextCompat.getDrawable(context, R.mipmap.discount);
        }
	}

	@Override
	public int getCount() {
		return nodes == null ? 0 : nodes.size();
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		GroupViewHolder holder = null;
		View view = convertView;
		if (view == null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.goods_group_item, null);
			holder = new GroupViewHolder();
			holder.titleView = (TextView) view.findViewById(R.id.ggi_title);
			view.setTag(holder);
		} else holder = (GroupViewHolder) view.getTag();
		Node node = null;
		// If the lookup throws, the error is logged and the row is returned without being rebound.
		try {
			node = nodes.get(position);
		} catch (Exception e) {
			AppUtils.logError("!->GoodsGroupAdapter", e.toString());
		}
		if (node != null) {
			if (holder.titleView != null) {
                String name;
				Drawable icon; // изображение для папки
				// An expanded node shows the remove icon and a collapsed node shows the add icon.
				icon = node.isExpanded() ? removeIcon : addIcon;
				Drawable discountIcon = null;
				// The discount icon goes on the right side only when discount is above zero.
				if (node.discount() > 0) {
                    discountIcon = this.discountIcon;
                }

                holder.titleView.setCompoundDrawablesWithIntrinsicBounds(icon, null, discountIcon, null);

                if (node.isSelected()) {
                    view.setBackgroundColor(Color.GRAY);
                } else {
                    view.setBackgroundColor(Color.TRANSPARENT);
                }

                // Each tree level indents by 20 pixels, so a level-2 node starts 40 pixels in.
                holder.titleView.setPadding(node.getLevel() * 20, 0, 0, 0);
                final int numOfChild = (node.getChild() != null) ? node.getChild().size() : 0;
                // A node with children shows the count in brackets, for example "Name (3)". A null
                // or empty child list shows the name alone.
                name = (numOfChild > 0) ? String.format("%s (%d)", node.getName(), numOfChild) : node.getName();
                holder.titleView.setText(name);
            }
		}
		return view;
	}

	private static class GroupViewHolder {
		public TextView titleView;
	}
}
