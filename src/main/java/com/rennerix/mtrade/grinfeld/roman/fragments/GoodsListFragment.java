/*
 * Shows a goods list for an order or a return, filled from the app's SQLite database in one of
 * several modes chosen by the activity preference "typeLoad": paged lazy loading (1), a promotion
 * with its goods and bonuses (5), or a whole group loaded through GoodsLoadTask. onCreate reads
 * the arguments, copies GoodsListExtra into "typeLoad" and, outside lazy mode, starts the group
 * load; onActivityCreated then sets up the lazy adapter and first page, or renders the promotion.
 * Search text, the everything/in-stock radio items and the per-warehouse checkboxes rerun loading
 * through the inner LoadGoodsTask or the page loader. The static documentGoods list is shared by
 * all instances and is used to mark goods already in the document. Item clicks are posted on
 * EventBus, and the fragment receives EventBus events only between onResume and onPause.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.holders.ByteHolder;
import com.rennerix.mtrade.grinfeld.roman.holders.GoodsCount;
import com.rennerix.mtrade.grinfeld.roman.holders.Placeholder;
import com.rennerix.mtrade.grinfeld.roman.holders.ViewHolder;
import com.rennerix.mtrade.grinfeld.roman.interfaces.ActivityHost;
import com.rennerix.mtrade.grinfeld.roman.interfaces.DataLoadListener;
import com.rennerix.mtrade.grinfeld.roman.components.ListViewLazy;
import com.rennerix.mtrade.grinfeld.roman.background.GoodsGroupLoadTask;
import com.rennerix.mtrade.grinfeld.roman.background.GoodsLoadTask;
import com.rennerix.mtrade.grinfeld.roman.background.GroupMatrixLoadTask;
import com.rennerix.mtrade.grinfeld.roman.entity.Client;
import com.rennerix.mtrade.grinfeld.roman.entity.Goods;
import com.rennerix.mtrade.grinfeld.roman.entity.GoodsInDocument;
import com.rennerix.mtrade.grinfeld.roman.entity.GoodsList;
import com.rennerix.mtrade.grinfeld.roman.entity.Node;
import com.rennerix.mtrade.grinfeld.roman.entity.OrderItem;
import com.rennerix.mtrade.grinfeld.roman.entity.Remainder;
import com.rennerix.mtrade.grinfeld.roman.entity.ReturnItem;
import com.rennerix.mtrade.grinfeld.roman.entity.Returns;
import com.rennerix.mtrade.grinfeld.roman.entity.promotions.Bonuse;
import com.rennerix.mtrade.grinfeld.roman.entity.promotions.PromotionItem;
import com.rennerix.mtrade.grinfeld.roman.adapter.GoodsListAdapter;
import com.rennerix.mtrade.grinfeld.roman.database.ColumnNames;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import uk.co.deanwild.flowtextview.FlowTextView;

/**
 * Список товаров
 */

public class GoodsListFragment extends ListFragment implements
        DataLoadListener, ListViewLazy.ListViewListener {

    /**
     * Stock filter shared by all instances: 0 shows every goods item, 1 (the default) only those
     * with RestOnStore above zero. Read by loadGoodsFromDb and synced to the radio menu items in
     * onCreateOptionsMenu.
     */
    public static byte filterMode = 1;
    /**
     * Document lines shared by every instance; replaced in onCreate from the arguments, in
     * setDocumentGoods and, when null, in onActivityResult. Adapters see a new list only after
     * refreshAdapters or refreshAdapter.
     */
    private static ArrayList<GoodsInDocument> documentGoods;

    SharedPreferences prefs;

    private Activity activity;
    private ViewGroup container;

    /**
     * Static, so click handlers can check whether the search view is expanded and, if so, put the
     * lazy list back first.
     */
    static MenuItem searchMenuItem;
    MenuItem restMenuItem;
    MenuItem everythingMenuItem;
    private androidx.appcompat.widget.SearchView.OnQueryTextListener queryListener;

    private androidx.appcompat.widget.SearchView searchView = null;

    /**
     * Adapter over goodsPage, created only in lazy mode (typeLoad 1); the adapter field below
     * serves group, search and promotion results.
     */
    private GoodsListAdapter lazyAdapter;

    private ImageView moreIcon;

    /**
     * Last list produced by a group or search load. setGoodsList builds a new adapter only when it
     * is non-null, and onActivityResult marks the entry at selectedPosition.
     */
    private static GoodsList currentGoods;

    /**
     * Строка для поиска
     */
    private String searchQuery = null;

    /**
     * Хранит код группы
     */
    private Node selectedNode;
    /**
     * Текущий клиент
     */
    private String clientCode;

    /**
     * Хранит код категории клиента
     */
    private String clientCategory;

    private GoodsListAdapter adapter;

    /**
     * Ошибка в процессе загрузки товаров
     */
    private String errorMessage;

    /**
     * Position of the last clicked row, set by both click handlers; onActivityResult checks it
     * against currentGoods before using it.
     */
    private int selectedPosition = 0;
    /**
     * Загруженные товары ленивого списка
     */
    private ArrayList<Goods> goodsPage = new ArrayList<>();

    /**
     * Переменные для ленивой загрузки
     */
    int limit = 20;
    /**
     * Row offset of the next lazy page. onLoadMore adds limit to it first, so with limit 20 the
     * third page is read with offset 40 and covers matching rows 41 to 60.
     */
    int offset = 0;
    /**
     * Footer row shown under the lazy list; removed while the search view is expanded and added
     * back by restoreListState.
     */
    View footerView;

    /**
     * Taken from the arguments and passed to every adapter; in onActivityResult, 0 treats the
     * result as an order line and 1 as a return item.
     */
    private byte showMode;

    private FlowTextView promotionText;

    private ImageView promotionImage;

    /**
     * Written to the "typeLoad" preference in onCreate, so getLoadType reflects it; in a text
     * search, values 2 and 3 both restrict results to rows with Stm = 1.
     */
    private byte goodsListExtra;
    /**
     * Режим загрузки товаров
     */
    private byte loadGoodsType;

    /**
     * Данный клиент является представителем, поэтому накладывать ограничение на агента не нужно
     */
    private boolean foreignAgent = false;

    /**
     * Цена товара в зависимости от контракта текущего клиента
     */
    private byte priceType = 1;

    /**
     * Скидка
     */
    private byte discount = 0;

    /**
     * Action bar title captured when the options menu is built; updateTitle uses it as the base of
     * the subtitle.
     */
    CharSequence title;
    ActionBar actionBar;

    //* для индикации развернутого состояния промо
    boolean promotionExpanded = false;

    /**
     * Puts the promotion id and the is_visit flag into the arguments but no SelectedNode, so
     * onCreate starts no group load; is_visit true keeps the options menu off.
     */
    public static GoodsListFragment newPromotionInstance(byte showMode,
                                                         byte goodsListExtra, int promotionItemId, byte loadGoodsType,
                                                         Client selectedClient, ArrayList<GoodsInDocument> documentGoods, String price, boolean is_visit) {
        GoodsListFragment result = new GoodsListFragment();
        Bundle args = new Bundle();
        args.putByte("LoadGoodsType", loadGoodsType);
        args.putByte("GoodsListExtra", goodsListExtra);
        args.putByte("ShowMode", showMode);
        args.putInt("PromotionsItem", promotionItemId);
        args.putBoolean("is_visit", is_visit);
        args.putParcelable("SelectedClient", selectedClient);
        args.putParcelableArrayList(GoodsInDocument.KEY, documentGoods);
        args.putString("price", price);
        result.setArguments(args);
        return result;
    }


    /**
     * Метод создания экземпляра фрагмента
     *
     * @param loadGoodsType  режим загрузки товаров {@link GoodsListFragment#loadGoodsType}
     * @param selectedNode   группа, которая выбрана пользователем
     * @param selectedClient текущий покупатель
     */
    public static GoodsListFragment newInstance(byte showMode,
                                                byte goodsListExtra, Node selectedNode, byte loadGoodsType,
                                                Client selectedClient, ArrayList<GoodsInDocument> documentGoods, String price) {
        GoodsListFragment result = new GoodsListFragment();
        Bundle args = new Bundle();
        args.putByte("LoadGoodsType", loadGoodsType);
        args.putByte("GoodsListExtra", goodsListExtra);
        args.putByte("ShowMode", showMode);
        // No is_visit key is stored here, so onCreate reads false from the Bundle and enables the
        // options menu.
        args.putParcelable("SelectedNode", selectedNode);
        args.putParcelable("SelectedClient", selectedClient);
        args.putParcelableArrayList(GoodsInDocument.KEY, documentGoods);
        args.putString("price", price);
        result.setArguments(args);
        return result;
    }

    /**
     * Обновить адаптеры с актуальным List&lt;GoodsInDocument&gt; <b>documentGoods</b>
     */
    public void refreshAdapters() {
        // Each adapter is checked on its own because, depending on the load mode, only one of them
        // may exist; markInDocument then recomputes which rows are in the document.
        if (adapter != null) {
            adapter.setDocuments(documentGoods);
            adapter.markInDocument();
        }
        if (lazyAdapter != null) {
            lazyAdapter.setDocuments(documentGoods);
            lazyAdapter.markInDocument();
        }
    }

    /**
     * Обновить основной адаптер с актуальными данными документа
     */
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.setDocuments(documentGoods);
            adapter.markInDocument();
        }
    }


    /**
     * Runs loadGoodsFromDb on the thread pool with the limit and offset field values current when
     * the work runs, then on the main thread appends the page to goodsPage, which lazyAdapter
     * wraps. A null or empty page leaves goodsPage unchanged, but the adapter marks are still
     * refreshed.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadGoodsPage() {
        new AsyncTask<Void, Void, ArrayList<Goods>>() {

            @Override
            protected ArrayList<Goods> doInBackground(Void... voids) {
                return loadGoodsFromDb(limit, offset);
            }

            @Override
            protected void onPostExecute(ArrayList<Goods> goods) {
                if (goods != null && goods.size() > 0) {
                    goodsPage.addAll(goods);
                }
                refreshLazyAdapter();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * One entry per non-empty warehouse name from Remainder.loadScladName. id equals the submenu
     * item id, numbered from 1, so onOptionsItemSelected finds the entry at index id - 1; checked
     * means the warehouse is included.
     */
    public class WarehouseFilter {
        private String name;
        private int id;
        private boolean checked;

        WarehouseFilter(String _name, int _id, boolean _checked) {
            name = _name;
            id = _id;
            checked = _checked;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isChecked() {
            return checked;
        }

        void setChecked2(boolean _checked) {
            checked = _checked;
        }

    }

    /**
     * Empty until onCreateOptionsMenu fills it, so the group load started from onCreate passes an
     * empty list and no warehouse filtering is applied.
     */
    List<WarehouseFilter> warehouseFilters = new ArrayList<GoodsListFragment.WarehouseFilter>();

    /**
     * True only when at least one warehouse is unchecked; an empty list or all entries checked
     * give false, and loadGoodsFromDb then skips warehouse filtering.
     */
    private boolean hasUncheckedFilter() {
        boolean result = false;
        if (warehouseFilters.size() > 0) {
            for (WarehouseFilter wf : warehouseFilters) {
                if (!wf.isChecked()) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Загрузить страницу товаров из базы с учетом фильтров
     *
     * @param limit  сколько товаров забирать
     * @param offset отступ
     * @return результат перечень товаров
     */
    private GoodsList loadGoodsFromDb(int limit, int offset) {
        String rest = "";
        GoodsList resList;

        SQLiteDatabase database = ((MyApp) activity.getApplication()).getDatabase();
        // When some warehouse is unchecked, collects the codes of goods held on each checked
        // warehouse; the LinkedHashSet drops codes found on several warehouses, keeping first-seen
        // order.
        Set<String> goodsInScklad = new LinkedHashSet();
        //                                                               ищем товары для складов

        if (hasUncheckedFilter()) {
            for (WarehouseFilter wf : warehouseFilters) {
                String sclad = wf.getName();
                if (wf.isChecked()) {
                    List<String> temp = Remainder.loadCodeGoodsToSclad(getActivity(), sclad);
                    if (temp != null) {
                        goodsInScklad.addAll(temp);
                    }
                }
            }
        }
        // The set's codes are quoted and joined into a parenthesised list for an IN condition.
        String goodsInSclad = goodsInScklad.toString();
        // With codes A and B this yields " AND <Code> in ('A','B')", each code escaped by
        // sqlEscapeString. If every warehouse is unchecked, or the checked ones return no codes,
        // the set is empty and no code condition is added at all.
        if (goodsInScklad.size() > 0) {
            StringBuilder codes = new StringBuilder();
            for (String c : goodsInScklad) {
                if (codes.length() > 0) codes.append(",");
                codes.append(DatabaseUtils.sqlEscapeString(c));
            }
            goodsInSclad = "(" + codes + ")";
            goodsInSclad = " AND " + ColumnNames.Code.columnName + " in " + goodsInSclad;
        } else {
            goodsInSclad = "";
        }


        // In-stock mode adds a positive-rest condition; mode 0 adds nothing.
        if (filterMode == 1) {
            rest = " AND " + ColumnNames.RestOnStore.columnName + " > 0";
        }

        // Only non-folder rows (FolderFlag "0") are read, one page at a time: with limit 20 and
        // offset 20 the query returns matching rows 21 to 40.
        String sql = "SELECT * FROM GoodsInStor WHERE "
                + ColumnNames.FolderFlag.columnName + " =\"" + "0" + "\""
                + rest + goodsInSclad
                + " LIMIT " + limit + " OFFSET " + offset + ";";
        AppUtils.logInfo("!->GoodsListFragment", sql);

        Cursor cursor = null;
        resList = new GoodsList();
        try {
            cursor = database.rawQuery(sql, null);

            // Columns are read by the fixed indexes in ColumnNames, so those indexes must match
            // the column order that SELECT * returns from GoodsInStor.
            while (cursor.moveToNext()) {
                Goods g = new Goods();
                g.setCode(cursor.getString(ColumnNames.Code.index));
                g.setName(cursor.getString(ColumnNames.Name.index));
                g.setParentCode(cursor.getString(ColumnNames.ParentCode.index));
                g.setNameFull(cursor.getString(ColumnNames.GoodsNameColumn.index));
                g.setBaseMeash(cursor.getString(ColumnNames.BaseMeasure.index));
                g.setPackMeash(cursor.getString(ColumnNames.PackMeasure.index));
                g.setNumInPack(cursor.getFloat(ColumnNames.GoodsInStorColumn.index));
                float weight = cursor.getFloat(ColumnNames.Weight.index);
                g.setQuant(cursor.getFloat(ColumnNames.Quant.index));
                g.setRestOnStore(cursor.getInt(ColumnNames.RestOnStore.index));
                g.setPriceContract(cursor.getFloat(ColumnNames.PriceContract.index));
                g.setPriceStandart(cursor.getFloat(ColumnNames.PriceStandard.index));
                g.setPriceShop(cursor.getFloat(ColumnNames.PriceShop.index));
                g.setPriceRegion(cursor.getFloat(ColumnNames.PriceRegion.index));
                g.setPriceMarket(cursor.getFloat(ColumnNames.PriceMarket.index));
                g.setPriceOptSection(cursor.getFloat(ColumnNames.PriceOptSection.index));
                g.setBestBefore(cursor.getString(ColumnNames.BestBefore.index));
                g.setNDS((byte) cursor.getShort(ColumnNames.NDS.index));
                g.setCountry(cursor.getString(ColumnNames.Country.index));
                g.setWeight(weight);
                g.setHighLight((byte) cursor.getShort(ColumnNames.HighLight.index));
                g.setIsWeightGood(cursor.getShort(ColumnNames.IsWeightGood.index) == 1);
                g.isHalfHead(cursor.getShort(ColumnNames.IsHalfHead.index) == 1);
                g.perishable(cursor.getShort(ColumnNames.Perishable.index) == 1);
                g.stm(cursor.getShort(ColumnNames.Stm.index) == 1);
                g.manager(cursor.getString(ColumnNames.Manager2.index));
                // Each row costs an extra query to load its transit list.
                g.transitList(Goods.loadTransitList(database, g.getCode()));
                g.setIsMercury(cursor.getInt(ColumnNames.IsMercury.index));
                g.setIsCustom(cursor.getInt(ColumnNames.IsCustom.index));
                g.setNonCash(cursor.getInt(ColumnNames.NonCash.index) == 1);

                // Computes the displayed price from the client's price type and discount; without
                // a client these stay at 1 and 0.
                g.calcVisiblePrice(priceType, discount);
                resList.add(g);
            }

            cursor.close();
        } catch (Exception ex) {
            AppUtils.logError("!->GoodsListFragment", ex.toString());
        } finally {
            // Closes the cursor when an exception skipped the close inside the try.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }


        AppUtils.logInfo("!->GoodsListFragment", "resList.size: " + resList.size());

        return resList;
    }

    /**
     * Получить режим загрузки списка товаров из SharedPreferences
     *
     * @return режим загрузки
     */
    private byte getLoadType() {
        // Missing preference reads as 0; this class treats 1 as lazy paging and 5 as the promotion
        // view.
        return (byte) prefs.getInt("typeLoad", 0);
    }

    /**
     * The subtitle gets a warehouse-filter marker as soon as any warehouse is unchecked; a null or
     * empty list, or all entries checked, keep the plain title.
     */
    private void updateTitle() {
        boolean titleEmpty = true;
        if (warehouseFilters != null) {
            for (WarehouseFilter f : warehouseFilters) {
                if (!f.isChecked()) {
                    titleEmpty = false;
                }
            }
        }

        if (actionBar != null) {
            actionBar.setSubtitle(titleEmpty ? title + "" : title + " [Фильтр по складам]");
        }
    }

    /**
     * Scroll position of the lazy list captured when the search view expands: first visible row
     * and its top offset; restoreListState scrolls back to it.
     */
    final int[] savedFirstVisible = new int[1];
    final int[] savedTop = new int[1];

    /**
     * Выставить значение, по умолчанию, для лимита выборки данных, и отступа
     */
    void resetPaging() {
        // Called with goodsPage.clear() before reloading after a filter change, so the next page
        // starts again at row 0.
        limit = 20;
        offset = 0;
    }

    /**
     * Установить актуальные данные документа
     *
     * @param arrayList актуальные данные документа
     */
    public void setDocumentGoods(ArrayList<GoodsInDocument> arrayList) {
        // Replaces the list for all instances; existing adapters still hold the previous list
        // until refreshAdapters or refreshAdapter runs.
        documentGoods = arrayList;
    }

    /**
     * EventBus subscriber on the main thread: a ViewHolder event opens the list's context menu for
     * that row's view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnLongClickItem(ViewHolder viewHolder) {
        getListView().showContextMenuForChild(viewHolder.getView());
    }

    /**
     * Does nothing when detached. A positive group discount overrides the client's: with group
     * discount 5 and client discount 10 the task uses 5, with group discount 0 it uses 10. The
     * task loads the single group code passed as its parameter and reports back through
     * onGoodsLoaded, since this fragment is its listener.
     */
    private void loadGoodsForNode(Node node, String clientCode, String clientCategory, byte mode, byte loadType, List<WarehouseFilter> _warehouseFilter) {
        if (getActivity() != null) {

            byte disc = node.discount() > 0 ? node.discount() : discount;
            GoodsLoadTask goodsLoadTask = new GoodsLoadTask(getActivity(), documentGoods,
                    this, loadType, mode, priceType, disc, _warehouseFilter);
            goodsLoadTask.setClientPriceCode(clientCode);
            goodsLoadTask.setHighlightGroup(clientCategory);
            String[] group = new String[]{node.getCode()};
            goodsLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, group);
        }
    }

    /**
     * Показать детали акции
     */
    private void showPromotion(int promotionItemId) {

        // Starts from text only; the image is shown again below only when the promotion has a
        // cover.
        promotionImage.setVisibility(View.GONE);
        promotionText.setVisibility(View.VISIBLE);
        moreIcon.setVisibility(View.VISIBLE);
        final ViewGroup.LayoutParams layoutParams = promotionText.getLayoutParams();

        // Without a "price" argument the text is collapsed to min_height with the more icon
        // visible; with one it starts fully expanded and the icon is hidden.
        if (getArguments().getString("price") == null) {

            layoutParams.height = (int) getResources().getDimension(R.dimen.min_height);

        } else {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            promotionExpanded = true;
            moreIcon.setVisibility(View.GONE);
        }
        promotionText.setLayoutParams(layoutParams);
        // When no promotion is found for the id, only the header state above is applied and the
        // list is left as it was.
        final PromotionItem item = PromotionItem.load(promotionItemId);

        if (item != null) {

            //картинка акции
            if (item.getCover() != null && !item.getCover().isEmpty()) {
                promotionImage.setVisibility(View.VISIBLE);
                Glide.with(activity).load(item.getCover()).into(promotionImage);

                // Tapping the cover opens a full-screen dialog whose image address is the cover
                // string with the characters at indexes 21 to 24 removed.
                promotionImage.setOnClickListener(v -> {
                    final Dialog settingsDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    settingsDialog.setContentView(R.layout.dialog_cam_preview);

                    ImageButton closeButton = settingsDialog.findViewById(R.id.button_close);
                    ImageView imageView = settingsDialog.findViewById(R.id.img_full_screen);
                    String str1 = item.getCover().substring(0, 21);
                    String str2 = item.getCover().substring(25);
                    Glide.with(activity).load(str1 + str2).into(imageView);
                    closeButton.setOnClickListener(view -> settingsDialog.dismiss());
                    settingsDialog.show();
                });
            }

            //даты проведения акции
            String startDate =item.getStartDate();
            String endDate =item.getEndDate();
            // Both dates are parsed as yyyy-MM-dd in the default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            try {
                Date d1 = sdf.parse(startDate);
                Date d2 = sdf.parse(endDate);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(d1);
                calendar.add(Calendar.YEAR, 1);

                SimpleDateFormat sdf2;

                // The year is shown only when the end date falls after start plus one year: a
                // two-month promotion prints day and month only, one lasting longer than a year
                // prints the year too.
                if (calendar.getTime().after(d2)) {
                    sdf2 = new SimpleDateFormat("dd MMMM", Locale.getDefault());
                } else {
                    sdf2 = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
                }
                 startDate = sdf2.format(d1);
                 endDate = sdf2.format(d2);

            } catch (ParseException e) {
                // On a parse failure the raw date strings are shown unchanged.
                e.printStackTrace();
            }
            //text promo
            Spanned span = Html.fromHtml("Акция действует с " +startDate+ " по "+endDate+"<br/>" + item.getText());
            promotionText.setText(span);
            promotionText.setTextColor(getResources().getColor(R.color.colorWhite));

            // Converts 16 scaled pixels to raw pixels by hand: a scaledDensity of 2.0 gives 32.
            float densityDp = getResources().getDisplayMetrics().scaledDensity;
            float pixels = densityDp * 16;
            promotionText.setTextSize(pixels);
            promotionText.invalidate();
            // Tapping the text toggles between full height and min_height through the same
            // layoutParams object, showing the more icon only while collapsed.
            promotionText.setOnClickListener(view -> {
                if (!promotionExpanded) {

                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    promotionText.setLayoutParams(layoutParams);
                    moreIcon.setVisibility(View.GONE);
                    promotionExpanded = true;
                } else {

                    layoutParams.height = (int) getResources().getDimension(R.dimen.min_height);
                    promotionText.setLayoutParams(layoutParams);
                    moreIcon.setVisibility(View.VISIBLE);
                    promotionExpanded = false;
                }
            });


//список товаров

            SQLiteDatabase db = ((MyApp) activity.getApplication()).getDatabase();
            // The adapter starts empty and is filled in order: promotion goods, a separator, then
            // bonus goods.
            GoodsList temp = new GoodsList();
            adapter = new GoodsListAdapter(getActivity(), temp,
                    documentGoods, showMode, getArguments().getString("price"), foreignAgent);

            // Each origin code is looked up by exact code match, so a code may add zero or several
            // rows.
            for (String code : item.getOriginCodeGoods()) {
                for (Goods g : GoodsList.loadList(db, String.format("%s = ?",
                        ColumnNames.Code.columnName), new String[]{code}, null)) {
                    g.calcVisiblePrice(priceType, discount);
                    g.setType(Goods.Type.PROMOTION.getValue());

                    // When the promotion's quantum unit equals the literal shown, the goods quant
                    // becomes the promotion's bonus amount.
                    if (item.getQuantum().equals("шт")) {
                        g.setQuant(item.getAmount_for_bonus());
                    }

                    if (documentGoods != null) {
                        for (GoodsInDocument doc : documentGoods) {
                            if (doc.getCode().equalsIgnoreCase(g.getCode())) {
                                g.inDocument(true);
//изменение количества для документа
                                int sumCount = doc.getCountPosition();
                                double q = (double) sumCount * doc.getQuant();
                                int blockCount = (int) Math.ceil(q / item.getAmount_for_bonus());
                                doc.setCountPosition(blockCount);
                                doc.setQuant(item.getAmount_for_bonus());

                                // Количество блоков в документе = ceil((Количество блоков в документе * количество в блоке) / AmountForBonus)

                                break;
                            }
                        }
                    }


                    adapter.addGoods(g);
                }
            }

            adapter.addSeparator();

            // Bonus rows are typed BONUS, which onListItemClick ignores.
            for (Bonuse bonuse : item.getBonuses()) {
                for (Goods g : GoodsList.loadList(db, String.format("%s = ?",
                        ColumnNames.Code.columnName), new String[]{bonuse.getOrigin_id()}, null)) {
                    g.calcVisiblePrice(priceType, discount);
                    g.setType(Goods.Type.BONUS.getValue());
                    adapter.addGoods(g);
                }
            }
            getListView().setAdapter(adapter);
        }
    }

    private void notifyAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Called by ListViewLazy when more rows are wanted; acts only in lazy mode, advancing offset
     * before loading the next page.
     */
    @Override
    public void onLoadMore() {

        if (getLoadType() == 1) {
            offset += limit;
            loadGoodsPage();
        }
    }

    /**
     * Puts the footer and lazyAdapter back and scrolls to the saved position; does nothing outside
     * lazy mode.
     */
    private void restoreListState() {
        if (getLoadType() == 1) {
            getListView().addFooterView(footerView);
            getListView().setAdapter(lazyAdapter);
            getListView().setSelectionFromTop(savedFirstVisible[0], savedTop[0]);
        }
    }

    /**
     * Обновить ленивый список
     */
    private void refreshLazyAdapter() {
        if (lazyAdapter != null) {
            lazyAdapter.markInDocument();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Hidden by default; showPromotion makes it visible again.
        promotionText.setVisibility(View.GONE);

        // The list view from the layout must be a ListViewLazy for this cast to succeed.
        if (getLoadType() == 1) {
            ((ListViewLazy) getListView()).setListViewListener(this);

            // The first page is started before lazyAdapter exists; that works because the adapter
            // wraps the same goodsPage list and onPostExecute runs later on the main thread.
            loadGoodsPage();
            lazyAdapter = new GoodsListAdapter(getActivity(), goodsPage,
                    documentGoods, showMode, getArguments().getString("price"), foreignAgent);
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            footerView = inflater.inflate(R.layout.footer, null, false);

            getListView().addFooterView(footerView);
            getListView().setAdapter(lazyAdapter);
        } else if (getLoadType() == 5) {
            // The promotion is shown here only when the container has no detailFragmentContainer;
            // otherwise showPromotionDetails must be called.
            if (container != null && container.findViewById(R.id.detailFragmentContainer) == null) {
                showPromotion(getArguments().getInt("PromotionsItem"));
            }
        }
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * When currentGoods is set, a new adapter is built over the result with the target request
     * code as its mode. When it is null, for example after a search made while detached, only the
     * existing adapter is refreshed and its old rows stay on screen.
     */
    private void setGoodsList(byte viewMode, GoodsList result) {
        if (isAdded()) {
            final ListView lv = getListView();
            lv.setEmptyView(getActivity().findViewById(R.id.empty_view));
            if (currentGoods != null) {
                adapter = new GoodsListAdapter(getActivity(), result, documentGoods,
                        viewMode, getArguments().getString("price"), foreignAgent);
                adapter.setMode(getTargetRequestCode());
                lv.setAdapter(adapter);
            } else {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Only request 12 is handled; results without data are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case 12:
                switch (showMode) {
                    case 0:
                        final OrderItem orderItem = data.getParcelableExtra("order_item");

                        if (orderItem == null) {
                            return;
                        }

                        if (documentGoods == null) {
                            documentGoods = new ArrayList<>();
                        }

                        // Count is taken in packs or in units, depending on the order line, and
                        // the pack flag is stored as 1 or 0.
                        final int count;
                        if (orderItem.inPack()) {
                            count = orderItem.getCountPack();
                        } else {
                            count = orderItem.getCount();
                        }

                        GoodsInDocument doc = new GoodsInDocument(orderItem.getCodeGoods(), count,
                                (byte) (orderItem.inPack() ? 1 : 0), orderItem.getQuant(), orderItem.getPrice(), orderItem.getWeight());

                        // Appended without a duplicate check, so adding the same code twice gives
                        // two document lines.
                        documentGoods.add(doc);
                        // The bounds check keeps the clicked position within currentGoods before
                        // marking it.
                        if (currentGoods != null && -1 < selectedPosition
                                && selectedPosition < currentGoods.size()) {
                            currentGoods.get(selectedPosition).inDocument(true);
                        }
                        refreshAdapters();
                        break;
                    case 1:
                        // Return items are accepted only with RESULT_OK and only while a current
                        // Returns object exists.
                        if (resultCode == Activity.RESULT_OK) {
                            final Returns returns = Returns.getReturn();
                            if (returns == null) {
                                return;
                            }
                            final ReturnItem returnGoods = data.getParcelableExtra("return_item");

                            if (returnGoods == null) {
                                return;
                            }

                            // An index of -1 means the goods item is not yet in the return, so it
                            // is added; otherwise the existing line is replaced.
                            if (returns.getIndex(returnGoods.getCodeGoods()) == -1) {
                                returns.addItem(returnGoods);
                            } else {
                                returns.updateItem(returnGoods);
                            }
                            if (currentGoods != null && -1 < selectedPosition
                                    && selectedPosition < currentGoods.size()) {
                                currentGoods.get(selectedPosition).inDocument(true);
                            }
                            notifyAdapter();
                        }
                        break;
                }
                break;
        }
    }

    /**
     * The menu position is looked up in adapter, not lazyAdapter.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuGoods_info:
                AdapterView.AdapterContextMenuInfo menuInfo =
                        (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                if (adapter != null) {
                    final Goods goods = adapter.getItem(menuInfo.position);
                    if (goods != null) {
                        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
                            restoreListState();
                        }

                        // Opens the goods details in place of contentMain and adds the change to
                        // the back stack, so Back returns to this list.
                        getFragmentManager().beginTransaction()
                                .replace(R.id.contentMain, GoodsInfoFragment2.newInstance(goods, foreignAgent))
                                .addToBackStack(null)
                                .commit();
                    }
                }
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For a visit the fragment shows no options menu.
        if (!getArguments().getBoolean("is_visit")) setHasOptionsMenu(true);
        activity = getActivity();

        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        errorMessage = getString(R.string.err_load_metadata);

        if (getArguments() != null) {
            loadGoodsType = getArguments().getByte("LoadGoodsType");
            prefs = activity.getPreferences(Context.MODE_PRIVATE);

            showMode = getArguments().getByte("ShowMode");

            SharedPreferences.Editor editor = prefs.edit();
            goodsListExtra = getArguments().getByte("GoodsListExtra");
            // Because the preferences belong to the activity, "typeLoad" holds the extra of the
            // most recently created instance, and every later getLoadType call reads it.
            editor.putInt("typeLoad", goodsListExtra);
            editor.apply();

            selectedNode = getArguments().getParcelable("SelectedNode");

            Client client = getArguments().getParcelable("SelectedClient");
            documentGoods = getArguments().getParcelableArrayList(GoodsInDocument.KEY);

            // Without a client, priceType 1, discount 0 and no foreign-agent flag remain in
            // effect.
            if (client != null) {
                clientCode = client.getCode();
                priceType = client.mPriceType;
                clientCategory = client.Category();
                discount = client.mDiscount;
                foreignAgent = client.isForeignAgent();
            }
        }

        // Outside lazy mode the selected group is loaded at once; warehouseFilters is still empty
        // at this point.
        if (getLoadType() != 1) {
            if (selectedNode != null) {
                loadGoodsForNode(selectedNode, clientCode, clientCategory, filterMode, loadGoodsType, warehouseFilters);
            }
        }
    }

    /**
     * Every item's click listener routes to onContextItemSelected and reports the click as
     * handled.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu_goods_info, menu);

        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                onContextItemSelected(menuItem);
                return true;
            }
        };

        int count = menu.size();
        for (int i = 0; i < count; i++) {
            menu.getItem(i).setOnMenuItemClickListener(listener);
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Cleared first so that rebuilding the menu never duplicates items.
        menu.clear();

        if (AppConfig.isTestMode()) {
            return;
        }

        ((ActivityHost) getActivity()).updateTitle(null);
        // The promotion view (5) gets no goods menu.
        if (getLoadType() != 5) {
            inflater.inflate(R.menu.goods_menu, menu);

            if (actionBar != null) {
                title = actionBar.getTitle();

            }
            // Item 405 appears only in the two-pane layout; selecting it posts a Placeholder
            // event.
            if (null != container && null != container.findViewById(R.id.detailFragmentContainer)) {
                menu.add(0, 405, Menu.NONE, "Увеличить").setIcon(R.drawable.zoom)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

//создание submenu для складов
            SubMenu subMenu = menu.findItem(R.id.action_sclad).getSubMenu();
            // Submenu items get ids 1..n in group 404, matching the WarehouseFilter ids; empty
            // names are skipped without using an id. The list is rebuilt with every entry checked
            // each time the menu is created, which resets earlier unchecked choices.
            Set<String> scladNames = Remainder.loadScladName(getActivity());

            if (scladNames != null && scladNames.size() != 0) {
                int j = 1;
                warehouseFilters = new ArrayList<GoodsListFragment.WarehouseFilter>();
                for (String i : scladNames) {
                    if (!i.equals("")) {
                        warehouseFilters.add(new WarehouseFilter(i, j, true));
                        subMenu.add(404, j, 0, i);
                        subMenu.setGroupCheckable(404, true, false);
                        j++;
                    }

                }
                for (WarehouseFilter g : warehouseFilters) {
                    menu.findItem(g.getId()).setChecked(true);
                }
            } else {
                // With no warehouses the warehouse item is removed altogether.
                menu.removeItem(R.id.action_sclad);
            }
//конец создания

            searchMenuItem = menu.findItem(R.id.action_search);
            menu.findItem(R.id.action_menu);
            everythingMenuItem = menu.findItem(R.id.filter_everything);
            restMenuItem = menu.findItem(R.id.filter_rest);

            // Syncs the radio items with the static filterMode.
            if (filterMode == 0) {
                everythingMenuItem.setChecked(true);
            } else if (filterMode == 1) {
                restMenuItem.setChecked(true);
            }

            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

            searchView = (androidx.appcompat.widget.SearchView) searchMenuItem.getActionView();
            if (searchView != null) {
                if (searchManager != null) {
                    searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
                }
                // Each text change starts a new LoadGoodsTask with the current filter mode and no
                // warehouse filters; submitting the query does nothing more.
                queryListener = new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String query) {
                        searchQuery = query;
                        searchGoods(filterMode, clientCategory, searchQuery, null);

                        return true;
                    }
                };

                searchView.setOnQueryTextListener(queryListener);
            }
            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    searchQuery = null;
                    if (getLoadType() != 1) {
                        if (selectedNode != null) {
                            loadGoodsForNode(selectedNode, clientCode, clientCategory, filterMode, loadGoodsType, warehouseFilters);
                        }
                    }
                    restoreListState();
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    if (getLoadType() == 1) {
                        savedFirstVisible[0] = getListView().getFirstVisiblePosition();
                        View firtsChildView = getListView().getChildAt(0);
                        savedTop[0] = firtsChildView == null ? 0 : firtsChildView.getTop() - getListView().getPaddingTop();
                        getListView().removeFooterView(footerView);
                    }
                    return true;
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so later code can check for the two-pane detailFragmentContainer.
        this.container = container;

        View rootView = inflater.inflate(R.layout.goods_list, container, false);
        promotionText = rootView.findViewById(R.id.ftv);
        moreIcon = rootView.findViewById(R.id.iv_more);
        promotionImage = rootView.findViewById(R.id.img_promotion);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        AppUtils.logInfo("!->GoodsListFragment", "onDestroyView");
        super.onDestroyView();
    }

    /**
     * The row comes from whichever adapter the list currently holds. Bonus rows and test mode do
     * nothing; otherwise the Goods is posted on EventBus and the lazy list is put back if search
     * was open.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        selectedPosition = position;
        Goods selected = (Goods) getListView().getAdapter().getItem(position);

        /*у товара тип "бонус" не добавлять и не открывать детали товара*/
        if (selected.getType() != Goods.Type.BONUS.getValue()
                && !AppConfig.isTestMode()) {
            EventBus.getDefault().post(selected);

            if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
                restoreListState();
            }
        }
    }

    /**
     * Event from an expanded row, carrying its position in the count field; besides bonus rows it
     * is ignored when the target request code is 17 or 18.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListItemClick(GoodsCount v) {
        selectedPosition = v.getCount();
        Goods selectedExpand = v.getGoods();

        if (selectedExpand.getType() != Goods.Type.BONUS.getValue()
                && getTargetRequestCode() != 17
                && getTargetRequestCode() != 18) {
            EventBus.getDefault().post(selectedExpand);

            if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
                restoreListState();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppUtils.logInfo("!->GoodsListFragment", String.valueOf("onOptionsItemSelected: " + item.getItemId() + " " + lazyAdapter));
        switch (item.getItemId()) {


            // In lazy mode without a search the pages are reloaded from row 0; otherwise
            // LoadGoodsTask runs again, which with a null query reloads the selected group using
            // the warehouse filters. The ByteHolder carries the new mode to other subscribers.
            case R.id.filter_everything:
                item.setChecked(true);
                filterMode = 0;

                if (getLoadType() == 1 && searchQuery == null) {
                    resetPaging();
                    goodsPage.clear();
                    EventBus.getDefault().post(new ByteHolder((byte) 0));

                    loadGoodsPage();
                } else {
                    EventBus.getDefault().post(new ByteHolder((byte) 0));

                    searchGoods((byte) 0, clientCategory, searchQuery, warehouseFilters);
                }
                break;
            case R.id.filter_rest:
                item.setChecked(true);
                filterMode = 1;

                if (getLoadType() == 1 && searchQuery == null) {
                    resetPaging();
                    goodsPage.clear();
                    EventBus.getDefault().post(new ByteHolder((byte) 1));
                    loadGoodsPage();
                } else {
                    EventBus.getDefault().post(new ByteHolder((byte) 1));

                    searchGoods((byte) 1, clientCategory, searchQuery, warehouseFilters);
                }
                break;
            case 405:
                EventBus.getDefault().post(new Placeholder());
                break;

            // Warehouse items have ids 1..n, so id - 1 indexes warehouseFilters; any other id
            // falls outside the list and the exception is caught and ignored. Each selection flips
            // the entry's checked state, then reloads the group outside lazy mode or restarts
            // paging in it.
            default:
                try {
                    WarehouseFilter sf = warehouseFilters.get(item.getItemId() - 1);
                    if (!sf.isChecked()) {
                        if (getLoadType() != 1) {
                            item.setChecked(true);
                            sf.setChecked2(true);

                            searchGoods(filterMode, clientCategory, null, warehouseFilters);
                        } else {
                            resetPaging();
                            goodsPage.clear();

                            item.setChecked(true);
                            sf.setChecked2(true);
                            loadGoodsPage();
                        }
                    } else {
                        if (getLoadType() != 1) {
                            item.setChecked(false);
                            sf.setChecked2(false);
                            searchGoods(filterMode, clientCategory, null, warehouseFilters);
                        } else {
                            resetPaging();
                            goodsPage.clear();

                            item.setChecked(false);
                            sf.setChecked2(false);
                            loadGoodsPage();
                        }
                    }

                    updateTitle();

                } catch (IndexOutOfBoundsException e) {
                    // пункт меню не относится к фильтру складов
                }
                break;
        }
        // Always returns the superclass result, even for items handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops EventBus delivery while paused; onResume registers again.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        // Registers before super.onResume, and registers the list for context menus again.
        EventBus.getDefault().register(this);
        if (getListView() != null) {
            registerForContextMenu(getListView());
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Reassigns the current target fragment and request code; nothing is written to outState.
        Fragment f = getTargetFragment();
        setTargetFragment(f, getTargetRequestCode());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        registerForContextMenu(getListView());
    }


    /**
     * Запустить загрузку товаров по строке поиска или по выбранной группе
     *
     * @param resourceManager  режим фильтра (все товары / только с остатком)
     * @param managerCode      категория клиента, для подсветки обязательных товаров
     * @param queryRaw         строка, по которой производится поиск
     * @param mWarehouseFilter фильтры складов
     */
    public void searchGoods(byte resourceManager, String managerCode, String queryRaw, List<WarehouseFilter> mWarehouseFilter) {
        new LoadGoodsTask(resourceManager, managerCode, queryRaw, mWarehouseFilter).execute();
    }

    @Override
    public void onGoodsLoaded(GoodsLoadTask task) {
        try {
            // get() returns the task's success flag; on success the list is stored in the shared
            // currentGoods and shown, otherwise the load-error toast is shown.
            if (task.get()) {
                currentGoods = task.getGoodsList();
                if (getListView() != null) {
                    setGoodsList(showMode, currentGoods);
                }
            } else {
                AppUtils.showToast(activity, errorMessage);
            }
        } catch (Exception ex) {
            AppUtils.logError("!->GoodsListFragment", ex.toString());
        }
    }


    /**
     * No action is taken for this load event.
     */
    @Override
    public void onGroupMatrixLoaded(GroupMatrixLoadTask loadTask) {

    }

    /**
     * No action is taken for this load event.
     */
    @Override
    public void onGoodsGroupLoaded(GoodsGroupLoadTask task) {

    }

    /**
     * Public entry point for showing a promotion in the two-pane layout, where onActivityCreated
     * skips it.
     */
    public void showPromotionDetails(int promotionItemId) {
        showPromotion(promotionItemId);
    }

    /**
     * Replaces the node and loads it with the given mode and load type; a null node is stored
     * without loading anything.
     */
    public void setSelectedNode(Node node, String clientCode, String clientCategory, byte mode, byte loadType) {
        this.selectedNode = node;
        if (selectedNode != null) {
            loadGoodsForNode(node, clientCode, clientCategory, mode, loadType, warehouseFilters);
        }
    }

    /**
     * Shows a blocking progress dialog, builds the goods list in the background from either the
     * search text or the selected group, then makes it the shared currentGoods and displays it.
     */
    private class LoadGoodsTask extends AsyncTask<Void, Void, GoodsList> {

        private byte mode;
        private String code;
        private String query;
        private List<WarehouseFilter> filters;

        private ProgressDialog progressDialog;

        public LoadGoodsTask(byte mode, String code, String query, List<WarehouseFilter> scladFilters) {
            this.mode = mode;
            this.code = code;
            this.query = query;
            this.filters = scladFilters;
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate dialog; it is dismissed in onPostExecute.
            progressDialog = ProgressDialog.show(getActivity(), "", "Пожалуйста подождите...", true);
            super.onPreExecute();
        }

        @Override
        protected GoodsList doInBackground(Void... params) {

            // When detached the result is null; onPostExecute then stores null in currentGoods and
            // setGoodsList only refreshes the old adapter.
            if (getActivity() == null) {
                return null;
            }

            String selection;
            String[] selectionArgs;
            GoodsList list = null;

            MyApp app = (MyApp) getActivity().getApplication();
            if (query != null) {
                // A query searches names containing the text: "milk" becomes the pattern "%milk%".
                selection = String.format(Locale.getDefault(), "%s like ?", ColumnNames.Name.columnName);
                if (mode == 1) {
                    selection = selection + String.format(" AND %s > 0", ColumnNames.RestOnStore.columnName);
                }

                // Extras 2 and 3 add the same Stm = 1 condition.
                if (goodsListExtra == 3) {
                    selection = selection + String.format(" AND %s = 1", ColumnNames.Stm.columnName);
                } else if (goodsListExtra == 2) {
                    selection = selection + String.format(" AND %s = 1", ColumnNames.Stm.columnName);
                }

                selectionArgs = new String[]{"%" + query + "%"};

                // A five-character query whose last four characters parse to a positive number
                // replaces the whole selection with an exact code match on non-folder rows,
                // dropping the rest and Stm conditions. "A1234" matches code A1234 only, while
                // "A0000" stays a name search.
                if (query.length() == 5 && AppUtils.parseIntSafe(query.substring(1)) > 0) {
                    selection = String.format(Locale.getDefault(), "%s = ?"
                            + " AND %s = 0", ColumnNames.Code.columnName, ColumnNames.FolderFlag.columnName);
                    selectionArgs = new String[]{query};
                }

                list = GoodsList.loadList(app.getDatabase(), selection, selectionArgs, null);
                // Codes from the must list for the manager and the client category highlight the
                // first goods item with the same code.
                if (list != null && code != null) {
                    // подсветить товары из обязательного списка
                    ArrayList<String> must = GoodsList.loadMustList(app.getDatabase(),
                            AppConfig.getInstance(getActivity()).getManagerCode(), code, null);
                    if (must != null && must.size() > 0) {
                        for (int i = 0; i < must.size(); i++) {
                            String codeGoods = must.get(i);

                            for (Goods g : list) {
                                if (g.getCode().equalsIgnoreCase(codeGoods)) {
                                    g.setHighLight((byte) 1);
                                    break;
                                }
                            }
                        }
                    }
                }
            } else if (selectedNode != null) {
                byte temp = mode;
                SQLiteDatabase db = app.getDatabase();

                // In-stock mode loads only child rows with rest; mode 0 loads every child of the
                // group.
                if (temp == 1) {
                    list = GoodsList.loadChildWithRest(db, selectedNode.getCode());
                } else {
                    list = GoodsList.loadChild(db, selectedNode.getCode());
                }

                if (filters.size() > 0) {
                    // Gathers codes held on checked warehouses into the include set and codes held
                    // on unchecked ones into the exclude set.
                    Set<String> goodsInExcludeSclad = new LinkedHashSet();
                    Set<String> goodsInIncludeSclad = new LinkedHashSet();

                    for (WarehouseFilter wf : filters) {
                        String sclad = wf.getName();
                        if (wf.isChecked()) {
                            List<String> temp1 = Remainder.loadCodeGoodsToSclad(getActivity(), sclad);
                            if (temp1 != null) {
                                goodsInIncludeSclad.addAll(temp1);
                            }
                        } else {
                            List<String> temp1 = Remainder.loadCodeGoodsToSclad(getActivity(), sclad);
                            if (temp1 != null) {
                                goodsInExcludeSclad.addAll(temp1);
                            }
                        }
                    }

                    // товары, которые есть на включенных складах, не исключаются
                    Iterator ex = goodsInExcludeSclad.iterator();

                    // A code also held on a checked warehouse is dropped from the exclude set:
                    // item X on checked A and unchecked B stays, while item Y only on B is
                    // excluded.
                    while (ex.hasNext()) {
                        String codeex = (String) ex.next();

                        for (String codein : goodsInIncludeSclad) {
                            if (codeex.equals(codein)) {
                                ex.remove();
                                break;
                            }
                        }
                    }

                    Iterator<Goods> li = list.iterator();

                    // Removes every excluded goods item from the loaded list.
                    while (li.hasNext()) {
                        Goods g = li.next();

                        for (String codeex : goodsInExcludeSclad) {
                            if (g.getCode().equals(codeex)) {
                                li.remove();
                                break;
                            }
                        }
                    }

                    // When anything was excluded, each remaining item's rest becomes the sum of
                    // its remainders loaded with the filters, skipping empty strings: "3.5" and
                    // "2" give 5.5.
                    if (goodsInExcludeSclad.size() > 0) {
                        for (Goods g : list) {
                            List<Remainder> rem = Remainder.load(getActivity(), g.getCode(), filters);
                            if (rem != null) {
                                Float rTemp = 0f;
                                for (Remainder r : rem) {
                                    if (!r.getRemainder().isEmpty()) {
                                        rTemp += Float.valueOf(r.getRemainder());
                                    }
                                }
                                g.setRestOnStore(rTemp);
                            }
                        }
                    }
                }
            }

            // Расчитать цену товара
            if (list != null) {
                // Prices use the client's price type and discount, not a group discount.
                for (Goods g : list) {
                    g.calcVisiblePrice(priceType, discount);
                }
            }

            if (documentGoods != null && list != null) {
                // Marks each goods item that has a document line with the same code, ignoring
                // case.
                for (GoodsInDocument doc : documentGoods) {
                    for (Goods g : list) {
                        if (doc.getCode().equalsIgnoreCase(g.getCode())) {
                            g.inDocument(true);
                            break;
                        }
                    }
                }
            }

            return list;
        }

        @Override
        protected void onPostExecute(GoodsList goodsList) {
            // Stored even when null, replacing the shared list before display.
            currentGoods = goodsList;

            setGoodsList(showMode, currentGoods);
            progressDialog.dismiss();
        }
    }
}
