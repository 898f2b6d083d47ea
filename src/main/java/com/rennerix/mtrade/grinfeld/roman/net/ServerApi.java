package com.rennerix.mtrade.grinfeld.roman.net;

import android.content.Context;
import android.preference.PreferenceManager;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Remote functions of the sales server over HTTP ("IIS" channel). A function is posted as
 * "POST <base>fn/<fn>?server=<serverCode>" with the parameters as a plain-text body; the reply is
 * {"data": ...}. The base is the "httpServerUrl" setting, by default "http://<ftpServer>/".
 */
public class ServerApi {
    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");
    protected static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    /** Base URL of the remote functions, files and notifications, e.g. "http://app.example/". */
    protected static HttpUrl.Builder url(String path) {
        Context context = MyApp.getAppContext();
        String base = PreferenceManager.getDefaultSharedPreferences(context).getString("httpServerUrl",
                "http://" + AppUtils.getPrefString(context, R.string.pref_ftp_server) + "/");
        return HttpUrl.get(base).newBuilder().addPathSegments(path);
    }

    protected static HttpUrl.Builder server(HttpUrl.Builder url, String serverCode) {
        return serverCode == null ? url : url.addQueryParameter("server", serverCode);
    }

    public static Call callFunction(String function, String params, String serverCode) {
        HttpUrl url = server(url("fn").addPathSegment(function), serverCode).build();
        RequestBody body = RequestBody.create(TEXT, params == null ? "" : params);
        return client.newCall(new Request.Builder().url(url).post(body).build());
    }

    public static Call buildCall(String function, String params, String serverCode) {
        return callFunction(function, params, serverCode);
    }

    /** One exchange script of a manager (e.g. "FILES") as one zip body. */
    public static Call getFile(String script, String serverCode, String managerCode) {
        HttpUrl url = server(url("files"), serverCode).addQueryParameter("script", script)
                .addQueryParameter("manager", managerCode).build();
        return client.newCall(new Request.Builder().url(url).get().build());
    }
}
