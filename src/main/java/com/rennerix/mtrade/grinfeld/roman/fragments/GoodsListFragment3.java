/*
 * Shows goods in a list and turns taps into edits of order lines. GoodsListFragment2 creates it
 * through newInstance, then pushes goods via setGoods, the shared cart via setGoodsInDocs and
 * refreshAdapter, and server must-list flags via applyMustListFlags. A tap opens
 * GoodsQuantityFragment with this fragment as target and request code 1; its result comes back to
 * onActivityResult, which merges the returned OrderItem into goodsInDocs and re-marks the rows. A
 * long press offers a goods info screen.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.adapter.GoodsListAdapter;
import com.rennerix.mtrade.grinfeld.roman.entity.Client;
import com.rennerix.mtrade.grinfeld.roman.entity.Goods;
import com.rennerix.mtrade.grinfeld.roman.entity.GoodsInDocument;
import com.rennerix.mtrade.grinfeld.roman.entity.Order;
import com.rennerix.mtrade.grinfeld.roman.entity.OrderItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class GoodsListFragment3 extends ListFragment {
    /**
     * Public so the host can re-mark rows; null until setGoods receives a non-null list.
     */
    public GoodsListAdapter adapter;
    /**
     * When set by setGoodsInDocs this is the host's own list, so edits made here and in the host
     * change one cart.
     */
    private ArrayList<GoodsInDocument> goodsInDocs;
    private ArrayList<Goods> goods;
    /**
     * Goods that have a transit list or stock above zero, rebuilt on each setGoods call.
     */
    private ArrayList<Goods> availableGoods;
    private Client client;

    /**
     * The cart goes under GoodsInDocument.KEY and the client under "client_key"; onCreate reads
     * both back.
     */
    public static GoodsListFragment3 newInstance(ArrayList<GoodsInDocument> goodsInDocs,
                                                 Client client) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(GoodsInDocument.KEY, goodsInDocs);
        bundle.putParcelable("client_key", client);
        GoodsListFragment3 fragment = new GoodsListFragment3();
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if(getArguments() != null) {
            goodsInDocs = getArguments().getParcelableArrayList(GoodsInDocument.KEY);
            client = getArguments().getParcelable("client_key");
        }
    }

    public void setGoodsInDocs(ArrayList<GoodsInDocument> goodsInDocs) {
        this.goodsInDocs = goodsInDocs;
    }

    /**
     * Does nothing before the first non-null setGoods; otherwise gives the adapter the current
     * cart and re-marks rows.
     */
    public void refreshAdapter() {
        if(adapter != null) {
            adapter.setDocuments(goodsInDocs);
            adapter.markInDocument();
        }
    }

    /**
     * Builds a fresh adapter over the full list on each call, not over the available subset; a
     * null list removes the list adapter.
     */
    public void setGoods(ArrayList<Goods> goods, byte viewMode, boolean foreignAgent) {
        this.goods = goods;
        if (goods != null) {
            availableGoods = new ArrayList<Goods>();
            for (Goods item : goods) {
                // Example: an item with no transit list and rest 0 is left out, while rest 2 or
                // any transit list keeps it.
                if (item.transitList() != null || item.getRestOnStore() > 0) {
                    availableGoods.add(item);
                }
            }
            adapter = new GoodsListAdapter(getActivity(), goods, goodsInDocs, viewMode, null, foreignAgent);
            setListAdapter(adapter);
        } else {
            setListAdapter(null);
        }
    }

    /**
     * Если пришел список обязательной поставки, нужно передать его для того, чтобы
     * на планшете товары были окончательно помечены
     *
     * @param mustGoodsList набор пар (код товара; признак обязательной реализации)
     */
    public void applyMustListFlags(LinkedHashMap<String, String> mustGoodsList) {
        if (goods != null) {
            for (Goods good : goods) {
                // Only codes present in the map are touched; other goods keep their current flag.
                if (mustGoodsList.containsKey(good.getCode())) {
                    String titleShipmentMustList = mustGoodsList.get(good.getCode());
                    // Only the exact value "1" sets the flag; "0", any other text or a null value
                    // clear it.
                    boolean flagShipmentMustList = titleShipmentMustList != null ? titleShipmentMustList.equals("1") : false;
                    good.setSnipmentMustList(flagShipmentMustList);
                }
            }
            // adapter is non-null here because goods only becomes non-null inside setGoods, which
            // builds the adapter in the same call.
            adapter.markInDocument();
        }
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        super.onListItemClick(listView, v, position, id);
        Goods goods = (Goods) getListAdapter().getItem(position);

        OrderItem item = null;
        // Cart lines are matched ignoring case and only for goods flagged as in the document;
        // otherwise item stays null and the quantity screen gets no earlier line.
        if (goodsInDocs != null && goods.inDocument()) {
            for (GoodsInDocument goodsInDocument : goodsInDocs) {
                if (goodsInDocument.getCode().equalsIgnoreCase(goods.getCode())) {
                    item = new OrderItem(goods);
                    item.setPrice(goodsInDocument.getPrice());
                    item.mIsSpecialPrice = goodsInDocument.isSpecPrice();
                    item.isSertificateNeed(goodsInDocument.isSertificate());
                    item.isQualityDocNeed(goodsInDocument.isQualityDoc());
                    // Position 0 means pieces and the stored count becomes the piece count; any
                    // other position means packs. Example: position 1 with count 3 gives count 0
                    // and pack count 3.
                    if (goodsInDocument.getMeashPosition() == 0) {
                        //Measurement by pieces
                        item.inPack(false);
                        item.setCount(goodsInDocument.getCountPosition());
                        item.setCountPack(0);
                    } else {
                        //Measurement in a pack
                        item.inPack(true);
                        item.setCount(0);
                        item.setCountPack(goodsInDocument.getCountPosition());
                    }
                    break;
                }
            }
        }

        //Переходим на фрагмент выбранного наименования
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment infoFragment = new GoodsQuantityFragment();
        // Request code 1 sends the result to the second branch of onActivityResult.
        infoFragment.setTargetFragment(this, 1);

        Bundle bundle = new Bundle();
        bundle.putParcelable("goods", goods);
        bundle.putParcelable("order_item", item);
        infoFragment.setArguments(bundle);

        transaction.addToBackStack(null);
        // Replaces contentMain on the back stack, so back returns to this list.
        transaction.replace(R.id.contentMain, infoFragment);
        transaction.commit();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        registerForContextMenu(getListView());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu_goods_info, menu);

        // Each item of the inflated menu gets this listener, so its clicks go straight to this
        // fragment's onContextItemSelected and are marked handled.
        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                onContextItemSelected(menuItem);
                return true;
            }
        };
        MenuItem item;
        int cntMenu = menu.size();

        for (int i = 0; i < cntMenu; i++) {

            item = menu.getItem(i);

            //назначаем пункту меню обработчик события
            item.setOnMenuItemClickListener(listener);

        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing after super leaves this fragment without options items.
        menu.clear();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuGoods_info) {
            // Position of the long-pressed row; the info screen also needs a non-null client.
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (getListAdapter() != null) {
                Goods good = null;
                good = (Goods) getListAdapter().getItem(menuInfo.position);

                if (good != null) {
                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.contentMain, GoodsInfoFragment2.newInstance(good, client.isForeignAgent()))
                            .addToBackStack(null)
                            .commit();
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 0 merges like code 1, but a new line here takes certificate and quality flags from
        // the current Order instead of the returned line and leaves special price unset.
        if (requestCode == 0) {
            // A cancelled result or missing data leaves the cart untouched and skips the refresh.
            if (resultCode != Activity.RESULT_OK || data == null) {
                return;
            }
            OrderItem orderLine = data.getParcelableExtra("order_item");
            GoodsInDocument goodsInDocument = null;
            if (goodsInDocs != null) {
                for (GoodsInDocument goodsInDocumentItem : goodsInDocs) {
                    if (orderLine != null && orderLine.getCodeGoods().equalsIgnoreCase(goodsInDocumentItem.getCode())) {
                        goodsInDocumentItem.isSpecPrice(orderLine.mIsSpecialPrice);
                        goodsInDocumentItem.setPrice(orderLine.getPrice());
                        goodsInDocumentItem.isSertificate(orderLine.isSertificateNeed());
                        goodsInDocumentItem.isQualityDoc(orderLine.isQualityDocNeed());
                        // Pieces map to position 0 with the piece count, packs to position 1 with
                        // the pack count. Example: in-pack with pack count 5 gives position 1 and
                        // count 5.
                        if (!orderLine.inPack()) {
                            goodsInDocumentItem.setMeashPosition((byte) 0);
                            goodsInDocumentItem.setCountPosition(orderLine.getCount());
                        } else {
                            goodsInDocumentItem.setMeashPosition((byte) 1);
                            goodsInDocumentItem.setCountPosition(orderLine.getCountPack());
                        }
                        goodsInDocument = goodsInDocumentItem;
                        break;
                    }
                }
            } else {
                // A null cart becomes a new empty list so the returned line can be appended.
                goodsInDocs = new ArrayList<GoodsInDocument>();
            }
            // No matching line means the goods were not in the cart yet, so a line is built from
            // the returned order line.
            if (goodsInDocument == null) {
                goodsInDocument = new GoodsInDocument(orderLine.getCodeGoods(),
                        orderLine.inPack() ? orderLine.getCountPack() : orderLine.getCount(),
                        orderLine.inPack() ? (byte) 1 : (byte) 0,
                        orderLine.getQuant(),
                        orderLine.getPrice(),
                        orderLine.getWeight());
                goodsInDocument.isSertificate(Order.getOrder().mSertificates);
                goodsInDocument.isQualityDoc(Order.getOrder().mQualityDocs);

                goodsInDocs.add(goodsInDocument);
            }
        } else if (requestCode == 1) {
            if (resultCode != Activity.RESULT_OK || data == null) {
                return;
            }
            OrderItem orderLine = data.getParcelableExtra("order_item");
            AppUtils.logInfo("#SimpleGoodsListFragment", String.valueOf(orderLine));
            GoodsInDocument goodsInDocument = null;
            if (goodsInDocs != null) {
                for (GoodsInDocument goodsInDocumentItem : goodsInDocs) {
                    if (orderLine != null && orderLine.getCodeGoods().equalsIgnoreCase(goodsInDocumentItem.getCode())) {
                        // Same pieces-or-packs mapping as code 0, written with conditionals.
                        goodsInDocumentItem.setMeashPosition(orderLine.inPack() ? (byte) 1 : (byte) 0);
                        goodsInDocumentItem.setCountPosition(orderLine.inPack() ? orderLine.getCountPack() : orderLine.getCount());
                        goodsInDocumentItem.isSpecPrice(orderLine.mIsSpecialPrice);
                        goodsInDocumentItem.setPrice(orderLine.getPrice());
                        goodsInDocumentItem.isSertificate(orderLine.isSertificateNeed());
                        goodsInDocumentItem.isQualityDoc(orderLine.isQualityDocNeed());
                        goodsInDocument = goodsInDocumentItem;
                        break;
                    }
                }
            } else {
                goodsInDocs = new ArrayList<GoodsInDocument>();
            }
            // Unlike code 0, the new line copies special price, price, certificate and quality
            // flags from the returned order line.
            if (goodsInDocument == null) {
                int inPack = orderLine.inPack() ? 1 : 0;
                int count = orderLine.inPack() ? orderLine.getCountPack() : orderLine.getCount();
                goodsInDocument = new GoodsInDocument(orderLine.getCodeGoods(),
                        count,
                        (byte) inPack,
                        orderLine.getQuant(),
                        orderLine.getPrice(),
                        orderLine.getWeight());
                goodsInDocument.isSpecPrice(orderLine.mIsSpecialPrice);
                goodsInDocument.setPrice(orderLine.getPrice());
                goodsInDocument.isSertificate(orderLine.isSertificateNeed());
                goodsInDocument.isQualityDoc(orderLine.isQualityDocNeed());

                goodsInDocs.add(goodsInDocument);
            }
        } else {
            // Any other request code returns before the refresh.
            return;
        }
        // Re-marks rows so the changed cart shows in the list.
        refreshAdapter();
    }
}
