/*
 * Builds the two calls of the notifications flow but does not run them. login() gets a token, and
 * getNotifications() sends that token as a bearer header. Both reuse ServerApi's shared client and
 * its base URL.
 */
package com.rennerix.mtrade.grinfeld.roman.net;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Remote functions (as ServerApi) and the notifications API under the same base URL:
 * "POST notifications/login" gives {"token": ...}; "GET notifications?manager=&server=" with the
 * bearer token gives {"data": [notifications]}.
 */
public class ApiClient extends ServerApi {

    public static Call login() {
        HttpUrl url = url("notifications/login").build();
        // OkHttp needs a request body for POST, so an empty body with no media type is sent.
        return client.newCall(new Request.Builder().url(url).post(RequestBody.create(null, new byte[0])).build());
    }

    public static Call getNotifications(String token, String managerCode, String serverCode) {
        // Query order is manager, then server, e.g. "notifications?manager=M01&server=01". A null
        // server code adds no server parameter.
        HttpUrl url = server(url("notifications").addQueryParameter("manager", managerCode), serverCode).build();
        return client.newCall(new Request.Builder().url(url).header("Authorization", "Bearer " + token).get().build());
    }
}
