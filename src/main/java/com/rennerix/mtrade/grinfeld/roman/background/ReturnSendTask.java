/*
 * Sends stored return documents, given by short ids, to the server and marks them sent. If
 * `connectionServer` is "1", a semicolon protocol string goes over `FtpClient`. Otherwise a JSON
 * body goes to the HTTP API, and FTP is used instead when that call throws. After a reply
 * containing "OK", each attached payback photo is linked through the API and its local record
 * deleted. The return is marked sent only when it has no photos, or some succeeded and none
 * failed. Per-return problems collect in `message`, which the listener reads through
 * `getResultMessage` after `onPostExecute` closes the dialog.
 */
package com.rennerix.mtrade.grinfeld.roman.background;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppConstants;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.database.DatabaseHelper;
import com.rennerix.mtrade.grinfeld.roman.database.PaybackPhotoDao;
import com.rennerix.mtrade.grinfeld.roman.entity.PaybackPhoto;
import com.rennerix.mtrade.grinfeld.roman.entity.ReturnItem;
import com.rennerix.mtrade.grinfeld.roman.entity.Returns;
import com.rennerix.mtrade.grinfeld.roman.fragments.JournalFragment;
import com.rennerix.mtrade.grinfeld.roman.listeners.PromotionListener;
import com.rennerix.mtrade.grinfeld.roman.net.ApiClient;
import com.rennerix.mtrade.grinfeld.roman.net.FtpClient;
import com.rennerix.mtrade.grinfeld.roman.net.FtpConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReturnSendTask extends AsyncTask<Short, Void, Boolean> {

    private PromotionListener listener;
    private ProgressDialog progressDialog;
    private Context context;
    /**
     * Collects one line per failed or rejected return. An exception that escapes the loop replaces
     * all of it.
     */
    private String message;
    /**
     * Used in place of a database record when `Returns.load` finds nothing for an id.
     */
    private Returns returns;
    private FtpConfig ftpConfig;

    public ReturnSendTask(Context context, PromotionListener listener) {
        this.context = context;
        this.listener = listener;
        message = "";
        ftpConfig = FtpConfig.fromPreferences(context);
    }

    private void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog.hide();
        }
    }

    /**
     * Строим запрос
     *
     * @return пртокольную строку, если работа идет через ftp или строку в виде json, если работа с API
     */
    private String buildRequest(Returns checkedReturn, String connectionType) {
        StringBuilder request = new StringBuilder();
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("НомерЗаявки", checkedReturn.getNumReturn());
            jsonObject.put("СостояниеЗаявки", checkedReturn.mState == Returns.State.Normal ? "V" : "X");
            jsonObject.put("КодМенеджера", checkedReturn.getCodeAgent());
            jsonObject.put("Клиент", checkedReturn.getClient().getCode());
            jsonObject.put("ТипОплаты", checkedReturn.mTypeMoney);
            jsonObject.put("НомерДокументаПокупателя", checkedReturn.mDocNum);
            jsonObject.put("ДатаСоздания", formatter.format(checkedReturn.getDateReturn()));
            jsonObject.put("НомерНакладной", checkedReturn.getInvoice());
            jsonObject.put("ДатаВозврата", formatter.format(checkedReturn.getDateGoodsBack()));
            jsonObject.put("ВезуСам", checkedReturn.getPickup() ? 1 : 0);
            jsonObject.put("Комментарий", checkedReturn.mNote);
            jsonObject.put("КодФирмы", checkedReturn.firmFK());
            jsonObject.put("ТипАкта", checkedReturn.mTypeAct);
            if (checkedReturn.getUuidDoc() != null && !checkedReturn.getUuidDoc().toString().isEmpty()) {
                jsonObject.put("ИдентификаторВозврата", checkedReturn.getUuidDoc().toString());
            }
            // The firm code is zero-padded to three digits, so 7 becomes "007". The field order
            // here is what the FTP server reads.
            request.append(String.format(Locale.US, "%d;%s;%s;%s;%s;%s;%s;%s;%s;%d;%s;%03d;%s;",
                    checkedReturn.getNumReturn(),
                    checkedReturn.mState == Returns.State.Normal ? "V" : "X",
                    checkedReturn.getCodeAgent(),
                    checkedReturn.getClient().getCode(),
                    checkedReturn.mTypeMoney,
                    checkedReturn.mDocNum,
                    formatter.format(checkedReturn.getDateReturn()),
                    checkedReturn.getInvoice(),
                    formatter.format(checkedReturn.getDateGoodsBack()),
                    checkedReturn.getPickup() ? 1 : 0,
                    checkedReturn.mNote,
                    checkedReturn.firmFK(),
                    checkedReturn.mTypeAct));
            JSONArray arrayItems = new JSONArray();
            for (ReturnItem r : checkedReturn.getItems()) {
                float weight = r.getWeight();
                // Non-weight goods send a piece count: 2 packs of 6 give 12, and loose items send
                // their count. Weight goods send their weight.
                if (!r.mIsWeightGoods) {
                    if (r.inPack()) {
                        weight = r.getCountPack() * r.numInPack();
                    } else {
                        weight = r.getCount();
                    }
                }
                // Each line looks like "A1|12.000|3.50|;" with three decimals for quantity and two
                // for price.
                request.append(String.format(Locale.ENGLISH, "%s|%.3f|%.2f|;",
                        r.getCodeGoods(),
                        weight,
                        r.getPrice()));
                JSONObject jsonProduct = new JSONObject();
                jsonProduct.put("КодТовара", r.getCodeGoods());
                jsonProduct.put("Количество", String.format(Locale.ENGLISH, "%.3f", weight));
                jsonProduct.put("Цена", String.format(Locale.ENGLISH, "%.2f", r.getPrice()));
                arrayItems.put(jsonProduct);
            }
            jsonObject.put("ТабличнаяЧасть", arrayItems);
        } catch (JSONException e) {
            // After a `JSONException` the partly built request is still returned, ending in
            // `<EOF>`.
            e.printStackTrace();
        }
        request.append("<EOF>");
        // Only the protocol string ends with "<EOF>"; the JSON body does not.
        return connectionType.equals("1") ? request.toString() : jsonObject.toString();
    }

    @Override
    protected Boolean doInBackground(Short... shorts) {
        boolean isError = false;
        try {
            String token;
            MyApp myApp = (MyApp) context.getApplicationContext();
            token = AppConfig.getServerCode(MyApp.getAppContext());
            SQLiteDatabase dbHelper = myApp.getDatabase();
            AppConfig appConfig = AppConfig.getInstance(context);
            // Each id is handled on its own, so one failing return does not stop the rest unless
            // an exception reaches the outer catch.
            for (Short s : shorts) {
                Returns r = Returns.load(dbHelper, s);
                // If neither a record nor `returns` exists, `r` is null. `wasSended` then throws,
                // which ends the loop for all remaining ids.
                if (r == null && returns != null) {
                    // попдставляем "подсаженный" возврат
                    r = returns;
                }
                if (!r.wasSended()) {
                    StringBuilder request = new StringBuilder();
                    // The command header plus `body` is only sent in the FTP branch, where `body`
                    // is in protocol form.
                    request.append(String.format(Locale.ENGLISH, "%s;%s;%s;",
                            "COMMAND",
                            r.getCodeAgent(),
                            "СформироватьДокументыВозврата"));
                    String body = buildRequest(r, appConfig.connectionServer);
                    request.append(body);

                    FtpClient connection;
                    String resultMes = "";
                    // Stored by `updateSendSign`. It switches to `SOURCE_API` only after a
                    // successful API reply, so the FTP fallback keeps `SOURCE_FTP`.
                    byte source = JournalFragment.SOURCE_FTP; // истчочник ftp или api
                    if (appConfig.connectionServer.equals("1")) {
                        // отпрвка и получение с помощью фтп
                        connection = new FtpClient(ftpConfig);
                        if (!connection.connect()) {
                            message += "Не удалось подключиться\r\n";
                            isError = true;
                            // Skips this return and moves on to the next id.
                            continue;
                        }
                        connection.send(request.toString());
                        // получение
                        resultMes = connection.readResponse();
                        connection.disconnect();
                    } else {
                        // отпрвка и получение с помощью API
                        try {
                            // Sends the JSON body with the server code as the token. The reply's
                            // "data" field becomes the result text.
                            okhttp3.Response response = ApiClient.callFunction("СформироватьДокументыВозврата", body, token).execute();
                            if (response.isSuccessful()) {
                                String res = response.body().string();
                                JSONObject jObject = new JSONObject(res);
                                resultMes = jObject.getString("data");
                                source = JournalFragment.SOURCE_API;
                            } else {
                                isError = true;
                                // "ERR" makes the check below treat this return as failed and add
                                // "ERR" to `message`.
                                resultMes = "ERR";
                            }
                        } catch (Exception e) {
                            // при сбое API отправляем через фтп
                            connection = new FtpClient(ftpConfig);
                            if (!connection.connect()) {
                                message += "Не удалось подключиться\r\n";
                                isError = true;
                                continue;
                            }
                            connection.send(String.format(Locale.ENGLISH, "%s;%s;%s;",
                                    "COMMAND",
                                    r.getCodeAgent(),
                                    "СформироватьДокументыВозврата") + buildRequest(r, "1"));
                            resultMes = connection.readResponse();
                            connection.disconnect();
                        }
                    }
                    // Any reply containing "ERR" counts as an error. A reply with neither "ERR"
                    // nor "OK" leaves the return unsent and raises no error.
                    if (!resultMes.contains("ERR")) {
                        if (resultMes.contains("OK")) {
                            ArrayList<PaybackPhoto> photos = r.getPaybackPhotos();
                            boolean sendPhotoOk = false;
                            boolean allPhotosOk = true;
                            // A return without photos is marked sent at once.
                            if (photos.size() == 0) {
                                r.updateSendSign(dbHelper, true, source);
                            } else {
                                for (PaybackPhoto photo : photos) {
                                    // The payload is "<uuid>;<url>;" for each photo.
                                    okhttp3.Response response = ApiClient.callFunction("ПривязатьФотоКВозврату", String.format("%s;%s;", r.getUuidDoc().toString(), photo.getUrl()), token).execute();
                                    if (response.isSuccessful()) {
                                        okhttp3.ResponseBody res = response.body();
                                        // A null body skips the photo without counting it as a
                                        // success or a failure.
                                        if (res == null) {
                                            continue;
                                        }
                                        String resultAnswer = res.string();
                                        if (resultAnswer.contains("OK<EOF>")) {
                                            // A photo linked on the server is deleted locally, so
                                            // a later retry sends only the photos that are still
                                            // left.
                                            String del = PaybackPhotoDao.deleteById(photo.getId());
                                            DatabaseHelper.execMultipleSQL(dbHelper, new String[]{del});
                                            sendPhotoOk = true;
                                            continue;
                                        } else {
                                            if (resultAnswer.contains("не поддерживатеся [EREST]")) {
                                                // отсуствие функции на сервере
                                                sendPhotoOk = false;
                                            }
                                        }
                                    }
                                    allPhotosOk = false;
                                    sendPhotoOk = false;
                                }
                                // With 3 photos where the second fails, `allPhotosOk` stays false
                                // and the return stays unsent, while the first photo is already
                                // removed.
                                if (sendPhotoOk && allPhotosOk) {
                                    r.updateSendSign(dbHelper, true, source);
                                }
                            }
                        }
                    } else {
                        message += resultMes + AppConstants.lineSeparator;
                        isError = true;
                    }
                } else {
                    // Already-sent returns are reported but do not set `isError`, so the task can
                    // still return true.
                    message += "Повторная отправка возврата недопустима\r\n";
                }
            }
        } catch (Exception e) {
            // Replaces the collected messages with the exception text.
            message = e.toString();
            isError = true;
        }
        return !isError;
    }


    public String getResultMessage() {
        return message;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        dismissDialog();
        if (listener != null) {
            listener.onReturnsSent(this);
        }
    }

    @Override
    protected void onPreExecute() {
        // The dialog can be cancelled, but nothing shown here cancels the task when it is.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Связь с сервером");
        progressDialog.setCancelable(true);
        progressDialog.show();
    }
}
