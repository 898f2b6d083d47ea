/*
 * Runs a background thread that sends visits to the server and reports each reserve result to a
 * caller's handler. reserve() records the visit with its payback photo URL in pending and queues
 * sendVisit on this thread's looper. sendVisit formats the visit, sends it over the socket or over
 * HTTP with socket fallback, and calls notifyResult. notifyResult links each payback photo to the
 * visit, marks the visitReserved row when everything succeeded, and posts the outcome to the
 * caller's handler, which removes the pending entry and calls the listener. The thread must be
 * started before reserve(), and setListener() must be called before results arrive.
 */
package com.rennerix.mtrade.grinfeld.roman.background;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;
import com.rennerix.mtrade.grinfeld.roman.database.DatabaseHelper;
import com.rennerix.mtrade.grinfeld.roman.database.PaybackPhotoDao;
import com.rennerix.mtrade.grinfeld.roman.entity.PaybackPhoto;
import com.rennerix.mtrade.grinfeld.roman.entity.Visit;
import com.rennerix.mtrade.grinfeld.roman.fragments.JournalFragment;
import com.rennerix.mtrade.grinfeld.roman.net.FtpConfig;
import com.rennerix.mtrade.grinfeld.roman.net.HttpApi;
import com.rennerix.mtrade.grinfeld.roman.net.ServerClient;

import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitReserver<Token> extends HandlerThread {

    /*
     * Receives visits to reserve and returns (through callback) the result of reserving
     */

    Map<Visit, String> pending = Collections.synchronizedMap(new HashMap<Visit, String>());

    public interface ReserveCallback<Token> {
        /**
         * errorCode is 0 for not reserved, 1 for reserved and 2 when the socket connection failed;
         * packName is the channel constant of the transport that answered.
         */
        public void onResult(Visit visit, byte errorCode, byte packName);
    }

    /**
     * The caller-supplied handler; results are posted there, not to this thread.
     */
    Handler handler;

    String agent;
    FtpConfig ftpConfig;

    ReserveCallback<Token> listener;

    /**
     * handler is callbackHandler, which notifyResult() posts to.
     */
    public VisitReserver(String uid, Handler callbackHandler, FtpConfig ftpConfig) {
        super("DocumentsReserver");
        agent = uid;
        handler = callbackHandler;
        this.ftpConfig = ftpConfig;
    }

//    отправить визит на сервер
    private void sendVisit(final Visit visit) {
        AppUtils.logInfo("DocumentsReserver", "СформироватьВизит run");
        for (PaybackPhoto paybackPhoto : visit.getPaybackPhotos()){
            AppUtils.logInfo("DocumentsReserver", paybackPhoto.getUrl() + " " + visit.getID().toString());
        }
        // A visit without a pending entry or without a location returns without calling
        // notifyResult, so no result is reported and a remaining pending entry stays counted by
        // pendingCount.
        String paybackPhotoUrl = pending.get(visit);
        if(paybackPhotoUrl == null) {
            return;
        }
        if (visit == null) {
            return;
        }
        if(visit.getLocation() == null) {
            return;
        }
        // A one-element array, so the anonymous HTTP callback can set it: 0 not reserved, 1 server
        // answered OK, 2 socket connect failed.
        final byte[] isReserved = new byte[]{0};

        final Location location = visit.getLocation();

        final String header =  String.format("%s;%s;%s;",
                        "COMMAND",
                        agent,
                        "СформироватьВизит"
                );
        // Visits without a client or client code are sent with the fixed code "X00000".
        final String clientCode = visit.client() != null
                && visit.client().getCode() != null ? visit.client().getCode() : "X00000";
        // Locale.ENGLISH keeps '.' as the decimal separator so the ';'-separated fields stay
        // unambiguous; e.g. latitude 55.7512441 is sent as 55.751244. An end time of 0 is sent as
        // an empty field.
        final String body = String.format(Locale.ENGLISH,
                "%d;%s;%s;%.6f;%.6f;%.2f;%d;%d;%d;%s;%d;%d;%.2f;%.2f;%s;%s;%s;",
                visit.cnt(),
                agent,
                clientCode,
                location.getLatitude(),
                location.getLongitude(),
                location.getAccuracy(),
                (visit.hasOrder() ? 1 : 0),
                (visit.hasReturns() ? 1 : 0),
                (visit.hasPayments() ? 1 : 0),
                TimeFormatter.formatRuDateTime(visit.getStartTime()),
                visit.client() != null ? visit.client().mSKU : 0,
                visit.orderSKU(),
                visit.client() != null ? visit.client().mAverageOrder : 0.0,
                visit.orderSum(),
                visit.result(),
                paybackPhotoUrl,
                visit.getEndTime() == 0
                        ? ""
                        : TimeFormatter.formatRuDateTime(visit.getEndTime())
        );

        AppConfig connectionSettings=AppConfig.getInstance(MyApp.getAppContext());
        // connectionServer "1" selects a synchronous socket send on this worker thread. Any other
        // value uses an asynchronous HTTP call, so its callbacks, and notifyResult with them, run
        // on OkHttp's threads.
        if (connectionSettings.connectionServer.equals("1")) {
            ServerClient client = new ServerClient(ftpConfig);
            if (client.connect()) {
                client.send(header + body + "<EOF>");
                String response = client.readResponse();
                // The socket path counts any reply containing OK as reserved.
                if (response != null
                        && response.contains("OK")) {
                    isReserved[0] = 1;
                }
            } else {
                isReserved[0] = 2;

            }
            notifyResult(isReserved[0], visit, paybackPhotoUrl, JournalFragment.CHANNEL_SOCKET);
        }
        else{
            //HTTP connection
            String serverCode = AppConfig.getServerCode(MyApp.getAppContext());
            // The HTTP call sends only the body; the function name takes the place of the header
            // used by the socket command.
            HttpApi.callFunction(
                    "СформироватьВизит",
                    body,
                    serverCode)
            .enqueue(new Callback() {
                @Override
                public void onFailure(Call httpCall, IOException e) {
                    ServerClient client = new ServerClient(ftpConfig);
                    if (client.connect()) {
                        client.send(header + body + "<EOF>");
                        String response = client.readResponse();
                        if (response != null
                                && response.contains("OK")) {
                            isReserved[0] = 1;
                        }
                    } else {
                        isReserved[0] = 2;

                    }
                    notifyResult(isReserved[0], visit, paybackPhotoUrl, JournalFragment.CHANNEL_SOCKET);
                }

                @Override
                public void onResponse(Call call, okhttp3.Response httpResponse) throws IOException {
                    try {
                        String responseText = httpResponse.body().string();
                        AppUtils.logInfo("DocumentsReserver", "СформироватьВизит " + responseText);
                        JSONObject jsonObject = new JSONObject(responseText);
                        String answer = jsonObject.getString("data");
                        // Over HTTP the data field must equal "OK<EOF>" exactly; any other value
                        // reports 0 through the HTTP channel.
                        if (answer.equals("OK<EOF>")) {
                            isReserved[0] = 1;
                        }
                        notifyResult(isReserved[0], visit, paybackPhotoUrl, JournalFragment.CHANNEL_HTTP);
                    } catch (JSONException jsonException) {
                        ServerClient client = new ServerClient(ftpConfig);
                        if (client.connect()) {
                            client.send(header + body + "<EOF>");
                            String response = client.readResponse();
                            if (response != null
                                    && response.contains("OK")) {
                                isReserved[0] = 1;
                            }
                        } else {
                            isReserved[0] = 2;

                        }
                        notifyResult(isReserved[0], visit, paybackPhotoUrl, JournalFragment.CHANNEL_SOCKET);
                    }
                }
            });
        }
    }

    //    получен ответ, сообщить об этом слушателю
    private void notifyResult(final byte reserveResult, final Visit visit, final String paybackPhotoUrl, final byte packName) {
        try {
            SQLiteDatabase db = ((MyApp)MyApp.getAppContext().getApplicationContext()).getDatabase();
            byte finalReserveResult = reserveResult;
            // Only a reserved visit has its payback photos linked. Each photo is sent as
            // "visitId;url;" by a synchronous HTTP call, and a confirmed link deletes the local
            // photo row.
            if(finalReserveResult == 1){
                String serverCode = AppConfig.getServerCode(MyApp.getAppContext());
                ArrayList<PaybackPhoto> paybackPhotos = visit.getPaybackPhotos();
                if(paybackPhotos != null) {
                    for (PaybackPhoto paybackPhoto : paybackPhotos) {
                        okhttp3.Response httpResponse =
                                HttpApi.callFunction(
                                        "ПривязатьФотоКВизиту",
                                        String.format("%s;%s;",
                                                visit.getID().toString(),
                                                paybackPhoto.getUrl()
                                        ),
                                        serverCode)
                                        .execute();
                        if (httpResponse.isSuccessful()) {
                            okhttp3.ResponseBody httpContent = httpResponse.body();
                            if(httpContent != null) {
                                String responseText = httpContent.string();
                                if (responseText.contains("OK<EOF>")) {
                                    DatabaseHelper.execMultipleSQL(db,
                                            new String[]{PaybackPhotoDao.deleteById(paybackPhoto.getId())});
                                } else {
//                                    TODO сделать юзабельную проверку на то, что эта функция поддерживается
                                    responseText.contains("не поддерживатеся [EREST]");
                                    // Any unconfirmed photo turns the whole result into 0, while
                                    // the loop still tries the remaining photos; rows already
                                    // deleted stay deleted.
                                    finalReserveResult = 0;
                                }
                            }
                        } else {
                            finalReserveResult = 0;
                        }
                    }
                }
            }
            // The local visitReserved row is marked only when the send and every photo link
            // succeeded; results 0 and 2 leave it unchanged.
            if(finalReserveResult == 1) {
                ContentValues args = new ContentValues();
                args.put("is_reserved", 1);
                db.update(
                        "visitReserved",
                        args,
                        "uuid='" + visit.getID().toString() + "'",
                        null
                );
            }
            final byte errorCode = finalReserveResult;
            handler.post(() -> {
                // if pending map contains str different that
                // one sent before, then this is another
                // call to reserve() for same doc
                // so, waiting for another callback, and return
                String str = pending.get(visit);
                // == compares object identity, so even an equal string from a later reserve() call
                // makes this result be dropped.
                if (str == paybackPhotoUrl) {
                    pending.remove(visit);
                    listener.onResult(visit, errorCode, packName);
                    return;
                }
            });
        }
        catch (Exception e){
            // Exceptions are logged and the visit is reported as not reserved.
            AppUtils.logError("DocumentsReserver", e.toString());
            // On any exception the visit is still reported, as 0, under the same identity check,
            // so its pending entry is cleared.
            handler.post(() -> {
                if (pending.get(visit) == paybackPhotoUrl) {
                    pending.remove(visit);
                    listener.onResult(visit, (byte) 0, packName);
                }
            });
        }
    }

    /**
     * Counts visits still awaiting a report, including ones sendVisit returned early on.
     */
    public int pendingCount() {
        return (pending != null) ? pending.size() : 0;
    }

//    зарезервировать на сервере документ, признак резервирования сохранить в бд на устройстве
    public void reserve(Visit visit, String paybackPhotoUrl) {
        // Storing before queuing ensures the queued sendVisit finds an entry for this visit;
        // sendVisit reads the URL at run time, so it uses the latest one stored.
        pending.put(visit, paybackPhotoUrl);
        // The worker's own looper; handler stays the caller's.
        new Handler(getLooper(), msg -> { sendVisit((Visit) msg.obj); return true; })
                .obtainMessage(0, visit)
                .sendToTarget();
    }

    /**
     * Must be set before any result is posted, since the posted runnables call listener without a
     * null check.
     */
    public void setListener(ReserveCallback<Token> listener) {
        this.listener = listener;
    }
}
