/*
 * Interceptor that sets a JSON Accept header on each outgoing request and passes the request on
 * down the chain.
 */
package com.rennerix.mtrade.grinfeld.roman.net;

import android.content.Context;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/** Adds the request headers of the promotions API client: it asks for JSON replies. */
public class CoinMarketCapAuthInterceptor implements Interceptor {
    private final Context context;

    public CoinMarketCapAuthInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any Accept value already on the request instead of adding a second
        // one.
        return chain.proceed(chain.request().newBuilder().header("Accept", "application/json").build());
    }
}
