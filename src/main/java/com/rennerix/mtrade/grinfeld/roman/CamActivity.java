/*
 * Takes a photo with CameraView, saves it under a generated name in the configured photos
 * directory, compresses it, and records a cloud link for it in the database. onResume starts the
 * camera on a HandlerThread and blocks until the start call has run. The capture button calls
 * capturePicture and stays disabled until the compression subscription succeeds or fails. The
 * picture callback writes the raw JPEG, lets Compressor make a smaller version, copies that back
 * over the original, and splits the compressed file's name on underscores to build the cloud path.
 * The done button returns the last path as "photo_path", and imagePath survives recreation through
 * the saved instance state.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import com.bumptech.glide.Glide;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rennerix.mtrade.grinfeld.roman.database.DatabaseHelper;
import com.rennerix.mtrade.grinfeld.roman.database.PaybackPhotoDao;
import com.rennerix.mtrade.grinfeld.roman.entity.PhotoFilter;
import com.rennerix.mtrade.grinfeld.roman.entity.Returns;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Gesture;
import com.otaliastudios.cameraview.GestureAction;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CamActivity extends Activity {

    FloatingActionButton captureButton, doneButton;
    ImageView previewImage;
    CameraView cameraView;
    Spinner filterSpinner;
    /**
     * clientCode, uuidKey and uuidDoc come from the launching intent and become parts of the file
     * name; uuidDoc also decides the database key and whether the current Returns object is
     * flagged as having a photo.
     */
    String clientCode, uuidKey,uuidDoc;
    /**
     * Read from "type_photo_report"; when it equals 12, no filter list is loaded, so photos get
     * the "000_1" filter part.
     */
    int photoType  = 0;
    /**
     * Absolute path of the file most recently created by createPhotoFile; empty until a capture
     * happens, returned by the done button and saved across recreation.
     */
    private String imagePath = "";
    private CameraThread cameraThread = null;
    /**
     * File shown in the thumbnail and in the full-screen preview; while null, clicking the
     * thumbnail does nothing.
     */
    private String previewPath = null;
    /**
     * Holds the compression subscriptions so onDestroy can dispose any that are still pending.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Copies oldPath to newPath. Checks run first: the source must exist and be a readable regular
     * file, a directory target gets the source name appended, an existing target is overwritten
     * only when replace is true, and the target's parent must be an existing writable directory. A
     * failed check prints a message and returns with nothing copied; errors while copying are only
     * printed, so the caller gets no signal either way.
     */
    private void copyFile(String oldPath, String newPath, Boolean replace) {
        try {
            File oldFile = null;
            File newFile = null;
            try {
                oldFile = new File(oldPath);
                newFile = new File(newPath);

                if (!oldFile.exists()) {
                    throw new IOException("File not found: " + oldPath);
                } else if (!oldFile.isFile()) {
                    throw new IOException("Can't copy directories: " + oldPath);
                } else if (!oldFile.canRead()) {
                    throw new IOException("Can't read file: " + oldPath);
                }

                if (newFile.isDirectory()) {
                    // Example: oldPath "/cache/a.jpg" and newPath "/photos" (a directory) give the
                    // target "/photos/a.jpg".
                    newFile = new File(newFile, oldFile.getName());
                }

                if (newFile.exists() && !replace) {
                    throw new IOException("File already exists.");
                }

                String parent = newFile.getParent();
                // A bare file name has no parent, so the process working directory is the one
                // checked.
                if (parent == null) {
                    parent = System.getProperty("user.dir");
                }
                File dir = new File(parent);
                if (!dir.exists()) {
                    throw new IOException("Destination directory does not exist: " + parent);
                } else if (dir.isFile()) {
                    throw new IOException("Destination is not a valid directory: " + parent);
                } else if (!dir.canWrite()) {
                    throw new IOException("Can't write on destination: " + parent);
                }
            } catch (Exception e) {
                System.out.println("Problems when copying file.");
                return;
            }

            FileInputStream fis = null;
            FileOutputStream fos = null;
            try {
                fis = new FileInputStream(oldFile);
                fos = new FileOutputStream(newFile);
                // Each pass writes only the i bytes just read, so the last partial chunk of the
                // 4096-byte buffer is not padded.
                byte[] buf = new byte[4096];
                int i = 0;
                while ((i = fis.read(buf)) != -1) {
                    fos.write(buf, 0, i);
                }
            } catch (Exception e) {
                System.out.println("Problems when copying file.");
            } finally {
                try {
                    if (oldPath != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    System.out.println(e);
                }
                try {
                    if (newPath != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    System.out.println(e);
                }
            }
        }catch (Exception e){

        }

    }

    /**
     * Builds the name manager_client_date_time_filter_flag_uuidKey, adds _uuidDoc when a document
     * id was passed, and ends it with ".jpg" in the photos directory. It also stores the absolute
     * path in imagePath. Example: manager M1, client C7, filter 05, uuidKey K and no uuidDoc give
     * "M1_C7_<yyyyMMdd>_<HHmmss>_05_0_K.jpg". With no selected filter, "05_0" becomes "000_1".
     */
    private File createPhotoFile() {
        String filterCode = null;
        try {
            // With no adapter set, the selected item is null, so getCode throws and the empty
            // catch leaves filterCode null.
            PhotoFilter selectedFilter = (PhotoFilter) filterSpinner.getSelectedItem();
            filterCode = selectedFilter.getCode();
        } catch (Exception ignored) {
        }

        // генерация имени файла

        File root = new File(AppConfig.getInstance(this).getPhotosDir());
        // The pattern contains an underscore, so the timestamp fills two name fields: words[2]
        // (date) and words[3] (time) when the picture callback splits the name.
        String fileTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String managerCode = AppConfig.getInstance(this).getManagerCode();
        String fileName = String.format("%s_%s_%s", managerCode, clientCode, fileTimeStamp);

        if (filterCode == null)
            fileName += "_000_1";
        else
            fileName += "_" + filterCode + "_0";

        fileName = fileName + "_" + this.uuidKey;

        if (uuidDoc != null)
            fileName = fileName + "_" + this.uuidDoc;


        File file = new File(root + "/" + fileName + ".jpg");
        this.imagePath = file.getAbsolutePath();

        return file;
    }

    /**
     * Creates the camera thread once and reuses it on later resumes. The caller holds the thread's
     * monitor around startAndWait because wait() needs it. The posted task's synchronized signal()
     * cannot take that monitor until wait() releases it, so the notify cannot fire before the
     * caller is waiting.
     */
    private void openCameraOnThread() {
        if (cameraThread == null) {
            cameraThread = new CameraThread();
        }
        synchronized (cameraThread) {
            cameraThread.startAndWait();
        }
    }

    /**
     * Runs on the camera thread. A RuntimeException from start is logged, so the activity stays
     * open without a preview instead of crashing.
     */
    private void startCamera() {
        try {
            cameraView.start();
        } catch (RuntimeException e) {
            AppUtils.logError("#CamActivity", "failed to open front camera");
        }
    }

    /**
     * Shows the image at path, loaded by Glide and center-cropped, in a full-screen dialog; the
     * close button only dismisses the dialog.
     */
    public void showFullScreenPreview(String path) {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_cam_preview);
        ImageButton buttonClose = dialog.findViewById(R.id.button_close);
        ImageView fullScreenImage = dialog.findViewById(R.id.img_full_screen);
        Glide
                .with(this)
                .load(path)
                .centerCrop()
                .into(fullScreenImage);

        buttonClose.setOnClickListener(view -> dialog.dismiss());
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back returns no path. Photos already taken stay on disk, and their database rows stay
        // too, because the insert runs right after each capture.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.photo_view);

        this.clientCode = getIntent().getStringExtra("client_code");
        this.uuidKey = getIntent().getStringExtra("uuid_key");
        this.photoType = getIntent().getIntExtra("type_photo_report", 0);
        this.uuidDoc = getIntent().getStringExtra("uuid_doc");

        previewImage = findViewById(R.id.img_preview);
        filterSpinner = findViewById(R.id.spinner_photo_filter);

        captureButton = findViewById(R.id.action_capture);
        doneButton = findViewById(R.id.action_done);
        cameraView = findViewById(R.id.camera);

        // After recreation the preview is restored only if the saved path still names an existing
        // file; only then is the done button shown again.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("BitmapImage")) {
                imagePath = savedInstanceState.getString("BitmapImage");
                if (!(imagePath == null || imagePath.isEmpty())) {
                    File savedImageFile = new File(imagePath);
                    if (savedImageFile.exists()) {
                        previewImage.setVisibility(View.VISIBLE);
                        previewPath = savedImageFile.getAbsolutePath();
                        Glide
                                .with(this)
                                .load(previewPath)
                                .centerCrop()
                                .into(previewImage);
                        doneButton.show();
                    }
                }
            }
        }

        // If photoType is 12 or no filters load, the spinner keeps its layout state, has no
        // adapter, and createPhotoFile falls back to "000_1".
        if (photoType != 12) {
            List<PhotoFilter> filters = PhotoFilter.load(this);
            if (filters != null && filters.size() > 0) {
                filterSpinner.setVisibility(View.VISIBLE);
                ArrayAdapter<PhotoFilter> filterArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_camera, filters);
                filterArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_view);
                filterSpinner.setAdapter(filterArrayAdapter);
            }
        }

        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(byte[] jpeg) {
                super.onPictureTaken(jpeg);
                try {
                    // createPhotoFile also overwrites imagePath, so each new capture replaces the
                    // path the done button returns.
                    File imgFile = createPhotoFile();

                    FileOutputStream fos = new FileOutputStream(imgFile);
                    fos.write(jpeg);
                    fos.close();

                    /* Сжатие */
                    disposables.add(
                            new id.zelory.compressor.Compressor(CamActivity.this)
                                    .setQuality(75)
                                    .setMaxWidth(1080)
                                    .setMaxHeight(1920)
                                    .setCompressFormat(Bitmap.CompressFormat.JPEG)
                                    .compressToFileAsFlowable(imgFile)
                                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                    .map(compressedFile -> {
                                        // The compressed file is copied back over imgFile so the
                                        // stored photo is the smaller version. Because map follows
                                        // observeOn, this copy runs on the main thread.
                                        copyFile(compressedFile.getAbsolutePath(), imgFile.getAbsolutePath(), true);
                                        return compressedFile;
                                    })
                                    .subscribe(compressedFile -> {
                                        // Success path: show the result and the done button, then
                                        // record the cloud link and re-enable capture at the end.
                                        doneButton.show();
                                        previewImage.setVisibility(View.VISIBLE);

                                        previewPath = compressedFile.getAbsolutePath();

                                        Glide
                                                .with(CamActivity.this)
                                                .load(previewPath)
                                                .centerCrop()
                                                .into(previewImage);

                                        // A document id means a Returns object may be current; if
                                        // one is, it is flagged as having a photo.
                                        if (uuidDoc != null){
                                            Returns aReturns = Returns.getReturn();
                                            if (aReturns != null)
                                                aReturns.setPhotoIsExist((byte)1);
                                        }


                                        // The parsing assumes the createPhotoFile pattern: words
                                        // are manager, client, date, time, filter, flag, uuidKey,
                                        // and with uuidDoc an eighth part. The last part still
                                        // carries ".jpg".
                                        String fileName = compressedFile.getName();
                                        String []words = (fileName.split("_"));
                                        String managerCode = words[0];
                                        String clientCode = words[1];
                                        String date = words[2];
                                        // A yyyyMMdd date of 8 characters is rewritten as
                                        // yyyy-MM-dd for the cloud path; any other length is kept
                                        // as is.
                                        if (words[2].length() == 8){
                                            date =
                                                    words[2].substring(0,4).concat("-").
                                                            concat(words[2].substring(4,6)).
                                                            concat("-").concat(words[2].substring(6,8));
                                        }
                                        String time = words[3];
                                        String filterCodes = words[4];

                                        String uuidPayback = "";
                                        String fileCloud = compressedFile.getName();
                                        String  pathCloud = "";
                                        String numbPayback = "";
                                        // Eight parts mean a uuidDoc was appended: words[6] is the
                                        // bare uuidKey and words[7], cut before its dot, becomes
                                        // numbPayback. With seven parts, words[6] is uuidKey still
                                        // ending in ".jpg", and numbPayback stays empty.
                                        if (words.length == 8){
                                            uuidPayback = words[6];
                                            numbPayback = words[7].substring(0,words[7].indexOf("."));
                                            String nameFile = fileName.substring(0,fileName.lastIndexOf("_", fileName.lastIndexOf("_") -1)).concat(".jpg");
                                        } else
                                        if (words.length == 7 ){
                                            uuidPayback = words[6];
                                            String  nameFile = fileName.substring(0,fileName.lastIndexOf("_")).concat(".jpg");
                                        }

                                        String urlServer = AppConfig.getServerCode(getApplicationContext());
                                        // путь к фото в облачном хранилище: сервер/дата/сотрудник/клиент/фильтр/...
                                         if (!numbPayback.isEmpty()) {

                                            // With a document number the link goes under
                                            // payback/<number>/. The uuid is added to the name
                                            // only when it does not contain "payback".
                                            if (uuidPayback.contains("payback"))
                                                pathCloud = String.format("%s/%s/%s/%s/%s/payback/%s/mtrade_%s.jpg", urlServer, date, managerCode, clientCode, filterCodes, numbPayback, time);
                                            else
                                                pathCloud = String.format("%s/%s/%s/%s/%s/payback/%s/mtrade_%s_%s.jpg", urlServer, date, managerCode, clientCode, filterCodes, numbPayback, time, uuidPayback);

                                        } else {
                                            // Without a document number, uuidPayback still ends in
                                            // ".jpg", so appending "_" + uuidPayback already gives
                                            // a .jpg name; an empty uuid gets ".jpg" directly. The
                                            // "000" filter, or a uuid containing "payback", sends
                                            // the photo to the payback folder.
                                            if (!uuidPayback.contains("payback") && filterCodes.equals("000") == false) {
                                                pathCloud = String.format("%s/%s/%s/%s/%s/mtrade_%s", urlServer, date, managerCode, clientCode, filterCodes, time);
                                                if (!uuidPayback.isEmpty())
                                                    pathCloud = pathCloud + "_" + uuidPayback;
                                                else
                                                    pathCloud = pathCloud + ".jpg";
                                            } else
                                                pathCloud = String.format("%s/%s/%s/%s/%s/payback/mtrade_%s.jpg", urlServer, date, managerCode, clientCode, filterCodes, time);
                                        }

                                        // The full link is the "photoLinkBaseUrl" preference, or
                                        // its built-in default, followed directly by pathCloud, so
                                        // the base value must end with a slash.
                                        String pathCloudResult = android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("photoLinkBaseUrl", "https://photos.shop.example/") +
                                                pathCloud;

                                        SQLiteDatabase database = ((MyApp) getApplication()).getDatabase();
                                        String uuid = "";
                                        // Without uuidDoc, the key is uuidKey with its extension
                                        // cut at the last dot, so "K.jpg" becomes "K". With
                                        // uuidDoc, that id is used directly.
                                        if (uuidDoc == null )
                                            uuid = uuidPayback.substring(0, uuidPayback.lastIndexOf("."));
                                        else
                                            uuid = uuidDoc;
                                        // The insert statement built by PaybackPhotoDao is logged
                                        // and then run through execMultipleSQL on the shared
                                        // application database.
                                        String query = PaybackPhotoDao.insertPhoto(pathCloudResult, uuid);
                                        AppUtils.logInfo("#CamActivity", query);
                                        DatabaseHelper.execMultipleSQL(database, new String[]{query});

                                        // give back clicks
                                        captureButton.setEnabled(true);
                                    }, e -> {
                                        // On a compression or recording failure the error is
                                        // printed and shown as a toast, and capture is enabled
                                        // again so the user can retry.
                                        e.printStackTrace();
                                        AppUtils.showToast(CamActivity.this, e.getMessage());
                                        // give back clicks
                                        captureButton.setEnabled(true);
                                    })
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Tap-to-focus is mapped only when camera options exist and isAutoFocusSupported() returns true.
        CameraOptions cameraOptions = cameraView.getCameraOptions();
        if (cameraOptions != null) {
            if (cameraOptions.isAutoFocusSupported()) {
                cameraView.mapGesture(Gesture.TAP, GestureAction.FOCUS_WITH_MARKER);
            }
        }

        captureButton.setOnClickListener(view -> {
            // don't allow action spam clicks
            cameraView.capturePicture();
            // The button stays disabled until one of the subscription callbacks in the picture
            // listener turns it back on.
            captureButton.setEnabled(false);
        });

        doneButton.setOnClickListener(view -> {
            // The path of the last photo taken goes back for the caller's preview; the photo is
            // recorded in the database.
            setResult(RESULT_OK, new Intent().putExtra("photo_path", imagePath));
            finish();
        });

        previewImage.setOnClickListener(view -> {
            if (previewPath != null) {
                showFullScreenPreview(previewPath);
            }
        });

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the camera, disposes pending compression so its callbacks no longer reach the
        // views, and quits the camera looper. The field is reset so a later resume would build a
        // new thread.
        cameraView.destroy();
        disposables.dispose();
        if (cameraThread != null) {
            cameraThread.quit();
            cameraThread = null;
        }
    }

    @Override
    protected void onPause() {
        // The camera is stopped on every pause; onResume starts it again through the camera
        // thread.
        cameraView.stop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCameraOnThread();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save image source to restore it later
        if (previewImage.getDrawable() != null) {
            // The path is saved only while the thumbnail shows an image, so onCreate restores a
            // preview only after one was displayed.
            outState.putString("BitmapImage", imagePath);
        }
    }

    /**
     * A HandlerThread whose looper runs camera start-up, keeping it off the main thread.
     * startAndWait then makes the main thread wait for that work.
     */
    private class CameraThread extends HandlerThread {

        Handler handler = null;

        CameraThread() {
            super("CameraHandlerThread");
            start();
            // start() must come first: getLooper waits for the running thread to prepare its
            // looper, and the handler binds to that looper.
            handler = new Handler(getLooper());
        }

        /**
         * Synchronized because notify requires the monitor, which is the same one the waiting
         * caller holds.
         */
        synchronized void signal() {
            notify();
        }

        /**
         * Must be called while holding this thread's monitor, as openCameraOnThread does. It posts
         * startCamera and blocks the caller until signal runs; an interrupt only logs a warning
         * and returns.
         */
        void startAndWait() {
            handler.post(() -> {
                startCamera();
                signal();
            });
            try {
                wait();
            } catch (InterruptedException e) {
                AppUtils.logWarn("#CamActivity", "wait was interrupted");
            }
        }
    }
}
