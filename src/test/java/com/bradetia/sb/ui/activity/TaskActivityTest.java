package com.bradetia.sb.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;

import com.bradetia.IServiceBridge.data.entity.Task;
import com.bradetia.IServiceBridge.data.entity.TaskAssignee.TaskAssigneeType;
import com.bradetia.IServiceBridge.data.entity.TaskToJobLink;
import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.TimeRun;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.cloudmessaging.SbFcmService;
import com.bradetia.sb.ui.fragment.StateFragment;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TaskActivityTest {

	/** Job 48: "Add New Task" opens a draft; an empty subject is refused on submit, a filled one reaches the stand-in. */
	@Test
	public void createAndSubmitDraftTask() throws Exception {
		Activity dashboard = CustomersRun.dashboard();
		final Activity tasks = CustomersRun.openFromDashboard(dashboard, "Add New Task");
		assertTrue(tasks instanceof TaskActivity);
		AppRun.waitFor(tasks, () -> tasks.findViewById(R.id.task_fragment_submit_button) != null);
		AppRun.waitForText(tasks, "New Task");

		tasks.findViewById(R.id.task_fragment_summary_layout).performClick();
		CustomersRun.answerEditTextDialog("");
		tasks.findViewById(R.id.task_fragment_submit_button).performClick();
		assertEquals("Task summary is required", CustomersRun.dialogMessage());
		CustomersRun.dismissDialog();

		tasks.findViewById(R.id.task_fragment_summary_layout).performClick();
		CustomersRun.answerEditTextDialog("Replace the condenser fan");
		AppRun.waitForText(tasks, "Replace the condenser fan");
		((Spinner) tasks.findViewById(R.id.task_fragment_prioroty_spinner)).setSelection(0);
		tasks.findViewById(R.id.task_fragment_submit_button).performClick();
		AppRun.waitFor(tasks, () -> !AppRun.backendRows("Tasks", "Subject", "Replace the condenser fan").isEmpty());
		AppRun.waitFor(tasks, () -> !tasks.findViewById(R.id.task_fragment_submit_button).isShown());
	}

	/** Job 48: a task created on a device with an employee names that assignee by the employee's name. */
	@Test
	public void newTaskNamesTheDevicesEmployee() throws Exception {
		CustomersRun.dashboard();
		Task task = Task.create(StateFragment.Backend.CEO, AppGlobal.getInstance().GC);
		assertEquals("Alex Morgan", task.getAssignees(TaskAssigneeType.Employee).get(0).getName());
	}

	/** Job 48: a downloaded task's status and notes are changed from its detail and reach the stand-in. */
	@Test
	public void changeStatusAndNotesOfTask() throws Exception {
		final Activity tasks = openTask(CustomersRun.dashboard(), "Call cafe about invoice");
		assertTrue(tasks instanceof TaskActivity);
		AppRun.waitForText(tasks, "Brightside Cafe");

		((Spinner) tasks.findViewById(R.id.task_fragment_status_spinner)).setSelection(position((Spinner) tasks.findViewById(R.id.task_fragment_status_spinner), "Completed"));
		AppRun.waitFor(tasks, () -> AppRun.backend.row("Tasks", 8002).get("RealStatusId").getAsLong() == 10);

		AppRun.tab(tasks, "Notes");
		AppRun.waitFor(tasks, () -> tasks.findViewById(R.id.notes_fragment_note_text_read_only) != null
				&& tasks.findViewById(R.id.notes_fragment_note_text_read_only).isShown());
		CustomersRun.tap(tasks.findViewById(R.id.notes_fragment_note_text_read_only));
		CustomersRun.type(tasks.getWindow().getDecorView(), R.id.notes_fragment_note_text, "Invoice sent again");
		CustomersRun.lastAction(tasks);
		AppRun.waitFor(tasks, () -> "Invoice sent again".equals(AppRun.backend.row("Tasks", 8002).get("Notes").getAsString()));
	}

	/** Job 48: a downloaded task's linked job keeps the job number the server sends. */
	@Test
	public void downloadedTaskKeepsItsLinkedJobNumber() throws Exception {
		CustomersRun.dashboard();
		AppRun.waitFor("the task download", () -> CustomersRun.count(TaskToJobLink.class,
				"SELECT * FROM " + TaskToJobLink.DB_TABLE_NAME + " WHERE " + TaskToJobLink.col_jobNumber.name + " = 'WO-1006'") == 1);
	}

	/** Job 48 (SB360): a new status reaches the stand-in, which gives the task a sub-status of that status. */
	@Test
	public void changeStatusOfSb360Task() throws Exception {
		AppRun.startBackend(2, 2101, 2001);
		final Activity tasks = openTask(CustomersRun.login(), "Confirm clinic access badge");
		Spinner status = tasks.findViewById(R.id.task_fragment_status_spinner);
		status.setSelection(position(status, "In Progress"));
		AppRun.waitFor(tasks, () -> AppRun.backend.row("Tasks", 28001).get("RealStatusId").getAsLong() == 2002);
		assertEquals(2021, AppRun.backend.row("Tasks", 28001).get("SubstatusId").getAsLong());
	}

	/** Job 48: a downloaded task shows its priority by name. */
	@Test
	public void taskShowsItsPriority() throws Exception {
		Activity tasks = openTask(CustomersRun.dashboard(), "Order replacement capacitor");
		Spinner priority = tasks.findViewById(R.id.task_fragment_prioroty_spinner);
		assertEquals(position(priority, "Medium"), priority.getSelectedItemPosition());
	}

	/** Job 48: a draft task is deleted from the drafts list with a long press. */
	@Test
	public void deleteDraftTask() throws Exception {
		Activity dashboard = CustomersRun.dashboard();
		final Activity tasks = CustomersRun.openFromDashboard(dashboard, "Add New Task");
		AppRun.waitForText(tasks, "New Task");
		CustomersRun.back(tasks);
		// The list loads its rows off the main thread.
		AppRun.waitForText(tasks, "New Task");
		final RecyclerView list = (RecyclerView) CustomersRun.listShowing(tasks, "New Task");
		CustomersRun.rowShowing(list, "New Task").performLongClick();
		CustomersRun.pickDialogItem("Delete");
		AppRun.waitFor(tasks, () -> !CustomersRun.shows(tasks.getWindow().getDecorView(), "New Task"));
	}

	/** Job 48: after the screen went off and on, the task list still shows what the next sync brings. */
	@Test
	public void taskListTakesSyncAfterScreenOffAndOn() throws Exception {
		final Activity tasks = CustomersRun.openFromDashboard(CustomersRun.dashboard(), "Tasks total");
		AppRun.waitForText(tasks, "Call cafe about invoice");
		// the screen goes off and on
		TimeRun.resume(tasks);
		JsonObject t = AppRun.backend.row("Tasks", 8002);
		t.addProperty("Subject", "Call cafe about the March invoice");
		AppRun.backend.put("Tasks", t);
		syncAfterNewJobsMessage(() -> hasTask(8002, "Call cafe about the March invoice"));
		AppRun.waitForText(tasks, "Call cafe about the March invoice");
	}

	/** Job 48: the notes tab of a task the office removed while it was open shows no notes instead of failing. */
	@Test
	public void notesOfTaskRemovedBySync() throws Exception {
		final Activity tasks = openTask(CustomersRun.dashboard(), "Call cafe about invoice");
		JsonObject t = AppRun.backend.row("Tasks", 8002);
		t.addProperty("LastChangeType", "D");
		AppRun.backend.put("Tasks", t);
		syncAfterNewJobsMessage(() -> !hasTask(8002, "Call cafe about invoice"));
		AppRun.tab(tasks, "Notes");
		AppRun.waitForText(tasks, "Notes are not available");
	}

	/** Delivers a new-jobs push message, as the push service does, and waits for the download it starts. */
	private static void syncAfterNewJobsMessage(java.util.concurrent.Callable<Boolean> synced) {
		AppRun.waitFor("the sign-in download", () -> !AppGlobal.getInstance().GC.JTREADING());
		Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "push-sender")
				.putExtra("NewJobsAvailable", "1").putExtra("NotificationMessage", "1 new job")
				.setClass(RuntimeEnvironment.getApplication(), SbFcmService.class);
		Robolectric.buildService(SbFcmService.class, message).create().startCommand(0, 1);
		AppRun.waitFor("the download", synced);
	}

	private static boolean hasTask(long id, String subject) {
		for (Task task : AppGlobal.getInstance().GC.getTasks()) {
			if (task.getId() == id && subject.equals(task.getSummary())) {
				return true;
			}
		}
		return false;
	}

	/** From the dashboard's task list, opens the task with the subject; returns the task screen. */
	private static Activity openTask(Activity dashboard, String subject) {
		final Activity tasks = CustomersRun.openFromDashboard(dashboard, "Tasks total");
		AppRun.waitForText(tasks, subject);
		CustomersRun.tapRow((RecyclerView) CustomersRun.listShowing(tasks, subject), subject);
		AppRun.waitFor(tasks, () -> tasks.findViewById(R.id.task_fragment_status_spinner) != null);
		return tasks;
	}

	private static int position(Spinner spinner, String title) {
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			if (CustomersRun.shows(spinner.getAdapter().getView(i, null, spinner), title)) {
				return i;
			}
		}
		throw new AssertionError("no " + title + " in the spinner");
	}
}
