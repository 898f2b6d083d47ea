/*
 * Retrofit description of three read-only promotions endpoints. Each returns an RxJava Observable
 * that emits the parsed reply once subscribed, and each takes extra query parameters as a map.
 */
package com.rennerix.mtrade.grinfeld.roman.net;

import com.rennerix.mtrade.grinfeld.roman.entity.promotions.PromotionsBean;
import com.rennerix.mtrade.grinfeld.roman.entity.promotions.PromotionsItemBean;
import com.rennerix.mtrade.grinfeld.roman.entity.promotions.PromotionsItemBeanProducts;

import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/** Promotions REST API (base URL set in MyApp). */
public interface PromotionsApi {
    @GET("promotions")
    Observable<PromotionsBean> getPromotions(@QueryMap Map<String, String> query);

    /**
     * The int id goes into the path, so id 5 gives "promotions/5". The map adds query parameters.
     */
    @GET("promotions/{id}")
    Observable<PromotionsItemBean> getPromotion(@Path("id") int id, @QueryMap Map<String, String> query);

    /**
     * Same path rule as above: id 5 gives "promotions/5/products".
     */
    @GET("promotions/{id}/products")
    Observable<PromotionsItemBeanProducts> getPromotionProducts(@Path("id") int id, @QueryMap Map<String, String> query);
}
