/*
 * Runs the screen for one client visit. onCreateView reads the client, visit, address, visit UUID
 * and location id from the arguments, then picks one of two layouts by AppConfig.isTestMode(). It
 * also registers broadcast receivers, starts a background VisitReserver, and sends button taps to
 * orders, returns, monitorings, tasks, payments, contacts and the camera. Child fragments get this
 * fragment as their target with a request code, and onActivityResult updates the visit and
 * reserves it again. A location result builds and stores the Visit on a worker thread, then
 * updates the views on the UI thread, and EventBus events arrive only between onResume and
 * onPause.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppConstants;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.CamActivity;
import com.rennerix.mtrade.grinfeld.roman.MainActivity;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;
import com.rennerix.mtrade.grinfeld.roman.background.LocationFetchTask;
import com.rennerix.mtrade.grinfeld.roman.background.NtpTimeTask;
import com.rennerix.mtrade.grinfeld.roman.background.TaskDocumentSender;
import com.rennerix.mtrade.grinfeld.roman.background.VisitReserver;
import com.rennerix.mtrade.grinfeld.roman.components.DatePickerFragment;
import com.rennerix.mtrade.grinfeld.roman.database.LocationTable;
import com.rennerix.mtrade.grinfeld.roman.database.TaskDao;
import com.rennerix.mtrade.grinfeld.roman.entity.Client;
import com.rennerix.mtrade.grinfeld.roman.entity.Contact;
import com.rennerix.mtrade.grinfeld.roman.entity.GoodsInTask;
import com.rennerix.mtrade.grinfeld.roman.entity.Monitoring;
import com.rennerix.mtrade.grinfeld.roman.entity.MonitoringProduct;
import com.rennerix.mtrade.grinfeld.roman.entity.Order;
import com.rennerix.mtrade.grinfeld.roman.entity.PaybackPhoto;
import com.rennerix.mtrade.grinfeld.roman.entity.Returns;
import com.rennerix.mtrade.grinfeld.roman.entity.Task;
import com.rennerix.mtrade.grinfeld.roman.entity.Visit;
import com.rennerix.mtrade.grinfeld.roman.holders.DateChangedEvent;
import com.rennerix.mtrade.grinfeld.roman.contacts.ContactListFragment;
import com.rennerix.mtrade.grinfeld.roman.interfaces.ActivityHost;
import com.rennerix.mtrade.grinfeld.roman.interfaces.AsyncResultListener;
import com.rennerix.mtrade.grinfeld.roman.interfaces.DataListener;
import com.rennerix.mtrade.grinfeld.roman.interfaces.VisitCallback;
import com.rennerix.mtrade.grinfeld.roman.net.FtpConfig;
import com.rennerix.mtrade.grinfeld.roman.services.SendTasksIntentService;
import com.rennerix.mtrade.grinfeld.roman.services.UploadFileIntentService;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the click listener for every visit button, as the DataListener for location fetches
 * and as the AsyncResultListener for task sends. Most fields are filled in onCreateView and then
 * shared by the handlers below.
 */
public class VisitFragmentContain extends Fragment
		implements View.OnClickListener,
		DataListener, AsyncResultListener {

	private static final String TAG = "#VisitFragmentContain";

	/**
	 * Inflated only once and kept for the fragment's life. onCreateView builds it only while it is
	 * null, and onDestroyView detaches it from its old parent so the same view can be returned
	 * again.
	 */
	View rootView;
	/**
	 * Which of these are non-null depends on the layout. The test-mode layout never assigns
	 * returnButton, moneyButton or contactButton, and the other layout never assigns
	 * createTaskButton or updateButton.
	 */
	private ImageButton orderButton, moneyButton, photoButton, visitResultButton, contactButton,
			createTaskButton, updateButton, returnButton;
	private Button fromDateButton, toDateButton;
	/**
	 * progressBar is assigned only in the non-test layout, and showProgress dereferences it.
	 */
	private ProgressBar progressBar, photoProgressBar;
	private Activity activity;
	private Client client;
	private Visit visit;
	private TextView addressView;
	private View locationErrorView, repeatLocationButton;
	/**
	 * Row id in LocationTable passed in the arguments. locateVisit updates that row, and the id is
	 * set on the visit before every insert or update.
	 */
	private int locationId;
	/**
	 * Date range handed to TasksFragment. Test mode starts it at the first and last day of the
	 * current month, and onDateChanged replaces either bound.
	 */
	Date fromDate, toDate;
	private UUID visitUuid;
	private VisitCallback visitCallback;
	/**
	 * Created by startVisitWorker during registerReceivers. saveVisit dereferences it, so it must
	 * exist before any save.
	 */
	private VisitReserver<Visit> visitWorker;
	private String photoPath;
	/**
	 * onOrderClick and the return button check these to choose between reopening an unsaved
	 * document (15 or 16) and starting a new one (10 or 11). returnTotals is filled for request
	 * 11.
	 */
	private ItemsTotals orderTotals, returnTotals;
	private BroadcastReceiver sendTasksReceiver, uploadPhotosReceiver;
	/**
	 * Receives message 0 from the VisitReserver listener after each reservation. The callback
	 * reports the message as handled only when the worker has no pending reservations left; any
	 * other case returns false.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				if (visitWorker != null) {
					return visitWorker.pendingCount() < 1;
				}
			}
			return false;
		}
	});

	/**
	 * Сохраняет визит с резервацией в фоновом режиме
	 *
	 * @param visit сохраняемый визит
	 */
	private void saveVisit(Visit visit) {
		// Builds a query for the PaybackPhoto rows with this visit's uuid and isReserved = 1. The
		// uuid string is placed in the SQL as a quoted literal.
		String paybackSql = String.format(Locale.US, "select * from %s where %s = '%s' and %s = 1",
				"PaybackPhoto", "uuid", visit.getID().toString(),
				"isReserved");

		Cursor cursor = ((MyApp) getActivity().getApplicationContext()).getDatabase().rawQuery(paybackSql, null);
		// Each matching row becomes a PaybackPhoto with its id and url attached to the visit, so
		// the reserved copy carries them. The cursor is closed once all rows are read.
		while (cursor.moveToNext()) {
			PaybackPhoto photo = new PaybackPhoto(
					cursor.getInt(cursor.getColumnIndex("id")),
					cursor.getString(cursor.getColumnIndex("url")));
			visit.addPaybackPhotos(photo);
		}
		cursor.close();
		// The visit id string is the reservation key, so every save of the same visit passes the
		// same key.
		visitWorker.reserve(visit, visit.getID().toString());
	}

	/**
	 * Sets the end time, writes the visit to the database, reserves it, then finishes the host
	 * activity with RESULT_OK. NtpTimeTask is started and then waited on with get(), so the
	 * calling thread blocks until it completes.
	 */
	private void finishVisit() {
		NtpTimeTask ntpTimeTask;
		Date servTime = null;

		try {
			ntpTimeTask = (NtpTimeTask) new NtpTimeTask().execute();
			servTime = ntpTimeTask.get();
		} catch (Exception e) {
			try {
				AppUtils.logInfo(TAG, e.getMessage());
			} catch (Exception ex) {
				AppUtils.logError(TAG, "Не удалось сохранить визит");
				return;
			}
		}

		// The device clock is the fallback. Server time replaces it only when the NTP task
		// returned a non-null date other than epoch zero; for example, a server result of 0 keeps
		// the device time.
		long timeMillis = new Date().getTime();
		if (servTime != null) {
			if (servTime.getTime() != 0) {
				timeMillis = servTime.getTime();
			}
		}

		try {
			visit.setEndTime(timeMillis);
			MyApp myApp = (MyApp) activity.getApplication();
			// The location id is set again before update so the stored row keeps the same location
			// link as the first insert.
			visit.locationID(locationId);
			visit.update(myApp.getDatabase());
			saveVisit(visit);

			// The result intent carries no extras; the caller only gets RESULT_OK when the
			// activity closes.
			Intent intent = new Intent(activity, MainActivity.class);
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();

		} catch (Exception e) {
			AppUtils.logError(TAG, "Не удалось сохранить визит");
		}
	}

	/**
	 * Установка обработчиков на кнопки
	 */
	private void setButtonListeners() {
		// Null checks are needed because each layout holds only some of these views. The test-mode
		// branch of onCreateView wires its buttons directly and does not call this method.
		if (orderButton != null) orderButton.setOnClickListener(this);
		if (returnButton != null) returnButton.setOnClickListener(this);
		if (moneyButton != null) moneyButton.setOnClickListener(this);
		if (photoButton != null) photoButton.setOnClickListener(this);
		if (visitResultButton != null) visitResultButton.setOnClickListener(this);
		if (repeatLocationButton != null) repeatLocationButton.setOnClickListener(this);
		if (contactButton != null) contactButton.setOnClickListener(this);
	}

	/**
	 * Отображение уменьшенной фотографии на кнопке
	 */
	private void showPhotoPreview() {
		// The button height is used for both target dimensions. The file is read twice: first for
		// its bounds only, then decoded with inSampleSize set to the smaller of the width and
		// height ratios. For example, a 3000x2000 photo on a 100px button gives min(30, 20) = 20,
		// so the decoder subsamples by roughly that step.
		int targetW = photoButton.getHeight();
		int targetH = photoButton.getHeight();

		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photoPath, bmOptions);
		int photoW = bmOptions.outWidth;
		int photoH = bmOptions.outHeight;

		// Determine how much to scale down the image
		int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

		// Decode the image file into a Bitmap sized to fill the view
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;
		Bitmap bitmap = BitmapFactory.decodeFile(photoPath, bmOptions);
		photoButton.setImageBitmap(bitmap);
	}

	/**
	 * Регистрация всех ресиверов
	 */
	private void registerReceivers() {

		// Starting the worker first makes sure visitWorker exists before onCreateView calls
		// saveVisit.
		startVisitWorker();

		sendTasksReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Status 127 shows a success toast and -128 a failure toast. A missing extra reads
				// as 0 and shows nothing, but the task list below is still refreshed.
				String message = "";
				int status = intent.getByteExtra("TaskStatus", (byte) 0);
				switch (status) {
					case 127:
						message = "Задача была успешно отправлена";
						AppUtils.showToast(context, message);
						break;
					case -128:
						message = "Не удалось отправить задачу";
						AppUtils.showToast(context, message);
						break;
				}

				FragmentManager fm;

				// getChildFragmentManager needs API 17. Older versions look in the parent manager,
				// which matches where reloadBottomFragment places the TasksFragment.
				if (Build.VERSION.SDK_INT >= Build
						.VERSION_CODES.JELLY_BEAN_MR1) {
					fm = getChildFragmentManager();
				} else {
					fm = getFragmentManager();
				}

				// Expects a TasksFragment in the bottom container and refreshes it with its
				// current completed-filter checkbox state.
				TasksFragment tasksFragment
						= (TasksFragment) fm.findFragmentById(R.id.visit_bottom);
				boolean isComplete = tasksFragment.showCompleteCheckBox.isChecked();
				tasksFragment.refreshTasks(isComplete);
			}
		};

		// Shows only a toast for upload status 127 or -128; progress is tracked separately by
		// UploadProgressReceiver.
		uploadPhotosReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int status = intent.getByteExtra("TaskStatus", (byte) 0);
				String message;
				switch (status) {
					case -128:
						message = "Не удалось отправить";
						AppUtils.showToast(context, message);
						break;
					case 127:
						message = "Успешно отправлено";
						AppUtils.showToast(context, message);
						break;
				}
			}
		};

		// Both receivers are registered on the activity and stay registered until onDestroy
		// unregisters them.
		IntentFilter taskFilter = new IntentFilter("com.example.mtrade.SendTasks");
		IntentFilter sendPhotosFilter = new IntentFilter("com.example.mtrade.uploadphotos");
		activity.registerReceiver(uploadPhotosReceiver, sendPhotosFilter);
		activity.registerReceiver(sendTasksReceiver, taskFilter);
	}

	/**
	 * Показывает диалог выбора даты
	 *
	 * @param targetView кнопка, при нажатии на которую был показан диалог
	 * @param date       начальная установленая дата
	 */
	private void showDatePicker(View targetView, Date date) {
		// onDateChanged reads the target view from each DateChangedEvent to decide which bound to
		// set, so the button passed here identifies that bound.
		new DatePickerFragment(targetView, date).show(getFragmentManager(), "datePicker");
	}

	/**
	 * Показывает диалог выбора результата визита
	 */
	private void showVisitResultDialog() {
		// The OK button stores the text as the visit result and updates the visit row. It does not
		// reserve the visit; the in-memory visit carries the result into the next saveVisit call.
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_visit_result);
		final EditText resultText = (EditText) dialog.findViewById(R.id.et_dialog_visit_result);
		Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel_dialog_visit_result);
		Button okButton = (Button) dialog.findViewById(R.id.btn_ok_visit_result);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				visit.result(resultText.getText().toString());
				visit.update(activity.getApplicationContext());
				dialog.dismiss();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Открывает список контактов
	 */
	private void openContacts() {
		// Replaces the main container with the client's contact list on the back stack.
		// commitAllowingStateLoss lets it run even after the activity saved its state, and the
		// transaction is lost if that state is later restored.
		getFragmentManager().beginTransaction()
				.replace(R.id.contentMain, ContactListFragment.newInstance(client.getCode()))
				.addToBackStack(null)
				.commitAllowingStateLoss();
	}

	/**
	 * Открывает новый мониторинг или продолжает существующий неотправленный мониторинг
	 *
	 * @param requestCode код результата, если 17 - заполняет поля нового мониторинга, если 18 -
	 *                    открывает существующий
	 */
	private void openMonitoring(int requestCode) {
		// Does nothing when there is no current monitoring. Code 17 fills the new monitoring with
		// client code, visit uuid and manager code and inserts it, while 18 opens the existing one
		// unchanged. Both then attach the client object and show MonitoringTaskFragment under tag
		// #OGFragment, targeted back here with the same code.
		Monitoring monitoring = Monitoring.getCurrentMonitoring();
		if (monitoring != null) {
			if (requestCode == 17) {
				// если создание нового мониторинга, заполняем поля
				monitoring.setCodeClient(client.getCode());
				monitoring.setVisit(visitUuid);
				monitoring.setCodeAgent(AppConfig.getInstance(activity).getManagerCode());
				monitoring.insert(((MyApp) activity.getApplicationContext()).getDatabase());
			}
			monitoring.setClient(client);
			FragmentManager fm = getFragmentManager();
			MonitoringTaskFragment fragment = new MonitoringTaskFragment();
			fragment.setTargetFragment(this, requestCode);
			fm.beginTransaction().replace(R.id.contentMain, fragment, "#OGFragment")
					.addToBackStack(null)
					.commit();
		}

	}

	/**
	 * Открывает заказ
	 *
	 * @param requestCode если 10, то заказ привязывается к клиенту и визиту
	 */
	private void openOrder(int requestCode) {
		// Only code 10 binds the client, the print-bill flag copied from the client's mTypeDoc,
		// and the visit uuid. Any other code, such as 15, opens the current order as it is.
		Order order = Order.getOrder();
		if (order != null) {
			if (requestCode == 10) {
				order.setClient(client);
				order.mPrintBill = order.getClient().mTypeDoc;
				order.visitFK(visitUuid);
			}
			Fragment fragment = OrderCommonFragment.newInstance(client);
			fragment.setTargetFragment(this, requestCode);
			getFragmentManager().beginTransaction()
					.replace(R.id.contentMain, fragment)
					.addToBackStack(null)
					.commit();
		}
	}

	/**
	 * Открывает возврат
	 *
	 * @param requestCode код запроса, с которым открывается фрагмент возврата
	 */
	private void openReturn(int requestCode) {
		// Unlike openOrder, the client and visit uuid are attached whatever the request code.
		Returns returns = Returns.getReturn();
		if (returns != null) {
			returns.setClient(client);
			returns.visitFK(visitUuid);
			Fragment fragment = new ReturnCommonFragment();
			fragment.setTargetFragment(this, requestCode);
			getFragmentManager().beginTransaction()
					.replace(R.id.contentMain, fragment)
					.addToBackStack(null)
					.commit();
		}
	}

	/**
	 * Открывает окошко создания задачи.
	 *
	 * @param requestCode если 20, то подгружает сохраненную задачу из бд
	 * @param monitoring  передаваемый мониторинг, если нужно заполнить поля задачи данными из
	 *                    мониторинга
	 */
	private void openTask(int requestCode, Monitoring monitoring) {
		// Code 20 reuses the first confirmed task from TaskDao. Any other code, or a missing saved
		// task, builds a new one and inserts it.
		Task task = null;

		if (requestCode == 20) {
			task = TaskDao.getInstance(activity).getFirstConfirmedTask();
		}

		if (task == null) {
			task = new Task();
			// When a monitoring is given, its agent and client codes are used; otherwise the agent
			// is the configured manager and the client is this visit's client.
			task.agent(monitoring == null ?
					AppConfig.getInstance(activity).getManagerCode() : monitoring.getCodeAgent());
			task.clientCode(monitoring == null ? client.getCode() : monitoring.getCodeClient());
			if (monitoring != null) {
				// Each monitored product becomes one GoodsInTask entry with its product code and
				// fixed default values.
				ArrayList<GoodsInTask> list = new ArrayList<>();
				for (MonitoringProduct mProduct : monitoring.getItemsList()) {
					list.add(new GoodsInTask(mProduct.getCodeProduct(), "", (byte) 0, (short) 1, (short) 0, 1.0F));
				}
				task.goodsList(list);
			}
			TaskDao.getInstance(activity).insert(task);
		}

		// The client is reloaded from the database by the task's own client code, so a restored
		// task gets its stored client even if that differs from this visit's.
		task.setClient(Client.load(((MyApp) activity.getApplicationContext()).getDatabase(),
				task.clientCode()));

		// The task is handed over through the static current-task slot. The fragment is always
		// targeted with 19, so onActivityResult reloads the task list whenever it returns.
		Task.setCurrentTask(task);
		FragmentManager fm = getFragmentManager();
		MonitoringTaskFragment fragment = new MonitoringTaskFragment();
		fragment.setTargetFragment(this, 19);
		fm.beginTransaction().replace(R.id.contentMain, fragment, "#OGFragment")
				.addToBackStack(null)
				.commit();
	}

	/**
	 * Перегружает список задач в фрагменте отобразающий список задач.
	 */
	private void reloadBottomFragment() {
		// Replaces the bottom container with a new TasksFragment for the client and whatever
		// fromDate and toDate hold. Nothing happens when client is null.
		FragmentManager fm;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			fm = getChildFragmentManager();
		} else {
			fm = getFragmentManager();
		}

		if (client != null) {
			fm.beginTransaction()
					.replace(R.id.visit_bottom, TasksFragment.newInstance(client.getCode(), fromDate, toDate))
					.commitAllowingStateLoss();
		}
	}

	/**
	 * Показывает или скрывает прогресс бар
	 *
	 * @param show true показать, false скрыть
	 */
	private void showProgress(boolean show) {
		// Showing progress also hides the location error view, so a repeat request clears the old
		// error until locateVisit decides again.
		if (show) {
			progressBar.setVisibility(View.VISIBLE);
			locationErrorView.setVisibility(View.GONE);
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * In test mode this button opens a monitoring: 18 continues an unsaved one for this visit
	 * uuid, otherwise a new one is created and opened with 17. Outside test mode, a backed-up
	 * unsaved order brings up the restore dialog. Failing that, 15 reopens the order when
	 * orderTotals marks it unsaved, and 10 starts a new order for the manager.
	 */
	private void onOrderClick() {

		if (AppConfig.isTestMode()) {
			int requestCode;
			if (Monitoring.isUnsavedMonitoringExists(activity, visitUuid.toString())) {
				requestCode = 18;
			} else {
				Monitoring.newMonitoring(activity);
				requestCode = 17;
			}
			openMonitoring(requestCode);
		} else if (Order.isUnsavedOrderExists(activity)) {
			createRestoreDialog().show();
		} else {
			int requestCode;
			if (orderTotals != null && orderTotals.isUnsaved()) {
				requestCode = 15;
			} else {
				Order.newOrder(AppConfig.getInstance(activity).getManagerCode());
				requestCode = 10;
			}
			openOrder(requestCode);
		}

	}

	/**
	 * A leftover confirmed task brings up the restore dialog, which either reloads it (openTask
	 * with 20) or falls through to checkMonitoringTasks. With no leftover task, the monitoring
	 * check runs directly.
	 */
	private void onCreateTaskClick() {
		Task task = TaskDao.getInstance(activity).getFirstConfirmedTask();
		if (task != null) {
			createRestoreDialog().show();
		} else {
			checkMonitoringTasks();
		}
	}

	/**
	 * Loads monitorings with UNCONFIRMED_MONITORING = 1, and if any exist the user picks one to
	 * fill a new task. Otherwise a leftover confirmed task is deleted and an empty task opens with
	 * 19. Any exception is only logged, and then nothing opens.
	 */
	private void checkMonitoringTasks() {
		try {
			List<Monitoring> list = Monitoring.load(((MyApp) activity.getApplicationContext()).getDatabase(),
					String.format(Locale.ENGLISH, "%s = %d", "UNCONFIRMED_MONITORING", 1));
			if (list.size() > 0) {
				createMonitoringDialog(list).show();
			} else {
				Task task = TaskDao.getInstance(activity).getFirstConfirmedTask();
				if (task != null) {
					TaskDao.getInstance(activity).delete(task);
				}
				openTask(19, null);
			}
		} catch (Exception e) {
			AppUtils.logInfo(TAG, e.getMessage());
		}

	}

	/**
	 * Проверяет, старше ли переданная дата 6 месяцев
	 *
	 * @param date дата в формате dd.MM.yy или dd.MM.yyyy
	 * @return true если дата старше 6 месяцев, в остальных случаях false
	 */
	private boolean isOlderThanSixMonths(String date) {
		// A date on or before now minus six calendar months counts as older. For example,
		// "05.03.21" has 8 characters and becomes "05.03.2021" before parsing. An unparseable
		// string returns false, and a null string is not handled here.
		try {
			if (date.length() == 8) { // если в дате не указан век, то добавляем в дату век (20)
				date = date.substring(0, 6).concat("20").concat(date.substring(6, 8));
			}
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
			Date date1 = dateFormat.parse(date);
			Date currentDate = new Date();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(currentDate);
			calendar.add(Calendar.MONTH, -6);
			Date d = calendar.getTime();
			if (date1.getTime() <= d.getTime()) return true;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}

	private void startVisitWorker() {
		visitWorker = new VisitReserver<>(AppConfig.getInstance(getActivity()).getManagerCode(),
				handler, FtpConfig.fromPreferences(getActivity()));
		visitWorker.setListener((result, taskStatus, errorText) -> {
			if (handler != null) {
				handler.sendEmptyMessage(0);
			}
		});

		visitWorker.getLooper();
		visitWorker.start();

		AppUtils.logInfo(TAG, "Background thread started");
	}

	/**
	 * Returns true when no contact has responsible flag 1, and so also for an empty list.
	 */
	private boolean noResponsibleContact(List<Contact> list) {
		for (Contact contact : list) {
			if (contact.getResponsible() == 1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Opens the contact list when the client has no contacts, none marked responsible, or a last
	 * contact update six months old or more. An empty update date skips the age check.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if (client != null) {
			String clientCode = client.getCode();
			List<Contact> list = loadContacts(clientCode);
			if (list.size() == 0 || noResponsibleContact(list)) {
				openContacts();
			} else {
				String lastUpdateDate = Client.getLastUpdateContact(activity, clientCode);
				if (!lastUpdateDate.isEmpty()) {
					if (isOlderThanSixMonths(lastUpdateDate)) {
						openContacts();
					}
				}
			}
		}
	}

	/**
	 * Создает диалоговое окно выбора из списка мониторингов
	 *
	 * @param list список неподтвержденных мониторингов
	 * @return диалговое окно
	 */
	private Dialog createMonitoringDialog(List<Monitoring> list) {
		// Rows show each monitoring in single-choice style. Picking one opens a new task filled
		// from it with 19, because only code 20 reuses a stored task.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.mipmap.main_icon);
		builder.setTitle(activity.getString(R.string.mes_load_task_of_monitoring));
		final ArrayAdapter<Monitoring> adapter = new ArrayAdapter<>(activity,
				android.R.layout.select_dialog_singlechoice);
		adapter.addAll(list);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openTask(19, adapter.getItem(which));
			}
		});
		// The No button repeats checkMonitoringTasks' no-monitoring branch: it deletes any
		// leftover confirmed task and opens an empty one.
		builder.setNegativeButton(getActivity().getString(R.string.bt_no), (dialog, which) -> {
			Task task = TaskDao.getInstance(activity).getFirstConfirmedTask();
			if (task != null) {
				TaskDao.getInstance(activity).delete(task);
			}
			openTask(19, null);
		});
		builder.setCancelable(true);
		return builder.create();
	}

	/**
	 * On failure the exception text is shown as a toast and an empty list is returned, so
	 * onViewCreated then opens the contacts screen.
	 */
	private List<Contact> loadContacts(String clientCode) {
		List<Contact> list = new ArrayList<>();
		try {
			list = Contact.loadContacts(((MyApp) getActivity().getApplication()).getDatabase(),
					clientCode,
					AppConfig.getInstance(getActivity()).getManagerCode());
		} catch (Exception e) {
			AppUtils.showToast(activity, e.toString());
		}
		return list;
	}

	/**
	 * Создает диалог, который предлагает загрузить задачу или заказ из резервной копии
	 */
	private Dialog createRestoreDialog() {
		// Shared by the order button and the create-task button; test mode decides both the
		// message and what Yes and No do. In non-test mode Yes loads the backed-up order and No
		// deletes it and starts a fresh one. Both then open with 10, so the order's totals are
		// added to the visit when it returns.
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setIcon(R.mipmap.main_icon);
		dialog.setTitle(getActivity().getString(R.string.cap_confirm));
		if (AppConfig.isTestMode()) {
			dialog.setMessage(getActivity().getString(R.string.mes_load_task_from_backup));
		} else {
			dialog.setMessage(getActivity().getString(R.string.mes_load_order_from_backup));
		}
		dialog.setPositiveButton(getActivity().getString(R.string.bt_yes), (dialog1, which) -> {
			if (AppConfig.isTestMode()) {
				openTask(20, null);
			} else {
				Order.loadUnsavedOrder(activity);
				openOrder(10);
			}
		});
		dialog.setNegativeButton(getActivity().getString(R.string.bt_no), (dialog12, which) -> {
			if (AppConfig.isTestMode()) {
				checkMonitoringTasks();
			} else {
				Order.deleteUnsavedOrder(activity.getApplicationContext());
				Order.newOrder(AppConfig.getInstance(activity).getManagerCode());
				openOrder(10);
			}
		});
		dialog.setCancelable(true);
		return dialog.create();
	}

	/**
	 * These argument keys must match the ones read in onCreateView. Client and visit go in as
	 * Parcelable, the visit UUID as Serializable.
	 */
	public static VisitFragmentContain newInstance(Client client, Visit visit,
												   String currentAddress,
												   UUID visitUuid,
												   int locationId) {
		VisitFragmentContain fragment = new VisitFragmentContain();
		Bundle data = new Bundle();
		data.putParcelable("client_key", client);
		data.putParcelable("visit", visit);
		data.putString("address", currentAddress);
		data.putSerializable("uuid_key", visitUuid);
		data.putInt("location_id", locationId);
		fragment.setArguments(data);
		return fragment;
	}

	@Override
	public void onLocationResult(LocationFetchTask locationTask) {
		// The geocoder lookup and the NTP get block, so they run off the UI thread.
		new Thread(() -> locateVisit(locationTask)).start();
	}

	/**
	 * Runs on the background thread started by onLocationResult. It reads the fetched location,
	 * looks up one address line, picks a timestamp, builds and stores a new Visit, then moves to
	 * the UI thread for view changes.
	 */
	private void locateVisit(LocationFetchTask locationTask) {
		Location location = null;
		try {
			// Any exception from the task leaves location null, which leads to the placeholder
			// branch below.
			location = locationTask.get();
		} catch (Exception ignored) {
		}

		String address = null;
		if (location != null) {
			Geocoder gcd = new Geocoder(activity, Locale.getDefault());
			List<Address> addresses;
			try {
				addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				if (addresses != null && addresses.size() > 0) {
					address = addresses.get(0).getAddressLine(0);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// With no location, a placeholder with provider FAIL at 0,0 and accuracy 0 is stored
			// as usual, then causes the error view to show.
			activity.runOnUiThread(() -> AppUtils.showToast(activity, "Не удалось определить координату"));
			location = new Location("FAIL");
			location.setLatitude(0.0);
			location.setLongitude(0.0);
			location.setAccuracy(0.0f);
		}

		NtpTimeTask ntpTimeTask;
		Date servTime = null;
		try {
			ntpTimeTask = (NtpTimeTask) new NtpTimeTask().execute();
			servTime = ntpTimeTask.get();
		} catch (Exception e) {
			AppUtils.logInfo(TAG, e.getMessage());
		}

		// Timestamp priority is non-zero NTP time, then the location's fix time, then the device
		// clock. For example, if NTP fails and the placeholder location has time 0, the device
		// clock is used.
		long timeMillis = new Date().getTime();
		if (servTime != null && servTime.getTime() != 0) {
			timeMillis = servTime.getTime();
		} else if (location.getTime() != 0) {
			timeMillis = location.getTime();
		}

		// Replaces the visit field with a new object that uses the same uuid and this timestamp as
		// both start and end. finishVisit later overwrites the end time.
		visit = new Visit(visitUuid, location, timeMillis, timeMillis, client);

		try {
			MyApp myApp = (MyApp) activity.getApplication();
			// The location row is stamped with the device clock, not with timeMillis.
			LocationTable.updateLocation(myApp.getDatabase(), locationId, System.currentTimeMillis(),
					(float) location.getLatitude(), (float) location.getLongitude(),
					location.getAccuracy(), location.getSpeed(), location.getProvider());

			visit.locationID(locationId);
			visit.insert(myApp.getDatabase());
		} catch (Exception e) {
			AppUtils.logError(TAG, "Не удалось сохранить визит");
		}

		// These are computed before the UI lambda so it captures final values. A failed location
		// shows the error view. A located visit with no address is announced to the host and
		// reserved. When an address was found, the UI change is only hiding the progress bar.
		final boolean failed = location.getProvider().equals("FAIL");
		final boolean noAddress = address == null || address.equals("");
		activity.runOnUiThread(() -> {
			showProgress(false);
			if (failed) {
				locationErrorView.setVisibility(View.VISIBLE);
			} else if (noAddress) {
				addressView.setText("Визит засчитан");
				visitCallback.onVisitCreated(visit);
				saveVisit(visit);
			}
		});
	}

	/**
	 * Receives the TaskDocumentSender started by onTaskUpdated in test mode. A true result reloads
	 * the task list; false, or an exception from get(), shows the error text the sender reports.
	 */
	@Override
	public void onReserveResult(TaskDocumentSender sender) {
		boolean result = false;
		String message;

		try {
			result = (boolean) sender.get();
		} catch (Exception ignored) {
		}

		if (result) {
			reloadBottomFragment();
			message = getString(R.string.mes_reserv_task_success);
		} else {
			message = getString(R.string.mes_reserv_error) + AppConstants.lineSeparator + sender.getErrorText();
		}
		AppUtils.showToast(activity, message);
	}

	/**
	 * Reached from the back key and from the complete-visit menu item. Only Yes calls finishVisit;
	 * No and cancel leave the visit open.
	 */
	public void confirmCompleteVisit() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setIcon(R.mipmap.main_icon);
		alertDialog.setTitle(getString(R.string.complete_visit_title));
		alertDialog.setMessage(getString(R.string.complete_visit));
		alertDialog.setPositiveButton(getActivity().getString(R.string.bt_yes),
				(dialog, which) -> finishVisit());
		alertDialog.setNegativeButton(getActivity().getString(R.string.bt_no), null);
		alertDialog.setCancelable(true);
		alertDialog.create().show();
	}

	/**
	 * Matches the text after the last dot, case-sensitively, so "a.jpg" is listed but "a.JPG" and
	 * "a.jpeg" are not, and a name without a dot is compared whole. Paths are the absolute
	 * directory plus "/" plus the name. Throws IllegalArgumentException when the directory is
	 * missing or is not a directory.
	 */
	public List<String> listJpgFiles(final String parentDirectory) {
		File parent = new File(parentDirectory);
		if (!parent.exists() || !parent.isDirectory()) {
			throw new IllegalArgumentException("Parent directory cannot exist.");
		}

		List<String> result = new ArrayList<>();
		final String[] files = parent.list();
		for (String file : files) {
			final String extension = file.substring(file.lastIndexOf('.') + 1);
			if (extension.equals("jpg")) {
				result.add(parent.getAbsolutePath() + "/" + file);
			}
		}
		return result;
	}

	/**
	 * Gives the root view focus so its key listener receives the back key. Releasing back asks to
	 * complete the visit and consumes the event.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = getView();
		if (view != null) {
			view.setFocusableInTouchMode(true);
			view.requestFocus();
			view.setOnKeyListener((v, keyCode, event) -> {
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
					confirmCompleteVisit();
					return true;
				}
				return false;
			});
		}
	}

	/**
	 * Handles results from child fragments targeted with 10, 11 and 19 and from the camera with
	 * 13; codes 15 to 18 have no effect here. Nothing is done when visit is null.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppUtils.logInfo(TAG, "onActivityResult");
		if (visit == null) {
			AppUtils.showToast(activity, "Ошибка при получении документа");
			return;
		}
		switch (requestCode) {
			case 10: {
				if (resultCode == Activity.RESULT_OK) {
					Order order = Order.getOrder();
					if (order != null) {
						// Adds the returned order to the running totals and reserves the visit
						// again. For example, 3 SKUs and 100.0 plus an order of 2 items totaling
						// 50.5 gives 5 and 150.5. The short cast wraps once the count passes
						// 32767.
						short itemsCount = visit.orderSKU();
						float totalSum = visit.orderSum();

						visit.orderSKU((short) (itemsCount + order.getItemsCount()));
						visit.orderSum(totalSum + order.getTotalAmount());
						visit.update(activity.getApplicationContext());
						saveVisit(visit);
					}
				}
				break;
			}

			case 11: {
				if (resultCode == Activity.RESULT_OK) {
					Returns returns = Returns.getReturn();
					if (returns != null) {
						// Records the return totals as saved, so the next press of the return
						// button creates a new return with 11.
						returnTotals = new ItemsTotals();
						returnTotals.setUnsaved(false);
						returnTotals.setItemsCount(returns.getItemsCount());
						returnTotals.setTotalAmount(returns.getTotalAmount());
					}
				}
				break;
			}

			// Uploads every .jpg in the photos directory through UploadFileIntentService, with
			// progress reported to UploadProgressReceiver. It then shows the photo path returned
			// by the camera as a preview. When client is null it returns early with no upload and
			// no preview.
			case 13: {
				if (resultCode == Activity.RESULT_OK) {
					if (client == null) return;
					AppUtils.logInfo(TAG, AppConfig.getInstance(activity).getPhotosDir());
					List<String> photosList =
							listJpgFiles(AppConfig.getInstance(activity).getPhotosDir());
					if (photosList != null) {
						if (photosList.size() > 0) {
							String[] array = new String[photosList.size()];
							photosList.toArray(array);

							photoProgressBar.setProgress(0);
							photoProgressBar.setVisibility(View.VISIBLE);

							Intent service = new Intent(activity, UploadFileIntentService.class);
							service.putExtra("FILES_LIST", array);
							UploadProgressReceiver receiver =
									new UploadProgressReceiver(new Handler());
							service.putExtra("receiver", receiver);
							activity.startService(service);
						}
					}
					photoPath = data.getStringExtra("photo_path");
					showPhotoPreview();
				}
				break;
			}

			// Any result code reloads the task list, including a cancel.
			case 19: {
				reloadBottomFragment();
				break;
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.visit_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * One handler serves both layouts; ids absent from the current layout are never delivered
	 * here.
	 */
	@Override
	public void onClick(View v) {
		Date date;
		switch (v.getId()) {
			case R.id.visit_btOrder: {
				onOrderClick();
				break;
			}

			case R.id.visit_btVisitResult: {
				showVisitResultDialog();
				break;
			}

			case R.id.visit_bt_create_task: {
				onCreateTaskClick();
				break;
			}

			case R.id.imgBtnUpdateTask: {
				reloadBottomFragment();
				break;
			}

			case R.id.btn_to_date: {
				date = toDate;
				showDatePicker(v, date);
				break;
			}

			// Starts a new location fetch with this fragment passed as its DataListener, and shows
			// progress, which hides the error view meanwhile.
			case R.id.viewBtnRepeatLocation: {
				new LocationFetchTask(activity, this).execute();
				showProgress(true);
				break;
			}

			case R.id.btn_from_date: {
				date = fromDate;
				showDatePicker(v, date);
				break;
			}

			case R.id.visit_btPhoto: {
				openCamera();
				break;
			}

			// 16 reopens an unsaved return. Otherwise a new return tied to the visit id is created
			// for the manager and opened with 11.
			case R.id.visit_btReturn: {
				int requestCode;
				if (returnTotals != null && returnTotals.isUnsaved()) {
					requestCode = 16;
				} else {
					Returns.newReturn(AppConfig.getInstance(activity).getManagerCode(), visit.getID());
					requestCode = 11;
				}
				openReturn(requestCode);
				break;
			}

			// Opens the client's credit screen for this visit on the back stack.
			case R.id.visit_btMoney: {
				ClientCreditFragment fragment = ClientCreditFragment.newInstance(client, visit.getID());
				getFragmentManager()
						.beginTransaction()
						.addToBackStack(null)
						.replace(R.id.contentMain, fragment)
						.commit();
				break;
			}

			case R.id.visit_btContact: {
				openContacts();
				break;
			}
		}
	}

	/**
	 * Delivered on the main thread, and only while the fragment is registered between onResume and
	 * onPause. Sets fromDate or toDate according to the target view id; the task list is not
	 * reloaded until the update button is pressed.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDateChanged(DateChangedEvent event) {
		final int year = event.getYear();
		final int month = event.getMonth();
		final int day = event.getDay();

		// The picked day is set to hour 0 and minute 0, while seconds and milliseconds keep the
		// current time's values. Calendar months start at 0, so a month value of 2 is March.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);

		Button button = (Button) event.getTargetView();
		button.setText(TimeFormatter.ruShortDateFormat.format(calendar.getTime()));

		switch (event.getTargetView().getId()) {
			case R.id.btn_from_date: {
				fromDate = calendar.getTime();
				break;
			}

			case R.id.btn_to_date: {
				toDate = calendar.getTime();
				break;
			}
		}
	}

	/**
	 * Unregisters both receivers; any exception, such as for a receiver that was never registered,
	 * is ignored.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		AppUtils.logInfo(TAG, "onDestroy");
		try {
			activity.unregisterReceiver(sendTasksReceiver);
			activity.unregisterReceiver(uploadPhotosReceiver);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Detaching the kept rootView from its parent lets onCreateView return the same view to a new
	 * container.
	 */
	@Override
	public void onDestroyView() {
		AppUtils.logInfo(TAG, "onDestroyView");
		if (rootView.getParent() != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		AppUtils.logInfo(TAG, "onDetach");
	}

	/**
	 * The tickets screen is opened with the activity's fragment manager. super's result is
	 * returned even when an item was handled here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_complete_visit: {
				confirmCompleteVisit();
				break;
			}

			case R.id.action_tickets_client: {
				getActivity().getFragmentManager()
						.beginTransaction()
						.addToBackStack(null)
						.replace(R.id.contentMain, ClientTicketFragment.newInstance(client))
						.commit();
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Pairs with the register call in onResume so EventBus registration stays balanced across
	 * pause and resume.
	 */
	@Override
	public void onPause() {
		AppUtils.logInfo(TAG, "onPause");
		EventBus.getDefault().unregister(this);
		super.onPause();
	}

	/**
	 * Reads all arguments on every call, but builds the view, receivers, worker and first
	 * reservation only while rootView is null. The host activity must implement ActivityHost and
	 * VisitCallback, or the casts throw.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup
			container, Bundle savedInstanceState) {
		activity = getActivity();
		((ActivityHost) getActivity()).updateTitle(null);
		visitCallback = (VisitCallback) getActivity();
		setHasOptionsMenu(true);
		String currentAddress = getArguments().getString("address");
		client = getArguments().getParcelable("client_key");
		visitUuid = (UUID) getArguments().getSerializable("uuid_key");
		locationId = getArguments().getInt("location_id");
		visit = getArguments().getParcelable("visit");

		if (rootView == null) {
			if (AppConfig.isTestMode()) {
				rootView = inflater.inflate(R.layout.fragment_visit_contain_mmerch, container, false);
				orderButton = (ImageButton) rootView.findViewById(R.id.visit_btOrder);
				createTaskButton = (ImageButton) rootView.findViewById(R.id.visit_bt_create_task);
				fromDateButton = (Button) rootView.findViewById(R.id.btn_from_date);
				toDateButton = (Button) rootView.findViewById(R.id.btn_to_date);
				photoButton = (ImageButton) rootView.findViewById(R.id.visit_btPhoto);
				updateButton = (ImageButton) rootView.findViewById(R.id.imgBtnUpdateTask);
				visitResultButton = (ImageButton) rootView.findViewById(R.id.visit_btVisitResult);
				photoProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_photo_task);
				locationErrorView = rootView.findViewById(R.id.error_locationView);

				// Test mode shows tasks for the current month: fromDate is day 1 and toDate the
				// last day, both keeping the current time of day. For example, in a 30-day month
				// toDate is the 30th.
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				fromDate = calendar.getTime();
				calendar = Calendar.getInstance();
				calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
				toDate = calendar.getTime();

				fromDateButton.setText(TimeFormatter.ruShortDateFormat.format(fromDate));
				toDateButton.setText(TimeFormatter.ruShortDateFormat.format(toDate));

				fromDateButton.setOnClickListener(this);
				toDateButton.setOnClickListener(this);
				orderButton.setOnClickListener(this);
				createTaskButton.setOnClickListener(this);
				updateButton.setOnClickListener(this);
				photoButton.setOnClickListener(this);
				visitResultButton.setOnClickListener(this);
			} else {
				rootView = inflater.inflate(R.layout.fragment_visit_contain, container, false);
				ImageView rightView = new ImageView(activity);
				rightView.setImageResource(R.mipmap.add_new);
				orderButton = (ImageButton) rootView.findViewById(R.id.visit_btOrder);
				returnButton = (ImageButton) rootView.findViewById(R.id.visit_btReturn);
				moneyButton = (ImageButton) rootView.findViewById(R.id.visit_btMoney);
				photoButton = (ImageButton) rootView.findViewById(R.id.visit_btPhoto);
				visitResultButton = (ImageButton) rootView.findViewById(R.id.visit_btVisitResult);
				contactButton = (ImageButton) rootView.findViewById(R.id.visit_btContact);
				progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_visitContain);
				photoProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_photo_task);
				repeatLocationButton = rootView.findViewById(R.id.viewBtnRepeatLocation);
				locationErrorView = rootView.findViewById(R.id.error_locationView);

				setButtonListeners();
				View marqueeText = rootView.findViewById(R.id.txt_visit_result_marquee);
				marqueeText.setSelected(true);
			}

			addressView = (TextView) rootView.findViewById(R.id.txt_address);
			TextView clientView = (TextView) rootView.findViewById(R.id.txt_client);
			if (client != null) {
				String stringBuilder = client.mName + '\n' +
						client.mPostAddress;
				clientView.setText(stringBuilder);
			}

			// registerReceivers also starts visitWorker, so it has to run before the saveVisit
			// call below.
			registerReceivers();

			// When an address was passed in, the visit from the arguments counts as made: the host
			// is told and the visit is reserved at once. Without one the error view is shown, and
			// a visit is built later through the repeat-location path.
			if (currentAddress != null) {
				AppUtils.logInfo(TAG, currentAddress);
				locationErrorView.setVisibility(View.GONE);
				addressView.setVisibility(View.VISIBLE);
				addressView.setText("Визит засчитан");
				visitCallback.onVisitCreated(visit);
				saveVisit(visit);
			} else {
				locationErrorView.setVisibility(View.VISIBLE);
				addressView.setVisibility(View.GONE);
			}

			reloadBottomFragment();
		}

		return rootView;
	}

	@Override
	public void onResume() {
		AppUtils.logInfo(TAG, "onResume");
		EventBus.getDefault().register(this);
		super.onResume();
	}

	/**
	 * Each Task posted on EventBus is sent. In test mode a TaskDocumentSender does it and its
	 * result comes back to onReserveResult; otherwise the task is handed to
	 * SendTasksIntentService.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onTaskUpdated(Task task) {
		if (AppConfig.isTestMode()) {
			TaskDocumentSender senderTask = new TaskDocumentSender(MyApp.getAppContext(),
					this, task);
			senderTask.execute();
		} else {
			Intent serviceIntent = new Intent(activity.getApplicationContext(), SendTasksIntentService.class);
			serviceIntent.putExtra("Tasks", task);
			activity.startService(serviceIntent);
		}
	}

	/**
	 * Функция открывает камеру
	 */

	public void openCamera() {
		// Passes the client code and visit uuid to CamActivity and starts it with 13 only if the
		// intent resolves to an activity. The photo path comes back in onActivityResult.
		Intent intent = new Intent(getActivity(), CamActivity.class);
		intent.putExtra("client_code", client.getCode());
		intent.putExtra("uuid_key", visitUuid.toString());
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (intent.resolveActivity(activity.getApplicationContext().getPackageManager()) != null) {
			startActivityForResult(intent, 13);
		}
	}

	/**
	 * Holds a count, an amount and an unsaved flag for a document. writeToParcel writes the flag
	 * as one byte, then the int count, then the float amount, and any reader has to use that
	 * order.
	 */
	private class ItemsTotals implements Parcelable {
		protected boolean unsaved = false;
		protected int itemsCount;
		protected float totalAmount;

		public void setTotalAmount(float totalAmount) {
			this.totalAmount = totalAmount;
		}

		public ItemsTotals() {
			itemsCount = 0;
			totalAmount = 0;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeByte((byte) (unsaved ? 1 : 0));
			dest.writeInt(itemsCount);
			dest.writeFloat(totalAmount);
		}

		public void setItemsCount(int itemsCount) {
			this.itemsCount = itemsCount;
		}

		public void setUnsaved(boolean unsaved) {
			this.unsaved = unsaved;
		}

		public boolean isUnsaved() {
			return unsaved;
		}
	}
	/**
	 * Created with a Handler made on the main thread in onActivityResult, so its callbacks run
	 * there. Result code 1 sets the photo bar to the "progress" value, and 2 hides the bar.
	 */
	private class UploadProgressReceiver extends ResultReceiver {
		UploadProgressReceiver(Handler handler) {
			super(handler);
		}

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			switch (resultCode) {
				case 1: {
					photoProgressBar.setProgress(resultData.getInt("progress"));
					break;
				}

				case 2: {
					photoProgressBar.setVisibility(View.INVISIBLE);
					break;
				}
			}
		}
	}
}
