/*
 * Tests timesheet screens and the timesheet service against the app's backend under Robolectric.
 * Most tests open the list from a dashboard row with the sheets helper, tap rows, menus and
 * dialogs, and then poll backend rows until the change arrives. The entry helper finds a backend
 * entry by scanning every sheet's entry array for a time code id, and several tests depend on it.
 * Two tests skip the screens and call TimeSheetService and NetworkService requests directly, and
 * one recreates the activity to check that an unsaved edit is kept. External storage is reported
 * as mounted before each test.
 */
package com.bradetia.ServiceBridge.timesheets;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.TimeRun;
import com.bradetia.ServiceBridge.client.screens.JobDrawSignatureView;
import com.bradetia.ServiceBridge.helper.DateTimeHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Timesheets, active and archived (job 51): sheets, entries, submit with signature, delete. */
@RunWith(RobolectricTestRunner.class)
public class TimeSheetsTest {

	@Before
	public void storage() {
		// Runs before every test, so any code that checks the external storage state finds it
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Opens a timesheet list from the dashboard row with this title. */
	private static Activity sheets(String row) throws Exception {
		// Logs in, taps the dashboard row with this title, and fails unless the activity that
		// settles on top is the timesheet list.
		Activity dash = AppRun.loggedIn();
		AppRun.clickRow(dash, row);
		final Activity ts = AppRun.settle(dash);
		assertTrue(ts instanceof TimeSheetsActivity);
		return ts;
	}

	private static String date(LocalDate d) {
		// Expected row text is formatted by the app's own DateTimeHelper with the application
		// context, not with a fixed pattern in the test.
		return DateTimeHelper.formatDate(RuntimeEnvironment.getApplication(), d);
	}

	/** The seeded sheet starts three days before today. */
	private static final LocalDate SEEDED = LocalDate.now().minusDays(3);

	@Test
	public void activeSheetsShowTheirEntriesWithCodeTagsAndCustomer() throws Exception {
		Activity ts = sheets("Active Timesheets");
		List<String> sheet = AppRun.texts(TimeRun.recyclerRow(ts, date(SEEDED)));
		// The seeded sheet's row must show both its entry count, 1, and its total, 4.00 h. The
		// list goes into the message so a failure shows what was there.
		assertTrue(sheet.toString(), sheet.contains("1") && sheet.contains("4.00 h"));

		TimeRun.recyclerRow(ts, date(SEEDED)).performClick();
		AppRun.settle(ts);
		List<String> entry = AppRun.texts(TimeRun.recyclerRow(ts, "Repair at Brightside"));
		assertTrue(entry.toString(), entry.contains("Regular") && entry.contains("Billable"));
		JsonObject customer = AppRun.backend.row("Customers", 202);
		// The entry row must name its customer. The last name comes from backend customer 202
		// rather than from a literal.
		assertTrue(entry.toString(), entry.toString().contains(customer.get("LastName").getAsString()));
	}

	/**
	 * Taps the start or end field given by its layout id, sets the hour with zero minutes in the
	 * picker dialog, and confirms with the positive button.
	 */
	private static void pickTime(Activity ts, int layout, int hour) {
		ts.findViewById(layout).performClick();
		TimePickerDialog d = (TimePickerDialog) AppRun.dialog();
		d.updateTime(hour, 0);
		TimeRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void aNewSheetAndItsEntryReachTheBackend() throws Exception {
		final Activity ts = sheets("Active Timesheets");
		ts.findViewById(R.id.list_fragment2_floating_action).performClick();
		AppRun.settle(ts);
		// the date dialog proposes today
		final int before = AppRun.backend.rows("TimeSheets").size();
		TimeRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppRun.waitFor(() -> AppRun.backend.rows("TimeSheets").size() == before + 1, 10000));
		AppRun.settle(ts);

		// The new sheet's row is labelled with today's date, formatted the same way as the seeded
		// one.
		TimeRun.recyclerRow(ts, date(LocalDate.now())).performClick();
		AppRun.settle(ts);
		ts.findViewById(R.id.list_fragment2_floating_action).performClick();
		AppRun.settle(ts);
		pickTime(ts, R.id.time_sheet_entry_start_date_time_layout, 9);
		pickTime(ts, R.id.time_sheet_entry_end_date_time_layout, 11);

		// a time code is required
		TimeRun.click(ts, "Save");
		// The dialog texts go into the message, so a missing validation line shows what was
		// displayed instead.
		assertTrue(AppRun.dialogTexts().toString(), AppRun.dialogTexts().contains("Time code must be set"));
		TimeRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);

		ts.findViewById(R.id.time_sheet_entry_fragment_code_layout).performClick();
		TimeRun.clickDialogItem("Overtime");
		TimeRun.click(ts, "Save");

		// Picking Overtime is expected to save an entry with time code id 2, which the entry
		// helper then finds.
		assertTrue(AppRun.waitFor(() -> entry(2) != null, 10000));
		JsonObject e = entry(2);
		// From 9:00 to 11:00 must come out as exactly 2 whole hours between the ISO start and end
		// stored in the backend.
		assertEquals(e.toString(), 2, org.joda.time.Hours.hoursBetween(new org.joda.time.DateTime(e.get("StartDateTimeISO").getAsString()),
				new org.joda.time.DateTime(e.get("EndDateTimeISO").getAsString())).getHours());
		// the entry list of the new sheet shows the entry
		assertTrue(AppRun.waitFor(() -> TimeRun.rows(ts).toString().contains("Overtime"), 5000));

		// a second entry may not overlap the first
		ts.findViewById(R.id.list_fragment2_floating_action).performClick();
		AppRun.settle(ts);
		// Going from 10:00 to 12:00 overlaps the saved 9:00 to 11:00 entry, so saving is refused.
		pickTime(ts, R.id.time_sheet_entry_start_date_time_layout, 10);
		pickTime(ts, R.id.time_sheet_entry_end_date_time_layout, 12);
		ts.findViewById(R.id.time_sheet_entry_fragment_code_layout).performClick();
		TimeRun.clickDialogItem("Regular");
		TimeRun.click(ts, "Save");
		assertTrue(AppRun.dialogTexts().toString(), AppRun.dialogTexts().contains("Time card overlaps with another time card"));
		// Finds the sheet whose first entry carries code 2, that is the new sheet, and checks that
		// the refused entry never reached it.
		JsonObject sheet = null;
		for (JsonObject s : AppRun.backend.rows("TimeSheets"))
			if (s.getAsJsonArray("TimeSheetEntries").size() > 0 && s.getAsJsonArray("TimeSheetEntries").get(0).getAsJsonObject().get("TimeSheetEntryCodeId").getAsLong() == 2)
				sheet = s;
		assertEquals(1, sheet.getAsJsonArray("TimeSheetEntries").size());
	}

	/** The backend's entry with this time code, if any. */
	private static JsonObject entry(long codeId) {
		// Returns the first match in backend row order, or null while no entry with this code has
		// been saved, which the waits rely on.
		for (JsonObject s : AppRun.backend.rows("TimeSheets"))
			for (JsonElement e : s.getAsJsonArray("TimeSheetEntries"))
				if (e.getAsJsonObject().get("TimeSheetEntryCodeId").getAsLong() == codeId)
					return e.getAsJsonObject();
		return null;
	}

	@Test
	public void aSubmittedSheetIsArchivedAndReachesTheBackendWithItsSignature() throws Exception {
		final Activity ts = sheets("Active Timesheets");
		// A long press on the seeded row opens the menu that holds Submit and Delete.
		TimeRun.recyclerRow(ts, date(SEEDED)).performLongClick();
		TimeRun.clickDialogItem("Submit");
		Activity sig = AppRun.settle(ts);
		assertTrue(sig instanceof JobDrawSignatureView);
		sig.findViewById(R.id.bt_signature_capture).performClick();
		final Activity pad = sig;
		// Waits for the signature pad to finish on its own after capture.
		assertTrue(AppRun.waitFor(pad::isFinishing, 10000));
		// Robolectric does not pass activity results back by itself, so the pad's result code is
		// delivered to the list by hand.
		Shadows.shadowOf(ts).receiveResult(new Intent(ts, JobDrawSignatureView.class), Shadows.shadowOf(sig).getResultCode(), new Intent());

		// Waits for backend sheet 1 to change its Status to 1. The next line then checks that the
		// file named in SignatureFile exists in the backend.
		assertTrue(AppRun.waitFor(() -> AppRun.backend.row("TimeSheets", 1).get("Status").getAsInt() == 1, 10000));
		assertNotNull(AppRun.backend.file(AppRun.backend.row("TimeSheets", 1).get("SignatureFile").getAsString()));
		AppRun.settle(ts);
		// A submitted sheet leaves the active list, so no row may show the seeded date.
		assertTrue(TimeRun.rows(ts).toString(), !TimeRun.rows(ts).toString().contains(date(SEEDED)));
	}

	@Test
	public void aSyncKeepsTheEntriesOfASheetWhoseSubmitIsStillQueued() throws Exception {
		AppRun.loggedIn();
		// The server's sheets are fetched while the backend is still up, so the same response can
		// be replayed after going offline.
		TimeSheetService service = com.bradetia.core.applciation.CoreApplication.get().requestService(TimeSheetService.class);
		RetrieveTimeSheetsRequest.RetrieveTimeSheetsResponse server = com.bradetia.core.applciation.CoreApplication.get().requestService(com.bradetia.core.network.NetworkService.class)
				.makeRequest(new RetrieveTimeSheetsRequest(), RetrieveTimeSheetsRequest.RetrieveTimeSheetsResponse.class);
		TimeSheet sheet = null;
		// Picks the local sheet whose server id is set and equals 1. Its local entity id is what
		// the service methods take.
		for (TimeSheet s : service.getTimeSheets())
			if (s.Id.isSet() && s.Id.get() == 1)
				sheet = s;
		assertEquals(1, service.getTimeSheetEntries(sheet.LocalEntityId.get()).size());

		// submitted while the backend can't be reached, then the next sync brings the server's sheets
		AppRun.backend.stop();
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		service.submitTimeSheet(sheet.LocalEntityId.get(), "signature.png");
		// Waits until exactly one upload row of operation type 1003 exists, which shows the submit
		// was queued instead of sent.
		AppRun.waitFor("the queued submit", () -> com.bradetia.ServiceBridge.client.AppGlobal.getInstance().GC.getDBHelper().dbService()
				.getEnitiesDB(com.bradetia.IServiceBridge.data.entity.Upload.getSelectByOperationTypeSQL(1003), com.bradetia.IServiceBridge.data.entity.Upload.class, null).size() == 1);
		// Replays the earlier server response as a sync, and the sheet must still hold its one
		// entry afterwards.
		service.saveTimeSheetsAndEntries(server.getTimeSheets(), server.getTimeSheetIdToEntryMap());
		assertEquals(1, service.getTimeSheetEntries(sheet.LocalEntityId.get()).size());
	}

	/** An entry saved through its request is saved under its sheet's server id (SB360 sheet 2001). */
	@Test
	public void aSavedEntryRequestNamesItsSheet() throws Exception {
		AppRun.sb360();
		TimeSheetService service = com.bradetia.core.applciation.CoreApplication.get().requestService(TimeSheetService.class);
		TimeSheet sheet = null;
		for (TimeSheet s : service.getTimeSheets())
			if (s.Id.isSet() && s.Id.get() == 2001)
				sheet = s;
		// The sheet with server id 2001 must exist in the second company's data, and its first
		// entry is the one that gets edited.
		TimeSheetEntry entry = service.getTimeSheetEntries(sheet.LocalEntityId.get()).get(0);
		entry.Notes.set("Motor and belt replaced");
		SaveTimeSheetEntryRequest.SaveTimeSheetEntryResponse saved = com.bradetia.core.applciation.CoreApplication.get().requestService(com.bradetia.core.network.NetworkService.class)
				.makeRequest(new SaveTimeSheetEntryRequest(entry), SaveTimeSheetEntryRequest.SaveTimeSheetEntryResponse.class);
		// The request's response must report the sheet's server id 2001 as its new id.
		assertEquals(2001, saved.getNewId());
		// Reads back the entry that the helper finds by time code id 2001 and checks that the
		// edited notes reached it.
		assertEquals("Motor and belt replaced", entry(2001).get("Notes").getAsString());
	}

	@Test
	public void aDeletedSheetLeavesTheListAndTheBackend() throws Exception {
		final Activity ts = sheets("Active Timesheets");
		TimeRun.recyclerRow(ts, date(SEEDED)).performLongClick();
		TimeRun.clickDialogItem("Delete");
		TimeRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// A missing row means the backend deleted sheet 1.
		assertTrue(AppRun.waitFor(() -> AppRun.backend.row("TimeSheets", 1) == null, 10000));
		AppRun.settle(ts);
		assertTrue(TimeRun.rows(ts).toString(), !TimeRun.rows(ts).toString().contains(date(SEEDED)));
	}

	@Test
	public void theDashboardClockInTrackerEndsInAnEntryOfTodaysSheet() throws Exception {
		final Activity dash = AppRun.loggedIn();
		TimeRun.rowView(dash, "Clock In").performClick();
		TimeRun.clickDialogItem("Training");
		TimeSheetService service = com.bradetia.core.applciation.CoreApplication.get().requestService(TimeSheetService.class);
		// Picking the Training code in the clock-in dialog must leave the service reporting a
		// started entry.
		assertTrue(service.isTimeSheetEntryStarted());

		// two hours later
		RuntimeEnvironment.getApplication().getSharedPreferences("TimeSheetService", android.content.Context.MODE_PRIVATE).edit()
				.putString("TRACKER_START_DATE_TIME", org.joda.time.LocalDateTime.now().minusHours(2).toString()).commit();
		com.bradetia.ServiceBridge.client.AppGlobal.getInstance().GC.refreshDashboardList();
		AppRun.settle(dash);
		TimeRun.rowView(dash, "Clock In").findViewById(R.id.list_item_dashboard_time_sheet_time_tracker_finish_button).performClick();
		AppRun.settle(dash);
		// no customer, then the tags
		TimeRun.view(AppRun.dialog().getWindow().getDecorView(), "Skip").performClick();
		AppRun.settle(dash);
		TimeRun.clickDialogItem("Warranty");
		TimeRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);

		assertTrue(AppRun.waitFor(() -> entry(3) != null, 10000));
		JsonObject e = entry(3);
		// The saved entry has time code 3 and must carry Warranty as its first tag, with id 2.
		assertEquals(e.toString(), 2, e.getAsJsonArray("TimeSheetEntryTagIds").get(0).getAsLong());
		assertTrue(!service.isTimeSheetEntryStarted());
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "sw600dp")
	public void onATabletAnEntryOpensBesideTheEntryList() throws Exception {
		final Activity ts = sheets("Active Timesheets");
		TimeRun.recyclerRow(ts, date(SEEDED)).performClick();
		AppRun.settle(ts);
		TimeRun.recyclerRow(ts, "Repair at Brightside").performClick();
		AppRun.settle(ts);
		// the entry list stays in the master pane, the entry shows in the detail pane
		assertNotNull(TimeRun.recyclerRow(ts, "Repair at Brightside"));
		// The entry fields must be inside the detail pane's view, while the entry row is still
		// found in the master list.
		android.view.View detail = ts.findViewById(R.id.master_detail_fragment_detail_fragment_spot);
		assertTrue(AppRun.texts(detail).toString(), AppRun.texts(detail).contains("Repair at Brightside")
				&& AppRun.texts(detail).contains("Regular") && AppRun.texts(detail).contains("Save"));
	}

	@Test
	public void anEntryBeingEditedSurvivesTheScreenBeingRecreated() throws Exception {
		Activity ts = sheets("Active Timesheets");
		TimeRun.recyclerRow(ts, date(SEEDED)).performClick();
		AppRun.settle(ts);
		TimeRun.recyclerRow(ts, "Repair at Brightside").performClick();
		AppRun.settle(ts);
		pickTime(ts, R.id.time_sheet_entry_start_date_time_layout, 7);
		String start = ((android.widget.TextView) ts.findViewById(R.id.time_sheet_entry_fragment_start_time_text)).getText().toString();
		// Accepts both a 12-hour and a 24-hour rendering of the chosen hour.
		assertTrue(start, start.startsWith("7:00") || start.startsWith("07:00"));

		// e.g. the device is turned: the unsaved entry is kept by the entity manager and recovered
		org.robolectric.android.controller.ActivityController<? extends Activity> c = null;
		// Finds the ActivityController that started this screen among those AppRun keeps, so
		// Robolectric can recreate the same activity.
		for (org.robolectric.android.controller.ActivityController<? extends Activity> x : AppRun.started)
			if (x.get() == ts)
				c = x;
		c.recreate();
		final Activity again = c.get();
		// The recreated screen restores its fragment some time after recreate returns, hence the
		// wait before reading the field.
		assertTrue(AppRun.waitFor(() -> again.findViewById(R.id.time_sheet_entry_fragment_start_time_text) != null, 10000));
		assertEquals(start, ((android.widget.TextView) again.findViewById(R.id.time_sheet_entry_fragment_start_time_text)).getText().toString());
	}
}
