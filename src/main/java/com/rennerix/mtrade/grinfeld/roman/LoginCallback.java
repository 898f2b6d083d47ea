/*
 * OkHttp callback for a login request: on a response it parses the JSON body, takes its "token"
 * field and enqueues a follow-up request built by ApiClient.createClient from the stored
 * credentials, device code, phone number and that token. A network failure is only logged, and a
 * body without "token" ends in a printed JSONException.
 */
package com.rennerix.mtrade.grinfeld.roman;

import com.rennerix.mtrade.grinfeld.roman.api.ApiClient;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class LoginCallback implements Callback {
    final String login;
    final String password;
    final String deviceCode;
    final String phoneNumber;

    LoginCallback(MainActivity activity, String login, String password, String deviceCode, String phoneNumber) {
        this.login = login;
        this.password = password;
        this.deviceCode = deviceCode;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            // string() consumes the body, so it can be read only once.
            String json = response.body().string();
            AppUtils.logInfo("#MainActivity", json);
            JSONObject jsonObject = new JSONObject(json);
            String token = jsonObject.getString("token");
            // The follow-up call is asynchronous; its callbacks return without acting on the
            // result.
            ApiClient.createClient(login, password, deviceCode, phoneNumber, token).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {

                }

                @Override
                public void onFailure(Call call, IOException e) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onFailure(Call call, IOException e) {
        AppUtils.logInfo("#MainActivity", "onFailure" + e.getMessage());
    }
}
