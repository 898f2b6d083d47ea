/*
 * Edits the status of one Task, taken from the arguments together with a view-only flag, and shows
 * the task's goods in the list. The status spinner and the done checkbox change the task in memory
 * and set statusChanged. saveTask writes the task through TaskDao, but outside test mode only when
 * the status changed, then posts it on EventBus. Both the Back key and the send menu item save and
 * pop the back stack. onViewCreated decides whether the status can be edited (no goods and status
 * not 3) or is only shown as text; in test mode it is always shown as text.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.adapter.GoodsInTaskAdapter;
import com.rennerix.mtrade.grinfeld.roman.database.TaskDao;
import com.rennerix.mtrade.grinfeld.roman.entity.Task;

import org.greenrobot.eventbus.EventBus;

public class TaskAddEditFragment extends ListFragment {

    private Task task;
    private String[] statuses;
    private EditText descriptionEdit;
    private CheckBox doneCheckBox;
    private Spinner statusSpinner;
    /**
     * The activity captured in onCreate; the spinner adapter is built with it.
     */
    private Context context;
    private boolean viewOnly;
    /**
     * Set by either status control; outside test mode saveTask does nothing while it is false.
     */
    private boolean statusChanged;
    private TextView statusText;

    public TaskAddEditFragment() {

    }

    /**
     * Runs in onStart after the listeners exist. Checking the box here fires its listener when the
     * state changes, which sets status 3 and statusChanged.
     */
    private void fillForm() {

        if (task == null) return;
        descriptionEdit.setText(task.description());
        doneCheckBox.setChecked(task.lastStatusIndex() == (statuses.length - 1));
    }

    /**
     * The edit-disabled flag is stored as an int, 1 or 0, under "viewonly".
     */
    public static TaskAddEditFragment newInstance(Task task, boolean editDisabled) {
        Bundle args = new Bundle();
        args.putParcelable("extraTask", task);
        args.putInt("viewonly", editDisabled ? 1 : 0);

        TaskAddEditFragment fragment = new TaskAddEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void setupStatusSpinner() {

        // The status names come from the task_statuses array, and a spinner position is used
        // directly as the status index.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.item_spiner, statuses);

        statusSpinner = getView().findViewById(R.id.task_new_edit_spinnerManagers);
        statusSpinner.setAdapter(adapter);
        statusSpinner.setTag(statuses);

        AppUtils.logInfo("!->TaskAddEditFragment", String.valueOf(task.currentStatus()));
        // Setting the selection may fire onItemSelected, which changes the task only when the
        // index differs from lastStatusIndex.
        statusSpinner.setSelection(task.currentStatus());

        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i != task.lastStatusIndex()) {
                    AppUtils.logInfo("!->TaskAddEditFragment", String.valueOf(i));
                    task.changeStatus((byte) i);
                    statusChanged = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Outside test mode an unchanged task is neither saved nor posted; status 3 also forces
     * avgPercent to 100 before the update. In test mode nothing is written and the task is only
     * posted.
     */
    public void saveTask() {

        if (!AppConfig.isTestMode()) {

            if (!statusChanged) return;

            if (task.currentStatus() == 3)
                task.avgPercent((byte) 100);

            TaskDao.getInstance(getActivity()).update(task);
        }

        EventBus.getDefault().post(task);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        if (view != null) {
            // The view has to be focusable and hold focus to receive the Back key. Acting on
            // ACTION_UP only handles each press once.
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        // In test mode Back only pops without posting, while the send menu item
                        // still calls saveTask.
                        if (!AppConfig.isTestMode()) saveTask();
                        getFragmentManager().popBackStack();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        task = getArguments().getParcelable("extraTask");
        viewOnly = getArguments().getInt("viewonly") == 1;
        // Loaded before the view is built, because fillForm and the spinner both index into it.
        statuses = getResources().getStringArray(R.array.task_statuses);
        context = getActivity();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // In test mode the menu shows unless the task is missing or reserved; otherwise the
        // view-only flag hides it.
        if (AppConfig.isTestMode()) {
            if (task == null || task.isReserved()) return;
        } else if (viewOnly) return;

        inflater.inflate(R.menu.task_add_edit, menu);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.task_new_edit, container, false);
        descriptionEdit = view.findViewById(R.id.task_new_edit_etDescription);

        if (AppConfig.isTestMode()) {
            setHasOptionsMenu(true);
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_task_add_edit_send) {
            saveTask();
            getFragmentManager().popBackStack();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onStart() {
        super.onStart();
        fillForm();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        doneCheckBox = view.findViewById(R.id.task_new_edit_cbDone);
        statusText = view.findViewById(R.id.txt_stat);

        // Checking sets status 3 and locks the spinner; unchecking unlocks it and takes the status
        // back from the spinner position. The spinner is set up just below, before any check
        // change can happen.
        doneCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                statusChanged = true;
                if (b) {
                    task.changeStatus((byte) 3);
                    statusSpinner.setEnabled(false);
                } else {
                    statusSpinner.setEnabled(true);
                    task.changeStatus((byte) statusSpinner.getSelectedItemPosition());
                }

            }
        });

        setupStatusSpinner();

        TextView emptyText = view.findViewById(R.id.ev_tvText);

        if (emptyText != null)
            emptyText.setText("Нет товаров");

        // A null task gives the adapter a null goods list.
        GoodsInTaskAdapter adapter = new GoodsInTaskAdapter(getActivity(),
                task != null ? task.goodsList() : null);
        AppUtils.logInfo("!->TaskAddEditFragment", String.valueOf(adapter.getCount()));

        setListAdapter(adapter);

        // Test mode only displays the status name. Otherwise the status is editable only when the
        // task has no goods and its status is not 3; in every other case it is shown as read-only
        // text with no menu.
        if (AppConfig.isTestMode()) {
            doneCheckBox.setEnabled(false);
            statusSpinner.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(statuses[task.currentStatus()]);
        } else if (adapter.getCount() <= 0 && task.currentStatus() != 3) {

            statusText.setVisibility(View.GONE);
            statusSpinner.setVisibility(View.VISIBLE);
            doneCheckBox.setVisibility(View.VISIBLE);
            setHasOptionsMenu(true);

        } else {

            statusSpinner.setVisibility(View.GONE);
            doneCheckBox.setVisibility(View.GONE);
            setHasOptionsMenu(false);
            statusText.setVisibility(View.VISIBLE);

            // An index outside the status array is ignored, leaving the status text as it was.
            try {
                statusText.setText(statuses[task.currentStatus()]);
            } catch (Exception ignored) {
            }

        }
    }
}
