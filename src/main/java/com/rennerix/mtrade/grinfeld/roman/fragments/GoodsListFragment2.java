/*
 * Hosts a goods list for building an order cart. On creation it embeds a GoodsListFragment3 in
 * fragmentContainer and fills it from a GoodsLoadTask or, for the non-liquid list, from a service
 * broadcast, as chosen by the "STMorNonLiquid" argument. After a task load it flags
 * mandatory-shipment goods from the local ShipmentMustList table, then fetches a fresh list with
 * GoodsByGroupTask, saves it and re-applies the flags in the child. EventBus quantity and
 * measurement events edit goodsInDocs, which the child shares by reference, and a back press
 * returns it to the target fragment.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.background.GoodsByGroupTask;
import com.rennerix.mtrade.grinfeld.roman.background.GoodsGroupLoadTask;
import com.rennerix.mtrade.grinfeld.roman.background.GoodsLoadTask;
import com.rennerix.mtrade.grinfeld.roman.background.GroupMatrixLoadTask;
import com.rennerix.mtrade.grinfeld.roman.listeners.CountSelectListener;
import com.rennerix.mtrade.grinfeld.roman.interfaces.DataLoadListener;
import com.rennerix.mtrade.grinfeld.roman.database.ShipmentMustListSql;
import com.rennerix.mtrade.grinfeld.roman.entity.Client;
import com.rennerix.mtrade.grinfeld.roman.entity.Goods;
import com.rennerix.mtrade.grinfeld.roman.entity.GoodsInDocument;
import com.rennerix.mtrade.grinfeld.roman.entity.ShipmentMustList;
import com.rennerix.mtrade.grinfeld.roman.adapter.GoodsListAdapter;
import com.rennerix.mtrade.grinfeld.roman.holders.GoodsQuantity;
import com.rennerix.mtrade.grinfeld.roman.holders.GoodsTag;
import com.rennerix.mtrade.grinfeld.roman.services.LoadNonLiquidGoodsListIntentService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Фрагмент предназначен для управления списком товаров, которые предполагается добавить в заказ.
 */
public class GoodsListFragment2 extends Fragment
		implements
		DataLoadListener,
		CountSelectListener {

	/**
	 * Index into R.array.list_prices and price type for the load tasks; stays 2 unless a client
	 * argument supplies its own price type.
	 */
	private byte priceType = 2;
	/**
	 * Discount percent passed to the load tasks; 0 keeps the discount out of the subtitle.
	 */
	private byte discount = 0;
	/**
	 * List kind read from the "STMorNonLiquid" argument: -128 is the normal list, 127 the
	 * non-liquid list and 3 the goods for the chosen client; any other value starts no load. With
	 * 127, new cart lines are also flagged as special-priced.
	 */
	byte listMode = -128;
	/**
	 * Cart lines of the order; this same list object is handed to the child on every refresh and
	 * returned to the target fragment on a back press.
	 */
	public ArrayList<GoodsInDocument> goodsInDocs;
	/**
	 * View mode given to the child for task-loaded lists; the broadcast path uses a fixed 3
	 * instead.
	 */
	private byte viewMode;
	/**
	 * Read from "SelectedClient" in createListFragment, then replaced from "Client" in onCreate;
	 * onGoodsLoaded, onMustListLoaded and the receiver dereference it, so those paths need a
	 * non-null client.
	 */
	private Client client;

	/**
	 * Set in onCreateView and used by onMustListLoaded for database and fragment access, so that
	 * callback relies on the view having been created.
	 */
	private Activity activity;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//регистрируем приемник событий сервиса загрузки списка неликвидных товаров
		IntentFilter intentFilter = new IntentFilter("com.example.mtrade.loadnonliquidgoodslisttask");
		// Registered here and unregistered in onDestroy, so broadcasts arrive for the fragment's
		// whole life, not only while resumed.
		getActivity().registerReceiver(taskReceiver, intentFilter);

		FragmentManager fm = getFragmentManager();
		// The child is added before the arguments below are read; createListFragment reads the
		// cart and a client from the same arguments on its own.
		Fragment fragment = createListFragment();
		fm.beginTransaction().replace(R.id.fragmentContainer, fragment).commit();

		//Тип списка
		listMode = getArguments().getByte("STMorNonLiquid");
		viewMode = 2;
		viewMode = getArguments().getByte("GoodsAdapterViewMode");

		// Overrides the client taken from "SelectedClient"; only a non-null client replaces the
		// default price type and discount.
		client = getArguments().getParcelable("Client");
		if (client != null) {
			priceType = client.mPriceType;
			discount = client.mDiscount;
		}

		//Получаем сохраненную ранее корзину с заказом
		goodsInDocs = getArguments().getParcelableArrayList(GoodsInDocument.KEY);

		switch (listMode) {
		case -128:
			//Обычный список товаров
			StringBuilder priceName = new StringBuilder();
			// Example: priceType 1 and discount 5 give "Цена: ", the second list_prices entry,
			// then ". Скидка 5%"; the %% in the format yields a single percent sign.
			priceName.append("Цена: ").append(getResources().getStringArray(R.array.list_prices)[priceType]);
			if (discount != 0) {
				priceName.append(String.format(". Скидка %d%%", discount));
			}
			((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(priceName.toString());
			loadGoods();
			break;
		case 127:
			//Список неликвидных товаров
			displayNonLiquidGoodsList();
			break;
		case 3:
			//Товары для выбранного клиента
			loadGoodsForClient(client);
			break;
		}
	}

	private void displayNonLiquidGoodsList() {
		getActivity().startService(new Intent(getActivity(), LoadNonLiquidGoodsListIntentService.class));
	}

	protected Fragment createListFragment() {
		GoodsListFragment3 glf = null;
		Bundle bundle = getArguments();
		if (bundle != null) {
			client = bundle.getParcelable("SelectedClient");

			//Получаем сохраненную ранее корзину с заказом
			goodsInDocs = bundle.getParcelableArrayList(GoodsInDocument.KEY);
		}

		glf = GoodsListFragment3.newInstance(goodsInDocs, client);

		return glf;
	}

	/**
	 * Same load as loadGoods except mode byte 4 and the client's category and price code given to
	 * the task; selectedClient must be non-null.
	 */
	private void loadGoodsForClient(Client selectedClient) {
		GoodsLoadTask task = new GoodsLoadTask(getActivity(), goodsInDocs, this,
				(byte) 4,
				(byte) 0,
				priceType,
				discount, null);
		//Указываем выделенную группу для данного клиента
		task.setHighlightGroup(selectedClient.Category());
		task.setClientPriceCode(selectedClient.getCode());
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppConfig.getInstance(getActivity().getApplication())
				.getRootCode());
	}

	/**
	 * Runs on the shared thread pool, starting from the configured root code; this fragment is the
	 * listener, so the result arrives in onGoodsLoaded.
	 */
	private void loadGoods() {
		GoodsLoadTask task = new GoodsLoadTask(getActivity(), goodsInDocs, this,
				(byte) 3,
				(byte) 0,
				priceType,
				discount, null);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppConfig.getInstance(getActivity().getApplication())
				.getRootCode());
	}

	@Override
	public void onGoodsLoaded(GoodsLoadTask goodsLoadTask) {
		//Отображаем загруженный список
		ArrayList<Goods> goods = goodsLoadTask.getGoodsList();
		Fragment fragment = getFragmentManager().findFragmentById(R.id.fragmentContainer);
		// The child is looked up by container id each time; anything other than a
		// GoodsListFragment3 there would throw ClassCastException.
		if (fragment != null) {
			((GoodsListFragment3) fragment).setGoods(goods, viewMode, client.isForeignAgent());
		}

		// Flags and the follow-up task run only for a non-empty result; a null list just clears
		// the child's adapter and an empty one shows nothing.
		if (goods != null && goods.size() > 0) {
			//Если загрузка прошла успешно, помечаем товары, которые являются товарами с обязательной реализацией
			List<String> mandatoryGoods = ShipmentMustList.loadCodeGoodsIsShipmentMustList(getActivity(),
					AppConfig.getInstance(getActivity().getApplication()).getManagerCode(),
					client.getCode());

			// Each goods code is compared with every mandatory code, so cost grows as goods times
			// codes; flags are only set to true here and the later server list can still change
			// them.
			for (Goods good : goods) {
				if (mandatoryGoods != null) {
					for (String codeGood : mandatoryGoods) {
						if (good.getCode().equals(codeGood)) {
							good.setSnipmentMustList(true);
						}
					}
				}
			}
			//Обновляем список с учетом таблицы ShipmentMustList

			if (fragment != null) {
				GoodsListAdapter adapter = ((GoodsListFragment3) fragment).adapter;
				if (adapter != null) {
					// Re-marks the rows so the new flags show in the list.
					adapter.markInDocument();
				}
			}

			//Загружаем актуальный список товаров с обязательной реализацией
			GoodsByGroupTask groupTask = new GoodsByGroupTask(getActivity(),
					this,
					client.getCode(),
					AppConfig.getInstance(getActivity().getApplication()).getManagerCode(),
					goods);
			// Receives this fragment as listener and the loaded goods; onMustListLoaded is the
			// callback that takes this task type.
			groupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public void onGoodsGroupLoaded(GoodsGroupLoadTask searchGroupTask) {
	}

	@Override
	public void onMustListLoaded(GoodsByGroupTask goodsByGroupTask) {
		//Получаем загруженный список из соответствующего Task
		try {
			// The result is code|flag pairs separated by semicolons, for example "A1|1;B2|0"
			// becomes A1 → "1" and B2 → "0".
			String row = goodsByGroupTask.get();
			LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
			// A null or empty result leaves the map empty, so nothing is written and the child
			// gets a map that changes no flags.
			if (row != null && !row.isEmpty()) {
				String[] rows = row.split(";");
				for (String dataItem : rows) {
					String[] properties = dataItem.split("[|]");
					// Items without exactly one bar, such as "C3" or "a|b|c", are skipped; a
					// repeated code keeps its first position in the map but takes the last value.
					if (properties.length == 2) {
						data.put(properties[0], properties[1]);
					}
				}
			}

			//Информация по таблице ShipmentMustList получена, теперь обновляем данные на планшете
			for (Map.Entry<String, String> entry : data.entrySet()) {
				// The flag value is passed before the goods code; one statement is built and
				// executed per map entry.
				String query = ShipmentMustListSql.insertShipmentMustList(
						AppConfig.getInstance(activity.getApplication()).getManagerCode(),
						client.getCode(),
						entry.getValue(),
						entry.getKey());
				((MyApp) activity.getApplicationContext()).getDatabase().execSQL(query);
			}

			//Теперь необходимо, чтобы список переприменил флаги обязательной поставки
			Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.fragmentContainer);
			// The child re-applies flags from the same map that was just saved.
			if (fragment != null) {
				((GoodsListFragment3) fragment).applyMustListFlags(data);
			}
		} catch (InterruptedException e) {
			// Failures are printed and swallowed, so the list keeps the flags it already had.
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (ClassCastException cc) {
			cc.printStackTrace();
		}
	}

	@Override
	public void onGroupMatrixLoaded(GroupMatrixLoadTask groupMatrixLoadTask) {

	}

	// Приемник уведомлений сервиса загрузки списка неликвидных товаров
	private BroadcastReceiver taskReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing status defaults to 0, which matches neither case and is ignored.
			byte taskStatus = intent.getByteExtra("TaskStatus", (byte) 0);
			String errorMessage = intent.getStringExtra("ErrorMessage");
			switch (taskStatus) {
			case -128:
				//Ошибка загрузки
				if (context != null) {
					AppUtils.showToast(context, errorMessage);
				}
				break;
			case 127:
				//Загрузка завершена
				ArrayList<Goods> goods = intent.getParcelableArrayListExtra("GoodsList");
				// A null list leaves the child as it was.
				if (goods != null) {
					//Если список получен, отображаем его во фрагменте
					Fragment fragment = getFragmentManager().findFragmentById(R.id.fragmentContainer);
					if (fragment != null) {
						((GoodsListFragment3) fragment).setGoods(
								goods,
								(byte) 3,
								client.isForeignAgent());
					}
				}
				break;
			}
		}
	};

	@Override
	public void onResume() {
		// Registered only between onResume and onPause, so quantity and measurement events posted
		// while paused do not reach this fragment.
		EventBus.getDefault().register(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * A positive count updates or adds a cart line, and zero or less removes it. A cart line
	 * matches when its code equals the goods code, and the first match wins.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCountChanged(GoodsQuantity goodsQuantity) {
		Goods goods = goodsQuantity.getGoods();
		int count = goodsQuantity.getQuantity();
		if (count > 0) {
			//Add goods in current document
			goods.inDocument(true);
			GoodsInDocument goodsInDocument = null;
			// goodsInDocs must be non-null here, unlike in onMeashChanged, which creates it.
			for (int i = 0; i < goodsInDocs.size(); i++) {
				GoodsInDocument item = goodsInDocs.get(i);
				if (goods.getCode().equals(item.getCode())) {
					// A line already measured in packs (position above 0) stores the count as its
					// measurement position; otherwise the count replaces the piece count. Example:
					// count 4 on a line with position 0 sets its piece count to 4.
					if (item.getMeashPosition() > 0) {
						item.setMeashPosition((byte) count);
					} else {
						item.setCountPosition(count);
					}
					goodsInDocument = item;
					break;
				}
			}

			if (goodsInDocument == null) {
				// New lines start at measurement position 0 and take quant, price and weight from
				// the goods.
				goodsInDocument = new GoodsInDocument(goods.getCode(), count, (byte) 0, goods.getQuant(),
						goods.price(), goods.getWeight());
				if (listMode == 127) {
					goodsInDocument.isSpecPrice(true);
				}
				goodsInDocs.add(goodsInDocument);
			}
		} else {
			//Deleting goods from current document
			goods.inDocument(false);
			// Only the first line with the code is removed.
			for (int i = 0; i < goodsInDocs.size(); i++) {
				GoodsInDocument item = goodsInDocs.get(i);
				if (goods.getCode().equals(item.getCode())) {
					goodsInDocs.remove(i);
					break;
				}
			}
		}

		refreshGoodsFragment();
	}

	/**
	 * Hands the cart to the child and re-marks its rows; any exception is only logged, so a
	 * missing or wrong-typed child never breaks the event handlers.
	 */
	private void refreshGoodsFragment() {
		try {
			Fragment fragment = getFragmentManager().findFragmentById(R.id.fragmentContainer);
			GoodsListFragment3 goodsListFragment = null;
			if (fragment != null) {
				goodsListFragment = ((GoodsListFragment3) fragment);
				if (goodsListFragment != null) {
					goodsListFragment.setGoodsInDocs(goodsInDocs);
					goodsListFragment.refreshAdapter();
				}
			}
		} catch(Exception ex) {
			AppUtils.logError("!->SimpleGoodsListActivity", ex.toString());
		}
	}

	/**
	 * Sets the measurement position of the first matching line; if none matches, adds a line with
	 * count 1 and that position. A null cart is first replaced by a new empty list.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMeashChanged(GoodsTag goodsMeashPoint) {
		Goods goods = goodsMeashPoint.getGoods();
		byte meashPoint = goodsMeashPoint.getTag();
		GoodsInDocument goodsInDocument = null;
		if (goodsInDocs != null) {
			for (GoodsInDocument goodsInDocumentItem : goodsInDocs) {
				if (goods.getCode().equals(goodsInDocumentItem.getCode())) {
					goodsInDocumentItem.setMeashPosition(meashPoint);
					goodsInDocument = goodsInDocumentItem;
					break;
				}
			}
		} else {
			goodsInDocs = new ArrayList<GoodsInDocument>();
		}


		if (goodsInDocument == null) {
			//Add goods in current document
			goods.inDocument(true);
			goodsInDocument = new GoodsInDocument(goods.getCode(), 1, meashPoint, goods.getQuant(),
					goods.price(), goods.getWeight());
			goodsInDocs.add(goodsInDocument);
		}

		refreshGoodsFragment();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes items that the activity or other fragments added, so no options menu shows while
		// this list is active.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Kept across view recreation, so a later onCreateView returns the same inflated layout.
	 */
	View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();

		if (rootView == null) {
			rootView = inflater.inflate(R.layout.activity_fragment, container, false);
		}

		//Listen press on back button
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				// Acts only on key release, so one back press is handled once; other keys return
				// false and pass on.
				if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
					Intent data = new Intent();
					data.putExtra(GoodsInDocument.KEY, goodsInDocs);

					// Needs a target fragment set by whoever opened this one; the cart goes back
					// under GoodsInDocument.KEY with RESULT_OK before the back stack is popped.
					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
					getFragmentManager().popBackStack();
					return true;
				} else {
					return false;
				}
			}
		});

		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		getActivity().unregisterReceiver(taskReceiver);
	}
}
