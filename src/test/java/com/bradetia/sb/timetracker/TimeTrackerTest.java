package com.bradetia.sb.timetracker;

import android.app.Activity;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.TimeRun;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Clock in / out on the dashboard time tracker with a time code (job 50). */
@RunWith(RobolectricTestRunner.class)
public class TimeTrackerTest {

	private static List<JsonObject> travelBlocks() {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject b : AppRun.backend.rows("TimeCardBlocks"))
			if (b.get("TimeCodeId").getAsLong() == 2002)
				out.add(b);
		return out;
	}

	@Test
	public void clockInWithATimeCodeThenStopSavesATimeBlockForTheTeam() throws Exception {
		// the tracker keeps its state in the preferences of the application it first ran in
		TimeTracker._instance = null;
		// the tracker rows belong to the SB360 backend
		final Activity dash = AppRun.sb360();

		AppRun.clickRow(dash, "Clock in");
		TimeRun.clickDialogItem("Travel");
		AppRun.settle(dash);
		assertTrue(TimeTracker.get().isTracking());
		TimeRun.rowView(dash, "Travel").findViewById(R.id.list_item_dashboard_stop_button).performClick();

		assertTrue(AppRun.waitFor(() -> travelBlocks().size() == 2, 10000));
		List<Long> employees = new ArrayList<>();
		for (JsonObject b : travelBlocks())
			employees.add(b.get("EmployeeId").getAsLong());
		assertTrue(employees.toString(), employees.contains(2101L) && employees.contains(2102L));
		assertTrue(AppRun.waitFor(() -> TimeRun.rows(dash).toString().contains("Clock in"), 5000));
		assertEquals(false, TimeTracker.get().isTracking());
	}
}
