/*
 * Robolectric tests of the time card screens that drive the UI and then check the rows stored in
 * AppRun.backend, mostly in TimeCardBlocks and Documents. TODAY is today's medium date string and
 * is used to find the day row. The helpers build on each other: timeCards opens the screen and
 * waits for today's row, addBlockToday uses that screen to add a "Site visit" block, and block
 * finds a backend block by its notes. storage runs before every test because signatures and
 * documents need mounted storage.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.TimeRun;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Time cards (job 49): days of the period, time blocks, submit with signature, print preview, history. */
@RunWith(RobolectricTestRunner.class)
public class TimeCardsTest {

	/**
	 * Computed once at class load in the default locale, in the same format the day rows show.
	 */
	private static final String TODAY = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());

	@Before
	public void storage() {
		// signatures and downloaded documents go to external storage
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Opens Time Cards from the dashboard. */
	private static Activity timeCards() throws Exception {
		Activity dash = AppRun.loggedIn();
		AppRun.clickRow(dash, "Time Cards");
		final Activity tc = AppRun.settle(dash);
		// Time Cards opened from the dashboard is a ScreenTC.
		assertTrue(tc instanceof ScreenTC);
		// the days come once the time cards of the period are downloaded
		assertTrue(AppRun.waitFor(() -> TimeRun.rows(tc).toString().contains(TODAY), 60000));
		return tc;
	}

	/** Opens today's blocks and adds a block of the proposed time code. */
	private static Activity addBlockToday(Activity tc) {
		AppRun.clickRow(tc, TODAY);
		Activity blocks = AppRun.settle(tc);
		assertTrue(blocks instanceof ScreenTCBlocks);
		// TimeRun.click returns the screen that the tap opened.
		Activity block = TimeRun.click(blocks, "New time block");
		assertTrue(block instanceof ScreenTCBlock);
		((EditText) block.findViewById(R.id.et_tc_block_desc)).setText("Site visit");
		block.findViewById(R.id.bt_tc_block_save).performClick();
		AppRun.settle(block);
		// isFinishing after settling shows that the block screen closed itself once the save was
		// accepted.
		assertTrue(block.isFinishing());
		// The blocks screen is resumed before it is returned, so its list can show the new block.
		return TimeRun.resume(blocks);
	}

	/**
	 * Scans the backend rows in order and returns the first whose Notes equals the argument, or
	 * null when none matches. Every row needs a Notes member: otherwise get returns null and
	 * getAsString throws.
	 */
	private static JsonObject block(String notes) {
		for (JsonObject b : AppRun.backend.rows("TimeCardBlocks"))
			if (notes.equals(b.get("Notes").getAsString()))
				return b;
		return null;
	}

	@Test
	public void daysOfThePeriodShowAndANewBlockReachesTheBackend() throws Exception {
		Activity tc = timeCards();
		// one row per day of the week: weekday and date
		List<String> days = new ArrayList<>();
		// Only rows with exactly two cells are day rows, and their second cell is the date. Rows
		// of any other size are left out.
		for (List<String> row : TimeRun.rows(tc))
			if (row.size() == 2)
				days.add(row.get(1));
		assertEquals(days.toString(), 7, days.size());
		assertTrue(days.toString(), days.contains(TODAY));

		Activity blocks = addBlockToday(tc);
		// The proposed time code shows as "Work" in the first row.
		assertTrue(TimeRun.rows(blocks).toString(), TimeRun.rows(blocks).get(0).contains("Work"));
		assertTrue(AppRun.backend.rows("TimeCardBlocks").toString(), AppRun.waitFor(() -> block("Site visit") != null, 10000));
		JsonObject b = block("Site visit");
		// The stored block holds time code 1 and employee 101.
		assertEquals(1, b.get("TimeCodeId").getAsLong());
		assertEquals(101, b.get("EmployeeId").getAsLong());
	}

	@Test
	public void aBlockIsEditedThenDeleted() throws Exception {
		final Activity blocks = addBlockToday(timeCards());

		// The block added above is found by its time code label.
		AppRun.clickRow(blocks, "Work");
		Activity block = AppRun.settle(blocks);
		assertTrue(block instanceof ScreenTCBlock);
		assertEquals("Site visit", ((EditText) block.findViewById(R.id.et_tc_block_desc)).getText().toString());
		((EditText) block.findViewById(R.id.et_tc_block_desc)).setText("Travel to site");
		block.findViewById(R.id.bt_tc_block_save).performClick();
		AppRun.settle(block);
		assertTrue(AppRun.waitFor(() -> block("Travel to site") != null, 10000));
		// The id is read now, because after the delete there is no row left to read it from.
		final long id = block("Travel to site").get("TimeBlockId").getAsLong();

		TimeRun.resume(blocks);
		// Long press, then the delete item, then the positive button confirms.
		TimeRun.longClickRow(blocks, "Work");
		TimeRun.clickDialogItem(blocks.getString(R.string.str_delete));
		TimeRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Succeeds once the backend has no block with that id.
		assertTrue(AppRun.waitFor(() -> AppRun.backend.row("TimeCardBlocks", id) == null, 10000));
		AppRun.settle(blocks);
		assertFalse(TimeRun.rows(blocks).toString(), TimeRun.rows(blocks).toString().contains("Work"));
	}

	@Test
	public void submitWithSignatureSendsTheTimeCardAndOffersItsPrintPreview() throws Exception {
		final Activity tc = timeCards();
		// the card ends today: a block of today is in it
		addBlockToday(tc).finish();
		// The blocks screen closes and the time card screen comes back to the front.
		TimeRun.resume(tc);
		// Waits until the block is on the backend before submitting, so the submitted card
		// includes it.
		assertTrue(AppRun.waitFor(() -> block("Site visit") != null, 10000));
		Activity sig = TimeRun.click(tc, "Submit");
		assertTrue(sig instanceof JobDrawSignatureView);
		sig.findViewById(R.id.bt_signature_capture).performClick();
		final Activity pad = sig;
		assertTrue(AppRun.waitFor(pad::isFinishing, 10000));
		// The pad's result code is handed to the time card screen by hand through receiveResult,
		// the way onActivityResult would get it.
		Shadows.shadowOf(tc).receiveResult(new Intent(tc, JobDrawSignatureView.class), Shadows.shadowOf(sig).getResultCode(), new Intent());

		assertTrue(AppRun.waitFor(() -> AppRun.dialog() != null
				&& AppRun.dialogTexts().contains("Time Card report was successfully sent."), 10000));
		JsonObject doc = null;
		// Keeps the last document that belongs to employee 101.
		for (JsonObject d : AppRun.backend.rows("Documents"))
			if (d.has("EmployeeId") && d.get("EmployeeId").getAsLong() == 101)
				doc = d;
		assertNotNull(AppRun.backend.rows("Documents").toString(), doc);
		assertTrue(doc.get("FormTitle").getAsString().startsWith("Time Card"));
		// The signature file named in the document was uploaded.
		assertNotNull(AppRun.backend.file(doc.get("SignatureFile").getAsString()));
		JsonObject today = block("Site visit");
		assertTrue(today.toString(), today.has("Submitted") && today.get("Submitted").getAsBoolean());

		// the document the server made for the submitted period opens in a viewer
		TimeRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppRun.waitFor(() -> AppRun.texts(tc.getWindow().getDecorView()).contains("Print preview"), 10000));
		TimeRun.view(tc.getWindow().getDecorView(), "Print preview").performClick();
		assertTrue(AppRun.waitFor(() -> {
			// peekNextStartedActivity reads the next started intent without taking it. The check
			// passes only on an ACTION_VIEW intent.
			Intent i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			return i != null && Intent.ACTION_VIEW.equals(i.getAction());
		}, 10000));
	}

	@Test
	public void tappingTheFooterRowOutsideItsButtonsKeepsTheBlocksOpen() throws Exception {
		Activity tc = timeCards();
		AppRun.clickRow(tc, TODAY);
		Activity blocks = AppRun.settle(tc);
		assertTrue(blocks instanceof ScreenTCBlocks);
		ListView list = (ListView) blocks.findViewById(R.id.lv_blocks_list);
		// The footer is the last position. The test builds its view and clicks it as an item, away
		// from its buttons.
		int footer = list.getCount() - 1;
		list.performItemClick(list.getAdapter().getView(footer, null, list), footer, list.getItemIdAtPosition(footer));
		// settle returns the same blocks screen, so the tap opened nothing new.
		assertTrue(AppRun.settle(blocks) == blocks);
		assertFalse(blocks.isFinishing());
	}

	@Test
	public void historyShowsTheDateRangeAndNoSubmit() throws Exception {
		Activity dash = AppRun.loggedIn();
		AppRun.clickRow(dash, "Time Cards History");
		final Activity tc = AppRun.settle(dash);
		assertTrue(tc instanceof ScreenTC);
		assertTrue(AppRun.waitFor(() -> TimeRun.rows(tc).toString().contains(TODAY), 60000));
		// The history screen shows its date range.
		assertEquals(View.VISIBLE, tc.findViewById(R.id.time_cards_fragment_date_range).getVisibility());
		assertFalse(TimeRun.rows(tc).toString().contains("Submit"));
	}

	@Test
	public void aBlockForAnEmployeeWithoutARoleIsNotSaved() throws Exception {
		final Activity tc = timeCards();
		// the second team member has no time card role
		((Spinner) tc.findViewById(R.id.sp_tc_employee)).setSelection(1);
		assertTrue(AppRun.waitFor(() -> TimeRun.rows(tc).toString().contains(TODAY), 60000));
		AppRun.clickRow(tc, TODAY);
		Activity blocks = AppRun.settle(tc);
		Activity block = TimeRun.click(blocks, "New time block");
		// The count before the save is taken so the test can prove that nothing was added.
		int before = AppRun.backend.rows("TimeCardBlocks").size();
		block.findViewById(R.id.bt_tc_block_save).performClick();
		AppRun.settle(block);
		Dialog d = AppRun.dialog();
		assertNotNull(d);
		assertTrue(AppRun.dialogTexts().toString(), AppRun.dialogTexts().contains(block.getString(R.string.str_tc_bad_role)));
		assertFalse(block.isFinishing());
		// Neither the error nor the kept-open screen added a row.
		assertEquals(before, AppRun.backend.rows("TimeCardBlocks").size());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void onATabletTheDayAndItsBlocksShareTheDashboardAndABlockOpensAsAPopup() throws Exception {
		final Activity dash = AppRun.loggedIn();
		assertTrue(dash instanceof ScreenDashboardJobs);
		AppRun.clickRow(dash, "Time Cards");
		AppRun.settle(dash);
		AppRun.clickRow(dash, TODAY);
		AppRun.settle(dash);
		// Today's blocks go into the dashboard's detail pane as a FragmentTCBlocks.
		assertTrue(AppRun.waitFor(() -> ((FragmentActivity) dash).getSupportFragmentManager().findFragmentById(R.id.ll_detail_fragment_place) instanceof FragmentTCBlocks, 5000));

		Activity block = TimeRun.click(dash, "New");
		// On a tablet a new block opens in a ScreenTCBlockTM. The message names what opened
		// instead.
		assertTrue(String.valueOf(block), block instanceof ScreenTCBlockTM);
		((EditText) block.findViewById(R.id.et_tc_block_desc)).setText("Tablet visit");
		block.findViewById(R.id.bt_tc_block_save).performClick();
		AppRun.settle(block);
		assertTrue(AppRun.waitFor(() -> block("Tablet visit") != null, 10000));
	}
}
