/*
 * Builds the notification API requests on top of the inherited url builder and HTTP client, adding
 * the bearer token to each. The returned Call has not run yet, so the caller must execute or
 * enqueue it and handle the response.
 */
package com.rennerix.mtrade.grinfeld.roman.api;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Notifications API calls that need the bearer token from login(): marking a notification read
 * ("POST notifications/<id>/read") and registering the client ("POST notifications/clients").
 */
public class ApiClient extends com.rennerix.mtrade.grinfeld.roman.net.ApiClient {

    public static Call markNotificationRead(int id, String token) {
        // OkHttp does not accept a POST without a body, so an empty body with no media type is
        // sent.
        Request request = new Request.Builder()
                .url(url("notifications").addPathSegment(String.valueOf(id)).addPathSegment("read").build())
                .header("Authorization", "Bearer " + token)
                .post(RequestBody.create(null, new byte[0]))
                .build();
        return client.newCall(request);
    }

    public static Call createClient(String login, String password, String deviceCode, String phone, String token) {
        // Null arguments are sent as empty form values instead of leaving the field out.
        FormBody body = new FormBody.Builder()
                .add("login", login == null ? "" : login)
                .add("password", password == null ? "" : password)
                .add("device_code", deviceCode == null ? "" : deviceCode)
                .add("phone", phone == null ? "" : phone)
                .build();
        Request request = new Request.Builder()
                .url(url("notifications/clients").build())
                .header("Authorization", "Bearer " + token)
                .post(body)
                .build();
        return client.newCall(request);
    }
}
