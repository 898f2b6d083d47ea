/*
 * Shows a client's tasks, or in test mode a manager's unconfirmed tasks, as a list at the bottom
 * of a visit screen. loadTasks asks the server through ServerApi for a task payload, or skips the
 * server, and passes the result on the main thread to a TasksLoadTask; when that task calls
 * onTasksLoaded, each task is updated or inserted through TaskDao and the list is rebuilt from the
 * local database. The show-complete checkbox decides whether tasks with status 3 stay in the list.
 * The root view is inflated once and reused when the view is recreated.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.annotation.TargetApi;
import android.app.ListFragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.interfaces.TasksCallback;
import com.rennerix.mtrade.grinfeld.roman.background.TasksLoadTask;
import com.rennerix.mtrade.grinfeld.roman.entity.Task;
import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;
import com.rennerix.mtrade.grinfeld.roman.adapter.TaskAdapter;
import com.rennerix.mtrade.grinfeld.roman.database.TaskDao;
import com.rennerix.mtrade.grinfeld.roman.net.ServerApi;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TasksFragment extends ListFragment implements TasksCallback {

	/**
	 * Holds the rows currently shown; refreshTasks replaces it with a fresh DAO query result
	 * instead of changing it in place.
	 */
	private ArrayList<Task> tasks = new ArrayList<>();
	ListView listView;
	private Handler handler;
	private TasksLoadTask loadTask;
	private ProgressBar progressBar;
	public CheckBox showCompleteCheckBox;
	private TaskAdapter adapter;
	private Context context;
	View rootView;
	/**
	 * Read from the arguments in onCreate and used both in the server parameters and in the local
	 * query.
	 */
	private String clientCode;

	/**
	 * Dates are stored only when fromToDate is non-null, and toToDate is then formatted as well,
	 * so it must be non-null whenever fromToDate is.
	 */
	public static TasksFragment newInstance(String clientCode, Date fromToDate, Date toToDate) {

		Bundle args = new Bundle();
		args.putString("extraClientCode", clientCode);
		if (fromToDate != null) {
			String fromDate = TimeFormatter.sqlDateFormat.format(fromToDate);
			String toDate = TimeFormatter.sqlDateFormat.format(toToDate);
			args.putString("extraFromDate", fromDate);
			args.putString("extraToDate", toDate);
		}
		TasksFragment fragment = new TasksFragment();
		fragment.setArguments(args);

		return fragment;
	}

	private void loadTasks() {
		AppConfig config = AppConfig.getInstance(context);
		// When connectionServer is "1" no request is made and TasksLoadTask runs with null data.
		if (config.connectionServer.equals("1")) {
			showTasks(null);
		} else {
			String title;
			// Test mode and normal mode differ in both the server function name and its
			// parameters: test mode sends the manager code and the date range from the arguments,
			// each followed by ';', normal mode sends the manager code and the client code.
			if (AppConfig.isTestMode()) {
				title = "СписокЗадачСупервайзера";
			} else {
				title = "ПолучитьЗадачиПоМенеджеруМтрейд";
			}
			String params;
			if (AppConfig.isTestMode()) {
				params= String.format("%s;%s;%s;", config.getManagerCode(), getArguments().getString("extraFromDate"), getArguments().getString("extraToDate"));
			} else {
				params = String.format("%s;%s", config.getManagerCode(), clientCode);
			}
			ServerApi.callFunction(title, params, AppConfig.getServerCode(context)).enqueue(new Callback() {
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					// The body is read on the OkHttp callback thread; parsing and showTasks run on
					// the main thread through handler because showTasks touches progressBar. A
					// body that is not JSON or lacks a "data" string falls back to
					// showTasks(null), as does a network failure.
					String body = response.body().string();
					handler.post(() -> {
						try {
							AppUtils.logInfo("!->"+TasksFragment.class.getSimpleName(), title + " : " + body);
							JSONObject jsonObject = new JSONObject(body);
							String data = jsonObject.getString("data");
							handler.post(()-> showTasks(data));

						} catch (JSONException ex) {
							handler.post(()-> showTasks(null));
						}
					});
				}

				@Override
				public void onFailure(Call call, IOException e) {
					handler.post(()-> showTasks(null));
				}
			});

		}

	}

	/**
	 * A new TasksLoadTask is built on each call, since an AsyncTask instance runs only once, and
	 * is kept in loadTask so onStop can cancel it.
	 */
	private void showTasks(String data){
		loadTask = new TasksLoadTask(clientCode, this, getArguments().getString("extraFromDate"),
				getArguments().getString("extraToDate"));
		loadTask.execute(data);
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onTasksLoaded(List<Task> tasks) {
		progressBar.setVisibility(View.GONE);
		if (getView() != null)
			setRefreshEnabled(true);
		showCompleteCheckBox.setVisibility(View.VISIBLE);
		if (listView != null)
			listView.setVisibility(View.VISIBLE);
		if (tasks != null) {
			for (Task task : tasks) {
                if(!TaskDao.getInstance(getActivity()).update(task))
                    TaskDao.getInstance(getActivity()).insert(task);
			}
		}
		refreshTasks(false);

	}

	public void setRefreshEnabled(boolean value) {
		// getView() must be non-null here; onTasksLoaded checks it before calling.
		ImageButton btRefresh = (ImageButton) getView().findViewById(R.id.ev_btRefresh);
		if (btRefresh != null)
			btRefresh.setEnabled(value);
	}

	/**
	 * Both branches run the same query; showAll only decides whether tasks whose currentStatus()
	 * is 3 are then removed through the iterator. A new TaskAdapter is built only for a non-null
	 * result, otherwise the previous adapter is set again.
	 */
	public void refreshTasks(boolean showAll) {

		if (showAll) {
			if (AppConfig.isTestMode()) {
				tasks = TaskDao.getInstance(context).getUnconfirmedTasks(AppConfig.getInstance(context).getManagerCode());
			} else {
				tasks = TaskDao.getInstance(context).getTasksForClient(AppConfig.getInstance(context).getManagerCode(), clientCode);
			}
		} else {
			if (AppConfig.isTestMode()) {
				tasks = TaskDao.getInstance(context).getUnconfirmedTasks(AppConfig.getInstance(context).getManagerCode());
			} else {
				tasks = TaskDao.getInstance(context).getTasksForClient(AppConfig.getInstance(context).getManagerCode(), clientCode);
			}

			if (tasks != null) {
				Iterator<Task> it = tasks.iterator();
				while (it.hasNext()) {
					Task task = it.next();
					if (task.currentStatus() == 3) {
						it.remove();
					}
				}
			}
		}
		if (tasks != null) {
			adapter = new TaskAdapter(context, tasks);
		}
		setListAdapter(adapter);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		clientCode = getArguments().getString("extraClientCode");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView survives onDestroyView, so the views, handler, listeners and the first
		// loadTasks call are set up only on the first onCreateView.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_visit_contain_bottom_tasks, container, false);
			context = getActivity();
			handler = new Handler(Looper.getMainLooper());
			progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_tasks);

			showCompleteCheckBox = (CheckBox) rootView.findViewById(R.id.cb_show_complete_task);
			showCompleteCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
				AppUtils.logInfo("!->"+TasksFragment.class.getSimpleName(), "onCheckedChanged: " + String.valueOf(isChecked));
				refreshTasks(isChecked);
			});
			// The list starts with an adapter over the still empty tasks until the first load
			// finishes.
			adapter = new TaskAdapter(context, tasks);
			setListAdapter(adapter);

			// Обновление списка задач с сервера
			ImageButton btRefresh = rootView.findViewById(R.id.ev_btRefresh);
            if (btRefresh != null) {
                btRefresh.setOnClickListener(v -> {
                    setRefreshEnabled(false);
                    loadTasks();
                });
            }
			loadTasks();
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Detaches the cached rootView from its old parent so it can be added to a new container
		// when onCreateView returns it again.
		if (rootView.getParent() != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Opens the tapped task in TaskAddEditFragment inside visit_bottom, added to the back
		// stack so Back returns to this list.
		Task task = adapter.getItem(position);
		TaskAddEditFragment fragment = TaskAddEditFragment.newInstance(task, false);
		getFragmentManager().beginTransaction()
				.replace(R.id.visit_bottom, fragment)
				.addToBackStack(null)
				.commit();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();

		MyApp application = (MyApp) getActivity().getApplication();
	}

	@Override
	public void onStop() {
		super.onStop();

		// A load still running when the fragment stops is cancelled.
		if (loadTask != null) {
			if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
				loadTask.cancel(true);
			}
		}

	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		View emptyBaseView = view.findViewById(R.id.empty_view);
		// listView is taken only once the view exists; onTasksLoaded null-checks it because a load
		// can finish before this runs.
		listView = getListView();
	}
}
