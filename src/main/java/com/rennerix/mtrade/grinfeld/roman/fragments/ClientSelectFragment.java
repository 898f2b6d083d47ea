/*
 * Shows clients loaded from the app database in a list, and sends a tapped client to the screen
 * picked by this fragment's target request code. With arguments it sits inside a visit pager: the
 * "position" argument picks the tab, and tab 0 loads only actual clients while any other tab loads
 * all of them. Without arguments it uses position 1 and opens a client ticket on tap. Submitting a
 * query in the action bar SearchView swaps the adapter to name matches and sets the static
 * searchActive flag, which list clicks and the context menu read to decide which list a position
 * indexes into. Collapsing the search clears the flag and reloads the tab. The static fields
 * viewPagerPosition and searchActive are shared by every instance.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.VisitActivity;
import com.rennerix.mtrade.grinfeld.roman.adapter.ClientListAdapter;
import com.rennerix.mtrade.grinfeld.roman.components.CustomViewPager;
import com.rennerix.mtrade.grinfeld.roman.entity.Client;
import com.rennerix.mtrade.grinfeld.roman.entity.Order;
import com.rennerix.mtrade.grinfeld.roman.entity.Returns;
import com.rennerix.mtrade.grinfeld.roman.interfaces.ActivityHost;

import java.util.ArrayList;
import java.util.Locale;

public class ClientSelectFragment extends ListFragment {

    private Context context;
    private ListView listView;
    /**
     * Last list loaded by loadClients. If a later load fails it keeps its previous value.
     */
    private ArrayList<Client> clients;
    /**
     * Result of the last submitted search. While searchActive is true, list and context-menu
     * positions index into this list and not into clients.
     */
    private ArrayList<Client> searchResults;
    private ClientListAdapter adapter;
    View rootView;
    /**
     * Static, so every instance shares it. onCreateView writes it from the "position" argument (or
     * 1), and pageChangeListener overwrites it when a page is selected.
     */
    public static int viewPagerPosition;
    /**
     * Static; set to true in onQueryTextSubmit and back to false in onMenuItemActionCollapse.
     */
    public static boolean searchActive;
    public static boolean attached;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    SearchView searchView;
    SearchView.OnQueryTextListener queryListener;
    MenuItem searchMenuItem;

    /**
     * Request code 15 looks up the client of the open order and 16 the client of the open return,
     * using Client.find over clients. Any other code, or no open order or return, gives -1, which
     * refreshList treats as nothing to highlight.
     */
    private int findCurrentClientIndex(){
        Client clientCurrent = null;
        switch (getTargetRequestCode()){
            case 15:
                if (Order.getOrder() != null) clientCurrent = Order.getOrder().getClient();
                break;

            case 16:
                if (Returns.getReturn() != null) clientCurrent = Returns.getReturn().getClient();
                break;
                default:
                    break;
        }
        return (clientCurrent != null) ? Client.find(clients, clientCurrent) : -1;
    }

    /**
     * Builds a font tag for Html.fromHtml. For example ("Director:", "#626d7f") gives <font
     * color=#626d7f>Director:</font>.
     */
    private String wrapColorText(String text, String color){
        return "<font color="+color+">"+text+"</font>";
    }



    /**
     * The byte is used directly as an index into R.array.list_prices. A value outside the array,
     * including any negative byte, throws ArrayIndexOutOfBoundsException.
     */
    private String priceTypeName(byte type){
        String[] list = getResources().getStringArray(R.array.list_prices);
        return list[type];
    }

    /**
     * Matches the UpperName column with LIKE and wildcards on both sides; "IVAN" becomes "%IVAN%".
     * The query is a bound argument, so it is never parsed as SQL, but % and _ inside it still act
     * as wildcards. On an exception it logs, shows a toast and returns null.
     */
    private  ArrayList<Client> searchClients(String query){
        ArrayList<Client> clients = null;
        String where = String.format("%s like ?", "UpperName");
        String[] selectionArgs = { "%" + query + "%"};
        try {
            clients = Client.loadList(((MyApp)getActivity().getApplication()).getDatabase(), where, selectionArgs);

        } catch (Exception e) {
            AppUtils.logError("!->ClientListFragment", e.toString());
            AppUtils.showToast(context, e.toString());
        }
        return clients;
    }


    /**
     * Writes the field as well as returning it. On failure the field is left unchanged, so the
     * caller gets the previous list, or null if nothing was ever loaded.
     */
    private ArrayList<Client> loadClients(boolean isActual) {

        try {
            clients = Client.loadList(((MyApp)getActivity().getApplication()).getDatabase(), isActual);
        } catch (Exception e) {
            AppUtils.logError("!->ClientListFragment", e.toString());
            AppUtils.showToast(context, e.toString());
        }
        return clients;
    }

    /**
     * A new adapter is built only when clients is non-null; otherwise the previous adapter,
     * possibly null, is set on the list again. It then highlights and scrolls to the client of the
     * open order or return, when one is found.
     */
    private void refreshList(){
        if (clients != null){
            adapter = new ClientListAdapter(getActivity(), clients);
        }
        listView.setAdapter(adapter);

        int currentClientIndex = findCurrentClientIndex();

        if (adapter != null && currentClientIndex > -1){
            adapter.setSelectedPosition(currentClientIndex);
            listView.setSelection(currentClientIndex);
        }

    }

    /**
     * Position 0 loads only actual clients (isActual true) and any other position loads all of
     * them. For example, the no-arguments case passes 1 and gets the full list.
     */
    public void reloadClients(int position){
        this.clients = loadClients(position == 0);
        refreshList();
    }


    /**
     * Static listener that records the selected page into viewPagerPosition. Search collapse
     * without arguments reloads using that value.
     */
    public static ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            AppUtils.logInfo("!->ClientListFragment", "positionViewPager: "+String.valueOf(position));
            viewPagerPosition = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    };


    /**
     * For request code 17, the result is forwarded to the target of the fragment in contentMain;
     * on Android O and later it goes to the parent fragment's target instead. For every request
     * code, including 17, the back stack is then popped once.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        AppUtils.logInfo("!->ClientListFragment", String.valueOf("requestCode: "+requestCode));
        if (requestCode == 17) {
            Fragment fr = getFragmentManager().findFragmentById(R.id.contentMain);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) fr = getParentFragment();
            fr.getTargetFragment().onActivityResult(requestCode, resultCode, data);

        }

        getActivity().getFragmentManager().popBackStack();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Activity a = (Activity) context;
    }

    /**
     * Returns super's result when no list has been loaded. A failure such as a position outside
     * the chosen list is caught, logged and handed to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AppUtils.logInfo("!->ClientListFragment", String.valueOf(item.getItemId()));
        if (clients == null) return super.onContextItemSelected(item);

        try {

                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                ArrayList<Client> clientList;

                // The list must match the one the adapter shows, so info.position picks the same
                // client. Outside search it is reloaded from the database for the current tab:
                // actual clients only in pager mode on tab 0, all clients otherwise.
                if (searchActive){
                    clientList = searchResults;
                } else {
                    clientList = loadClients(getArguments() != null && viewPager.getCurrentItem() == 0);
                }
                Client client = clientList.get(info.position);
                Fragment fragment;
                Bundle bundle;
                int targetCode = getTargetRequestCode();


                switch (item.getItemId()) {
                    case R.id.menuClientList_arrear:
                        fragment = new ClientCreditFragment();
                        bundle = new Bundle();
                        bundle.putParcelable("client_key", client);
                        fragment.setArguments(bundle);
                        // A target is set only in pager mode, following the same O-and-later
                        // parent rule as openClientScreen, so the opened screen can report back.
                        if (getArguments() != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                fragment.setTargetFragment(getParentFragment(), targetCode);
                            } else {
                                fragment.setTargetFragment(this, targetCode);
                            }
                        }
                        getActivity().getFragmentManager().beginTransaction().addToBackStack(null)
                                .replace(R.id.contentMain, fragment)
                                .commit();
                        return true;
                    case R.id.menuClientList_info:
                        showClientInfo(client);
                        return true;
                    // Id 999 is the extra item added in onCreateContextMenu for clients whose
                    // typeSalesPlan is 1.
                    case 999:
                        fragment = new SalesPlansFragment();
                        bundle = new Bundle();
                        bundle.putParcelable("client_key", client);
                        fragment.setArguments(bundle);
                        if (getArguments() != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                fragment.setTargetFragment(getParentFragment(), targetCode);
                            } else {
                                fragment.setTargetFragment(this, targetCode);
                            }
                        }
                        getActivity().getFragmentManager().beginTransaction().addToBackStack(null)
                                .replace(R.id.contentMain, fragment)
                                .commit();
                        return true;
                    // Unknown ids are still reported as handled.
                    default:
                        return true;
                }
        } catch (Exception e) {
            AppUtils.logError("!->Client", e.getMessage());
            return super.onContextItemSelected(item);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logInfo("!->ClientListFragment", "onCreate");
        // Needed for onCreateOptionsMenu to be called, so the search item exists.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The client is read from the list view's current adapter at the pressed position, so
        // search results and the tab list both resolve correctly.
        getActivity().getMenuInflater().inflate(R.menu.client_list_context_menu, menu);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        ListView listView = getListView();
        Client client = (Client) listView.getItemAtPosition(info.position);

        // extra item for clients that have a sales plan
        if (client.typeSalesPlan == 1){
            menu.add(0, 999, 0, "Спецификация содружества");
        }

        // Each item gets a listener that calls onContextItemSelected directly. The listener
        // returns true, so the click counts as consumed whatever that method returns.
        MenuItem.OnMenuItemClickListener menuItemClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                onContextItemSelected(menuItem);
                return true;
            }
        };

        // Size is read after the optional add, so item 999 gets the listener too.
        int size = menu.size();
        for (int i = 0; i < size; i++){
            menu.getItem(i).setOnMenuItemClickListener(menuItemClickListener);
        }

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Drops items contributed earlier in this menu pass before the search menu is inflated.
        menu.clear();
        inflater.inflate(R.menu.client_search_menu, menu);

        // SearchView
        searchMenuItem = menu.findItem(R.id.action_search);
        // In pager mode, swiping and tab taps are blocked while search is expanded, so the page
        // cannot change under the search results. Collapsing unblocks them, leaves search mode and
        // reloads the list for the current tab.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                AppUtils.logInfo("!->ClientListFragment", "onMenuItemActionExpand");
                if (getArguments() != null) {
                    ((CustomViewPager) viewPager).setSwipeDisabled(true);
                    setTabsClickable(false);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                if (getArguments() != null) {
                    ((CustomViewPager) viewPager).setSwipeDisabled(false);
                    setTabsClickable(true);
                }
                searchActive = false;
                reloadClients(getArguments() != null ? viewPager.getCurrentItem() : viewPagerPosition);
                return true;
            }


        });
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) searchMenuItem.getActionView();
        if (searchView != null){
            if (searchManager != null) {
                // Binds the SearchView to the activity's searchable configuration when the search
                // service is available.
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            }
            queryListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    AppUtils.logInfo("onQueryTextChange", newText);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // do stuff when Search is pressed
                    AppUtils.logInfo("onQueryTextSubmit", query);
                    // The query is upper-cased before calling searchClients. The adapter field is
                    // replaced, so until collapse the list shows search results.
                    searchResults = searchClients(query.toUpperCase());
                    adapter = new ClientListAdapter(getActivity(), searchResults);
                    listView.setAdapter(adapter);
                    searchActive = true;
                    return true;
                }
            };
            searchView.setOnQueryTextListener(queryListener);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // android.R.id.list lets the ListFragment base class find this list, which getListView in
        // onCreateContextMenu relies on.
        rootView = inflater.inflate(R.layout.client_list, container, false);
        listView = rootView.findViewById(android.R.id.list);

        context = getActivity();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Sets pref_init_monitoring to true every time the view is created.
        editor.putBoolean(getString(R.string.pref_init_monitoring), true);
        editor.apply();

        // In pager mode, the pager and tab layout are taken from the activity because search
        // expand/collapse and the context menu use them. Outside pager mode the host title is
        // reset and position 1 is used, which loads all clients.
        if (getArguments() != null){
            viewPagerPosition = getArguments().getInt("position");
            viewPager = getActivity().findViewById(R.id.viewpager_visit);
            tabLayout = getActivity().findViewById(R.id.tabs_visit);
        } else {
            ((ActivityHost)getActivity()).updateTitle(null);
            viewPagerPosition = 1;
        }

        // Context menu registration and the first load happen on every view creation.
        registerForContextMenu(listView);
        reloadClients(viewPagerPosition);

        return rootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // A search hit is taken from searchResults; otherwise the adapter item is taken and the
        // row is marked as selected first.
        Client clientSelected;

        if (searchActive){
            clientSelected = searchResults.get(position);
        } else {
            adapter.setSelectedPosition(position);
            adapter.notifyDataSetInvalidated();
            clientSelected = adapter.getItem(position);
        }

        // In pager mode the target request code decides where the client goes; outside pager mode
        // the ticket screen opens.
        if (getArguments() != null)
            switch (getTargetRequestCode()) {
                // Codes 15 and 10 put the client on the open order and open OrderCommonFragment.
                // Code 10 also copies the client's mTypeDoc into the order's mPrintBill. With no
                // open order, nothing happens.
                case 15:
                    if (Order.getOrder() != null) {
                        Order.getOrder().setClient(clientSelected);
                        openClientScreen(clientSelected, 15);
                    }
                    break;

                // Codes 16 and 11 put the client on the open return and open ReturnCommonFragment.
                case 16:
                    if (Returns.getReturn() != null) {
                        Returns.getReturn().setClient(clientSelected);
                        openTargetScreen(16);
                    }
                    break;

                case 10:
                    if (Order.getOrder() != null) {
                        Order.getOrder().setClient(clientSelected);
                        Order order = Order.getOrder();
                        order.mPrintBill = clientSelected.mTypeDoc;
                        openClientScreen(clientSelected, 10);
                    }

                    break;

                case 11:
                    if (Returns.getReturn() != null) {
                        Returns.getReturn().setClient(clientSelected);
                        openTargetScreen(11);
                    }
                    break;
                case 12:

                    // Code 12 opens the client's credit list in contentMain on the back stack.
                    ListFragment creditFragment = ClientCreditFragment.newInstance(clientSelected, null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        creditFragment.setTargetFragment(getParentFragment(), 12);
                    } else {
                        creditFragment.setTargetFragment(creditFragment, 12);
                    }
                    FragmentManager manager = getActivity().getFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.addToBackStack(null)
                            .replace(R.id.contentMain, creditFragment)
                            .commit();
                    break;

                case 20:

                    try {
                        // Code 20 needs a non-empty nomenclature code preference, the selected
                        // client and a non-empty manager code from AppConfig. It opens a web page
                        // in the browser built from the three values; if any is missing it shows a
                        // toast.
                        String code = PreferenceManager.getDefaultSharedPreferences(context)
                                .getString(getString(R.string.pref_code_nomenclature), "");
                        String manager_code = null;

                        if (context != null) {
                            AppConfig appConfig = AppConfig.getInstance(context.getApplicationContext());
                            if (appConfig != null)
                                manager_code = appConfig.getManagerCode();
                        }

                        if (clientSelected != null && code != null && !code.isEmpty() && manager_code != null && !manager_code.isEmpty()) {
                            String uri = String.format("http://clients.trade.example/m/new.php?n=%s&k=%s&c=%s",
                                    code, clientSelected.getCode(), manager_code);
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(uri));
                            startActivity(i);
                        } else {
                            AppUtils.showToast(context, "Недостаточно параметров для претензии");
                        }
                    } catch (Exception e) {
                        AppUtils.showToast(context, e.toString());
                    }
                    break;

                default:
                    // Any other code opens VisitActivity with the client as "EXTRA_CLIENT" for
                    // request 888, but only while the system developer-options setting reads 0;
                    // otherwise it shows a message.
                    int sdk = Build.VERSION.SDK_INT;
                    int isDevelopmentOn = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0);
                    if (isDevelopmentOn == 0) {
                        Intent intent = new Intent(context, VisitActivity.class);
                        intent.putExtra("EXTRA_CLIENT", clientSelected);
                        startActivityForResult(intent, 888);
                    } else {
                        AppUtils.showToastMessage(getString(R.string.mes_developer_mode_is_on));
                    }
                    break;
            }
        else {
            // commitAllowingStateLoss lets the transaction go through even after the activity
            // state is saved.
            FragmentManager manager = getActivity().getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            Fragment ticketFragment = ClientTicketFragment.newInstance(clientSelected);
            transaction.addToBackStack(null)
                    .replace(R.id.contentMain, ticketFragment)
                    .commitAllowingStateLoss();
        }
        // Collapsing runs onMenuItemActionCollapse, which clears searchActive and reloads the list
        // for the current tab.
        if (searchMenuItem.isActionViewExpanded()){
            // Collapsing calls onMenuItemActionCollapse, which clears searchActive and reloads the
            // list for the current tab.
            searchMenuItem.collapseActionView();
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Attaches queryListener again on every options item selection.
        searchView.setOnQueryTextListener(queryListener);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes the TabLayout's first child as the strip holding one view per tab, and toggles
     * clickability on each tab view.
     */
    private void setTabsClickable(boolean clickable) {
        LinearLayout tabStrip = ((LinearLayout)tabLayout.getChildAt(0));
        for(int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setClickable(clickable);
        }
    }

    /**
     * Passes the client as "client_key". The target is the parent fragment on Android O and later
     * and this fragment before that, with the request code passed in. The new screen replaces
     * contentMain on the back stack, so Back returns here.
     */
    private void openClientScreen(Client client, int code){

        Fragment fragment = new OrderCommonFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable("client_key", client);
        fragment.setArguments(bundle);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            fragment.setTargetFragment(getParentFragment(), code);
        } else {
            fragment.setTargetFragment(this, code);
        }

        FragmentManager manager = getActivity().getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.addToBackStack(null)
                .replace(R.id.contentMain, fragment)
                .commit();

    }

    /**
     * Passes no client; callers set it on the open return beforehand. Target and back-stack
     * handling match openClientScreen.
     */
    private void openTargetScreen(int code){

        Fragment fragment = new ReturnCommonFragment();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            fragment.setTargetFragment(getParentFragment(), code);
        } else {
            fragment.setTargetFragment(this, code);
        }

        FragmentManager manager = getActivity().getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.addToBackStack(null)
                .replace(R.id.contentMain, fragment)
                .commit();


    }


    /**
     * показать дополнительную информацию о клиенте
     *
     * @param clientSelected клиент
     */
    public void showClientInfo(final Client clientSelected) {

        // Director, contact, phones, current arrear and maximum arrear rows are made visible only
        // when non-empty. Price type and discount are always filled. The string fields must be
        // non-null, since isEmpty is called on them.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_client_info);

        final TextView tvName = dialog.findViewById(R.id.cliInfo_lbName);
        final TextView tvAddress = dialog.findViewById(R.id.cliInfo_lbAddress);
        final TextView tvDirector = dialog.findViewById(R.id.cliInfo_lbDirector);
        final TextView tvManager = dialog.findViewById(R.id.cliInfo_lbManager);
        final TextView tvPhones = dialog.findViewById(R.id.cliInfo_lbPhones);
        final TextView tvCurCredit = dialog.findViewById(R.id.cliInfo_lbCurCredit);
        final TextView tvMaxCredit = dialog.findViewById(R.id.cliInfo_lbMaxCredit);
        final TextView tvPriceType = dialog.findViewById(R.id.cliInfo_lbPriceType);
        final TextView tvDiscount = dialog.findViewById(R.id.cliInfo_lbDiscount);
        final ImageButton button_close = dialog.findViewById(R.id.button_close);

        final ImageView phone = dialog.findViewById(R.id.cliInfo_imgPhone);


        if (clientSelected != null) {
            tvName.setText(clientSelected.mNameFull);
            tvAddress.setText(clientSelected.mPostAddress);

            if (!clientSelected.mDirector.isEmpty()) {
                String lb = wrapColorText(getString(R.string.lb_director), "#626d7f");
                String valueColor = wrapColorText(clientSelected.mDirector, "#FFFFFF");
                tvDirector.setVisibility(View.VISIBLE);
                tvDirector.setText(Html.fromHtml(lb+" "+valueColor));
            }
            if (!clientSelected.mContact.isEmpty()) {
                String lb = wrapColorText(getString(R.string.lb_manager), "#626d7f");
                String valueColor = wrapColorText(clientSelected.mContact, "#FFFFFF");
                tvManager.setVisibility(View.VISIBLE);
                tvManager.setText(Html.fromHtml(lb+" "+valueColor));
            }
            if (!clientSelected.mPhones.isEmpty()) {
                String lb = wrapColorText(getString(R.string.lb_phones), "#626d7f");
                String valueColor = wrapColorText(clientSelected.mPhones, "#FFFFFF");
                tvPhones.setVisibility(View.VISIBLE);
                // The phone icon is shown only when there are phone numbers to call.
                phone.setVisibility(View.VISIBLE);
                tvPhones.setText(Html.fromHtml(lb+" "+valueColor));
            }

            if (!clientSelected.mCurArrear.isEmpty()) {
                String lb = wrapColorText(getString(R.string.lb_curcredit), "#626d7f");
                String valueColor = wrapColorText(clientSelected.mCurArrear, "#FFFFFF");
                tvCurCredit.setVisibility(View.VISIBLE);
                tvCurCredit.setText(Html.fromHtml(lb+" "+valueColor));
            }

            if (!clientSelected.mMaxArrear.isEmpty()) {
                String lb = wrapColorText(getString(R.string.lb_maxcredit), "#626d7f");
                String valueColor = wrapColorText(clientSelected.mMaxArrear, "#FFFFFF");
                tvMaxCredit.setVisibility(View.VISIBLE);
                tvMaxCredit.setText(Html.fromHtml(lb+" "+valueColor));
            }

            String lb = wrapColorText(getString(R.string.lb_typeprice), "#626d7f");
            String priceTypeName = priceTypeName(clientSelected.mPriceType);
            String valueColor = wrapColorText(priceTypeName, "#FFFFFF");
            tvPriceType.setText(Html.fromHtml(lb+" "+valueColor));

            lb = wrapColorText(getString(R.string.lb_discount), "#626d7f");
            // The discount byte is printed as a signed decimal, so 5 shows as "5".
            String discountStr = Byte.toString(clientSelected.mDiscount);
            valueColor = wrapColorText(discountStr, "#FFFFFF");
            tvDiscount.setText(Html.fromHtml(lb + " " + valueColor));

            ImageView imageMaps = dialog.findViewById(R.id.cliInfo_showOnMap);

            Client client = clientSelected;
            imageMaps.setTag(client);
            // A non-zero latitude gives coordinates; Locale.ENGLISH keeps a dot separator, so 1.5,
            // 2.25 gives geo:1.500000,2.250000. With latitude 0 the map app is asked to search for
            // the postal address instead.
            imageMaps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent;
                    String url;
                    try {
                        Client client = (Client) view.getTag();
                        if (client != null) {
                            if (client.mLatitude != 0) {
                                url = String.format(Locale.ENGLISH, "geo:%f,%f", client.mLatitude, client.mLongitude);
                            } else {
                                url = "geo:0,0?q=" + client.mPostAddress;
                            }

                            intent = new Intent(android.content.Intent.ACTION_VIEW,
                                    Uri.parse(url));
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        AppUtils.logError("!->ClientListFragment", e.toString());
                        AppUtils.showToast(context, e.toString());
                    }
                }
            });

            phone.setTag(clientSelected);
            phone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent;
                    String url;
                    try {
                        Client client = (Client) view.getTag();
                        // At least three characters after trimming are needed. The whole trimmed
                        // phones text is passed, so " 123 " becomes tel:123.
                        if (client != null && client.mPhones.trim().length() > 2) {
                            url = "tel:" + client.mPhones.trim();
                            intent = new Intent(android.content.Intent.ACTION_VIEW,
                                    Uri.parse(url));
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        AppUtils.logError("!->ClientListFragment", e.toString());
                    }
                }
            });

        } else {
            // For a null client a load error toast is shown.
            AppUtils.showToast(context, getString(R.string.err_load_metadata));
            dialog.dismiss();
        }

        // Close works whether or not a client was given.
        button_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

}
