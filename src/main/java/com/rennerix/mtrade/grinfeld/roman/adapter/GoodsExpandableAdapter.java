/*
 * Binds one of two data sets to an expandable list, chosen by the mode byte. When mode is 5, each
 * group row is a promotion from the promotions list, drawn with its title and its checked and read
 * state, and no group has children. In every other mode, groups and children are lists of maps
 * whose "node" and "subNode" entries hold tree nodes, shown as "name (childCount)". The node tree
 * constructor also loads the add and remove icons, which mark whether a group is expanded.
 */
package com.rennerix.mtrade.grinfeld.roman.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.rennerix.mtrade.grinfeld.roman.AppConstants;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.entity.Node;
import com.rennerix.mtrade.grinfeld.roman.entity.promotions.Datum;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GoodsExpandableAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<Map<String, Node>> groups;
    private List<List<Map<String, Node>>> children;
    private Drawable addIcon, removeIcon;
    /**
     * Mode 5 selects the promotions layout; every other value selects the node tree layout.
     */
    private byte mode;
    List<Datum> promotions;

    /**
     * CONSTRUCTOR
     * @param context context
     * @param mode action type
     */
    public GoodsExpandableAdapter(Activity context, byte mode, List<Datum> promotions) {
        // Groups, children and both icons stay null here. In mode 5 the group methods read
        // promotions instead and getChildrenCount returns 0, so those fields are not read.
        this.context = context;
        this.mode = mode;
        this.promotions = promotions;
    }

    public GoodsExpandableAdapter(Context context, List<Map<String, Node>> groups, List<List<Map<String, Node>>> children, byte mode) {
        this.context = context;
        this.groups = groups;
        this.children = children;
        this.mode = mode;

        // The getDrawable overload that takes a theme needs API 21, so older versions fall back to
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            addIcon = context.getResources().getDrawable(R.mipmap.add,context.getTheme());
            removeIcon = this.context.getResources().getDrawable(R.mipmap.remove,context.getTheme());
        } else {
            if (context == null) return;
            addIcon = context.getResources().getDrawable(R.mipmap.add);
            removeIcon = this.context.getResources().getDrawable(R.mipmap.remove);
        }
    }

    public List<Datum> getPromotions() {
        return promotions;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Promotion groups have no children, so mode 5 returns null here and 0 from
        // getChildrenCount.
        if (mode != 5) {
            return children.get(groupPosition).get(childPosition);
        } else return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, and hasStableIds reports them as stable.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.item_goods_child_matrix, null);
        }

        // The child's node is stored under the "subNode" key. The title becomes "name (n)", where
        // n is the node's childCount, e.g. a node with 12 children shows "(12)".
        Map<String, Node> hm = children.get(groupPosition).get(childPosition);
        Node nodeSub = hm.get("subNode");

        if (nodeSub != null) {
            TextView titleView = (TextView) v.findViewById(R.id.ggi_title);
            if (titleView != null) {
                titleView.setText(String.format("%s (%d)", nodeSub.getName(), nodeSub.childCount()));
            }
        }

        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (mode != 5) {
            return children.get(groupPosition).size();
        } else return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return (mode != 5) ? groups.get(groupPosition) : promotions.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // Whichever list the mode selects also sets the group count, so the promotions list must
        // be non-null in mode 5 and groups must be non-null otherwise.
        return (mode != 5) ? groups.size() : promotions.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v = convertView;

        if (mode == 5) {
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.goods_item_promotions, null);
            }

            TextView titleView = (TextView) v.findViewById(R.id.ggi_title);
            // A checked promotion gets the grey background and an unchecked one a transparent
            // background. A read promotion gets a white title and an unread one a green title.
            v.setBackgroundColor(promotions.get(groupPosition).isChecked() ? context.getResources().getColor(R.color.colorGrey) : context.getResources().getColor(android.R.color.transparent));
            titleView.setTextColor(promotions.get(groupPosition).isRead() ? context.getResources().getColor(R.color.colorWhite) : context.getResources().getColor(R.color.colorGreen));
            titleView.setText(promotions.get(groupPosition).getTitle());
        } else {
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.goods_group_item, null);
            }

            // The group's node is stored under the "node" key; a map without it leaves the
            // recycled row's previous text and colours in place.
            Map<String, Node> hm = groups.get(groupPosition);
            Node node = hm.get("node");

            if (node != null) {
                // set title
                TextView titleView = (TextView) v.findViewById(R.id.ggi_title);
                if (titleView != null) {
                    // The list's isExpanded flag chooses the remove icon for an open group and the
                    // add icon for a closed one.
                    titleView.setCompoundDrawablesWithIntrinsicBounds(isExpanded ? removeIcon : addIcon, null, null, null);
                    titleView.setText(String.format(Locale.getDefault(), "%s (%d)", node.getName(), node.childCount()));
                    titleView.setTextColor(AppConstants.highlightColor);
                }
                // highlight item
                if (node.isSelected()) {
                    v.setBackgroundColor(Color.GRAY);
                } else {
                    v.setBackgroundColor(Color.TRANSPARENT);
                }
                // expand or collapse
                if (node.isExpanded()) {
                    // When the node model says the group is expanded, the list is told to expand
                    // it while the row is drawn, so model state reopens the group. Nothing here
                    // collapses a group whose node is not expanded.
                    ExpandableListView mExpList = (ExpandableListView) parent;
                    if (mExpList != null) {
                        mExpList.expandGroup(groupPosition);
                    }
                }
            }
        }
        return v;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row accepts clicks.
        return true; // make selectable
    }

}
