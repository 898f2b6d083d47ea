/*
 * Sends a task with its goods list to the server and marks the task reserved when the first
 * ';'-separated field of the reply contains OK. doInBackground picks the transport from AppConfig:
 * connectionServer "1" uses the socket client only, while any other value calls the HTTP function
 * and retries over the socket if that call throws. Whatever the outcome, the task is saved with
 * unconfirmed set to 1, and the listener then reads getErrorText.
 */
package com.rennerix.mtrade.grinfeld.roman.background;

import android.content.Context;
import android.os.AsyncTask;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;
import com.rennerix.mtrade.grinfeld.roman.database.TaskDao;
import com.rennerix.mtrade.grinfeld.roman.entity.GoodsInTask;
import com.rennerix.mtrade.grinfeld.roman.entity.Task;
import com.rennerix.mtrade.grinfeld.roman.interfaces.AsyncResultListener;
import com.rennerix.mtrade.grinfeld.roman.net.FtpConfig;
import com.rennerix.mtrade.grinfeld.roman.net.HttpApi;
import com.rennerix.mtrade.grinfeld.roman.net.ServerClient;

import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONObject;

/**
 * Sends a task document to the server and marks the task as reserved
 * when the server answers OK
 */
public class TaskDocumentSender extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private AsyncResultListener callback;
    private FtpConfig ftpConfig;
    private String errorText;
    private Task task;

    public TaskDocumentSender(Context context, AsyncResultListener callback, Task task) {
        this.context = context;
        this.callback = callback;
        ftpConfig = FtpConfig.fromPreferences(context);
        this.task = task;
    }
    /**
     * Builds 15 ';'-terminated fields (seven task values, then eight empty ones), followed by one
     * "code|quantity|;" entry per goods line. The quantity is count times quant cast to int, so a
     * fractional product such as 7.5 becomes 7.
     */
    private String serializeTask() {
        StringBuilder taskStringBuilder = new StringBuilder(String.format(Locale.getDefault(),
                "%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;",
                task.UUID(),
                task.agent(),
                task.clientCode(),
                task.getManagerCode(),
                task.description(),
                TimeFormatter.ruShortDateFormat.format(task.dateDue()),
                TimeFormatter.ruShortDateFormat.format(task.dateCreation()),
                "", "", "", "", "", "", "", ""
        ));
        for(GoodsInTask goods : task.goodsList()) {
            int finalQuant = (int) (goods.count() * goods.getQuant());
            taskStringBuilder.append(String.format("%s|%s|;", goods.code(), finalQuant));
        }
        return taskStringBuilder.toString();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        AppConfig connectionSettings=AppConfig.getInstance(context);
        boolean result = false;
        ServerClient client = null;
        try {
            // This header is prepended only for the socket transport; the HTTP call sends the
            // serialized task alone under the function name.
            StringBuilder commandBuilder = new StringBuilder(String.format(Locale.getDefault(), "%s;%s;%s;",
                    "COMMAND",
                    task.agent(),
                    "СоздатьДокументЗадачФормат"
            ));
            String answer;

            if (connectionSettings.connectionServer.equals("1")) {
                client=new ServerClient(ftpConfig);
                if (!client.connect()) {
                    // Returning here still runs the finally block, so the task is saved as
                    // unconfirmed while errorText stays null.
                    return false;
                }
                client.send(commandBuilder.append(serializeTask()).append("<EOF>").toString());
                answer = client.readResponse();
                client.disconnect();
            }
            else{
                String serverCode = AppConfig.getServerCode(context);
                try {
                    okhttp3.Response httpResponse = HttpApi.callFunction(
                            "СоздатьДокументЗадачФормат",
                            serializeTask(),
                            serverCode).execute();
                    if (httpResponse.isSuccessful()) {
                        String responseText = httpResponse.body().string();
                        JSONObject jsonObject = new JSONObject(responseText);
                        answer = jsonObject.getString("data");
                    } else {
                        answer = "ERR";
                    }
                } catch (Exception e) {
                    // HTTP request failed, send over the direct connection instead
                    client=new ServerClient(ftpConfig);
                    if (!client.connect()) {
                        return false;
                    }
                    client.send(commandBuilder.append(serializeTask()).append("<EOF>").toString());
                    answer = client.readResponse();
                    client.disconnect();
                }
            }

            if (answer.contains("ERR")) {
                // Error replies accumulate into errorText, which starts as null.
                errorText = errorText == null ? answer : errorText + answer;
            } else {
                StringTokenizer tok = new StringTokenizer(answer, ";");
                byte ctr = 0;
                boolean isOk = false;
                // Only the first token is examined; e.g. "OK;12;" reserves the task and returns
                // true, while "NO;OK;" returns false.
                while (tok.hasMoreElements()) {
                    String word = tok.nextToken();
                    if (ctr == 0) {
                        isOk = word.contains("OK");
                        if (isOk) task.setReserved(true);
                    }
                    ctr++;
                }
                result = isOk;
            }
        } catch (Exception e) {
            errorText = e.toString();
        } finally {
            task.setUnconfirmed(1); //всегда считаем, что сообщение не доставлено, не дожидаемся подтверждения
            // Saving in finally persists the reserved flag and the unconfirmed state even after an
            // exception or an early return.
            TaskDao.getInstance(context).update(task);
            if(client!=null) client.disconnect();
        }
        return result;
    }

    public String getErrorText() {
        return errorText;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // The listener receives this task and pulls the result text through getErrorText; the
        // Boolean result itself is not passed on.
        if (callback != null) callback.onReserveResult(this);
    }
}
