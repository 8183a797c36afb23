/*
 * Checks three edits made in the tablet layout, each reached from the dashboard's job bar or job
 * view and each confirmed by the changed row at the backend. Opening a screen does not replace the
 * dashboard here. Jobs2Run.forward is called after every step that opens one, and detail() reads
 * which fragment sits in ll_detail_fragment_place to check where the test has got to. Saving in
 * the pane uses the bt_action_detail_view button on the detail bar.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.R;
import com.bradetia.sb.ui.fragment.equipment.JobEquipmentItemTabFragment;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertTrue;

/**
 * A job's lines, assets and location notes on a tablet, where its screens are fragments in the detail pane of
 * the dashboard and Save sits on the detail bar.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class JobTabsTabletTest {

	/**
	 * Returns the fragment in the detail placeholder, or null when none is attached there, as
	 * findFragmentById does.
	 */
	private static Fragment detail(Activity a) {
		return ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.ll_detail_fragment_place);
	}

	/** Logs in and opens the job from the work-order list; returns the dashboard. */
	private static Activity job(String number) throws Exception {
		Activity a = Jobs2Run.login();
		AppRun.waitForText(a, "Work orders");
		AppRun.clickRow(a, "Work orders");
		// Tapping the Work orders row opens the list, so forward is taken to get the activity in
		// front before waiting for the job number.
		a = Jobs2Run.forward(a);
		AppRun.waitForText(a, "#" + number);
		AppRun.clickRow(a, "#" + number);
		return Jobs2Run.forward(a);
	}

	@Test
	public void addsProductInDetailPane() throws Exception {
		Activity a = job("WO-1001");
		a.findViewById(R.id.ibtn_bar_job_details).performClick();
		a = Jobs2Run.forward(a);
		((FragmentJobDetail) detail(a)).onContextItemSelected(new RoboMenuItem(FragmentJobDetail.ADD_PROD));
		a = Jobs2Run.forward(a);
		assertTrue(detail(a) instanceof FragmentJobPSList);
		((EditText) a.findViewById(R.id.et_job_ps_list_filter)).setText("Refrig");
		AppRun.waitForText(a, "Refrigerant R410A (lb)");
		AppRun.clickRow(a, "Refrigerant R410A (lb)");
		a = Jobs2Run.forward(a);
		assertTrue(detail(a) instanceof FragmentJobPS);
		// Save on the detail bar stores the line and, as the next wait checks, puts the Details
		// fragment back in the pane.
		a.findViewById(R.id.bt_action_detail_view).performClick();
		// a is reassigned above, so it is copied into the effectively final dash, which the lambda
		// can capture.
		Activity dash = a;
		AppRun.waitFor("the Details pane again", () -> detail(dash) instanceof FragmentJobDetail);
		AppRun.waitForText(a, "$161.00");
		// The lambda scans the job's lines afresh on each call and returns false until a line with
		// PartId 603 is there.
		AppRun.waitFor("the new line at the backend", () -> {
			for (JsonObject r : AppRun.backendRows("JobLines", "JobId", 1001))
				if (r.get("PartId").getAsLong() == 603)
					return true;
			return false;
		});
	}

	@Test
	public void editsAssetInDetailPane() throws Exception {
		Activity a = job("WO-1002");
		a.findViewById(R.id.ibtn_bar_job_eq).performClick();
		a = Jobs2Run.forward(a);
		AppRun.waitForText(a, "SN-901-A");
		AppRun.clickRow(a, "SN-901-A");
		a = Jobs2Run.forward(a);
		assertTrue(detail(a) instanceof JobEquipmentItemTabFragment);
		EditText serial = a.findViewById(R.id.equipment_item_general_serial_edit);
		// Focus is requested first, so the serial field is the focused one when its text changes
		// and Save is pressed.
		serial.requestFocus();
		serial.setText("SN-901-T");
		a.findViewById(R.id.bt_action_detail_view).performClick();
		AppRun.waitFor("the new serial at the backend",
				() -> AppRun.backend.row("EquipmentItems", 901).get("SerialNumber").getAsString().equals("SN-901-T"));
	}

	@Test
	public void editsLocationNotesInDetailPane() throws Exception {
		Activity a = job("WO-1002");
		a.findViewById(R.id.bt_job_location_notes).performClick();
		a = Jobs2Run.forward(a);
		// Location notes reuse the notes views that JobNotesTest uses on the Notes tab (read-only
		// text, editor, save button), but are stored on Locations row 302 rather than on the job.
		assertTrue(detail(a) instanceof FragmentJobLocationNotes);
		AppRun.waitForText(a, "Ask for the manager.\n");
		a.findViewById(R.id.tv_job_notes_text_readonly).performClick();
		((EditText) a.findViewById(R.id.et_job_notes_text)).setText("Ask for the manager.\nParking at the rear.");
		a.findViewById(R.id.bt_job_notes_save).performClick();
		AppRun.waitFor("the notes at the backend",
				() -> AppRun.backend.row("Locations", 302).get("Notes").getAsString().equals("Ask for the manager.\nParking at the rear."));
	}
}
