/*
 * Shows one page of a paged journal built from the local SQLite database. Depending on the
 * "position" argument and test mode, the page is a list of visits, orders, returns or payments
 * with a totals footer, or a grid of photo files. The static currentMode is set by
 * pageChangeListener. Both the floating buttons and list taps dispatch on it, opening
 * VisitTabsFragment editors, toggling delete marks or starting send tasks whose callbacks reload
 * the list. Visits are queued on a VisitReserver thread, which posts message 0 back to
 * messageHandler; the list reloads only once no reservations remain pending.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppConstants;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.CamActivity;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;
import com.rennerix.mtrade.grinfeld.roman.adapter.GalleryAdapter;
import com.rennerix.mtrade.grinfeld.roman.adapter.JournalAdapter;
import com.rennerix.mtrade.grinfeld.roman.background.OrderSendTask;
import com.rennerix.mtrade.grinfeld.roman.background.ReturnSendTask;
import com.rennerix.mtrade.grinfeld.roman.background.ReserveMonitoringTask;
import com.rennerix.mtrade.grinfeld.roman.background.VisitReserver;
import com.rennerix.mtrade.grinfeld.roman.listeners.PromotionListener;
import com.rennerix.mtrade.grinfeld.roman.listeners.ReserveListener;
import com.rennerix.mtrade.grinfeld.roman.entity.Document;
import com.rennerix.mtrade.grinfeld.roman.entity.Firm;
import com.rennerix.mtrade.grinfeld.roman.entity.Order;
import com.rennerix.mtrade.grinfeld.roman.entity.PaybackPhoto;
import com.rennerix.mtrade.grinfeld.roman.entity.Payment;
import com.rennerix.mtrade.grinfeld.roman.entity.PaymentTable;
import com.rennerix.mtrade.grinfeld.roman.entity.Returns;
import com.rennerix.mtrade.grinfeld.roman.entity.Visit;
import com.rennerix.mtrade.grinfeld.roman.entity.request.PaymentRequest;
import com.rennerix.mtrade.grinfeld.roman.net.ServerApi;
import com.rennerix.mtrade.grinfeld.roman.net.FtpConfig;
import com.rennerix.mtrade.grinfeld.roman.database.PaybackPhotoDao;
import com.rennerix.mtrade.grinfeld.roman.services.AddPhotoIntentService;
import com.rennerix.mtrade.grinfeld.roman.services.ProgressPhotoIntentService;
import com.rennerix.mtrade.grinfeld.roman.services.UploadFileIntentService;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the task and promotion listener interfaces alongside the view listeners, so
 * OrderSendTask, ReturnSendTask and ReserveMonitoringTask call back into the same instance that
 * started them and can reload its list and hide its progress bar.
 */
public class JournalFragment
        extends Fragment
        implements PromotionListener,
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        ReserveListener {
  /**
   * Static and so shared by every page instance; set only by onPageSelected. onClick forces mode 0
   * while it is still false, so the main button opens a visit until a page has actually been
   * selected.
   */
  public static boolean pageSelected;
  public static boolean visitMenuEnabled;
  /**
   * Static listener shared by all instances: it writes the static currentMode that onClick and
   * onItemClick read, and swaps the shared floating buttons. onResume calls it directly to resync
   * the buttons after returning to the screen.
   */
  public static ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
      // The selected page index becomes the mode used by every later button press and list tap,
      // regardless of which instance handles them.
      JournalFragment.currentMode = position;
      AppUtils.logInfo("#JournalFragment", "onPageSelected: " + String.valueOf(position));
      pageSelected = true;
      if (JournalFragment.mainFab != null) {
        // The photo page is index 3 in test mode and 4 otherwise, matching photoPosition in
        // onCreateView; only there does the main button show the send icon and the secondary
        // camera button become visible.
        if (position == (AppConfig.isTestMode() ? 3 : 4)) {
          JournalFragment.mainFab.setImageResource(android.R.drawable.ic_menu_send);
          JournalFragment.secondaryFab.setVisibility(View.VISIBLE);
        } else {
          JournalFragment.mainFab.setImageResource(R.mipmap.add_new_white);
          JournalFragment.secondaryFab.setVisibility(View.GONE);
        }
      }
    }
  };
  /**
   * Page index currently selected: 0 visits, 1 orders, 2 payments in test mode or returns
   * otherwise, 3 the photo page in test mode or payments otherwise, 4 the photo page outside test
   * mode.
   */
  static int currentMode;
  /**
   * Single-bit page flags with values 1 and 2.
   */
  public static byte PAGE_ORDERS = 0b0000_0001;
  public static byte PAGE_RETURNS = 0b0000_0010;
  /**
   * Both buttons live in the activity layout, are looked up in onCreateView and are held
   * statically so the static page listener can change them.
   */
  private static FloatingActionButton mainFab;
  private static FloatingActionButton secondaryFab;
  /**
   * Backing list of the gallery adapter; it is replaced whenever a receiver refreshes the gallery,
   * and long-click deletion removes entries from it by adapter index.
   */
  private ArrayList<String> photoPaths = new ArrayList<>();
  /**
   * Bound to the looper of the thread that constructs the fragment. Message 0 is sent by the
   * reserver listener after each visit reservation. The handler hides the progress bar and reloads
   * only when the reserver reports fewer than one pending task. Otherwise it returns false,
   * leaving the message unhandled.
   */
  Handler messageHandler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message message) {
      if (message.what == 0) {
        if (visitThread != null) {
          int pendingTasks = visitThread.pendingCount();
          if (pendingTasks < 1) {
            showProgress(false);
            loadDocuments(currentMode);
            return true;
          }
        }
      }
      return false;
    }
  });
  /**
   * Doubles as an "already registered" flag for registerReceivers and is the only receiver that
   * onDestroy unregisters.
   */
  private BroadcastReceiver photoReceiver;
  /**
   * Replaced by startVisitThread only when absent or idle; loadVisitDetails assumes it has already
   * been created.
   */
  private VisitReserver<Visit> visitThread;
  private JournalAdapter documentAdapter;
  /**
   * Current page contents, replaced by every loadDocuments call and read by buildPaymentRows and
   * createPaymentMenu as well as the adapter.
   */
  private ArrayList<Document> documents;
  private ListView listView;
  private ProgressBar progressBar;
  /**
   * Fixed page index from the fragment arguments, unlike the static currentMode; it picks the
   * layout and is what the back-stack listener reloads.
   */
  private int position;
  TextView leftText;
  TextView centerText;
  TextView rightText;
  ImageView weightIcon;
  private Context context;
  private TableLayout paymentTable;
  private LinearLayout tableContainer;
  private ProgressBar photoProgressBar;
  private RecyclerView photoRecycler;
  private GalleryAdapter photoAdapter;
  /**
   * Chosen in onCreateView: the activity's manager on Android O and above, the fragment's own
   * otherwise.
   */
  private FragmentManager fragmentManager;
  /**
   * Main-looper handler used to bring OkHttp callbacks, which arrive on a background thread, back
   * to the UI before touching views or showing toasts.
   */
  private Handler mainHandler;

  /**
   * If a backed-up unsaved order exists, the user is asked to restore or discard it first;
   * otherwise a fresh order is created for the current manager and the editor opens.
   */
  private void createOrder() {
    if (Order.isUnsavedOrderExists(getActivity())) {
      createUnsavedOrderDialog(getActivity()).show();
    } else {
      Order.newOrder(AppConfig.getInstance(getActivity()).getManagerCode());
      openOrderScreen();
    }
  }

  /**
   * Turns a stored order into a new draft. The number is set to the unconfirmed value, and the
   * reserve, auto-order, check and firm fields are cleared. The current manager becomes the agent.
   * The order is then made current and the editor opens with request code 10, the same as for a
   * new order. If loading returns null, the editor still opens without setOrder being called.
   */
  private void editOrder(Document doc) {
    try {
      SQLiteDatabase db = ((MyApp) getActivity().getApplication()).getDatabase();
      Order order = Order.load(db, doc.getID());
      if (order != null) {
        order.setNumOrder(Order.UNCONFIRMED_ORDER_NUMBER);
        order.mReserved = false;
        order.wasAutoOrder((byte) 0);
        order.wasCheck(false);
        order.firmFK((short) 0);
        order.mCodeAgent = AppConfig.getInstance(getActivity()).getManagerCode();
        Order.setOrder(order);
      }
      // This uses the activity's fragment manager at every API level, unlike the fragmentManager
      // field.
      FragmentManager fragmentManager = getActivity().getFragmentManager();
      Fragment fragment = new VisitTabsFragment();
      // The request code reaches the parent fragment on Android O and above and this fragment
      // below O; every editor launch in this class repeats this split.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        fragment.setTargetFragment(getParentFragment(), 10);
      } else {
        fragment.setTargetFragment(this, 10);
      }
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      fragmentTransaction.addToBackStack(null);
      fragmentTransaction.replace(R.id.contentMain, fragment).commit();
    } catch (Exception e) {
      AppUtils.logError("#JournalFragment", e.toString());
      AppUtils.showToast(context, e.toString());
    }
  }

  /**
   * Turns a stored return into a new draft. A fresh random UUID makes it a distinct document. The
   * sent flag, firm and photo flag are cleared, and the current manager becomes the agent. The
   * editor opens with request code 11, matching createReturn.
   */
  private void editReturn(Document doc) {
    try {
      SQLiteDatabase db = ((MyApp) getActivity().getApplication()).getDatabase();
      Returns ret = Returns.load(db, doc.getID());
      if (ret != null) {
        ret.setNumReturn(Returns.UNCONFIRMED_RETURN_NUMBER);
        ret.setUuidDoc(UUID.randomUUID());
        ret.wasSended(false);
        ret.firmFK((short) 0);
        ret.setPhotoIsExist((byte) 0);
        ret.setCodeAgent(AppConfig.getInstance(getActivity()).getManagerCode());
        Returns.setReturn(ret);
      }
      FragmentManager fragmentManager = getActivity().getFragmentManager();
      Fragment fragment = new VisitTabsFragment();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        fragment.setTargetFragment(getParentFragment(), 11);
      } else {
        fragment.setTargetFragment(this, 11);
      }
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      fragmentTransaction.addToBackStack(null);
      fragmentTransaction.replace(R.id.contentMain, fragment).commit();
    } catch (Exception e) {
      AppUtils.logError("#JournalFragment", e.toString());
      AppUtils.showToast(context, e.toString());
    }
  }

  /**
   * Creates a new reserver only when none exists or the existing one has no pending work, so
   * visits queued earlier are never dropped by replacing the thread mid-run.
   */
  private void startVisitThread() {
    if (visitThread != null && visitThread.pendingCount() > 0) {
      return;
    }
    this.visitThread = new VisitReserver<>(AppConfig.getInstance(getActivity()).getManagerCode(), this.messageHandler,
            FtpConfig.fromPreferences(getActivity()));
    // Status 1 updates the visit state to 1 with the returned message. Every callback, whatever
    // its status, posts message 0, so messageHandler can check whether the queue has drained.
    this.visitThread.setListener((thread, status, message) -> {
      AppUtils.logInfo("#JournalFragment", "reserve visit");
      if (status == 1) {
        thread.updateState(context, (byte) 1, message, true);
      }
      if (this.messageHandler != null) {
        this.messageHandler.sendEmptyMessage(0);
      }
    });
    this.visitThread.getLooper();
    this.visitThread.start();

    AppUtils.logInfo("#JournalFragment", "Background thread started");
  }

  /**
   * Выставляет отметку удаления документов
   */
  private void toggleDeleteMark(Document doc) {
    try {
      SQLiteDatabase db = ((MyApp) getActivity().getApplication()).getDatabase();

      boolean success = false;
      switch (currentMode) {
        case 1:
          success = Order.changeDeleteMark(db, doc.getID());
          break;
        case 2:
          success = Returns.changeDeleteMark(db, doc.getID());
          break;
      }
      // Only the in-memory document is updated here and the adapter is notified; the list is not
      // reloaded from the database.
      if (success) {
        String msg = "";
        // NORMAL and RESERVED both become DELETED. DELETED goes back to RESERVED when the
        // right-hand field reads "Резерв", ignoring case, and to NORMAL otherwise.
        if (doc.isHighLight == Document.NORMAL || doc.isHighLight == Document.RESERVED) {
          doc.isHighLight = Document.DELETED;
          msg = getString(R.string.mes_mark_del);
        } else if (doc.isHighLight == Document.DELETED) {
          if (doc.getFieldRight().equalsIgnoreCase("Резерв")) {
            doc.isHighLight = Document.RESERVED;
          } else {
            doc.isHighLight = Document.NORMAL;
          }
          msg = getString(R.string.mes_mark_undel);
        }
        AppUtils.showToast(context, msg);
        refreshAdapter();
      }

    } catch (Exception e) {
      AppUtils.logError("#JournalFragment", e.toString());
    }
  }

  /**
   * Deletes the Payment row whose _id matches the document. The deletion counts as successful
   * whenever no exception is thrown, even if zero rows matched; only then is the list reloaded.
   */
  private void deletePayment(Document doc) {
    boolean deleted = false;
    int deletedNum;
    try {
      SQLiteDatabase db = ((MyApp) getActivity().getApplication()).getDatabase();
      deletedNum = db.delete("Payment", String.format(Locale.ENGLISH, "%s = %d", "_id", doc.getID()), null);
      AppUtils.logInfo("#JournalFragment", String.format("success full deleted %d rows", deletedNum));
      deleted = true;
    } catch (Exception e) {
      AppUtils.logError("#JournalFragment", e.toString());
    }
    String msg;
    if (deleted) {
      msg = getString(R.string.mes_pay_del_success);
      // Обновляем список
      loadDocuments(currentMode);
    } else {
      msg = getString(R.string.mes_delete_doc_error);
    }
    AppUtils.showToast(context, msg);
  }

  /**
   * Открывает документ (заказ или возврат) на просмотр
   */
  private void openDocument(Document doc, int resultCode) {
    try {
      SQLiteDatabase db = ((MyApp) getActivity().getApplication()).getDatabase();
      FragmentTransaction fragTrans;
      Fragment fragment;
      switch (resultCode) {
        case 15:
          Order order = Order.load(db, doc.getID());
          if (order != null) {
            order.mCodeAgent = AppConfig.getInstance(getActivity()).getManagerCode();
            Order.setOrder(order);

            fragment = new VisitTabsFragment();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              fragment.setTargetFragment(getParentFragment(), resultCode);
            } else {
              fragment.setTargetFragment(this, resultCode);
            }
            // Uses the fragmentManager field, so onCreateView must have run first.
            fragTrans = fragmentManager.beginTransaction().addToBackStack(null);
            fragTrans.replace(R.id.contentMain, fragment).commit();
          } else
            AppUtils.showToast(context, getString(R.string.err_load_order));
          break;
        case 16:
          Returns ret = Returns.load(db, doc.getID());
          if (ret != null) {
            ret.setCodeAgent(AppConfig.getInstance(getActivity()).getManagerCode());
            Returns.setReturn(ret);

            fragment = new VisitTabsFragment();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              fragment.setTargetFragment(getParentFragment(), resultCode);
            } else {
              fragment.setTargetFragment(this, resultCode);
            }
            fragTrans = fragmentManager.beginTransaction().addToBackStack(null);
            fragTrans.replace(R.id.contentMain, fragment).commit();
          } else
            AppUtils.showToast(context, getString(R.string.err_load_return));
          break;
      }
    } catch (Exception e) {
      AppUtils.logError("#JournalFragment", e.toString());
    }
  }

  /**
   * Подводим Итоги по выведенным документам
   */
  private void fillSummary(SQLiteDatabase db, AppConstants.ActionType aType) {
    if (leftText == null || centerText == null || rightText == null) {
      return;
    }
    Cursor sumCursor = null;
    switch (aType) {
      case Visit: {
        weightIcon.setVisibility(View.INVISIBLE);
        centerText.setVisibility(View.VISIBLE);
        // Visits: count of ids, summed SKU count and summed order sum, shown as documents, "SKU:"
        // and currency.
        sumCursor = db.rawQuery(
                String.format(
                        "SELECT Count(%s), SUM(%s), SUM(%s) FROM %s",
                        "_id", "OrderSKU", "OrderSum", "Visit"), null);
        if (sumCursor.moveToFirst()) {
          leftText.setText(String.valueOf(sumCursor.getInt(0)) + " док.");
          centerText.setText(String.format("SKU: %d ", sumCursor.getInt(1)));
          rightText.setText(AppUtils.formatCurrency(sumCursor.getFloat(2)));
        }
        break;
      }
      case Order: {
        if (Order.isUnsavedOrderExists(getActivity())) {
        }
        weightIcon.setVisibility(View.VISIBLE);
        centerText.setVisibility(View.VISIBLE);

        // Orders with NumOrder 999 are excluded from the count and both sums; weight goes to the
        // centre and money to the right.
        sumCursor = db.query("Orders",
                new String[]{"Count(NumOrder)", "Sum(TotalSum)", "Sum(TotalWeight)"}, "NumOrder != 999",
                null, null, null, null);
        if (sumCursor.moveToFirst()) {
          leftText.setText(String.valueOf(sumCursor.getInt(0)) + " док.");
          centerText.setText(AppUtils.formatDecimal(sumCursor.getFloat(2)) + " кг.");
          rightText.setText(AppUtils.formatCurrency(sumCursor.getFloat(1)));
        }
        break;
      }
      case Payment: {
        // Payments: the count and summed Amount fill the footer. The same formatted Amount is
        // reused as the bottom-right cell of the table, instead of the sum of the per-firm rows.
        sumCursor = db.query("Payment",
                new String[]{"Count(CodeAgent)", "Sum(Amount)", "Sum(SumDoc)"}, null,
                null, null, null, null);
        String sumAmount = "";
        if (sumCursor.moveToFirst()) {
          leftText.setText(String.valueOf(sumCursor.getInt(0)) + " док.");
          rightText.setText(AppUtils.formatCurrency(sumCursor.getFloat(1)));
          sumAmount = AppUtils.formatCurrency(sumCursor.getFloat(1));
        }

        // The table is rebuilt from scratch on each load: a header at index 0, one row per firm at
        // indexes 1..n, and totals at n+1. For example, two firms give header 0, firms 1 and 2,
        // and totals 3.
        paymentTable.removeAllViews();
//      длбо создать таблицу здесь руками

        tableContainer.setVisibility(View.GONE);
        weightIcon.setVisibility(View.INVISIBLE);
        centerText.setVisibility(View.INVISIBLE);
        rightText.setVisibility(View.VISIBLE);

        TableRow tableRow = new TableRow(context);

        TextView tvTH = new TextView(context);
        styleCell(tvTH, "Фирма");

        TextView tvTH2 = new TextView(context);
        styleCell(tvTH2, "П");

        TextView tvTH3 = new TextView(context);
        styleCell(tvTH3, "Н");

        TextView tvTH4 = new TextView(context);
        styleCell(tvTH4, "");

        tableRow.addView(tvTH);
        tableRow.addView(tvTH2);
        tableRow.addView(tvTH3);
        tableRow.addView(tvTH4);

        paymentTable.addView(tableRow, 0);

        ArrayList<PaymentTable> rows = buildPaymentRows();

        float sumBez = 0.0f;
        float sumNa = 0.0f;
        int rowIndex = 1;

        // Each firm row shows its two payment kinds and their sum. The same two values accumulate
        // into sumBez and sumNa for the totals row.
        for (PaymentTable row : rows) {
          TableRow tableRow1 = new TableRow(context);

          TextView firm = new TextView(context);
          styleCell(firm, row.getNameFirma());

          TextView pay = new TextView(context);
          TextView fCost1 = new TextView(context);

          float cost1 = row.getPayBezNal();
          float cost2 = row.getPayNal();

          styleCell(pay, AppUtils.formatCurrency(cost1));
          styleCell(fCost1, AppUtils.formatCurrency(cost2));

          sumNa += cost2;
          sumBez += cost1;

          TextView mCost1 = new TextView(context);
          styleCell(mCost1, AppUtils.formatCurrency(row.getPayBezNal() + row.getPayNal()));

          tableRow1.addView(firm);
          tableRow1.addView(pay);
          tableRow1.addView(fCost1);
          tableRow1.addView(mCost1);

          paymentTable.addView(tableRow1, rowIndex);
          rowIndex++;
        }

        TableRow tableRow2 = new TableRow(context);

        TextView noName = new TextView(context);
        styleCell(noName, "");

        TextView fSumBez = new TextView(context);
        styleCell(fSumBez, AppUtils.formatCurrency(sumBez));

        TextView fSumNal = new TextView(context);
        styleCell(fSumNal, AppUtils.formatCurrency(sumNa));

        TextView fullSum = new TextView(context);
        styleCell(fullSum, sumAmount);

        tableRow2.addView(noName);
        tableRow2.addView(fSumBez);
        tableRow2.addView(fSumNal);
        tableRow2.addView(fullSum);
        paymentTable.addView(tableRow2, rows.size() + 1);
        break;
      }
      // Returns: every row counts, with no filter, unlike orders.
      case Return: {
        weightIcon.setVisibility(View.VISIBLE);
        centerText.setVisibility(View.VISIBLE);

        sumCursor = db.query("Returns",
                new String[]{"Count(NumReturn)", "Sum(TotalSum)", "Sum(TotalWeight)"}, null, null, null, null, null);
        if (sumCursor.moveToFirst()) {
          leftText.setText(String.valueOf(sumCursor.getInt(0)) + " док.");
          centerText.setText(AppUtils.formatDecimal(sumCursor.getFloat(2)) + " кг.");
          rightText.setText(AppUtils.formatCurrency(sumCursor.getFloat(1)));
        }
        break;
      }
    }
    if (sumCursor != null) sumCursor.close();
  }

  /*
   * Загружает документы
   */
  private void loadDocuments(int action) {
    try {
      SQLiteDatabase db = ((MyApp) getActivity().getApplication()).getDatabase();
      AppConstants.ActionType aType = null;
      switch (action) {
        case 0:
          documents = Document.loadList(db, AppConstants.ActionType.Visit);
          fillSummary(db, AppConstants.ActionType.Visit);
          aType = AppConstants.ActionType.Visit;
          break;
        case 1:
          documents = Document.loadList(db, AppConstants.ActionType.Order);
          fillSummary(db, AppConstants.ActionType.Order);
          aType = AppConstants.ActionType.Order;
          break;
        case 2:
          if (AppConfig.isTestMode()) {
            documents = Document.loadList(db, AppConstants.ActionType.Payment);
            fillSummary(db, AppConstants.ActionType.Payment);
            aType = AppConstants.ActionType.Payment;
          } else {
            documents = Document.loadList(db, AppConstants.ActionType.Return);
            fillSummary(db, AppConstants.ActionType.Return);
            aType = AppConstants.ActionType.Return;
          }
          break;
        case 3:
          if (AppConfig.isTestMode()) return;
          documents = Document.loadList(db, AppConstants.ActionType.Payment);
          fillSummary(db, AppConstants.ActionType.Payment);
          aType = AppConstants.ActionType.Payment;
          break;
        default:
          return;
      }

      showDocuments(aType);
    } catch (Exception ex) {
      // Any failure, including a detached fragment, becomes a toast and leaves the previous list
      // on screen.
      AppUtils.showToast(context, ex.toString());
    }
  }

  /**
   * Groups credit rows by firm. For each document, the ClientCreditInfo rows whose NumDoc equals
   * the document's tag are read. Each row yields an entry carrying the document's centre-field
   * amount. Rows with DocType "Н" place the amount in the constructor's second argument, and any
   * other type in its third. A document with several credit rows contributes its amount once per
   * row.
   */
  private ArrayList<PaymentTable> buildPaymentRows() {
    ArrayList<PaymentTable> groups = new ArrayList<>();
    ArrayList<PaymentTable> base = new ArrayList<>();

    Set<String> uniqSet = new LinkedHashSet<>();

    if (documents != null)
      for (Document doc : documents) {
        Cursor cursor = null;
        try {
          cursor = ((MyApp) context.getApplicationContext()).getDatabase().query(
                  "ClientCreditInfo", null,
                  String.format("%s = '%s'", "NumDoc", doc.mTag), null, null, null, null);
          while (cursor.moveToNext()) {
            String firmFK = cursor.getString(cursor.getColumnIndex("Firma"));
            // An empty firm code skips the lookup and the raw empty string becomes the name; a
            // non-empty code must parse as a short or the whole document is skipped by the catch.
            Firm firm = !firmFK.equals("") ? Firm.load(context, Short.parseShort(firmFK)) : null;
            String shortDocType = cursor.getString(cursor.getColumnIndex("DocType"));
            String shortFirmName = firm != null ? firm.getName() : firmFK;
            uniqSet.add(shortFirmName);
            PaymentTable table = shortDocType.equals("Н") ?
                    new PaymentTable(shortFirmName, Float.parseFloat(doc.getFieldCenter()), 0) :
                    new PaymentTable(shortFirmName, 0, Float.parseFloat(doc.getFieldCenter()));
            groups.add(table);
          }
        } catch (Exception e) {
          AppUtils.logError("#JournalFragment", e.toString());
        } finally {
          if (cursor != null)
            cursor.close();
        }
      }

    // The LinkedHashSet keeps firms in first-seen order. Each name scans all entries and sums both
    // fields. For example, entries X(100,0), X(0,50) and Y(30,0) produce X(100,50) and Y(30,0).
    for (String name : uniqSet) {
      PaymentTable table = new PaymentTable(name, 0, 0);
      base.add(table);
      for (PaymentTable filling : groups) {
        if (name.equals(filling.getNameFirma())) {
          table.setPayBezNal(table.getPayBezNal() + filling.getPayBezNal());
          table.setPayNal(table.getPayNal() + filling.getPayNal());
        }
      }
    }
    return base;
  }

  /**
   * Collects ids of documents highlighted NORMAL only, skipping deleted and reserved ones; with
   * none it returns an empty array, so the send tasks receive zero ids.
   */
  private Short[] unhighlightedIds(List<Document> documents) {
    List<Short> shorts = new ArrayList<>();
    for (Document d : documents) {
      if (d.isHighLight == Document.NORMAL)
        shorts.add(d.getID());
    }

    Short[] array = new Short[shorts.size()];
    if (shorts.size() > 0)
      return shorts.toArray(new Short[shorts.size()]);
    else
      return array;
  }

  /**
   * Lists only plain files directly inside the configured photos directory, without descending
   * into subfolders; a missing or unreadable directory gives an empty list.
   */
  private ArrayList<String> listPhotoFiles() {
    ArrayList<String> paths = new ArrayList<>();
    File file = new File(AppConfig.getInstance(getActivity()).getPhotosDir());
    File[] list = file.listFiles();
    if (list != null) {
      for (File f : list) {
        if (f.isFile()) {
          String path = f.getAbsolutePath();
          paths.add(path);
        }
      }
    }
    return paths;
  }

  /**
   * Whenever the back stack changes and the content area again shows WorkModeFragment, this page
   * reloads its own position, so edits made in an opened editor appear on return.
   */
  private FragmentManager.OnBackStackChangedListener backStackListener() {
    return () -> {
      FragmentManager fragmentManager = getFragmentManager();
      if (fragmentManager != null) {
        Fragment fragment = fragmentManager.findFragmentById(R.id.contentMain);
        if (fragment instanceof WorkModeFragment) {
          AppUtils.logInfo("#JournalFragment", "onBackStackChanged: " + String.valueOf(position));
          loadDocuments(position);
        }
      }
    };
  }

  /**
   * Width 0 with weight 1 makes every cell in a row take an equal share, so the four table columns
   * line up across rows.
   */
  private TextView styleCell(TextView tvTH, String text) {
    TableRow.LayoutParams params = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

    tvTH.setTextColor(Color.WHITE);
    tvTH.setLayoutParams(params);
    tvTH.setText(text);
    tvTH.setGravity(Gravity.CENTER);
    return tvTH;
  }

  private void refreshAdapter() {
    if (documentAdapter != null)
      documentAdapter.notifyDataSetChanged();
  }

  /*
   * Отображает загруженные документы на экране
   */
  private void showDocuments(AppConstants.ActionType aType) {
    if (documents == null)
      return;
    documentAdapter = new JournalAdapter(getActivity(), R.layout.item_journal, documents, aType);
    listView.setAdapter(documentAdapter);
  }

  /**
   * The task reports back through onOrdersSent, which hides the progress bar; progressBar exists
   * only on journal pages, not the photo page.
   */
  private void uploadOrders(Short[] ids) {
    new OrderSendTask(getActivity(), this).execute(ids);
//      Отображаем процессор
    showProgress(true);
  }

  private void reserveOrders(Short[] ids) {
    // New Reserve task
    new ReserveMonitoringTask(context, this).execute(ids);
    showProgress(true);
  }

  /**
   * Serializes each payment through Gson into a PaymentRequest with a short Russian date, collects
   * them under "Payments" and calls the server function asynchronously. Success requires both a
   * successful HTTP status and a response message containing "OK"; only then are the ids marked
   * reserved.
   */
  private void sendPayments(Short[] ids) {
    try {
      JSONArray array = null;
      JSONObject object;
      showProgress(true);
      SQLiteDatabase database = ((MyApp) context.getApplicationContext()).getDatabase();
      array = new JSONArray();
      for (Short id : ids) {
        Payment payment = Payment.load(database, id);
        PaymentRequest request = new PaymentRequest(
                payment.getCodeAgent(),
                payment.getCodeClient(),
                payment.getDocNum(),
                TimeFormatter.ruShortDateFormat.format(payment.getDateDoc()),
                payment.payment());
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        String toJson = gson.toJson(request);
        array.put(new JSONObject(toJson));
      }
      object = new JSONObject();
      object.put("Payments", array);
      String serverCode = AppConfig.getServerCode(MyApp.getAppContext());

      ServerApi.callFunction("СформироватьФайлОплат", object.toString(), serverCode).enqueue(new Callback() {
        @Override
        public void onResponse(Call call, Response response) throws IOException {
          if (response.isSuccessful()) {
            // OkHttp invokes this on a background thread, so all UI work is posted to mainHandler.
            mainHandler.post(() -> {
              showProgress(false);
              if (response.message().contains("OK")) {
                Payment.markReserved(database, ids);
                AppUtils.showToast(context, "Оплаты успешно отправлены");
              } else {
                AppUtils.showToast(context, response.message());
              }
            });
          } else {
            mainHandler.post(() -> {
              showProgress(false);
              AppUtils.showToast(context, response.message());
            });
          }
        }

        @Override
        public void onFailure(Call call, IOException e) {
          mainHandler.post(() -> {
            showProgress(false);
            AppUtils.showToast(context, e.getMessage());
          });
        }
      });

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * The task reports back through onReturnsSent.
   */
  private void sendReturns(Short[] ids) {
    new ReturnSendTask(getActivity(), this).execute(ids);
    showProgress(true);
  }

  /**
   * Обрабатывает документы: высылает на сервер, резервирует заказы
   */
  private void processDocuments(AppConstants.ActionType aType) {
    SQLiteDatabase db = ((MyApp) getActivity().getApplication()).getDatabase();

    List<Document> docs = Document.loadList(db, aType);

    Short[] ids = unhighlightedIds(docs);
    switch (aType) {
      case Order:
        if (AppConfig.isTestMode())
          reserveOrders(ids);
        else
          uploadOrders(ids);
        break;
      case Return:
        sendReturns(ids);
        break;
    }
  }

  /*
   * Открывает окно Документа Заказа
   */
  private void openOrderScreen() {
    Fragment visFragment;
    FragmentManager fragmentManager;

    visFragment = new VisitTabsFragment();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      visFragment.setTargetFragment(getParentFragment(), 10);
      fragmentManager = getActivity().getFragmentManager();
    } else {
      visFragment.setTargetFragment(this, 10);
      fragmentManager = getFragmentManager();
    }
    fragmentManager.beginTransaction().addToBackStack(null).replace(R.id.contentMain, visFragment).commit();
  }

  /*
   * Открывает окно редактирования заказа
   */
  private void openOrderEditor() {
    Fragment visFragment;
    visFragment = new VisitTabsFragment();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      visFragment.setTargetFragment(getParentFragment(), 12);
    } else {
      visFragment.setTargetFragment(this, 12);
    }
    fragmentManager.beginTransaction().addToBackStack(null).replace(R.id.contentMain, visFragment).commit();
  }

  /**
   * Opens VisitJournalFragment with request code 17, the same code CamActivity results use in
   * onActivityResult.
   */
  private void openPhotoCapture() {
    Fragment visFragment;
    visFragment = new VisitJournalFragment();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      visFragment.setTargetFragment(getParentFragment(), 17);
    } else {
      visFragment.setTargetFragment(this, 17);
    }
    fragmentManager.beginTransaction().addToBackStack(null).replace(R.id.contentMain, visFragment).commit();
  }

  /**
   * Открывает новый возврат на редактирование
   */
  private void createReturn() {
    Fragment visFragment;
    Returns.newReturn(AppConfig.getInstance(getActivity()).getManagerCode(), null);
    visFragment = new VisitTabsFragment();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      visFragment.setTargetFragment(getParentFragment(), 11);
    } else {
      visFragment.setTargetFragment(this, 11);
    }
    fragmentManager.beginTransaction().addToBackStack(null).replace(R.id.contentMain, visFragment).commit();
  }

  /**
   * Обрабатывает нажатие Кнопки создания нового визита
   */
  private void openVisitScreen() {
    fragmentManager.beginTransaction().addToBackStack(null).replace(R.id.contentMain, new VisitTabsFragment()).commit();
  }

  /**
   * Does nothing when the photos directory holds no files. Otherwise it hands every path and a
   * ProgressReceiver to the upload service. It then starts the progress service with value 0,
   * which the progress receiver treats as "show the bar" rather than as a progress amount.
   */
  private void uploadPhotos() {
    if (listPhotoFiles().size() == 0) return;
    Intent intent = new Intent(context, UploadFileIntentService.class);
    intent.putExtra("FILES_LIST", listPhotoFiles().toArray(new String[0]));
    intent.putExtra("receiver", new ProgressReceiver(new Handler()));
    context.startService(intent);

    Intent intentProgress = new Intent(context, ProgressPhotoIntentService.class);
    intentProgress.putExtra("extra", 0);
    context.startService(intentProgress);

  }

  /**
   * INVISIBLE rather than GONE keeps the bar's layout space, so the list does not shift.
   */
  private void showProgress(boolean turnedOn) {
    this.progressBar.setVisibility(turnedOn ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Item indexes follow R.array.journal_actions: 0 sends the tapped order, 1 processes all NORMAL
   * orders, 2 creates, 3 views with code 15, 4 toggles the delete mark, and 5 edits as a copy.
   */
  protected Dialog createOrderMenu(Document doc) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setIcon(R.mipmap.main_icon);
    builder.setTitle(getString(R.string.cap_choose_action));
    builder.setItems(R.array.journal_actions, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        switch (item) {
          case 0:
            if (doc != null) {
              uploadOrders(new Short[]{doc.getID()});
            }
            break;
          case 1:
            processDocuments(AppConstants.ActionType.Order);
            break;
          case 2:
            createOrder();
            break;
          case 3:
            openDocument(doc, 15);
            break;
          case 4:
            toggleDeleteMark(doc);
            break;
          case 5:
            editOrder(doc);
            break;
        }
      }
    });
    builder.setCancelable(true);
    return builder.create();
  }

  /**
   * Item 0 sends every payment in the current list, not just the tapped one; item 1 asks for
   * confirmation before deleting the tapped payment.
   */
  protected Dialog createPaymentMenu(Document doc) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setIcon(R.mipmap.main_icon);
    builder.setTitle(getString(R.string.cap_choose_action));
    builder.setItems(R.array.journal_actions_payment, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        switch (item) {
          case 1:
            deletePaymentDialog(doc).show();
            break;
          case 0:
            Short ids[] = new Short[documents.size()];
            for (int i = 0; i < documents.size(); i++) {
              ids[i] = documents.get(i).getID();
            }
            sendPayments(ids);
            break;
        }
      }
    });
    builder.setCancelable(true);
    return builder.create();
  }

  /**
   * Uses the same action array as the order menu, with return counterparts: view uses code 16 and
   * edit uses editReturn.
   */
  protected Dialog createReturnMenu(Document doc) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setIcon(R.mipmap.main_icon);
    builder.setTitle(getString(R.string.cap_choose_action));
    builder.setItems(R.array.journal_actions, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        switch (item) {
          case 0:
            if (doc != null) {
              sendReturns(new Short[]{doc.getID()});
            }
            break;
          case 1:
            processDocuments(AppConstants.ActionType.Return);
            break;
          case 2:
            createReturn();
            break;
          case 3:
            openDocument(doc, 16);
            break;
          case 4:
            toggleDeleteMark(doc);
            break;
          case 5:
            editReturn(doc);
            break;
        }
      }
    });
    builder.setCancelable(true);
    return builder.create();
  }

  /**
   * Item 0 with a document either processes NORMAL orders, in test mode on any page but 0, or
   * starts the reserver and queues unsent visits. Item 1 opens a new visit. Item 2 opens the
   * camera for the visit's client and UUID.
   */
  protected Dialog createVisitMenu(Document doc) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setIcon(R.mipmap.main_icon);
    builder.setTitle(getString(R.string.cap_choose_action));
    builder.setItems(R.array.journal_actions_visit, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        switch (item) {
          case 0:
            if (doc != null)
              if (AppConfig.isTestMode() && JournalFragment.this.position != 0) {
                processDocuments(AppConstants.ActionType.Order);
              } else {
                // Must precede loadVisitDetails, which calls reserve on visitThread without a null
                // check.
                startVisitThread();
                loadVisitDetails();
              }
            break;
          case 1:
            openVisitScreen();
            break;
          case 2: {
            Visit visit = Visit.load(((MyApp) getActivity().getApplication()).getDatabase(), doc.getID());
            Intent in = new Intent(getActivity(), CamActivity.class);
            in.putExtra("client_code", visit.client().getCode());
            in.putExtra("uuid_key", visit.getID().toString());
            startActivityForResult(in, 17);
          }
          break;
        }
      }
    });
    builder.setCancelable(true);
    return builder.create();
  }

  /**
   * Not cancelable, so the user must answer; "Да" deletes and "Нет" only closes.
   */
  protected Dialog deletePaymentDialog(Document doc) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(getString(R.string.cap_confirm));
    builder.setMessage(getString(R.string.mes_del_payment_confirm));
    builder.setIcon(R.mipmap.main_icon);
    builder.setPositiveButton("Да", new AlertDialog.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        deletePayment(doc);
      }
    });
    builder.setNegativeButton("Нет", new AlertDialog.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    });
    builder.setCancelable(false);
    return builder.create();
  }

  /**
   * A failing task.get() counts as false. On success the list reloads and the reservation-success
   * text is shown. On failure, the error text plus the task's own message appears and the list is
   * left as is.
   */
  @Override
  public void onOrdersSent(OrderSendTask task) {
    boolean res = false;
    try {
      res = task.get();
    } catch (Exception e) {
    }
    String error;
    if (res) {
      loadDocuments(currentMode);
      error = context.getString(R.string.mes_reserv_success);
    } else
      error = context.getString(R.string.mes_reserv_error) + AppConstants.lineSeparator + task.getResultMessage();
    AppUtils.showToast(context, error);
    showProgress(false);
  }

  /**
   * "Yes" restores the backed-up order; "No" deletes the backup and starts a fresh order for the
   * current manager. Both paths then open the editor.
   */
  public Dialog createUnsavedOrderDialog(Activity activity) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setIcon(R.mipmap.main_icon);
    builder.setTitle(activity.getString(R.string.cap_confirm));
    builder.setMessage(activity.getString(R.string.mes_load_order_from_backup));
    builder.setPositiveButton(activity.getString(R.string.bt_yes), (dialog, which) -> {
      Order.loadUnsavedOrder(activity);
      openOrderScreen();
    });
    builder.setNegativeButton(activity.getString(R.string.bt_no), new AlertDialog.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        Order.deleteUnsavedOrder(activity.getApplicationContext());
        Order.newOrder(AppConfig.getInstance(activity).getManagerCode());
        openOrderScreen();
      }
    });
    builder.setCancelable(true);
    return builder.create();
  }

  /**
   * The list reloads whether or not sending succeeded, so partly sent returns show their new
   * state; failures are also logged with the task's message.
   */
  @Override
  public void onReturnsSent(ReturnSendTask task) {
    boolean res = false;
    try {
      res = task.get();
    } catch (Exception e) {
    }
    String info;
    if (res)
      info = "Возвраты успешно отправлены в 1С";
    else {
      AppUtils.logError("#JournalFragment", task.getResultMessage());
      info = "Один или несколько возвратов не были отправлены";
    }
    AppUtils.showToast(context, info);
    loadDocuments(currentMode);
    showProgress(false);
  }

  /**
   * Mirrors onOrdersSent but takes the failure detail from the task's error message.
   */
  @Override
  public void onReserveComplete(ReserveMonitoringTask task) {
    boolean res = false;
    try {
      res = task.get();
    } catch (Exception e) {
    }
    String msg;
    if (res) {
      loadDocuments(currentMode);//обновляем список
      msg = context.getString(R.string.mes_reserv_success);
    } else
      msg = context.getString(R.string.mes_reserv_error) + AppConstants.lineSeparator + task.getErrorMessage();

    AppUtils.showToast(context, msg);
    showProgress(false);
  }

  /**
   * Registers three receivers on the context. "uploadphotos" reports the upload result, "addphoto"
   * refreshes the gallery and "progressPhoto" drives the photo progress bar. Only photoReceiver is
   * kept in a field.
   */
  void registerReceivers() {
    photoReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Status 127 means success and rebuilds the gallery from disk. Status -128 carries an
        // error message. A missing extra defaults to 0, which matches neither, yet the bar is
        // still hidden below.
        byte taskStatus = intent.getByteExtra("TaskStatus", (byte) 0);
        switch (taskStatus) {
          case 127:
            AppUtils.showToast(context, "Успешно отправлено");
            photoPaths = listPhotoFiles();
            photoAdapter = new GalleryAdapter(context, photoPaths);
            photoRecycler.setAdapter(photoAdapter);
            break;
          case -128:
            String mes = intent.getStringExtra("ErrorMessage");
            AppUtils.showToast(context, mes);
            break;
        }
        photoProgressBar.setVisibility(View.INVISIBLE);
      }
    };
    BroadcastReceiver rec = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        photoPaths = listPhotoFiles();
        photoAdapter = new GalleryAdapter(context, photoPaths);
        photoRecycler.setAdapter(photoAdapter);
      }
    };
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Value 0 shows the bar; any other value becomes its progress.
        int progress = intent.getIntExtra("extra", 0);
        if (progress == 0) {
          photoProgressBar.setVisibility(View.VISIBLE);
        } else {
          photoProgressBar.setProgress(progress);
        }
      }
    };
    IntentFilter fil = new IntentFilter("com.example.mtrade.uploadphotos");
    context.registerReceiver(photoReceiver, fil);

    IntentFilter filter = new IntentFilter("com.example.mtrade.addphoto");
    context.registerReceiver(rec, filter);

    IntentFilter filterPhoto = new IntentFilter("com.example.mtrade.progressPhoto");
    context.registerReceiver(broadcastReceiver, filterPhoto);
  }

  /**
   * Queues every visit loaded with flag 0 on the reserver, unless it still has pending work.
   * Before queuing, each visit is enriched. Flags record whether any orders, returns or payments
   * reference its UUID, and its reserved payback photos are attached. A failure in these queries
   * is logged and the visit is still queued with whatever was filled.
   */
  public void loadVisitDetails() {
    if (visitThread != null && visitThread.pendingCount() > 0) {
      return;
    }
    ArrayList<Visit> visits = Visit.loadList(getActivity().getApplicationContext(), (byte) 0);
    if (visits.size() > 0)
      showProgress(true);

    for (Visit visit : visits) {
      String uuidKey = visit.getID().toString();
      try {
        SQLiteDatabase database = ((MyApp) getActivity().getApplication()).getDatabase();
        Cursor ordersCursor = database
                .rawQuery(String.format(
                        "SELECT %s, COUNT(%s) as ordersCnt FROM %s WHERE %s = '%s' ",
                        "NumOrder", "NumOrder", "Orders",
                        "VisitFK", uuidKey), null);

        if (ordersCursor.moveToFirst()) {
          visit.hasOrder(ordersCursor.getInt(1) > 0);
        }
        ordersCursor.close();

        Cursor returnsCursor = database
                .rawQuery(String.format(
                        "SELECT %s, COUNT(%s) as returnsCnt FROM %s WHERE %s = '%s' ",
                        "NumReturn", "NumReturn", "Returns",
                        "VisitFK", uuidKey), null);

        if (returnsCursor.moveToFirst()) {
          visit.hasReturns(returnsCursor.getInt(1) > 0);
        }
        returnsCursor.close();

        Cursor paysCursor = database
                .rawQuery(String.format(
                        "SELECT COUNT(%s) as paymentsCnt FROM %s WHERE %s = '%s' ",
                        "CodeCli", "Payment",
                        "VisitFK", uuidKey), null);

        if (paysCursor.moveToFirst()) {
          visit.hasPayments(paysCursor.getInt(0) > 0);
        }
        paysCursor.close();

        ArrayList<String> files = listPhotoFiles();
        for (String file : files) {
          // markReserved runs once for each photo file whose path lacks this visit's UUID. With at
          // least one such file the visit's payback photos are marked; with no files, or only
          // matching ones, nothing is marked.
          boolean isCheckOut = !file.contains(visit.getID().toString());
          if (isCheckOut) {
            PaybackPhotoDao.markReserved(database, visit.getID().toString());
          }
        }
        // Only payback photo rows for this UUID with isReserved equal to 1 are attached to the
        // visit.
        Cursor photoUrls = database.rawQuery(String.format(Locale.US, "select * from %s where %s = '%s' and %s = 1",
                "PaybackPhoto", "uuid", visit.getID().toString(), "isReserved"), null);
        while (photoUrls.moveToNext()) {
          visit.addPaybackPhotos(new PaybackPhoto(
                  photoUrls.getInt(photoUrls.getColumnIndex("id")),
                  photoUrls.getString(photoUrls.getColumnIndex("url"))
          ));
        }
        photoUrls.close();
      } catch (Exception e) {
        AppUtils.logError("#JournalFragment", "Ошибка при выборке подчиненных документов");
      }
      visitThread.reserve(visit, uuidKey);
    }
  }

  /**
   * Request 17 comes from the camera launched by the visit menu; the photo-adding service starts
   * regardless of the result code.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 17) {
      Intent in = new Intent(context, AddPhotoIntentService.class);
      context.startService(in);
    }
  }

  /**
   * The secondary button opens photo capture only while the fragment is attached. The main button
   * acts on the static mode. Mode 0 opens a visit. Mode 1 creates an order, or a visit in test
   * mode. Mode 2 creates a return, or opens the order editor in test mode. Mode 3 uploads photos
   * in test mode, otherwise opens the order editor. Mode 4 uploads photos outside test mode.
   */
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.fab2:
        if (isAdded())
          openPhotoCapture();
        break;
      case R.id.fab:
        if (!pageSelected)
          JournalFragment.currentMode = 0;
        switch (JournalFragment.currentMode) {
          case 0:
            openVisitScreen();
            break;
          case 1:
            if (!AppConfig.isTestMode())
              createOrder();
            else
              openVisitScreen();
            break;
          case 2:
            if (!AppConfig.isTestMode())
              createReturn();
            else
              openOrderEditor();
            break;

          case 3:
            if (AppConfig.isTestMode())
              uploadPhotos();
            else
              openOrderEditor();
            break;
          case 4:
            if (!AppConfig.isTestMode())
              uploadPhotos();
            break;
        }
        break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Must run before anything that uses the fragmentManager field, such as openDocument and the
    // editor openers.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      fragmentManager = getActivity().getFragmentManager();
    } else fragmentManager = getFragmentManager();
    AppUtils.logInfo("#JournalFragment", "onCreateView " + pageSelected);
    context = getActivity();
    mainHandler = new Handler(Looper.getMainLooper());

    ContextCompat.getDrawable(getActivity(), R.mipmap.add_new_white);

    ContextCompat.getDrawable(getActivity(), android.R.drawable.ic_menu_send);

    // A back-stack listener is added on every view creation.
    fragmentManager.addOnBackStackChangedListener(backStackListener());
    // The arguments must contain "position"; a fragment created without arguments fails here.
    position = getArguments().getInt("position");
    mainFab = (FloatingActionButton) getActivity().findViewById(R.id.fab);

    secondaryFab = (FloatingActionButton) getActivity().findViewById(R.id.fab2);
    int photoPosition = AppConfig.isTestMode() ? 3 : 4;
    // The photo page builds the gallery; every other position builds the document list.
    if (position == photoPosition) {
      if (secondaryFab != null) {
        secondaryFab.setOnClickListener(this);
      }
      // Registration happens once per instance, keyed on photoReceiver still being null.
      if (photoReceiver == null)
        registerReceivers();
      View view = inflater.inflate(R.layout.fragment_photo, container, false);
      photoRecycler = (RecyclerView) view.findViewById(R.id.recycler_view);
      photoProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar_photo);

      photoPaths = listPhotoFiles();
      photoAdapter = new GalleryAdapter(getActivity(), photoPaths);

      // Two-column grid; tapping a photo opens a slideshow dialog with the full path list and the
      // tapped index.
      GridLayoutManager manager = new GridLayoutManager(getActivity(), 2);
      photoRecycler.setLayoutManager(manager);
      photoRecycler.setItemAnimator(new DefaultItemAnimator());
      photoRecycler.setAdapter(photoAdapter);
      photoRecycler.addOnItemTouchListener(
              new GalleryAdapter.RecyclerItemClickListener(getActivity(), photoRecycler, new GalleryAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                  Bundle bundle = new Bundle();
                  bundle.putStringArrayList("images", photoPaths);
                  bundle.putInt("position", position);
                  androidx.fragment.app.FragmentTransaction ft =
                          ((AppCompatActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                  SlideshowDialogFragment newFragment = SlideshowDialogFragment.newInstance();
                  newFragment.setArguments(bundle);
                  newFragment.show(ft, "slideshow");
                }

                @Override
                public void onItemLongClick(View view, int position) {
                  new AlertDialog.Builder(context).setIcon(R.mipmap.main_icon).setTitle("Удалить фотографию?")
                          .setMessage("Вы уверены что хотите удалить фотографию?")
                          .setNegativeButton("Нет", null)
                          .setPositiveButton("Да", (dialog, which) -> {
                                    // After confirmation the file is deleted if present, then
                                    // removed from the list at the same index. Items from that
                                    // index on are rebound so later positions stay correct.
                                    File file = new File(photoPaths.get(position));
                                    if (file.exists()) {
                                      file.delete();
                                    }
                                    photoPaths.remove(position);
                                    photoRecycler.getAdapter().notifyItemRemoved(position);
                                    photoRecycler.getAdapter().notifyItemRangeChanged(position, photoPaths.size());
                                  }
                          ).show();
                }
              }));
      return view;
    } else {
      View jView = inflater.inflate(R.layout.fragment_journal, container, false);
      // Each journal page created resets the main button icon and makes itself the click handler,
      // so the most recently created page receives presses, while dispatch still follows the
      // static mode.
      if (mainFab != null) {
        mainFab.setImageResource(R.mipmap.add_new_white);
        mainFab.setOnClickListener(this);
      }
      listView = (ListView) jView.findViewById(android.R.id.list);
      leftText = (TextView) jView.findViewById(R.id.journal_tvTextLeft);
      weightIcon = (ImageView) jView.findViewById(R.id.journal_imageWeight);
      centerText = (TextView) jView.findViewById(R.id.journal_tvTextCenter);
      rightText = (TextView) jView.findViewById(R.id.journal_tvTextRight);
      paymentTable = (TableLayout) jView.findViewById(R.id.journal_baseTable);
      tableContainer = (LinearLayout) jView.findViewById(R.id.journal_base);
      listView.setOnItemClickListener(this);
      // Loads before progressBar is looked up; loadDocuments does not touch the progress bar, so
      // this order is harmless.
      loadDocuments(position);
      progressBar = (ProgressBar) jView.findViewById(R.id.progress_bar_journal);
      return jView;
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Only photo pages register photoReceiver, so list pages skip unregistering.
    if (photoReceiver != null) {
      context.unregisterReceiver(photoReceiver);
    }
  }

  /**
   * The menu depends on the static mode, not this page's position. Mode 1 gives the visit menu in
   * test mode and 2 the payment menu; any mode outside 0 to 3 shows nothing.
   */
  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition, long id) {
    Document doc = this.documentAdapter.getItem(itemPosition);
    Dialog dialog = null;
    switch (JournalFragment.currentMode) {
      case 0:
        dialog = createVisitMenu(doc);
        dialog.show();
        break;
      case 1:
        if (!AppConfig.isTestMode())
          dialog = createOrderMenu(doc);
        else
          dialog = createVisitMenu(doc);
        dialog.show();
        break;
      case 2:
        if (AppConfig.isTestMode())
          dialog = createPaymentMenu(doc);
        else
          dialog = createReturnMenu(doc);
        dialog.show();
        break;
      case 3:
        dialog = createPaymentMenu(doc);
        dialog.show();
        break;
    }
    AppUtils.logInfo("#JournalFragment", String.valueOf(doc + " " + JournalFragment.currentMode));
  }

  @Override
  public void onResume() {
    super.onResume();
    // Replays the page selection so the button icons and secondary-button visibility match the
    // mode after returning to this screen.
    JournalFragment.pageChangeListener.onPageSelected(JournalFragment.currentMode);
  }

  /**
   * Receives upload progress from the upload service; result code 1 carries a "progress" value
   * that is forwarded to the progress service, and any other code is ignored.
   */
  private class ProgressReceiver extends ResultReceiver {

    ProgressReceiver(Handler handler) {
      super(handler);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
      super.onReceiveResult(resultCode, resultData);
      if (resultCode == 1) {
        int progress = resultData.getInt("progress");
        Intent intentProgress = new Intent(context, ProgressPhotoIntentService.class);
        intentProgress.putExtra("extra", progress);
        context.startService(intentProgress);
      }
    }
  }
}
