/*
 * Robolectric tests of a job's Assets tab. They cover listing assets, opening and editing one
 * (serial number and custom fields), its knowledge base, creating one at the job's location, the
 * required-model check, filtering the list, searching and moving an asset to the job's location,
 * and adding bundles to an asset's service schedule, including per-line tax. Tests move between
 * screens with Jobs2Run.forward and Jobs2Run.back, then wait for both screen text and backend
 * rows. Some tests build on assets(), which opens WO-1002 after a Jobs2Run login; others open
 * WO-2002 through AppRun.sb360() or start the backend themselves.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.android.internal.view.menu.MenuItemImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The job's Assets tab (the location's equipment: open, edit, create). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobAssetsTest {

	/**
	 * Waits for the seeded serial so later row clicks find a filled list.
	 */
	private static Activity assets() throws Exception {
		Activity job = AppRun.openJob(Jobs2Run.login(), "WO-1002");
		job = AppRun.tab(job, "Assets");
		AppRun.waitForText(job, "SN-901-A");
		return job;
	}

	/**
	 * Focuses the field before setting its text, as a tap followed by typing would.
	 */
	private static void type(Activity a, int id, String text) {
		EditText e = a.findViewById(id);
		e.requestFocus();
		e.setText(text);
	}

	@Test
	public void editsLocationAsset() throws Exception {
		Activity job = assets();
		assertTrue(AppRun.texts(job).contains("CoolAir RTU-5000"));
		AppRun.clickRow(job, "SN-901-A");
		Activity item = Jobs2Run.forward(job);
		assertEquals("SN-901-A", ((EditText) item.findViewById(R.id.equipment_item_general_serial_edit)).getText().toString());
		type(item, R.id.equipment_item_general_serial_edit, "SN-901-C");
		item.findViewById(R.id.equipment_item_general_action_save).performClick();
		// Saving must close the asset screen before the list is checked. The backend row 901 must
		// then carry the new serial.
		AppRun.waitFor("the asset screen to close", item::isFinishing);
		job = Jobs2Run.back();
		AppRun.waitForText(job, "SN-901-C");
		AppRun.waitFor("the new serial at the backend",
				() -> AppRun.backend.row("EquipmentItems", 901).get("SerialNumber").getAsString().equals("SN-901-C"));
	}

	/** A custom field edited on the asset reaches the backend, and the next refresh downloads the asset's fields with it. */
	@Test
	public void editedCustomFieldComesBackWithTheNextRefresh() throws Exception {
		Activity job = assets();
		AppRun.clickRow(job, "SN-901-A");
		Activity item = AppRun.tab(Jobs2Run.forward(job), "Fields");
		// Tapping the field's current value, 20x25, opens an edit dialog whose text box gets the
		// new value.
		AppRun.withText(item.getWindow().getDecorView(), "20x25").performClick();
		Jobs2Run.dialogEdit().setText("16x20");
		Jobs2Run.pressInDialog(DialogInterface.BUTTON_POSITIVE);
		// The edited value must be sent as Extra1 of the UpdateCustomFields call.
		assertEquals("16x20", Jobs1Run.awaitCall("UpdateCustomFields").get("Extra1").getAsString());
		// back to the dashboard (asset, job, job list) and refresh
		item.finish();
		// Each back returns the activity below the one just finished: job, then job list, then the
		// dashboard.
		Jobs2Run.back().finish();
		Jobs2Run.back().finish();
		Jobs2Run.back().findViewById(R.id.bt_dash_refresh).performClick();
		// Reads the asset's first custom field from the device database, so the check passes only
		// after the refresh stored the value.
		AppRun.waitFor("the new value downloaded", () -> "16x20".equals(
				((CustomField) AppGlobal.getInstance().GC.getDBHelper().findEquipmentItem(901).customFields.get(0)).getValue()));
	}

	@Test
	public void assetShowsItsKnowledgeBase() throws Exception {
		Activity job = assets();
		AppRun.clickRow(job, "SN-901-A");
		Activity item = AppRun.tab(Jobs2Run.forward(job), "Knowledge Base");
		AppRun.waitForText(item, "Rooftop unit manual");
	}

	@Test
	public void createsAssetAtJobLocation() throws Exception {
		Activity job = assets();
		job.findViewById(R.id.btn_add_new_eq).performClick();
		Activity item = Jobs2Run.forward(job);
		type(item, R.id.equipment_item_general_manufacturer_edit, "FreezeCo");
		type(item, R.id.equipment_item_general_model_edit, "WI-200");
		type(item, R.id.equipment_item_general_serial_edit, "SN-777");
		item.findViewById(R.id.equipment_item_general_action_save).performClick();
		AppRun.waitFor("the asset screen to close", item::isFinishing);
		job = Jobs2Run.back();
		AppRun.waitForText(job, "SN-777");
		// Scans the assets at location 302 for SN-777. It passes only if that asset has
		// manufacturer FreezeCo and customer 202, and returns false until then.
		AppRun.waitFor("the new asset at the backend", () -> {
			for (JsonObject r : AppRun.backendRows("EquipmentItems", "LocationID", 302))
				if (r.get("SerialNumber").getAsString().equals("SN-777"))
					return r.get("Manufac").getAsString().equals("FreezeCo") && r.get("CustomerID").getAsLong() == 202;
			return false;
		});
	}

	@Test
	public void modelIsRequiredWhenTheCompanyAsksForIt() throws Exception {
		Activity job = assets();
		job.findViewById(R.id.btn_add_new_eq).performClick();
		Activity item = Jobs2Run.forward(job);
		type(item, R.id.equipment_item_general_serial_edit, "SN-778");
		item.findViewById(R.id.equipment_item_general_action_save).performClick();
		// With only a serial entered, the save must be refused with a dialog and the screen must
		// stay open.
		AppRun.settle(item);
		assertEquals("Asset model is required", Jobs2Run.dialogMessage());
		assertFalse(item.isFinishing());
		// Location 302 must still have exactly one asset, so nothing was created.
		assertEquals(1, AppRun.backendRows("EquipmentItems", "LocationID", 302).size());
	}

	@Test
	public void filtersTheList() throws Exception {
		Activity job = assets();
		((EditText) job.findViewById(R.id.job_equipemnt_fragment_search_edit)).setText("zzz");
		// "zzz" matches nothing and empties the list.
		AppRun.waitFor("the list to empty", () -> !AppRun.texts(job).contains("SN-901-A"));
		((EditText) job.findViewById(R.id.job_equipemnt_fragment_search_edit)).setText("rtu");
		// "rtu" must bring back SN-901-A even though the serial lacks those letters. It matches
		// the model "CoolAir RTU-5000" regardless of case.
		AppRun.waitForText(job, "SN-901-A");
		assertTrue(job.findViewById(R.id.lv_eq_list).getVisibility() == View.VISIBLE);
	}

	@Test
	public void searchesAssetAndMovesItToJobLocation() throws Exception {
		// assets are searched (rather than only created) with the SB360 backend
		Activity job = AppRun.tab(AppRun.openJob(AppRun.sb360(), "WO-2002"), "Assets");
		AppRun.waitForText(job, "SN-2901-A");
		FragmentEquipmentItemsList list = Jobs2Run.tabFragment(job);
		// Calls the list presenter's search action directly.
		list.presenter.onSearchItem();
		Activity search = Jobs2Run.forward(job);
		assertTrue(search.getClass().getName(), search instanceof com.bradetia.ServiceBridge.equipment.ScreenEquipmentItemSearch);
		((EditText) search.findViewById(R.id.equipment_search_fragment_search_edit)).setText("SN-2902");
		AppRun.waitForText(search, "SN-2902-B");
		Jobs2Run.clickableWithText(search.getWindow().getDecorView(), "SN-2902-B").performClick();
		AppRun.waitFor("the search to close", search::isFinishing);
		job = Jobs2Run.back();
		AppRun.waitForText(job, "SN-2902-B");
		// The chosen asset 2902 must be moved to location 2302 and customer 2202 at the backend.
		AppRun.waitFor("the asset at the job's location at the backend",
				() -> AppRun.backend.row("EquipmentItems", 2902).get("LocationID").getAsLong() == 2302
						&& AppRun.backend.row("EquipmentItems", 2902).get("CustomerID").getAsLong() == 2202);
	}

	/** A second bundle added to the asset's schedule opens with its own description, not the one shown for the bundle before. */
	@Test
	public void secondBundleOpensWithItsOwnDescription() throws Exception {
		Activity job = AppRun.tab(AppRun.openJob(AppRun.sb360(), "WO-2002"), "Assets");
		AppRun.clickRow(job, "SN-2901-A");
		Activity item = AppRun.tab(Jobs2Run.forward(job), "Details");
		addBundle(item, "K-2701", "K-2701  PM Kit");
		AppRun.waitForText(item, "Maintenance visit with filters");
		// Going back from the first bundle before adding the second is the path on which the
		// second must show its own description.
		item.onBackPressed();
		AppRun.settle(item);
		addBundle(item, "K-2702", "K-2702  Blower Replacement");
		AppRun.settle(item);
		assertEquals("Blower motor with two hours of labor",
				((EditText) item.findViewById(R.id.kit_instance_description_edit)).getText().toString());
	}

	/**
	 * Adds a bundle line. It opens the add-line choice, picks Bundle, types the number into the
	 * search, waits for the result row (number, two spaces, name) and clicks it.
	 */
	private static void addBundle(Activity item, String number, String row) throws Exception {
		item.findViewById(R.id.equipment_item_service_schedule_details_fragment_add_line_button).performClick();
		Jobs2Run.chooseInDialog("Bundle");
		type(item, R.id.line_item_search_fragment_search_edit, number);
		AppRun.waitForText(item, row);
		Jobs2Run.clickableWithText(item.getWindow().getDecorView(), row).performClick();
	}

	/** Under global tax with prices grossed up, a bundle line given a tax code is priced with that code's rate. */
	@Test
	public void bundleLineIsPricedWithItsChosenTax() throws Exception {
		// Global tax is switched on, the asset's schedule gets TaxCalculation 1, and product 2601
		// loses its tax code and rate. The price then depends only on the tax code chosen per
		// line.
		AppRun.startBackend(2, 2101, 2001);
		JsonObject setting = new JsonObject();
		setting.addProperty("key", "ShouldGlobalTaxCalculationBeUsed");
		setting.addProperty("value", "true");
		AppRun.backend.put("DeviceSettings", setting);
		JsonObject asset = AppRun.backend.row("EquipmentItems", 2901);
		asset.getAsJsonObject("Schedule").addProperty("TaxCalculation", 1);
		AppRun.backend.put("EquipmentItems", asset);
		JsonObject filter = AppRun.backend.row("Products", 2601);
		filter.addProperty("TaxCodeId", 0);
		filter.addProperty("TaxRate", 0);
		AppRun.backend.put("Products", filter);
		// Logs in only after the backend rows are changed, so the device downloads the changed
		// values.
		Activity job = AppRun.tab(AppRun.openJob(AppRun.login(AppRun.launch(), AppRun.PIN), "WO-2002"), "Assets");
		AppRun.clickRow(job, "SN-2901-A");
		Activity item = AppRun.tab(Jobs2Run.forward(job), "Details");
		addBundle(item, "K-2701", "K-2701  PM Kit");
		AppRun.waitForText(item, "SV-PM - Preventive Maintenance");
		// Each of the two lines opens a popup menu of tax codes, and the item whose title starts
		// with "CO 2.9%" is invoked.
		for (String line : new String[]{"PF-2020 - Pleated Filter 20x20", "SV-PM - Preventive Maintenance"}) {
			Jobs2Run.clickableWithText(item.getWindow().getDecorView(), line).performClick();
			Menu taxes = ShadowPopupMenu.getLatestPopupMenu().getMenu();
			for (int i = 0; i < taxes.size(); i++)
				if (taxes.getItem(i).getTitle().toString().startsWith("CO 2.9%"))
					((MenuItemImpl) taxes.getItem(i)).invoke();
		}
		item.findViewById(R.id.kit_instance_fragment_submit_button).performClick();
		// Waits until the schedule holds three parts before checking prices.
		AppRun.waitFor("the bundle's lines at the backend",
				() -> AppRun.backend.row("EquipmentItems", 2901).getAsJsonObject("Schedule").getAsJsonArray("Parts").size() == 3);
		for (JsonElement l : AppRun.backend.row("EquipmentItems", 2901).getAsJsonObject("Schedule").getAsJsonArray("Parts")) {
			long link = l.getAsJsonObject().get("KitPartId").getAsLong();
			// Only lines with a KitPartId are checked. The expected prices fit a 2.9% gross-up:
			// 20.00 × 1.029 = 20.58 for kit part 27011 and 110.00 × 1.029 = 113.19 for the other.
			if (link != 0)
				assertEquals(link == 27011 ? 20.58 : 113.19, l.getAsJsonObject().get("Price").getAsDouble(), 0.001);
		}
	}
}
