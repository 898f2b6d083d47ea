package com.rennerix.mtrade.grinfeld.roman;

import com.rennerix.mtrade.grinfeld.roman.api.ApiClient;

import i.c0;
import i.e_2;
import i.f_2;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class LoginCallback implements f_2 {
    final String login;
    final String password;
    final String deviceCode;
    final String phoneNumber;

    /**
     * The credentials are kept to be passed, with the received token, to ApiClient.createClient.
     */
    LoginCallback(MainActivity activity, String login, String password, String deviceCode, String phoneNumber) {
        this.login = login;
        this.password = password;
        this.deviceCode = deviceCode;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void a(e_2 call, c0 response) throws IOException {
        try {
            String json = response.a().v();
            AppUtils.logInfo("#MainActivity", json);
            // The body must be JSON with a "token" field. Otherwise a JSONException is printed and
            // nothing else happens.
            JSONObject jsonObject = new JSONObject(json);
            String token = jsonObject.getString("token");
            ApiClient.createClient(login, password, deviceCode, phoneNumber, token).z(new f_2() {
                @Override
                public void a(e_2 call, c0 response) throws IOException {

                }

                @Override
                public void b(e_2 call, IOException e) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void b(e_2 call, IOException e) {
        // A failure is only logged, with no retry.
        AppUtils.logInfo("#MainActivity", "onFailure" + e.getMessage());
    }
}
