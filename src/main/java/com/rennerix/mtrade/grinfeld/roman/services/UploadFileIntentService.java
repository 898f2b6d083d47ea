/*
 * Uploads each photo file named in the intent's FILES_LIST extra, then reports the outcome. Each
 * file name is split on underscores into document fields. Depending on the connectionServer
 * setting, the photo goes either by HTTP POST to the photo server, or to object storage through
 * StorageApi. After a storage upload, the photo may be linked to a reserved visit by a remote
 * function call. Progress goes to the caller's ResultReceiver with code 1 after each upload that
 * is handled, and code 2 once the loop ends. Then a broadcast carries the final taskStatus and
 * errorMessage.
 */
package com.rennerix.mtrade.grinfeld.roman.services;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Base64;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.database.PaybackPhotoDao;
import com.rennerix.mtrade.grinfeld.roman.net.RemoteFunctionApi;
import com.rennerix.mtrade.grinfeld.roman.net.StorageApi;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Uploads photo files either to the photo server or to object storage,
 * reporting progress to the caller's {@link ResultReceiver}.
 */
public class UploadFileIntentService extends IntentService {

    /**
     * Holds 127 unless empty input or a failed step sets it to -128. It is sent as the TaskStatus
     * extra of the final broadcast.
     */
    private byte taskStatus;
    /**
     * Last failure text, sent as ErrorMessage. It is cleared to an empty string when no files were
     * given.
     */
    private String errorMessage;
    private static final MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");
    private final MediaType MEDIA_TYPE_UNKNOWN = MediaType.parse("image/*");

    /**
     * Paths uploaded by the photo-server branch. The storage branch never adds to it.
     */
    private ArrayList<String> uploadedFiles;

    public UploadFileIntentService() {
        super("com.example.app.uploadphotos");
        taskStatus = 127;
        errorMessage = "Не удалось отправить";
        uploadedFiles = new ArrayList<>();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The same service instance can handle several intents in turn, so state left from the
        // previous run is reset here.
        taskStatus = 127;
        errorMessage = "Не удалось отправить";
        uploadedFiles.clear();


        // The receiver is used for progress and completion messages. The code calls it without a
        // null check.
        final ResultReceiver receiver = intent.getParcelableExtra("receiver");
        String[] files = intent.getStringArrayExtra("FILES_LIST");

        // An absent or empty list ends the run at once with status -128 and an empty message, but
        // the completion message and broadcast are still sent.
        if (files == null || !(files.length > 0)) {
            taskStatus = -128;
            errorMessage = "";
        } else {
            // One client with 10-second connect, write and read timeouts is shared by every file
            // in this run.
            OkHttpClient.Builder ocb = new OkHttpClient.Builder();
            ocb.connectTimeout(10L, TimeUnit.SECONDS);
            ocb.writeTimeout(10L, TimeUnit.SECONDS);
            ocb.readTimeout(10L, TimeUnit.SECONDS);

            Request request;
            OkHttpClient client = ocb.build();


            // Counts successful uploads, starting at 1, so progress is that count over the total
            // number of files. For example, the second success out of 3 files sends 2*100/3 = 66.
            int counter = 1;
            // once the main server has failed, the following files go straight to the alternate one
            boolean counterFlag = true;
            for (String f : files) {
                File file = new File(f);

                String filename = file.getName();
                // Parts are client code, document type, date, document number and agent. An
                // optional unique id sits at index 6, and a payback id at index 7. At least five
                // parts are needed, or the indexing throws.
                String[] strings = filename.split("_");
                String clientCode = strings[0];
                String docType = strings[1];
                String docDate = strings[2];

                // An eight-character date part such as 12345678 is reformatted as 1234-56-78. Any
                // other length is used as it stands.
                if (strings[2].length() == 8) {
                    docDate = strings[2].substring(0, 4).concat("-").concat(strings[2].substring(4, 6)).concat("-").concat(strings[2].substring(6, 8));
                }

                String docNum = strings[3];
                String agent = strings[4];
                String fullName = file.getName();
                String paybackId = "";
                String fileNameUnicId = "";
                // For eight parts such as a_b_c_d_e_f_g_h.jpg, paybackId is h, the id is g with no
                // extension, and fullName drops the last two parts to give a_b_c_d_e_f.jpg.
                if (strings.length == 8) {
                    fileNameUnicId = strings[6];
                    paybackId = strings[7].substring(0, strings[7].indexOf("."));
                    int endindex = filename.lastIndexOf("_", filename.lastIndexOf("_") - 1);
                    fullName = filename.substring(0, endindex).concat(".jpg");
                } else if (strings.length == 7) {
                    fileNameUnicId = strings[6];
                    int endindex = filename.lastIndexOf("_");
                    fullName = filename.substring(0, endindex).concat(".jpg");
                }
                // Paths that are missing or not regular files are skipped silently. They do not
                // touch the status or the progress.
                if (file.exists() && file.isFile()) {
                    RequestBody photo = RequestBody.create(MEDIA_TYPE_JPEG, file);
                    Response response = null;
                    // The setting value "1" selects the photo-server upload. Any other value uses
                    // object storage.
                    if (AppConfig.getInstance(getApplicationContext()).connectionServer.equals("1")) {
                        int uploadPort = AppConfig.getInstance(getApplicationContext()).getPhotoServerPort();

                        // The server-side name is sent as the Base64-encoded fullName in the query
                        // string, not the local file name.
                        String url = String.format(Locale.ENGLISH,
                                "http://%s:%d/api/photos/name?%s",
                                AppConfig.getInstance(getApplicationContext()).getFtpServer(),
                                uploadPort,
                                Base64.encodeToString(fullName.getBytes(), Base64.DEFAULT));

                        Request.Builder builder1 = new Request.Builder();
                        builder1.url(url);
                        builder1.post(photo);
                        request = builder1.build();

                        // Runs at most twice per file while the main server works: once on the
                        // main host, and once on the alternate host after an IOException. When
                        // counterFlag is already false, only the alternate host is tried.
                        while (true) {
                            try {
                                if (counterFlag) {
                                    response = client.newCall(request).execute();
                                } else {
                                    url = String.format(Locale.ENGLISH,
                                            "http://%s:%d/api/photos/name?%s",
                                            AppConfig.getInstance(getApplicationContext()).getFtpServerA(),
                                            uploadPort,
                                            Base64.encodeToString(fullName.getBytes(), Base64.DEFAULT));
                                    Request.Builder builder = new Request.Builder();
                                    builder.url(url);
                                    builder.post(photo);
                                    request = builder.build();
                                    response = client.newCall(request).execute();
                                }
                                break;
                            } catch (IOException e) {
                                // The first network failure switches to the alternate host and
                                // loops again. A failure on the alternate host records the error
                                // and gives up on this file, leaving response null.
                                if (counterFlag) {
                                    counterFlag = false;
                                } else {
                                    taskStatus = -128;
                                    errorMessage = e.getMessage();
                                    break;
                                }
                            }
                        }
                        // Only a successful response deletes the local file and advances progress.
                        // A failed upload leaves the file in place for a later run.
                        if (response != null && response.isSuccessful()) {
                            uploadedFiles.add(f);
                            try {
                                File deleteFile = new File(f);
                                deleteFile.delete();
                                Bundle bundle = new Bundle();
                                bundle.putInt("progress", counter * 100 / files.length);
                                receiver.send(1, bundle);
                                counter++;
                            } catch (Exception e) {
                                AppUtils.logError("!->UploadFileAsyncTask", e.toString());
                            }

                        } else {
                            AppUtils.logError("!->UploadFileAsyncTask", "response not isSuccessful");

                            taskStatus = -128;
                            errorMessage = "response not isSuccessful";
                        }
                    } else {
                        try {
                            String storagePath;
                            String serverCode = AppConfig.getServerCode(getApplicationContext());
                            // A non-empty paybackId only comes from an eight-part name. Such
                            // photos are stored under a payback/<paybackId> folder, with the
                            // unique id added to the name unless it contains "payback".
                            if (!paybackId.isEmpty()) {
                                if (fileNameUnicId.contains("payback")) {
                                    storagePath = String.format(
                                            "%s/%s/%s/%s/%s/payback/%s/mtrade_%s.jpg",
                                            serverCode, docDate, clientCode, docType, agent,
                                            paybackId, docNum
                                    );
                                } else {
                                    storagePath = String.format(
                                            "%s/%s/%s/%s/%s/payback/%s/mtrade_%s_%s.jpg",
                                            serverCode, docDate, clientCode, docType, agent,
                                            paybackId, docNum, fileNameUnicId
                                    );
                                }
                            } else if (!fileNameUnicId.contains("payback") && !agent.equals("000")) {
                                // The unique id from a seven-part name still carries its
                                // extension. Appending _<id> therefore already ends the key with
                                // that extension, and .jpg is added only when there is no id.
                                storagePath = String.format(
                                        "%s/%s/%s/%s/%s/mtrade_%s",
                                        serverCode, docDate, clientCode, docType, agent, docNum
                                );
                                if (!fileNameUnicId.isEmpty()) {
                                    storagePath += "_".concat(fileNameUnicId);
                                } else {
                                    storagePath += ".jpg";
                                }
                            } else {
                                // Reached when the id contains "payback" or the agent part is
                                // "000". The key then goes into a payback folder without any id.
                                storagePath = String.format(
                                        "%s/%s/%s/%s/%s/payback/mtrade_%s.jpg",
                                        serverCode, docDate, clientCode, docType, agent, docNum
                                );
                            }

                            retrofit2.Response<ResponseBody> r = null;
                            String key = storagePath;

                            // The request parameters name the bucket, the object key and public
                            // access. They go along with the same JPEG body built above.
                            StorageApi storageApi = MyApp.getSecondApiService();
                            Map<String, String> params = new LinkedHashMap<>();

                            params.put("bucket", "photo-bucket");
                            params.put("key", key);
                            params.put("public", "true");

                            AppUtils.logInfo("!->UploadFileAsyncTask", key);

                            MyApp myApp = (MyApp) getApplicationContext().getApplicationContext();
                            r = storageApi.uploadFile(params, photo).execute();

                            // A non-2xx storage reply marks the run failed. The file is kept and
                            // progress is not advanced.
                            if (!r.isSuccessful()) {
                                taskStatus = -128;
                            } else {
                                try {
                                    // The public link defaults to a base URL from shared
                                    // preferences plus the key. It is replaced by data.Location
                                    // from the JSON reply when the body does not contain "error".
                                    String url = android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("storageLinkBaseUrl", "https://photo-bucket.storage.example/") + key;
                                    String body;

                                    if (r.body() != null) {
                                        body = r.body().string();
                                        if (!body.contains("error")) {
                                            JSONObject json = new JSONObject(body);
                                            JSONObject jsonObject = json.getJSONObject("data");
                                            url = jsonObject.getString("Location");
                                        }
                                    }

                                    // Only photos with a unique id whose link lacks "payback" go
                                    // on to visit linking. All other photos are simply deleted
                                    // locally after a successful upload.
                                    if (!fileNameUnicId.isEmpty()) {
                                        if (!url.contains("payback")) {
                                            // Drops the extension from the id, so g.jpg becomes
                                            // the uuid g.
                                            String uuid = fileNameUnicId.substring(0, fileNameUnicId.lastIndexOf("."));
                                            PaybackPhotoDao.markReserved(myApp.getDatabase(), uuid);

                                            SQLiteDatabase db = myApp.getDatabase();
                                            // The row is read back after markReserved. The link
                                            // call happens only if is_reserved is 1, and a missing
                                            // row counts as not reserved.
                                            Cursor cursor = db.query("visitReserved", new String[]{"is_reserved"}, "uuid=?", new String[]{uuid}, null, null, null);
                                            boolean cond = cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex("is_reserved")) == 1;

                                            cursor.close();
                                            if (cond) {
                                                // The remote function takes "uuid;url;" as one
                                                // semicolon-terminated string.
                                                String parameters = String.format("%s;%s;", uuid, url);

                                                Response httpResponse = RemoteFunctionApi.callFunction("ПривязатьФотоКВизиту", parameters, serverCode).execute();
                                                if (httpResponse.isSuccessful()) {
                                                    ResponseBody respBody = httpResponse.body();
                                                    if (respBody != null) {
                                                        body = respBody.string();
                                                        // Either recognised reply deletes both the local
                                                        // file and the stored uuid row. Any other body marks
                                                        // the run failed but keeps the file. An unsuccessful
                                                        // HTTP reply or empty body changes nothing.
                                                        if (body.contains("OK<EOF>")) {
                                                            new File(f).delete();
                                                            PaybackPhotoDao.deleteByUuid(myApp.getDatabase(), uuid);
                                                        } else if (body.contains("не поддерживатеся [EREST]")) {
                                                            new File(f).delete();
                                                            PaybackPhotoDao.deleteByUuid(myApp.getDatabase(), uuid);
                                                        } else {
                                                            taskStatus = -128;
                                                        }
                                                    }
                                                }
                                            } else {
                                                // When the visit is not reserved, only the local
                                                // file is removed, and the database row stays.
                                                new File(f).delete();
                                            }
                                        } else {
                                            new File(f).delete();
                                        }
                                    } else {
                                        new File(f).delete();
                                    }

                                    // Progress is sent here even if the link call did not succeed,
                                    // because reaching this point only needs the storage upload to
                                    // succeed.
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("progress", counter * 100 / files.length);
                                    receiver.send(1, bundle);
                                    counter++;

                                } catch (Exception e) {
                                    AppUtils.logError("!->UploadFileAsyncTask", e.toString());
                                    taskStatus = -128;
                                    errorMessage = e.toString();
                                }
                            }

                        } catch (IOException e) {
                            taskStatus = -128;
                            errorMessage = e.getMessage();
                        }
                    }
                }
            }
        }

        // The broadcast is sent after the receiver's code 2 message, so listeners of both get the
        // same final state.
        Intent mIntent = new Intent("com.example.mtrade.uploadphotos");
        mIntent.putExtra("TaskStatus", taskStatus);
        mIntent.putExtra("ErrorMessage", errorMessage);
        receiver.send(2, new Bundle());
        sendBroadcast(mIntent);
    }
}
