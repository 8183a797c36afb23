/*
 * Exercises the Details tab of a job: its lines and totals, adding lines by search, kit or
 * barcode, editing and removing lines, and price levels. details() opens WO-1001 on the tab and
 * waits for its filter line. search() opens an add list by passing the fragment's menu id straight
 * to onContextItemSelected, then types a filter. save() submits a line screen, waits for it to
 * finish and returns the job screen. Each test then checks the shown amounts and waits for
 * matching JobLines, Jobs or KitInstances rows at the backend, with the totals worked from a
 * service at 89.00 and two taxable filters at 18.50.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.sb.ui.activity.BarcodeScannerActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The job's Details tab (lines, totals, add by search/scan/kit, change, remove, price level). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobDetailTest {

	/** Logs in, opens WO-1001 and its Details tab. */
	private static Activity details() throws Exception {
		Activity job = AppRun.openJob(Jobs2Run.login(), "WO-1001");
		job = AppRun.tab(job, "Details");
		AppRun.waitForText(job, "AF-1625 - Air Filter 16x25");
		return job;
	}

	/** Opens the add-item list of the given kind (FragmentJobDetail.ADD_PROD, ...) and searches it. */
	private static Activity search(Activity job, int kind, String filter) {
		FragmentJobDetail d = Jobs2Run.tabFragment(job);
		// The kind is passed as the item id of a RoboMenuItem, which reaches the fragment's menu
		// handling without showing a context menu.
		d.onContextItemSelected(new RoboMenuItem(kind));
		Activity list = AppRun.settle(job);
		((EditText) list.findViewById(R.id.et_job_ps_list_filter)).setText(filter);
		return list;
	}

	/** Saves the line screen and returns to the job screen. */
	private static Activity save(Activity line) {
		line.findViewById(R.id.bt_job_ps_submit).performClick();
		// The line screen only finishes when the submit passes its checks, and only then is the
		// job screen taken back.
		AppRun.waitFor("the line screen to close", line::isFinishing);
		return Jobs2Run.back();
	}

	@Test
	public void showsLinesAndTotals() throws Exception {
		Activity job = details();
		List<String> texts = AppRun.texts(job);
		assertTrue(texts.toString(), texts.contains("SV-MNT - AC Maintenance"));
		// 89.00 + 2 x 18.50 = 126.00; 7.25 % tax on the taxable filters = 2.68
		assertTrue(texts.toString(), texts.contains("$126.00"));
		assertTrue(texts.toString(), texts.contains("$2.68"));
		// Grand total: 126.00 + 2.68 = 128.68.
		assertTrue(texts.toString(), texts.contains("$128.68"));
	}

	@Test
	public void addsProductFoundBySearch() throws Exception {
		Activity job = details();
		Activity list = search(job, FragmentJobDetail.ADD_PROD, "Refrig");
		AppRun.waitForText(list, "Refrigerant R410A (lb)");
		AppRun.clickRow(list, "Refrigerant R410A (lb)");
		Activity line = AppRun.settle(list);
		((EditText) line.findViewById(R.id.et_job_ps_quantity_top)).setText("3");
		job = save(line);
		AppRun.waitForText(job, "RF-410 - Refrigerant R410A (lb)");
		// Three pounds at 35.00 add 105.00, so the subtotal grows from 126.00 to 231.00.
		assertTrue(AppRun.texts(job).contains("$231.00"));
		AppRun.waitFor("the new line at the backend", () -> {
			for (JsonObject r : AppRun.backendRows("JobLines", "JobId", 1001))
				if (r.get("PartId").getAsLong() == 603)
					return r.get("Qty").getAsDouble() == 3.0 && r.get("Price").getAsDouble() == 35.0;
			return false;
		});
	}

	@Test
	public void turningTheLineScreenKeepsTheLevelPrice() throws Exception {
		Activity job = details();
		Button level = job.findViewById(R.id.bt_job_d_price_level);
		AppRun.waitFor("the price level button", () -> level.getVisibility() == View.VISIBLE);
		level.performClick();
		Jobs2Run.chooseInDialog("Preferred");
		// Preferred turns the 18.50 filter into 18.50 × 0.95 = 17.575, shown as $17.58; waiting
		// for it ensures the level is applied before a line is added.
		AppRun.waitForText(job, "$17.58");
		Activity list = search(job, FragmentJobDetail.ADD_PROD, "Refrig");
		AppRun.waitForText(list, "Refrigerant R410A (lb)");
		AppRun.clickRow(list, "Refrigerant R410A (lb)");
		Activity line = AppRun.settle(list);
		// The 35.00 refrigerant at 0.95 gives 33.25, the price the line screen must offer.
		AppRun.waitFor("the level price", () -> ((EditText) line.findViewById(R.id.et_job_ps_price)).getText().toString().equals("33.25"));
		// the device is turned: the line screen is made again for the same selected product
		ActivityController<? extends Activity> c = null;
		// Finds, among all the controllers AppRun has started, the one that owns this line screen,
		// so that screen can be recreated.
		for (ActivityController<? extends Activity> x : AppRun.started)
			if (x.get() == line)
				c = x;
		c.recreate();
		Activity again = c.get();
		AppRun.settle(again);
		// The recreated screen must still show the level price of 33.25, not the 35.00 list price.
		assertEquals("33.25", ((EditText) again.findViewById(R.id.et_job_ps_price)).getText().toString());
	}

	@Test
	public void searchNeedsThreeCharacters() throws Exception {
		Activity job = details();
		Activity list = search(job, FragmentJobDetail.ADD_SERV, "La");
		AppRun.settle(list);
		// Two characters start no search, so the list stays empty; the third character brings up
		// the match.
		assertEquals(0, ((ListView) list.findViewById(R.id.lv_job_ps_list)).getAdapter().getCount());
		((EditText) list.findViewById(R.id.et_job_ps_list_filter)).setText("Lab");
		AppRun.waitForText(list, "Labor (hour)");
	}

	@Test
	public void addsKit() throws Exception {
		Activity job = details();
		Activity list = search(job, FragmentJobDetail.ADD_KIT, "Tune");
		AppRun.waitForText(list, "Tune-up Kit");
		AppRun.clickRow(list, "Tune-up Kit");
		job = save(AppRun.settle(list));
		AppRun.waitForText(job, "Tune-up Kit");
		AppRun.waitFor("the kit instance at the backend", () -> {
			// Any KitInstances row of job 1001 with kit 701 ends the wait.
			for (JsonObject r : AppRun.backendRows("KitInstances", "JobId", 1001))
				if (r.get("KitId").getAsLong() == 701)
					return true;
			return false;
		});
	}

	@Test
	public void lineOfALockedKitKeepsItsQuantityWhenReadFromTheDatabase() throws Exception {
		// the estimate's thermostat comes in the Thermostat Install kit, which locks its items
		Activity dashboard = Jobs1Run.dashboard();
		// as when the app starts again: the jobs and their lines are read back from the database
		AppGlobal.getInstance().GC.clearCash();
		Activity job = AppRun.tab(AppRun.openJob(dashboard, "Estimates", "EST-1003"), "Details");
		AppRun.waitForText(job, "TH-200 - Smart Thermostat");
		AppRun.clickRow(job, "TH-200 - Smart Thermostat");
		Activity line = AppRun.settle(job);
		assertFalse(line.findViewById(R.id.et_job_ps_quantity_top).isEnabled());
	}

	@Test
	public void changesLineQuantity() throws Exception {
		Activity job = details();
		AppRun.clickRow(job, "AF-1625 - Air Filter 16x25");
		Activity line = AppRun.settle(job);
		assertEquals("2", ((EditText) line.findViewById(R.id.et_job_ps_quantity_top)).getText().toString());
		// Two presses of plus take the quantity from 2 to 4, so the line reads 4 × 18.50 = 74.00
		// and row 3002 must hold 4.
		line.findViewById(R.id.job_ps_quantity_plus).performClick();
		line.findViewById(R.id.job_ps_quantity_plus).performClick();
		job = save(line);
		AppRun.waitForText(job, "$74.00");
		AppRun.waitFor("the changed quantity at the backend",
				() -> AppRun.backend.row("JobLines", 3002).get("Qty").getAsDouble() == 4.0);
	}

	@Test
	public void emptyQuantityIsRefused() throws Exception {
		Activity job = details();
		AppRun.clickRow(job, "AF-1625 - Air Filter 16x25");
		Activity line = AppRun.settle(job);
		((EditText) line.findViewById(R.id.et_job_ps_quantity_top)).setText("");
		line.findViewById(R.id.bt_job_ps_submit).performClick();
		AppRun.settle(line);
		assertEquals("Enter the quantity", Jobs2Run.dialogMessage());
		assertFalse(line.isFinishing());
		// The refusal happens before anything is sent: row 3002 is still at its quantity of 2.
		assertEquals(2.0, AppRun.backend.row("JobLines", 3002).get("Qty").getAsDouble(), 0);
	}

	/** Long-presses the line with the given text in the Details list. */
	private static void longPress(Activity job, String text) {
		ListView lv = job.findViewById(R.id.lv_job_detail);
		int pos = -1;
		// Every adapter row is scanned without stopping, so the last row containing the text wins;
		// with no match pos stays -1.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (AppRun.texts(lv.getAdapter().getView(i, null, lv)).contains(text))
				pos = i;
		// The long-click listener is called directly, with a null view and the position also used
		// as the id.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, pos);
	}

	@Test
	public void emptyPriceIsRefused() throws Exception {
		Activity job = details();
		AppRun.clickRow(job, "AF-1625 - Air Filter 16x25");
		Activity line = AppRun.settle(job);
		((EditText) line.findViewById(R.id.et_job_ps_price)).setText("");
		line.findViewById(R.id.bt_job_ps_submit).performClick();
		AppRun.settle(line);
		assertEquals("Enter the price", Jobs2Run.dialogMessage());
		assertFalse(line.isFinishing());
	}

	@Test
	public void removalIsOfferedOnlyWhenAllowed() throws Exception {
		// the SB360 company doesn't allow removing products
		Activity job = AppRun.tab(AppRun.openJob(AppRun.sb360(), "WO-2001"), "Details");
		AppRun.waitForText(job, "PF-2020 - Pleated Filter 20x20");
		longPress(job, "PF-2020 - Pleated Filter 20x20");
		// With removal not allowed, the line's menu holds a single "Edit" entry and no "Delete".
		ListAdapter entries = ((AlertDialog) AppRun.dialog()).getListView().getAdapter();
		assertEquals(1, entries.getCount());
		assertEquals("Edit", String.valueOf(entries.getItem(0)));
	}

	@Test
	public void removesLineAfterConfirmation() throws Exception {
		Activity job = details();
		longPress(job, "AF-1625 - Air Filter 16x25");
		Jobs2Run.chooseInDialog("Delete");
		assertEquals("Delete this line?", Jobs2Run.dialogMessage());
		// Once confirmed, the filters' 37.00 leaves, so 126.00 − 37.00 = 89.00 remains, and row
		// 3002 must disappear from the backend.
		Jobs2Run.pressInDialog(DialogInterface.BUTTON_POSITIVE);
		AppRun.waitFor("the line to leave the list", () -> !AppRun.texts(job).contains("AF-1625 - Air Filter 16x25"));
		assertTrue(AppRun.texts(job).contains("$89.00"));
		AppRun.waitFor("the line to leave the backend", () -> AppRun.backend.row("JobLines", 3002) == null);
	}

	@Test
	public void addsItemFoundByBarcode() throws Exception {
		Activity job = details();
		FragmentJobDetail d = Jobs2Run.tabFragment(job);
		d.onContextItemSelected(new RoboMenuItem(FragmentJobDetail.ADD_SCAN));
		// Running the main looper lets the fragment's start of the list screen be recorded before
		// it is taken below.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// the list asks the scanner for a code as it opens; the scanner (camera) is not started here
		Activity list = AppRun.start(Shadows.shadowOf(job).getNextStartedActivity());
		ShadowActivity shadow = Shadows.shadowOf(list);
		ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
		assertEquals(BarcodeScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
		// The scanner's start is also taken off the list's plain started-activity queue.
		shadow.getNextStartedActivity();
		// the scanner covers the list, then hands the code back and the list comes to the front again
		ActivityController<? extends Activity> c = AppRun.started.get(AppRun.started.size() - 1);
		c.pause().stop();
		// The barcode comes back under the scanner's extra key while the list is stopped, and the
		// list is then restarted and resumed, the order a real return from the scanner follows.
		shadow.receiveResult(scan.intent, Activity.RESULT_OK,
				new Intent().putExtra("com.bradetia.sb.ui.activity.BarcodeScannerActivity.BARCODE_EXTRA", "SV-LAB"));
		c.restart().start().resume();
		// "SV-LAB" matches a single item, so the list finishes itself and opens that item's line
		// screen, which forward() then takes.
		AppRun.waitFor("the single match to open", list::isFinishing);
		Activity line = Jobs2Run.forward(list);
		assertTrue(AppRun.texts(line).toString(), AppRun.texts(line).contains("SV-LAB - Labor (hour)"));
		job = save(line);
		AppRun.waitForText(job, "SV-LAB - Labor (hour)");
		AppRun.waitFor("the scanned line at the backend", () -> {
			for (JsonObject r : AppRun.backendRows("JobLines", "JobId", 1001))
				if (r.get("PartId").getAsLong() == 503)
					return true;
			return false;
		});
	}

	@Test
	public void appliesPriceLevel() throws Exception {
		Activity job = details();
		Button level = job.findViewById(R.id.bt_job_d_price_level);
		AppRun.waitFor("the price level button", () -> level.getVisibility() == View.VISIBLE);
		level.performClick();
		Jobs2Run.chooseInDialog("Preferred");
		AppRun.waitFor("the level on the button", () -> level.getText().toString().equals("Price Level: Preferred"));
		// Preferred prices services at 0.9 and products at 0.95 of their list price
		AppRun.waitForText(job, "$80.10");
		AppRun.waitForText(job, "$17.58");
		AppRun.waitFor("the level and the new prices at the backend",
				() -> AppRun.backend.row("Jobs", 1001).get("PriceLevelId").getAsLong() == 2
						&& AppRun.backend.row("JobLines", 3001).get("Price").getAsDouble() == 80.1);
	}
}
