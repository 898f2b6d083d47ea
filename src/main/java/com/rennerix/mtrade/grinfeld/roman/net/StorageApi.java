/*
 * Retrofit upload call that posts the given body to "upload" with the map as URL query parameters.
 * The caller gets a Call to execute or enqueue.
 */
package com.rennerix.mtrade.grinfeld.roman.net;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

/** Object storage upload (base URL set in MyApp): the file bytes go in the body. */
public interface StorageApi {
    @POST("upload")
    Call<ResponseBody> uploadFile(@QueryMap Map<String, String> query, @Body RequestBody file);
}
