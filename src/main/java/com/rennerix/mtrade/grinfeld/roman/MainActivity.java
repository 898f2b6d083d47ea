/*
 * Runs the app's main screen: a navigation drawer whose items swap fragments in the contentMain
 * container, a toolbar whose titles and back arrow follow the current fragment, and the startup
 * checks. onCreate first compares the stored answer code with the device code and hands off to
 * registration when they differ. Otherwise it builds the drawer, shows statistics, registers
 * ParametersReceiver, signs in to Firebase when a manager is already known, and starts the update
 * and security-provider checks. onSyncRequested starts GetParamsIntentService, and its broadcast
 * is turned by ParametersReceiver into preferences, a sign-in and an EventBus "OK"/"NEOK" string,
 * with the static isLoading flag choosing between first-load and refresh handling. onBackPressed
 * and updateTitle both read the fragment back stack to decide what to pop and what to show.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.material.navigation.NavigationView;
import com.github.javiersantos.appupdater.AppUpdater;
import com.github.javiersantos.appupdater.AppUpdaterUtils;
import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.objects.Update;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.rennerix.mtrade.grinfeld.roman.api.ServerApi;
import com.rennerix.mtrade.grinfeld.roman.entity.Client;
import com.rennerix.mtrade.grinfeld.roman.entity.GoodsInDocument;
import com.rennerix.mtrade.grinfeld.roman.entity.Node;
import com.rennerix.mtrade.grinfeld.roman.fragments.ClientCreditFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.ClientSelectFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.ClientTicketFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.DocStatusFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.GoodsInfoFragment2;
import com.rennerix.mtrade.grinfeld.roman.fragments.GoodsListFragment2;
import com.rennerix.mtrade.grinfeld.roman.fragments.GoodsTreeFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.OrderCommonFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.OrderGoodsFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.PdfFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.PrivacyPolicyFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.SalesPlansFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.SettingsFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.StatisticsFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.SummaryFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.VisitFragmentContain;
import com.rennerix.mtrade.grinfeld.roman.fragments.VisitJournalFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.VisitTabsFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.WorkModeFragment;
import com.rennerix.mtrade.grinfeld.roman.contacts.ContactEditorFragment;
import com.rennerix.mtrade.grinfeld.roman.contacts.ContactListFragment;
import com.rennerix.mtrade.grinfeld.roman.help.HelpFragment;
import com.rennerix.mtrade.grinfeld.roman.interfaces.ActivityHost;
import com.rennerix.mtrade.grinfeld.roman.interfaces.RedoHandler;
import com.rennerix.mtrade.grinfeld.roman.services.GetParamsIntentService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own drawer-menu, drawer-state and security-provider listener, and is also
 * handed to AppConfig.sessionListener. Fragments and services therefore reach the overrides
 * onSyncRequested and updateTitle through it.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, RedoHandler,
        ProviderInstaller.ProviderInstallListener, DrawerLayout.DrawerListener, ActivityHost {

    /**
     * Assigned in onCreate and passed to setSupportActionBar. setToolbarTitles checks it for null,
     * but the ContactEditorFragment branch of updateTitle writes to it directly.
     */
    public Toolbar toolbar;
    /**
     * Used by onDrawerStateChanged to read whether the drawer is open. onNavigationItemSelected
     * and onBackPressed look the same view up again by id instead.
     */
    private DrawerLayout drawerLayout;
    /**
     * Switches the toolbar's navigation icon between the drawer indicator and the up arrow; see
     * showBackArrow and hideBackArrow.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * The GoodsTreeFragment branch of updateTitle writes titles through this action bar, while
     * every other branch goes through setToolbarTitles on the toolbar.
     */
    private ActionBar actionBar;
    private NavigationView navigationView;
    /**
     * Set to this in onCreate and used as the context inside ParametersReceiver, the updater
     * listener and onSyncRequested. It stays null if onCreate leaves early for registration.
     */
    private Activity activity;
    /**
     * Set by onActivityResult for request code 1 and used once by onPostResume to retry the
     * provider install. It is cleared on every post-resume.
     */
    private boolean needsReload;
    /**
     * Header text in the drawer, showing the manager name with the manager code in brackets on a
     * second line.
     */
    public TextView fioText;
    /**
     * Registered in onCreate and unregistered and set to null in onDestroy. It stays null when
     * onCreate returns early, so onDestroy skips unregistering.
     */
    private ParametersReceiver parametersReceiver;
    /**
     * A new dialog is created on each sync. It is closed either by the receiver when a broadcast
     * arrives or by its own cancel button.
     */
    ProgressDialog progressDialog;
    TextView versionText;
    FirebaseAuth firebaseAuth;
    /**
     * Double-press exit guard: set by the first back press at the root and cleared by a delayed
     * task 2000 ms later.
     */
    boolean exitPending = false;

    /**
     * Выставляется при запросе параметров с сервера.
     * Пока флаг установлен, полученные параметры обрабатываются как первичная загрузка,
     * иначе - как обновление.
     */
    public static volatile boolean isLoading = true;

    /** переменная для хранения текущей версии приложения */
    String version;

    /**
     * Keeps showBackArrow from installing the toolbar click listener again until hideBackArrow has
     * removed it.
     */
    private boolean backArrowShown = false;

    /**
     * Returns true only when the stored answer code equals the current device code, ignoring case.
     * A missing preference gives false, which sends onCreate to registration.
     */
    private boolean checkUnswerCode() {
        String rsa = AppUtils.getPrefString(getApplicationContext(),
                R.string.pref_unswerCode);
        AppUtils.logInfo("#MainActivity", rsa + "  " + DeviceCodes.getDeviceCode());
        return rsa != null && rsa.equalsIgnoreCase(DeviceCodes.getDeviceCode());
    }

    /**
     * Если сервер, к которому обращается приложение,
     * равен значению по умолчанию,
     * то переключает соединение на сервер "2"
     */
    private void resetServerConnection() {
        // The flag defaults to true when absent, so a first run always switches the server
        // preference.
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        boolean isDefault = sPrefs.getBoolean(getString(R.string
                .pref_connection_server_boolean), true);

        // The server is overwritten with "2" only while the flag is true. The flag is then stored
        // as false, so later launches keep whatever server the settings hold.
        if (isDefault) {
            SharedPreferences.Editor editor = PreferenceManager.
                    getDefaultSharedPreferences(this).edit();
            editor.putString(getString(R.string.pref_connection_server), "2");
            editor.putBoolean(getString(R.string.pref_connection_server_boolean), false);
            editor.apply();
        }
    }

    /**
     * Проверяет установленные приложения, есть ли среди них
     * "Поддельный геолокатор". Если найден, открывает страницу его настроек.
     */
    private void checkFakeGpsApps() {

        // Scans every installed application. Each package name is lowercased and matched either by
        // substring ("fakegps", "fakeloc") or against two exact names.
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);


        for (ApplicationInfo packageInfo : packages) {
            String pName = packageInfo.packageName.toLowerCase();

            // Example: a package "com.example.FakeGPS.pro" becomes "com.example.fakegps.pro",
            // contains "fakegps", and matches.
            if (pName.contains("fakegps") || pName.contains("fakeloc") ||
                    pName.equals("org.hola.gpslocation") ||
                    pName.equals("com.fly.gps")) {
                // Each match starts its own app-details settings screen, so several matches start
                // several screens in turn.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                // The URI is built from the lowercased name, not from the original packageName.
                Uri uri = Uri.fromParts("package", pName, null);
                intent.setData(uri);
                startActivity(intent);

            }
        }
    }

    /**
     * Signs in to Firebase anonymously. On success it fetches the instance token and enqueues the
     * server login with LoginCallback. Note that LoginCallback receives its arguments in the order
     * uId, agentCode, token, userName. Exceptions thrown while starting the sign-in are caught and
     * dropped; failures reported through the task are logged and shown as a toast.
     */
    private void signInAnonymously(String uId, String userName, String agentCode) {
        try{
            firebaseAuth = FirebaseAuth.getInstance();
            // Passing the activity registers an activity-scoped listener, which the Task API
            // removes when the activity stops.
            firebaseAuth.signInAnonymously().addOnCompleteListener(this, task -> {
                if (task.isSuccessful()) {
                    // Sign in success
                    firebaseAuth.getCurrentUser();
                    AppUtils.logInfo("#MainActivity", "signInAnonymously:success");
                    String token = FirebaseInstanceId.getInstance().getToken();
                    AppUtils.logInfo("#MainActivity", "token received");
                    ServerApi.login().enqueue(new LoginCallback(this, uId, agentCode, token, userName));
                } else {
                    // If sign in fails, display a message to the user.
                    AppUtils.logWarn("#MainActivity", "signInAnonymously:failure: " + task.getException());
                    AppUtils.showToastMessage("Authentication failed.");
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Обработчик нажатий по пунктам навигационного меню.
     *
     * @param menuItem Выбранный пункт меню.
     * @return True, если выбор обработан, false в обратном случае.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Most items clear the whole back stack and then replace contentMain, so the new screen
        // becomes the root and updateTitle hides the back arrow for root screens. The update item
        // only shows a dialog and leaves the stack alone. Every path, including an unknown id,
        // closes the drawer and returns true.
        FragmentManager fragmentManager = getFragmentManager();

        switch (menuItem.getItemId()) {
            case R.id.nav_stat:
                fragmentManager.popBackStack(null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager.beginTransaction().replace(R.id.contentMain,
                        new StatisticsFragment()).commit();
                break;
            case R.id.nav_clients:
                fragmentManager.popBackStack(null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager.beginTransaction().replace(R.id.contentMain,
                        new VisitTabsFragment()).commit();
                break;
            case R.id.nav_price:
                // Only "price" is passed here. updateTitle therefore reads LoadType as the Bundle
                // default 0 and a null client, which gives the title "Список товаров" with the
                // first-price subtitle.
                Fragment goodsTreeFragment = new GoodsTreeFragment();
                Bundle bundle = new Bundle();
                bundle.putString("price", "ok");
                goodsTreeFragment.setArguments(bundle);
                fragmentManager.popBackStack(null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager.beginTransaction().replace(R.id.contentMain,
                        goodsTreeFragment).commit();
                break;
            case R.id.nav_promotion:
                // loadType 5 is the value for which updateTitle shows "Акции" with an empty
                // subtitle. showGoodsTree clears the back stack itself.
                showGoodsTree((byte) 5, null,
                        (byte) 0, null);
                break;
            case R.id.nav_summary:
                fragmentManager.popBackStack(null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager.beginTransaction().replace(R.id.contentMain,
                        new SummaryFragment()).commit();
                break;
            case R.id.nav_stat_doc:
                fragmentManager.popBackStack(null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager.beginTransaction().replace(R.id.contentMain,
                        new DocStatusFragment()).commit();
                break;
            case R.id.nav_settings:
                fragmentManager.popBackStack(null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager.beginTransaction().replace(R.id.contentMain,
                        new SettingsFragment()).commit();
                break;
            case R.id.nav_update_programm:
                // Nothing is popped, so the current screen stays under the confirmation dialog.
                Dialog dialog = createUpdateDialog();
                dialog.show();
                break;
            case R.id.nav_help:
                fragmentManager.popBackStack(null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager.beginTransaction().replace(R.id.contentMain,
                        new HelpFragment()).commit();
                break;
            case R.id.nav_ticket_client:
                fragmentManager.popBackStack(null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                Fragment clientsFragment = new ClientSelectFragment();
                fragmentManager.beginTransaction().replace(R.id.contentMain,
                        clientsFragment).commit();
                break;
            case R.id.nav_messages:
                // The back stack is cleared before the separate NotificationMessageActivity
                // starts.
                fragmentManager.popBackStack(null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                Intent intent = new Intent(this, NotificationMessageActivity.class);
                startActivity(intent);
                break;


        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);

        return true;
    }

    /**
     * Receives the result broadcast of the parameter fetch. The TaskStatus byte defaults to 127
     * when absent, and any value other than -128 goes down the success path. -128 shows the error
     * message and posts "NEOK" on EventBus.
     */
    public class ParametersReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent arg1) {
            AppUtils.logInfo("#MainActivity", "MyBroadcastReceiver onReceive");
            String action = arg1.getAction();

            if (action != null && "com.example.mtrade.get.parameters.for.work".equals(action)) {
                byte TaskStatus = arg1.getByteExtra("TaskStatus", (byte) 127);
                if (TaskStatus != -128) {
                    String message = arg1.getStringExtra("ErrorMessage");
                    // type_server chooses the payload format: "1" means semicolon-separated text,
                    // and anything else means a JSON object.
                    String typeServer = arg1.getStringExtra("type_server");
                    String exclusiveKey = getString(R.string.pref_exclusive);
                    String ukmKey = getString(R.string.pref_timezone);

                    String executor = null;
                    String employed = null;
                    String timeZoneString = null;
                    String region = null;
                    String exclusive = null;
                    String isMerch = null;
                    if (typeServer.equals("1")) {
                        // Positions: 0 = exclusive (trimmed), 2 = executor, 3 = employed, optional
                        // 4 = region, 5 = merch flag, 6 = foreign price. Position 1 is not read.
                        // Fewer than four parts throws. Example: "P1 ;x;Agent;1;North" gives
                        // exclusive "P1", executor "Agent", employed "1", region "North", and
                        // leaves isMerch null.
                        String[] strArray = message.split(";");
                        exclusive = strArray[0].trim();
                        executor = strArray[2];
                        employed = strArray[3];
                        if (strArray.length >= 5) {
                            region = strArray[4];
                        }
                        if (strArray.length >= 6) {
                            isMerch = strArray[5];
                        }
                        if (strArray.length >= 7) {
                            AppUtils.putPrefString(activity, R.string.pref_foreign_price, strArray[6]);
                        }
                        // The text format carries no nomenclature code, so the stored one is
                        // cleared to an empty string.
                        AppUtils.putPrefString(activity, R.string.pref_code_nomenclature, "");
                    } else {
                        try {
                            // Each named field is read into the local variable that receives it.
                            // The rate comes from the first element of the array. A missing field
                            // throws JSONException, which only shows a toast: values read before
                            // the failure keep their values, the rest stay null, and a rate saved
                            // earlier stays saved.
                            JSONObject obj = new JSONObject(message);
                            exclusive = obj.getString("\u041f\u0440\u0435\u0444\u0438\u043a\u0441\u042d\u043a\u0441\u043a\u043b\u044e\u0437\u0438\u0432\u043d\u043e\u0439\u041a\u043e\u043c\u0430\u043d\u0434\u044b").replaceAll("\\s+", "");
                            timeZoneString = obj.getString("\u0427\u0430\u0441\u043e\u0432\u043e\u0439\u041f\u043e\u044f\u0441");
                            executor = obj.getString("\u0421\u043e\u0442\u0440\u0443\u0434\u043d\u0438\u043a");
                            employed = obj.getString("\u0423\u0432\u043e\u043b\u0435\u043d");
                            region = obj.getString("\u0424\u0438\u043b\u0438\u0430\u043b");
                            JSONArray jsonArray = obj.getJSONArray("\u0412\u0430\u043b\u044e\u0442\u044b");
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            String rate = jsonObject.getString("\u041a\u0443\u0440\u0441");
                            AppUtils.putPrefString(activity, R.string.pref_foreign_price, rate);
                            String codeNomenclature = obj.getString("\u041a\u043e\u0434\u0412\u041d\u043e\u043c\u0435\u043d\u043a\u043b\u0430\u0442\u043e\u0440\u0435");

                            AppUtils.putPrefString(activity, R.string.pref_code_nomenclature, codeNomenclature);
                        } catch (JSONException e) {
                            AppUtils.showToast(context, "Невалидный JSON");
                        }
                    }


                    AppUtils.logInfo("#MainActivity", message);

                    SharedPreferences prefs =
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    // A null exclusive, for example after a JSON failure, is passed to putString;
                    // SharedPreferences treats a null value as removing the key.
                    editor.putString(exclusiveKey, exclusive);
                    // Only the JSON format supplies a time zone, so the text format keeps the
                    // previously stored one.
                    if (timeZoneString != null) {
                        editor.putString(ukmKey, timeZoneString);
                    }
                    editor.apply();

                    // The checks run in this order: employed "0" with a non-empty executor comes
                    // first, then an empty executor, then first load versus refresh. The first
                    // match is the only one handled. A null executor skips the first two checks.
                    if (employed != null && employed.equals("0")
                            && executor != null && !executor.isEmpty()) { //уволен
                        // The device code is reset before registration opens, so checkUnswerCode
                        // will fail on the next start until registration is done again.
                        DeviceCodes.resetDeviceCode(context);//сбрасываем рег.код
                        openRegistration();
                    } else if (executor != null && executor.isEmpty()) { //сотрудник не задан
                        fioText.setText(String.format("%s\n[%s]", executor, AppConfig.getInstance(context).getManagerCode()));
                        AppUtils.showToast(context, "Неверный код менеджера или неправильно выбран сервер");
                    } else if (isLoading) {
                        fioText.setText(String.format("%s\n[%s]", executor, AppConfig.getInstance(context).getManagerCode()));
                        AppUtils.showToast(context, "Добро пожаловать "
                                + executor);
                        AppUtils.putPrefString(activity, R.string.pref_nameManager, executor);
                        if (isMerch != null) {
                            AppUtils.putPrefString(activity, R.string.pref_is_merch, isMerch);
                        }
                        // The region is saved and the Firebase sign-in starts only when the region
                        // is non-empty. The AuthManager token is set to the manager code in the
                        // same step.
                        if (region != null && !region.isEmpty()) {
                            AppConfig.saveRegion(activity, region);
                            signInAnonymously(region, executor, AppConfig.getInstance(activity).getManagerCode());
                            AuthManager.getInstance().setToken(AppConfig.getInstance(activity).getManagerCode());
                            MyApp.setUser(null);
                        }
                    } else { //режим обновления
                        // A refresh notifies EventBus subscribers with the plain string "OK" and
                        // updates the stored manager name.
                        EventBus.getDefault().
                                post("OK");
                        AppUtils.putPrefString(activity, R.string.pref_nameManager, executor);
                    }
                } else {
                    AppUtils.logInfo("#MainActivity", "Toast3" + arg1.getStringExtra("ErrorMessage"));
                    AppUtils.showToast(context, String.valueOf(arg1.getStringExtra("ErrorMessage")));
                    EventBus.getDefault().post("NEOK");
                }
            }
            // The progress dialog is closed on every received broadcast, whichever branch ran.
            if (progressDialog != null) progressDialog.dismiss();
        }
    }

    @Override
    public void onSyncRequested() {
        // Any running fetch process is killed and the AuthManager session is logged out before the
        // new request, so the old fetch cannot deliver its broadcast after the new one starts.
        killParamsService();
        AuthManager.getInstance().logout();
        Intent intent = new Intent(this, GetParamsIntentService.class);
        String managerCode = AppConfig.getInstance(this).getManagerCode();
        String server = AppConfig.getInstance(this).getFtpServer();
        // The fetch is refused when the manager code equals the zero-code resource or the FTP
        // server is empty. Note that the server type sent below comes from connectionServer, not
        // from the FTP server checked here.
        if (managerCode.equals(activity.getString(R.string.lb_zero_code_manager)) || server == null || server.isEmpty()) {
            AppUtils.logInfo("#MainActivity", "Toast1");
            AppUtils.showToast(this, "Неверный код менеджера или неправильно выбран сервер");
        } else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Идет загрузка параметров с сервера");
            progressDialog.setMessage("Пожалуйста подождите...");
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Отмена", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling kills the service process, so no result broadcast comes and the
                    // receiver's dismissal never runs; the dialog is dismissed here instead.
                    killParamsService();
                    progressDialog.dismiss();
                }
            });
            progressDialog.show();

            // Marks this fetch as a first load so that ParametersReceiver takes its greeting
            // branch.
            isLoading = true;
            AppConfig sConf = AppConfig.getInstance(this);
            String mCode = sConf.getManagerCode();
            String tServer = sConf.connectionServer;

            intent.putExtra("AgentCode", mCode);
            intent.putExtra("type_server", tServer);

            startService(intent);
        }
    }

    /**
     * При движении закрытой шторки обновляет счётчик непросмотренных акций в меню.
     *
     * @param newState Новое состояние шторки
     */
    @Override
    public void onDrawerStateChanged(int newState) {
        // Value 2 is DrawerLayout's settling state. The badge is recomputed only while a closed
        // drawer starts moving, meaning just before it opens.
        switch (newState) {
            // 2 - шторка в движении
            case 2:
                if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                    MyApp myApp = (MyApp) MyApp.getAppContext();
                    SQLiteDatabase db = myApp.getDatabase();
                    try {
                        // Counts unchecked promotions for the current server id. The badge is
                        // written only when the count is above zero, and any SQLite error ends the
                        // method quietly.
                        Cursor c = db.rawQuery(
                                "select * from PromotionChecked where promotion_check = 0 and promotion_region = "
                                        + AppConfig.getServerId(activity),
                                null);
                        if (c.getCount() > 0)
                            setMenuBadge(R.id.nav_promotion, c.getCount());
                        c.close();
                    } catch (SQLiteException se) {
                        return;
                    }
                }
                break;
        }

    }

    /**
     * Requires nav_promotion to have a TextView action view. onCreate attaches the menu_counter
     * view to the menu item at index 2, so this works only if that item is nav_promotion.
     */
    private void setMenuBadge(int menuItemId, int count) {
        TextView menuItem = (TextView) navigationView.getMenu()
                .findItem(menuItemId).getActionView();
        // A count of zero or less clears the text instead of showing "0".
        menuItem.setText(count > 0 ? String.valueOf(count) : null);
    }

    private void setToolbarTitles(String title, String subTitle) {
        if (toolbar != null) {
            // String.valueOf turns a null argument into the text "null", so callers pass "" when
            // there should be no subtitle.
            toolbar.setSubtitle(String.valueOf(subTitle));
            toolbar.setTitle(String.valueOf(title));
        }
    }

    /**
     * Инициализация и настройка
     * главного окна приложения.
     *
     * @param savedInstanceState Сохранённое состояние
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        String rsa = AppUtils.getPrefString(getApplicationContext(),
                R.string.pref_unswerCode);

        boolean isRegistered = false;
        // A stored code counts as registered when it is non-empty and differs from the one fixed
        // literal. That flag is passed to DeviceCodes.createDeviceCode before the comparison
        // below.
        if (rsa != null && !rsa.isEmpty() && !rsa.equals("0123456789ABCDEFFFFF")) {
            isRegistered = true;
        }
        AppUtils.logInfo("#MainActivity", "onCreate: " + rsa + "  " + DeviceCodes.getDeviceCode());
        DeviceCodes.createDeviceCode(this, isRegistered);
        // On a mismatch the activity goes to registration and returns before any view, receiver or
        // field is set up.
        if (!checkUnswerCode()) {
            openRegistration();
            return;
        }
        //устанавливаем соединение с сервером по умолчанию
        resetServerConnection();

        // AppConfig keeps this activity as its session listener from here on.
        AppConfig.sessionListener = this;
        activity = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle is set as the drawer listener here; addDrawerListener(this) at the end of
        // onCreate adds the activity beside it, so both receive drawer events.
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);

        View view = navigationView.getHeaderView(0);
        versionText = view.findViewById(R.id.txt_version_name);
        fioText = view.findViewById(R.id.txt_fio);
        version = BaseApp.getVersionName();
        versionText.setText(String.format("Версия: %s", version));

        FragmentManager fragmentManager = getFragmentManager();
        navigationView.setNavigationItemSelectedListener(this);
        // Menu item index 2 is marked checked and gets the counter view that setMenuBadge later
        // fills.
        navigationView.getMenu().getItem(2).setChecked(true);
        LayoutInflater inflater = getLayoutInflater();
        View promotionView = inflater.inflate(R.layout.menu_counter, null);
        navigationView.getMenu().getItem(2).setActionView(promotionView);
        actionBar = getSupportActionBar();

        // Startup always clears the back stack and shows StatisticsFragment as the root screen.
        fragmentManager.popBackStack(null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getFragmentManager().
                beginTransaction().
                replace(R.id.contentMain, new StatisticsFragment()).
                commit();

        parametersReceiver=new ParametersReceiver();

        //Регистрация события по которому принимаем список параметров для работы
        // с сервера
        IntentFilter filter = new IntentFilter("com.example.mtrade.get.parameters.for.work");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from
        // other apps are not delivered to it.
        if (android.os.Build.VERSION.SDK_INT >= 33) registerReceiver(
                parametersReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED
        ); else registerReceiver(parametersReceiver, filter);

        String managerName = AppUtils.getPrefString(this, R.string.pref_nameManager);
        if (managerName != null && !managerName.isEmpty()) {
            fioText.setText(managerName + "\n[" + AppConfig.getInstance(this).getManagerCode() + "]");
        }
        String uId = AppConfig.getServerCode(this);
        String agentCode = AppConfig.getInstance(this).getManagerCode();
        // The startup sign-in needs a stored manager name, a server code and a manager code that
        // is not the zero-code resource. Otherwise sign-in waits for the greeting branch of
        // ParametersReceiver.
        if (managerName != null && !managerName.isEmpty() &&
                uId != null && !uId.isEmpty() &&
                agentCode != null && !agentCode.isEmpty() &&
                !agentCode.equals(getString(R.string.lb_zero_code_manager))
        ) {
            signInAnonymously(uId, managerName, agentCode);
            AuthManager.getInstance().setToken(agentCode);
        }

        AppUpdaterUtils appUpdater = new AppUpdaterUtils(this);
        // onSuccess runs whatever isUpdateAvailable says, and hands the display to a separate
        // AppUpdater with custom text, an empty title and no do-not-show-again button.
        appUpdater.withListener(new AppUpdaterUtils.UpdateListener() {
            @Override
            public void onFailed(AppUpdaterError error) {
                AppUtils.logInfo("AppUpdater Error", "Something went wrong");
            }

            @Override
            public void onSuccess(Update update, Boolean isUpdateAvailable) {
                AppUpdater alert = new AppUpdater(activity);
                alert.setContentOnUpdateAvailable(getString(R.string.update_message, update.getLatestVersion()));
                alert.setTitleOnUpdateAvailable("");
                alert.setButtonDoNotShowAgain(null);
                alert.start();
            }
        });
        appUpdater.start();

        checkFakeGpsApps();

        // The result arrives asynchronously in onProviderInstalled or onProviderInstallFailed.
        ProviderInstaller.installIfNeededAsync(this, this);

        // Added after the toggle was set, so onDrawerStateChanged here runs alongside the toggle's
        // own handling.
        drawerLayout.addDrawerListener(this);
    }

    /**
     * Освобождение ресурсов
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppUtils.logInfo("#MainActivity", "onDestroy");
        // The null check covers the early-return path of onCreate, where the receiver was never
        // registered.
        if (parametersReceiver != null) {
            unregisterReceiver(parametersReceiver);
            parametersReceiver = null;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Retries the install once after the recovery dialog returns with request code 1. The flag
        // is reset in every case.
        if (needsReload) {
            ProviderInstaller.installIfNeededAsync(this, this);
        }
        needsReload = false;
    }

    @Override
    protected void onResume() {
        // The check runs on every resume, including the return from a settings screen it opened,
        // so that screen opens again while a matching app stays installed.
        checkFakeGpsApps();
        super.onResume();

    }

    /**
     * The fetch service runs in its own process named after the package plus
     * ":GetParamsIntentService". The first process with that name is killed and the search stops.
     */
    private void killParamsService(){
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo info : procList) {
                if (info.processName.equals(getPackageName() + ":GetParamsIntentService")) {
                    android.os.Process.killProcess(info.pid);
                    return;
                }
            }
        }

    }

    /**
     * Запоминает возврат из диалога восстановления провайдера безопасности,
     * чтобы повторить его установку в onPostResume.
     *
     * @param requestCode Код запроса
     * @param resultCode  Код результата
     * @param data        Данные результата
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the one passed to showErrorDialogFragment in onProviderInstallFailed.
        // The result code is not checked.
        switch (requestCode) {
            case 1:
                this.needsReload = true;
        }
    }

    /**
     * Метод вызываемый при ошибке в обновлении приложения провайдера безопасности для работы с сетью.
     *
     */
    private void onProviderUpdateFailed() {
        AppUtils.logInfo("#MainActivity",
                "This is reached if the provider cannot be updated for some reason App should consider all"
                        + " HTTP communication to be vulnerable, and take appropriate action.");
    }

    @Override
    public void onProviderInstalled() {
        AppUtils.logInfo("#MainActivity",
                "Provider is up-to-date, app can make secure network calls.");

    }

    /**
     * Метод вызываемый при ошибке в обновлении приложения провайдера безопасности для
     * работы с сетью с показом ошибки пользователю.
     *
     * @param errorCode Код ошибки для построения диалога.
     */
    @Override
    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
        // For user-resolvable errors, a dialog is shown with request code 1, and cancelling it
        // logs the failure. Other errors are logged at once.
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        if (availability.isUserResolvableError(errorCode)) {
            availability.showErrorDialogFragment(
                    this,
                    errorCode,
                    1,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // The user chose not to take the recovery action
                            onProviderUpdateFailed();
                        }
                    });
        } else {
            onProviderUpdateFailed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dashboard asks through this activity; its answer goes on to the screen. An empty
        // answer (a request already open) is not, or the screen would ask again at once.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.contentMain);
        if (fragment != null && grantResults.length > 0)
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Titles are refreshed for the fragment that is current at this moment, before any pop
        // happens.
        updateTitle(null);
        FragmentManager fragmentManager = getFragmentManager();
        int backStackCount = fragmentManager.getBackStackEntryCount();
        Fragment fragment = getFragmentManager().findFragmentById(R.id.contentMain);
        AppUtils.logInfo("#MainActivity", "backStackCount1: " + backStackCount);

        // Settings always returns to a fresh StatisticsFragment root, whatever the stack holds.
        if (fragment instanceof SettingsFragment) {
            fragmentManager.popBackStack(null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.
                    beginTransaction().
                    replace(R.id.contentMain, new StatisticsFragment()).
                    commit();
        } else if (fragment instanceof GoodsTreeFragment && backStackCount > 0) {
            GoodsTreeFragment goodsFragment = (GoodsTreeFragment) fragment;
            Fragment fragmentCall = fragment.getTargetFragment();
            if (fragmentCall != null) {
                Intent mIntent = new Intent();
                ArrayList<GoodsInDocument> goodsInDocuments = goodsFragment.documents;
                mIntent.putExtra(GoodsInDocument.KEY, goodsInDocuments);
                fragmentCall.onActivityResult(fragment.getTargetRequestCode(),
                        Activity.RESULT_OK, mIntent);
            }
            fragmentManager.popBackStack();
        } else if (fragment instanceof GoodsListFragment2) {
            GoodsListFragment2 glf = (GoodsListFragment2) fragment;

            if (fragment.getTargetFragment() != null) {
                Intent itt = new Intent();
                ArrayList<GoodsInDocument> goodsInDocuments = glf.goodsInDocs;
                itt.putExtra(GoodsInDocument.KEY, goodsInDocuments);
                fragment.getTargetFragment().
                        onActivityResult(fragment.getTargetRequestCode(),
                                Activity.RESULT_OK, itt);
            }
            fragmentManager.popBackStack();
        } else if (fragment instanceof VisitTabsFragment && backStackCount > 0) {
            fragmentManager.
                    beginTransaction().
                    remove(fragment).
                    commit();
            fragmentManager.popBackStack();
        } else if (fragment instanceof PrivacyPolicyFragment) {
            ((PrivacyPolicyFragment) fragment).handleBack();
        } else if (fragment instanceof SalesPlansFragment) {

            // With a target, the plans screen is replaced by a new VisitTabsFragment that keeps
            // the original request code. From Android O its target is the parent fragment of the
            // plans screen; before that, it is the new fragment itself.
            if (fragment.getTargetFragment() != null) {
                fragmentManager.
                        beginTransaction().
                        remove(fragment).
                        commit();
                fragmentManager.popBackStack();
                Fragment clientsFragment = new VisitTabsFragment();
                clientsFragment.setTargetFragment(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? fragment.getParentFragment() : clientsFragment,
                        fragment.getTargetRequestCode()
                );
                fragmentManager.
                        beginTransaction().
                        replace(R.id.contentMain, clientsFragment).
                        commit();

            } else {
                fragmentManager.popBackStack();
            }
        } else if (fragment instanceof ClientCreditFragment) {
            fragmentManager.popBackStack();
        } else {
            // Generic handling: an open drawer is closed first, then a non-empty stack is popped
            // by the platform, and at the root two presses are needed to exit.
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                if (backStackCount > 0) {
                    super.onBackPressed();
                } else {
                    // Example: the first press sets exitPending and shows the toast. A second
                    // press within 2000 ms finds it true and finishes the activity. After 2000 ms
                    // the delayed task resets it.
                    if (exitPending)
                        super.onBackPressed();
                    exitPending = true;
                    AppUtils.showToast(this,"Для выхода из приложения нажмите еще раз");
                    new Handler().postDelayed(() -> exitPending = false, 2000);
                }
            }
        }
    }

    @Override
    public void onDrawerSlide(View view, float v) {

    }

    @Override
    public void onDrawerOpened(View view) {

    }

    @Override
    public void onDrawerClosed(View view) {

    }

    /**
     * Диалог проверки обновлений приложения
     *
     * @return Диалог запроса обновлений.
     */
    protected Dialog createUpdateDialog() {
        // Not cancelable, so only "yes" (open the store page) or "no" closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.cap_confirm));
        builder.setMessage(getString(R.string.mes_load_update));
        builder.setIcon(R.mipmap.main_icon);
        builder.setPositiveButton(getString(R.string.bt_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openMarketPage();
                    }
                });
        builder.setNegativeButton(getString(R.string.bt_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.setCancelable(false);

        return builder.create();
    }

    /**
     * Отображает дерево товаров по заданным параметрам
     *
     * @param loadType         Тип загрузки (все остатки, избранное ...)
     * @param selectedNode     Текущий выбранный узел дерева
     * @param mode             Режим работы с деревом (цены, добавление в документ)
     * @param selectedAgent    Выбранный агент
     */
    private void showGoodsTree(byte loadType, Node selectedNode, byte mode,
                               Client selectedAgent) {
        // Every call also sets "price" to "ok". The back stack is cleared before the tree is added
        // under the tag "!->GoodsTreeFragment", so the tree is the root and updateTitle hides the
        // back arrow.
        Bundle bundle = new Bundle();
        bundle.putByte("LoadType", loadType);
        bundle.putParcelable("Node", selectedNode);
        bundle.putByte("Mode", mode);
        bundle.putParcelable("SelectedClient", selectedAgent);
        bundle.putString("price", "ok");
        Fragment fragment = new GoodsTreeFragment();
        fragment.setArguments(bundle);
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStack(null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().
                replace(R.id.contentMain, fragment, "!->GoodsTreeFragment").commit();
    }

    /**
     * Открыть домашнюю страницу приложения на маркете
     */
    private void openMarketPage() {
        final String appPackageName = getPackageName();
        try {
            // Opens a store search for this package through the market scheme. If no app handles
            // that scheme, the Google Play web page for the package opens in the browser instead.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://search?q=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id="
                            + appPackageName)));
        }
    }

    /**
     * Открыть страницу регистрации
     */
    private void openRegistration(){
        // The activity finishes itself after starting registration, so going back cannot return to
        // it.
        Intent intent = new Intent(this, RegistrationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void updateTitle(String title){
        // Picks the title and subtitle from the type of the fragment in contentMain. Root screens
        // hide the back arrow and return early; other known screens fall through to showBackArrow;
        // an unknown fragment returns without changing the arrow. Exceptions, such as a goods tree
        // without arguments, are only printed.
        try {
            FragmentManager fragmentManager = getFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.contentMain);
            int backStackCount = fragmentManager.getBackStackEntryCount();
            if (fragment instanceof GoodsTreeFragment) {
                GoodsTreeFragment gtf = (GoodsTreeFragment) fragment;
                String[] priceTypes = getResources().
                        getStringArray(R.array.list_prices);
                byte selectedPriceType = 1;
                byte discount = 0;
                String subTitle = "Цена: ";
                Client selectedClient = gtf.getArguments().
                        getParcelable("SelectedClient");
                byte loadType = gtf.getArguments().
                        getByte("LoadType");
                // Example: with 4 price types and a client with mPriceType 2 and mDiscount 5, the
                // subtitle is "Цена: " + priceTypes[2] + ". Скидка 5%". An mPriceType of 7 falls
                // back to index 1, and without a client index 1 is used with no discount.
                if (selectedClient != null) {
                    selectedPriceType = selectedClient.mPriceType <
                            priceTypes.length ? selectedClient.mPriceType : 1;
                    discount = selectedClient.mDiscount;
                }
                subTitle += priceTypes[selectedPriceType];
                if (discount != 0)
                    subTitle += String.format(Locale.US, ". Скидка %d%%", discount);

                // Only loadType 5 shows "Акции". Every other load type, including the 0 that
                // missing arguments give, shows the goods list with the price subtitle.
                if (loadType == 5) {
                    if (actionBar != null) {
                        actionBar.setTitle("Акции");
                        actionBar.setSubtitle("");
                    }
                }
                else {
                    actionBar.setTitle("Список товаров");
                    if (subTitle != null)
                        actionBar.setSubtitle(subTitle);
                }

                if (backStackCount <= 0) {
                    hideBackArrow();
                    return;
                }

            } else if (fragment instanceof GoodsInfoFragment2) {
                setToolbarTitles("Информация о товаре", "");
            } else if (fragment instanceof VisitTabsFragment) {
                if (backStackCount <= 0) {
                    setToolbarTitles("Новый визит", "Клиенты");
                    hideBackArrow();
                    return;
                }else {
                    setToolbarTitles("Клиенты", "");
                }
            } else if (fragment instanceof StatisticsFragment) {
                setToolbarTitles("Статистика", "");
                hideBackArrow();
                return;
            } else if (fragment instanceof WorkModeFragment) {
                setToolbarTitles("Статистика", "Подробнее");
            } else if (fragment instanceof VisitFragmentContain) {
                setToolbarTitles("Новый визит", "Выберите действие");
            } else if (fragment instanceof OrderCommonFragment) {
                setToolbarTitles("Новая Заявка", "");
            } else if (fragment instanceof OrderGoodsFragment) {
                // In test mode the target request code decides the title: 19 shows "Новая задача",
                // and any other value shows "Новый Мониторинг".
                if (AppConfig.isTestMode())setToolbarTitles((fragment.getTargetRequestCode() == 19?"Новая задача":"Новый Мониторинг"), "Список товаров");
                else setToolbarTitles("Новая заявка", "Список товаров");
            } else if (fragment instanceof ClientTicketFragment) {
                setToolbarTitles("Заявки клиента", "");
            } else if (fragment instanceof ClientSelectFragment) {
                setToolbarTitles("Заявки клиента", "Выберите клиета");
                hideBackArrow();
                return;
            } else if (fragment instanceof SettingsFragment) {
                setToolbarTitles("Настройки", "");
            }else if (fragment instanceof ClientCreditFragment) {
                setToolbarTitles("Оплаты", "");
            }else if (fragment instanceof SalesPlansFragment) {
                setToolbarTitles("Спецификация сотрудничества", "");
            } else if (fragment instanceof PdfFragment){
                setToolbarTitles("Стандарты работы с сетями", "");
                // The "faq" title replaces the default PDF title that was just set.
                if (title!=null && title.equals("faq")){
                    setToolbarTitles("Инструкция", "");
                }
            } else if (fragment instanceof HelpFragment){
                setToolbarTitles("Помощь и поддержка", "");
                hideBackArrow();
                return;
            } else if (fragment instanceof VisitJournalFragment){
                setToolbarTitles("Выберите визит", "");
            } else if (fragment instanceof ContactListFragment){
                setToolbarTitles("Контакты", "");
            } else if (fragment instanceof ContactEditorFragment){
                // A null title becomes "Новый" and is used as the subtitle under "Контакты".
                if (title==null) title = "Новый";
                toolbar.setSubtitle(title);
                setToolbarTitles("Контакты", title);

            }else if (fragment instanceof PrivacyPolicyFragment){
                setToolbarTitles("Политика конфиденциальности", "");
            } else {
                return;
            }
            showBackArrow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the drawer indicator for an up arrow that runs onBackPressed. The listener is
     * installed only once until hideBackArrow clears it and resets the flag.
     */
    private void showBackArrow(){
        if(actionBar!=null && drawerToggle!=null){
            drawerToggle.setDrawerIndicatorEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (!backArrowShown){
                drawerToggle.setToolbarNavigationClickListener(view -> onBackPressed());
                backArrowShown = true;
            }
        }
    }

    /**
     * Restores the drawer indicator, removes the back listener and resets the flag, so the next
     * showBackArrow installs the listener again.
     */
    private void hideBackArrow(){
        if(actionBar!=null && drawerToggle!=null){
            actionBar.setDisplayHomeAsUpEnabled(false);
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerToggle.setToolbarNavigationClickListener(null);
            backArrowShown = false;
        }

    }

}
