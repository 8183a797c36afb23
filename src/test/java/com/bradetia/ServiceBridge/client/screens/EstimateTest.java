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

/** Job 32: an estimate won on the SB360 backend and a work order scheduled from it; the past-due warning. */
@RunWith(RobolectricTestRunner.class)
public class EstimateTest {

	private static Activity openEstimate(String number) throws Exception {
		Activity dashboard = Jobs1Run.dashboard(() -> AppRun.backend.put("DeviceSettings", Jobs1Run.setting("BackendType", "3")));
		return AppRun.openJob(dashboard, "Estimates", number);
	}

	@Test
	public void wonEstimateSchedulesAWorkOrderAssignedToTheDevice() throws Exception {
		Activity estimate = openEstimate("EST-1008");
		AppRun.waitForText(estimate, "Won/Lost");
		Jobs1Run.general(estimate).onContextItemSelected(new RoboMenuItem(111));
		Activity schedule = AppRun.settle(estimate);
		assertTrue(schedule instanceof ScheduleEstimateWorkOrderActivity);
		AppRun.waitForText(schedule, "Estimate: second zone");
		AppRun.withText(schedule.getWindow().getDecorView(), "Submit").performClick();
		Jobs1Run.awaitDialog("Assign to me");
		ListView options = AppRun.dialog().findViewById(R.id.job_submit_dialog_choice_list);
		AppRun.clickRow(options, "Assign to me");
		JsonObject won = Jobs1Run.awaitCall("WonEstimate");
		assertEquals("1008", won.get("JobId").getAsString());
		assertEquals("Estimate: second zone", won.get("Summary").getAsString());
		assertEquals("1", won.get("TeamId").getAsString());
		AppRun.waitFor("the won estimate at the backend", () -> AppRun.backend.row("Jobs", 1008).get("StatusId").getAsLong() == 6);
		assertTrue(schedule.isFinishing());
	}

	@Test
	public void winningForAPastDueCustomerWarnsFirst() throws Exception {
		Activity estimate = openEstimate("EST-1003");
		Jobs1Run.general(estimate).onContextItemSelected(new RoboMenuItem(111));
		Jobs1Run.awaitDialog("The customer is past due.");
		Jobs1Run.press(android.content.DialogInterface.BUTTON_NEGATIVE);
		assertTrue(AppRun.settle(estimate) == estimate);
		assertTrue(Jobs1Run.calls("WonEstimate").isEmpty());
	}
}
