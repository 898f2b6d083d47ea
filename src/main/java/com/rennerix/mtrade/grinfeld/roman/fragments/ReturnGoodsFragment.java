/*
 * Builds and edits one goods return held in the shared Returns.getReturn() object, shows its
 * client, items and totals, and saves it to the app's SQLite database. Goods are added through
 * GoodsTreeFragment and quantities are edited through ReturnQuantityFragment. Both report back
 * through onActivityResult by request code: 0 for goods selection, 1 for a quantity edit and 13
 * for the camera. When the act type is 2, a photo must exist before saving; the photos are taken
 * in CamActivity and then uploaded by UploadFileIntentService, which reports progress through
 * ProgressReceiver and the final status through a broadcast. Saving or confirming closes the
 * screen by handing RESULT_OK to the target fragment and popping the back stack.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.CamActivity;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.listeners.TaskListener;
import com.rennerix.mtrade.grinfeld.roman.background.ReturnPricesTask;
import com.rennerix.mtrade.grinfeld.roman.entity.Client;
import com.rennerix.mtrade.grinfeld.roman.entity.Goods;
import com.rennerix.mtrade.grinfeld.roman.entity.GoodsInDocument;
import com.rennerix.mtrade.grinfeld.roman.entity.Node;
import com.rennerix.mtrade.grinfeld.roman.entity.ReturnItem;
import com.rennerix.mtrade.grinfeld.roman.entity.Returns;
import com.rennerix.mtrade.grinfeld.roman.adapter.ReturnItemAdapter;
import com.rennerix.mtrade.grinfeld.roman.database.DbProp;
import com.rennerix.mtrade.grinfeld.roman.net.FtpConfig;
import com.rennerix.mtrade.grinfeld.roman.services.UploadFileIntentService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Фрагмент создания и редактирования возврата
 */

public class ReturnGoodsFragment extends ListFragment implements View.OnClickListener, TaskListener {

    /**
     * Activity context captured in onCreateView; dialogs, icon tinting, the upload service and the
     * broadcast receiver all depend on it, so it is null before the view exists.
     */
    private Context context;

    /**
     * Shared by the photo upload (progress values from ProgressReceiver) and by the price check
     * task (shown while it runs, hidden in onTaskFinished).
     */
    ProgressBar progressBar;
    /**
     * Set in onCreateOptionsMenu; its icon is tinted white normally and red when saving is refused
     * for lack of a photo, so it is null until the options menu is built.
     */
    private MenuItem photoMenuItem;
    /**
     * Kept so that a recreated view can unregister the previous receiver and onDestroy can
     * unregister the last one.
     */
    private BroadcastReceiver uploadReceiver;

    TextView clientNameView;
    TextView clientAddressView;
    TextView totalAmountView;
    TextView totalCountView;
    TextView totalWeightView;
    ListView listView;
    Button okButton;
    Button cancelButton;
    Button addGoodsButton;

    /**
     * Read from the arguments by readReturnMode; saveReturn inserts a new row when it is 21 and
     * updates the existing row otherwise.
     */
    byte returnMode = 21;// 21 - новый возврат, 22 - редактирование

    /**
     * Created in showItems over the return's own item list, so refreshList only needs
     * notifyDataSetChanged after that list changes; stays null if the list view or item list was
     * missing.
     */
    private ReturnItemAdapter adapter;

    /**
     * Receives progress from the upload service started in onActivityResult; it is built with a
     * Handler on the thread that started the upload, so the progress bar is touched from there.
     */
    private class ProgressReceiver extends ResultReceiver {
        ProgressReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Result code 1 carries a value under "progress"; code 2 hides the bar; any other code is
         * ignored.
         */
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            switch (resultCode) {
                case 1:
                    progressBar.setProgress(resultData.getInt("progress"));
                    break;
                case 2:
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    /**
     * Registered on the return in onCreateView; the return calls it with recomputed totals when an
     * item is added, keeping the labels current without a full refresh.
     */
    private Returns.ItemAddListener itemAddListener = new Returns.ItemAddListener() {
        @Override
        public void onItemAdd(float totalAmount, short totalCount, float totalWeight) {
            updateTotals(totalAmount, totalCount, totalWeight);
        }
    };

    /**
     * Метод для закрытия фрагментаса заданным кодом возврата (RESULT_OK или RESULT_CANCEL)
     *
     * @param resultCode код возврата
     */
    private void closeWithResult(int resultCode) {
        // The target fragment and its request code must have been set by whoever opened this
        // screen; the result goes there first, then popping the back stack removes this screen.
        getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, new Intent());
        getFragmentManager().popBackStack();
    }

    /**
     * Converts the current items into the form GoodsTreeFragment expects, so goods already in the
     * return appear as chosen there. A packed item sends its pack count with measure 1; a loose
     * item sends its count truncated to int with measure 0, so a loose count of 2.7 goes out as 2.
     * Case 0 of onActivityResult reads the same measure flag back.
     */
    private ArrayList<GoodsInDocument> buildGoodsList() {
        ArrayList<GoodsInDocument> list = new ArrayList<>();

        for (ReturnItem item : Returns.getReturn().getItems()) {
            GoodsInDocument gid;
            if (item.inPack())
                gid = new GoodsInDocument(item.getCodeGoods(), item.getCountPack(), (byte) 1, 1.0f, item.getPrice(), item.getWeight());
            else
                gid = new GoodsInDocument(item.getCodeGoods(), (int) item.getCount(), (byte) 0, 1.0f, item.getPrice(), item.getWeight());
            list.add(gid);
        }
        return list;
    }

    /**
     * Each view is checked because the item-add listener can fire when no view is bound; the
     * amount format depends on the client's foreign-agent flag, so the return must have a client.
     */
    private void updateTotals(float _totalAmount, short _totalCount, float _totalWeight) {
        if (totalAmountView != null)
            totalAmountView.setText(AppUtils.formatPrice(_totalAmount, Returns.getReturn().getClient().isForeignAgent()));
        if (totalCountView != null)
            totalCountView.setText(Short.toString(_totalCount));
        if (totalWeightView != null)
            totalWeightView.setText(AppUtils.formatDecimal(_totalWeight) + " кг.");
    }

    /**
     * The OK button is enabled only while the return holds at least one item, so an empty return
     * can't reach the save dialog.
     */
    private void refreshList() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
        if (Returns.getReturn() != null)
            okButton.setEnabled(Returns.getReturn().getItemsCount() > 0);
    }

    private void showClientInfo() {

        // Without a client there is nothing to show, and the labels keep their layout text.
        if (Returns.getReturn().getClient() == null) return;
        Client client = Returns.getReturn().getClient();
        try {
            clientNameView.setText(client.mNameFull);
            clientAddressView.setText(client.mPostAddress);

        } catch (Exception e) {
            AppUtils.logError("#ReturnGoodsFragment", e.toString());
        }
    }

    /**
     * Сохранение возврата
     *
     * @param returns сохраняемый возврат
     */
    private void saveReturn(Returns returns) {
        // A null return is ignored without any message.
        if (returns == null) return;

        try {
            SQLiteDatabase db = ((MyApp) getActivity().getApplication()).getDatabase();
            String message = "";

            // New return: the number comes from the document counter in DbProp. If that insert
            // fails, the number becomes Orders rows plus Returns rows plus one; for example 5
            // orders and 3 returns give 9. The sum is cast to short, so it wraps past 32767.
            // Either successful insert advances and saves the counter.
            if (returnMode == 21) { // новый возврат
                returns.setNumReturn(DbProp.getOrderNumber());

                if (!returns.insert(db)) { // если вставка не удалась, то пытаемся найти подходящий номер
                    returns.setNumReturn((short) (AppUtils.countRows(db, "Orders")
                            + AppUtils.countRows(db, "Returns") + 1));
                    // On this second path only a toast is shown, and the screen stays open with
                    // the saved return.
                    if (returns.insert(db)) {
                        DbProp.incrementOrderNumber();
                        DbProp.save(db);
                        message = getString(R.string.mes_return_success_save);
                    } else {
                        message = getString(R.string.err_return_save);
                    }
                } else {
                    DbProp.incrementOrderNumber();
                    // When the counter can't be saved, the return row already exists, but the
                    // numbering error is shown and the screen stays open.
                    if (DbProp.save(db)) {
                        message = getString(R.string.mes_return_success_save);
                        AppUtils.showToast(getActivity(), message);
                        closeWithResult(Activity.RESULT_OK);
                        return;
                    } else
                        message = getString(R.string.err_save_doc_numeration);
                }
            } else { // редактирование возврата
                // Edit mode updates Returns.getReturn() rather than the argument; the only caller
                // passes that same object.
                if (Returns.getReturn().update(db)) {
                    message = getString(R.string.mes_return_success_update);
                    AppUtils.showToast(getActivity(), message);
                    closeWithResult(Activity.RESULT_OK);
                    return;
                } else {
                    message = getString(R.string.err_return_update);
                }
            }
            AppUtils.showToast(getActivity(), message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if the list view or the item list is missing; the adapter also needs the client
     * to choose the price format.
     */
    private void showItems(Returns returns) {

        ArrayList<ReturnItem> data = returns.getItems();
        if (listView != null && data != null) {
            adapter = new ReturnItemAdapter(getActivity(),
                    R.layout.return_goods_item, data,
                    Returns.getReturn().getClient().isForeignAgent());
            listView.setAdapter(adapter);
        }
    }

    /**
     * The "return_mode" argument selects edit mode (22) when it contains "edit" and new mode (21)
     * otherwise; a missing value keeps the default of 21. The arguments bundle itself must be
     * present.
     */
    private void readReturnMode() {

        String mode = getArguments().getString("return_mode");
        if (mode != null)
            returnMode = mode.contains("edit") ? (byte) 22 : (byte) 21;
    }

    /**
     * Открытие фрагмента выбора товаров для возврата
     */
    private void openGoodsSelection(byte type, Node startNode, byte Mode, Client mClient) {

        Fragment fragment = new GoodsTreeFragment();

        Bundle args = new Bundle();
        args.putByte("LoadType", type);
        args.putParcelable("Node", startNode);
        args.putByte("Mode", Mode);
        args.putParcelable("SelectedClient", mClient);

        ArrayList<GoodsInDocument> list = buildGoodsList();
        args.putParcelableArrayList(GoodsInDocument.KEY, list);
        fragment.setArguments(args);
        fragment.setTargetFragment(this, 0);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.contentMain, fragment).addToBackStack(null).commit();
    }

    private void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    ////Проверка остатков и скидок
    @Override
    public void onTaskFinished(ReturnPricesTask task) {
        boolean isOk;
        try {
            isOk = task.get();
        } catch (Exception e) {
            isOk = false;
        }
        if (isOk) {
            refreshList();
            Returns.getReturn();
        } else {
            AppUtils.showToast(context, task.getErrorMessage());
        }

        setProgressVisible(false);
    }

    /**
     * Choosing list entry 1 opens goods selection with load type 2; entry 0 or any other opens it
     * with load type 0. Both pass mode 1 and the current client.
     */
    protected Dialog createGoodsFilterDialog() {

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle(getString(R.string.cap_choose_goods));
        adb.setIcon(R.mipmap.main_icon);
        adb.setItems(R.array.goods_filter_list_return, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                byte Mode;
                switch (id) {
                    case 1: {
                        Mode = 2;
                        break;
                    }
                    case 0:
                    default: {
                        Mode = 0;
                        break;
                    }
                }
                openGoodsSelection(Mode, null, (byte) 1, Returns.getReturn().getClient());
            }
        });
        adb.setCancelable(true);
        return adb.create();
    }

    /**
     * Only the positive button saves; cancel or back dismisses and leaves the return unsaved.
     */
    protected Dialog createSaveConfirmDialog() {

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle(getString(android.R.string.dialog_alert_title));
        adb.setIcon(R.mipmap.main_icon);
        adb.setMessage(getString(R.string.mes_checkPrices));

        adb.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                saveReturn(Returns.getReturn());
            }
        });
        adb.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        adb.setCancelable(true);
        return adb.create();
    }

    /**
     * Lists full paths of files whose text after the last dot is exactly "jpg", so "a.JPG" is
     * skipped. A name with no dot is compared whole, because lastIndexOf returns -1. A missing
     * path or a path that is not a directory throws IllegalArgumentException.
     */
    public List<String> listJpgFiles(String parentDirectory) {
        File dir = new File(parentDirectory);

        if (!dir.exists() || !dir.isDirectory()) {
            throw new IllegalArgumentException("Parent directory cannot exist.");
        }

        List<String> list = new ArrayList<>();
        for (String file : dir.list()) {
            String ext = file.substring(file.lastIndexOf('.') + 1);
            if (ext.equals("jpg")) {
                list.add(dir.getAbsolutePath() + "/" + file);
            }
        }

        return list;
    }

    /**
     * The position is captured when the dialog is built, and the item at that index is removed
     * when the user confirms.
     */
    protected Dialog createDeleteConfirmDialog(final int position) {

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle(getString(R.string.cap_confirm));
        adb.setIcon(R.mipmap.main_icon);
        adb.setMessage(getString(R.string.mes_del_item_confirm));

        adb.setPositiveButton(getString(R.string.menu_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (Returns.getReturn() != null) {
                    Returns.getReturn().removeItem(position);
                    refreshList();
                }
            }
        });
        adb.setNegativeButton(getString(R.string.bt_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        adb.setCancelable(true);
        return adb.create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Returns returns = Returns.getReturn();
        switch (requestCode) {
            case 1: {
                // Result from ReturnQuantityFragment: the edited item replaces its match in the
                // return, and the list is redrawn only when that replacement succeeds.
                if (data == null || returns == null) return;
                if (resultCode == Activity.RESULT_OK) {
                    ReturnItem item = data.getParcelableExtra("return_item");
                    if (item != null) {
                        String msg;
                        if (returns.updateItem(item)) {
                            refreshList();
                            msg = getString(R.string.mes_item_edit_success);
                        } else {
                            msg = "Ошибка при изменении элемента";
                        }
                        AppUtils.showToast(getActivity(), msg);
                    }
                }
                break;
            }
            case 0: {
                // On tablets the goods list and group fragments are removed by tag first, even
                // when the selection was cancelled or returned no data.
                if (getResources().getBoolean(R.bool.isTablet)) {// убираем фрагмент списка товаров
                    FragmentManager manager = getFragmentManager();
                    Fragment goodsFragment = manager.findFragmentByTag("!->GoodsListFragment");
                    Fragment groupGoodsFragment = manager.findFragmentByTag("#GGMFragment");

                    if (goodsFragment != null && goodsFragment.isAdded()) {
                        manager.beginTransaction().remove(goodsFragment).commit(); //Удаление список товаров для планшета
                    }
                    if (groupGoodsFragment != null && groupGoodsFragment.isAdded()) {
                        manager.beginTransaction().remove(groupGoodsFragment).commit();// Удаление список групп товаров для планшета
                    }
                }

                if (data == null || returns == null) return;
                ArrayList<GoodsInDocument> items = data.getParcelableArrayListExtra(GoodsInDocument.KEY);
                if (items != null) {
                    MyApp myApp = (MyApp) getActivity().getApplicationContext();
                    // Merge by goods code. A code not yet in the return is loaded from the
                    // database and added, with a price only when it is loose. A code already
                    // present only has its packing, count and weight replaced and keeps its price.
                    for (GoodsInDocument gid : items) {
                        ReturnItem returnItem = returns.find(gid.getCode());
                        if (returnItem == null) {
                            Goods goods = Goods.load(myApp.getDatabase(), gid.getCode());
                            returnItem = new ReturnItem(goods);
                            returnItem.setIsMercury(goods.getIsMercury());
                            if (gid.getMeashPosition() == 0) { // не в упаковке
                                returnItem.inPack(false);
                                returnItem.setCount(gid.getCountPosition());
                                returnItem.setPrice(gid.getPrice());
                            } else { // в упаковке
                                returnItem.inPack(true);
                                returnItem.setCountPack(gid.getCountPosition());
                            }
                            returnItem.setWeight(gid.getWeight());
                            returns.addItem(returnItem);
                        } else {
                            if (gid.getMeashPosition() == 0) { // не в упаковке
                                returnItem.inPack(false);
                                returnItem.setCount(gid.getCountPosition());
                            } else {// в упаковке
                                returnItem.inPack(true);
                                returnItem.setCountPack(gid.getCountPosition());
                            }
                            returnItem.setWeight(gid.getWeight());
                        }
                    }
                    refreshList();
                }

                break;
            }
            case 13: {
                // The photo was taken, so the icon goes back to white and every jpg in the photos
                // directory is sent to the upload service together with a progress receiver.
                if (resultCode == Activity.RESULT_OK) {
                    Drawable d = ContextCompat.getDrawable(context, R.mipmap.photo_return);
                    if (d != null)
                        d.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN));
                    photoMenuItem.setIcon(d);

                    List<String> photoList = listJpgFiles(AppConfig.getInstance(context).getPhotosDir());
                    if (photoList != null && photoList.size() > 0) {

                        String res[] = new String[photoList.size()];
                        res = photoList.toArray(res);
                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.VISIBLE);

                        Intent intent = new Intent(context, UploadFileIntentService.class);
                        intent.putExtra("FILES_LIST", res);
                        intent.putExtra("receiver", new ProgressReceiver(new Handler()));

                        context.startService(intent);

                    }
                }
            }
            // This break closes the outer switch after the photo case; any other request code
            // falls straight through to the totals update.
            break;
        }
        updateTotals(returns.getTotalAmount(), returns.getItemsCount(), returns.getTotalWeight());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rg_btAddGoods:
                createGoodsFilterDialog().show(); // Открывается диалог, предлагающий выбор как выбрать товары
                break;
            case R.id.rg_btCancel:
                getFragmentManager().popBackStack();
                break;
            case R.id.rg_btOk:
                Dialog dialog;
                if (Returns.getReturn() != null && Returns.getReturn().getItemsCount() > 0) {
                    // For act type 2 the save dialog opens only when the photo flag is 1;
                    // otherwise the photo icon turns red and a toast asks for a photo report.
                    if (Returns.getReturn().getmTypeAct() == 2) {
                        if (Returns.getReturn().getPhotoIsExist() != 1) {
                            Drawable d = ContextCompat.getDrawable(context, R.mipmap.photo_return);
                            if (d != null)
                                d.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.colorRed), PorterDuff.Mode.SRC_IN));
                            photoMenuItem.setIcon(d);
                            AppUtils.showToast(context, getString(R.string.need_photo_report));
                        } else {
                            dialog = createSaveConfirmDialog(); // Диалог, переспрашивающий нужно ли сохранить документ
                            dialog.show();
                        }
                    } else {
                        dialog = createSaveConfirmDialog(); // Диалог, переспрашивающий нужно ли сохранить документ
                        dialog.show();
                    }
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The list position in the menu info selects the item; a missing return or item leaves the
        // event unhandled.
        ReturnItem retItem;
        Returns returns = Returns.getReturn();
        if (returns == null) return false;
        try {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            retItem = returns.getItem(menuInfo.position);

            if (retItem == null) return false;

            Dialog dialogDelete;
            FragmentTransaction transaction;
            switch (item.getItemId()) {
                case R.id.menuReturnGoodsList_edit:
                    transaction = getFragmentManager().beginTransaction();
                    Fragment fragment = new ReturnQuantityFragment();
                    // Request code 1 routes the edited item back to case 1 of onActivityResult.
                    fragment.setTargetFragment(this, 1); // регистрация фрагмента. Для передачи данных

                    Bundle args = new Bundle();
                    args.putParcelable("return_item", retItem);
                    args.putBoolean("key_foreign", Returns.getReturn().getClient().isForeignAgent());
                    fragment.setArguments(args);
                    transaction.addToBackStack(null);
                    transaction.replace(R.id.contentMain, fragment);
                    transaction.commit();
                    return true;
                case R.id.menuReturnGoodsList_delete:
                    dialogDelete = createDeleteConfirmDialog(menuInfo.position);
                    dialogDelete.show();
                    // Delete waits for the confirm dialog, so it breaks out and lets the
                    // superclass handle the event instead of returning true.
                    break;
                case R.id.menuReturnGoodsList_info:
                    try {
                        Goods goods = Goods.load(((MyApp) getActivity().getApplication()).getDatabase(), retItem.getCodeGoods());
                        Fragment infoFragment2 = GoodsInfoFragment2.newInstance(goods, Returns.getReturn().getClient().isForeignAgent());
                        getFragmentManager().beginTransaction().replace(R.id.contentMain, infoFragment2).addToBackStack(null).commit();
                    } catch (Exception e) {
                        AppUtils.logError("#ReturnGoodsFragment", e.toString());
                        AppUtils.showToast(getActivity(), e.toString());
                    }
                    return true;
            }
        } catch (Exception e) {
            // A failed cast of the menu info or a failed transaction is logged and shown as a
            // toast rather than thrown.
            AppUtils.logError("#ReturnGoodsFragment", e.toString());
            AppUtils.showToast(getActivity(), e.toString());
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.return_goods_context_menu, menu);
        // Each menu item gets a listener that calls onContextItemSelected and returns true, so a
        // selection counts as handled as soon as this fragment has processed it.
        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onContextItemSelected(item);
                return true;
            }
        };
        int count = menu.size();
        for (int i = 0; i < count; i++) {
            MenuItem item = menu.getItem(i);
            item.setOnMenuItemClickListener(listener);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items that other fragments or the activity put in the shared menu,
        // so only this screen's actions remain.
        menu.clear();
        inflater.inflate(R.menu.return_goods_menu, menu);
        photoMenuItem = menu.findItem(R.id.action_return_photo);
        // The photo action is shown only for act type 2, the same type that onClick checks before
        // saving; its icon is tinted white here.
        if (Returns.getReturn().getmTypeAct() == 2) {
            photoMenuItem.setVisible(true);
            Drawable d = ContextCompat.getDrawable(context, R.mipmap.photo_return);
            if (d != null)
                d.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN));
            photoMenuItem.setIcon(d);
        } else {
            photoMenuItem.setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_remainder_and_discounts: {
                Context context = getActivity();
                Returns returns = Returns.getReturn();

                // The price check starts only when the return has items and a client. It runs with
                // the FTP settings and the manager code from the app config, and it reports back
                // to onTaskFinished because this fragment is passed as the listener.
                if (returns != null && returns.getItems() != null && returns.getItemsCount() > 0) {
                    if (returns.getClient() != null) {
                        String client = returns.getClient().getCode();
                        setProgressVisible(true);
                        ReturnPricesTask priceTask = new ReturnPricesTask(FtpConfig.fromContext(context), AppConfig.getInstance(context.getApplicationContext()).getManagerCode(), client, returns.getItems(), this);
                        priceTask.execute();
                    }
                }
            }
            break;
            case R.id.action_return_photo: {

                Intent intent = new Intent(getActivity(), CamActivity.class);
                // The camera screen gets the client code, report type 12 and the document UUID
                // when there is one. The key is the visit UUID when the return belongs to a visit,
                // and "payback" otherwise.
                intent.putExtra("client_code", Returns.getReturn().getClient().getCode());
                intent.putExtra("type_photo_report", 12);
                if (Returns.getReturn().getUuidDoc() != null)
                    intent.putExtra("uuid_doc", Returns.getReturn().getUuidDoc().toString());

                UUID uuidReturn = Returns.getReturn().visitFK();// если не null, то возврат в рамках визита
                String uuidKey;
                if (uuidReturn != null) {
                    uuidKey = uuidReturn.toString();

                } else {
                    uuidKey = "payback";

                }

                intent.putExtra("uuid_key", uuidKey);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Starts only when an activity can handle the intent; request code 13 brings the
                // result back to the upload branch of onActivityResult.
                if (intent.resolveActivity(getActivity().getApplicationContext().getPackageManager()) != null)
                    startActivityForResult(intent, 13);
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The context is stored before any other work because the options menu, the dialogs and
        // the receiver all use it.
        View view = inflater.inflate(R.layout.fragment_return_goods, container, false);
        setHasOptionsMenu(true);
        context = getActivity();
        progressBar = view.findViewById(R.id.progress_bar_return_goods);

        clientNameView = (TextView) view.findViewById(R.id.rg_lbName);
        clientAddressView = (TextView) view.findViewById(R.id.rg_lbAddress);
        totalAmountView = (TextView) view.findViewById(R.id.rg_lbTotalAmount);
        totalCountView = (TextView) view.findViewById(R.id.rg_lbTotalCount);
        totalWeightView = (TextView) view.findViewById(R.id.rg_lbTotalWeight);

        okButton = (Button) view.findViewById(R.id.rg_btOk);
        cancelButton = (Button) view.findViewById(R.id.rg_btCancel);
        addGoodsButton = (Button) view.findViewById(R.id.rg_btAddGoods);

        listView = (ListView) view.findViewById(android.R.id.list);
        registerForContextMenu(listView);

        okButton.setOnClickListener(this);
        addGoodsButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Список товаров");
            actionBar.setSubtitle("Новый возврат");
        }

        // Must run before any save, so that saveReturn knows whether to insert or update.
        readReturnMode(); // определяем в каком режиме работаем: новое создание, или редактирование

        Returns returns = Returns.getReturn();
        if (returns != null) {
            returns.setItemAddListener(itemAddListener);
            // Client, items and totals are filled only on a fresh creation. When restored from
            // saved state, these views are not filled here, and the adapter may stay null.
            if (savedInstanceState == null) {
                showClientInfo();
                showItems(returns);
                updateTotals(returns.getTotalAmount(), returns.getItemsCount(), returns.getTotalWeight());
            }
        }


        // A receiver left from an earlier view is unregistered first, so repeated view creation
        // does not leave duplicates registered.
        if (uploadReceiver != null)
            context.unregisterReceiver(uploadReceiver);
        uploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String mResultstring = null;
                // Status -128 shows a failure toast and 127 shows a success toast; a missing
                // status reads as 0, and 0 or any other value is ignored.
                byte statusTask = intent.getByteExtra("TaskStatus", (byte) 0);
                switch (statusTask) {
                    case -128:
                        mResultstring = "Не удалось отправить";
                        break;
                    case 127:
                        mResultstring = "Успешно отправлено";
                        break;
                    default:
                        return;
                }

                AppUtils.showToast(context, mResultstring);

            }

        };
        // Registered for the action "com.example.mtrade.uploadphotos" only.
        IntentFilter intentFilter = new IntentFilter("com.example.mtrade.uploadphotos");
        // The receiver is registered on the activity context. It stays active until a recreated
        // view replaces it or onDestroy unregisters it.
        context.registerReceiver(uploadReceiver, intentFilter);
        return view;

    }

    @Override
    public void onDestroy() {
        // An exception from unregistering, for example when nothing was registered, is swallowed
        // so that teardown always finishes.
        super.onDestroy();
        try {
            context.unregisterReceiver(uploadReceiver);
        } catch (Exception ignored) {

        }

    }
}
