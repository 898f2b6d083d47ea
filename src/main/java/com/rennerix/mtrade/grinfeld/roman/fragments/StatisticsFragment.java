/*
 * Shows the agent's daily totals for visits, orders, returns and payments, read from the local
 * SQLite database, and drives the fragment's data exchange with the server. "Send all" puts unsent
 * visits into a background VisitReserver queue and starts order, return and payment uploads, whose
 * callbacks hide the progress bar and show the result. Updating runs parameter service, then
 * archive download, unzip, import, then promotion paging, then the auto-order list, with each step
 * started from the previous one's callback. The static confirmImportEnabled flag is shared by
 * these steps and decides whether the import asks first and clears old data.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppConstants;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MainActivity;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;
import com.rennerix.mtrade.grinfeld.roman.background.FileDownloadTask;
import com.rennerix.mtrade.grinfeld.roman.background.ImportTask;
import com.rennerix.mtrade.grinfeld.roman.background.OrderSendTask;
import com.rennerix.mtrade.grinfeld.roman.background.PromotionsLoader;
import com.rennerix.mtrade.grinfeld.roman.background.RestUpdateTask;
import com.rennerix.mtrade.grinfeld.roman.background.ReturnSendTask;
import com.rennerix.mtrade.grinfeld.roman.background.VisitReserver;
import com.rennerix.mtrade.grinfeld.roman.interfaces.ActivityHost;
import com.rennerix.mtrade.grinfeld.roman.interfaces.DownloadCallback;
import com.rennerix.mtrade.grinfeld.roman.interfaces.ImportListener;
import com.rennerix.mtrade.grinfeld.roman.listeners.PromotionListener;
import com.rennerix.mtrade.grinfeld.roman.interfaces.ProgressListener;
import com.rennerix.mtrade.grinfeld.roman.database.DatabaseHelper;
import com.rennerix.mtrade.grinfeld.roman.database.DbProp;
import com.rennerix.mtrade.grinfeld.roman.database.PaybackPhotoDao;
import com.rennerix.mtrade.grinfeld.roman.entity.Document;
import com.rennerix.mtrade.grinfeld.roman.entity.Order;
import com.rennerix.mtrade.grinfeld.roman.entity.PaybackPhoto;
import com.rennerix.mtrade.grinfeld.roman.entity.Payment;
import com.rennerix.mtrade.grinfeld.roman.entity.Returns;
import com.rennerix.mtrade.grinfeld.roman.entity.Visit;
import com.rennerix.mtrade.grinfeld.roman.entity.request.PaymentRequest;
import com.rennerix.mtrade.grinfeld.roman.net.RemoteApi;
import com.rennerix.mtrade.grinfeld.roman.net.FtpConfig;
import com.rennerix.mtrade.grinfeld.roman.services.GetParamsIntentService;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for every background task it starts, so each task reports back here. Its
 * callbacks read the task's outcome with get(), which has already finished when the callback runs.
 */
public class StatisticsFragment extends Fragment implements View.OnClickListener,
        PromotionListener, DownloadCallback, ImportListener, ProgressListener, PromotionsLoader.PromotionsListener {


    /**
     * Host activity, cached in onCreateView and used as the Context for tasks, dialogs, toasts and
     * AppConfig lookups afterwards.
     */
    private Activity activity;

    /**
     * Background queue that sends visits. It is created lazily by startVisitQueue and kept while
     * it still has pending visits.
     */
    private VisitReserver<Visit> visitQueue;
    /**
     * Modal dialog for promotion and auto-order loading, separate from the inline progressBar. It
     * is replaced on each showProgress call and dismissed by hideProgress.
     */
    private ProgressDialog progressDialog;

    // main screen
    private View sendAllButton;
    private View moreInfoButton;
    private TextView ticketCountView;
    private TextView ticketWeightView;
    private TextView ticketCostView;
    private TextView visitCountView;
    private TextView revertCountView;
    private TextView revertWeightView;
    private TextView revertCostView;
    private TextView invoicesView;
    /**
     * The four document lists are filled by reloadStatistics and read by onClick. They stay null
     * until the first reload, for example while permissions are missing, and then
     * collectUnhighlightedIds skips that kind of upload.
     */
    private List<Document> visitDocuments;
    private List<Document> orderDocuments;
    private List<Document> returnDocuments;
    private List<Document> paymentDocuments;
    /**
     * Moves OkHttp callback work, which runs on a network thread, onto the UI thread before views
     * are touched.
     */
    private Handler mainHandler;
    private TextView totalCostView;
    /**
     * Static, so it is shared by every instance. onCreateView sets it to false for an automatic
     * update, which makes confirmImport skip its dialog and runImport skip clearing.
     * onImportFinished sets it back to true.
     */
    public static boolean confirmImportEnabled = true;
    private ProgressBar progressBar;
    /**
     * Created only after a successful non-silent import. The PromotionListener callbacks below
     * assume it is set.
     */
    private PromotionsLoader promotionLoader;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears the menu first, so only the update_menu items appear while this fragment is
        // shown.
        menu.clear();
        inflater.inflate(R.menu.update_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View result = inflater.inflate(R.layout.fragment_statistics, container, false);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
        activity = getActivity();
        mainHandler = new Handler(Looper.getMainLooper());
        ((ActivityHost) getActivity()).updateTitle(null);

        progressBar = (ProgressBar) result.findViewById(R.id.progress_bar_statistic);
        sendAllButton = result.findViewById(R.id.send_all);
        moreInfoButton = result.findViewById(R.id.more_info);

        totalCostView=(TextView) result.findViewById(R.id.txt_total_cost);
        ProgressBar pbVisit=(ProgressBar)result.findViewById(R.id.pb_visit);
        ProgressBar pbTicket=(ProgressBar)result.findViewById(R.id.pb_ticket);
        ProgressBar pbPhoto=(ProgressBar)result.findViewById(R.id.pb_photo);
        ProgressBar pbRevert=(ProgressBar)result.findViewById(R.id.pb_revert);

        ticketCountView = (TextView) result.findViewById(R.id.txt_ticket_count);
        ticketWeightView = (TextView) result.findViewById(R.id.txt_ticket_weight);
        ticketCostView = (TextView) result.findViewById(R.id.txt_ticket_cost);

        visitCountView=(TextView) result.findViewById(R.id.txt_visit_count);
        final TextView photoCostView=(TextView) result.findViewById(R.id.txt_photo_cost);
        revertWeightView=(TextView) result.findViewById(R.id.txt_revert_weight);
        revertCostView=(TextView) result.findViewById(R.id.txt_revert_cost);
        revertCountView=(TextView) result.findViewById(R.id.txt_revert_count);
        invoicesView=(TextView) result.findViewById(R.id.txt_invoices);

        sendAllButton.setOnClickListener(this);
        moreInfoButton.setOnClickListener(this);

        // If a permission is missing, checkPermissions requests it and returns false. The
        // statistics are then loaded from onRequestPermissionsResult.
        if(checkPermissions(activity)){
            reloadStatistics();
        }

        // isFileOlderThan multiplies its argument by 3600 to get milliseconds: 24000 * 3600 =
        // 86,400,000 ms, which is 24 hours. An archive older than a day therefore starts an
        // automatic update, and a missing archive does not.
        if(isFileOlderThan(24000)){
            // Marks this run as automatic, so the import that follows neither asks for
            // confirmation nor clears old data.
            confirmImportEnabled = false;
            final String managerCode = AppConfig.getInstance(activity).getManagerCode();
            final String ftpServer = AppConfig.getInstance(activity).getFtpServer();
            final String serverType = AppConfig.getInstance(activity).connectionServer;

            // Continues only when the manager code differs from the placeholder resource and an
            // FTP server is set. The service's result comes back through EventBus to
            // onCompleteGetParam.
            if (!(managerCode.equals(getString(R.string.lb_zero_code_manager)) || ftpServer.isEmpty())) {
                setProgressVisible(true);
                //instance intent servis
                Intent intent = new Intent(activity, GetParamsIntentService.class);
                //put intent parameters
                intent.putExtra("AgentCode", managerCode);
                intent.putExtra("type_server", serverType);
                //service start
                activity.startService(intent);
                MainActivity.isLoading = false;
            } else {
                AppUtils.showToast(activity, "Вы не указали в настройках код менеджера или не выбрали сервер");
            }
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_update: {
                ((androidx.appcompat.app.AppCompatActivity) activity).getSupportActionBar().setSubtitle("");
                AlertDialog dialog = (AlertDialog) createUpdateDialog();
                dialog.show();
                result = true;
                break;
            }
            case R.id.action_select_import:
                showImportDialog();
                result=true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_all:
                // Prevents a second batch while this one is running. The button is enabled again
                // in sendPayments' response and failure callbacks.
                sendAllButton.setEnabled(false);
                SQLiteDatabase database = ((MyApp) MyApp.getAppContext()).getDatabase();
                String serverCode = AppConfig.getServerCode(activity);
                String managerCode = AppConfig.getInstance(activity).getManagerCode();
                // The queue must exist before prepareVisits, which reserves each visit into it.
                // A queue with visits still pending is kept, so prepareVisits can see them.
                if (visitQueue == null || visitQueue.pendingCount() < 1) {
                    startVisitQueue();
                }
                // Visits go into the background queue first. Orders, returns and payments are then
                // started in parallel, each with only its documents whose isHighLight is NORMAL.
                prepareVisits();
                Short[] orderIds = collectUnhighlightedIds(orderDocuments);
                Short[] paymentIds = collectUnhighlightedIds(paymentDocuments);

                // A null array means the list was never loaded. An empty array, meaning no NORMAL
                // documents, is still passed on to the task.
                if (orderIds != null) {
                    sendOrders(orderIds);
                }

                Short[] returnIds = collectUnhighlightedIds(returnDocuments);
                if (returnIds != null)
                    sendReturns(returnIds);
                if(paymentIds!=null){
                    sendPayments(paymentIds);
                }

                break;
            case R.id.more_info:
                Fragment workModeFragment=new WorkModeFragment();
                FragmentManager manager=getFragmentManager();
                manager.beginTransaction().replace(R.id.contentMain,workModeFragment).addToBackStack(null).commit();
                break;
            default:
                break;
        }
    }

    /**
     * Receives the String that GetParamsIntentService posts through EventBus, on the main thread.
     * It is delivered only while registered, that is between onResume and onPause. Only "OK"
     * continues with the archive download.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCompleteGetParam(String message) {
        setProgressVisible(false);
        if (message.equals("OK")) {
            downloadFiles();
        }
    }

    /**
     * Downloads the archive whose name matches the mode: FILES_MONITORING in test mode, FILES
     * otherwise. The same names with ".zip" are later unzipped and checked for age. The result
     * arrives in onFilesDownloaded.
     */
    private void downloadFiles() {
        AsyncTask<String, Integer, Boolean> downloadTask = new FileDownloadTask(activity, this);

        if (AppConfig.isTestMode())
            downloadTask.execute("FILES_MONITORING");
        else downloadTask.execute("FILES");
    }

    @Override
    public void onResume() {
        // Registration is paired with unregister in onPause, so EventBus never holds a paused
        // fragment.
        EventBus.getDefault().register(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the request code that checkPermissions uses. Only the first result is checked:
        // a grant reloads the statistics, a denial asks again.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                reloadStatistics();
            } else {
                checkPermissions(activity);
            }
        }
    }

    /**
     * Refreshes stock balances. With connectionServer "1" the RestUpdateTask runs without
     * parameters. Otherwise the server's "data" string is fetched first and passed to the task as
     * its single parameter.
     */
    private void fetchStock() {

        if (AppConfig.getInstance(activity).connectionServer.equals("1")) {
            runRestUpdate(null);
        } else {
            setProgressVisible(true);
            String managerCode = AppConfig.getInstance(activity).getManagerCode();
            String serverCode = AppConfig.getServerCode(activity);
            RemoteApi.callFunction("ПолучитьОстатки", managerCode, serverCode)
                    .enqueue(new Callback() {
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                                String body = response.body().string();
                                JSONObject object = new JSONObject(body);
                                final String jsonStrItog = object.getString("data");
                                // The callback runs on an OkHttp thread, so the progress bar and
                                // the task start are posted to the main looper.
                                mainHandler.post(() -> {
                                    setProgressVisible(false);
                                    runRestUpdate(new String[]{jsonStrItog});
                                });
                            } catch (Exception e) {
                                mainHandler.post(() -> {
                                    setProgressVisible(false);
                                    runRestUpdate(null);
                                });

                            }
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {
                            mainHandler.post(() -> {
                                setProgressVisible(false);
                                runRestUpdate(null);
                            });
                        }
                    });

        }

    }

    /**
     * Runs on the thread pool so that it can overlap with the returns task. onOrdersSent hides the
     * progress bar again.
     */
    private void sendOrders(Short[] ids) {

        OrderSendTask sendOrdersTask = new OrderSendTask(activity, this);

        sendOrdersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ids);

        setProgressVisible(true);
    }

    /**
     * Builds one JSON request for all selected payments: each Payment is loaded, mapped to a
     * PaymentRequest through Gson, and added to a "Payments" array. The whole batch is sent in a
     * single remote call.
     */
    private void sendPayments(Short[] ids){

       try {
           setProgressVisible(true);
           MyApp app = (MyApp) this.activity.getApplicationContext();
           SQLiteDatabase db = app.getDatabase();
           JSONArray jsonArray=new JSONArray();
           for (Short id:ids) {
               Payment payment=Payment.load(db,id);
               // The document date is sent in TimeFormatter.ruShortDateFormat, and the amount
               // comes from payment().
               PaymentRequest paymentRequest=new PaymentRequest(payment.getCodeAgent(),payment.getCodeClient(),payment.getDocNum(),TimeFormatter.ruShortDateFormat.format(payment.getDateDoc()),payment.payment());
               Gson gson = new GsonBuilder().create();
               String json = gson.toJson(paymentRequest);
               JSONObject jsonObject = new JSONObject(json);
               jsonArray.put(jsonObject);
           }
           JSONObject paymentObject = new JSONObject();
           paymentObject.put("Payments", jsonArray);
           String serverCode = AppConfig.getServerCode(MyApp.getAppContext());
           RemoteApi.callFunction("СформироватьФайлОплат",paymentObject.toString(),serverCode).enqueue(new Callback() {
               @Override
               public void onResponse(Call call, Response response) throws IOException {
                   // A successful HTTP status alone is not enough. The payments are marked
                   // reserved only when the response's status message contains "OK", and any other
                   // message is shown to the user.
                   if(response.isSuccessful()){
                       mainHandler.post(()->{
                           setProgressVisible(false);
                           sendAllButton.setEnabled(true);
                           if(response.message().contains("OK")){
                               Payment.markReserved(db, ids);
                               AppUtils.showToast(activity,"Оплаты успешно отправлены");
                           }else{
                               AppUtils.showToast(activity,response.message());
                           }
                       });
                   } else {
                       mainHandler.post(()->{
                           setProgressVisible(false);
                           sendAllButton.setEnabled(true);
                           AppUtils.showToast(activity,response.message());
                       });
                   }
               }

               @Override
               public void onFailure(Call call, IOException e) {
                   mainHandler.post(()->{
                       setProgressVisible(false);
                       sendAllButton.setEnabled(true);
                       AppUtils.showToast(activity,e.getMessage());
                   });
               }
           });

       }catch (JSONException e){
           e.printStackTrace();
       }
    }

    /**
     * Runs on the thread pool like sendOrders. The result arrives in onReturnsSent.
     */
    private void sendReturns(Short[] ids) {

        ReturnSendTask task = new ReturnSendTask(activity, this);

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ids);

        setProgressVisible(true);
    }

    /**
     * Lets the user pick any subset of import files. Descriptions and file names come from two
     * resource arrays that must stay in the same order, because a checked position in one indexes
     * the other.
     */
    private void showImportDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_select_import);
        TextView btnCancel = (TextView) dialog.findViewById(R.id.bt_dialog_import_cancel);
        TextView btnOk = (TextView) dialog.findViewById(R.id.bt_dialog_import_ok);
        ListView lvFiles = (ListView) dialog.findViewById(R.id.lv_select_import);
        String[] fileDescr = getResources().getStringArray(R.array.list_files_description);
        final ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(activity, R.layout.item_list_dialog_import_select, fileDescr);
        // Multiple choice, so getCheckedItemPositions can report several rows.
        lvFiles.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lvFiles.setAdapter(adapter);

        btnCancel.setOnClickListener(view -> dialog.dismiss());

        btnOk.setOnClickListener(view -> {
            SparseBooleanArray chosen = lvFiles.getCheckedItemPositions();
            String[] files = getResources().getStringArray(R.array.list_files);
            List<String> result = new ArrayList<String>();
            for (int i = 0; i < chosen.size(); i++) {
                // The SparseBooleanArray may also hold unchecked rows with a false value, for
                // example rows that were checked and then unchecked, so each value is tested.
                if (chosen.valueAt(i)) {
                    result.add(files[chosen.keyAt(i)]);
                }
            }

            String[] arr = result.toArray(new String[result.size()]);

            if (arr.length > 0) {
                setProgressVisible(true);
                // A partial import is silent and keeps existing data. Being silent also means
                // onImportFinished does not reload promotions.
                ImportTask task = new ImportTask(activity, this);
                task.setClearBeforeImport(false);
                task.setSilent(true);
                task.execute(arr);
                dialog.dismiss();
            } else {
                AppUtils.showToast(getActivity(), "Ничего не выбрано");
            }
        });

        dialog.show();
    }

    /**
     * Each call creates a new dialog and keeps only the latest one in progressDialog. The dialog
     * cannot be dismissed by the user.
     */
    private void showProgress(Context ctx, String message) {
        progressDialog = new ProgressDialog(ctx);
        String progressText = ctx.getString(R.string.mes_wait_for_load);
        progressDialog.setMessage(message);
        progressDialog.setTitle(progressText);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Ends promotion loading after an error. Like onNoData, it then goes on to the auto-order
     * list, so that step runs whichever way promotion loading ends.
     */
    @Override
    public void onError(Throwable t) {

        new Handler(Looper.getMainLooper()).post(() -> {
            hideProgress();
            AppUtils.showToast(activity, t.getMessage());
            loadAutoOrderList();
        });
    }

    @Override
    public void onNoData() {
        new Handler(Looper.getMainLooper()).post(() -> {
            hideProgress();
            AppUtils.showToast(activity, "Загрузка акций завершена");
            loadAutoOrderList();
        });
    }

    /**
     * The PromotionsLoader pages through promotions by calling back into these three methods. Each
     * one issues the next request: a promotions page, the first product page of a promotion, or a
     * later product page.
     */
    @Override
    public void onLoadPage(int pageNum) {
        promotionLoader.loadPromotionsPage(pageNum);
    }

    @Override
    public void onNextDatum(int pageNum) {
        promotionLoader.loadPromotion(pageNum, 1);
    }

    @Override
    public void onLoadProductPage(int promoId, int newProductPage) {
        promotionLoader.loadPromotion(promoId, newProductPage);
    }

    /**
     * Handles the download's outcome in order: cancelled, failed, or succeeded. Only success goes
     * on to unzip and import.
     */
    @Override
    public void onFilesDownloaded(FileDownloadTask task) {
        boolean success = false;
        try {
            // Any exception from get() leaves success false and is reported as a download error.
            success = task.get();
        } catch (Exception ignored) {
        }
        String message = "";
        if (task.isCancelled()) {
            message = "Отменено пользователем";
            AppUtils.showToast(activity, message);
        } else {
            if (!success) {
                message = "Ошибка при получении файла: " + task.getErrorMessage();
                AppUtils.showToast(activity, message);
            } else {
                // Stops if the fragment has been detached, since getString and dialogs below need
                // an attached fragment.
                if (!isAdded()) return;

                // Unpacks the archive into the same data directory it was downloaded to, then
                // hands over to confirmImport.
                if (AppUtils.unzip(
                        AppConfig.getInstance(activity).getDataDir(),
                        AppConfig.getInstance(activity).getDataDir(),
                        AppConfig.isTestMode() ? "FILES_MONITORING.zip" : "FILES.zip")) {
                    confirmImport();
                } else {
                    message = "Ошибка при распаковке архива";
                    AppUtils.showToast(activity, message);
                }
            }
        }
    }

    /**
     * A manual update shows a confirmation dialog, and confirming starts the import. An automatic
     * update, where the flag is false, imports at once.
     */
    protected void confirmImport() {

        if (confirmImportEnabled) {
            AlertDialog.Builder confirmDialog = new AlertDialog.Builder(activity);
            confirmDialog.setTitle(getString(R.string.cap_confirm));
            confirmDialog.setIcon(R.mipmap.main_icon);

            confirmDialog.setMessage(getString(R.string.alert_message_import));
            confirmDialog.setPositiveButton(getString(R.string.bt_update),
                    (dialog, whichButton) -> runImport());
            confirmDialog.setNegativeButton(getString(R.string.bt_no_update),
                    (dialog, whichButton) -> dialog.cancel());
            confirmDialog.setCancelable(true);
            confirmDialog.create();
            confirmDialog.show();
        } else {
            runImport();
        }
    }

    @Override
    public void onOrdersSent(OrderSendTask task) {
        boolean success = false;

        // get() does not block here, because the task has finished when it calls back. An
        // exception from it counts as a failure.
        try {
            success = task.get();
        } catch (Exception ignored) {
        }
        String message;

        if (success) {
            message = getString(R.string.mes_reserv_success);
        } else {
            // The failure text is the generic error string, a line separator, and the task's own
            // message.
            message = getString(R.string.mes_reserv_error) + AppConstants.lineSeparator + task.getResultMessage();
        }

        AppUtils.showToast(activity, message);
        setProgressVisible(false);
    }

    @Override
    public void onReturnsSent(ReturnSendTask task) {
        boolean success = false;
        try {
            success = task.get();
        } catch (Exception ignored) {
        }

        String message;
        if (success) {
            message = getString(R.string.mes_reserv_success);
        } else {
            message = getString(R.string.mes_reserv_error) + AppConstants.lineSeparator + task.getResultMessage();
        }

        AppUtils.showToast(activity, message);
        setProgressVisible(false);
    }

    /**
     * Reports the import outcome. It always hides the progress bar, reloads the counters, and sets
     * confirmImportEnabled back to true, whatever the result.
     */
    @Override
    public void onImportFinished(ImportTask task) {
        boolean success = false;

        try {
            success = task.get();
        } catch (Exception ignored) {
        }

        String message;
        if (task.isCancelled()) {
            message = "Отменено пользователем";
        } else if (success) {
            SQLiteDatabase db = ((MyApp) MyApp.getAppContext()).getDatabase();
            // Only a non-silent import empties the promotion tables and refills them. After a
            // silent import they are left as they were.
            if (!task.silent) {
                // The four deletes run in one transaction. The promotion tables are then refilled
                // page by page by the loader, starting with page 1.
                DatabaseHelper.execMultipleSQLTxn(db, new String[]{
                        "DELETE FROM Promotion",
                        "DELETE FROM PromotionItem",
                        "DELETE FROM PromotionBonuses",
                        "DELETE FROM PromotionProduct"
                });
                promotionLoader = new PromotionsLoader(this);
                promotionLoader.loadPromotionsPage(1);
                // The modal dialog stays up until onError or onNoData hides it.
                showProgress(activity, "Идет загрузка Акций");
            }


            message = "Импорт завершен";

        } else {
            message = "Ошибка при обновлении данных";
        }
        setProgressVisible(false);
        reloadStatistics();
        AppUtils.showToast(activity, message);
        confirmImportEnabled = true;
    }

    /**
     * On success, the current time is saved in pref_lastRestUpdate, which the update dialog shows
     * for its first option. The task's error text is shown in every case.
     */
    @Override
    public void onRestUpdated(RestUpdateTask task) {
        boolean success = false;

        try {
            success = task.get();
        } catch (Exception ignored) {
        }
        if (success) {
            AppUtils.putPrefString(activity,
                    R.string.pref_lastRestUpdate,
                    TimeFormatter.ruDateTimeFormat.format(Calendar.getInstance().getTime()));
        }

        AppUtils.showToast(activity, task.getErrorText());
    }

    private void runRestUpdate(String[] params) {
        RestUpdateTask task = new RestUpdateTask(activity, this);
        task.execute(params);
    }

    /**
     * Static, so it uses only the activity it is given. From API 23 on, it asks for all four
     * permissions together with request code 1 if any is missing, and returns false. On older APIs
     * it returns true.
     */
    private static boolean checkPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {

            final String[] PERMISSIONS_STORAGE = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_PHONE_STATE};
            final int REQUEST_EXTERNAL_STORAGE = 1;

            int externalStorage = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int locationFine = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
            int locationCoarse = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
            int phone = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);

            if (externalStorage != PackageManager.PERMISSION_GRANTED ||
                    locationCoarse != PackageManager.PERMISSION_GRANTED ||
                    locationFine != PackageManager.PERMISSION_GRANTED ||
                    phone != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        activity,
                        PERMISSIONS_STORAGE,
                        REQUEST_EXTERNAL_STORAGE
                );
                return false;
            }

        }

        return true;
    }

    /**
     * INVISIBLE keeps the bar's layout space, so other views do not shift when it toggles.
     */
    private void setProgressVisible(boolean value) {
        progressBar.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Creates the visit queue with the manager code, visitHandler and FTP settings from
     * preferences, and starts its thread. prepareVisits then fills it.
     */
    private void startVisitQueue() {
        final String managerCode = AppConfig.getInstance(activity).getManagerCode();
        visitQueue = new VisitReserver<Visit>(managerCode, visitHandler,
                FtpConfig.fromPreferences(activity));

        // For each visit, result state 1 sets the visit's state to 1 with the result text. Every
        // result, successful or not, sends message 0 so that visitHandler can check whether the
        // queue has drained.
        visitQueue.setListener((item, resultState, resultText) -> {
            if (resultState == 1) {
                item.updateState(activity, (byte) 1,
                        resultText, true);
            }

            if (visitHandler != null) {
                visitHandler.sendEmptyMessage(0);

            }
            AppUtils.logInfo("#StatisticsFragment", "reserve visit");
        });

        visitQueue.getLooper();
        visitQueue.start();
        AppUtils.logInfo("#StatisticsFragment", "Background thread started");
    }




    /**
     * Created in a field initializer, so it uses the looper of the thread that constructs the
     * fragment. On message 0 it hides the progress bar once no visits are pending, and it returns
     * true only in that case.
     */
    Handler visitHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == 0) {
                if (visitQueue != null && visitQueue.pendingCount() < 1) {
                    setProgressVisible(false);

                    return true;
                }
            }
            return false;
        }
    });

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Reloads the four document lists and refreshes every counter. Any exception, including
     * listJpgFiles' IllegalArgumentException when the photos directory is missing, ends the update
     * early and shows the exception text. Counters not yet set then keep their old values.
     */
    private void reloadStatistics() {

        SQLiteDatabase db;

        try {
            db = ((MyApp) activity.getApplication()).getDatabase();
            DbProp.load(db);
            visitDocuments = Document.loadList(db, AppConstants.ActionType.Visit);
            orderDocuments = Document.loadList(db, AppConstants.ActionType.Order);
            returnDocuments = Document.loadList(db, AppConstants.ActionType.Return);
            paymentDocuments =Document.loadList(db, AppConstants.ActionType.Payment);
            String photospath= AppConfig.getInstance(activity).getPhotosDir();
            listJpgFiles(photospath);

            if (visitDocuments != null) {
                visitCountView.setText(String.valueOf(visitDocuments.size()));
            }
            if (orderDocuments != null) {

                ticketCountView.setText(String.valueOf(orderDocuments.size()));
                float[] weightAndCost = sumWeightAndCost(db, orderDocuments, AppConstants.ActionType.Order);
                // The weight and cost come back as {weight, cost}. "%.02f" uses the default
                // locale, so the decimal separator depends on the device.
                ticketWeightView.setText(String.format("%.02f", weightAndCost[0]) + " кг");
                ticketCostView.setText(String.format("%.02f", weightAndCost[1]) + " Р");

            }
            if (returnDocuments != null) {
                revertCountView.setText(String.valueOf(returnDocuments.size()));
                float[] weightAndCost = sumWeightAndCost(db, returnDocuments, AppConstants.ActionType.Return);
                revertWeightView.setText(String.format("%.02f", weightAndCost[0]) + " кг");
                revertCostView.setText(String.format("%.02f", weightAndCost[1]) + " Р");
            }
            if(paymentDocuments!=null){
                // For payments only the cost element is used, because sumWeightAndCost adds no
                // weight for them.
                float[] weightAndCost = sumWeightAndCost(db, paymentDocuments, AppConstants.ActionType.Payment);
                totalCostView.setText(String.format("%.02f", weightAndCost[1]) + " Р");
                invoicesView.setText(String.valueOf("Накладные: "+paymentDocuments.size()));
            }

        } catch (Exception ex) {
            AppUtils.showToast(activity, ex.toString());
        }
    }

    /**
     * Does nothing while the queue still has pending visits, so a repeated tap does not queue the
     * same visits twice. Otherwise it loads visits in state 0 and, for each one, sets flags for
     * attached orders, returns and payments and collects its reserved photos before queuing it.
     */
    public void prepareVisits() {
        if (visitQueue != null && visitQueue.pendingCount() > 0) {
            return;
        }
        ArrayList<Visit> items = Visit.loadList(this.activity.getApplicationContext(), (byte) 0);

        if (items.size() > 0) {
            setProgressVisible(true);
            for (Visit visit : items) {
                String visitId = visit.getID().toString();

                try {
                    SQLiteDatabase db = ((MyApp) this.activity.getApplication()).getDatabase();
                    // Selects NumOrder next to COUNT, so the count is read from column 1. The
                    // payments query below selects only COUNT and reads column 0.
                    Cursor c = db.rawQuery(String.format("SELECT %s, COUNT(%s) as %s FROM %s WHERE %s = '%s' ",
                            "NumOrder", "NumOrder", "ordersCnt", "Orders", "VisitFK", visitId), null);
                    if (c.moveToFirst()) {
                        visit.hasOrder(c.getInt(1) > 0);
                    }
                    c.close();

                    c = db.rawQuery(String.format("SELECT %s, COUNT(%s) as %s FROM %s WHERE %s = '%s' ",
                            "NumReturn", "NumReturn", "returnsCnt", "Returns", "VisitFK", visitId), null);
                    if (c.moveToFirst()) {
                        visit.hasReturns(c.getInt(1) > 0);
                    }
                    c.close();

                    c = db.rawQuery(String.format("SELECT COUNT(%s) as %s FROM %s WHERE %s = '%s' ",
                            "CodeCli", "paymentsCnt", "Payment", "VisitFK", visitId), null);
                    if (c.moveToFirst()) {
                        visit.hasPayments(c.getInt(0) > 0);
                    }
                    c.close();

                    List<String> items1 = listJpgFiles(AppConfig.getInstance(this.activity).getPhotosDir());
                    // markReserved is called with this visit's id once for each jpg path that does
                    // not contain that id. With files ".../123_a.jpg" and ".../456.jpg" and visit
                    // id 123, it is called once.
                    for (String path : items1) {
                       if(!path.contains(visit.getID().toString())){
                           PaybackPhotoDao.markReserved(db,visit.getID().toString());
                       }
                    }
                    // Attaches to the visit every PaybackPhoto row with this visit's uuid and
                    // isReserved = 1.
                    Cursor c1 = db.rawQuery(String.format(Locale.US, "select * from %s where %s = '%s' and %s = 1",
                            "PaybackPhoto",
                            "uuid", visit.getID().toString(),
                            "isReserved"), null);
                    while (c1.moveToNext()) {
                        visit.addPaybackPhotos(new PaybackPhoto(
                                c1.getInt(c1.getColumnIndex("id")),
                                c1.getString(c1.getColumnIndex("url"))
                        ));
                    }
                    c1.close();
                }catch (Exception ignored){
                    AppUtils.logError("#StatisticsFragment","Ошибка при выборке подчиненных документов");
                }
                this.visitQueue.reserve(visit, visitId);
            }

        } else {
            AppUtils.logInfo("#StatisticsFragment", "empty visit");
        }
    }

    /**
     * Returns {weight, cost} summed over docs. For example, orders of 1.5 kg / 100 and 2 kg / 50
     * give {3.5, 150}. Payments add cost only. An exception stops the loop, and the sums gathered
     * so far are returned after a toast.
     */
    private float[] sumWeightAndCost(SQLiteDatabase db, List<Document> docs, AppConstants.ActionType type) {

        float weight = 0;
        float cost = 0;

        try {
            for (Document doc : docs) {
                switch (type) {
                    case Return:
                        Returns r = Returns.load(db, doc.getID());
                        cost += r.getTotalAmount();
                        weight += r.getTotalWeight();
                        break;
                    case Payment:
                        Payment payment=Payment.load(db,doc.getID());
                        cost+=payment.payment();
                        break;
                    case Order:
                        // compute orders
                        if (doc.getID() != Order.UNCONFIRMED_ORDER_NUMBER) {

                            Order order = Order.load(db, doc.getID());

                            cost += (order != null) ? order.getTotalAmount() : 0;
                            weight += (order != null) ? order.getTotalWeight() : 0;
                        }

                        break;

                }
            }
        }catch (Exception e){
            AppUtils.showToast(activity,e.toString());
        }
        return new float[]{weight, cost};
    }

    // проверка временной метки файла
    private Boolean isFileOlderThan(int seconds) {

        // Checks the archive that matches the current mode. The argument times 3600 is the age
        // limit in milliseconds, and a missing file counts as not older.
        String archName = AppConfig.isTestMode() ? "FILES_MONITORING.zip" : "FILES.zip";
        final File f = new File(AppConfig.getInstance(activity).getDataDir() + File.separator + archName);

        if (f.exists()) {
            Date datefile = new Date(f.lastModified());
            Date currentdate = new Date(System.currentTimeMillis() - seconds * 3600);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            AppUtils.logInfo("#StatisticsFragment", simpleDateFormat.format(datefile) + "  " + simpleDateFormat.format(currentdate));
            // An archive exactly at the limit counts as older.
            if (datefile.getTime() <= currentdate.getTime()) {
                return true;
            } else return false;
        } else return false;
    }


    /**
     * Imports every file in list_files. Old data is cleared first only when confirmImportEnabled
     * is true, which is the manual path. The result arrives in onImportFinished.
     */
    private void runImport() {
        setProgressVisible(true);
        ImportTask task = new ImportTask(activity, this);
        String[] files = getResources().getStringArray(R.array.list_files);

        task.setClearBeforeImport(confirmImportEnabled);
        task.execute(files);
    }

    /**
     * Returns null when docs is null, and otherwise the ids of documents with isHighLight NORMAL,
     * in list order. The result is an empty array when none match.
     */
    private Short[] collectUnhighlightedIds(List<Document> docs) {
        Short[] result=null;

        if (docs != null) {
            ArrayList<Short> arrayList=new ArrayList<Short>();
            for (Document d : docs) {
                if (d.isHighLight == Document.NORMAL) {
                    arrayList.add(d.getID());
                }
            }

            result= new Short[arrayList.size()];
            if(arrayList.size()>0){
                result=arrayList.toArray(new Short[arrayList.size()]);
            }

        }
        return result;
    }


    /**
     * Builds the update dialog with one row per import_variants entry, each showing the variant
     * text and a description. Tapping row 0 refreshes stock, and row 1 starts the full parameter,
     * download and import chain.
     */
    protected Dialog createUpdateDialog() {
        File file = new File(AppConfig.getInstance(activity).getDataDir()
                + File.separator + getString(R.string.file_goods));

        Date last_file_updated = null;

        if (file.exists()) {
            last_file_updated = new Date(file.lastModified());
        }

        String resultHtml = null;
        if (MyApp.getUserCode() != null) {
            // 23000 * 3600 = 82,800,000 ms, which is 23 hours. A logged-in user with an archive
            // newer than that gets the red up-to-date title.
            if (!isFileOlderThan(23000)) {
                resultHtml = "<font color='red'>У вас актуальные данные</font>";
            }

        }
        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        // With a null resultHtml the plain title is used, and any HTML in the title string is
        // rendered.
        adb.setTitle(Html.fromHtml((resultHtml == null) ? "Обновить данные" : resultHtml));
        adb.setIcon(R.mipmap.main_icon);
        final String[] variants = getResources().getStringArray(R.array.import_variants);
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        // other variants keep the description of the previous one
        String descr = "";
        for (int i = 0; i < variants.length; i++) {
            final String option = variants[i];
            switch (i) {
                case 0:
                    descr = "последнее обновление: " + AppUtils.getPrefString(activity, R.string.pref_lastRestUpdate);
                    break;
                case 1:
                    if (resultHtml != null) {
                        descr = "С момента последнего обновления прошло менее суток.\nОбновление не требуется.";

                    } else {
                        descr = "Рекомендуемый.";
                    }

                    // The archive's time is appended only when the goods file exists.
                    if (last_file_updated != null) {
                        descr += String.format(
                                Locale.getDefault(),
                                " Файлы от %s",
                                TimeFormatter.ruDateTimeFormat.format(last_file_updated)
                        );
                    }
                    break;
            }
            Map<String, String> map = new HashMap<String, String>(2);
            map.put("text", option);
            map.put("value", descr);
            data.add(map);
        }

        // Binds the "text" and "value" keys of each row to the two text views of dialog_import.
        SimpleAdapter adapter = new SimpleAdapter(
                activity,
                data,
                R.layout.dialog_import,
                new String[]{"text", "value"},
                new int[]{R.id.tv_cliName, R.id.tv_cliPost}
        );

        adb.setAdapter(adapter, (dialog, which) -> {
            switch (which) {
                case 0:
                    fetchStock();
                    break;
                case 1:
                    String managerCode = AppConfig.getInstance(activity).getManagerCode();
                    String ftpServer = AppConfig.getInstance(activity).getFtpServer();
                    String serverType = AppConfig.getInstance(activity).connectionServer;

                    // Unlike the automatic path in onCreateView, this sets confirmImportEnabled
                    // back to true, also after an automatic run that stopped before its import.
                    // The import therefore asks for confirmation and clears old data first.
                    confirmImportEnabled = true;
                    if (!(managerCode.equals(getString(R.string.lb_zero_code_manager)) || ftpServer.isEmpty())) {
                        setProgressVisible(true);
                        //instance intent servis
                        Intent intent = new Intent(activity, GetParamsIntentService.class);
                        //put intent parameters
                        intent.putExtra("AgentCode", managerCode);
                        intent.putExtra("type_server", serverType);
                        //service start
                        activity.startService(intent);
                        MainActivity.isLoading = false;
                    } else {
                        AppUtils.showToast(activity, "Вы не указали в настройках код менеджера или не выбрали сервер");
                    }


                    break;

            }
        });
        adb.setCancelable(true);
        return adb.create();
    }

    /**
     * Fetches the auto-order list and saves it as a '|'-separated preference string. The modal
     * progress dialog is hidden on every path: success, parse error and network failure.
     */
    private void loadAutoOrderList() {

        showProgress(activity, "Идет загрузка списка автозаказа");
        RemoteApi.callFunction("ПолучитьСписокАвтозаказа", "", AppConfig.getServerCode(MyApp.getAppContext()))
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try{
                            if(response.isSuccessful()){
                                String str = response.body().string();
                                JSONObject jsonWork = new JSONObject(str);
                                String s = jsonWork.getString("data");
                                // Strips quotes, CR, LF and square brackets, then turns commas
                                // into '|'. For example, ["A","B"] becomes A|B. An empty result
                                // keeps the previous preference.
                                String temp = s.replaceAll("[\"\r\n\\[\\]]", "").replaceAll(",", "|");
                                if(!temp.isEmpty()){
                                    AppUtils.putPrefString(activity, R.string.pref_autoOrder, temp);
                                    // Reloads AppConfig so that the new auto-order value is read
                                    // from preferences.
                                    AppConfig.reload(activity);
                                }
                            }
                            hideProgress();
                        }catch (Exception e){
                            hideProgress();
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        hideProgress();
                    }
                });
    }

    /**
     * Returns the absolute paths of the files whose text after the last dot is exactly "jpg", so
     * "x.JPG" is not included. A name with no dot is compared whole. It throws
     * IllegalArgumentException if the path is missing or is not a directory.
     */
    public List<String> listJpgFiles(String parentDir) {

        File f = new File(parentDir);
        if (!f.exists() || !f.isDirectory()) {
            throw new IllegalArgumentException("Parent directory cannot exist.");
        }
        List<String> inFiles = new ArrayList<>();
        for (String file : f.list()) {
            String fileExt = file.substring(file.lastIndexOf('.') + 1);
            if (fileExt.equals("jpg")) {
                inFiles.add(f.getAbsolutePath() + "/" + file);
            }
        }

        return inFiles;
    }
}
