package com.bradetia.sb.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonObject;

import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.ServiceBridge.client.screens.FragmentScreenJobView;
import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.location.LocationAttachmentsActivity;
import com.bradetia.ServiceBridge.location.LocationCustomFieldsActivity;
import com.bradetia.ServiceBridge.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CustomersActivityTest {

	/** Job 40: dashboard "Customers", search by name, pick the customer, see its locations, open one. */
	@Test
	public void findCustomerAndBrowseLocations() throws Exception {
		Activity dashboard = CustomersRun.dashboard();
		final Activity customers = CustomersRun.openFromDashboard(dashboard, "Customers");
		assertTrue(customers instanceof CustomersActivity);
		CustomersRun.waitForText(customers, "Customer Search");

		CustomersRun.type(customers.getWindow().getDecorView(), R.id.search_fragment_search_edit, "Cart");
		final ListView results = (ListView) customers.findViewById(R.id.search_fragment_result_list);
		CustomersRun.waitFor(customers, () -> CustomersRun.shows(results, "John Carter"));
		assertTrue(CustomersRun.shows(results, "Home: 12 Oak Street, Springfield, CA, 90210"));
		CustomersRun.clickRow(results, "John Carter");
		CustomersRun.waitFor(customers, () -> customers.findViewById(R.id.customer_location_list_fragment_list) != null);
		CustomersRun.waitForText(customers, "Select Address");
		ListView locations = (ListView) customers.findViewById(R.id.customer_location_list_fragment_list);
		CustomersRun.clickRow(locations, "Home");
		CustomersRun.waitFor(customers, () -> customers.findViewById(R.id.customer_fragment_customer_name) != null);
		assertEquals("John Carter", ((TextView) customers.findViewById(R.id.customer_fragment_customer_name)).getText().toString());
		CustomersRun.waitForText(customers, "Home");
	}

	/** Job 42 (ServiceCEO forms): "+" on the search opens customer, location and contact forms; an empty form is refused, a filled one reaches the stand-in. */
	@Test
	public void createCustomerLocationAndContact() throws Exception {
		Activity dashboard = CustomersRun.dashboard();
		final Activity customers = CustomersRun.openFromDashboard(dashboard, "Customers");
		CustomersRun.action(customers, 0);
		CustomersRun.waitFor(customers, () -> customers.findViewById(R.id.contact_edit_fragment_name_edit) != null);
		CustomersRun.waitForText(customers, "New Customer");

		CustomersRun.action(customers, 1);
		assertEquals("Please enter first name", CustomersRun.dialogMessage());
		CustomersRun.dismissDialog();

		((Spinner) customers.findViewById(R.id.customer_edit_fragment_type_spinner)).setSelection(1);
		View root = customers.getWindow().getDecorView();
		CustomersRun.type(root, R.id.customer_edit_ceo_fragment_company_name_edit, "Lakeside Bakery");
		CustomersRun.type(root, R.id.customer_location_edit_fragment_address1_edit, "5 Pier Road");
		CustomersRun.type(root, R.id.customer_location_edit_fragment_city_edit, "Springfield");
		CustomersRun.type(root, R.id.contact_edit_fragment_name_edit, "Dana Lee");
		CustomersRun.type(root, R.id.contact_edit_fragment_email_edit, "dana@example.com");
		CustomersRun.action(customers, 1);
		assertNull(CustomersRun.dialogMessage());
		CustomersRun.waitFor(customers, () -> CustomersRun.viewWithText(customers.getWindow().getDecorView(), "Lakeside Bakery") != null
				&& customers.findViewById(R.id.customer_fragment_customer_name) != null);

		CustomersRun.waitFor(customers, () -> CustomersRun.backendRow("Customers", "CompanyName", "Lakeside Bakery") != null);
		JsonObject customer = CustomersRun.backendRow("Customers", "CompanyName", "Lakeside Bakery");
		JsonObject location = CustomersRun.backendRow("Locations", "Address1", "5 Pier Road");
		assertEquals(customer.get("CustomerID").getAsLong(), location.get("CustomerID").getAsLong());
		assertEquals("Primary", location.get("LocationName").getAsString());
		assertEquals(location.get("LocationID").getAsLong(), CustomersRun.backendRow("Contacts", "Email", "dana@example.com").get("LocationID").getAsLong());

		// A second contact is added to the new location from its General tab.
		customers.findViewById(R.id.customer_general_fragment_add_contact_button).performClick();
		CustomersRun.waitFor(customers, () -> customers.findViewById(R.id.contact_edit_fragment_name_edit) != null);
		CustomersRun.type(customers.getWindow().getDecorView(), R.id.contact_edit_fragment_name_edit, "Sam Lee");
		CustomersRun.action(customers, 1);
		assertEquals("Please enter a valid email address or one of the phone numbers", CustomersRun.dialogMessage());
		CustomersRun.dismissDialog();
		CustomersRun.type(customers.getWindow().getDecorView(), R.id.contact_edit_fragment_phone1_edit, "555-7788");
		CustomersRun.action(customers, 1);
		CustomersRun.waitFor(customers, () -> CustomersRun.backendRow("Contacts", "ContactName", "Sam Lee") != null);
		assertEquals(location.get("LocationID").getAsLong(), CustomersRun.backendRow("Contacts", "ContactName", "Sam Lee").get("LocationID").getAsLong());
		CustomersRun.waitForText(customers, "Sam Lee");
	}

	/** Job 42 (SB360 forms): edit a customer from the search, then the location and the contact from its General tab. */
	@Test
	public void editCustomerLocationAndContactOnSB360() throws Exception {
		Activity dashboard = CustomersRun.dashboard("AllowCustomersGroup", "true", "BackendType", "3");
		final Activity customers = CustomersRun.openFromDashboard(dashboard, "Customers");
		View root = customers.getWindow().getDecorView();
		CustomersRun.type(root, R.id.search_fragment_search_edit, "Cart");
		final ListView results = (ListView) customers.findViewById(R.id.search_fragment_result_list);
		CustomersRun.waitFor(customers, () -> results.getCount() > 0 && results.getChildCount() > 0);
		results.getChildAt(0).findViewById(R.id.editable_search_item_edit_button).performClick();
		CustomersRun.waitFor(customers, () -> customers.findViewById(R.id.customer_edit_360_fragment_display_name_edit) != null);

		CustomersRun.type(root, R.id.customer_edit_360_fragment_display_name_edit, " ");
		CustomersRun.action(customers, 1);
		assertEquals("Please enter display name", CustomersRun.dialogMessage());
		CustomersRun.dismissDialog();
		CustomersRun.type(root, R.id.customer_edit_360_fragment_display_name_edit, "Johnny");
		CustomersRun.action(customers, 1);
		CustomersRun.waitFor(customers, () -> "Johnny".equals(AppRun.backend.row("Customers", 201).get("FirstName").getAsString()));

		CustomersRun.waitFor(customers, () -> customers.findViewById(R.id.search_fragment_result_list) != null);
		CustomersRun.type(customers.getWindow().getDecorView(), R.id.search_fragment_search_edit, "Carter");
		final ListView again = (ListView) customers.findViewById(R.id.search_fragment_result_list);
		CustomersRun.waitFor(customers, () -> again.getChildCount() > 0 && CustomersRun.texts(again).contains("Johnny Carter"));
		CustomersRun.clickRow(again, "Johnny Carter");
		CustomersRun.waitFor(customers, () -> customers.findViewById(R.id.customer_location_list_fragment_list) != null);
		CustomersRun.clickRow((ListView) customers.findViewById(R.id.customer_location_list_fragment_list), "Home");
		CustomersRun.waitFor(customers, () -> customers.findViewById(R.id.contact_fragment_edit_button) != null);

		customers.findViewById(R.id.customer_location_fragment_edit_button).performClick();
		CustomersRun.waitFor(customers, () -> customers.findViewById(R.id.customer_location_edit_fragment_address_name_edit) != null);
		CustomersRun.type(customers.getWindow().getDecorView(), R.id.customer_location_edit_fragment_address_name_edit, "");
		CustomersRun.action(customers, 1);
		assertEquals("Please enter address name", CustomersRun.dialogMessage());
		CustomersRun.dismissDialog();
		CustomersRun.type(customers.getWindow().getDecorView(), R.id.customer_location_edit_fragment_address_name_edit, "Main House");
		CustomersRun.action(customers, 1);
		CustomersRun.waitFor(customers, () -> "Main House".equals(AppRun.backend.row("Locations", 301).get("LocationName").getAsString()));

		CustomersRun.waitFor(customers, () -> customers.findViewById(R.id.contact_fragment_edit_button) != null);
		customers.findViewById(R.id.contact_fragment_edit_button).performClick();
		CustomersRun.waitFor(customers, () -> customers.findViewById(R.id.contact_edit_fragment_first_name_edit) != null);
		assertEquals(View.VISIBLE, customers.findViewById(R.id.contact_edit_fragment_phone3_layout).getVisibility());
		CustomersRun.type(customers.getWindow().getDecorView(), R.id.contact_edit_fragment_email_edit, "jc@example.com");
		CustomersRun.action(customers, 1);
		CustomersRun.waitFor(customers, () -> "jc@example.com".equals(AppRun.backend.row("Contacts", 401).get("Email").getAsString()));
		CustomersRun.waitFor(customers, () -> CustomersRun.viewWithText(customers.getWindow().getDecorView(), "jc@example.com") != null);
	}

	/** Job 41: a location's General (customer, location, contacts), Jobs, Estimates, History, Assets and Docs tabs. */
	@Test
	public void locationTabs() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity dashboard = CustomersRun.dashboard();
		final Activity customers = CustomersRun.openLocation(dashboard, "Bright", "Brightside Cafe", "Cafe Downtown");
		CustomersRun.waitForText(customers, "Dana Brooks");
		CustomersRun.waitForText(customers, "dana@brightside.example.com");
		CustomersRun.waitForTextPart(customers, "400 Main Street");
		customers.findViewById(R.id.customer_location_fragment_map_button).performClick();
		Intent map = CustomersRun.nextStarted(customers);
		assertTrue(map.getDataString(), map.getDataString().startsWith("geo:") && map.getDataString().contains("400"));

		CustomersRun.tab(customers, "Jobs");
		CustomersRun.waitForTextPart(customers, "1002");
		CustomersRun.tab(customers, "Estimates");
		CustomersRun.waitFor(customers, () -> customers.findViewById(R.id.job_list_item_number_text) == null);
		CustomersRun.tab(customers, "History");
		CustomersRun.waitForTextPart(customers, "1005");
		CustomersRun.tab(customers, "Assets");
		CustomersRun.waitForText(customers, "SN-901-A");
		CustomersRun.tab(customers, "Docs");
		CustomersRun.waitForTextPart(customers, "WO-1005");
		CustomersRun.clickRow((ListView) CustomersRun.all(customers.getWindow().getDecorView()).stream()
				.filter(v -> v instanceof ListView && CustomersRun.shows(v, "WO-1005")).findFirst().get(), "WO-1005");
		final Intent[] document = new Intent[1];
		CustomersRun.waitFor(customers, () -> (document[0] = CustomersRun.nextStarted(customers)) != null);
		assertEquals(Intent.ACTION_VIEW, document[0].getAction());
		assertTrue(document[0].getDataString(), document[0].getDataString().contains("Work%20Order%20WO-1005"));
	}

	/** Job 43: customer and location notes are edited on the General tab's notes screens and reach the stand-in. */
	@Test
	public void customerAndLocationNotes() throws Exception {
		Activity dashboard = CustomersRun.dashboard();
		final Activity customers = CustomersRun.openLocation(dashboard, "Cart", "John Carter", "Home");

		customers.findViewById(R.id.customer_fragment_notes_button).performClick();
		editNote(customers, "Dog in the yard");
		CustomersRun.waitFor(customers, () -> "Dog in the yard".equals(AppRun.backend.row("Customers", 201).get("MainNotes").getAsString()));

		CustomersRun.back(customers);
		CustomersRun.waitFor(customers, () -> customers.findViewById(R.id.customer_location_fragment_notes_button) != null);
		customers.findViewById(R.id.customer_location_fragment_notes_button).performClick();
		editNote(customers, "Ring the side bell");
		CustomersRun.waitFor(customers, () -> "Ring the side bell".equals(AppRun.backend.row("Locations", 301).get("Notes").getAsString()));
	}

	/** Taps the shown note, types the text and presses the accept action. */
	private static void editNote(final Activity a, String text) throws Exception {
		CustomersRun.waitFor(a, () -> a.findViewById(R.id.notes_fragment_note_text_read_only) != null
				&& a.findViewById(R.id.notes_fragment_note_text_read_only).isShown());
		CustomersRun.tap(a.findViewById(R.id.notes_fragment_note_text_read_only));
		assertTrue(a.findViewById(R.id.notes_fragment_note_text).isShown());
		CustomersRun.type(a.getWindow().getDecorView(), R.id.notes_fragment_note_text, text);
		CustomersRun.lastAction(a);
		CustomersRun.waitForText(a, text + "\n");
	}

	/** Job 44 (SB360): customer and location custom fields are edited from the General tab and reach the stand-in. */
	@Test
	public void customerAndLocationCustomFields() throws Exception {
		Activity dashboard = CustomersRun.dashboard("AllowCustomersGroup", "true", "BackendType", "3", "AllowLocationCustomFields", "1");
		final Activity customers = CustomersRun.openLocation(dashboard, "Bright", "Brightside Cafe", "Cafe Downtown");

		customers.findViewById(R.id.customer_fragment_custom_fields_button).performClick();
		CustomersRun.waitForText(customers, "Preferred contact time");
		CustomersRun.waitForText(customers, "Afternoons");
		CustomersRun.viewWithText(customers.getWindow().getDecorView(), "Afternoons").performClick();
		CustomersRun.answerEditTextDialog("Evenings");
		CustomersRun.waitForText(customers, "Evenings");
		CustomersRun.waitFor(customers, () -> "Evenings".equals(AppRun.backend.row("Customers", 202).get("Extra1").getAsString()));

		CustomersRun.back(customers);
		CustomersRun.waitFor(customers, () -> customers.findViewById(R.id.customer_location_fragment_custom_fields_button) != null);
		customers.findViewById(R.id.customer_location_fragment_custom_fields_button).performClick();
		CustomersRun.waitForText(customers, "Parking");
		CustomersRun.waitForText(customers, "Rear lot");
		CustomersRun.viewWithText(customers.getWindow().getDecorView(), "Rear lot").performClick();
		CustomersRun.answerEditTextDialog("Street");
		CustomersRun.waitForText(customers, "Street");
		CustomersRun.waitFor(customers, () -> {
			for (JsonObject v : AppRun.backend.rows("CustomFieldValues")) {
				if (v.get("EntityId").getAsLong() == 302 && "801".equals(v.get("CustomFieldId").getAsString())) {
					return "Street".equals(v.get("Value").getAsString());
				}
			}
			return false;
		});

		// A job's General tab opens the location's custom fields too (state 1401).
		AppGlobal.getInstance().GC.putSelectedJobId(1002);
		AppGlobal.getInstance().GC.showState(1401);
		Activity jobLocationFields = AppRun.settle(customers);
		assertTrue(jobLocationFields instanceof LocationCustomFieldsActivity);
		CustomersRun.waitForText(jobLocationFields, "Parking");
		CustomersRun.waitForText(jobLocationFields, "Street");
	}

	/** Job 45 (SB360): the customer's and the location's attachments list their knowledge base items and open them. */
	@Test
	public void customerAndLocationAttachments() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CustomersRun.backend("AllowCustomersGroup", "true", "BackendType", "3");
		AppRun.backend.put("KBItems", kbItem(11, "Service agreement", "C", 202, 3, "www.example.com/agreement"));
		AppRun.backend.put("KBItems", kbItem(12, "Site plan", "L", 302, 2, "{{HOST}}/docs/kb-12.pdf"));
		Activity dashboard = CustomersRun.login();
		final Activity customers = CustomersRun.openLocation(dashboard, "Bright", "Brightside Cafe", "Cafe Downtown");

		CustomersRun.waitFor(customers, () -> customers.findViewById(R.id.customer_fragment_attachments_button).isShown());
		customers.findViewById(R.id.customer_fragment_attachments_button).performClick();
		CustomersRun.waitForText(customers, "Service agreement");
		((View) CustomersRun.viewWithText(customers.getWindow().getDecorView(), "Service agreement").getParent().getParent()).performClick();
		Intent link = CustomersRun.nextStarted(customers);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.example.com/agreement", link.getDataString());

		CustomersRun.back(customers);
		CustomersRun.waitFor(customers, () -> customers.findViewById(R.id.customer_location_fragment_knowledge_base_button) != null
				&& customers.findViewById(R.id.customer_location_fragment_knowledge_base_button).isShown());
		customers.findViewById(R.id.customer_location_fragment_knowledge_base_button).performClick();
		CustomersRun.waitForText(customers, "Site plan");
		((View) CustomersRun.viewWithText(customers.getWindow().getDecorView(), "Site plan").getParent().getParent()).performClick();
		final Intent[] file = new Intent[1];
		CustomersRun.waitFor(customers, () -> (file[0] = CustomersRun.nextStarted(customers)) != null);
		assertEquals(Intent.ACTION_VIEW, file[0].getAction());
		assertTrue(file[0].getDataString().endsWith("kb-12.pdf"));

		// A job's General tab opens the same lists for the job's customer and location (states 1400 and 1402).
		AppGlobal.getInstance().GC.putSelectedJobId(1002);
		AppGlobal.getInstance().GC.showState(1400);
		Activity customerAttachments = AppRun.settle(customers);
		assertTrue(customerAttachments instanceof CustomerAttachmentsActivity);
		CustomersRun.waitForText(customerAttachments, "Service agreement");
		AppGlobal.getInstance().GC.showState(1402);
		Activity locationAttachments = AppRun.settle(customerAttachments);
		assertTrue(locationAttachments instanceof LocationAttachmentsActivity);
		CustomersRun.waitForText(locationAttachments, "Site plan");
	}

	private static JsonObject kbItem(long id, String name, String itemType, long itemId, int type, String link) {
		JsonObject o = new JsonObject();
		o.addProperty("Id", id);
		o.addProperty("Name", name);
		o.addProperty("Description", name);
		o.addProperty("ItemId", itemId);
		o.addProperty("ItemType", itemType);
		o.addProperty("Type", type);
		o.addProperty("Link", link.replace("{{HOST}}", AppRun.backend.url().replaceAll("/sapi/?$", "")));
		o.addProperty("Reminder", false);
		o.addProperty("Display", true);
		return o;
	}

	/** Job 47: "+" on a location's Jobs tab opens a new job for that customer and location. */
	@Test
	public void startJobFromLocation() throws Exception {
		Activity dashboard = CustomersRun.dashboard();
		final Activity customers = CustomersRun.openLocation(dashboard, "Bright", "Brightside Cafe", "Cafe Downtown");
		CustomersRun.tab(customers, "Jobs");
		CustomersRun.waitForTextPart(customers, "1002");
		CustomersRun.action(customers, 0);
		final Activity[] shown = new Activity[1];
		CustomersRun.waitFor(customers, () -> (shown[0] = AppRun.settle(customers)) instanceof FragmentScreenJobView);
		Job job = AppGlobal.getInstance().GC.tempCreatedJob;
		assertEquals(302, job.getLocationId());
		assertEquals(202, job.getCustomerID());
		assertTrue(job.isRegular());
		CustomersRun.waitForTextPart(shown[0], "400 Main Street");
	}

	/** Job 46 (SB360): a location's asset is edited from the Assets tab, and a product is added to its service schedule. */
	@Test
	public void assetAndServiceSchedule() throws Exception {
		Activity dashboard = CustomersRun.dashboard("AllowCustomersGroup", "true", "BackendType", "3", "AllowEquipmentFrequencyManagement", "true");
		final Activity customers = CustomersRun.openLocation(dashboard, "Bright", "Brightside Cafe", "Cafe Downtown");
		CustomersRun.tab(customers, "Assets");
		CustomersRun.waitForText(customers, "SN-901-A");
		CustomersRun.tapRow((RecyclerView) customers.findViewById(R.id.equipment_list_fragment_list), "SN-901-A");
		CustomersRun.waitFor(customers, () -> customers.findViewById(R.id.equipment_item_general_serial_edit) != null);

		CustomersRun.waitFor(customers, () -> customers.findViewById(R.id.equipment_item_service_schedule_fragment_frequency_text) != null);
		CustomersRun.type(customers.getWindow().getDecorView(), R.id.equipment_item_service_schedule_fragment_frequency_text, "400");
		CustomersRun.lastAction(customers);
		assertEquals("The Frequency must be between 1 and 365", CustomersRun.dialogMessage());
		CustomersRun.dismissDialog();
		CustomersRun.type(customers.getWindow().getDecorView(), R.id.equipment_item_service_schedule_fragment_frequency_text, "6");
		CustomersRun.type(customers.getWindow().getDecorView(), R.id.equipment_item_general_serial_edit, "SN-901-Z");
		CustomersRun.lastAction(customers);
		CustomersRun.waitFor(customers, () -> "SN-901-Z".equals(AppRun.backend.row("EquipmentItems", 901).get("SerialNumber").getAsString()));

		CustomersRun.waitFor(customers, () -> customers.findViewById(R.id.equipment_item_general_serial_edit) != null);
		CustomersRun.tab(customers, "Details");
		CustomersRun.waitForTextPart(customers, "AC Maintenance");
		CustomersRun.action(customers, 0);
		CustomersRun.pickDialogItem("Product");
		CustomersRun.waitFor(customers, () -> customers.findViewById(R.id.line_item_search_fragment_search_edit) != null);
		CustomersRun.type(customers.getWindow().getDecorView(), R.id.line_item_search_fragment_search_edit, "Filter");
		CustomersRun.waitForTextPart(customers, "Air Filter");
		((View) CustomersRun.viewWithText(customers.getWindow().getDecorView(), CustomersRun.textContaining(customers, "Air Filter")).getParent()).performClick();
		CustomersRun.waitFor(customers, () -> customers.findViewById(R.id.line_item_quantity_edit) != null);
		CustomersRun.type(customers.getWindow().getDecorView(), R.id.line_item_quantity_edit, "2");
		CustomersRun.lastAction(customers);
		CustomersRun.waitFor(customers, () -> {
			JsonObject schedule = AppRun.backend.row("EquipmentItems", 901).getAsJsonObject("Schedule");
			return schedule.toString().contains("Air Filter");
		});
		CustomersRun.waitForTextPart(customers, "Air Filter");
	}

	/** Job 40 on a tablet: the search and then the location list stay in the master pane while a location's tabs show beside them. */
	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
	public void browseLocationsOnTablet() throws Exception {
		Activity dashboard = CustomersRun.dashboard();
		final Activity customers = CustomersRun.openLocation(dashboard, "Cart", "John Carter", "Home");
		assertTrue(customers.findViewById(R.id.master_detail_fragment_master_fragment_spot) != null);
		assertTrue(customers.findViewById(R.id.customer_location_list_fragment_list).isShown());
		assertTrue(customers.findViewById(R.id.customer_fragment_customer_name).isShown());
		CustomersRun.waitForText(customers, "Select Address");
		CustomersRun.waitForText(customers, "john.carter@example.com");
	}
}
