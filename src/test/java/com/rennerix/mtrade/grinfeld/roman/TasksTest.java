/*
 * Runs one end-to-end path for a client task: the task goes into the SalesServer's store, a visit
 * to client K001 is opened through VisitTest's helpers, and the task is picked from the visit's
 * lower pane, marked done and sent. Every screen change and list load finishes later on the main
 * looper, so the test polls the fragment manager with TestSupport.waitFor between steps.
 * Robolectric only records the services the app starts, so runStartedServices runs them before the
 * checks on the server's row and on the local task table.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.app.Fragment;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.rennerix.mtrade.grinfeld.roman.database.TaskDao;
import com.rennerix.mtrade.grinfeld.roman.entity.Task;
import com.rennerix.mtrade.grinfeld.roman.fragments.TaskAddEditFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.TasksFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.VisitFragmentContain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static com.rennerix.mtrade.grinfeld.roman.TestSupport.app;
import static org.junit.Assert.assertEquals;

/** Client tasks: the visit's task pane loads the client's tasks, and a changed status reaches the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceCodes.class, VisitTest.RefusedNtp.class}, instrumentedPackages = "org.apache.commons.net.ntp")
public class TasksTest {

    // UUID of the task: the server's store is keyed by it, the row in the list is found by it, and
    // the final loop tells this task from the others by it.
    private static final String CALL = "0b6c1a1e-5d3a-4b7e-9a51-2f1e8c7d0009";

    @Test
    public void taskDoneInTheVisitIsSentToTheServer() throws Exception {
        // a task without goods: its status is the rep's to set
        TestApp.server.store.tasks.put(CALL, new String[]{CALL, "M01", "K001", "Позвонить директору", "25.12.2026", "0", "0", ""});
        // Passing today() as the contacts date makes addClient also write a contact row for K001.
        VisitTest.addClient("K001", VisitTest.today());
        VisitActivity activity = VisitTest.startVisit(VisitTest.tapClient());
        TestSupport.waitFor("visit screen", () -> activity.getFragmentManager().findFragmentById(R.id.contentMain) instanceof VisitFragmentContain);
        Fragment visit = activity.getFragmentManager().findFragmentById(R.id.contentMain);
        // Waits until TasksFragment sits in the visit's bottom container and its adapter holds two
        // tasks: the one stored above and one more for K001, which the last loop expects at status
        // 0.
        TestSupport.waitFor("client's tasks", () -> visit.getChildFragmentManager().findFragmentById(R.id.visit_bottom) instanceof TasksFragment
                && ((TasksFragment) visit.getChildFragmentManager().findFragmentById(R.id.visit_bottom)).getListAdapter().getCount() == 2);
        ListView list = ((TasksFragment) visit.getChildFragmentManager().findFragmentById(R.id.visit_bottom)).getListView();
        // Row order is not assumed; the task's position is found by UUID, and if it is absent row
        // stays -1 when it reaches getView.
        int row = -1;
        for (int i = 0; i < list.getCount(); i++)
            if (CALL.equals(((Task) list.getAdapter().getItem(i)).UUID().toString()))
                row = i;
        // A real row view is passed because performItemClick hands it to the list's item click
        // listener, which here puts TaskAddEditFragment in the same container.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        TestSupport.waitFor("task screen", () -> visit.getChildFragmentManager().findFragmentById(R.id.visit_bottom) instanceof TaskAddEditFragment);

        TaskAddEditFragment task = (TaskAddEditFragment) visit.getChildFragmentManager().findFragmentById(R.id.visit_bottom);
        ((CheckBox) task.getView().findViewById(R.id.task_new_edit_cbDone)).setChecked(true);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The send action is chosen through the toolbar menu by its item id, as a tap on it would.
        menu.performIdentifierAction(R.id.menu_task_add_edit_send, 0);
        // The send is completed by running the started services here, before the server's row is
        // read.
        TestSupport.runStartedServices();

        // Index 6 of the server's row started at "0" and must now be "3", with the app's success
        // toast shown.
        assertEquals("3", TestApp.server.store.tasks.get(CALL)[6]);
        assertEquals("Задача была успешно отправлена", ShadowToast.getTextOfLatestToast());
        // The local table must agree: the sent task has status 3 and every other task of K001 is
        // still 0.
        for (Task t : TaskDao.getInstance(app()).getTasksForClient("M01", "K001"))
            assertEquals(CALL.equals(t.UUID().toString()) ? 3 : 0, t.currentStatus());
    }
}
