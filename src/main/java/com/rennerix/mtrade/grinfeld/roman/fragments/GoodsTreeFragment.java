/*
 * Runs a goods-catalogue screen that keeps `documents`, the list of goods picked for the current
 * order or return, and places a child browser fragment chosen by `loadType`. Selecting goods opens
 * a quantity editor whose result comes back through `onActivityResult` and is merged into
 * `documents` by case-insensitive code. EventBus events for quantity, measure, filter and zoom
 * also edit the list or the layout, and they arrive only while the fragment is resumed. After each
 * change the list is pushed to the `GoodsListFragment` in the detail or main container. On back,
 * unless a "price" argument is set, the list is sent to the target fragment as a RESULT_OK intent.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.holders.ByteHolder;
import com.rennerix.mtrade.grinfeld.roman.holders.GoodsQuantity;
import com.rennerix.mtrade.grinfeld.roman.holders.IntHolder;
import com.rennerix.mtrade.grinfeld.roman.holders.GoodsTag;
import com.rennerix.mtrade.grinfeld.roman.holders.Placeholder;
import com.rennerix.mtrade.grinfeld.roman.interfaces.ActivityHost;
import com.rennerix.mtrade.grinfeld.roman.database.ColumnNames;
import com.rennerix.mtrade.grinfeld.roman.database.DatabaseHelper;
import com.rennerix.mtrade.grinfeld.roman.database.TaskDao;
import com.rennerix.mtrade.grinfeld.roman.entity.Client;
import com.rennerix.mtrade.grinfeld.roman.entity.Goods;
import com.rennerix.mtrade.grinfeld.roman.entity.GoodsInDocument;
import com.rennerix.mtrade.grinfeld.roman.entity.GoodsInTask;
import com.rennerix.mtrade.grinfeld.roman.entity.Monitoring;
import com.rennerix.mtrade.grinfeld.roman.entity.MonitoringProduct;
import com.rennerix.mtrade.grinfeld.roman.entity.Node;
import com.rennerix.mtrade.grinfeld.roman.entity.Order;
import com.rennerix.mtrade.grinfeld.roman.entity.OrderItem;
import com.rennerix.mtrade.grinfeld.roman.entity.ReturnItem;
import com.rennerix.mtrade.grinfeld.roman.entity.Returns;
import com.rennerix.mtrade.grinfeld.roman.entity.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Listens for clicks on the three navigation buttons wired up in onCreateView.
 */
public class GoodsTreeFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "!->GoodsTreeFragment";

    private Client client;
    private Node node;
    /**
     * Measure position for new entries: 0 when the configured measure equals the pieces string,
     * otherwise 1 (packs).
     */
    private byte defaultInPack;

    /**
     * `loadType` picks the child fragment in showContent, and `mode` picks the order editor (0) or
     * the return editor (1) on selection. `filter` is forwarded to GoodsListFragment. The defaults
     * apply only when there are no arguments.
     */
    private byte loadType, mode = 2, filter = 1;

    /**
     * Selected goods for the document. It can stay null until arguments supply it or the first
     * event creates it. It is handed to child fragments through their newInstance calls and
     * through setDocumentGoods.
     */
    public ArrayList<GoodsInDocument> documents;
    /**
     * Cached view, so onCreateView inflates and sets up the layout only once per fragment
     * instance.
     */
    private View rootView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final View view = getView();
        if (view != null) {
            // The root view must be focusable and focused, or the key listener below never
            // receives the back key.
            view.setFocusableInTouchMode(true);
            view.requestFocus();

            view.setOnKeyListener((v, keyCode, event) -> {
                // Reacting only on ACTION_UP handles each press once, not on both the down and the
                // up event.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    // Without a "price" argument the back press returns the list to the target.
                    // With a price argument the stack is popped, but false is still returned.
                    if (getArguments().getString("price") == null) {
                        Intent intent = new Intent();
                        intent.putExtra(GoodsInDocument.KEY, documents);
                        FragmentManager fragmentManager = getFragmentManager();
                        // The result is delivered straight to the target fragment before the pop,
                        // so the target has the updated list when it shows again.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        fragmentManager.popBackStack();

                        return true;
                    }
                    getFragmentManager().popBackStack();
                }
                return false;
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Holds the matching existing entry. If it is still null after the search, a new entry is
        // appended.
        GoodsInDocument document = null;
        switch (requestCode) {
            case 1: {
                // A cancelled or empty result leaves the list unchanged and skips the refresh.
                if (resultCode != Activity.RESULT_OK || data == null) return;
                OrderItem orderItem = data.getParcelableExtra("order_item");
                AppUtils.logInfo(TAG, String.valueOf(orderItem));
                if (documents != null) {
                    for (GoodsInDocument doc : documents) {
                        // Only the first entry whose code matches (ignoring case) is updated, then
                        // the loop stops.
                        if (orderItem.getCodeGoods().equalsIgnoreCase(doc.getCode())) {
                            document = doc;
                            // Measure position 1 means packs and 0 means units, and the count
                            // follows it. For example, an item in packs with pack count 3 gives
                            // position 1 and count 3.
                            doc.setMeashPosition(orderItem.inPack() ? (byte) 1 : (byte) 0);
                            doc.setCountPosition(orderItem.inPack() ? orderItem.getCountPack() : orderItem.getCount());
                            doc.isSpecPrice(orderItem.mIsSpecialPrice);
                            doc.setPrice(orderItem.getPrice());
                            doc.setmIsHalfHead(orderItem.mIsHalfHead);
                            doc.isSertificate(orderItem.isSertificateNeed());
                            doc.isQualityDoc(orderItem.isQualityDocNeed());
                            break;
                        }
                    }
                }
                else {
                    // With no list yet, a new one is created and `document` stays null, so the
                    // item is appended below.
                    documents = new ArrayList<>();
                }
                if (document == null) {
                    byte measPos = (byte) (orderItem.inPack() ? 1 : 0);
                    final int countPosition = orderItem.inPack() ? orderItem.getCountPack() : orderItem.getCount();
                    // Constructor arguments are code, count, measure position, quant, price and
                    // weight.
                    final GoodsInDocument goodsInDocument = new GoodsInDocument(orderItem.getCodeGoods(), countPosition, measPos,
                            orderItem.getQuant(), orderItem.getPrice(), orderItem.getWeight());
                    goodsInDocument.isSpecPrice(orderItem.mIsSpecialPrice);
                    goodsInDocument.setPrice(orderItem.getPrice());
                    goodsInDocument.setmIsHalfHead(orderItem.mIsHalfHead);
                    goodsInDocument.isSertificate(orderItem.isSertificateNeed());
                    goodsInDocument.isQualityDoc(orderItem.isQualityDocNeed());
                    documents.add(goodsInDocument);
                }
                break;
            }
            case 2: {
                if (resultCode != Activity.RESULT_OK || data == null) return;
                ReturnItem returnItem = data.getParcelableExtra("return_item");
                // The edited return item is added to or updated in the shared Returns object
                // before the local list is merged.
                ReturnItem foundItem = Returns.getReturn().find(returnItem.getCodeGoods());
                if (foundItem == null) {
                    Returns.getReturn().addItem(returnItem);
                }
                else {
                    Returns.getReturn().updateItem(returnItem);
                }
                if (documents != null) {
                    for (GoodsInDocument doc : documents) {
                        if (returnItem.getCodeGoods().equalsIgnoreCase(doc.getCode())) {
                            document = doc;
                            doc.setMeashPosition(returnItem.inPack() ? (byte) 1 : (byte) 0);
                            // In units mode the count is narrowed to int for the document entry,
                            // and the weight is refreshed as well.
                            doc.setCountPosition(returnItem.inPack() ? returnItem.getCountPack() : (int) returnItem.getCount());
                            doc.setWeight(returnItem.getWeight());
                            break;
                        }
                    }
                }
                else {
                    documents = new ArrayList<>();
                }
                if (document == null) {
                    byte measPos = (byte) (returnItem.inPack() ? 1 : 0);
                    final int countPosition = returnItem.inPack() ? returnItem.getCountPack() : (int) returnItem.getCount();
                    final GoodsInDocument goodsInDocument = new GoodsInDocument(returnItem.getCodeGoods(), countPosition, measPos,
                            1f, returnItem.getPrice(), returnItem.getWeight());
                    documents.add(goodsInDocument);
                }
                break;
            }
            default:
                // Other request codes are ignored and nothing is refreshed.
                return;
        }
        refreshDetailView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        FragmentManager fm;
        FragmentTransaction ft;
        fm = getFragmentManager();
        switch (v.getId()) {
            case R.id.btn_info:
                // Popping the whole back stack (null name, inclusive) before the replace makes
                // each navigation button land on a fresh root screen.
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                ft = fm.beginTransaction();
                ft.replace(R.id.contentMain, new SummaryFragment()).commit();
                break;
            case R.id.btn_visit:
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                ft = fm.beginTransaction();
                ft.replace(R.id.contentMain, new VisitTabsFragment()).commit();
                break;
            case R.id.btn_stat:
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                ft = fm.beginTransaction();
                ft.replace(R.id.contentMain, new StatisticsFragment()).commit();
                break;
            default:
                break;
        }
    }

    /**
     * A positive quantity updates or adds the entry for the goods. A quantity of 0 or less marks
     * the goods as out of the document and removes the first matching entry; for example, quantity
     * 0 for an existing code deletes it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCountChanged(final GoodsQuantity event) {
        GoodsInDocument foundDoc = null;
        Goods goods = event.getGoods();
        final int quantity = event.getQuantity();

        // The list is created lazily so the first event can add to it.
        if (documents == null) {
            documents = new ArrayList<>();
        }

        if (quantity > 0) {
            goods.inDocument(true);
            for (int i = 0; i < documents.size(); i++) {
                GoodsInDocument doc = documents.get(i);
                // Here a document matches by the same case-insensitive code equality used in
                // `onActivityResult`.
                if (goods.getCode().equalsIgnoreCase(doc.getCode())) {
                    foundDoc = doc;
                    // Both quant and count are refreshed from the event, but the measure position
                    // is kept.
                    doc.setQuant(goods.getQuant());
                    doc.setCountPosition(quantity);
                    break;
                }
            }

            if (foundDoc == null) {
                // New entries take their measure from `defaultInPack` and their price, quant and
                // weight from the goods.
                final GoodsInDocument goodsInDocument = new GoodsInDocument(goods.getCode(), quantity, defaultInPack,
                        goods.getQuant(), goods.price(), goods.getWeight());
                documents.add(goodsInDocument);

                // Certificate and quality-document flags are copied from the current order only
                // when one exists.
                if (Order.getOrder() != null) {
                    goodsInDocument.isSertificate(Order.getOrder().mSertificates);
                    goodsInDocument.isQualityDoc(Order.getOrder().mQualityDocs);
                }
            }
        }
        else {
            goods.inDocument(false);
            for (int i = 0; i < documents.size(); i++) {
                GoodsInDocument doc = documents.get(i);
                if (goods.getCode().equalsIgnoreCase(doc.getCode())) {
                    documents.remove(i);
                    break;
                }
            }
        }
        // In test mode the change is mirrored into either the current task (target request code
        // 19) or the current monitoring.
        if (AppConfig.isTestMode()) {
            if (getTargetRequestCode() == 19) {
                Task task = Task.getCurrentTask();
                ArrayList<GoodsInTask> itemsList = task.goodsList();
                // Iterating backwards lets every task item with this exact (case-sensitive) code
                // be removed without shifting indices still to be visited.
                for (int i = itemsList.size() - 1; i >= 0; i--) {
                    if (goods.getCode().equals(itemsList.get(i).code())) {
                        itemsList.remove(i);
                    }
                }
                // The goods are re-added from `documents`, so after a removal (quantity 0) nothing
                // is re-added. The count is narrowed to short.
                for (GoodsInDocument doc : documents) {
                    if (doc.getCode().equals(goods.getCode())) {
                        GoodsInTask gInTask = new GoodsInTask(doc.getCode(), goods.getName(),
                                (byte) 0, (short) doc.getCountPosition(), (short) 0, doc.getQuant());
                        itemsList.add(gInTask);
                    }
                }
                // The edited list is written back to the task and persisted through TaskDao.
                task.goodsList(itemsList);
                TaskDao.getInstance(getActivity()).update(task);

                // Listeners get the number of document entries after the change.
                EventBus.getDefault().post(new IntHolder(documents.size()));
            }
            else {
                ArrayList<MonitoringProduct> itemsList;
                itemsList = Monitoring.getCurrentMonitoring().getItemsList();
                // Every monitoring product with this code gets its check value set to the
                // quantity, for example 0 after a removal.
                for (MonitoringProduct p : itemsList) {
                    if (goods.getCode().equals(p.getCodeProduct())) {
                        p.setCheck(quantity);
                    }
                }
                // The products are stored back and the monitoring is persisted with the
                // application context.
                Monitoring.getCurrentMonitoring().addProductItemAll(itemsList);
                Monitoring.getCurrentMonitoring().update(MyApp.getAppContext());

                EventBus.getDefault().post(new IntHolder(documents.size()));
            }
        }

        refreshDetailView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logInfo(TAG, "onCreate");
        final String[] prices = getResources().getStringArray(R.array.list_prices);
        getFragmentManager().getBackStackEntryCount();

        // Comparison ignores case: "pieces" in any casing gives units (0), and anything else gives
        // packs (1).
        defaultInPack = AppConfig.getInstance(getActivity()).getMeasure().equalsIgnoreCase(getString(R.string.pieces)) ? (byte) 0 : (byte) 1;

        final Bundle arguments = getArguments();
        if (arguments != null) {
            // Bundle.getByte returns 0 for a missing key, so missing LoadType or Mode give 0. This
            // overrides the field default `mode = 2`.
            loadType = arguments.getByte("LoadType");
            node = arguments.getParcelable("Node");
            mode = arguments.getByte("Mode");
            client = arguments.getParcelable("SelectedClient");
            // Null if the caller did not pass a list.
            documents = arguments.getParcelableArrayList(GoodsInDocument.KEY);

            byte priceType = 1;
            byte discount = 0;
            if (client != null) {
                // A client price type is used only if it indexes within the prices array,
                // otherwise 1. For example, with three prices and type 5 the result is 1.
                priceType = prices.length > client.mPriceType ? client.mPriceType : 1;
                discount = client.mDiscount;
            }
            String defPrice = "Цена: " + prices[priceType];
            if (discount != 0) {
                defPrice += String.format(Locale.US, ". Скидка %d%%", discount);
            }
        }
        // Runs before the view exists. It commits the chosen child into `fragmentContainer`, which
        // resolves once the layout is attached.
        showContent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup below runs only on the first call, and later calls reuse the cached view. The
        // tablet check after the block runs on every call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_goods_tree_contener, container, false);
            for (int id : new int[]{R.id.btn_info, R.id.btn_visit, R.id.btn_stat}) rootView.findViewById(id).setOnClickListener(this);
            ((ActivityHost) getActivity()).updateTitle(null);
            // Load type 1 has no detail pane, and the else branch hides it.
            if (loadType != 1) {
                // Test-mode seeding happens only when the screen is not a price browser.
                if (AppConfig.isTestMode() && getArguments().getString("price") == null) {
                    if (getTargetRequestCode() == 17) {
                        // Each goods code returned for the client becomes a monitoring product
                        // with check 1. The list is persisted, then the cursor is closed.
                        Cursor cursor = ((MyApp) getActivity().getApplication()).getDatabase().rawQuery(DatabaseHelper.goodsInStorByClientQuery, new String[]{client.getCode()});
                        int idMon = Monitoring.getCurrentMonitoring().getId();
                        List<MonitoringProduct> initialList = new ArrayList<>();
                        while (cursor.moveToNext()) {
                            String code = cursor.getString(ColumnNames.Code.index);
                            MonitoringProduct monitoringProduct = new MonitoringProduct(idMon, code, 1);
                            initialList.add(monitoringProduct);
                        }
                        Monitoring.getCurrentMonitoring().addProductItemAll(initialList);
                        Monitoring.getCurrentMonitoring().update(MyApp.getAppContext());
                        cursor.close();
                    }

                    // Any request code other than 19 takes the monitoring branch, including 17
                    // right after seeding.
                    if (getTargetRequestCode() == 19) {
                        Task task = Task.getCurrentTask();
                        ArrayList<GoodsInTask> itemsList = task.goodsList();
                        for (GoodsInTask item : itemsList) {
                            // Task items are added using their stored count and quant, with price
                            // and weight 1f.
                            GoodsInDocument goodsInDocument = new GoodsInDocument(item.code(), item.count(), defaultInPack, item.getQuant(), 1f, 1f);
                            documents.add(goodsInDocument);
                        }
                        EventBus.getDefault().post(new IntHolder(documents.size()));

                    }
                    else {
                        ArrayList<MonitoringProduct> itemsList = Monitoring.getCurrentMonitoring().getItemsList();
                        for (MonitoringProduct product : itemsList) {
                            // Only products with check 1 become entries, each with count 1,
                            // measure 1, and quant, price and weight 1.
                            if (product.getCheck() == 1) {
                                GoodsInDocument goodsInDocument = new GoodsInDocument(product.getCodeProduct(), 1, (byte) 1, 1, 1, 1);
                                documents.add(goodsInDocument);
                            }
                        }
                        EventBus.getDefault().post(new IntHolder(documents.size()));
                    }

                }
                // The detail container exists only in some layouts. When present, a
                // GoodsListFragment is placed there with this fragment as target and the same
                // request code.
                if (rootView.findViewById(R.id.detailFragmentContainer) != null) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment fragment = GoodsListFragment.newInstance(mode, loadType, node, filter, client, documents, getArguments().getString("price"));
                    fragment.setTargetFragment(this, getTargetRequestCode());
                    ft.replace(R.id.detailFragmentContainer, fragment, "!->GoodsListFragment");
                    ft.commit();
                }
            }
            else {
                //скрываем панель с фильтрами
                final View view3 = rootView.findViewById(R.id.detailFragmentContainer);
                if (view3 != null) view3.setVisibility(View.GONE);
            }
        }

        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        // On tablets showContent skips load type 5, so GoodsGroupFragment is placed into the main
        // container here instead.
        if (5 == loadType && isTablet) {
            replaceContent(GoodsGroupFragment.newInstance(loadType, client, documents, mode, getArguments().getString("price"),
                            getArguments().getInt("visit") == 1), "#GGMFragment");
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The cached root view must leave its old parent, or adding it again in the next
        // onCreateView would fail.
        if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGoodsListEventFilter(ByteHolder event) {
        // The new filter value is applied by refreshing the detail list.
        filter = event.getValue();
        refreshDetailView();
    }

    /**
     * With a "price" argument, selection opens an info screen on the back stack. Otherwise `mode`
     * chooses the order editor (request code 1) or the return editor (request code 2), prefilled
     * from any existing entry.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGoodsListEventSelected(Goods event) {

        if (getArguments().getString("price") != null) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction()
                    .addToBackStack(null);
            ft.replace(R.id.contentMain, GoodsInfoFragment2.newInstance(event,
                    client != null && client.isForeignAgent())).commit();
            return;
        }

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = null;
        switch (mode) {
            case 0: {
                GoodsInDocument docFound = null;
                if (documents != null) {
                    for (GoodsInDocument doc : documents) {
                        // The loop has no break, so if codes repeat the last match is used.
                        if (doc.getCode().equalsIgnoreCase(event.getCode())) {
                            docFound = doc;
                        }
                    }
                }

                final OrderItem orderItem = new OrderItem(event);
                if (docFound == null){
                    // A new item starts with count 1 in the default measure.
                    if (defaultInPack == 0) {
                        orderItem.inPack(false);
                        orderItem.setCount(1);
                    }
                    else {
                        orderItem.inPack(true);
                        orderItem.setCountPack(1);
                    }
                    // Outside test mode the certificate and quality-document flags come from the
                    // current order.
                    if(!AppConfig.isTestMode()) {
                        orderItem.isSertificateNeed(Order.getOrder().mSertificates);
                        orderItem.isQualityDocNeed(Order.getOrder().mQualityDocs);
                    }
                }
                else {
                    // An existing entry prefills the editor with its price, measure, count and
                    // flags.
                    orderItem.setPrice(docFound.getPrice());
                    orderItem.inPack(docFound.getMeashPosition() == 1);
                    if (docFound.getMeashPosition() == 0) {
                        orderItem.setCount(docFound.getCountPosition());
                    }
                    else {
                        orderItem.setCountPack(docFound.getCountPosition());
                    }
                    orderItem.mIsSpecialPrice = docFound.isSpecPrice();
                    orderItem.isSertificateNeed(docFound.isSertificate());
                    orderItem.isQualityDocNeed(docFound.isQualityDoc());
                }
                ft = fm.beginTransaction();
                final Fragment fragment = new GoodsQuantityFragment();
                // Request code 1 routes the editor's result to the order branch of
                // onActivityResult.
                fragment.setTargetFragment(this, 1);
                final Bundle bundle = new Bundle();
                bundle.putParcelable("goods", event);
                bundle.putParcelable("order_item", orderItem);
                fragment.setArguments(bundle);
                ft.addToBackStack(null);
                ft.replace(R.id.contentMain, fragment);
                break;
            }
            case 1: {
                GoodsInDocument docFound = null;
                if (documents != null) {
                    for (GoodsInDocument doc : documents) {
                        if (doc.getCode().equalsIgnoreCase(event.getCode())) {
                            docFound = doc;
                        }
                    }
                }
                ReturnItem returnItem = new ReturnItem(event);
                // A goods item with no existing entry starts at count 1.
                if (docFound == null){
                    returnItem.setCount(1);
                }
                else {
                    returnItem.inPack(docFound.getMeashPosition() == 1);
                    if (docFound.getMeashPosition() == 0) {
                        returnItem.setCount(docFound.getCountPosition());
                    }
                    else {
                        returnItem.setCountPack(docFound.getCountPosition());
                    }
                }
                ft = fm.beginTransaction();
                Fragment fragment = new ReturnQuantityFragment();
                // Request code 2 routes the result to the return branch of onActivityResult.
                fragment.setTargetFragment(this, 2);
                Bundle bundle = new Bundle();
                bundle.putParcelable("goods", event);
                bundle.putParcelable("return_item", returnItem);
                // Tells the editor whether the return's client is a foreign agent.
                bundle.putBoolean("key_foreign", Returns.getReturn().getClient().isForeignAgent());
                fragment.setArguments(bundle);
                ft.addToBackStack(null);
                ft.replace(R.id.contentMain, fragment);
                break;
            }
        }

        // `ft` stays null for modes other than 0 and 1, so nothing is opened.
        if (ft != null){
            ft.commit();
        }
    }

    /**
     * Sets the measure on the first matching entry. If none matches, it adds a new entry with
     * count 1 in the chosen measure and marks the goods as in the document.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMeashChanged(final GoodsTag event) {
        GoodsInDocument foundDoc = null;
        Goods goods = event.getGoods();
        byte tag = event.getTag();
        if (documents != null) {
            for (GoodsInDocument doc : documents) {
                if (goods.getCode().equalsIgnoreCase(doc.getCode())) {
                    foundDoc = doc;
                    doc.setMeashPosition(tag);
                    break;
                }
            }
        }
        else {
            documents = new ArrayList<>();
        }

        if (foundDoc == null) {
            goods.inDocument(true);
            final GoodsInDocument goodsInDocument = new GoodsInDocument(goods.getCode(), 1, tag,
                    goods.getQuant(), goods.price(), goods.getWeight());
            // Order flags are applied only in order mode when an order exists.
            if (mode == 0 && Order.getOrder() != null) {
                goodsInDocument.isSertificate(Order.getOrder().mSertificates);
                goodsInDocument.isQualityDoc(Order.getOrder().mQualityDocs);
            }
            documents.add(goodsInDocument);
        }

        // Uses refreshAdapter rather than refreshAdapters as the other handlers do.
        updateDetailDocs();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onZoomClicked(final Placeholder event) {
        // Each event toggles the main container between visible and gone.
        final View view = rootView.findViewById(R.id.fragmentContainer);
        view.setVisibility(view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with registration in onResume, so events arrive only while the fragment is
        // resumed.
        EventBus.getDefault().unregister(this);
        Order.getOrder();
    }

    @Override
    public void onResume() {
        EventBus.getDefault().register(this);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        setTargetFragment(getTargetFragment(), getTargetRequestCode());
    }

    private void showContent() {
        Fragment fragment;
        String tag = null;
        // Load type 0 shows the group list and 1 shows the plain list with filter 0. Types 2 and 3
        // show GoodsGroupFragment without price or visit, and type 2 also gets this fragment as
        // target in test mode. Type 5 is handled here only on phones, and other values show
        // nothing.
        switch (loadType) {
            case 0:
                fragment = GoodsGroupListFragment.newInstance(loadType, node, client, documents,
                        mode, getArguments().getString("price"));
                tag = "!->GoodsGroupListFragment";
                replaceContent(fragment, tag);
                break;
            case 1:
                fragment = GoodsListFragment.newInstance(mode, loadType, node, (byte) 0, client, documents, getArguments().getString("price"));
                tag = "!->GoodsListFragment";
                replaceContent(fragment, tag);
                break;
            case 2:
                fragment = GoodsGroupFragment.newInstance(loadType, client, documents,
                        mode, null, false);
                if (AppConfig.isTestMode()) {
                    fragment.setTargetFragment(this, getTargetRequestCode());
                }
                tag = "#GGMFragment";
                replaceContent(fragment, tag);
                break;
            case 3:
                fragment = GoodsGroupFragment.newInstance(loadType, client, documents,
                        mode, null, false);
                tag = "#GGMFragment";
                replaceContent(fragment, tag);
                break;
            case 5:
                if (!getResources().getBoolean(R.bool.isTablet)) {
                    tag = "#GGMFragment";
                    fragment = GoodsGroupFragment.newInstance(loadType, client, documents,
                            mode, getArguments().getString("price"), getArguments().getInt("visit") == 1);
                    replaceContent(fragment, tag);
                }
                break;
            default:
                break;
        }
    }

    private void replaceContent(Fragment fragment, String tag) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Replaces whatever is in the main container, tagged so it can be found later.
        ft.replace(R.id.fragmentContainer, fragment, tag).commit();
    }

    private void updateDetailDocs(){
        try {
            // The detail container is searched first and the main container second. A fragment of
            // another type fails the cast, and the exception is caught and logged.
            Fragment fragment = getFragmentManager().findFragmentById(R.id.detailFragmentContainer);
            GoodsListFragment fragment1 = (GoodsListFragment) (fragment != null ? fragment :
                    getFragmentManager().findFragmentById(R.id.fragmentContainer));
            if (fragment1 != null) {
                fragment1.setDocumentGoods(documents);
                fragment1.refreshAdapter();
            }
        }catch (Exception ex){
            AppUtils.logError(TAG, ex.toString());
        }
    }

    private void refreshDetailView() {
        try {
            // Same lookup as updateDetailDocs, but it calls refreshAdapters and is used after
            // count, filter and editor-result changes.
            Fragment fragment = getFragmentManager().findFragmentById(R.id.detailFragmentContainer);
            GoodsListFragment fragment1 = (GoodsListFragment) (fragment != null ? fragment :
                    getFragmentManager().findFragmentById(R.id.fragmentContainer));
            if (fragment1 != null) {
                fragment1.setDocumentGoods(documents);
                fragment1.refreshAdapters();
            }
        }catch (Exception ex){
            AppUtils.logError(TAG, ex.toString());
        }
    }

}
