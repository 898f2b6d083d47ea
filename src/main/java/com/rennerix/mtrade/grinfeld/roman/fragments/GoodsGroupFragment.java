/*
 * Shows an expandable list that is either a goods group tree or, when loadType is 5, a list of
 * promotions, and opens GoodsListFragment for whatever the user picks. onCreate copies the factory
 * arguments into fields, and onCreateView inflates the view once, detects a two-pane layout and
 * wires the click listeners. It then starts the matching load. In group mode a GroupMatrixLoadTask
 * fills the static GoodsMatrix, and onGroupMatrixLoaded binds it. In promotion mode either the
 * cached PromotionsBean is shown, or PromotionsLoader2 fetches pages that arrive in onLoaded or
 * onError. A click on a promotion is saved to the PromotionChecked table; in two-pane mode the
 * detail fragment is updated instead of being replaced.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.app.Fragment;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.adapter.GoodsExpandableAdapter;
import com.rennerix.mtrade.grinfeld.roman.background.GoodsGroupLoadTask;
import com.rennerix.mtrade.grinfeld.roman.background.GoodsLoadTask;
import com.rennerix.mtrade.grinfeld.roman.background.GroupMatrixLoadTask;
import com.rennerix.mtrade.grinfeld.roman.background.PromotionsLoader2;
import com.rennerix.mtrade.grinfeld.roman.interfaces.DataLoadListener;
import com.rennerix.mtrade.grinfeld.roman.entity.Client;
import com.rennerix.mtrade.grinfeld.roman.entity.GoodsInDocument;
import com.rennerix.mtrade.grinfeld.roman.entity.GoodsList;
import com.rennerix.mtrade.grinfeld.roman.entity.GoodsMatrix;
import com.rennerix.mtrade.grinfeld.roman.entity.Node;
import com.rennerix.mtrade.grinfeld.roman.entity.promotions.Datum;
import com.rennerix.mtrade.grinfeld.roman.entity.promotions.PromotionsBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GoodsGroupFragment extends Fragment implements DataLoadListener, PromotionsLoader2.Callback {

    /**
     * Argument key for the visit flag; when it is true onCreateView does not enable this
     * fragment's options menu.
     */
    public static String IS_VISIT_KEY = "is_visit";
    public static String CLIENT_KEY = "Client";

    /**
     * Defaults to 2 but is always overwritten from the arguments in onCreate; it is only passed on
     * to GoodsListFragment.
     */
    private byte listViewMode = 2;
    /**
     * The value 5 selects promotion mode everywhere in this class; any other value selects the
     * group tree.
     */
    private byte loadType;
    private Client client;
    private ArrayList<GoodsInDocument> goodsInDocuments;

    private ExpandableListView listView;
    private GoodsExpandableAdapter adapter;
    View rootView;
    private ProgressBar progressBar;
    private PromotionsLoader2 loader;
    private ProgressDialog progressDialog;
    /**
     * Set in onCreateView when a sibling detailFragmentContainer exists; both click listeners and
     * showPromotions branch on it to update an existing list fragment instead of pushing a new
     * one.
     */
    private boolean hasDetailPane = false;

    /**
     * The dialog exists only after showProgress, so the null check lets onError and onLoaded call
     * this even when no dialog was shown.
     */
    private void dismissProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * The price column is stored under "price" and is read back only when a promotion is opened in
     * single-pane mode.
     */
    public static GoodsGroupFragment newInstance(byte loadType, Client client,
                                                 ArrayList<GoodsInDocument> goodsInDocuments,
                                                 byte listViewMode, String priceColumn, boolean isVisit) {

        Bundle args = new Bundle();
        args.putParcelable(CLIENT_KEY, client);
        args.putByte("listViewMode", listViewMode);
        args.putParcelableArrayList(GoodsInDocument.KEY, goodsInDocuments);
        args.putByte("LoadType", loadType);
        args.putString("price", priceColumn);
        args.putBoolean(IS_VISIT_KEY, isVisit);

        GoodsGroupFragment fragment = new GoodsGroupFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns quietly until the view exists and GroupMatrixLoadTask has filled both static
     * GoodsMatrix collections, so calling it too early leaves the list empty.
     */
    private void bindAdapter() {
        if (listView == null || GoodsMatrix.getNodes() == null || GoodsMatrix.getSubNodes() == null) return;

        adapter = new GoodsExpandableAdapter(getActivity(), GoodsMatrix.getNodes(), GoodsMatrix.getSubNodes(), loadType);
        listView.setAdapter(adapter);
    }

    private void setupListeners(final ExpandableListView list) {

        // Group clicks are handled only in promotion mode; returning false otherwise keeps the
        // default expand and collapse for tree groups.
        list.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            if (loadType != 5) return false;

            GoodsExpandableAdapter adapter1 = (GoodsExpandableAdapter) list.getExpandableListAdapter();
            // Unchecks every promotion before checking the clicked one, so at most one stays
            // checked.
            for (Datum datum : adapter1.getPromotions()) datum.setChecked(false);

            Datum promotion = (Datum) adapter1.getGroup(groupPosition);
            promotion.setChecked(true);
            promotion.setRead(true);

            // Saves promotion_check = 1 on the row whose id_promotion matches, so the checked
            // state is kept in the database.
            ContentValues cv = new ContentValues();
            cv.put("promotion_check", 1);
            SQLiteDatabase db = ((MyApp) getActivity().getApplicationContext()).getDatabase();

            db.update("PromotionChecked", cv, "id_promotion=" + promotion.getId(), null);
            ((GoodsExpandableAdapter) list.getExpandableListAdapter()).notifyDataSetChanged();

            // In single-pane mode the main container is replaced and the change goes on the back
            // stack, so Back returns to this list.
            if (!hasDetailPane) {

                GoodsListFragment listFragment = GoodsListFragment.newPromotionInstance(listViewMode, loadType,
                        promotion.getId(), loadType, client, goodsInDocuments, getArguments().getString("price"),
                        getArguments().getBoolean(IS_VISIT_KEY));

                getFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer, listFragment)
                        .addToBackStack("!->GoodsListFragment")
                        .commit();
            } else {
                // Looks in the detail container first and falls back to the main container; if
                // neither holds a GoodsListFragment the catch swallows the failure, and the click
                // only marks the promotion.
                Fragment f = getFragmentManager().findFragmentById(R.id.detailFragmentContainer);

                try {
                    GoodsListFragment fragment = f != null ? (GoodsListFragment) f :
                            (GoodsListFragment) getFragmentManager().findFragmentById(R.id.fragmentContainer);
                    fragment.showPromotionDetails(promotion.getId());
                } catch (Exception ignored) { }
            }


            // Consuming the click stops the promotion group from expanding.
            return true;
        });

        list.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            // Sub nodes are indexed first by group position and then by child position, and each
            // child map holds its Node under "subNode".
            if (GoodsMatrix.getSubNodes() != null) {

                Node node = GoodsMatrix.getSubNodes().get(groupPosition)
                        .get(childPosition).get("subNode");
                node.setSelection();

                if (!hasDetailPane) {

                    SQLiteDatabase db = ((MyApp) getActivity().getApplicationContext()).getDatabase();
                    // A group with no goods opens nothing, but the click is still consumed.
                    int countGoods = GoodsList.CountInGroup(db, node.getCode());
                    if (countGoods > 0) {

                        ListFragment listFragment = GoodsListFragment.newInstance(listViewMode, loadType,
                                node, loadType, client, goodsInDocuments, null);

                        // Makes this fragment the target of the new list fragment, forwarding this
                        // fragment's own request code.
                        listFragment.setTargetFragment(this, getTargetRequestCode());


                        // The tag "!->GoodsListFragment" is also the tag that showPromotions looks
                        // up with findFragmentByTag.
                        getFragmentManager().beginTransaction()
                                .replace(R.id.fragmentContainer, listFragment,
                                        "!->GoodsListFragment")
                                .addToBackStack("!->GoodsListFragment")
                                .commit();
                    }

                } else {
                    Fragment f = getFragmentManager().findFragmentById(R.id.detailFragmentContainer);

                    // Without a client, empty codes are passed to setSelectedNode.
                    String clCode = client != null ? client.getCode() : "";
                    String catCode = client != null ? client.Category() : "";

                    try {
                        GoodsListFragment fragment = f != null ? (GoodsListFragment) f :
                                (GoodsListFragment) getFragmentManager().findFragmentById(R.id.fragmentContainer);
                        fragment.setSelectedNode(node, clCode, catCode, GoodsListFragment.filterMode, loadType);
                    } catch (Exception e) { AppUtils.logInfo("#GGMFragment", e.getMessage()); }

                }
            }

            return true;
        });

    }

    /**
     * Sorts by title ignoring case (for example "apple" before "Banana") and replaces the adapter.
     * In two-pane mode it then selects the first promotion exactly as a click would, after
     * clearing every checked flag, and stops early on an empty list.
     */
    private void showPromotions(List<Datum> datas) {
        Collections.sort(datas, (o1, o2) -> o1.getTitle().compareToIgnoreCase(o2.getTitle()));

        adapter = new GoodsExpandableAdapter(getActivity(), loadType, datas);
        listView.setAdapter(adapter);
        if (hasDetailPane) {
            for (Datum datum : adapter.getPromotions()) datum.setChecked(false);
            if (datas.size() == 0) return;
            Datum promotion = (Datum) adapter.getGroup(0);
            promotion.setChecked(true);
            promotion.setRead(true);

            ContentValues cv = new ContentValues();
            cv.put("promotion_check", 1);
            SQLiteDatabase db = ((MyApp) getActivity().getApplicationContext()).getDatabase();
            db.update("PromotionChecked", cv, "id_promotion=" + promotion.getId(), null);

            adapter.notifyDataSetChanged();

            // Looks up by tag first, then falls back to the main container; a missing or wrong
            // fragment is ignored by the catch.
            Fragment f = getFragmentManager().findFragmentByTag("!->GoodsListFragment");

            try {
                GoodsListFragment fragment = f != null ? (GoodsListFragment) f :
                        (GoodsListFragment) getFragmentManager().findFragmentById(R.id.fragmentContainer);
                fragment.showPromotionDetails(promotion.getId());
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Not cancelable, so the dialog stays until dismissProgress runs from onLoaded or onError.
     */
    private void showProgress(Context context, String message) {
        progressDialog = new ProgressDialog(context);
        String title = context.getString(R.string.mes_wait_for_load);
        progressDialog.setMessage(message);
        progressDialog.setTitle(title);
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    /**
     * Starts the group matrix task for the client code on the thread pool. A null client starts
     * nothing and leaves the progress bar hidden; onGroupMatrixLoaded hides it again.
     */
    private void loadPromotions(Client client) {
        if (client != null) {
            progressBar.setVisibility(View.VISIBLE);
            new GroupMatrixLoadTask(getActivity(), this, loadType)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, client.getCode());
        }
    }

    @Override
    public void onError(Throwable err) {
        // On failure the cached PromotionsBean is shown instead; if that is null the list stays as
        // it was.
        dismissProgress();
        PromotionsBean bean = PromotionsBean.load();
        if (bean != null) {
            showPromotions(bean.getData());
        }
    }

    @Override
    public void onGoodsGroupLoaded(GoodsGroupLoadTask task) {

    }

    @Override
    public void onNextPage(int page) {
        // Forwards paging to the PromotionsLoader2 built in onCreateView for promotion mode with a
        // client.
        loader.loadPage(page);
    }

    @Override
    public void onLoaded(List<Datum> data) {
        dismissProgress();
        showPromotions(data);
    }

    @Override
    public void onGroupMatrixLoaded(GroupMatrixLoadTask task) {
        // GroupMatrixLoadTask has filled GoodsMatrix by now, so bindAdapter finds the nodes it
        // needs.
        bindAdapter();
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onGoodsLoaded(GoodsLoadTask task) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreateView reads these fields, so they have to be filled here first.
        client = getArguments().getParcelable(CLIENT_KEY);
        goodsInDocuments = getArguments().getParcelableArrayList(GoodsInDocument.KEY);
        listViewMode = getArguments().getByte("listViewMode");
        loadType = getArguments().getByte("LoadType");

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        // Clearing after super removes menu items that other fragments or the activity added,
        // leaving an empty menu.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (!getArguments().getBoolean(IS_VISIT_KEY)) setHasOptionsMenu(true);

        // The inflated view is kept in rootView, so a fragment coming back from the back stack
        // reuses it without detecting panes, wiring listeners or loading again.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.goods_group_matrix, container, false);

            progressBar = rootView.findViewById(R.id.progress_matix);
            // Two-pane layout: a detail container sits next to this fragment's container
            if (container != null && container.getParent() != null) {
                // Scans the siblings of this fragment's container for the detail container id.
                ViewGroup parent = (ViewGroup) container.getParent();
                for (int i = 0; i < parent.getChildCount(); i++) {
                    if (parent.getChildAt(i).getId() == R.id.detailFragmentContainer) {
                        hasDetailPane = true;
                    }
                }
            }

            listView = rootView.findViewById(R.id.list);
            setupListeners(listView);
            if (loadType != 5)
                loadPromotions(client);
            else {
                // Without a client only the cached promotions can be shown, and no progress dialog
                // is used.
                if (client == null) {
                    PromotionsBean bean = PromotionsBean.load();
                    if (bean != null)
                        showPromotions(bean.getData());

                } else {
                    loader = new PromotionsLoader2(this, client.getCode());
                    // The loader is built even when the client code is null, but the first page
                    // and the progress dialog start only for a non-null code.
                    if (client.getCode() != null) {
                        loader.loadPage(1);
                        showProgress(getActivity(), "Идет загрузка Акций");
                    }
                }
            }
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppUtils.logInfo("#GGMFragment", "onSaveInstanceState");
        // Sets the target fragment again to its current value and request code.
        setTargetFragment(getTargetFragment(), getTargetRequestCode());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }
}
