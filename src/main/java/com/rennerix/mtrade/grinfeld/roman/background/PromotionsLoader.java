/*
 * Downloads promotions page by page through the Retrofit-style PromotionsApi with RxJava and
 * stores them in the local database. It saves each promotion's detail and bonuses, and then the
 * product list for every promotion. The loader never moves to the next page or promotion by
 * itself. It reports the next page number or position through PromotionsListener and expects the
 * caller to call loadPromotionsPage or loadPromotion again. After the last promotion page, it
 * starts the product phase at position 0, page 1. That phase reads promotions from
 * PromotionsBean.load(). All subscriptions go into one CompositeDisposable.
 */
package com.rennerix.mtrade.grinfeld.roman.background;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.database.DatabaseHelper;
import com.rennerix.mtrade.grinfeld.roman.database.PromotionBonusesTable;
import com.rennerix.mtrade.grinfeld.roman.database.PromotionCheckedSql;
import com.rennerix.mtrade.grinfeld.roman.database.PromotionItemSql;
import com.rennerix.mtrade.grinfeld.roman.database.PromotionProductSql;
import com.rennerix.mtrade.grinfeld.roman.database.PromotionSql;
import com.rennerix.mtrade.grinfeld.roman.entity.promotions.Datum;
import com.rennerix.mtrade.grinfeld.roman.entity.promotions.DatumProduct;
import com.rennerix.mtrade.grinfeld.roman.entity.promotions.PromotionsBean;
import com.rennerix.mtrade.grinfeld.roman.entity.promotions.PromotionsItemBean;
import com.rennerix.mtrade.grinfeld.roman.net.PromotionsApi;

import io.reactivex.Observable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PromotionsLoader {
    private String cityId;
    private PromotionsApi apiService;
    private PromotionsListener listener;
    private PromotionsBean promotions;
    /**
     * Collects every subscription started by this loader so they can be disposed of together.
     * Nothing in this class disposes of them.
     */
    private io.reactivex.disposables.CompositeDisposable disposables;
    private MyApp app;

    /**
     * onLoadPage and onLoadProductPage ask for the next page, and onNextDatum asks for the next
     * promotion position. onNoData means the position is past the end of the stored list, so the
     * product phase is over.
     */
    public interface PromotionsListener {
        void onError(Throwable e);
        void onLoadPage(int page);
        void onLoadProductPage(int position, int page);
        void onNextDatum(int datumId);
        void onNoData();
    }

    public PromotionsLoader(PromotionsListener listener) {
        disposables = new io.reactivex.disposables.CompositeDisposable();
        apiService = MyApp.getApiService();
        promotions = null;
        this.listener = listener;
        this.cityId = AppConfig.getServerId(MyApp.getAppContext());
        app = (MyApp) MyApp.getAppContext();
    }

    /**
     * Список акций
     * @param page - номер страницы
     */
    public void loadPromotionsPage(int page) {
        // A one-element array lets the lambdas set the last page number. It is written in the
        // first flatMap and read in doOnComplete, which always runs after every item has been
        // emitted.
        int _lastPage[] = new int[1];

        Map<String, String> query = new LinkedHashMap<>();
        query.put("city_id", cityId);
        query.put("sort", "-weight");
        query.put("page", String.valueOf(page));

        disposables.add(
                apiService.getPromotions(query)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .flatMap(root -> {
                            // The first flatMap runs on the main thread because of the observeOn
                            // above. It splits the page into single promotions.
                            _lastPage[0] = root.getMeta().getLastPage();
                            return Observable.fromIterable(root.getData())
                                ;
                        })
                        .flatMap(datum -> {
                            // Each promotion summary is written to the database before its detail
                            // request goes out on the io scheduler. The detail request reuses the
                            // same query map, including city_id, sort and page.
                            saveDatumAndNotify(datum);
                            return apiService.getPromotion(datum.getId(), query)
                                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                    ;
                        })
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnComplete(() -> {
                            // For example, with page 2 and last page 3, the listener gets
                            // onLoadPage(3). With page 3 of 3, the promotion list is complete, and
                            // the product phase starts at the first promotion.
                            if (page < _lastPage[0]) {
                                listener.onLoadPage(page + 1);
                            } else {
                                loadPromotion(0, 1);
                            }
                        })
                        .subscribe(item -> saveItemBonuses(item),
                        e -> listener.onError(e))
        );
    }

    /**
     * Список товаров по акции
     * @param position - позиция в списке акций
     * @param page - номер страницы
     */
    public void loadPromotion(int position, int page) {

        // PromotionsBean.load() runs only once per loader, and later positions reuse the cached
        // bean.
        if (promotions == null) {
            promotions = PromotionsBean.load();
        }

        List<Datum> data = promotions.getData();
        // Any position outside the list, or a missing list, ends the walk with onNoData.
        if (data != null && data.size() > position) {
            int datumId = data.get(position).getId();
            loadProductsPage(datumId, position, page);
        } else {
            listener.onNoData();
        }
    }

    /**
     * Страница с товаром(-ами) по акции
     * @param id - идентификатор акции
     * @param position - позиция в списке акций
     * @param page - номер страницы
     */
    private void loadProductsPage(int id, int position, int page) {

        int _lastPage[] = new int[1];

        Map<String, String> query = new LinkedHashMap<>();
        query.put("page", String.valueOf(page));

        disposables.add(
                apiService.getPromotionProducts(id, query)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .flatMap(root -> {
                            _lastPage[0] = root.getMeta().getLastPage();
                            return Observable.fromIterable(root.getData())
                                    ;
                        })
                        .doOnComplete(() -> {
                            // For example, page 1 of 1 for position 0 leads to onNextDatum(1). The
                            // listener must then call loadPromotion(1, 1) to continue.
                            if (page < _lastPage[0])
                                listener.onLoadProductPage(position, page + 1);
                            else
                                listener.onNextDatum(position + 1);
                        })
                        .subscribe(item -> sendProductCard(item, id),
                        e -> listener.onError(e))
        );
    }

    // save promotion and its checked mark to db
    private void saveDatumAndNotify(Datum datum) {
        // The timestamp uses the device locale, and "hh" is the 12-hour clock field, for example
        // "05.03.2024 02:30".
        String date = new SimpleDateFormat("dd.MM.yyyy hh:mm", Locale.getDefault()).format(new Date());
        // Straight apostrophes in the text are replaced with U+2019 before the text goes into a
        // generated SQL string. Integer.parseInt throws if cityId is not numeric.
        String promoCards[] = {
                PromotionSql.insertPromotion(datum.getId(), datum.getTitle(), datum.getText().replaceAll("'", "\u2019"), datum.getCover(), date),
                PromotionCheckedSql.insertPromotionChecked(datum.getId(), Integer.parseInt(cityId))
        };
        // Both statements, the promotion row and its checked mark for this city, are passed
        // together in one execMultipleSQLTxn call.
        DatabaseHelper.execMultipleSQLTxn(app.getDatabase(), promoCards);
    }

    private void saveItemBonuses(PromotionsItemBean item) {
        List<String> sql = new ArrayList<>();
        PromotionsItemBean.Data dat = item.getData();
        // The item row comes first in the batch, followed by one insert per bonus. The whole list
        // is then passed to a single execMultipleSQLTxn call.
        sql.add(PromotionItemSql.insertPromotionItem(dat.getId(), dat.getTitle(),
                dat.getText().replaceAll("'", "\u2019"),
                dat.getCover(), dat.getQuantum(), dat.getStartAt().getDate(), dat.getCloseAt().getDate(), dat.getCounts()));

        List<PromotionsItemBean.Bonuse> bonuses = dat.getBonuses();
        for(PromotionsItemBean.Bonuse bonuse : bonuses) {
            // Null bonus entries are skipped. A missing product id, quantum, count or promotion id
            // falls back to "", "", 0 or -1.
            if (bonuse == null) continue;
            String product = bonuse.getProduct() != null && bonuse.getProduct().getOriginId() != null ?
                    bonuse.getProduct().getOriginId() : "";
            String quantum = bonuse.getQuantum() != null ? bonuse.getQuantum() : "";
            int counts = bonuse.getCounts() != null ? (int) bonuse.getCounts() : 0;
            int promoId = dat.getId() != null ? dat.getId() : -1;
            sql.add(PromotionBonusesTable.insertBonus(product, quantum, counts, promoId));
        }

        DatabaseHelper.execMultipleSQLTxn(app.getDatabase(), sql.toArray(new String[sql.size()]));
    }

    private void sendProductCard(DatumProduct datum, int promotionId) {
        // A null product is ignored, and a missing origin id is stored as an empty string linked
        // to promotionId.
        if (datum != null) {
            String productCard = PromotionProductSql.insertPromotionProduct(
                    datum.getOriginId() != null ? datum.getOriginId() : "", promotionId);
            DatabaseHelper.execMultipleSQLTxn(app.getDatabase(), new String[]{productCard});
        }
    }

}
