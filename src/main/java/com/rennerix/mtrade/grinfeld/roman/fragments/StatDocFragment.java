/*
 * Shows one of four document lists for the manager, chosen by the "position" argument: routes with
 * order statuses (0), operational orders (1), operational returns (2) or debts on waybills (3).
 * When the configured connection type is "1", each loader starts its background task directly.
 * Otherwise it first calls a named server function through ServerApi and passes that response's
 * "data" string to the task, and a JSON or network error falls back to the task without
 * parameters. Results return through the callback methods, which fill the shared statuses list or
 * list adapter and hide the progress bar. Server callbacks run off the main thread, so most of
 * them post UI work through the main-looper handler. onCreateView must run before any loader,
 * because it sets the activity, views and handler.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListFragment;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;
import com.rennerix.mtrade.grinfeld.roman.adapter.StatusAdapter;
import com.rennerix.mtrade.grinfeld.roman.background.DebtsOnWaybillsTask;
import com.rennerix.mtrade.grinfeld.roman.background.OrderListTask;
import com.rennerix.mtrade.grinfeld.roman.background.OrderStatusTask;
import com.rennerix.mtrade.grinfeld.roman.background.OrderTableLoader;
import com.rennerix.mtrade.grinfeld.roman.background.ReturnsListTask;
import com.rennerix.mtrade.grinfeld.roman.callbacks.DataListener2;
import com.rennerix.mtrade.grinfeld.roman.callbacks.OrderListCallback;
import com.rennerix.mtrade.grinfeld.roman.entity.Status;
import com.rennerix.mtrade.grinfeld.roman.net.FtpConfig;
import com.rennerix.mtrade.grinfeld.roman.net.ServerApi;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StatDocFragment extends ListFragment implements OrderListCallback, View.OnClickListener, DataListener2
{
	/**
	 * List kind taken from the fragment arguments; it selects the loader, and it enables the
	 * ticket dialog on item click only when it is 1.
	 */
	private int position;
	private Activity activity;
	/**
	 * Starts as the current moment and is replaced by the date picker; it is both the query date
	 * and the value stored as the last update time.
	 */
	private Date shipDate = Calendar.getInstance().getTime();
	private Button dateButton;
	private ListView listView;
	private TextView noDataText;
	private ProgressBar progressBar;
	private ArrayList<Status> statuses;
	private StatusAdapter statusAdapter;
	private OrderStatusTask docsTask;
	private OrderTableLoader ticketTask;
	private OrderListTask ordersTask;
	/**
	 * Row keys for the ticket dialog; each key is shown in the view with the same index in
	 * viewIds, so both arrays must stay in the same order.
	 */
	private final String[] columnKeys = { "goodsName", "count", "amount" };
	private final int[] viewIds = { R.id.tp_name, R.id.tp_count, R.id.tp_amount };
	/**
	 * Only ever set to false in this class (initially and on date selection), so saveLastUpdate
	 * currently always writes when shipDate is set.
	 */
	private boolean saveSuppressed = false;
	/**
	 * Number of loaded statuses whose right3Line contains the localized "from site" text,
	 * recomputed after each order load.
	 */
	private short fromSiteCount = 0;
	private Handler handler;

	private void countFromSite(ArrayList<Status> statuses)
	{
		// Reset first so that a reload does not add to the previous count.
		fromSiteCount = 0;
		final String word = getString(R.string.from_site);
		for (Status status : statuses)
			if (status.getRight3Line().contains(word))
				fromSiteCount++;
	}

	private void saveLastUpdate()
	{
		// Stores the ship date in milliseconds, not the current time, under the
		// last-orders-status-update preference.
		if (!saveSuppressed && shipDate != null)
			AppUtils.putPrefLong(activity, R.string.pref_lastOrdersStatusUpdate, shipDate.getTime());
	}

	private void showStatuses()
	{
		// Null and empty lists are handled alike: the list is hidden and the no-data text is shown
		// instead.
		if (statuses != null && statuses.size() > 0)
		{
			// A new adapter is built on each call, so statusAdapter always refers to the list
			// currently on screen, which onListItemClick relies on.
			statusAdapter = new StatusAdapter(activity, R.layout.status_item, statuses);
			listView.setAdapter(statusAdapter);
			noDataText.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		} else
		{
			listView.setVisibility(View.GONE);
			noDataText.setVisibility(View.VISIBLE);
		}
	}

	private void showDate(Date date)
	{
		dateButton.setText("Дата: " + TimeFormatter.ruShortDateFormat.format(date));
	}

	private void loadDebtsOnWaybills()
	{
		String managerCode;
		String server;
		AppConfig config = AppConfig.getInstance(activity);
		String connectionType = config.connectionServer;
		// With no manager code nothing is loaded and the progress bar is not shown.
		if ((managerCode = config.getManagerCode()) != null)
		{
			setProgressVisible(true);
			server = AppConfig.getServerCode(activity);

			if (connectionType.equals("1"))
			{
				new DebtsOnWaybillsTask(activity, this).execute();
			} else
			{
				ServerApi.callFunction("ДолгиПоНакладным", managerCode, server).enqueue(new Callback()
				{
					@Override
					public void onResponse(Call call, Response response) throws IOException
					{
						String[] items;
						try
						{
							ArrayList<LinkedHashMap<String, String>> rows = new ArrayList<LinkedHashMap<String, String>>();
							String str = response.body().string();
							AppUtils.logInfo("#StatDocItemFragment", "ДолгиПоНакладным " + str);
							JSONObject jsonObject = new JSONObject(str);
							// A payload without any ";" yields no rows, but the list is still made
							// visible with an empty adapter.
							if (jsonObject.getString("data").contains(";"))
							{
								items = jsonObject.getString("data").split(";");
								for (String item : items)
								{
									// Items without a "|" separator, such as the empty text after
									// a trailing ";", are skipped.
									if (!item.contains("|"))
										continue;
									String name = item.split("[|]")[0];
									// The -1 limit keeps a trailing empty field, so "Inv2|" gives
									// description "" instead of a missing element; for
									// "Inv1|100;Inv2|" the rows are (Inv1, 100) and (Inv2, "").
									String description = item.split("[|]", -1)[1];

									LinkedHashMap<String, String> map = new LinkedHashMap<>();
									map.put("title", name);
									map.put("description", description);
									AppUtils.logInfo("#StatDocItemFragment", name);
									rows.add(map);
								}
							}
							// The response arrives on an OkHttp worker thread, so the adapter and
							// view changes are posted to the main thread.
							handler.post(new Runnable()
							{
								public void run()
								{
									listView.setVisibility(View.VISIBLE);
									listView.setAdapter(new SimpleAdapter(activity, rows, R.layout.item_debts_on_waybills, new String[] {
											"title", "description" }, new int[] { R.id.txt_title, R.id.txt_description }));
									setProgressVisible(false);
								}
							});

						} catch (JSONException e1)
						{
							// A malformed JSON reply falls back to the direct task, whose result
							// comes back through onDebtsLoaded.
							handler.post(new Runnable()
							{
								public void run()
								{
									new DebtsOnWaybillsTask(activity, StatDocFragment.this).execute();
								}
							});
						}
					}

					@Override
					public void onFailure(Call call, IOException e)
					{
						handler.post(new Runnable()
						{
							public void run()
							{
								new DebtsOnWaybillsTask(activity, StatDocFragment.this).execute();
							}
						});
					}
				});
			}
		}
	}

	private void loadStatusList(Date maxDate, String[] params)
	{
		// Kept in a field so onStop can cancel it; params is null in direct mode, or a single
		// server data string otherwise.
		docsTask = new OrderStatusTask(activity, this, maxDate);
		docsTask.execute(params);
	}

	private void loadOrders(Date shipDate, String[] params)
	{
		FtpConfig ftpConfig = FtpConfig.fromPreferences(activity);
		// The task writes to OrdersList.txt in the app data directory and reports back through
		// onOrdersLoaded.
		ordersTask = new OrderListTask(ftpConfig, AppConfig.getInstance(activity).getManagerCode(), shipDate, AppConfig
				.getInstance(activity).getDataDir()
				+ File.separator + "OrdersList.txt", this);
		ordersTask.execute(params);
	}

	private void loadReturns(Date shipDate, String[] params)
	{
		setProgressVisible(true);
		FtpConfig ftpConfig = FtpConfig.fromPreferences(activity);
		// Held only in a local variable, so onStop does not cancel a running returns load.
		ReturnsListTask returnsTask = new ReturnsListTask(ftpConfig, AppConfig.getInstance(activity).getManagerCode(), shipDate, AppConfig
				.getInstance(activity).getDataDir()
				+ File.separator + "ReturnsList.txt", this);
		returnsTask.execute(params);
	}

	private void setProgressVisible(boolean visible)
	{
		// INVISIBLE rather than GONE keeps the bar's space in the layout.
		progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	private void loadByPosition(int position)
	{
		// Only the debts list (3) hides the date button because it does not depend on a date; any
		// other value loads nothing.
		switch (position)
		{
		case 0:
			dateButton.setVisibility(View.VISIBLE);
			loadRoutes(shipDate);
			break;
		case 1:
			dateButton.setVisibility(View.VISIBLE);
			loadOperationalOrders(shipDate);
			break;
		case 2:
			dateButton.setVisibility(View.VISIBLE);
			loadOperationalReturns(shipDate);
			break;
		case 3:
			dateButton.setVisibility(View.GONE);
			loadDebtsOnWaybills();
			break;
		}
	}

	private void queryStatuses(String filter, String[] args)
	{
		try
		{
			// Reads the statuses from the application's shared database, with an optional SQL
			// filter and arguments; null for both loads every row.
			SQLiteDatabase db = ((MyApp) activity.getApplication()).getDatabase();
			statuses = Status.load(db, filter, args);
			Status.loadDistinct(db, "Status");
			Status.loadDistinct(db, "OrderType");
		} catch (Exception e)
		{
			// Any database error is treated as "no data", so showStatuses then shows the
			// empty-text view.
			statuses = null;
		}
	}

	private void loadRoutes(final Date shipDate)
	{
		final String managerCode = AppConfig.getInstance(activity).getManagerCode();
		final String date = TimeFormatter.ruShortDateFormat.format(shipDate);
		setProgressVisible(true);
		String server = AppConfig.getServerCode(activity);

		if (AppConfig.getInstance(activity).connectionServer.equals("1"))
		{
			loadStatusList(shipDate, null);
		} else
		{
			// The server function receives the manager code and the formatted date joined by ";",
			// and the returned data is handed to OrderStatusTask.
			ServerApi.callFunction("ПолучитьМаршруты", managerCode + ";" + date, server).enqueue(new Callback()
			{
				@Override
				public void onResponse(Call call, Response response) throws IOException
				{
					try
					{
						String str = response.body().string();
						AppUtils.logInfo("#StatDocItemFragment", "ПолучитьМаршруты " + str);

						JSONObject jsonObject = new JSONObject(str);
						final String data = jsonObject.getString("data");
						handler.post(new Runnable()
						{
							public void run()
							{
								// Posted to the main thread because the task is created and
								// started there, like in the direct path.
								loadStatusList(shipDate, new String[] { data });
							}
						});
					} catch (JSONException e)
					{
						handler.post(new Runnable()
						{
							public void run()
							{
								loadStatusList(shipDate, null);
							}
						});
					}
				}

				@Override
				public void onFailure(Call call, IOException e)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							loadStatusList(shipDate, null);
						}
					});
				}
			});
		}

	}

	private void loadOperationalOrders(Date date)
	{
		String connectionType;
		String managerCode;
		String server;
		AppConfig config = AppConfig.getInstance(activity);
		connectionType = config.connectionServer;
		if ((managerCode = config.getManagerCode()) != null)
		{
			setProgressVisible(true);
			server = AppConfig.getServerCode(activity);


			if (connectionType.equals("1"))
			{
				loadOrders(date, null);
			}
			else
			{
				ServerApi.callFunction("ЗаказыВОперативке", managerCode + ";" + TimeFormatter.ruShortDateFormat.format(date), server).enqueue(new Callback()
				{
					@Override
					public void onResponse(Call call, Response response) throws IOException
					{
						try
						{
							String str = response.body().string();
							AppUtils.logInfo("#StatDocItemFragment", "ЗаказыВОперативке " + str);
							JSONObject jsonObject = new JSONObject(str);
							String data = jsonObject.getString("data");
							// Here loadOrders is called straight from the OkHttp callback thread,
							// unlike the returns and routes loaders, which post through the
							// handler.
							loadOrders(date, new String[] { data });
						} catch (JSONException e)
						{
							loadOrders(date, null);
						}
					}

					@Override
					public void onFailure(Call call, IOException e)
					{
						loadOrders(date, null);
					}

				});
			}
		}
	}

	private void loadOperationalReturns(Date date)
	{
		String connectionType;
		String managerCode;
		String server;

		AppConfig config = AppConfig.getInstance(activity);
		connectionType = config.connectionServer;
		if ((managerCode = config.getManagerCode()) != null)
		{
			setProgressVisible(true);
			server = AppConfig.getServerCode(activity);

			if (connectionType.equals("1"))
			{
				loadReturns(date, null);
			}
			else
			{
				ServerApi.callFunction("ВозвратыВОперативке", managerCode + ";" + TimeFormatter.ruShortDateFormat.format(date), server).enqueue(new Callback()
				{
					@Override
					public void onResponse(Call call, Response response) throws IOException
					{
						try
						{
							String str = response.body().string();
							AppUtils.logInfo("#StatDocItemFragment", "ВозвратыВОперативке " + str);
							JSONObject jsonObject = new JSONObject(str);
							String data = jsonObject.getString("data");
							handler.post(new Runnable()
							{
								public void run()
								{
									loadReturns(date, new String[] { data });
								}
							});
						} catch (JSONException e)
						{
							handler.post(new Runnable()
							{
								public void run()
								{
									loadReturns(date, null);
								}
							});
						}
					}

					@Override
					public void onFailure(Call call, IOException e)
					{
						handler.post(new Runnable()
						{
							public void run()
							{
								loadReturns(date, null);
							}
						});
					}

				});
			}
		}
	}

	public void showTicketDialog(Status status)
	{
		// The status tag holds the document uid, which becomes the loader's only parameter.
		String uid = (String) status.getTag();
		String header = String.format("%s - %s", status.getLeft2Line(), status.getRight2Line());
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_stat_doc_ticket);
		TextView headerText = (TextView) dialog.findViewById(R.id.tp_header);
		headerText.setText(header);
		ImageView backButton = (ImageView) dialog.findViewById(R.id.img_btn_dialog_cancel);
		// These dialog views shadow the fragment's fields of the same name, so the fragment's own
		// list and progress bar are left alone.
		final ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.pg_dialog);
		progressBar.setVisibility(View.VISIBLE);
		final ListView listView = (ListView) dialog.findViewById(android.R.id.list);
		final TextView emptyText = (TextView) dialog.findViewById(R.id.empty);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});

		// The completion callback gets the finished task; an exception from get() counts as
		// failure and shows the task's error message as a toast.
		ticketTask = new OrderTableLoader(activity, FtpConfig.fromPreferences(activity), task ->
		{
			boolean ok = false;
			try
			{
				ok = task.get();
			} catch (Exception ignored)
			{
			}
			if (ok)
			{
				List<Map<String, String>> rows = task.getRows();
				// A null row list shows neither rows nor the empty text; only an empty list shows
				// the empty text.
				if (rows != null)
					if (rows.size() > 0)
						listView.setAdapter(new ExistHighlightAdapter(StatDocFragment.this, activity, rows,
								R.layout.dialog_item_stat_doc_ticket, columnKeys, viewIds, rows));
					else
						emptyText.setVisibility(View.VISIBLE);
			} else
			{
				AppUtils.showToast(activity, task.getErrorMessage());
			}
			// The dialog's spinner is hidden after both success and failure.
			progressBar.setVisibility(View.GONE);
		});
		// The load is started before the dialog is shown, and it is kept in ticketTask so onStop
		// can cancel it.
		ticketTask.execute(uid);
		dialog.show();
	}

	@Override
	public void onOrdersLoaded(OrderListTask task)
	{
		// Completion can arrive after the fragment is detached; touching views or resources then
		// would fail, so the result is dropped.
		if (!isAdded())
			return;
		boolean ok = false;
		try
		{
			ok = task.get();
		} catch (Exception ignore)
		{
		}
		// On failure the previous statuses and list stay on screen; only the progress bar is
		// hidden.
		if (ok)
		{
			statuses = task.getStatuses();
			if (statuses != null)
				countFromSite(statuses);
			showStatuses();
		}
		setProgressVisible(false);
	}

	@Override
	public void onDebtsLoaded(DebtsOnWaybillsTask task)
	{
		try
		{
			ArrayList<LinkedHashMap<String, String>> rows = new ArrayList<LinkedHashMap<String, String>>();
			// The task result is the same ";"-separated "name|description" text that the server
			// path parses.
			String document = task.get();
			if (document.contains(";"))
			{
				String[] items = document.split(";");
				for (String item : items)
				{
					String name = item.split("[|]")[0];
					// Unlike the server path, items are not checked for "|", so a malformed item
					// throws; the catch then leaves the list unchanged, and finally still hides
					// the progress bar.
					String description = item.split("[|]")[1];

					LinkedHashMap<String, String> map = new LinkedHashMap<>();
					map.put("title", name);
					map.put("description", description);
					AppUtils.logInfo("#StatDocItemFragment", name);
					rows.add(map);
				}
				listView.setVisibility(View.VISIBLE);
				listView.setAdapter(new SimpleAdapter(activity, rows, R.layout.item_debts_on_waybills, new String[] { "title",
						"description" }, new int[] { R.id.txt_title, R.id.txt_description }));
			}
		} catch (Exception e)
		{
		} finally
		{
			setProgressVisible(false);
		}
	}

	@Override
	public void onDocsLoaded(OrderStatusTask task)
	{
		boolean ok = false;
		try
		{
			ok = task.get();
		} catch (Exception ignored)
		{
		}
		if (ok)
		{
			// On success the last update time is stored first, then the statuses are read back
			// from the database without a filter.
			saveLastUpdate();
			queryStatuses(null, null);
			showStatuses();
		} else
			AppUtils.showToast(activity, "Ошибка загрузки данных");
		setProgressVisible(false);
	}

	@Override
	public void onReturnsLoaded(ReturnsListTask task)
	{
		if (!isAdded())
			return;
		boolean ok = false;
		try
		{
			ok = task.get();
		} catch (Exception ignore)
		{
		}
		// Failure clears the list, so the no-data text replaces any earlier returns.
		if (ok)
			statuses = task.getStatuses();
		else
			statuses = null;
		showStatuses();
		setProgressVisible(false);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.btShipDate)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(shipDate);
			// The picker opens on the current ship date; the chosen date reaches dateSetListener.
			if (shipDate != null)
				new DatePickerDialog(activity, dateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal
						.get(Calendar.DAY_OF_MONTH)).show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.item_stat_doc, container, false);

		// The activity and handler are set before loadByPosition, because every loader and server
		// callback uses them.
		activity = getActivity();
		listView = (ListView) rootView.findViewById(android.R.id.list);
		handler = new Handler(Looper.getMainLooper());
		Bundle bundle = getArguments();
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_stat);
		dateButton = (Button) rootView.findViewById(R.id.btShipDate);
		noDataText = (TextView) rootView.findViewById(R.id.txt_not_data);
		dateButton.setOnClickListener(this);
		showDate(shipDate);
		// The fragment must have arguments; a missing "position" key reads as 0 and loads routes.
		position = bundle.getInt("position");
		loadByPosition(position);

		return rootView;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// Only the orders list opens the ticket dialog; the item comes from the adapter built by
		// the most recent showStatuses.
		if (this.position == 1)
			showTicketDialog(statusAdapter.getItem(position));
	}

	@Override
	public void onStop()
	{
		// Only tasks still running are cancelled; the returns and debts tasks are not tracked, so
		// they are not cancelled here.
		if (docsTask != null && docsTask.getStatus().equals(AsyncTask.Status.RUNNING))
			docsTask.cancel(true);
		if (ticketTask != null && ticketTask.getStatus().equals(AsyncTask.Status.RUNNING))
			ticketTask.cancel(true);
		if (ordersTask != null && ordersTask.getStatus().equals(AsyncTask.Status.RUNNING))
			ordersTask.cancel(true);
		super.onStop();
	}

	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			saveSuppressed = false;
			// Starts from the current moment, so the new date keeps the current time of day with
			// only year, month and day replaced.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, monthOfYear);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			shipDate = calendar.getTime();
			showDate(shipDate);
			// Reloads only the date-based lists; position 3 has its date button hidden and is not
			// reloaded.
			switch (position)
			{
			case 0:
				loadRoutes(shipDate);
				break;
			case 1:
				loadOperationalOrders(shipDate);
				break;
			case 2:
				loadOperationalReturns(shipDate);
				break;
			}
		}
	};
}
