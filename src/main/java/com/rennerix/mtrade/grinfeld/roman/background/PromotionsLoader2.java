/*
 * Loads promotions for one client and the configured city from the promotions API, one page per
 * call, and collects every received item in a single list owned by the instance. Each loadPage
 * call requests one page on the io scheduler and handles its items on the main thread. When the
 * page completes, it asks the callback either to load the next page or to take the whole list. The
 * caller drives paging by calling loadPage again from onNextPage, and the list is only ever
 * appended to.
 */
package com.rennerix.mtrade.grinfeld.roman.background;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.entity.promotions.Datum;
import com.rennerix.mtrade.grinfeld.roman.entity.promotions.PromotionsBean;
import com.rennerix.mtrade.grinfeld.roman.net.PromotionsApi;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PromotionsLoader2 {

    private io.reactivex.disposables.CompositeDisposable disposables;
    private Callback callback;
    private List<Datum> items;

    private String client;
    private String cityId;
    private PromotionsApi api;


    public PromotionsLoader2(Callback callback, String client) {
        disposables = new io.reactivex.disposables.CompositeDisposable();
        api = MyApp.getApiService();
        this.callback = callback;
        cityId = AppConfig.getServerId(MyApp.getAppContext());
        this.client = client;
        items = new ArrayList<>();
    }


    public void loadPage(final int page) {
        // A one-element array holds the last page number so that the lambdas below can set and
        // read it.
        final int[] lastPage = new int[1];

        Map<String, String> queries = new LinkedHashMap<>();
        queries.put("client", client);
        queries.put("city_id", cityId);
        queries.put("sort", "-weight");
        queries.put("page", String.valueOf(page));
        Observable<PromotionsBean> promotionsObservable = api.getPromotions(queries);
        disposables.add(promotionsObservable
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .flatMap((bean) -> {
                    lastPage[0] = bean.getMeta().getLastPage();
                    return Observable.fromIterable(bean.getData());
                })
                .doOnComplete(() -> {
                    // Example: with lastPage 3, page 1 triggers onNextPage(2) and page 3 triggers
                    // onLoaded with all items gathered so far; on an error this step is skipped
                    // and only onError runs.
                    if (page < lastPage[0]) callback.onNextPage(page + 1);
                    else callback.onLoaded(items);
                })
                .subscribe((item) -> {
                            items.add(item);
                        },
                        throwable -> {
                            callback.onError(throwable);
                        })
        );
    }

    public interface Callback {
        void onNextPage(int nextPage);

        void onLoaded(List<Datum> items);

        void onError(Throwable throwable);

    }
}
