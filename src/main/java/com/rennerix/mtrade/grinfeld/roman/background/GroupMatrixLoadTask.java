/*
 * Runs GoodsMatrix group loading for the configured root code and the first argument off the UI
 * thread, then notifies the listener with the task. Mode 2 calls loadGroup and mode 3 calls
 * loadGroupSTM. Any other mode does nothing and reports success.
 */
package com.rennerix.mtrade.grinfeld.roman.background;

import android.app.Activity;
import android.os.AsyncTask;

import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.entity.GoodsMatrix;
import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.interfaces.DataLoadListener;

/**
 *  Загрузка списка групп матрицы
 */
public class GroupMatrixLoadTask extends AsyncTask<String, Integer, Boolean> {

    private DataLoadListener listener;
    private Activity activity;
    byte loadMode;

    public GroupMatrixLoadTask(Activity activity, DataLoadListener listener, byte loadMode){
        this.activity = activity;
        this.listener = listener;
        this.loadMode = loadMode;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // An execute call without arguments makes params[0] throw in modes 2 and 3. That and any
        // other failure is logged and turned into FALSE.
        try {
            MyApp application = (MyApp) activity.getApplication();
            switch (loadMode) {
                case 2: {
                    GoodsMatrix.loadGroup(application.getDatabase(), AppConfig.getInstance(activity).getRootCode(), params[0]);
                    break;
                }
                case 3: {
                    GoodsMatrix.loadGroupSTM(application.getDatabase(), AppConfig.getInstance(activity).getRootCode(), params[0]);
                    break;
                }
            }
        }catch (Exception ex){
            AppUtils.logError("!->LoadGroupMatrixTask", ex.toString());
            ex.toString();
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The listener gets the task, not the Boolean, and is called on failure too.
        if(listener != null){
            listener.onGroupMatrixLoaded(this);
        }
    }
}
