/*
 * Builds, checks and saves one sales order, or in test mode confirms a merchandising monitoring or
 * sends a task. The order lives in the static Order.getOrder() holder: this fragment edits it,
 * lists its lines through OrderGoodsAdapter and shows totals reported by a listener that Order
 * calls. Server checks for debt, goods limit, minimum sum, discounts and auto-order run as OkHttp
 * calls, are posted to the main thread through handler, and end in AsyncTask subclasses that call
 * back into the listener methods here. Goods picked in other fragments return through
 * onActivityResult with request code 1, and single-line edits with code 2. Saving first runs a
 * discount check and writes to SQLite only once that check has set the dirty flag.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppConstants;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;
import com.rennerix.mtrade.grinfeld.roman.holders.DateChangedEvent;
import com.rennerix.mtrade.grinfeld.roman.holders.IntHolder;
import com.rennerix.mtrade.grinfeld.roman.interfaces.ActivityHost;
import com.rennerix.mtrade.grinfeld.roman.interfaces.AutoOrderListener;
import com.rennerix.mtrade.grinfeld.roman.interfaces.AutoOrderListener2;
import com.rennerix.mtrade.grinfeld.roman.interfaces.CreditListener;
import com.rennerix.mtrade.grinfeld.roman.interfaces.MinOrderSumCallback;
import com.rennerix.mtrade.grinfeld.roman.interfaces.AsyncResultListener;
import com.rennerix.mtrade.grinfeld.roman.components.DatePickerFragment;
import com.rennerix.mtrade.grinfeld.roman.background.ImageLoadTask;
import com.rennerix.mtrade.grinfeld.roman.background.DiscountTask;
import com.rennerix.mtrade.grinfeld.roman.background.AutoOrderTask;
import com.rennerix.mtrade.grinfeld.roman.background.TaskDocumentSender;
import com.rennerix.mtrade.grinfeld.roman.background.GoodsLimitCheckTask;
import com.rennerix.mtrade.grinfeld.roman.background.MinOrderSumTask;
import com.rennerix.mtrade.grinfeld.roman.entity.Client;
import com.rennerix.mtrade.grinfeld.roman.entity.Goods;
import com.rennerix.mtrade.grinfeld.roman.entity.GoodsInDocument;
import com.rennerix.mtrade.grinfeld.roman.entity.ManagersMerch;
import com.rennerix.mtrade.grinfeld.roman.entity.Monitoring;
import com.rennerix.mtrade.grinfeld.roman.entity.Node;
import com.rennerix.mtrade.grinfeld.roman.entity.Order;
import com.rennerix.mtrade.grinfeld.roman.entity.OrderItem;
import com.rennerix.mtrade.grinfeld.roman.entity.Task;
import com.rennerix.mtrade.grinfeld.roman.adapter.OrderGoodsAdapter;
import com.rennerix.mtrade.grinfeld.roman.database.DbProp;
import com.rennerix.mtrade.grinfeld.roman.database.TaskDao;
import com.rennerix.mtrade.grinfeld.roman.net.ServerApi;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callback interfaces of the tasks it starts, and each task is created with this
 * fragment as its listener. The views, activity and handler are set only inside onCreateView, so
 * every method below that touches them assumes the view has already been created.
 */
public class OrderGoodsFragment extends ListFragment implements View.OnClickListener,
        AutoOrderListener2, AutoOrderListener, CreditListener, MinOrderSumCallback, AsyncResultListener {

    // Spinner для менеджера
    Spinner managerSpinner;

    // Кнопка ОК
    /**
     * Кнопка для выбора даты монитринга
     */
    Button okButton, dateButton;
    /**
     * Found only in the test-mode branch of onCreateView, and read by the OK button only when the
     * target request code is 19.
     */
    EditText descriptionEdit;

    // Просто вьюха для закрашивания строки в зеленый или красный
    View trafficLightView;

    // TextView'а для верхней строки ценовой котировки
    TextView limitView, minAmountView, todayAmountView, creditView;

    // TextView для итоговой строки
    TextView totalAmountView, totalCountView, totalWeightView;

    // Список товара заказа
    ListView listView;

    // Задание на проверку ценовой котировки и порогового значения
    MinOrderSumTask trafficTask;
    /**
     * Both check tasks are kept in fields so that onPause can cancel them while they are running.
     */
    GoodsLimitCheckTask creditTask;

    // Прогресс бар
    ProgressBar progressBar;

    // Активность
    private Activity activity;

    // Адаптер
    private OrderGoodsAdapter adapter;

    // Данные из аргументов фрагмента
    private short editOrderNum = 0;     // Номер заказа для редактирования/добавления
    /**
     * readActions overwrites this from the fragment arguments. The totals listener, the cancel
     * button, onActivityResult and saveOrderToDb all branch on it.
     */
    private byte mode = 21;     // Режим работы: 21 - новый заказ, 22 - редактирование

    /**
     * Request code given to the edit fragment opened from the context menu, so its result arrives
     * in case 2 of onActivityResult.
     */
    private static final int ADD_GOODS = 0x02;         // Редактировать товар

    /**
     * Inflated once and then reused. onCreateView skips all setup when this is already set, so
     * lookups and listeners carry over when the screen comes back from the back stack.
     */
    View rootView;

    /**
     * Main-looper handler that moves work from OkHttp callback threads onto the UI thread. It is
     * created in onCreateView, so no network call may start before then.
     */
    private Handler handler;

    /**
     * Only onStockCheckFinished sets this to true. saveOrder writes to the database when it is
     * true and otherwise starts a discount check. The totals listener and onActivityResult reset
     * it, so any change to the order forces a new check before the next save.
     */
    private boolean dirty = false;

    /**
     * Names of the exclusion groups read by loadGroupNames. It is null when the table is empty or
     * the read fails, and then the exclusion dialog is skipped.
     */
    private String[] groupNames = null;

    /**
     * Runs parallel to groupNames: entry i says whether group i is ticked. loadGroupNames fills it
     * with true, the multi-choice dialog edits it in place, and getExcludedCodes turns it into the
     * SQL filter.
     */
    private boolean[] groupChecked = null;

    // Коды исключаемых товаров
    private ArrayList<String> excludedCodes = null;

    /**
     * Holds the latest auto-order task. Each run of runAutoOrderTask replaces it.
     */
    private AutoOrderTask autoOrderTask = null;

    // ======================Блок для контекстного меню=============================================
    private short selectedPosition = -1;
    // =============================================================================================

    private void loadDebt() {
        // Asks the server for the client's debt. The body is JSON whose data field is itself a
        // JSON string, so it is parsed twice. The debt value then has all whitespace removed, so
        // '12 345,6' becomes '12345,6'. A failed call or a non-success status leaves creditView
        // with the text bindClientInfo gave it, and parse errors are only printed.
        ServerApi.callFunction("ПолучитьЗадолженностьПоКонтрагенту",
                Order.getOrder().getClient().getCode(),
                AppConfig.getServerCode(activity)).enqueue(new Callback() {
            @Override
            public void onResponse(Call httpCall, Response httpResponse) throws IOException {
                if (httpResponse.isSuccessful()) {
                    try {
                        String responseText = httpResponse.body().string();
                        JSONObject jsonObject = new JSONObject(responseText);
                        String resultData = jsonObject.getString("data");
                        JSONObject resultJson = new JSONObject(resultData);
                        String resultValue = resultJson.getString("Долг").replaceAll("\\s+", "");
                        // The callback runs on an OkHttp thread and can arrive after the fragment
                        // has been detached. getString and the views are therefore touched only
                        // while it is still added.
                        if (OrderGoodsFragment.this.getActivity() != null && OrderGoodsFragment.this.isAdded()) {
                            OrderGoodsFragment.this.handler.post(() -> {
                                // An empty debt counts as zero. The comma becomes a dot before
                                // parsing, so '12345,6' gives 12345.6, which is narrowed to float
                                // for formatPrice.
                                double result = 0;
                                if (!resultValue.isEmpty()) {
                                    result = Double.parseDouble(resultValue.replace(",", "."));
                                }
                                String resultRound = AppUtils.formatPrice((float) result, Order.getOrder().getClient().isForeignAgent());
                                // A positive debt turns the text red and uses the
                                // R.string.stop_ship format. Zero or a negative value keeps the
                                // current colour and uses the R.string.debt format, the same one
                                // bindClientInfo sets.
                                if (result > 0) {
                                    OrderGoodsFragment.this.creditView.setTextColor(Color.parseColor("#ff0000"));
                                    OrderGoodsFragment.this.creditView.setText(getString(R.string.stop_ship, resultRound));
                                } else {
                                    OrderGoodsFragment.this.creditView.setText(getString(R.string.debt, resultRound));
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call httpCall, IOException e) {

            }
        });
    }


    /**
     * Функция для получения списка исключаемых товаров
     * <p>
     * В массив kinds попадают true если группа выбрана (напр. аЛкоголЬ) и false в противном случае
     *
     * @return - список кодов исключаемых товаров
     */
    private ArrayList<String> getExcludedCodes(String[] groupNames, boolean[] kinds) {
        // Builds a SELECT on the Excluded table from the ticked groups and returns its CodeGoods
        // values. With three groups and kinds {true, false, true}, the loop yields 'WHERE
        // SortOrder = 0 OR SortOrder = 2 ', both flags end false, and the query is 'SELECT * FROM
        // Excluded WHERE SortOrder = 0 OR SortOrder = 2 '. The result is null when no query runs
        // or no rows match, never an empty list.
        String excludedSql = "";
        ArrayList<String> list = null;
        boolean noExcludedGroups = false;
        boolean allExcludedGroups = false;
        StringBuilder sb = new StringBuilder();

        // если нет групп, т.е. все группы обрабатываются
        if (kinds != null && kinds.length > 0) {

            noExcludedGroups = true;
            allExcludedGroups = true;
            boolean firstIteration = true;

            // Walks groupNames but indexes kinds, so the two arrays must be the same length.
            // loadGroupNames creates groupNames and groupChecked together with one count.
            for (int i = 0; i < groupNames.length; i++) {

                // noExcludedGroups stays true only while every group seen so far is unticked, and
                // allExcludedGroups only while every one is ticked. A single mismatch clears
                // either flag for the rest of the loop.
                if (noExcludedGroups && !kinds[i]) {
                    noExcludedGroups = true;
                } else {
                    noExcludedGroups = false;
                }

                if (allExcludedGroups && kinds[i]) {
                    allExcludedGroups = true;
                } else {
                    allExcludedGroups = false;
                }

                if (!kinds[i]) {
                    continue;
                }

                if (firstIteration) {
                    firstIteration = false;
                    // SortOrder is compared with the group's index in groupNames. The filter
                    // therefore depends on the table's SortOrder values matching the order in
                    // which loadGroupNames read the distinct names.
                    sb = new StringBuilder(String.format(Locale.ENGLISH, "WHERE %s = %d ", "SortOrder", i));
                } else {
                    sb.append(String.format(Locale.ENGLISH, "OR %s = %d ", "SortOrder", i));  // OR SortOrder = 2
                }
            }
        }

        // если ни одна группа не отмечена, запрос не выполняется
        if (!noExcludedGroups) {
            // All groups ticked needs no WHERE. A mix appends the OR chain built above. With none
            // ticked, excludedSql stays empty and the query below is skipped.
            if (allExcludedGroups) {
                excludedSql = String.format("SELECT * FROM %s", "Excluded");
            } else {
                excludedSql = String.format("SELECT * FROM %s ", "Excluded");
                excludedSql = excludedSql.concat(sb.toString());
            }
        }

        Cursor cursor = null;
        try {
            SQLiteDatabase db = ((MyApp) activity.getApplication()).getDatabase();
            if (excludedSql.length() > 0) {
                cursor = db.rawQuery(excludedSql, null);
                int codeColumnNum = 0;
                AppUtils.logInfo("#OGFragment", "codeColumnNum: " + excludedSql);
                // The column index is looked up only once rows exist. Codes are collected in
                // cursor order, and duplicates are kept.
                if (cursor != null && cursor.getCount() > 0) {
                    codeColumnNum = cursor.getColumnIndex("CodeGoods");
                    list = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        list.add(cursor.getString(codeColumnNum));
                        AppUtils.logInfo("#OGFragment", "codeColumnNum: " + cursor.getString(codeColumnNum));
                    }
                }
            }
        } catch (Exception e) {
            // Any database error is logged, and the method returns the list as it stood, which may
            // be null or partial. The cursor is closed in finally in every case.
            AppUtils.logError("loadExcludeList", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Reads the distinct group names from Excluded. As a side effect it replaces groupChecked with
     * an all-true array of the same length, so every group starts ticked each time this runs. It
     * returns null and leaves groupChecked as it was when the table is empty or the query fails.
     */
    private String[] loadGroupNames() {
        String[] groupNames = null;
        String sql = String.format("SELECT DISTINCT %s FROM %s", "Name", "Excluded");
        SQLiteDatabase db;
        Cursor cursor = null;
        try {
            db = ((MyApp) activity.getApplication()).getDatabase();
            cursor = db.rawQuery(sql, null);
            if (cursor.getCount() > 0) {
                byte counter = 0;
                int groupNameColumnNum;
                groupNames = new String[cursor.getCount()];
                groupChecked = new boolean[cursor.getCount()];
                groupNameColumnNum = cursor.getColumnIndex("Name");
                while (cursor.moveToNext()) {
                    groupNames[counter] = cursor.getString(groupNameColumnNum);
                    groupChecked[counter] = true;
                    counter++;
                }
            }
        } catch (Exception e) {
            AppUtils.logError("#OGFragment", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return groupNames;
    }

    /**
     * Replaces the shared order with the saved order of this number, for edit mode when the order
     * in memory is gone. On failure a toast is shown and the shared order is left unchanged.
     */
    private void loadOrder(short orderId) {
        try {
            SQLiteDatabase db = ((MyApp) activity.getApplication()).getDatabase();
            Order order = Order.load(db, orderId);
            Order.setOrder(order);
        } catch (Exception e) {
            AppUtils.showToast(activity, "Ошибка обновления заявки");
        }
    }

    /**
     * Does nothing until setupAdapter has created the adapter. That also covers test mode, where
     * no adapter is ever made.
     */
    private void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Функция запроса актуальных скидок по списку товаров
     *
     * @param showStocks - признак обновления остатков на складе
     */
    private void requestDiscounts(final boolean showStocks) {
        // Returns before showing progress when there is no order, no client or no lines. Local
        // mode ('1' in connectionServer) skips the server and passes null to DiscountTask. In
        // server mode the reply's data field is passed on, and a JSON error or a network failure
        // also falls back to null, so the task still runs and its callback hides the progress bar.
        final Order order = Order.getOrder();
        if (order == null || order.getClient() == null || (order.getItemsCount() < 1)) {
            return;
        }

        // сбрасываем флаг - был ли применен расчет
        order.clearMark();

        String discountParam;

        // запуск прогресс бара диалог не отображаем
        setProgressVisible(true);

        if (AppConfig.getInstance(MyApp.getAppContext()).connectionServer.equals("1")) {
            applyDiscounts(order, null, showStocks);
        } else {
            discountParam = buildDiscountParam(order);
            AppUtils.logInfo("#OGFragment", "param: " + discountParam);
            ServerApi.callFunction("РасчетСкидки", discountParam, AppConfig.getServerCode(MyApp.getAppContext())).enqueue(new Callback() {
                @Override
                public void onResponse(Call httpCall, Response httpResponse) throws IOException {
                    try {
                        String responseText = httpResponse.body().string();
                        AppUtils.logInfo("#OGFragment", "РасчетСкидки " + responseText);
                        JSONObject jsonObject = new JSONObject(responseText);
                        String result = jsonObject.getString("data");
                        // Posted to the main thread because applyDiscounts starts an AsyncTask and
                        // reads the order's lines, and both belong on the UI thread.
                        OrderGoodsFragment.this.handler.post(() -> OrderGoodsFragment.this.applyDiscounts(order, result, showStocks));
                    } catch (JSONException e) {
                        OrderGoodsFragment.this.handler.post(() -> OrderGoodsFragment.this.applyDiscounts(order, null, showStocks));
                    }
                }

                @Override
                public void onFailure(Call httpCall, IOException e) {
                    OrderGoodsFragment.this.handler.post(() -> OrderGoodsFragment.this.applyDiscounts(order, null, showStocks));
                }
            });
        }
    }

    /**
     * Функция для получения списка товаров для расчета остатков и скидок
     *
     * @param order - заказ, формирующий список
     * @return - строка в требуемом формате для отправки на сервер
     */
    private String buildDiscountParam(Order order) {
        // Массив для формирования данных перед запросом
        StringBuilder sb = new StringBuilder();
        // Produces '999;<client code>;', then 'code#quantity|' for each line, then a closing ';'.
        // Weight goods send their total weight and other goods their count in pieces, each with
        // two decimals in the English locale, so the separator is a dot. Client C1 with weight
        // line X at 1.5 and piece line Y at 3 gives '999;C1;X#1.50|Y#3.00|;'.
        float count = 0f;
        sb.append(String.format(Locale.ENGLISH, "%d;%s;", 999, order.getClient().getCode()));
        for (OrderItem oi : order.getItems()) {
            count = oi.mIsWeightGoods ? oi.getTotalWeight() : oi.getCountInPieces();
            sb.append(String.format(Locale.ENGLISH, "%s#%.2f|", oi.getCodeGoods(), count));
        }

        // завершающий разделитель
        sb.append(";");

        return sb.toString();
    }

    /**
     * Запрос автозаказа
     *
     * @param codes - коды исключаемых товаров
     */
    private void requestAutoOrder(ArrayList<String> codes, boolean q, boolean s) {

        // Needs an auto-order type chosen through createAutoOrderTypeDialog
        // (autoOrderSelectedIndex of 0 or more) and a current order with a client. Otherwise it
        // shows a toast and returns.
        setProgressVisible(true);

        AppConfig config = AppConfig.getInstance(activity);

        // обнуляемся если что не так
        if (config.autoOrderItems == null || config.autoOrderSelectedIndex <= -1
                || Order.getOrder() == null || Order.getOrder().getClient() == null) {
            AppUtils.showToast(activity, "Не удалось загрузить элементы автозаказа, попройбуйте еще раз");
            return;
        }
        setProgressVisible(true);
        // Local mode starts the task at once with a null query. Server mode sends the manager
        // code, client code and selected type joined by ';', then passes the reply's data string,
        // or null on any failure, to runAutoOrderTask on the main thread.
        if (config.connectionServer.equals("1")) {

            if (isAdded()) {
                runAutoOrderTask(config, codes, q, s, null);
            }

        } else {
            ServerApi.callFunction("ПолучитьАвтозаказ", String.format("%s;%s;%s;", config.getManagerCode(),
                    Order.getOrder().getClient().getCode(), config.autoOrderItems[config.autoOrderSelectedIndex]), AppConfig.getServerCode(MyApp.getAppContext())).enqueue(new Callback() {
                @Override
                public void onResponse(Call httpCall, Response httpResponse) throws IOException {
                    try {
                        // Once the fragment is detached nothing is posted, so no task starts and
                        // onAutoOrderFinished is not called for this request.
                        if (OrderGoodsFragment.this.isAdded()) {
                            String responseText = httpResponse.body().string();
                            AppUtils.logInfo("#OGFragment", "Автозаказ " + responseText);
                            JSONObject jsonObject = new JSONObject(responseText);
                            String result = jsonObject.getString("data");
                            OrderGoodsFragment.this.handler.post(() -> {
                                OrderGoodsFragment.this.runAutoOrderTask(config, codes, q, s, result);
                            });
                        }
                    } catch (Exception e) {
                        if (OrderGoodsFragment.this.isAdded()) {
                            OrderGoodsFragment.this.handler.post(() -> {
                                OrderGoodsFragment.this.runAutoOrderTask(config, codes, q, s, null);
                            });
                        }
                    }
                }

                @Override
                public void onFailure(Call httpCall, IOException e) {
                    if (OrderGoodsFragment.this.isAdded()) {
                        OrderGoodsFragment.this.handler.post(() -> {
                            OrderGoodsFragment.this.runAutoOrderTask(config, codes, q, s, null);
                        });
                    }
                }
            });
        }
    }

    /**
     * Starts the goods-limit check for the current client, whose result arrives in onCreditLoaded.
     * In server mode the body is read on the OkHttp thread and parsed on the main thread, and
     * starting the task is posted once more. A JSON error or a network failure starts the task
     * with null.
     */
    private void checkGoodsLimit() {
        Order order = Order.getOrder();
        // или ошибка клиента
        if (order == null || order.getClient() == null) return;
        if (AppConfig.getInstance(MyApp.getAppContext()).connectionServer.equals("1")) {
            runGoodsLimitTask(order, null);
        } else {
            ServerApi.callFunction("ПроверкаОстаткаТоварногоЛимитаJSON", AppConfig.getInstance(activity).getManagerCode() + ";" +
                    order.getClient().getCode() + ";", AppConfig.getServerCode(activity)).enqueue(new Callback() {
                @Override
                public void onResponse(Call httpCall, Response response) throws IOException {
                    String responseText = response.body().string();
                    OrderGoodsFragment.this.handler.post(() -> {
                        try {
                            AppUtils.logInfo("#OGFragment", "ПроверкаОстаткаТоварногоЛимита " + responseText);
                            JSONObject jsonObject = new JSONObject(responseText);
                            String result = jsonObject.getString("data");
                            OrderGoodsFragment.this.handler.post(() -> OrderGoodsFragment.this.runGoodsLimitTask(order, result));
                        } catch (JSONException e) {
                            OrderGoodsFragment.this.handler.post(() -> OrderGoodsFragment.this.runGoodsLimitTask(order, null));
                        }
                    });
                }

                @Override
                public void onFailure(Call httpCall, IOException e) {
                    OrderGoodsFragment.this.handler.post(() -> {
                        OrderGoodsFragment.this.runGoodsLimitTask(order, null);
                    });
                }
            });

        }
    }

    /**
     * Follows the same pattern as checkGoodsLimit for the minimum order sum and ends in
     * onTrafficLightLoaded. The server argument is the ship date as 'dd.MM.yy', then ';' and the
     * client code. getDateShip must not be null in server mode, since SimpleDateFormat.format
     * throws on null.
     */
    private void checkMinOrderSum() {
        Order order = Order.getOrder();
        // или ошибка клиента
        if (order == null || order.getClient() == null) return;
        if (AppConfig.getInstance(activity).connectionServer.equals("1")) {
            runMinSumTask(order, null);
        } else {
            Date shipDate = Order.getOrder().getDateShip();
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy");
            String oDate = formatter.format(shipDate);
            ServerApi.callFunction("МинимальнаяСуммаЗаказа", oDate +
                    ";" + order.getClient().getCode(), AppConfig.getServerCode(activity)).enqueue(new Callback() {
                @Override
                public void onResponse(Call httpCall, Response response) throws IOException {
                    String responseText = response.body().string();
                    OrderGoodsFragment.this.handler.post(() -> {
                        try {
                            AppUtils.logInfo("#OGFragment", "МинимальнаяСуммаЗаказа " + responseText);
                            JSONObject jsonObject = new JSONObject(responseText);
                            String result = jsonObject.getString("data");
                            OrderGoodsFragment.this.handler.post(() -> OrderGoodsFragment.this.runMinSumTask(order, result));
                        } catch (JSONException e) {
                            OrderGoodsFragment.this.handler.post(() -> OrderGoodsFragment.this.runMinSumTask(order, null));
                        }
                    });
                }

                @Override
                public void onFailure(Call httpCall, IOException e) {
                    OrderGoodsFragment.this.handler.post(() -> OrderGoodsFragment.this.runMinSumTask(order, null));
                }
            });

        }
    }

    /**
     * Первоначальная загрузка информации о клиенте в текущем заказе
     */
    private void bindClientInfo(View rootView) {
        // Falls back to the saved draft when no order is in memory. Without an order or client it
        // only shows a toast and leaves the header labels as laid out. creditView must already
        // have been found, which onCreateView does before calling this.
        if (Order.getOrder() == null) {
            Order.loadUnsavedOrder(activity);
        }
        Order order = Order.getOrder();
        if (order == null || order.getClient() == null) {
            AppUtils.showToast(activity, "Не получили данных о клиенте, завершаем OrderGoodsActivity");
            return;
        }
        Client client = order.getClient();

        TextView name, address, maxCredit, avgOrder, uniquesSku, discount;

        // A missing view or a null field stops the fill at that point. Labels already set stay
        // set, and the error is only logged.
        try {
            name = (TextView) rootView.findViewById(R.id.og_lbName);
            address = (TextView) rootView.findViewById(R.id.og_lbAddress);
            maxCredit = (TextView) rootView.findViewById(R.id.og_lbMaxCredit);
            avgOrder = (TextView) rootView.findViewById(R.id.og_lbAvg);
            uniquesSku = (TextView) rootView.findViewById(R.id.og_lbSKU);
            discount = (TextView) rootView.findViewById(R.id.og_lbDiscount);

            name.setText(client.mName);
            address.setText(client.mPostAddress);
            creditView.setText(getString(R.string.debt, formatMoney(client.mCurArrear)));
            maxCredit.setText(formatMoney(client.mMaxArrear));
            // The average order goes through formatCurrency first. formatMoney then strips the
            // spaces and reformats the part before the comma.
            avgOrder.setText(formatMoney(AppUtils.formatCurrency(client.mAverageOrder)));
            uniquesSku.setText(String.valueOf(client.mSKU));
            // показываем информацию о скидке
            discount.setText(client.mDiscount == 0 ? "Нет" : Byte.toString(client.mDiscount));
        } catch (Exception e) {
            AppUtils.logError("#OGFragment", e.toString());
        }
    }

    /**
     * Removes all whitespace. If a comma is present, it keeps only the text before the comma and
     * formats it with formatPrice and the current client's foreign flag. '12 345,67' becomes
     * '12345,67', and then '12345' is formatted. Text without a comma is returned with its spaces
     * removed and nothing else. Needs a current order with a client, and the part before the comma
     * must parse as a float.
     */
    private String formatMoney(String money) {
        String result = money.replaceAll("\\s+", "");

        if (result.contains(",")) {
            int index = result.indexOf(",");
            String fractional = result.substring(0, index);

            result = AppUtils.formatPrice(Float.parseFloat(fractional), Order.getOrder().getClient().isForeignAgent());
        }
        return result;
    }

    /**
     * Функция подтверждения мониторинга
     */
    private void confirmMonitoring(Monitoring monitoring) {
        // Errors while getting the database or saving are logged and swallowed, and in that case
        // the screen stays open.
        try {
            SQLiteDatabase db = ((MyApp) activity.getApplicationContext()).getDatabase();
            saveMonitoring(monitoring, db);
        } catch (Exception e) {
            AppUtils.logError("#OGFragment", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Функция попытки сохранения мониторинга
     */
    private void saveMonitoring(Monitoring monitoring, SQLiteDatabase db) {
        // Marks the monitoring with setUnconfirmed(1) and writes it. Only the success toast
        // depends on update: the caller is notified and the back stack is popped in either case.
        // getTargetFragment must be set, because it is called without a check.
        if (monitoring == null) return;
        monitoring.setUnconfirmed(1);
        if (monitoring.update(activity)) {
            AppUtils.showToast(activity, "Успешно");
        }
        // Сначала вызываем внутреннюю функцию для вызывающего фрагмента,
        // если она есть. В ней обновляется контекст (перечитываются данные из текущего заказа)
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent());
        // и возвращаемся на предыдущий фрагмент
        FragmentManager fm = getFragmentManager();
        // на планшете в центральной части бэк активити не добавлялось
        if (!getResources().getBoolean(R.bool.isTablet) && fm.getBackStackEntryCount() == 3) {
            // On a phone with exactly three back-stack entries, one extra pop runs before the
            // normal one, so two screens close. Tablets and other depths pop once.
            fm.popBackStack();
        }
        fm.popBackStack();
    }

    /**
     * Функция проверки и попытки записи заказа
     */
    private void saveOrder() {

        // Runs twice in the normal OK flow. The first call finds dirty false and starts a discount
        // check without stock display. When that check ends with every line in stock,
        // onStockCheckFinished sets dirty and calls this again, and the order is written. Database
        // errors are logged and the screen stays open.
        if (dirty) {
            try {
                // открываем связь с базой данных
                SQLiteDatabase db = ((MyApp) activity.getApplicationContext()).getDatabase();
                saveOrderToDb(Order.getOrder(), db);
            } catch (Exception e) {
                AppUtils.logError("#OGFragment.saveOrder", e.toString());
                e.printStackTrace();
            }
        } else {
            // пересчитываем акции без отображения остатков
            requestDiscounts(false);
        }
    }

    /**
     * Функция сохранения заказа
     */
    private void saveOrderToDb(Order order, SQLiteDatabase db) {
        // New orders (mode 21) get their next number from DbProp, while edited orders are updated
        // in place. Whatever the outcome, a toast is shown, the target fragment gets RESULT_OK and
        // one back-stack entry is popped, so the screen closes even when the write failed.
        if (order == null) {
            return;
        }
        // выходное сообщение
        String resultMessage = null;

        if (mode == 21) {

            // The counter is incremented only after a successful insert, so a failed attempt does
            // not use up a number.
            order.setNumOrder(DbProp.getOrderNumber());
            // Если запись удачная
            if (order.insert(db)) {
                // Увеличиваем значение ordernumber, чтобы следующий заказ
                // был пронумерен следующим номером
                DbProp.incrementOrderNumber();
                // Сохрняем счетчик в справочнике
                if (DbProp.save(db)) {
                    resultMessage = getString(R.string.mes_order_success_save);
                } else {
                    // The order row already exists here even if the counter could not be stored.
                    // Only the message differs.
                    resultMessage = "Ошибка1";
                }
                // Удаляем черновик заказа
                Order.deleteUnsavedOrder(db);
            } else {
                // повторная попытка с номером по количеству заказов и возвратов
                order.setNumOrder((short) (AppUtils.countRows(db, "Orders") +
                        AppUtils.countRows(db, "Returns") + 1));
                // The fallback number is the row count of Orders plus Returns plus one, so 10
                // orders and 4 returns give 15. The DbProp counter is still advanced, and whether
                // saving it succeeds does not change the message.
                if (order.insert(db)) {
                    // Увеличиваем значение ordernumber, чтобы следующий заказ
                    // был пронумерен следующим номером
                    DbProp.incrementOrderNumber();
                    // Сохрняем счетчик в справочнике
                    DbProp.save(db);
                    resultMessage = getString(R.string.mes_order_success_save);
                } else {
                    resultMessage = "Ошибка 2";
                }
            }

        } else { //  режим редактирования - обновляем существующий заказ

            // Если обновление прошло удачно
            if (order.update(db)) {
                resultMessage = getString(R.string.mes_order_success_update);
            } else {
                resultMessage = "Ошибка 3";
            }
        }

        // Every branch above sets resultMessage, so the toast always has text.
        AppUtils.showToast(activity, resultMessage);

        // Сначала вызываем внутреннюю функцию для вызывающего фрагмента,
        // если она есть. В ней обновляется контекст (перечитываются данные из текущего заказа)
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent());
        getFragmentManager().popBackStack(); // и возвращаемся на предыдущий фрагмент
    }

    /**
     * Установка адаптера для listView
     */
    private void setupAdapter() {
        // Test mode shows the merchandising goods tree instead of this list, so no adapter is
        // created there.
        if (AppConfig.isTestMode()) return;

        try {
            // Получаем список из текущей записи чекбокс не устанавливаем
            Order order = Order.getOrder();
            if (listView != null && order != null) {
                // The adapter is built around the order object current at this moment. Errors are
                // logged and also shown as a toast.
                adapter = new OrderGoodsAdapter(activity, R.layout.item_order_goods, order);
                listView.setAdapter(adapter);
            }
        } catch (Exception e) {
            AppUtils.logError("#OGFragment", e.toString());
            AppUtils.showToast(activity, "setAdapter " + e.toString());
        }
    }

    /**
     * Функция установки цвета строки, в зависимости от версии SDK
     * от 16 и выше и 15 и ниже
     *
     * @param image - картинка соответствующего цвета
     */
    private void setRowBackground(Drawable image) {
        // setBackground exists from API 16. Older devices use the older setter, which has the same
        // effect.
        if (Build.VERSION.SDK_INT >= 16) {
            trafficLightView.setBackground(image);
        } else {
            trafficLightView.setBackgroundDrawable(image);
        }
    }

    /**
     * Читаем команду(действие) из Bundle
     */
    private void readActions() {
        // getArguments is not checked, so arguments must be set. A missing 'actions' value keeps
        // mode at 21. Any value other than the new-order string selects mode 22 and records the
        // current order's number, so onActivityResult can reload it with loadOrder.
        Bundle bundle = getArguments();
        String actions = bundle.getString("actions");
        if (actions == null) return;
        // Установка активного пакета зависит от пришедшего интента
        if (actions.equalsIgnoreCase(getString(R.string.intent_new_order_goods))) {
            // создание нового заказа
            mode = 21;
        } else {
            // редактируем существующий
            mode = 22;
            // Получаем номер редактируемого заказа
            editOrderNum = Order.getOrder().getNumOrder();
        }
    }

    /**
     * Функция вывода на экран DatePickerFragment
     */
    private void showDatePicker(View view, Date date) {
        // The picked date is handled by onDateChanged as a DateChangedEvent. That event reaches
        // this fragment only while it is registered with EventBus, between onResume and onPause.
        DatePickerFragment startDate = new DatePickerFragment(view, date);
        startDate.show(getFragmentManager(), "datePicker");
    }

    /**
     * Запускает поток запроса на получение применимых скидок к заказу
     *
     * @param order       - текущий заказ
     * @param discountStr строка с данными
     */
    private void applyDiscounts(Order order, String discountStr, boolean showStocks) {
        // A null discountStr is what both local mode and failed server calls pass. setApplied
        // stores showStocks, and onStockCheckFinished reads it back through isApplied. True, from
        // the menu, only refreshes the list. False, from the save flow, lets it go on to
        // saveOrder.
        DiscountTask task = new DiscountTask(activity, order.getClient().getCode(), order.getItems(), this);
        task.setApplied(showStocks);
        task.execute(discountStr);
    }

    /**
     * Функция запуска автозаказа с учетом исключаемых групп
     */
    private void applyAutoOrder() {
        // Recomputes the excluded codes from the current ticks on each run. A null result, from
        // nothing ticked or no matching rows, is passed on as it is.
        excludedCodes = getExcludedCodes(groupNames, groupChecked);
        Order order = Order.getOrder();
        if (order != null) {
            requestAutoOrder(excludedCodes, order.mSertificates, order.mQualityDocs);
        }

    }

    /**
     * Функция непосредственного запуска фонового задания для автозаказа
     */
    private void runAutoOrderTask(AppConfig config, ArrayList<String> codes, boolean s, boolean q, String query) {
        // Needs a current order with a client and an autoOrderSelectedIndex that is valid in
        // autoOrderItems; requestAutoOrder checks these before any call gets here. setListener
        // makes the task report to onAutoOrderFinished. query is the server's data string, or
        // null.
        autoOrderTask = new AutoOrderTask(activity, config.getManagerCode(),
                Order.getOrder().getClient().getCode(),
                config.autoOrderItems[config.autoOrderSelectedIndex], s, q);
        autoOrderTask.setListener(this);
        autoOrderTask.setExcludedCodes(codes);
        autoOrderTask.execute(query);

    }

    /**
     * Функция передачи данных по запросу проверки товарного лимита
     *
     * @param order текущий заказ
     */
    private void runGoodsLimitTask(Order order, String query) {
        // executeOnExecutor puts the task on the thread pool instead of AsyncTask's default serial
        // queue. The limit check and the minimum-sum check, both started in onViewCreated, can
        // therefore run side by side.
        creditTask = new GoodsLimitCheckTask(activity, this, AppConfig.getInstance(activity).getManagerCode(), order.getClient().getCode());
        creditTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
    }

    /**
     * Функция передачи данных по запросу на проверку минимальной суммы заказа
     *
     * @param order текущий заказ
     */
    private void runMinSumTask(Order order, String query) {
        // The constructor takes the client code before the manager code, the reverse of the
        // GoodsLimitCheckTask order above.
        trafficTask = new MinOrderSumTask(activity, this, order.getClient().getCode(),
                AppConfig.getInstance(activity).getManagerCode());
        trafficTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
    }

    /**
     * Функция перехода к дереву товаров (заказ)
     *
     * @param mode - тип загрузки дерева товаров
     */
    private void openGoodsTree(byte mode, Node parentNode, byte product, Client client) {

        // получаем указатель на фрагмент manager
        FragmentManager fm = getFragmentManager();
        // Request code 1 makes the tree's answer arrive in case 1 of onActivityResult. The current
        // lines go along as GoodsInDocument entries, and case 1 rebuilds the order from the list
        // that comes back. The transaction is added to the back stack, so Back returns here.
        FragmentTransaction ft = fm.beginTransaction();
        GoodsTreeFragment treeFragment = new GoodsTreeFragment();
        treeFragment.setTargetFragment(OrderGoodsFragment.this, 1);
        Bundle bundle = new Bundle();
        bundle.putByte("LoadType", mode);
        bundle.putParcelable("Node", parentNode);
        bundle.putByte("Mode", product);
        bundle.putParcelable("SelectedClient", client);
        ArrayList<GoodsInDocument> goodsArray = buildGoodsDocuments();
        bundle.putParcelableArrayList(GoodsInDocument.KEY, goodsArray);
        treeFragment.setArguments(bundle);
        ft.addToBackStack(null)
                .replace(R.id.contentMain, treeFragment, "!->GoodsTreeFragment")
                .commit();
    }

    /**
     * Unlike openGoodsTree, this passes an empty goods list and forwards this fragment's own
     * target request code. It puts the tree into contentMainMerch inside this layout and does not
     * add it to the back stack.
     */
    private void openMerchGoodsTree(byte mode, Node parentNode, byte product, Client client) {
        // отправляем параметры открываемому фрагменту-дереву товаров
        Bundle bundle = new Bundle();
        bundle.putByte("LoadType", mode);
        bundle.putParcelable("Node", parentNode);
        bundle.putByte("Mode", product);
        bundle.putParcelable("SelectedClient", client);

        ArrayList<GoodsInDocument> list = new ArrayList<>();
        bundle.putParcelableArrayList(GoodsInDocument.KEY, list);

        Fragment goodsTreeFragment = new GoodsTreeFragment();
        goodsTreeFragment.setTargetFragment(OrderGoodsFragment.this, getTargetRequestCode());
        goodsTreeFragment.setArguments(bundle);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // производим замену
        ft.replace(R.id.contentMainMerch, goodsTreeFragment, "!->GoodsTreeFragment").commit();

    }

    private void setProgressVisible(boolean showProgressBar) {
        // INVISIBLE keeps the bar's space in the layout while it is hidden.
        progressBar.setVisibility(showProgressBar ? View.VISIBLE : View.INVISIBLE);
    }

    private ArrayList<GoodsInDocument> buildGoodsDocuments() {
        // Turns each line into a GoodsInDocument: the pack count with measure flag 1 when sold in
        // packs, otherwise the count with flag 0. onActivityResult reads that flag back through
        // getMeashPosition to choose between setCountPack and setCount. Needs a current order.
        ArrayList<GoodsInDocument> list = new ArrayList<>();
        for (OrderItem oi : Order.getOrder().getItems()) {
            GoodsInDocument gid = new GoodsInDocument(oi.getCodeGoods(),
                    oi.inPack() ? oi.getCountPack() : oi.getCount(),
                    (byte) (oi.inPack() ? 1 : 0), oi.getQuant(), oi.getPrice(), oi.getWeight());
            gid.isSpecPrice(oi.mIsSpecialPrice);
            gid.isSertificate(oi.isSertificateNeed());
            gid.isQualityDoc(oi.isQualityDocNeed());
            list.add(gid);
        }
        return list;
    }

    /**
     * Функция обновления итоговой суммарной строки
     */
    private void updateTotals(short count, float amount, float weight) {
        // Uses the non-foreign price format when there is no order or client. The OK button is
        // enabled only while count is above zero, so an empty order cannot be confirmed from this
        // state.
        boolean isForeign = false;
        Order order = Order.getOrder();
        if (order != null && order.getClient() != null) {
            isForeign = Order.getOrder().getClient().isForeignAgent();
        }
        totalAmountView.setText(AppUtils.formatPrice(amount, isForeign));
        totalCountView.setText(String.valueOf(count));
        // String.format without a locale uses the device default, so the decimal separator follows
        // the device settings.
        totalWeightView.setText(String.format("%.1f кг.", weight));
        okButton.setEnabled(count > 0);
    }

    /**
     * Слушатель изменения итогов заказа
     */
    private Order.ITotalsChangedListener totalsListener = new Order.ITotalsChangedListener() {
        // Order calls this when its totals change. For new orders the draft is rewritten on every
        // change. Any change also clears dirty, which sends the next save through a fresh discount
        // check. Only the unchecked count, total amount and total weight are shown.
        @Override
        public void onTotalsChanged(short uncheckedCount, float checkedAmount, float uncheckedAmount,
                                    float totalAmount, float totalWeight) {
            if (mode == 21) {
                // обновляем несохраненный заказ
                Order.updateUnsavedOrder(activity);
            }
            dirty = false;
            updateTotals(uncheckedCount, totalAmount, totalWeight);
        }

    };


    /**
     * Проверяет, есть ли в заказе продукция, требующая сертификацию Mercury
     */
    private boolean hasMercuryItems(Order order) {
        // Only applies when the client is not registered (isRegMercury false) and mPrintBill is 1.
        // In that case the first unticked line with getIsMercury 1 makes the result true. Ticked
        // lines are skipped.
        boolean result = false;
        // зарегистрирован ли клиент в системе Mercury
        boolean isMercuryCert = Order.getOrder().getClient().isRegMercury();
        // получаем признак оформления чека
        byte isCheck = Order.getOrder().mPrintBill;
        // проверяем только для незарегистрированного клиента с оформлением чека
        if (!isMercuryCert && isCheck == 1) {
            ArrayList<OrderItem> items = order.getItems();
            for (OrderItem oi : items) {
                // отмеченные позиции не учитываем
                if (oi.isChecked()) continue;
                // нашли продукт с признаком Mercury - дальше не ищем
                if (oi.getIsMercury() == 1) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Проверяет, есть ли в заказе продукция с признаком безналичной оплаты
     */
    private boolean hasNonCashItems(Order order) {
        // Only applies when mPrintBill is 1. In that case the first unticked line reporting
        // isNonCash makes the result true, and ticked lines are skipped.
        boolean result = false;
        // получаем признак оформления чека
        byte isCheck = order.mPrintBill;
        // проверяем только при оформлении чека
        if (isCheck == 1) {
            ArrayList<OrderItem> items = order.getItems();
            for (OrderItem oi : items) {
                // отмеченные позиции не учитываем
                if (oi.isChecked()) continue;
                // нашли безналичную позицию - дальше не ищем
                if (oi.isNonCash()) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Функция для создания диалогового окна (фильтр товаров)
     */
    protected Dialog createExcludeDialog(String[] groupNames) {
        // Ticks are written straight into groupChecked, so they persist between openings until
        // loadGroupNames runs again. Only the positive button starts the auto-order. Dismissing
        // the dialog keeps the ticks but runs nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.cap_exclude_groups));
        builder.setIcon(R.mipmap.main_icon);

        builder.setMultiChoiceItems(groupNames, groupChecked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                groupChecked[i] = b;
            }
        });
        builder.setPositiveButton(getString(R.string.bt_autoOrder), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                applyAutoOrder();
            }
        });
        return builder.create();
    }

    /**
     * Функция для создания диалогового окна (тип автозаказа)
     */
    protected Dialog createAutoOrderTypeDialog() {
        // Stores the chosen index in the shared AppConfig instance, where requestAutoOrder and
        // runAutoOrderTask read it. When exclusion groups exist the user chooses them next;
        // otherwise the auto-order starts at once.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.cap_autoOrder_type));
        builder.setIcon(R.mipmap.main_icon);
        builder.setItems(AppConfig.getInstance(activity).autoOrderItems,
                (dialogInterface, index) -> {

                    AppConfig.getInstance(activity).autoOrderSelectedIndex = (byte) index;

                    if (groupNames != null && groupNames.length > 0) {
                        Dialog dialog = createExcludeDialog(groupNames);
                        dialog.show();
                    } else {
                        applyAutoOrder();
                    }
                });
        return builder.create();
    }

    /**
     * Функция для создания диалогового окна (фильтр товаров)
     */
    protected Dialog createGoodsFilterDialog() {
        // Item positions map to screens. Positions 0, 1, 2, 3 and 5 open the goods tree with that
        // number as the load type, and 4 opens GoodsListFragment2 with STMorNonLiquid 3. Any other
        // position does nothing. Reordering the resource array therefore changes what each entry
        // opens.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.cap_choose_goods));
        builder.setIcon(R.mipmap.main_icon);
        /* Получаем список строк из Array Resource */
        String[] dialogItemsBase = getResources().getStringArray(R.array.goods_filter_list_order);
        /* Преобразуем его в ArrayList */
        ArrayList<String> dialogItemsList = new ArrayList<>(Arrays.asList(dialogItemsBase));
        /* Создаем массив строк на основе ArrayList */
        String[] dialogItems = dialogItemsList.toArray(new String[dialogItemsList.size()]);
        builder.setItems(dialogItems, (dialogInterface, index) -> {
            // The client is read when an item is picked, so the order current at that moment is
            // used.
            Client client = Order.getOrder().getClient();
            switch (index) {
                case 0:
                    openGoodsTree((byte) 0, null, (byte) 0, client);
                    break;
                case 1:
                    openGoodsTree((byte) 1, null, (byte) 0, client);
                    break;
                case 2:
                    client = Order.getOrder().getClient();
                    openGoodsTree((byte) 2, null, (byte) 0, client);
                    break;
                case 3:
                    openGoodsTree((byte) 3, null, (byte) 0, client);
                    break;
                case 4: {
                    // для сертификатов и кк выгружаем ...
                    Bundle bundle = new Bundle();
                    bundle.putByte("STMorNonLiquid", (byte) 3);
                    bundle.putByte("GoodsAdapterViewMode", (byte) 0);
                    bundle.putParcelable("Client", client);

                    ArrayList<GoodsInDocument> goodsArray = buildGoodsDocuments();
                    bundle.putParcelableArrayList(GoodsInDocument.KEY, goodsArray);

                    Fragment goodsFragment = new GoodsListFragment2();
                    // Request code 1 again, so goods picked in this list come back through the
                    // same case 1 of onActivityResult as those from the tree.
                    goodsFragment.setTargetFragment(OrderGoodsFragment.this, 1);
                    goodsFragment.setArguments(bundle);
                    FragmentManager fm = getFragmentManager();
                    fm.beginTransaction()
                            .replace(R.id.contentMain, goodsFragment)
                            .addToBackStack(null)
                            .commit();
                }
                break;
                case 5:
                    openGoodsTree((byte) 5, null, (byte) 0, client);
                    break;
                default:
                    return;
            }
        });

        builder.setCancelable(true);
        return builder.create();
    }


    /**
     * Request code 19 labels the button as a task's due date, and any other code as a monitoring
     * date. date arrives already formatted.
     */
    public void showMonitoringDate(String date) {
        String title = "Дата мониторинга: ";
        if (getTargetRequestCode() == 19) {
            title = "Срок до: ";
        }
        dateButton.setText(title + date);
    }

    @Override
    public void onCreditLoaded(GoodsLimitCheckTask task) {
        // The JSON must hold both the answer-text and the sum fields. The sum has whitespace
        // removed and its comma turned into a dot, so '1 234,50' becomes 1234.5. A sum of zero or
        // less shows only the text; a positive sum shows the text followed by the formatted
        // amount. A null response leaves limitView unchanged, and bad JSON shows the no-data text.
        try {
            String response = null;
            response = task.get();
            if (response != null) {
                try {
                    String resultValue;
                    float sum;
                    JSONObject jsonObject = new JSONObject(response);
                    String questionText = jsonObject.getString("ТекстОтвета");
                    resultValue = jsonObject.getString("СуммаОтвета").replaceAll("\\s", "").replaceAll(",", ".");
                    AppUtils.logInfo("#OGFragment", questionText + " " + resultValue);
                    sum = Float.parseFloat(resultValue);

                    resultValue = sum > 0 ?
                            AppUtils.formatPrice(sum, Order.getOrder().getClient().isForeignAgent()) : "";

                    // добавляем строку
                    resultValue = String.format("%s %s", questionText, resultValue);
                    limitView.setText(resultValue);
                } catch (JSONException e) {
                    AppUtils.logInfo("Error", e.toString());
                    limitView.setText("Нет данных");
                }
            }

        } catch (Exception e) {
            AppUtils.logInfo("#OGFragment", e.getMessage());
        }
    }

    @Override
    public void onTrafficLightLoaded(MinOrderSumTask task) {

        // The response is 'minimum;today;flag'. '1500,5;800;1' shows 1500.5 and 800 and paints the
        // row green, while a flag of 0 paints it red. Empty amount fields count as 0. Fewer than
        // three fields or a non-numeric value lands in the catch, which sets both amounts to zero
        // and leaves the row colour alone. A null response changes nothing.
        String[] moneyArray;
        boolean result;
        boolean isForeign = false;
        String minAmount = "0", sumZakaz = "0";

        final Drawable trafficGreen = ContextCompat.getDrawable(activity, R.drawable.traffic_light_green);
        final Drawable trafficRed = ContextCompat.getDrawable(activity, R.drawable.traffic_light_red);

        try {
            isForeign = Order.getOrder().getClient().isForeignAgent();
            String response = task.get();
            if (response != null) {
                moneyArray = response.split(";");
                minAmount = !moneyArray[0].isEmpty() && !moneyArray[0].equals("") ? moneyArray[0].replace(",", ".") : "0";
                sumZakaz = !moneyArray[1].isEmpty() && !moneyArray[1].equals("") ? moneyArray[1].replace(",", ".") : "0";
                int resultValue = Integer.parseInt(moneyArray[2]);
                result = resultValue != 0;
                minAmountView.setText(AppUtils.formatPrice(Float.parseFloat(minAmount), isForeign));
                todayAmountView.setText(AppUtils.formatPrice(Float.parseFloat(sumZakaz), isForeign));
                if (!result) {
                    setRowBackground(trafficRed);
                } else {
                    setRowBackground(trafficGreen);
                }
            }
        } catch (Exception e) {
            AppUtils.logInfo("#OGFragment", e.getMessage());
            minAmountView.setText(AppUtils.formatPrice(0.0f, isForeign));
            todayAmountView.setText(AppUtils.formatPrice(0.0f, isForeign));
        }

    }

    @Override
    public void onAutoOrderFinished(AutoOrderTask task) {

        // An exception from get leaves both flags false, and the method ends in the toast branch
        // with the task's result text.
        boolean taskResult = false;
        boolean timedOut = false;
        setProgressVisible(false);

        try {

            boolean finished = task.get();
            timedOut = task.isTimedOut();
            taskResult = finished;

        } catch (Exception ignored) {
        }

        // Non-short-circuit OR on two plain booleans, so here it gives the same result as
        // taskResult || timedOut.
        if (taskResult | timedOut) {
            // если order не инициализирован
            Order order = Order.getOrder();
            if (order == null) {
                Order.loadUnsavedOrder(activity);
                order = Order.getOrder();
            }

            // A timeout records wasAutoOrder 2 and success records 1. The task's items still go to
            // addItems either way, and the draft is rewritten.
            order.wasAutoOrder(timedOut ? (byte) 2 : (byte) 1);
            ArrayList<OrderItem> items = task.getItems();
            // если есть товар
            if (items != null) {
                order.addItems(items);
                Order.updateUnsavedOrder(activity);
            } else {
                AppUtils.showToast(activity, "Ошибка при передаче параметров");
            }

        } else {

            AppUtils.showToast(activity, task.getResult());

        }
        // Called on adapter directly rather than through refreshAdapter, so setupAdapter must have
        // created it.
        adapter.notifyDataSetChanged();

    }

    public void showGoodsImage(Goods Goods) {

        // The image address comes from a preference with a built-in default. The Base64 form of
        // the goods code, the raw code as id and an iframe flag are appended to it. No request is
        // made for an empty code, but the dialog still opens. The callback hides the dialog's own
        // progress bar whether or not a bitmap arrived.
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_image);

        ImageView imageView = (ImageView) dialog.findViewById(R.id.imageViewDialog);
        ImageButton close = (ImageButton) dialog.findViewById(R.id.button_close);
        ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progress_bar_dialog);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        String code = Goods.getCode();
        StringBuilder mImageURL = new StringBuilder(AppUtils.getPrefStringOrDefault(activity, R.string.pref_catalog_url,
                "https://catalog.example/get_images.php?secret="));

        if (code.length() > 0) {
            mImageURL.append(String.format("%s&id=%s&is_iframe=1",
                    new String(Base64.encode(code.getBytes(), Base64.NO_WRAP)), code));
            progressBar.setVisibility(View.VISIBLE);

            ImageLoadTask imageTask = new ImageLoadTask();
            imageTask.setCallback(((bitmap, error) -> {
                if (bitmap != null) {
                    if (imageView != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                } else {
                    AppUtils.showToast(activity, "7 " + error);
                }
                progressBar.setVisibility(View.GONE);
            }));
            imageTask.execute(mImageURL.toString());
        }
        dialog.show();
    }


    @Override
    public void onReserveResult(TaskDocumentSender task) {
        // TaskDocumentSender's result arrives here. A failure in get counts as a failed send, and
        // the task's error text is appended to the message. In both cases the caller is notified
        // and the screen closes, with the same extra phone pop at back-stack depth three as in
        // saveMonitoring.
        String resultMessage;
        boolean result = false;
        try {
            result = task.get();
        } catch (Exception ignored) {
        }

        if (result) {
            resultMessage = getString(R.string.mes_reserv_task_success);
        } else {
            resultMessage = getString(R.string.mes_reserv_error) + AppConstants.lineSeparator + task.getErrorText();
        }

        // Выводим результат
        AppUtils.showToast(activity, resultMessage);

        setProgressVisible(false);
        FragmentManager fm = getFragmentManager();
        // Сначала вызываем внутреннюю функцию для вызывающего фрагмента,
        // если она есть. В ней обновляется контекст (перечитываются данные из текущего заказа)
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent());
        // на планшете в центральной части бэк активити не добавлялось
        if (!getResources().getBoolean(R.bool.isTablet) && fm.getBackStackEntryCount() == 3) {
            fm.popBackStack();
        }
        // и возвращаемся на предыдущий фрагмент
        fm.popBackStack();

    }

    @Override
    public void onStockCheckFinished(DiscountTask task) {

        // Starts at -1, so a failure in get is treated as an error and the task's error text is
        // shown.
        byte errorCount = -1;
        String message;
        boolean order_result = true;
        // цены расчитаны
        try {
            errorCount = task.get();
        } catch (Exception ignored) {

        }
        // если нет ошибок
        if (errorCount == 0) {
            // Only an error-free check recalculates, marks the order as checked and rewrites the
            // draft. The stock loop stops at the first line that is not in stock.
            if (Order.getOrder() != null) {
                Order.getOrder().recalcAmount(false);
                Order.getOrder()
                        .wasCheck(true);
                Order.updateUnsavedOrder(activity);
                // пробегаем по всему списку
                for (OrderItem oi : Order.getOrder().getItems()) {
                    if (oi.notInStock()) {
                        order_result = false;
                        // Re-enables the OK button that the OK click disabled, because no save
                        // follows when a line is short (order_result false).
                        okButton.setEnabled(true);
                        break;
                    }
                }
            }
            if (order_result) {
                message = "Цены рассчитаны. Весь товар в наличии";
            } else {
                message = "Цены рассчитаны. Красным цветом обозначены позиции с недостаточным количеством на складе";
            }
            refreshAdapter();
        } else {
            message = task.getError();
        }

        // Выводим результат
        AppUtils.showToast(activity, message);

        // dirty is set after the recalculation and draft update above and before saveOrder, so the
        // next saveOrder writes to the database instead of starting another check. When the task
        // reported an error, order_result stays true, so the save below then depends only on
        // isApplied.
        setProgressVisible(false);
        // устанавливаем флаг, указывающий что характеристики заказа изменены
        dirty = true;
        // попытка записи
        if (order_result && !task.isApplied()) {
            saveOrder();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returned result clears dirty, so the next save recalculates discounts. If the shared
        // order is gone, it is restored before the request code is handled: from the draft in mode
        // 21, or from the database by editOrderNum in mode 22.
        AppUtils.logInfo("#OGFragment", "onActivityResult");
        dirty = false;
        Order order = Order.getOrder();
        if (order == null) {
            if (mode == 21) {
                // получаем несохраненный заказ
                Order.loadUnsavedOrder(activity);
            }
            if (mode == 22) {
                // получаем сохраненный заказ
                loadOrder(editOrderNum);
            }
            order = Order.getOrder();
        }
        switch (requestCode) {

            case 1: // это когда заказан сам товар
                // добавляем в очередь показа, если планшет
                if (getResources().getBoolean(R.bool.isTablet)) {
                    FragmentManager fm = getFragmentManager();
                    Fragment oldFragment = fm.findFragmentByTag("!->GoodsListFragment");
                    // удаляем старый фрагмент из центральной части
                    Fragment merchFragment = fm.findFragmentByTag("#GGMFragment");
                    // закрываем старый фрагмент
                    if (oldFragment != null && oldFragment.isAdded()) {
                        FragmentTransaction ft = fm.beginTransaction().remove(oldFragment);
                        ft.commit();
                    }
                    // закрываем старый фрагмент мерчендайзинга
                    if (merchFragment != null && merchFragment.isAdded()) {
                        FragmentTransaction ft = fm.beginTransaction().remove(merchFragment);
                        ft.commit();
                    }
                }
                if (data != null) {
                    // пришел массив товара, вот его надо добавить в заказ
                    ArrayList<GoodsInDocument> items = data.getParcelableArrayListExtra(GoodsInDocument.KEY);
                    // A missing or empty list clears the order. Otherwise the order is first cut
                    // down to the lines whose codes appear in the returned list, so goods dropped
                    // in the picker disappear. Each returned entry then updates its line or adds a
                    // new one.
                    if (items == null || items.size() <= 0) {
                        if (order != null) {
                            order.clear();
                        }
                    } else {
                        SQLiteDatabase db = ((MyApp) activity.getApplicationContext()).getDatabase();
                        ArrayList<OrderItem> oldOIs = new ArrayList<>();
                        if (order != null) {
                            for (OrderItem oi : order.getItems()) {
                                for (GoodsInDocument pItem : items) {
                                    // Nested loop over lines and returned entries. A line is kept
                                    // once for each matching entry, so a code repeated in the
                                    // returned list keeps that line more than once.
                                    if (oi.getCodeGoods().equals(pItem.getCode())) {
                                        // отбираем нужные позиции...
                                        oldOIs.add(oi);
                                    }
                                }
                            }
                            order.clear();
                            order.addItems(oldOIs);
                        }
                        for (GoodsInDocument parcel : items) {
                            OrderItem item = null;
                            // пробуем найти в заказе
                            if (order != null) {
                                item = order.find(parcel.getCode());
                            }
                            // если в заказ который мы редактируем не найдена позиция товара, то добавляем ее
                            // добавляем товар, который прежде не был в заказе
                            Goods goods = Goods.load(db, parcel.getCode());
                            // A new line copies the Mercury, non-cash, custom and perishable flags
                            // from the goods record. The code must exist in the goods table,
                            // because goods is used directly here and below.
                            if (item == null) {
                                item = new OrderItem(goods);
                                item.setIsMercury(goods.getIsMercury());
                                item.setNonCash(goods.isNonCash());
                                item.setIsCustom(goods.getIsCustom());
                                item.perishable(goods.perishable());
                                if (order != null) {
                                    order.addItem(item); // обновляем ее
                                }
                            }
                            // When the returned quant is larger than the goods record's quant, the
                            // count is rescaled and rounded up. A quant of 6 against 2 with a
                            // count of 3 gives ceil(6 / 2 * 3) = 9.
                            if (parcel.getQuant() > goods.getQuant()) {
                                // пересчитываем количество под квант товара
                                parcel.setCountPosition((int) Math.ceil(parcel.getQuant() / goods.getQuant() * parcel.getCountPosition()));
                            }
                            // устанавливаем признак половинной головы
                            item.mIsHalfHead = parcel.ismIsHalfHead();
                            // устанавливаем мерность товаров
                            if (parcel.getMeashPosition() == 1) {
                                // Measure 1 means the count is in packs, matching how
                                // buildGoodsDocuments encodes it. Any other value is treated as a
                                // plain count.
                                item.inPack(true);
                                item.setCountPack(parcel.getCountPosition());
                            } else {
                                item.setCount(parcel.getCountPosition());
                                item.inPack(false);
                            }
                            // то устанавливаем все переданные параметры
                            item.mIsSpecialPrice = parcel.isSpecPrice();
                            item.mIsHalfHead = parcel.ismIsHalfHead();
                            item.setPrice(parcel.getPrice());
                            item.isSertificateNeed(parcel.isSertificate());
                            item.isQualityDocNeed(parcel.isQualityDoc());
                        }

                    }
                }

                // The draft is rewritten for every case-1 result, including an empty one. In test
                // mode the list is hidden, so the adapter and totals are left alone.
                Order.updateUnsavedOrder(activity);
                if (!AppConfig.isTestMode()) {
                    refreshAdapter();
                    if (order != null) {
                        order.recalcAmount(false);
                        updateTotals(
                                order.getItemsCount(),
                                order.getTotalSumUnchecked(),
                                order.getTotalWeightUnchecked());
                    }

                }

                break;

            case 2:

                // Result from the GoodsInfoFragment opened with ADD_GOODS. The edited line comes
                // back under 'order_item' and replaces its match through updateItem. A result
                // other than RESULT_OK, or a missing extra, changes nothing.
                if (data != null && resultCode == Activity.RESULT_OK) {

                    OrderItem item = data.getParcelableExtra("order_item");

                    if (item != null) {
                        int messageRes;
                        if (order != null) {
                            // заменяем в заказе позицию item
                            order.updateItem(item);
                            order.recalcAmount(false);
                            refreshAdapter();
                            updateTotals(order.getItemsCount(),
                                    order.getTotalSumUnchecked(),
                                    order.getTotalWeightUnchecked());
                            messageRes = R.string.mes_item_edit_success;
                        } else {
                            messageRes = R.string.mes_oi_add_error;
                        }
                        AppUtils.showToast(activity, getString(messageRes));
                    }
                }
                break;

            default:

                break;
        }

    }

    /**
     * Обработчик нажатия на кнопки
     */
    @Override
    public void onClick(View view) {
        int resInt = view.getId();

        switch (resInt) {
            case R.id.og_btOk:
                // The button stays disabled while the action runs. Paths that neither save, send
                // nor close fall through to the re-enable below, while the save, confirm and send
                // paths break and leave it disabled.
                okButton.setEnabled(false);
                // если не режим мерчендайзинга
                if (!AppConfig.isTestMode()) {
                    Order order = Order.getOrder();
                    if (order == null) return;
                    // для иностранного контрагента проверки не выполняем
                    if (order.getClient().isForeignAgent()) {
                        // удаляем отмеченные записи
                        order.deleteChecked(true);

                        // Ticked lines are deleted before saving. If none remain, nothing is saved
                        // and the button stays disabled.
                        if (order.getItems().size() > 0) {
                            saveOrder();
                        }
                        break;
                    } else {
                        // проверка заказа на наличие Mercury или безналичных позиций при оформлении чека
                        AlertDialog alertDialog;
                        // The Mercury check runs before the non-cash check. Each shows a dialog
                        // and then falls through to re-enable OK, so the user presses OK again
                        // after choosing. Removing items from the dialog does not save.
                        if (hasMercuryItems(order)) {
                            alertDialog = new AlertDialog.Builder(activity)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setTitle(R.string.confirmation)
                                    .setMessage(getString(R.string.order_mercury))
                                    .setNegativeButton("Отмена",
                                            (dialog, which) -> dialog.dismiss())
                                    .setPositiveButton("Удалить",
                                            (dialog, which) -> {
                                                Order.getOrder().removeMercuryItems();
                                                refreshAdapter();
                                            })
                                    .create();

                            if (!alertDialog.isShowing()) {
                                alertDialog.show();
                            }
                            // если есть позиции с безналичной оплатой
                        } else if (hasNonCashItems(order)) {
                            alertDialog = new AlertDialog.Builder(activity)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setTitle(R.string.confirmation)
                                    .setMessage(getString(R.string.order_non_cash))
                                    .setNegativeButton("Отмена",
                                            (dialog, which) -> dialog.dismiss())
                                    .setNeutralButton("Сменить тип оплаты",
                                            (dialog, which) -> {
                                                // показываем диалог выбора типа оплаты документа
                                                Order.changeTypeMoney(activity);
                                            })
                                    .setPositiveButton("Удалить",
                                            (dialog, which) -> {
                                                Order.getOrder().removeNonCashItems();
                                                refreshAdapter();
                                            })
                                    .create();
                            if (!alertDialog.isShowing()) {
                                alertDialog.show();
                            }

                        } else {
                            // удаляем их
                            order.deleteChecked(true);

                            if (order.getItems().size() > 0) {
                                saveOrder();
                            }
                            break;
                        }
                    }
                } else {
                    // Request code 19 sends the current task with the entered description through
                    // TaskDocumentSender, and the result arrives in onReserveResult. Any other
                    // code confirms the current monitoring if there is one. An empty description
                    // only shows a toast.
                    if (getTargetRequestCode() != 19) {
                        Monitoring monitoring = Monitoring.getCurrentMonitoring();
                        if (monitoring != null) {
                            confirmMonitoring(monitoring);
                        }
                        break;
                    } else {
                        String taskDescription = descriptionEdit.getText().toString().trim();
                        if (!taskDescription.isEmpty()) {
                            Task task = Task.getCurrentTask();
                            task.description(taskDescription);
                            setProgressVisible(true);
                            new TaskDocumentSender(activity, this, task).execute();
                            break;
                        } else {
                            AppUtils.showToast(activity, getString(R.string.empty_description));
                        }
                    }
                }
                okButton.setEnabled(true);
                break;

            case R.id.og_btCancel:

                // для нового заказа сообщаем вызвавшему фрагменту об отмене
                if (mode == 21) {
                    // In mode 21 the caller receives request code 23 with RESULT_OK. Edits are
                    // cancelled without notifying the caller.
                    getTargetFragment().onActivityResult(23, Activity.RESULT_OK, new Intent());
                }

                // возвращаемся на предыдущий фрагмент
                getFragmentManager().popBackStack();
                break;

            case R.id.og_btAddGoods:

                // The money type and bill flag are only logged here. The order's quality chooses
                // the path: 0 opens the filter dialog, 1 opens GoodsListFragment2 with
                // STMorNonLiquid 127, and other values open nothing.
                Order order = Order.getOrder();
                byte mTypeMoney = order.mTypeMoney;
                AppUtils.logInfo("#OGFragment", "mPrintBill: " + order.mPrintBill + ", mTypeMoney: " + mTypeMoney);

                byte PRODUCT = Order.getOrder() != null ? Order.getOrder().quality() : 0;

                switch (PRODUCT) {
                    case 0:
                        Dialog dialog = createGoodsFilterDialog();
                        dialog.show();
                        break;

                    case 1:
                        Bundle bundle = new Bundle();
                        bundle.putByte("STMorNonLiquid", (byte) 127);
                        bundle.putByte("GoodsAdapterViewMode", (byte) 0);
                        bundle.putParcelable("Client", Order.getOrder().getClient());

                        ArrayList<GoodsInDocument> goodsArray = buildGoodsDocuments();
                        bundle.putParcelableArrayList(GoodsInDocument.KEY, goodsArray);

                        Fragment goodsFragment = new GoodsListFragment2();
                        goodsFragment.setTargetFragment(OrderGoodsFragment.this, 1);
                        goodsFragment.setArguments(bundle);
                        FragmentManager fm = getFragmentManager();
                        fm.beginTransaction()
                                .replace(R.id.contentMain, goodsFragment)
                                .addToBackStack(null)
                                .commit();
                        break;
                }

                break;
            // The picker always starts at today, not at the date shown on the button.
            case R.id.btn_get_date:
                // запускаем выбор даты
                showDatePicker(view, new Date());
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        OrderItem oi;
        try {
            // The long-pressed position is mapped to an order line, and the method returns false
            // when there is no order or no line. Any exception in the actions is logged and shown
            // as a toast, and true is still returned.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            selectedPosition = (short) info.position;
            // вышли из функции
            if (Order.getOrder() == null) return false;

            oi = Order.getOrder().getItem(selectedPosition);
            if (oi == null) return false;

            Fragment fragment;
            FragmentManager fm;
            FragmentTransaction ft;

            switch (item.getItemId()) {
                case R.id.menuOrderGoodsList_edit:
                    // получаем указатель на фрагмент manager
                    fm = getFragmentManager();
                    ft = fm.beginTransaction();
                    fragment = new GoodsInfoFragment();
                    // ADD_GOODS sends the edited line back into case 2 of onActivityResult.
                    fragment.setTargetFragment(OrderGoodsFragment.this, ADD_GOODS);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("order_item", oi);
                    Goods goods = Goods.load(((MyApp) activity.getApplicationContext()).getDatabase(), oi.getCodeGoods());
                    fragment.setArguments(bundle);
                    ft.addToBackStack(null);
                    ft.replace(R.id.contentMain, fragment);
                    ft.commit();
                    break;

                case R.id.menuOrderGoodsList_delete:
                    // кнопка либо исчезнет либо появится
                    if (Order.getOrder() != null) {
                        // When no lines remain, the OK button is disabled so an empty order cannot
                        // be confirmed.
                        Order.getOrder().deleteChecked(false);
                        refreshAdapter();
                        if (Order.getOrder().getItems().size() == 0) {
                            okButton.setEnabled(false);
                        }
                    }
                    break;

                case R.id.menuOrderGoodsList_auto:

                    // Auto-order first asks for confirmation, then shows the type dialog, and
                    // then, when groups exist, the exclusion dialog.
                    Dialog dialog = createClearOrderDialog();
                    dialog.show();
                    break;

                case R.id.menuOrderGoodsList_image:
                    Goods good = Goods.load(((MyApp) activity.getApplication()).getDatabase(), oi.getCodeGoods());
                    showGoodsImage(good);
                    break;

                case R.id.menuOrderGoodsList_info:
                    goods = Goods.load(((MyApp) activity.getApplication()).getDatabase(), oi.getCodeGoods());
                    goods.price(oi.getPrice()); // the line's price, as the goods list gave it for this client
                    fragment = GoodsInfoFragment2.newInstance(goods,
                            Order.getOrder().getClient().isForeignAgent());
                    getFragmentManager().beginTransaction().replace(R.id.contentMain, fragment).addToBackStack(null).commit();
                    break;

                case R.id.menuOrderGoodsList_choose:
                    Node node = null;
                    try {
                        // If loading the goods or its parent node fails, node stays null and the
                        // tree opens with a null node, as the filter dialog does.
                        SQLiteDatabase db = ((MyApp) activity.getApplicationContext()).getDatabase();
                        goods = Goods.load(db, oi.getCodeGoods());
                        node = Node.load(db, goods.getParentCode());
                    } catch (Exception e) {
                        AppUtils.logError("#OGFragment", e.toString());
                    }
                    openGoodsTree((byte) 0, node, (byte) 0, Order.getOrder().getClient());
                    break;

                case R.id.menuOrderGoodsList_askDiscount:
                    // true marks this as a stock display, so onStockCheckFinished refreshes the
                    // list but does not save.
                    requestDiscounts(true);
                    break;

            }
        } catch (
                Exception e) {
            AppUtils.logError("#OGFragment", e.toString());
            AppUtils.showToast(activity, e.toString());
        }

        return true;
    }

    /**
     * EventBus delivers this on the main thread while the fragment is registered. Only the count
     * is known, so amount and weight show zero until the next totals callback, and the OK button
     * follows the count.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCountChanged(IntHolder holder) {

        // Количество позиций
        short itemsCount = (short) holder.getValue();

        // Определеяем итоговые суммы для заказа
        updateTotals(itemsCount, 0f, 0f);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // Each item gets its own listener that calls onContextItemSelected and consumes the click.
        // The choice is then handled by this fragment directly rather than through the activity's
        // dispatch.
        activity.getMenuInflater().inflate(R.menu.order_goods_context_menu, menu);
        MenuItem.OnMenuItemClickListener listener = item -> {
            onContextItemSelected(item);
            return true;
        };
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            menu.getItem(i).setOnMenuItemClickListener(listener);
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes any items already in the menu. Test mode leaves it empty.
        menu.clear();
        // меню не показываем в режиме мерчендайзинга
        if (AppConfig.isTestMode()) {
            return;
        }

        inflater.inflate(R.menu.order_gods, menu);

        // For non-liquid orders, the action that runs requestDiscounts(true) is hidden.
        if (Order.getOrder() != null && Order.getOrder().quality() == Order.QUALITY_NON_LIQUID) {
            // убираем кнопку выборки
            menu.findItem(R.id.action_remainder_and_discounts).setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The host activity must implement ActivityHost, or the cast throws. Everything inside the
        // null check runs once per fragment instance, and later calls return the same view.
        ActivityHost activityHost = (ActivityHost) getActivity();
        activityHost.updateTitle(null);

        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_order_goods, container, false);

            activity = getActivity();
            setHasOptionsMenu(true);

            // activity and handler are set here, and network callbacks, dialogs and tasks all
            // depend on them.
            handler = new android.os.Handler(Looper.getMainLooper());

            // находим TextView
            totalAmountView = (TextView) rootView.findViewById(R.id.og_lbTotalAmount);
            totalCountView = (TextView) rootView.findViewById(R.id.og_lbTotalCount);
            totalWeightView = (TextView) rootView.findViewById(R.id.og_lbTotalWeight);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_order_goods);
            // Находим ListView
            listView = (ListView) rootView.findViewById(android.R.id.list);
            // Регистрируем список для использования в контекстном меню
            registerForContextMenu(listView);

            // Найдем и проинициализируем View
            limitView = (TextView) rootView.findViewById(R.id.og_lbLimit);
            trafficLightView = rootView.findViewById(R.id.view_traffic_light);
            minAmountView = (TextView) rootView.findViewById(R.id.txt_min_amount_order);
            todayAmountView = (TextView) rootView.findViewById(R.id.txt_amount_order_today);
            creditView = (TextView) rootView.findViewById(R.id.og_lbCurCredit);

            // находим кнопи Ок и отмены
            Button cancelButton = (Button) rootView.findViewById(R.id.og_btCancel);
            Button addGoodsButton = (Button) rootView.findViewById(R.id.og_btAddGoods);
            okButton = (Button) rootView.findViewById(R.id.og_btOk);

            // обрабатываем клики
            okButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
            // если это планировщик мерчендайзинга
            if (AppConfig.isTestMode()) {
                // Test mode. Request code 19 takes the client, manager, date and description from
                // the current task, and any other code takes them from the current monitoring,
                // which must exist. The order list is hidden and the merchandising goods tree is
                // shown in its place.
                Monitoring monitoring = Monitoring.getCurrentMonitoring();
                final Task task = Task.getCurrentTask();
                // заполнить спинер менеджеров
                final Client currentClient = getTargetRequestCode() == 19 ?
                        task.getClient() : monitoring.getClient();
                String code = getTargetRequestCode() == 19 ? task.getManagerCode() : monitoring.getCodeManager();

                // dateDue is read as milliseconds, matching onDateChanged, which stores getTime()
                // through dueDate.
                Date currentDate = getTargetRequestCode() == 19 ?
                        new Date(task.dateDue()) : monitoring.getDate();

                int visibility = getTargetRequestCode() == 19 ? View.VISIBLE : View.GONE;

                TextView tvClientName = (TextView) rootView.findViewById(R.id.tvClientName);
                tvClientName.setText(currentClient.mNameFull);
                rootView.findViewById(R.id.textLayoutInputTask).setVisibility(visibility);
                descriptionEdit = (EditText) rootView.findViewById(R.id.etDescriptionTask);

                rootView.findViewById(R.id.contentMainMerch).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.merch_view).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.mtrade_view).setVisibility(View.GONE);
                listView.setVisibility(View.GONE);

                TextView label = (TextView) rootView.findViewById(R.id.txt_label_total);
                label.setText("Выбрано: ");
                rootView.findViewById(R.id.weight_view).setVisibility(View.GONE);
                rootView.findViewById(R.id.amount_view).setVisibility(View.GONE);
                // установим нашу кнопку
                dateButton = (Button) rootView.findViewById(R.id.btn_get_date);
                managerSpinner = (Spinner) rootView.findViewById(R.id.spinner_managers);

                dateButton.setOnClickListener(this);
                addGoodsButton.setVisibility(View.GONE);

                // показываем менеджеров по мерчу
                List<ManagersMerch> managersMerches = ManagersMerch.load(
                        ((MyApp) activity.getApplication()).getDatabase(), currentClient.getCode());

                // заполняем спиннер данными
                ArrayAdapter<ManagersMerch> adapter = new ArrayAdapter<>(activity,
                        android.R.layout.simple_spinner_item, managersMerches);
                adapter.setDropDownViewResource(R.layout.spinner_dropdown_view);
                managerSpinner.setAdapter(adapter);
                managerSpinner.setTag(managersMerches);
                // A known manager code selects its row. Without a code, the first manager is
                // stored in the task or the monitoring, and an empty list is silently ignored.
                if (code != null) {
                    for (int i = 0; i < managersMerches.size(); i++) {
                        ManagersMerch merch = managersMerches.get(i);
                        if (merch.getmCode().equals(code)) {
                            try {
                                managerSpinner.setSelection(i);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } else {
                    try {
                        if (getTargetRequestCode() == 19) {
                            task.setManagerCode(managersMerches.get(0).getmCode());
                        } else {
                            monitoring.setCodeManager(managersMerches.get(0).getmCode());
                        }
                    } catch (Exception ignored) {
                    }
                }

                // Every spinner selection, including the one Android reports after layout or
                // setSelection, writes the chosen manager to the database at once through TaskDao
                // or Monitoring.update.
                managerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        ManagersMerch selected = (ManagersMerch) adapterView.getAdapter().getItem(i);
                        if (getTargetRequestCode() == 19) {
                            task.setManagerCode(selected.getmCode());
                            TaskDao.getInstance(activity)
                                    .update(task);
                        } else {
                            monitoring.setCodeManager(selected.getmCode());
                            monitoring.update(activity);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                SimpleDateFormat sdf = TimeFormatter.ruDateFormat;
                // Shows today's date when none is stored. The merchandising tree opens with load
                // type 2.
                showMonitoringDate(currentDate != null ? sdf.format(currentDate) : sdf.format(new Date()));
                openMerchGoodsTree((byte) 2, null, (byte) 0, currentClient);
            } else {
                rootView.findViewById(R.id.contentMainMerch).setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.mtrade_view).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.merch_view).setVisibility(View.GONE);
                try {

                    // readActions reads the current order's number in edit mode, so the order must
                    // already be in memory. bindClientInfo needs creditView, which was found
                    // above.
                    if (Order.getOrder() == null) {
                        Order.loadUnsavedOrder(activity);
                    }
                    cancelButton.setOnClickListener(this);
                    addGoodsButton.setOnClickListener(this);

                    // получаем аргументы, определяющие режим работы фрагмента
                    readActions();

                    // загружаем информацию о клиенте в текущем заказе
                    bindClientInfo(rootView);

                    // Инициализация адаптера
                    setupAdapter();
                    // инициализация имен групп
                    groupNames = loadGroupNames();

                } catch (Exception e) {
                    // Any setup error is logged and shown, and the remaining steps are skipped,
                    // which can leave the adapter or groupNames unset.
                    AppUtils.logError("#OGFragment", e.toString());
                    AppUtils.showToast(activity, e.toString());
                }
            }
        }
        return rootView;
    }

    /**
     * выбор даты для документа задача
     *
     * @param event - событие
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDateChanged(DateChangedEvent event) {
        // The event's month is zero-based as in Calendar, hence mMonth + 1 in the text: day 5 and
        // month 2 display as '05.03.' followed by the year. HOUR and MINUTE are set to 0, while
        // seconds and milliseconds keep the current values. Request code 19 stores the date as the
        // task's due time in milliseconds; any other code stores it as the monitoring date. Both
        // are written to the database at once.
        int mYear = event.getYear();
        int mMonth = event.getMonth();
        int mDay = event.getDay();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, mYear);
        calendar.set(Calendar.MONTH, mMonth);
        calendar.set(Calendar.DAY_OF_MONTH, mDay);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        showMonitoringDate(String.format(Locale.ENGLISH, "%02d.%02d.%d", mDay, mMonth + 1, mYear));
        if (getTargetRequestCode() == 19) {
            Task task = Task.getCurrentTask();
            task.dueDate(calendar.getTime()
                    .getTime());
            TaskDao.getInstance(activity)
                    .update(task);
        } else {
            Monitoring currentMonitoring = Monitoring.getCurrentMonitoring();
            currentMonitoring.setDate(calendar.getTime());
            currentMonitoring.update(activity);
        }
    }

    @Override
    public void onDestroyView() {
        // Hides the soft keyboard before the view is torn down.
        AppUtils.logInfo("#OGFragment", "onDestroyView");
        AppUtils.hideKeyboard(activity);
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // A tap toggles the line's tick. Ticked lines are skipped by hasMercuryItems and
        // hasNonCashItems and removed by deleteChecked on OK.
        selectedPosition = (short) position;

        if (Order.getOrder() != null) {
            OrderItem oi = Order.getOrder().getItem(position);
            if (oi != null) {

                // установка или снятие отметки
                oi.toggle();

                refreshAdapter();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For auto-order, the type dialog is used when types are configured, the exclusion dialog
        // when groups exist, and otherwise the auto-order runs at once. Without an order nothing
        // happens, but the item is still consumed.
        switch (item.getItemId()) {

            case R.id.action_remainder_and_discounts:
                requestDiscounts(true);
                break;

            case R.id.action_goods_limit:
                checkGoodsLimit();
                break;

            case R.id.action_auto_ticket:
                Dialog dialog;

                if (Order.getOrder() != null) {
                    // если в конфигурации заданы типа автозаказов
                    if (AppConfig.getInstance(activity).autoOrderItems != null
                            && AppConfig.getInstance(activity).autoOrderItems.length > 0) {
                        dialog = createAutoOrderTypeDialog();
                        // если есть группы для исключения
                    } else if (groupNames != null && groupNames.length > 0) {
                        dialog = createExcludeDialog(groupNames);
                    } else {
                        applyAutoOrder();
                        return true;
                    }
                    dialog.show();
                }
                return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        AppUtils.logInfo("#OGFragment", "onPause");
        // Running limit and minimum-sum tasks are cancelled with interrupt, so AsyncTask skips
        // their onPostExecute. EventBus is unregistered here and registered again in onResume,
        // keeping the two calls paired.
        AsyncTask trafficTask = this.trafficTask;
        if (trafficTask == null ? false : trafficTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.trafficTask.cancel(true);
        }
        AsyncTask creditTask = this.creditTask;
        if (creditTask == null ? false : creditTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.creditTask.cancel(true);
        }
        EventBus.getDefault()
                .unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Paired with the unregister in onPause. EventBus throws when the same subscriber is
        // registered twice, so this pairing must be kept.
        EventBus.getDefault()
                .register(this);
        super.onResume();
    }

    @Override
    public void onStart() {
        // Attaches the totals listener to whichever order is current at each start and shows its
        // totals straight away.
        super.onStart();

        Order order = Order.getOrder();
        if (order != null) {
            order.setTotalsChangedListener(totalsListener);
            updateTotals(order.getUncheckedCount(),
                    order.getTotalSumUnchecked(),
                    order.getTotalWeightUnchecked());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Runs each time the view is attached, including returns from the back stack with the
        // cached rootView, so the debt, limit and minimum-sum requests repeat every time.
        checkGoodsLimit();
        checkMinOrderSum();
        loadDebt();
    }

    /**
     * Функция создания диалога для предупреждения очистки заказа
     *
     * @return диалог
     */
    protected Dialog createClearOrderDialog() {
        // Continue opens the auto-order type dialog, and Cancel only closes. This dialog itself
        // changes nothing in the order.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.cap_confirm));
        builder.setIcon(R.mipmap.main_icon);
        builder.setMessage(getString(R.string.mes_clear_order_confirm));
        builder.setPositiveButton(getString(R.string.bt_continue), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Dialog autoOrderDialog = createAutoOrderTypeDialog();
                autoOrderDialog.show();
            }
        });

        builder.setNegativeButton(getString(R.string.bt_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setCancelable(true);

        return builder.create();
    }

}
