/*
 * Shows goods groups as an expandable tree flattened into a list, and opens the goods of a clicked
 * group. onCreate reads the arguments built by newInstance and starts a GoodsGroupLoadTask. The
 * task reports back through onGoodsGroupLoaded, which stores the tree in rootNodes, rebuilds
 * visibleNodes and the adapter with refreshAdapter, and scrolls to the preselected group. A click
 * toggles the node and may load its children through the group fragment in the main container. It
 * then either replaces that container with a GoodsListFragment or, in the two-pane layout, updates
 * the goods list in the detail pane.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.adapter.GroupListAdapter;
import com.rennerix.mtrade.grinfeld.roman.background.GoodsGroupLoadTask;
import com.rennerix.mtrade.grinfeld.roman.background.GoodsLoadTask;
import com.rennerix.mtrade.grinfeld.roman.background.GroupMatrixLoadTask;
import com.rennerix.mtrade.grinfeld.roman.entity.Client;
import com.rennerix.mtrade.grinfeld.roman.entity.GoodsInDocument;
import com.rennerix.mtrade.grinfeld.roman.entity.GoodsList;
import com.rennerix.mtrade.grinfeld.roman.entity.Node;
import com.rennerix.mtrade.grinfeld.roman.interfaces.ActivityHost;
import com.rennerix.mtrade.grinfeld.roman.interfaces.DataLoadListener;

import java.util.ArrayList;

public class GoodsGroupListFragment extends ListFragment implements DataLoadListener {
    private final static String TAG = "!->GoodsGroupListFragment";
    private static final String LOAD_MODE_KEY = "LoadMode";
    private static final String SELECTED_GROUP_KEY = "GoodsGroupSelected";
    private static final String CURRENT_CLIENT_KEY = "ClientSelected";
    private static final String PRICE_KEY = "price";
    private final static String LIST_VIEW_MODE = "listViewMode";
    private final static String CURRENT_CLIENT_ITEMS = "mExistedItems";
    /**
     * Passed unchanged to the load task, to GoodsListFragment and to showDetail, where 2 selects
     * goods mode 2 and any other value selects 0.
     */
    private byte loadMode = 0;
    private Node selectedGroup = null;
    private Client client = null;
    /**
     * Tree from the last successful load; the flattened list in visibleNodes is rebuilt from it,
     * and its indexes match adapter positions.
     */
    private ArrayList<Node> rootNodes;
    private ArrayList<Node> visibleNodes;
    /**
     * Default used when the arguments carry no LIST_VIEW_MODE entry.
     */
    private byte listViewMode = 2;
    /**
     * Set in onCreateView when a sibling of the container has the id detailFragmentContainer;
     * onListItemClick uses it to choose between replacing the main container and updating the
     * detail pane.
     */
    private boolean inDetailPane = false;

    private String errorMessage;
    View rootView;
    private GroupListAdapter adapter;
    private ArrayList<GoodsInDocument> existingItems;

    /**
     * Depth-first preorder walk that adds each node and then, only if it is expanded, its
     * descendants. Example: roots A (expanded, children A1 and A2) and B (collapsed, with
     * children) give [A, A1, A2, B]. A null list returns null.
     */
    private ArrayList<Node> flattenExpanded(ArrayList<Node> nodes) {
        if (nodes == null) return null;

        ArrayList<Node> result = new ArrayList<>();

        for (Node node : nodes) {
            result.add(node);
            if (node.isExpanded()) {
                result.addAll(flattenExpanded(node.getChild()));
            }
        }

        return result;
    }

    /**
     * Packs every value into the arguments Bundle; onCreate reads them back, and the price is read
     * only when onListItemClick builds a GoodsListFragment.
     */
    public static GoodsGroupListFragment newInstance(byte loadMode, Node selectedGroup,
                                                     Client client, ArrayList<GoodsInDocument> mExistedItems
            , byte listViewMode, String price) {
        Bundle args = new Bundle();
        GoodsGroupListFragment fragment = new GoodsGroupListFragment();
        args.putByte(LOAD_MODE_KEY, loadMode);
        args.putParcelable(SELECTED_GROUP_KEY, selectedGroup);
        args.putParcelable(CURRENT_CLIENT_KEY, client);
        args.putParcelableArrayList(CURRENT_CLIENT_ITEMS, mExistedItems);
        args.putByte(LIST_VIEW_MODE, listViewMode);
        args.putString(PRICE_KEY, price);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Prefers the goods list in the detail container and falls back to the main container. With no
     * client, an empty code and category are passed. If the found fragment is not a
     * GoodsListFragment or is null, the cast or the call throws, and the exception is only logged.
     */
    private void showDetail(byte mode, Node goodsGroup) {
        byte goodsMode = 2;
        if (mode != 2) {
            goodsMode = 0;
        }

        GoodsListFragment goodsListFragment = null;
        String strClientCode = "", strClientCategory = "";
        Fragment fragmentExist = getFragmentManager().findFragmentById(R.id.detailFragmentContainer);
        if (client != null) {
            strClientCode = client.getCode();
            strClientCategory = client.Category();
        }
        try {
            if (fragmentExist != null)
                goodsListFragment = (GoodsListFragment) fragmentExist;
            else
                goodsListFragment = (GoodsListFragment) getFragmentManager().findFragmentById(R.id.fragmentContainer);
            goodsListFragment.setSelectedNode(goodsGroup, strClientCode, strClientCategory, GoodsListFragment.filterMode, goodsMode);
        } catch (Exception e) {
            AppUtils.logInfo(TAG, e.getMessage());
        }
    }

    private void setLoading(boolean loading) {
        // Hiding the list shows the ListFragment's built-in progress indicator instead.
        setListShown(!loading);
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onGoodsGroupLoaded(GoodsGroupLoadTask task) {
        boolean result;
        try {
            // get() returns the task's boolean result; false means the tree could not be loaded.
            result = task.get();
            if (result) {
                rootNodes = task.getGoodsTree();
                refreshAdapter();
                if (selectedGroup != null) {
                    // Linear search that compares group codes ignoring case; the loop stops with i
                    // at the index of the match.
                    int i = -1;
                    for (Node node : visibleNodes) {
                        i++;
                        if (node.getCode().equalsIgnoreCase(selectedGroup.getCode()))
                            break;
                    }
                    if (-1 < i && i < visibleNodes.size()) {
                        this.setSelection(i);
                    }
                }
            } else {
                AppUtils.logError(TAG, errorMessage);
            }
            // Reached on both success and failure, so the progress indicator is removed either
            // way; an exception from get() skips it.
            setLoading(false);
        } catch (Exception e) {
        }
    }

    /**
     * The client code is null when there is no client. The current tree is handed to the task
     * through setGoodsTree before it starts.
     */
    public void startLoadTask(byte loadMode, Client client, Node mGroupSelected) {
        GoodsGroupLoadTask loadTask = new GoodsGroupLoadTask(getActivity(),
                this,
                loadMode,
                mGroupSelected,
                client == null ? null : client.getCode());
        loadTask.setGoodsTree(rootNodes);
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onGroupMatrixLoaded(GroupMatrixLoadTask loadTask) {
    }

    @Override
    public void onGoodsLoaded(GoodsLoadTask loadTask) {
    }

    /**
     * The first call creates the adapter and binds it to the list; later calls replace its
     * contents in place, so the ListView keeps the same adapter.
     */
    public void refreshAdapter() {
        visibleNodes = flattenExpanded(rootNodes);
        if (adapter == null) {
            adapter = new GroupListAdapter(getActivity(), visibleNodes);
            setListAdapter(adapter);
        } else {
            adapter.clear();
            adapter.addAll(visibleNodes);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        ((ActivityHost) getActivity()).updateTitle(null);

        errorMessage = getString(R.string.err_load_metadata);

        // getArguments must be non-null here, which holds when the fragment comes from
        // newInstance.
        loadMode = getArguments().getByte(LOAD_MODE_KEY);
        if (getArguments().containsKey(SELECTED_GROUP_KEY))
            selectedGroup = getArguments().getParcelable(SELECTED_GROUP_KEY);
        if (getArguments().containsKey(CURRENT_CLIENT_KEY))
            client = getArguments().getParcelable(CURRENT_CLIENT_KEY);
        if (getArguments().containsKey(CURRENT_CLIENT_ITEMS))
            existingItems = getArguments().getParcelableArrayList(CURRENT_CLIENT_ITEMS);
        if (getArguments().containsKey(LIST_VIEW_MODE))
            listViewMode = getArguments().getByte(LIST_VIEW_MODE);

        // The load starts only on first creation, not when the fragment is recreated from saved
        // state.
        if (savedInstanceState == null) {
            startLoadTask(loadMode, client, selectedGroup);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        // Clearing right after inflating leaves the options menu empty while this fragment is
        // shown.
        menu.clear();
        ((ActivityHost) getActivity()).updateTitle(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The detail-pane check looks at the children of the container's parent; with a null
        // container or parent, inDetailPane stays false.
        if (container != null) {
            if (container.getParent() != null) {
                ViewGroup root = (ViewGroup) container.getParent();
                for (int j = 0; j < root.getChildCount(); j++) {
                    if (root.getChildAt(j).getId() == R.id.detailFragmentContainer) {
                        inDetailPane = true;
                    }

                }
            }
        }
        return rootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Node node = adapter.getItem(position);
        if (node == null)
            return;
        // toggle flips expansion. On a collapse the list is refreshed at once so the children
        // disappear; an expansion is handled further down.
        node.toggle();
        node.setSelection();
        selectedGroup = node;
        if (!node.isExpanded())
            refreshAdapter();
        if (GoodsListFragment.searchMenuItem != null && GoodsListFragment.searchMenuItem.isActionViewExpanded())
            GoodsListFragment.searchMenuItem.collapseActionView();
        // Whatever fragment is in the main container, cast to this class; when this fragment is
        // the one in that container, it is this instance.
        GoodsGroupListFragment nested = (GoodsGroupListFragment)
                getFragmentManager().findFragmentById(R.id.fragmentContainer);

        if (node.isExpanded()) {
            // children not loaded yet: load them through the fragment in the main container
            if (node.getChild() != null && (node.getChild().size() >= 1 || nested == null)) {
                if (nested != null)
                    nested.refreshAdapter();
            } else {
                AppUtils.logInfo(TAG, "startLoadGoodsGroupTask2");
                nested.startLoadTask(loadMode, client, node);
            }
        }

        if (!inDetailPane) {
            // Single-pane layout: the goods count for the group comes from the app database, and a
            // goods list is opened only when the count is above zero.
            int count = GoodsList.CountInGroup(((MyApp) getActivity().getApplicationContext()).getDatabase(), node.getCode());
            if (count > 0) {
                Fragment newFragment = GoodsListFragment.newInstance(listViewMode, (byte) 0,
                        selectedGroup, loadMode, client, existingItems, getArguments().getString(PRICE_KEY));
                // Added to the back stack, so Back returns to this group list.
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer, newFragment, "!->GoodsListFragment")
                        .addToBackStack("!->GoodsListFragment")
                        .commit();
            }
        } else {
            showDetail(loadMode, selectedGroup);
        }

        // Redraws rows so the new selection and expansion state are visible.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null adapter means the first load has not finished, so the progress indicator shows.
        // When the view is recreated, for example after returning from the back stack, the
        // existing adapter is bound again.
        if (adapter == null) {
            setLoading(true);
        } else {
            setLoading(false);
            setListAdapter(adapter);
        }
    }
}
