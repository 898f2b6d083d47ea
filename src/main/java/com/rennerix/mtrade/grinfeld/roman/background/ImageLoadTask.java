/*
 * Downloads an image from the URL passed to execute and decodes it, scaled down toward 100x100
 * pixels, off the UI thread. doInBackground chains downloadBytes and decodeSampledBitmap.
 * onPostExecute hands the bitmap, or null, together with errorMessage to the callback set through
 * setCallback. errorMessage stays empty on success.
 */
package com.rennerix.mtrade.grinfeld.roman.background;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;
import java.net.UnknownHostException;

import java.net.HttpURLConnection;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;

public class ImageLoadTask extends AsyncTask<String, Void, Boolean> {

    public interface ImageLoadCallback {
        void onImageLoaded(Bitmap bitmap, String error);
    }

    private ImageLoadCallback callback;
    private Bitmap bitmap;
    private String errorMessage = "";

    /**
     * Вычисляем коэффициент уменьшения
     *
     * @param options   - опции битмапа
     * @param reqWidth  - требуемая ширина
     * @param reqHeight - требуемая высота
     * @return - коэффициент уменьшения
     */
    private int calcInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // The factor is a power of two and doubles while both halved dimensions, divided by it,
        // still exceed the target. For 800x600 and 100x100 the halves are 400x300: the check
        // passes at 1 (400, 300) and at 2 (200, 150), then fails at 4 because 100 is not above
        // 100. So 4 is returned and the image decodes at 200x150.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Декодирует битмап, уменьшая его размеры для оптимальной загрузки в ImageView
     *
     * @param imageBytes - массив байт изображения, принимаемый с сервера
     * @param reqWidth   - требуемая ширина
     * @param reqHeight  - требуемая высота
     * @return - отредактированный битмап, полученный из массива байт, принимаемого с сервера
     */
    private Bitmap decodeSampledBitmap(final byte[] imageBytes, int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into options without allocating pixels; the
        // second pass decodes with the computed factor.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

        options.inSampleSize = calcInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return  BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
    }

    /**
     * Загружает из интернета массив байт изображения по его string-аналогу
     */
    private byte[] downloadBytes(String url) throws IOException {

        URL connection = new URL(url);
        // Both https and plain http URLs (the catalogue setting) work.
        HttpURLConnection https = (HttpURLConnection) connection.openConnection();
        // Redirects are not followed, so a redirect response is read as is instead of the target
        // image.
        https.setInstanceFollowRedirects(false);
        https.setRequestProperty("User-Agent", "Mozilla/5.0...");
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            InputStream is = https.getInputStream();
            byte[] buffer = new byte[1024];
            int size = 0;
            // Reads in 1 KB chunks until the end of the stream; the finally block disconnects even
            // when reading fails.
            while ((size = is.read(buffer)) > 0) {
                outputStream.write(buffer, 0, size);
            }
            outputStream.close();
            return outputStream.toByteArray();
        } finally {
            https.disconnect();
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            byte[] data = downloadBytes(params[0]);
            bitmap = decodeSampledBitmap(data, 100, 100);
        } catch (UnknownHostException | ConnectException ex) {
            errorMessage = "Не удается подключиться к электронному каталогу";
            return false;
        } catch (Exception ex) {
            errorMessage = "Не удается загрузить изображение";
            AppUtils.logError("!->LoadImageTask", ex.getMessage());
            return false;
        }
        // decodeByteArray returns null for data it cannot decode, which ends here with a third
        // message.
        if (bitmap != null) {
            return true;
        }
        errorMessage = "Не удалось загрузить изображение";
        return false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Nothing is delivered without a callback, so setCallback has to run before the task
        // finishes.
        if (callback != null) {
            callback.onImageLoaded(bitmap, errorMessage);
        }
    }

    public void setCallback(ImageLoadCallback callback) {
        this.callback = callback;
    }
}
