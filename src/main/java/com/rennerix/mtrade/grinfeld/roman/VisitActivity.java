/*
 * Runs one client visit by swapping fragments in the single contentMain container, starting from a
 * LocationFragment built for the client passed in the launching intent. updateTitle checks which
 * fragment currently fills contentMain and sets the toolbar title, subtitle and up arrow to match,
 * and onBackPressed routes Back per fragment type, often handing selected goods back to a target
 * fragment through onActivityResult before popping. Once onVisitCreated supplies a Visit, a
 * repeating timer keeps pushing that visit's end time forward and saving it, until onDestroy
 * resets the timer and drops the visit.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rennerix.mtrade.grinfeld.roman.interfaces.ActivityHost;
import com.rennerix.mtrade.grinfeld.roman.interfaces.VisitCallback;
import com.rennerix.mtrade.grinfeld.roman.contacts.ContactEditorFragment;
import com.rennerix.mtrade.grinfeld.roman.contacts.ContactListFragment;
import com.rennerix.mtrade.grinfeld.roman.util.RepeatingCountdown;
import com.rennerix.mtrade.grinfeld.roman.entity.Client;
import com.rennerix.mtrade.grinfeld.roman.entity.GoodsInDocument;
import com.rennerix.mtrade.grinfeld.roman.entity.Visit;
import com.rennerix.mtrade.grinfeld.roman.fragments.ClientTicketFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.VisitFragmentContain;
import com.rennerix.mtrade.grinfeld.roman.fragments.VisitJournalFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.GoodsTreeFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.WorkModeFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.LocationFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.OrderCommonFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.OrderGoodsFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.PdfFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.ClientCreditFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.SalesPlansFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.SettingsFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.GoodsListFragment2;
import com.rennerix.mtrade.grinfeld.roman.fragments.ClientSelectFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.VisitTabsFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.StatisticsFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.TaskAddEditFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.GoodsInfoFragment2;
import com.rennerix.mtrade.grinfeld.roman.help.HelpFragment;

import java.util.ArrayList;
import java.util.Locale;

public class VisitActivity extends AppCompatActivity implements ActivityHost, VisitCallback{

    /**
     * Assigned once in onCreate and installed as the support action bar; updateTitle writes the
     * titles straight into it.
     */
    private Toolbar toolbar;
    /**
     * Built in onCreate, started by onVisitCreated, and reset in onDestroy only when a visit was
     * set.
     */
    private RepeatingCountdown visitTimer;
    /**
     * Null until onVisitCreated; the timer callback does nothing while it is null, and onDestroy
     * clears it again.
     */
    private Visit visit = null;


    /**
     * Shows the up arrow; clicks on it arrive as android.R.id.home and onOptionsItemSelected turns
     * them into onBackPressed. Does nothing if no action bar is installed.
     */
    private void enableUpNavigation() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Does nothing if the toolbar is not assigned yet; the subtitle is set before the title.
     */
    private void setToolbarTitles(String title, String subtitile) {
        if (toolbar != null) {
            toolbar.setSubtitle(String.valueOf(subtitile));
            toolbar.setTitle(String.valueOf(title));
        }
    }

    @Override
    public void updateTitle(String title) {
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.contentMain);
        int backStackCount = fm.getBackStackEntryCount();

        if (fragment instanceof GoodsTreeFragment) {

            GoodsTreeFragment gtf = (GoodsTreeFragment) fragment;

            String[] priceTypes = getResources().getStringArray(R.array.list_prices);
            Client client = gtf.getArguments().getParcelable("SelectedClient");
            byte loadType = gtf.getArguments().getByte("LoadType");

            int visitFlag = gtf.getArguments().getInt("visit");

            // Defaults used when there is no client or its price type is out of range: with 3
            // entries in list_prices and mPriceType 5, the index stays 1 and the second entry is
            // shown.
            byte priceTypeIndex = 1;
            byte discount = 0;

            if (client != null) {

                if(priceTypes.length > client.mPriceType){ // проверка на корректное получение установленного ценового типа
                    priceTypeIndex = client.mPriceType;
                }
                discount = client.mDiscount;
            }

            // With discount 5 the subtitle becomes the price label plus ". Скидка 5%"; %% prints a
            // literal percent sign and Locale.US keeps the digits ASCII.
            title = "Цена: " + priceTypes[priceTypeIndex];
            if (discount != 0) {
                title += String.format(Locale.US, ". Скидка %d%%", discount);
            }

            // For load type 5 the price text built above is not used; when the visit flag is 1 the
            // toolbar is left unchanged.
            if(loadType == 5){ // Акции
                if(visitFlag != 1){
                    setToolbarTitles("Акции", "");
                }
            }else {
                setToolbarTitles("Список товаров", title);
            }

        } else if (fragment instanceof GoodsInfoFragment2) {
            title = "Информация о товаре";
            toolbar.setTitle(title);
            toolbar.setSubtitle("");
            enableUpNavigation();
        } else if (fragment instanceof VisitTabsFragment) {
            String clientTitle = "Клиенты";
            // A non-empty back stack means the client tabs were opened over another screen, so
            // they get a plain title and the up arrow; at the root they show the new-visit title
            // without an up arrow.
            if (backStackCount > 0) {
                toolbar.setTitle(clientTitle);
                toolbar.setSubtitle("");
                enableUpNavigation();
            } else {
                toolbar.setTitle("Новый визит");
                toolbar.setSubtitle("Клиенты");
            }
        } else if (fragment instanceof StatisticsFragment) {
            toolbar.setTitle("Статистика");
            toolbar.setSubtitle("");
        } else if (fragment instanceof WorkModeFragment) {
            toolbar.setTitle("Статистика");
            toolbar.setSubtitle("Подробнее");
            enableUpNavigation();
        } else if (fragment instanceof LocationFragment) {

            toolbar.setTitle("Новый визит");
            toolbar.setSubtitle("Определение местоположения");
            enableUpNavigation();
        } else if(fragment instanceof VisitFragmentContain) {
            toolbar.setTitle("Новый визит");
            toolbar.setSubtitle("Выберите действие");
            enableUpNavigation();
        } else  if(fragment instanceof  OrderCommonFragment){
            toolbar.setTitle("Новая Заявка");
            toolbar.setSubtitle("");
            enableUpNavigation();
        } else if(fragment instanceof OrderGoodsFragment){
            // In test mode the target request code picks the title: 19 gives the task title, any
            // other code the monitoring title.
            if(AppConfig.isTestMode()) {
                if(fragment.getTargetRequestCode() == 19){
                    toolbar.setTitle("Новая задача");
                }else {
                    toolbar.setTitle("Новый Мониторинг");
                }
            }else {
                toolbar.setTitle("Новая Заявка");
            }
            toolbar.setSubtitle("Список товаров");
            enableUpNavigation();
        } else if(fragment instanceof ClientTicketFragment){
            toolbar.setTitle("Заявки клиента");
            toolbar.setSubtitle("");
            enableUpNavigation();
        } else if(fragment instanceof ClientSelectFragment){
            toolbar.setTitle("Заявки клиента");
            toolbar.setSubtitle("Выберите клиета");
        }else if (fragment instanceof SettingsFragment){
            toolbar.setTitle("Настройки");
            toolbar.setSubtitle("");
            enableUpNavigation();
        } else if(fragment instanceof ClientCreditFragment){
            toolbar.setTitle("Оплаты");
            toolbar.setSubtitle("");
            enableUpNavigation();
        } else if(fragment instanceof SalesPlansFragment){
            toolbar.setTitle("Спецификация сотрудничества");
            toolbar.setSubtitle("");
            enableUpNavigation();
        } else if(fragment instanceof PdfFragment){
            String titlePdf = "Стандарты работы с сетями";
            // Only the exact string "faq" switches to the instructions title; null keeps the
            // default.
            if(title != null && title.equals("faq")){
                titlePdf = "Инструкция";
            }
            toolbar.setTitle(titlePdf);
            toolbar.setSubtitle("");
            enableUpNavigation();
        } else if(fragment instanceof HelpFragment){
            toolbar.setTitle("Помощь и поддержка");
            toolbar.setSubtitle("");
        } else if(fragment instanceof VisitJournalFragment){
            toolbar.setTitle("Выберите визит");
            toolbar.setSubtitle("");
            enableUpNavigation();
        } else if(fragment instanceof ContactListFragment){
            toolbar.setTitle("Контакты");
            toolbar.setSubtitle("");
            enableUpNavigation();
        } else if(fragment instanceof ContactEditorFragment){
            toolbar.setTitle("Контакты");
            // A null title is shown as the subtitle "Новый".
            if(title == null){
                title = "Новый";
            }
            toolbar.setSubtitle(title);
            enableUpNavigation();
        }
    }

    @Override
    public void onBackPressed() {

        // Refreshes the toolbar for the fragment still on screen, before any popping below.
        updateTitle(null);

        FragmentManager fm = getFragmentManager();

        // Captured before any pop, so the branches test the depth the user pressed Back from.
        final int fromTab = fm.getBackStackEntryCount();
        Fragment fragment = getFragmentManager().findFragmentById(R.id.contentMain);

        if (fragment instanceof SettingsFragment) {
            // Pops the whole back stack (null name, inclusive) and shows a fresh
            // StatisticsFragment instead of returning to whatever was under the settings.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction transaction = fm.beginTransaction()
                    .replace(R.id.contentMain, new StatisticsFragment());

            transaction.commit();

        }else if(fragment instanceof LocationFragment){

            LocationFragment locationFragment = (LocationFragment)fragment;
            // The activity does not pop here; LocationFragment decides through confirmCancel.
            locationFragment.confirmCancel();

        } else if(fragment instanceof VisitFragmentContain){
            // Clears the activity back stack first, then looks at what the visit screen shows in
            // its visit_bottom slot.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            FragmentManager fmCL;
            // Child fragment managers need API 17; on older versions visit_bottom is looked up in
            // the activity's own manager.
            if(Build.VERSION.SDK_INT >= 17){
                fmCL = fragment.getChildFragmentManager();
            } else {
                fmCL = getFragmentManager();
            }

            // An open task editor is saved (except in test mode) and popped from the child stack,
            // and Back ends there; without one, the user is asked to confirm completing the visit.
            if (fmCL.findFragmentById(R.id.visit_bottom) instanceof TaskAddEditFragment) {
                final TaskAddEditFragment task = (TaskAddEditFragment) fmCL.findFragmentById(R.id.visit_bottom);
                if(!AppConfig.isTestMode()){
                    task.saveTask();
                }
                fmCL.popBackStack();
                return;
            }else {
                VisitFragmentContain vcf = (VisitFragmentContain)fragment;
                vcf.confirmCompleteVisit();
            }
        } else if(fragment instanceof GoodsTreeFragment){
            // When stacked, gtf.documents goes to the target fragment under GoodsInDocument.KEY
            // with RESULT_OK and the target request code, so the caller gets the selection before
            // the tree is popped. At the root, Back falls to the default only when the "visit"
            // argument is 1 and is ignored otherwise.
            if(fromTab > 0) {
                GoodsTreeFragment gtf = (GoodsTreeFragment) fragment;
                Fragment targetFragment = fragment.getTargetFragment();
                if (targetFragment != null) {
                    ArrayList<GoodsInDocument> goodsInDocuments = gtf.documents;
                    Intent intent = new Intent();
                    intent.putExtra(GoodsInDocument.KEY, goodsInDocuments);
                    targetFragment.onActivityResult(fragment.getTargetRequestCode(), RESULT_OK, intent);
                }

                fm.popBackStack();
            }else if(fromTab == 0 && fragment.getArguments().getInt("visit") == 1){
                super.onBackPressed();
            }else{
                return;
            }
        } else  if(fragment instanceof GoodsListFragment2){
            // Same hand-back as the goods tree, using goodsInDocs; the list is popped even when it
            // has no target.
            GoodsListFragment2 lp = (GoodsListFragment2) fragment;

            if (fragment.getTargetFragment() != null) {
                final ArrayList<GoodsInDocument> goodsInDocuments = lp.goodsInDocs;
                Intent intent = new Intent();
                intent.putExtra(GoodsInDocument.KEY, goodsInDocuments);
                fragment.getTargetFragment().onActivityResult(fragment.getTargetRequestCode(), RESULT_OK, intent);
            }
            fm.popBackStack();
        }
        else if ((fragment instanceof VisitTabsFragment) && fromTab > 0) {
            fm.beginTransaction().remove(fragment).commit();
            fm.popBackStack();
        } else if(fragment instanceof  SalesPlansFragment){
            // With no target, Back just pops. With one, the screen is removed and popped, and a
            // new VisitTabsFragment replaces contentMain, keeping the same request code. Its
            // target is the plans screen's parent fragment on API 26 and above, and the new
            // fragment itself below that.
            if(fragment.getTargetFragment() == null) {
                fm.popBackStack();
            }else{
                fm.beginTransaction().remove(fragment).commit();
                fm.popBackStack();
                Fragment pl = new VisitTabsFragment();
                pl.setTargetFragment(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? fragment.getParentFragment() : pl,
                        fragment.getTargetRequestCode());
                FragmentTransaction transaction = getFragmentManager().beginTransaction()
                        .replace(R.id.contentMain, pl);
                transaction.commit();
            }
        }else if(fragment instanceof ContactListFragment){
            ContactListFragment clf = (ContactListFragment)fragment;
            // The contact list may show an update reminder instead of closing; it is popped only
            // when no confirmation is needed.
            if(clf.shouldConfirmExit()){
                clf.showUpdateReminder();
            }else {
                fm.popBackStack();
            }
        }else if(fragment instanceof ClientCreditFragment){
            fm.popBackStack();
        }
        else {
            // Any other fragment gets the platform's default Back handling.
            super.onBackPressed();
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Each time the callback runs with a visit set, the end time moves forward by
        // durationMillis and is saved through visit.update: an end time T becomes T + 2000. The
        // log prints the end time before the extension.
        visitTimer = new RepeatingCountdown(durationMillis) {
            // продлевает время окончания текущего визита
            @Override
            public void onTick2(long millisUntilFinished) {
                if (visit != null) {
                    long endVisitTime = visit.getEndTime();
                    visit.setEndTime(endVisitTime + durationMillis);
                    visit.update(getApplicationContext());
                    AppUtils.logInfo("#VisitActivity", "endTime" + ":" + endVisitTime);
                }
            }
        };

        // On a fresh start the screen starts at LocationFragment for the client in
        // EXTRA_CLIENT.
        if (savedInstanceState == null) {
            // Runs only on a fresh start; after recreation the fragment manager restores
            // contentMain itself, so adding here would stack a second LocationFragment. The client
            // extra is passed on as read, even if it is absent.
            Intent intent = getIntent();
            Client cl = intent.getParcelableExtra("EXTRA_CLIENT");
            LocationFragment fgl = LocationFragment.newInstance(cl);
            getFragmentManager().beginTransaction()
                    .replace(R.id.contentMain, fgl)
                    .commit();
        }

    }

    /**
     * Static, so it is set when the class loads, before onCreate reads it. The same 2000 ms is
     * given to the timer and used as the step added to the end time.
     */
    private static int durationMillis = 2000;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (visit != null) {
            visitTimer.reset();
            visit = null;

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onVisitCreated(Visit visit) {
        this.visit = visit;
        visitTimer.start();
    }
}
