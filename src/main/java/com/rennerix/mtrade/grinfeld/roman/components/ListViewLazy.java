/*
 * Acts as its own scroll listener and remembers the row count at which it last asked for more, so
 * each list length triggers onLoadMore at most once.
 */
package com.rennerix.mtrade.grinfeld.roman.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that asks its listener for more rows when the user scrolls near its end. It asks
 * once for each length of the list, so a new request comes only after rows were added.
 */
public class ListViewLazy extends ListView implements AbsListView.OnScrollListener {

    /** How many rows before the end the next page is asked for. */
    private static final int LOAD_THRESHOLD = 5;

    /**
     * Loads the next page of rows.
     */
    public interface ListViewListener {
        void onLoadMore();
    }

    private ListViewListener listViewListener;
    /**
     * Row count at the last request; -1 means no request has been made.
     */
    private int requestedForCount = -1;

    public ListViewLazy(Context context) {
        super(context);
        // Set through super so the view listens to itself; an outside setOnScrollListener call
        // would replace it and stop the loading.
        super.setOnScrollListener(this);
    }

    public ListViewLazy(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public ListViewLazy(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnScrollListener(this);
    }

    public void setListViewListener(ListViewListener listener) {
        this.listViewListener = listener;
        // A new listener may be asked at once, whatever the old one was asked for.
        requestedForCount = -1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Zero counts occur before the first layout and on an empty list.
        if (listViewListener == null || visibleItemCount == 0 || totalItemCount == 0) {
            return;
        }
        if (totalItemCount < requestedForCount) {
            // The list was emptied or restarted: allow a new request.
            requestedForCount = -1;
        }
        // Example: with 20 rows, first visible 10 and 6 visible, 16 ≥ 15 asks once. With 40 rows
        // it asks again when row 35 is reached.
        if (firstVisibleItem + visibleItemCount >= totalItemCount - LOAD_THRESHOLD
                && totalItemCount != requestedForCount) {
            requestedForCount = totalItemCount;
            listViewListener.onLoadMore();
        }
    }
}
