/*
 * Covers the phone job screen (FragmentScreenJobView) opened from the dashboard: what the General
 * tab shows, status changes and their confirmation dialogs, field edits through dialogs, and a
 * custom action that opens an address. Status changes are picked by passing a RoboMenuItem to the
 * General fragment's onContextItemSelected. Per the asserts, id 1 leads to In Progress, 2 to
 * Finished and 3 to Suspended. Most tests check both the request captured through Jobs1Run and the
 * job row, then wait for the screen to show the new value.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 14-16, 31 and 33: a job's General tab, its status changes and field edits, the work order by e-mail, custom actions. */
@RunWith(RobolectricTestRunner.class)
public class JobViewTest {

	private static Activity openWorkOrder(String number) throws Exception {
		return AppRun.openJob(Jobs1Run.dashboard(), number);
	}

	@Test
	public void generalTabShowsCustomerLocationContactAndSchedule() throws Exception {
		Activity job = openWorkOrder("WO-1001");
		assertTrue(job instanceof FragmentScreenJobView);
		List<String> texts = AppRun.texts(job);
		for (String t : new String[]{"Job: WO-1001", "Assigned", "9:00 AM", "Seasonal AC maintenance", "John Carter", "555-2001",
				"john.carter@example.com", "General", "Details", "Photos"})
			assertTrue(t + " in " + texts, texts.contains(t));
		// The address is matched by prefix only, so whatever follows the street on that line does
		// not matter.
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("12 Oak Street")));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void openTabIconIsTintedApartFromTheOthers() throws Exception {
		Activity job = AppRun.tab(openWorkOrder("WO-1001"), "Photos");
		// A picture of the screen is written to target/job_tabs.png. The check below does not
		// depend on it.
		AppRun.png(job, "target/job_tabs.png");
		ViewGroup tabs = job.findViewById(R.id.tab_control_fragment_tab_layout);
		// The open tab is the parent of the view labelled Photos. Every other child of the tab
		// layout must draw its icon in a different colour from it.
		View open = (View) AppRun.withText(tabs, "Photos").getParent();
		for (int i = 0; i < tabs.getChildCount(); i++)
			if (tabs.getChildAt(i) != open)
				assertNotEquals(iconColour(open), iconColour(tabs.getChildAt(i)));
	}

	/** The colour a tab's icon is drawn in, at its middle. */
	private static int iconColour(View tab) {
		// Draws the icon into a new ARGB bitmap of its own size and reads the centre pixel, for
		// example (12, 12) for a 24x24 icon. The icon must be laid out, since createBitmap throws
		// on a zero width or height.
		View icon = tab.findViewById(R.id.tab_layout_icon_image);
		Bitmap b = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
		icon.draw(new Canvas(b));
		return b.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
	}

	@Test
	public void jobMembersListsTheTeamMembers() throws Exception {
		Activity job = openWorkOrder("WO-1001");
		job.findViewById(R.id.bt_job_technicians).performClick();
		Jobs1Run.awaitDialog("Job Members");
		ListView members = ((AlertDialog) AppRun.dialog()).getListView();
		// The adapter count is read rather than the visible rows, and row 0 is built with getView
		// to read its texts.
		assertEquals(2, members.getAdapter().getCount());
		assertTrue(AppRun.texts(members.getAdapter().getView(0, null, members)).contains("Alex Morgan"));
	}

	@Test
	public void arriveAndSuspendReachTheBackend() throws Exception {
		Activity job = openWorkOrder("WO-1001");
		Jobs1Run.general(job).onContextItemSelected(new RoboMenuItem(1));
		Jobs1Run.confirm("Change the job sub-status?");
		// The request's NewStatus is checked as well as the row: Arrive gives sub-status 4, shown
		// as In Progress.
		AppRun.waitFor("SubstatusId 4", () -> AppRun.backend.row("Jobs", 1001).get("SubstatusId").getAsLong() == 4);
		assertEquals("4", Jobs1Run.awaitCall("ChangeJobStatus").get("NewStatus").getAsString());
		assertTrue(AppRun.texts(job).contains("In Progress"));

		Jobs1Run.general(job).onContextItemSelected(new RoboMenuItem(3));
		Jobs1Run.confirm("Change the job sub-status?");
		// Suspending asks for a reason after the confirmation. The positive button sends it, and
		// it is found by searching the row's JSON text for the exact member.
		Jobs1Run.awaitDialog("Enter the reason for suspending");
		((EditText) AppRun.dialog().findViewById(R.id.et_suspension_reason)).setText("Part on order");
		Jobs1Run.press(DialogInterface.BUTTON_POSITIVE);
		AppRun.waitFor("SubstatusId 2", () -> AppRun.backend.row("Jobs", 1001).get("SubstatusId").getAsLong() == 2);
		AppRun.waitForText(job, "Suspended");
		AppRun.waitFor("the reason", () -> AppRun.backend.row("Jobs", 1001).toString().contains("\"SuspensionReason\":\"Part on order\""));
	}

	@Test
	public void finishWithoutPaymentAsksAndNoOpensTheDetailsInstead() throws Exception {
		Activity job = openWorkOrder("WO-1002");
		Jobs1Run.general(job).onContextItemSelected(new RoboMenuItem(2));
		Jobs1Run.confirm("Change the job sub-status?");
		Jobs1Run.awaitDialog("No payment was collected. Finish anyway?");
		// Negative on the payment question stops the finish, so no ChangeJobStatus call is
		// recorded and the row keeps SubstatusId 1.
		Jobs1Run.press(DialogInterface.BUTTON_NEGATIVE);
		AppRun.waitFor("the Details tab", () -> ((AppCompatActivity) job).getSupportFragmentManager()
				.findFragmentById(R.id.fragment_screen_job_view_main_fragment_spot) instanceof FragmentJobDetail);
		assertTrue(Jobs1Run.calls("ChangeJobStatus").isEmpty());
		assertEquals(1, AppRun.backend.row("Jobs", 1002).get("SubstatusId").getAsLong());
	}

	@Test
	public void finishingSendsTheWorkOrderToTheContactsEmail() throws Exception {
		Activity job = openWorkOrder("WO-1002");
		Jobs1Run.general(job).onContextItemSelected(new RoboMenuItem(2));
		Jobs1Run.confirm("Change the job sub-status?");
		// Finishing WO-1002 passes four confirmations in this order: the sub-status, no payment,
		// no signature and sending the work order. The SendWorkOrder call carries the contact's
		// e-mail.
		Jobs1Run.confirm("No payment was collected. Finish anyway?");
		Jobs1Run.confirm("No signature was captured. Finish anyway?");
		Jobs1Run.confirm("Send the work order?");
		JsonObject sent = Jobs1Run.awaitCall("SendWorkOrder");
		assertEquals("1002", sent.get("JobId").getAsString());
		assertEquals("dana@brightside.example.com", sent.get("Email").getAsString());
		AppRun.waitFor("SubstatusId 3", () -> AppRun.backend.row("Jobs", 1002).get("SubstatusId").getAsLong() == 3);
		AppRun.waitForText(job, "Finished");
	}

	@Test
	public void changedDurationShowsAndReachesTheBackend() throws Exception {
		Activity job = openWorkOrder("WO-1001");
		job.findViewById(R.id.bt_change_job_duration).performClick();
		TimePickerDialog picker = (TimePickerDialog) AppRun.dialog();
		picker.updateTime(2, 30);
		Jobs1Run.press(DialogInterface.BUTTON_POSITIVE);
		// 2 h 30 min is sent as 9000, that is 150 min × 60, so the duration goes in seconds. It is
		// shown as 2.5h.
		assertEquals("9000", Jobs1Run.awaitCall("UpdateJobDuration").get("Duration").getAsString());
		AppRun.waitForText(job, "2.5h");
		assertEquals(9000, AppRun.backend.row("Jobs", 1001).get("Duration").getAsLong());
	}

	@Test
	public void emailEditRefusesAnInvalidAddressAndSavesAValidOne() throws Exception {
		Activity job = openWorkOrder("WO-1001");
		job.findViewById(R.id.bt_job_client_email).performClick();
		Jobs1Run.idle();
		AlertDialog dialog = (AlertDialog) AppRun.dialog();
		EditText email = dialog.findViewById(R.id.edit_text_dialog_edit_text);
		// Setting the text alone runs the check. For an address ending in "@", the layout shows
		// the error and OK is disabled. A full address enables OK with no other step.
		email.setText("john.carter@");
		TextInputLayout layout = dialog.findViewById(R.id.edit_text_dialog_edit_text_layout);
		assertEquals("Enter a valid e-mail", String.valueOf(layout.getError()));
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

		email.setText("jc@example.org");
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		Jobs1Run.press(DialogInterface.BUTTON_POSITIVE);
		// The e-mail edit is found among all recorded Calls by a Params.Email equal to the new
		// address, not by the call's name.
		AppRun.waitFor("the new address at the backend", () -> AppRun.backend.rows("Calls").stream()
				.anyMatch(c -> c.getAsJsonObject("Params").has("Email") && c.getAsJsonObject("Params").get("Email").getAsString().equals("jc@example.org")));
		AppRun.waitForText(job, "jc@example.org");
	}

	@Test
	public void customActionOpensItsAddressForTheWorkOrder() throws Exception {
		// Like JobLocationCaptureTest, this uses the sb360 dashboard and waits for its sync
		// instead of openWorkOrder.
		Activity dashboard = AppRun.sb360();
		Jobs1Run.settleSync(dashboard);
		Activity job = AppRun.openJob(dashboard, "WO-2001");
		AppRun.waitForText(job, "Dispatch Board");
		AppRun.withText(job.getWindow().getDecorView(), "Open work order").performClick();
		// The action must start an ACTION_VIEW intent. Only the end of its URL is checked, so the
		// part before the path is not fixed.
		Intent opened = Shadows.shadowOf(job).getNextStartedActivity();
		assertNotNull(opened);
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		String url = opened.getDataString();
		assertTrue(url, url.endsWith("/files/plugin?wo=2001&company=2"));
	}
}
