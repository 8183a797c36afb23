/*
 * Robolectric tests of estimate jobs opened from the dashboard's Estimates list. They cover
 * winning an estimate and scheduling a work order from it, reopening a finished estimate, and the
 * past-due warning that can stop a win. Each test logs in through AppRun.sb360() and waits for the
 * sync before opening an estimate by number. Results are checked on screen, in the API calls
 * Jobs1Run reads back, and in the backend's Jobs rows.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.widget.ListView;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.estimate.ScheduleEstimateWorkOrderActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 32: an estimate won on the SB360 backend and a work order scheduled from it; a finished one reopened; the past-due warning. */
@RunWith(RobolectricTestRunner.class)
public class EstimateTest {

	/**
	 * Waits for the sync first, so the Estimates list holds the seeded estimates before one is
	 * looked up by number.
	 */
	private static Activity openEstimate(String number) throws Exception {
		Activity dashboard = AppRun.sb360();
		Jobs1Run.settleSync(dashboard);
		return AppRun.openJob(dashboard, "Estimates", number);
	}

	@Test
	public void wonEstimateSchedulesAWorkOrderAssignedToTheDevice() throws Exception {
		Activity estimate = openEstimate("EST-2008");
		AppRun.waitForText(estimate, "Won/Lost");
		// Selects context item 111 on the general fragment directly instead of long-pressing a
		// view.
		Jobs1Run.general(estimate).onContextItemSelected(new RoboMenuItem(111));
		Activity schedule = AppRun.settle(estimate);
		assertTrue(schedule instanceof ScheduleEstimateWorkOrderActivity);
		AppRun.waitForText(schedule, "Estimate: zoning upgrade");
		AppRun.withText(schedule.getWindow().getDecorView(), "Submit").performClick();
		Jobs1Run.awaitDialog("Assign to me");
		ListView options = AppRun.dialog().findViewById(R.id.job_submit_dialog_choice_list);
		// Choosing Assign to me in the submit dialog sends the WonEstimate call. Its job id,
		// summary and team id are checked next.
		AppRun.clickRow(options, "Assign to me");
		JsonObject won = Jobs1Run.awaitCall("WonEstimate");
		assertEquals("2008", won.get("JobId").getAsString());
		assertEquals("Estimate: zoning upgrade", won.get("Summary").getAsString());
		assertEquals("2001", won.get("TeamId").getAsString());
		// The estimate's backend status must change to 6, and the schedule screen must then be
		// finishing.
		AppRun.waitFor("the won estimate at the backend", () -> AppRun.backend.row("Jobs", 2008).get("StatusId").getAsLong() == 6);
		assertTrue(schedule.isFinishing());
	}

	@Test
	public void finishedEstimateReopensAsAssigned() throws Exception {
		Activity estimate = openEstimate("EST-2010");
		AppRun.waitFor("the Reopen button", () -> estimate.findViewById(R.id.bt_ee_reopen).isShown());
		estimate.findViewById(R.id.bt_ee_reopen).performClick();
		Jobs1Run.confirm("Reopen the estimate?");
		// Confirming the prompt must send ReopenEstimate for job 2010. The backend substatus then
		// becomes 1 and the screen shows Assigned.
		assertEquals("2010", Jobs1Run.awaitCall("ReopenEstimate").get("JobId").getAsString());
		AppRun.waitFor("the reopened estimate at the backend", () -> AppRun.backend.row("Jobs", 2010).get("SubstatusId").getAsLong() == 1);
		AppRun.waitForText(estimate, "Assigned");
	}

	@Test
	public void winningForAPastDueCustomerWarnsFirst() throws Exception {
		Activity estimate = openEstimate("EST-2003");
		Jobs1Run.general(estimate).onContextItemSelected(new RoboMenuItem(111));
		Jobs1Run.awaitDialog("The customer is past due.");
		// Declining the warning must leave the estimate screen in front and send no WonEstimate
		// call.
		Jobs1Run.press(android.content.DialogInterface.BUTTON_NEGATIVE);
		assertTrue(AppRun.settle(estimate) == estimate);
		assertTrue(Jobs1Run.calls("WonEstimate").isEmpty());
	}
}
