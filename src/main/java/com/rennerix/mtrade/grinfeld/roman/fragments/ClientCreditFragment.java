/*
 * Shows one client's outstanding debt documents as a list, with debt and payment totals, and
 * records payments against them in the SQLite "Payment" table. onCreate reads the client and visit
 * id from the arguments. onStart loads the arrear list into an ArrearListAdapter and then fills
 * the total labels. Tapping a row offers full payment, partial payment, a new payment or deletion.
 * Dialogs opened for partial and new payments report back through onActivityResult with request
 * codes 0 and 1. Every successful write ends in updateTotals, which re-runs the sum queries in
 * loadTotals and rewrites the labels.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;
import com.rennerix.mtrade.grinfeld.roman.adapter.ArrearListAdapter;
import com.rennerix.mtrade.grinfeld.roman.components.ArrearDialogs;
import com.rennerix.mtrade.grinfeld.roman.database.DbProp;
import com.rennerix.mtrade.grinfeld.roman.entity.Arrear;
import com.rennerix.mtrade.grinfeld.roman.entity.Client;
import com.rennerix.mtrade.grinfeld.roman.interfaces.ActivityHost;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

public class ClientCreditFragment extends ListFragment {

    /**
     * Captured once in onCreate and used by every later database, config and dialog call, so
     * nothing here works before onCreate has run.
     */
    private Activity activity;
    private Client client = null;
    /**
     * Stays null when the fragment was built with the "client_key" argument; payment rows then get
     * a placeholder string in VisitFK instead of an id.
     */
    private UUID visitId;

    private ArrayList<Arrear> arrears;
    private CreditTotals totals;

    /**
     * The argument keys must match the ones onCreate reads; this path always supplies both the
     * client and the visit id.
     */
    public static ClientCreditFragment newInstance(Client currentClient, UUID currentVisit) {
        final Bundle arguments = new Bundle();
        arguments.putParcelable("extraClient", currentClient);
        arguments.putSerializable("extraVisitID", currentVisit);
        final ClientCreditFragment clientCreditFragment = new ClientCreditFragment();
        clientCreditFragment.setArguments(arguments);
        return clientCreditFragment;
    }

    /**
     * Re-queries every sum through loadTotals instead of adjusting the old values, so the labels
     * match the database after any insert, update or delete. Each label is written only if its
     * view exists in the activity and the data is non-null. The payment label shows both record
     * types added together: 300 from RecType 1 plus 200 from RecType 2 displays 500.
     */
    private void updateTotals(Activity activity) {
        totals = loadTotals(this.activity, client.getCode());

        final TextView totalDocCount = activity.findViewById(R.id.cci_lbTotalDocCount);
        if (totalDocCount != null && arrears != null)
            totalDocCount.setText(String.format("Всего %d док.", arrears.size()));

        final TextView clientCredit = activity.findViewById(R.id.cci_lbClientCredit);
        if (clientCredit != null && totals != null)
            clientCredit.setText(AppUtils.formatPrice(totals.getCredit(), client.isForeignAgent()));

        final TextView payment = activity.findViewById(R.id.cci_lbClientPayment);
        if (payment != null && totals != null)
            payment.setText(AppUtils.formatPrice(totals.getPaymentType2() + totals.getPaymentType1(), client.isForeignAgent()));

        final TextView totalCredit = activity.findViewById(R.id.cci_lbTotalCredit);
        if (totalCredit != null && totals != null)
            totalCredit.setText(AppUtils.formatPrice(totals.getTotalCredit(), client.isForeignAgent()));

        final TextView totalPayment = activity.findViewById(R.id.cci_lbTotalPayment);
        if (totalPayment != null && totals != null)
            totalPayment.setText(AppUtils.formatPrice(totals.getTotalPaid(), client.isForeignAgent()));


    }


    /**
     * Always reloads the arrear list for the current manager and client before rebuilding the
     * adapter. A failure is logged and shown as a toast, and the old adapter is left in place.
     */
    private void loadArrears() {
        try {
            Arrear.loadList(((MyApp) (activity.getApplication())).getDatabase(),
                    AppConfig.getInstance(activity).getManagerCode(), client.getCode());
            refreshList();

        } catch (Exception e) {
            AppUtils.logError("!->ClientCreditActivity", e.getMessage());
            AppUtils.showToast(activity, "Ошибка загрузки долгов");
        }
    }

    /**
     * Создать диалог с вопросом подтверждения удаления платежа долга
     *
     * @param arrear документ долга, по которому удаляется оплата
     */
    protected Dialog createDeleteConfirmDialog(final Arrear arrear) {
        // The dialog's positive button calls deletePayment directly; cancelling or dismissing it
        // changes nothing.
        AlertDialog.Builder ab = new AlertDialog.Builder(activity);
        ab.setTitle("Подтверждение");
        ab.setMessage(String.format("Удалить платеж документа \"%s\" безвозвратно?",
                arrear.getDocNumber()));
        ab.setIcon(R.mipmap.main_icon);
        ab.setPositiveButton(activity.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deletePayment(arrear);
            }
        });

        ab.setCancelable(true);
        return ab.create();
    }


    /**
     * Builds an empty arrear for the client whose number comes from the document counter. For
     * example, counter 7 gives "<б.д.0007>". Request code 1 routes the dialog's result to
     * savePartialPayment with fullPay false, which then advances the counter.
     */
    private void startNewPayment() {
        final String currentDocNumber = String.format(Locale.getDefault(), "<б.д.%04d>", DbProp.getDocNumber());

        Arrear newArrear = new Arrear();
        newArrear.setAgentCode(AppConfig.getInstance(activity).getManagerCode());
        newArrear.setDocNumber(currentDocNumber);
        newArrear.setClient(client.getCode());

        DialogFragment dialogFragment = ArrearDialogs.createDialog(newArrear);

        dialogFragment.setTargetFragment(ClientCreditFragment.this, 1);
        dialogFragment.show(activity.getFragmentManager(), "!->ClientCreditActivity");

    }


    /**
     * Calls loadList only when Arrear.getList() is still null, so an existing list is reused. When
     * the list stays null, no adapter is set and later getListAdapter casts would see null.
     */
    private void refreshList() {
        if (Arrear.getList() == null) try {
            Arrear.loadList(((MyApp) activity.getApplication()).getDatabase(),
                    AppConfig.getInstance(activity).getManagerCode(), client.getCode());
        } catch (Exception e) {
            AppUtils.logError("!->ClientCreditActivity", e.toString());
        }
        arrears = Arrear.getList();

        if (arrears != null) {
            ArrearListAdapter arrearAdapter = new ArrearListAdapter(
                    activity, arrears, client.isForeignAgent());
            setListAdapter(arrearAdapter);
        }
    }



    /**
     * Сохранение оплаты документа
     *
     * @param arrear  документ долга
     * @param fullPay true - оплата существующего документа (RecType 1), false - новая оплата со счетчика (RecType 2)
     */
    protected void savePartialPayment(Arrear arrear, boolean fullPay) {
        // The success flag keeps the totals from refreshing when any database step threw.
        boolean ok = false;
        try {
            SQLiteDatabase db = ((MyApp) activity.getApplication()).getDatabase();

            // Locale.ENGLISH keeps the SQL text and the "%.3f" amount free of locale-specific
            // characters. For example, 12.5 becomes "12.500", not "12,500". The same argument
            // array serves both insert paths, with RecType 1 for fullPay and 2 otherwise.
            String sql = String.format(Locale.ENGLISH,
                    "INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    "Payment", "CodeAgent", "CodeCli", "NumDoc", "DateDoc", "SumDoc", "Amount", "RecType", "VisitFK");
            Object[] sqlArgs = new Object[]{
                    String.valueOf(arrear.getAgentCode()),
                    String.valueOf(arrear.getClient()),
                    String.valueOf(arrear.getDocNumber()),
                    TimeFormatter.formatDate230.format(arrear.getDocDate()),
                    String.valueOf(arrear.getDocSum()),
                    String.format(Locale.ENGLISH, "%.3f", arrear.getDocPayment()),
                    fullPay ? 1 : 2,
                    (visitId == null) ? "'" : visitId.toString()};

            // при fullPay обновляем платеж, если записи нет - вставка записи
            if (fullPay) {
                // Only Amount is overwritten, and rows are matched by agent, document number and
                // formatted date. The date must be formatted exactly as it is on insert, or the
                // update finds nothing and a second row is inserted.
                ContentValues cv = new ContentValues();
                cv.put("Amount", arrear.getDocPayment());
                int rowsUpdated = db.update("Payment", cv,
                        String.format(Locale.ENGLISH, "%s = ? AND %s = ? AND %s = ?",
                                "CodeAgent",
                                "NumDoc",
                                "DateDoc"
                        ),
                        new String[]{
                                String.valueOf(arrear.getAgentCode()),
                                String.valueOf(arrear.getDocNumber()),
                                String.valueOf(TimeFormatter.formatDate230.format(arrear.getDocDate()))
                        });
                if (rowsUpdated == 0)
                    db.execSQL(sql, sqlArgs);
            } else {
                // новая оплата
                db.execSQL(sql, sqlArgs);
            }
            // если была вставка, увеличиваем счетчик документа
            if (!fullPay) {
                // The counter is advanced and saved only after a RecType 2 insert succeeded. If
                // the insert throws, the same number is offered again next time.
                DbProp.incrementDocNumber();
                DbProp.save(db);
            }
            ok = true;
        } catch (Exception e) {
            AppUtils.logError("!->partialPayError", e.getMessage());
            AppUtils.showToast(activity, "Ошибка оплаты документа");
        }

        if (ok)
            updateTotals(activity);
    }

    /**
     * Удаление платежа долга
     *
     * @param arrear документ долга, по которому удаляется оплата
     */
    protected void deletePayment(Arrear arrear) {
        boolean ok = false;
        try {
            SQLiteDatabase db = ((MyApp) activity.getApplication()).getDatabase();
            // Matches agent, client and document number as bound arguments. The amount is written
            // into the WHERE text as a number, so a row is deleted only when its stored Amount
            // compares equal to the arrear's current payment.
            int rowsDeleted = db.delete("Payment",
                    String.format(Locale.ENGLISH, "%s = ? AND %s = ? AND %s = ? AND %s = %s",
                            "CodeAgent",
                            "CodeCli",
                            "NumDoc",
                            "Amount", arrear.getDocPayment()
                    ),
                    new String[]{
                            String.valueOf(arrear.getAgentCode()),
                            String.valueOf(arrear.getClient()),
                            String.valueOf(arrear.getDocNumber())
                    });
            // The deleted-row count is only logged. The list item is removed once the call returns
            // without an exception, even when the count is 0.
            AppUtils.logInfo("!->ClientCreditActivity", String.format("successfull deleted %d rows", rowsDeleted));
            ok = true;
        } catch (Exception e) {
            AppUtils.showToast(activity, "Ошибка удаления оплаты: " + e.getMessage());
            AppUtils.logError("!->PaymentDeleteError", e.getMessage());
        }
        if (ok) {
            // Removes the arrear object itself from the adapter, so the list shrinks without a
            // reload from the database.
            ArrearListAdapter adapter = (ArrearListAdapter) getListAdapter();
            adapter.remove(arrear);
            adapter.notifyDataSetChanged();
            updateTotals(activity);
        }
    }

    /**
     * Выполнение полной оплаты документа по кнопке
     *
     * @param arrear документ долга
     */
    protected void fullPayment(Arrear arrear) {
        // Looks for any Payment row with this document number. If none exists, it inserts one with
        // RecType 1 and Amount equal to the full outstanding credit. Otherwise it rewrites the
        // date, sum, amount and visit of every row with that number.
        boolean ok = false;
        try {
            SQLiteDatabase db = ((MyApp) activity.getApplication()).getDatabase();
            // выполняем запрос на существование записи для данного документа

            Cursor cursor = db.rawQuery("SELECT * FROM Payment WHERE NumDoc = ?;",
                    new String[]{String.valueOf(arrear.getDocNumber())});
            String sql;
            Object[] sqlArgs;
            if (cursor.getCount() == 0) {
                sql = String.format(Locale.ENGLISH,
                        "INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?, 1, ?)",
                        "Payment", "CodeAgent", "CodeCli", "NumDoc", "DateDoc", "SumDoc", "Amount", "RecType", "VisitFK"
                );
                sqlArgs = new Object[]{
                        String.valueOf(arrear.getAgentCode()),
                        String.valueOf(arrear.getClient()),
                        String.valueOf(arrear.getDocNumber()),
                        TimeFormatter.formatDate230.format(arrear.getDocDate()),
                        String.valueOf(arrear.getDocSum()),
                        arrear.getDocCredit(),
                        (visitId == null) ? "'" : visitId.toString()
                };
            } else { // запись уже существует
                // обновляем данные записи
                sql = String.format(Locale.ENGLISH,
                        "UPDATE %s SET %s = ?, %s = ?, %s = ?, %s = ? WHERE %s = ?",
                        "Payment", "DateDoc", "SumDoc", "Amount", "VisitFK", "NumDoc");
                sqlArgs = new Object[]{
                        TimeFormatter.formatDate230.format(arrear.getDocDate()),
                        String.valueOf(arrear.getDocSum()),
                        String.valueOf(arrear.getDocCredit()),
                        (visitId == null) ? "'" : visitId.toString(),
                        String.valueOf(arrear.getDocNumber())
                };

            }
            // The cursor is only needed for its row count, so it is closed before the write runs.
            cursor.close();

            db.execSQL(sql, sqlArgs);
            ok = true;
        } catch (Exception e) {
            AppUtils.logError("!->FullPayError", e.getMessage());
            AppUtils.showToast(activity, "Ошибка оплаты документа");
        }
        if (ok) {
            // Mirrors the write in memory so the row shows as paid without reloading the list from
            // the database.
            arrear.setDocPayment(arrear.getDocCredit()); // устанавливаем оплату
            ((ArrearListAdapter) getListAdapter()).notifyDataSetChanged();
            updateTotals(activity);
        }
    }

    /**
     * Считает долг клиента, общий долг, кумулятивные платежи
     *
     * @return суммы долгов и платежей
     */
    public CreditTotals loadTotals(Activity activity, String clientCode) {
        // Every sum starts at 0 and keeps that value if its query returns no row or an earlier
        // query threw. A failure partway therefore yields a partly filled result plus a toast.
        CreditTotals result = new CreditTotals();
        Cursor c = null;
        try {
            SQLiteDatabase db = ((MyApp) activity.getApplication()).getDatabase();

            // Debt of this client for the current manager, taken from ClientCreditInfo.CreditDoc.
            String sql = String.format(Locale.ENGLISH,
                    "SELECT Sum( %s.%s ) as CreditSum FROM %s "
                            + "WHERE %s.%s=? AND %s.%s = ? ", "ClientCreditInfo", "CreditDoc",
                    "ClientCreditInfo", "ClientCreditInfo", "CodeAgent",
                    "ClientCreditInfo", "CodeCli");

            // The manager code comes from the fragment's own activity field, while the database
            // comes from the activity parameter.
            c = db.rawQuery(sql, new String[]{
                    String.valueOf(AppConfig.getInstance(this.activity).getManagerCode()),
                    String.valueOf(clientCode)});

            if (c.moveToFirst()) {
                result.setCredit(c.getFloat(0));
            }
            c.close();

            // RecType 2 rows are those written by savePartialPayment with fullPay false; their sum
            // goes into paymentType1.
            sql = String.format(Locale.ENGLISH,
                    "SELECT Sum( %s ) as PaySum FROM %s "
                            + "WHERE %s=? AND %s=? AND RecType = 2", "Amount", "Payment",
                    "CodeAgent", "CodeCli");

            c = db.rawQuery(sql, new String[]{
                    String.valueOf(AppConfig.getInstance(this.activity).getManagerCode()),
                    String.valueOf(clientCode)});

            if (c.moveToFirst()) {
                result.setPaymentType1(c.getFloat(0));
            }
            c.close();

            // RecType 1 rows come from fullPayment and from updates of existing documents; their
            // sum goes into paymentType2.
            sql = String.format(Locale.ENGLISH,
                    "SELECT Sum( %s ) as PaySum FROM %s "
                            + "WHERE %s=? AND %s=? AND RecType = 1", "Amount", "Payment",
                    "CodeAgent", "CodeCli");

            c = db.rawQuery(sql, new String[]{
                    String.valueOf(AppConfig.getInstance(this.activity).getManagerCode()),
                    String.valueOf(clientCode)});

            if (c.moveToFirst()) {
                result.setPaymentType2(c.getFloat(0));
            }
            c.close();

            // Total debt over all clients of this manager, with no client filter.
            sql = String.format(Locale.ENGLISH, "SELECT Sum( %s ) as CreditSum FROM %s "
                    + "WHERE %s = ?", "CreditDoc", "ClientCreditInfo", "CodeAgent");

            c = db.rawQuery(sql, new String[]{
                    String.valueOf(AppConfig.getInstance(this.activity).getManagerCode())});

            if (c.moveToFirst()) {
                result.setTotalCredit(c.getFloat(0));
            }
            c.close();

            // Every payment of this manager regardless of client or RecType; this is the only
            // cursor left open for the finally block to close.
            sql = String.format(Locale.ENGLISH,
                    "SELECT Sum( %s ) as CreditSum FROM %s " + "WHERE %s = ?", "Amount",
                    "Payment", "CodeAgent");

            c = db.rawQuery(sql, new String[]{
                    String.valueOf(AppConfig.getInstance(this.activity).getManagerCode())});

            if (c.moveToFirst()) {
                result.setTotalPaid(c.getFloat(0));
            }

        } catch (Exception e) {
            AppUtils.logError("!->ClientCreditActivity", e.getMessage());
            AppUtils.showToast(activity, "Ошибка загрузки долгов");
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    /**
     * Вывод текущего диалога оплаты
     *
     * @param arrear документ долга
     */
    private void showPaymentDialog(Arrear arrear) {
        // Edits an existing arrear; request code 0 sends the result to savePartialPayment with
        // fullPay true.
        DialogFragment df = ArrearDialogs.createDialog(arrear);

        df.setTargetFragment(ClientCreditFragment.this, 0);
        df.show(activity.getFragmentManager(), "!->ClientCreditActivity");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The edited arrear comes back as a Parcelable extra under ArrearDialogs.EXTRA_ARREAR, and
        // both known request codes use it. Any other code is ignored.
        Arrear arrear = intent.getParcelableExtra(ArrearDialogs.EXTRA_ARREAR);

        switch (requestCode) {
            case 0:
                // частичная оплата
                savePartialPayment(arrear, true);
                break;

            case 1:
                // новая оплата (со счетчика)
                savePartialPayment(arrear, false);
                break;

            default:
                break;
        }

    }

    /**
     * Holds the five sums read by loadTotals and shown by updateTotals.
     */
    private class CreditTotals implements Parcelable {

        private float credit = 0;            // долг клиента
        private float paymentType2 = 0;        // платежи клиента с RecType = 1
        private float paymentType1 = 0;     // платежи клиента с RecType = 2
        private float totalCredit = 0;        // общий долг по всем клиентам
        private float totalPaid = 0;        // все платежи по всем клиентам

        public float getCredit() {
            return credit;
        }

        public float getPaymentType2() {
            return paymentType2;
        }

        public float getPaymentType1() {
            return paymentType1;
        }

        public float getTotalCredit() {
            return totalCredit;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public float getTotalPaid() {
            return totalPaid;
        }

        public void setCredit(float credit) {
            this.credit = credit;
        }

        public void setPaymentType2(float paymentType2) {
            this.paymentType2 = paymentType2;
        }

        public void setPaymentType1(float paymentType1) {
            this.paymentType1 = paymentType1;
        }

        public void setTotalCredit(float totalCredit) {
            this.totalCredit = totalCredit;
        }

        public void setTotalPaid(float totalPaid) {
            this.totalPaid = totalPaid;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // The float order written here is the order any reader of the parcel must use.
            parcel.writeFloat(credit);
            parcel.writeFloat(paymentType2);
            parcel.writeFloat(paymentType1);
            parcel.writeFloat(totalCredit);
            parcel.writeFloat(totalPaid);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Analytics screen tracking is skipped when the fragment is not yet attached.
        activity = getActivity();

        if (activity != null)  FirebaseAnalytics.getInstance(activity).setCurrentScreen(getActivity(), "Оплаты", null);
        setHasOptionsMenu(true);

        // Supports two argument sets. One, from newInstance, carries the client under
        // "extraClient" and a visit id. The other carries only "client_key", and then visitId
        // stays null.
        if (getArguments().getParcelable("extraClient") != null) {
            client = getArguments().getParcelable("extraClient");
            visitId = (UUID) getArguments().getSerializable("extraVisitID");
        } else {
            client = getArguments().getParcelable("client_key");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the host's menu items so no actions are shown while this screen is open.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((ActivityHost) getActivity()).updateTitle(null);

        View view = inflater.inflate(R.layout.fragment_credit_client_info, container, false);
        // клиент
        final TextView TVname = view.findViewById(R.id.cci_lbName);

        final TextView TVaddress = view.findViewById(R.id.cci_lbAddress);
        // Needs client to be set in onCreate; the name and address are filled once per view
        // creation.
        TVaddress.setText(client.mPostAddress);
        TVname.setText(client.mNameFull);
        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ArrearListAdapter adapter = (ArrearListAdapter) getListAdapter();
        final Arrear arrear = adapter.getItem(position);

        AlertDialog.Builder ab = new AlertDialog.Builder(activity);
        ab.setIcon(R.mipmap.main_icon);
        ab.setTitle(getString(R.string.cap_choose_action));

        // The positions in R.array.pay_doc_actions must stay in the order of the cases below: 0
        // full, 1 partial, 2 new, 3 delete.
        String[] menuItems = getResources().getStringArray(R.array.pay_doc_actions);
        ArrayAdapter<String> dialogAdapter = new ArrayAdapter<String>(activity,
                android.R.layout.select_dialog_item, menuItems);

        ab.setAdapter(dialogAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // полная оплата
                    case 0:
                        fullPayment(arrear);
                        break;
                    // частичная оплата
                    case 1:
                        showPaymentDialog(arrear);
                        break;
                    // начать новую оплату (со счетчика)
                    case 2:
                        startNewPayment();
                        break;
                    // удалить платеж
                    case 3:
                        createDeleteConfirmDialog(arrear).show();

                    default:
                        break;
                }
            }
        });
        ab.setCancelable(true);
        ab.create().show();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs each time the fragment starts, so the list and the totals reflect database changes
        // made while it was stopped.
        loadArrears();
        updateTotals(activity);
    }
}
