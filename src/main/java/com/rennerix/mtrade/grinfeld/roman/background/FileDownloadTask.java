/*
 * Downloads one zip archive per script name into the app data directory, behind a progress dialog
 * the user cannot cancel. For each name it first tries HTTP through ServerApi unless
 * connectionServer is "1". A successful HTTP reply is streamed to disk and the loop goes on to the
 * next name. Otherwise it arms a timeout on the shared timer and fetches the file over a
 * ServerClient socket. errorMessage gathers one status line per file, and the first failure stops
 * the batch. onPreExecute must run first because it creates the timer that doInBackground
 * schedules on. onPostExecute cancels that timer, closes the dialog and hands the task to the
 * callback.
 */
package com.rennerix.mtrade.grinfeld.roman.background;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppConstants;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.interfaces.DownloadCallback;
import com.rennerix.mtrade.grinfeld.roman.net.FtpConfig;
import com.rennerix.mtrade.grinfeld.roman.net.ServerApi;
import com.rennerix.mtrade.grinfeld.roman.net.ServerClient;

import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class FileDownloadTask extends AsyncTask<String, Integer, Boolean> {
    private Context context;
    private Timer timer;
    /**
     * Seconds; multiplied by 1000 as an int when scheduling, so 60 becomes 60000 ms.
     */
    private short timeoutSeconds = 60; //время ожидания
    private boolean timedOut;
    private ProgressDialog progressDialog;
    private DownloadCallback callback;
    private String errorMessage;

    public FileDownloadTask(Context context, DownloadCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * The dialog is hidden and then dismissed, and this is skipped when onPreExecute never created
     * one.
     */
    private void hideDialog() {
        if (progressDialog != null) {
            progressDialog.hide();
            progressDialog.dismiss();
        }

    }

    @Override
    protected Boolean doInBackground(String... data) {
        // Starts true, so an empty argument list returns true with an empty errorMessage.
        boolean downloaded = true;
        errorMessage = "";
        ServerClient connection;
        for (String script : data) {
            // Builds dataDir + separator + name + ".zip", for example "<dataDir>/prices.zip" for
            // the name "prices".
            String filePath = String.format("%s%s%s", AppConfig.getInstance(context).getDataDir(), File.separator, script + ".zip");
            final AppConfig config = AppConfig.getInstance(context);

            // Any value other than "1" enables the HTTP attempt; "1" goes straight to the socket
            // download.
            if (!config.connectionServer.equals("1")) {
                // сначала файл запрашивается по HTTP, при неуспешном ответе - через соединение с сервером
                try {
                    Response response;
                    response = ServerApi.getFile(script, AppConfig.getServerCode(context), AppConfig.getInstance(context).getManagerCode()).execute();
                    if (response.isSuccessful()) {
                        File outFile = new File(filePath);
                        BufferedSink sink = Okio.buffer(Okio.sink(outFile));
                        // The whole response body is copied into the file, and the sink is closed
                        // before moving to the next name.
                        sink.writeAll(response.body().source());
                        sink.close();
                        // Skips the socket path for this name; a non-successful HTTP reply falls
                        // through to it instead.
                        continue;
                    }
                } catch (IOException e) {
                    // An I/O error on the HTTP path aborts the whole batch and overwrites any
                    // status lines gathered so far.
                    errorMessage = "Ошибка " + e.getMessage();
                    return false;
                }
            }
            try {
                // On expiry the timer task cancels the timer, sets timedOut and replaces
                // errorMessage with the timeout text.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        timedOut = true;
                        errorMessage = "Превышено время ожидания. Повторите попытку";
                        cancel();
                    }
                }, timeoutSeconds * 1000);
            } catch (Exception e) {
                AppUtils.logError("!->GetFilesFromServer", e.toString());
            }
            FtpConfig settings = FtpConfig.fromPreferences(context);
            connection = new ServerClient(settings);
            if (connection.connect()) {
                // The exclusive setting is read from the default shared preferences and is an
                // empty string when unset.
                final String exclusiv_key = context.getString(R.string.pref_exclusive);
                String exclusiv_value = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(exclusiv_key, "");
                // The request has the form "name;managerCode;exclusive;<EOF>".
                String request = String.format("%s;%s;%s;%s", script, AppConfig.getInstance(context).getManagerCode(), exclusiv_value, "<EOF>");
                connection.send(request);
                AppUtils.logInfo("!->GetFilesFromServer", "message: " + request);
                // downloadTo writes the server's reply to the zip path and reports whether it
                // succeeded.
                boolean result = connection.downloadTo(filePath);
                AppUtils.logInfo("!->GetFilesFromServer", "resGetFile: " + result);
                // The connection is closed before the result is checked, so getLastError is read
                // after disconnect.
                connection.disconnect();

                if (!result) {
                    // "<ERR>" markers are stripped from the error before it is appended, and the
                    // break leaves the remaining names undownloaded.
                    errorMessage += connection.getLastError().replace("<ERR>", "") + AppConstants.lineSeparator;
                    downloaded = false;
                    break;
                } else {
                    // Success lines are appended too, so errorMessage can hold only success
                    // messages even when nothing failed.
                    errorMessage += "Файл успешно получен" + AppConstants.lineSeparator;
                }
                // The timer is stopped only after a successful file; after a failure,
                // onPostExecute stops it.
                if (timer != null)
                    timer.cancel();
            } else {
                downloaded = false;
                // A failed connect replaces, rather than appends to, the messages from earlier
                // files.
                errorMessage = "Не удалось подключиться";
                break;
            }
        }
        return downloaded;
    }

    /**
     * Read by the callback in onFilesDownloaded to show per-file results.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // Stops any timeout still pending so it cannot fire after the task has finished.
        if (timer != null)
            timer.cancel();
        hideDialog();
        if (callback != null)
            callback.onFilesDownloaded(this);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (progressDialog != null) {
            // The first value is used as the dialog's progress.
            progressDialog.setProgress(values[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Дождитесь окончания загрузки");
        progressDialog.setCancelable(false);
        progressDialog.show();
        timer = new Timer();
    }
}
