/*
 * Refreshes the stock rests stored in the GoodsInStor table. The data comes from text passed to
 * execute(), or, when that text is null, from a socket request built from the manager code in
 * preferences. doInBackground first rejects runs outside 07:00–19:00, then treats any reply
 * containing ERR as a failure. Otherwise it hands the text to updateRests, which zeroes every row
 * and writes the parsed values in one transaction. errorText carries the outcome (an error
 * message, or the success message set in onPostExecute), and the listener reads it through
 * getErrorText after the optional progress dialog is dismissed.
 */
package com.rennerix.mtrade.grinfeld.roman.background;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;

import com.rennerix.mtrade.grinfeld.roman.AppConstants;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.database.ColumnNames;
import com.rennerix.mtrade.grinfeld.roman.database.DatabaseHelper;
import com.rennerix.mtrade.grinfeld.roman.interfaces.ProgressListener;
import com.rennerix.mtrade.grinfeld.roman.net.FtpConfig;
import com.rennerix.mtrade.grinfeld.roman.net.ServerClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

public class RestUpdateTask extends AsyncTask<String,Integer,Boolean> {
    private Context context;
    private ProgressListener callback;
    private FtpConfig ftpConfig;
    private ProgressDialog progressDialog;
    /**
     * Default message, kept when a reply begins with ERR at index 0 so that no prefix text can be
     * taken as the error.
     */
    private String errorText="Ошибка";
    private String codeManager="XXXXXX";
    /**
     * Set to false before execute() to skip the dialog; onPreExecute reads it on the UI thread.
     */
    public boolean showProgress=true;

    public RestUpdateTask(Context context, ProgressListener callback){
        this.context=context;
        this.callback=callback;
        // Connection settings and the manager code are read once here, so preference changes made
        // after construction do not reach this task.
        this.ftpConfig=FtpConfig.fromPreferences(context);
        codeManager=AppUtils.getPrefString(this.context, R.string.pref_codeManager);
    }

    private void dismissProgress(){
        if (progressDialog!=null){
            progressDialog.hide();
            progressDialog.dismiss();
        }
    }

    /**
     * Parses records separated by ';', each "code|rest" with a decimal comma; e.g. "A1|3,5;B2|7;"
     * gives (A1, 3.5) and (B2, 7). Records with fewer than two non-empty tokens are skipped, and
     * StringTokenizer drops empty tokens, so "A1||" is skipped too. Returns false if anything in
     * the database step throws, including an unparsable number.
     */
    private boolean updateRests(String companyText){
        String[] companyRecords=companyText.split(";");
        List<String[]> rests=new ArrayList<>();
        for (String com : companyRecords) {
            StringTokenizer st=new StringTokenizer(com,"|");
            if (st.countTokens()>=2){
                String code=st.nextToken();
                String restOnStore=st.nextToken().replace(',','.');
                rests.add(new String[]{code, restOnStore});
            }
        }
        AppUtils.logInfo("!->UpdateRestFrom1C", String.format("Updating DB, %d rows" , rests.size() + 1));
        try {
            SQLiteDatabase db=((MyApp)context.getApplicationContext()).getDatabase();
            // Zeroing and the per-code updates share one transaction, so a failure rolls back to
            // the previous rests instead of leaving every item at 0; codes absent from the reply
            // end at 0.
            db.beginTransaction();
            try {
                db.execSQL(String.format("UPDATE %s SET %s = 0",
                        "GoodsInStor",
                        ColumnNames.RestOnStore.columnName));
                SQLiteStatement statement=db.compileStatement(String.format("UPDATE %s SET %s = ? WHERE %s = ?",
                        "GoodsInStor",
                        ColumnNames.RestOnStore.columnName,
                        ColumnNames.Code.columnName));
                for (String[] rest : rests) {
                    statement.clearBindings();
                    statement.bindDouble(1, Double.parseDouble(rest[1]));
                    statement.bindString(2, rest[0]);
                    statement.executeUpdateDelete();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            AppUtils.logInfo("!->UpdateRestFrom1C", e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        // The working window is today from 07:00:00 to 19:00:00 in the device's time zone; e.g.
        // 19:00:30 is after closing, so the task fails with the working-hours message.
        Calendar opening = Calendar.getInstance();
        opening.set(Calendar.HOUR_OF_DAY, 7);
        opening.set(Calendar.MINUTE, 0);
        opening.set(Calendar.SECOND, 0);
        Calendar closing = Calendar.getInstance();
        closing.set(Calendar.HOUR_OF_DAY, 19);
        closing.set(Calendar.MINUTE, 0);
        closing.set(Calendar.SECOND, 0);
        Calendar now = Calendar.getInstance();
        if (now.before(opening) || now.after(closing)) {
            errorText = "Рабочий день окончен. Время работы с 07 до 19 часов";
            return false;
        }
        String msg = "Ошибка при обработке входящего сообщения";
        String companyRecords=null;
        if (strings!=null){
            companyRecords=strings[0];
        }
        if (companyRecords!=null){
            // A reply such as "text ERR" fails with "text " as the error text; if ERR starts the
            // string, the default text stays.
            if (companyRecords.contains("ERR")){
                int ctr=companyRecords.indexOf("ERR");
                if (ctr>0){
                    errorText = companyRecords.substring(0, ctr);
                }
                return false;
            }else if(updateRests(companyRecords)){
                return true;
            }
        }
        else{
            // Without supplied text, the records are requested with command "005" and the manager
            // code, terminated by "<EOF>".
            String commandText = String.format("%s;%s;",
                    "005",
                    codeManager);
            ServerClient client = new ServerClient(ftpConfig);
            if (client.connect()) {
                client.send(commandText + "<EOF>");
                String answer = client.readResponse();
                if (answer.contains("ERR")) {
                    int ctr = answer.indexOf("ERR");
                    if (ctr > 0) {
                        errorText = answer.substring(0, ctr);
                    }
                    return false;
                }else if (updateRests(answer)){
                    client.disconnect();
                    return true;
                }
            } else {
                // Only a failed connect changes msg; a reply that cannot be stored keeps the
                // processing-error message.
                msg = "Не удалось подключиться";
            }
        }
        errorText = msg;
        return false;
    }

    public String getErrorText(){
        return errorText;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        dismissProgress();
        if(result){
            errorText = "Остатки товаров успешно обновлены";
        }
        if (callback!=null) callback.onRestUpdated(this);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Связь с 1С");
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
    }
}
