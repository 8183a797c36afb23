/*
 * Tests the customer screens under Robolectric: search, location lists and tabs, creating and
 * editing customers, locations and contacts, notes, custom fields, attachments and assets. Each
 * test logs in on its own, through CustomersRun for the default company or through the local
 * helper that starts the second company's backend. It then drives views by id or by shown text and
 * checks both the screen and the backend rows that saving should change. Steps poll with
 * AppRun.waitFor instead of reading views at once, and some tests jump to a job's screens by
 * setting the selected job id and calling showState on the controller.
 */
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The class has no fields, so every test builds its own backend, login and screens, and the tests
 * do not depend on their order.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomersActivityTest {

	/** Logs in as company 2's technician (SB360) and waits for the customer sync. */
	private static Activity sb360() throws Exception {
		// Starts the backend with these ids before logging in. The tests that use this helper then
		// read the second company's customers, locations and contacts, in the 2200 to 2900 id
		// range.
		AppRun.startBackend(2, 2101, 2001);
		return CustomersRun.login();
	}

	/** Job 40: dashboard "Customers", search by name, pick the customer, see its locations, open one. */
	@Test
	public void findCustomerAndBrowseLocations() throws Exception {
		Activity dashboard = CustomersRun.dashboard();
		final Activity customers = CustomersRun.openFromDashboard(dashboard, "Customers");
		assertTrue(customers instanceof CustomersActivity);
		AppRun.waitForText(customers, "Customer Search");

		// A partial name is typed so the search must match on part of a name, not the full text.
		CustomersRun.type(customers.getWindow().getDecorView(), R.id.search_fragment_search_edit, "Cart");
		final ListView results = (ListView) customers.findViewById(R.id.search_fragment_result_list);
		AppRun.waitFor(customers, () -> CustomersRun.shows(results, "John Carter"));
		// Each result row must show the location's name, a colon, then its address.
		assertTrue(CustomersRun.shows(results, "Home: 12 Oak Street, Springfield, CA, 90210"));
		AppRun.clickRow(results, "John Carter");
		// Picking a customer swaps the search for that customer's location list, which the test
		// waits for before picking a location.
		AppRun.waitFor(customers, () -> customers.findViewById(R.id.customer_location_list_fragment_list) != null);
		AppRun.waitForText(customers, "Select Address");
		ListView locations = (ListView) customers.findViewById(R.id.customer_location_list_fragment_list);
		AppRun.clickRow(locations, "Home");
		AppRun.waitFor(customers, () -> customers.findViewById(R.id.customer_fragment_customer_name) != null);
		assertEquals("John Carter", ((TextView) customers.findViewById(R.id.customer_fragment_customer_name)).getText().toString());
		AppRun.waitForText(customers, "Home");
	}

	/** Job 42 (ServiceCEO forms): "+" on the search opens customer, location and contact forms; an empty form is refused, a filled one reaches the stand-in. */
	@Test
	public void createCustomerLocationAndContact() throws Exception {
		Activity dashboard = CustomersRun.dashboard();
		final Activity customers = CustomersRun.openFromDashboard(dashboard, "Customers");
		// Action 0 on the search opens the combined new-customer form, and action 1 further on
		// submits it.
		CustomersRun.action(customers, 0);
		AppRun.waitFor(customers, () -> customers.findViewById(R.id.contact_edit_fragment_name_edit) != null);
		AppRun.waitForText(customers, "New Customer");

		CustomersRun.action(customers, 1);
		// Submitting the empty form stops at the first missing field, which is the first name.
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
		// No dialog after submit means the filled form passed validation.
		assertNull(CustomersRun.dialogMessage());
		AppRun.waitFor(customers, () -> AppRun.withText(customers.getWindow().getDecorView(), "Lakeside Bakery") != null
				&& customers.findViewById(R.id.customer_fragment_customer_name) != null);

		AppRun.waitFor(customers, () -> !AppRun.backendRows("Customers", "CompanyName", "Lakeside Bakery").isEmpty());
		JsonObject customer = AppRun.backendRows("Customers", "CompanyName", "Lakeside Bakery").get(0);
		JsonObject location = AppRun.backendRows("Locations", "Address1", "5 Pier Road").get(0);
		// The created rows are linked in a chain. The location holds the new customer's id, and
		// the contact holds the location's id.
		assertEquals(customer.get("CustomerID").getAsLong(), location.get("CustomerID").getAsLong());
		// The first location created with a new customer is named Primary in the backend.
		assertEquals("Primary", location.get("LocationName").getAsString());
		assertEquals(location.get("LocationID").getAsLong(), AppRun.backendRows("Contacts", "Email", "dana@example.com").get(0).get("LocationID").getAsLong());

		// A second contact is added to the new location from its General tab.
		customers.findViewById(R.id.customer_general_fragment_add_contact_button).performClick();
		AppRun.waitFor(customers, () -> customers.findViewById(R.id.contact_edit_fragment_name_edit) != null);
		CustomersRun.type(customers.getWindow().getDecorView(), R.id.contact_edit_fragment_name_edit, "Sam Lee");
		CustomersRun.action(customers, 1);
		// A contact with only a name is refused. It needs an email address or one of the phone
		// numbers.
		assertEquals("Please enter a valid email address or one of the phone numbers", CustomersRun.dialogMessage());
		CustomersRun.dismissDialog();
		CustomersRun.type(customers.getWindow().getDecorView(), R.id.contact_edit_fragment_phone1_edit, "555-7788");
		CustomersRun.action(customers, 1);
		AppRun.waitFor(customers, () -> !AppRun.backendRows("Contacts", "ContactName", "Sam Lee").isEmpty());
		assertEquals(location.get("LocationID").getAsLong(), AppRun.backendRows("Contacts", "ContactName", "Sam Lee").get(0).get("LocationID").getAsLong());
		AppRun.waitForText(customers, "Sam Lee");
	}

	/** Job 42 (ServiceCEO forms): a Residential customer is typed in by first and last name; the company name is hidden. */
	@Test
	public void createResidentialCustomer() throws Exception {
		Activity dashboard = CustomersRun.dashboard();
		final Activity customers = CustomersRun.openFromDashboard(dashboard, "Customers");
		CustomersRun.action(customers, 0);
		AppRun.waitFor(customers, () -> customers.findViewById(R.id.contact_edit_fragment_name_edit) != null);
		// isShown is used rather than the visibility flag, so a field inside a hidden parent also
		// counts as hidden.
		assertFalse(customers.findViewById(R.id.customer_edit_ceo_fragment_company_name_edit).isShown());
		assertTrue(customers.findViewById(R.id.customer_edit_ceo_fragment_first_name_edit).isShown());
		assertTrue(customers.findViewById(R.id.customer_edit_ceo_fragment_last_name_edit).isShown());

		View root = customers.getWindow().getDecorView();
		CustomersRun.type(root, R.id.customer_edit_ceo_fragment_first_name_edit, "Nora");
		CustomersRun.type(root, R.id.customer_edit_ceo_fragment_last_name_edit, "Quinn");
		CustomersRun.type(root, R.id.customer_location_edit_fragment_address1_edit, "9 Elm Lane");
		CustomersRun.type(root, R.id.customer_location_edit_fragment_city_edit, "Springfield");
		CustomersRun.type(root, R.id.contact_edit_fragment_name_edit, "Nora Quinn");
		CustomersRun.type(root, R.id.contact_edit_fragment_email_edit, "nora@example.com");
		CustomersRun.action(customers, 1);
		assertNull(CustomersRun.dialogMessage());
		AppRun.waitFor(customers, () -> !AppRun.backendRows("Customers", "LastName", "Quinn").isEmpty());
		assertEquals("Nora", AppRun.backendRows("Customers", "LastName", "Quinn").get(0).get("FirstName").getAsString());
	}

	/** Job 42 (SB360 forms): edit a customer from the search, then the location and the contact from its General tab. */
	@Test
	public void editCustomerLocationAndContactOnSB360() throws Exception {
		final Activity customers = CustomersRun.openFromDashboard(sb360(), "Customers");
		View root = customers.getWindow().getDecorView();
		CustomersRun.type(root, R.id.search_fragment_search_edit, "Walsh");
		final ListView results = (ListView) customers.findViewById(R.id.search_fragment_result_list);
		// Waits for both adapter rows and laid-out child views, since getChildAt below needs a
		// view to exist.
		AppRun.waitFor(customers, () -> results.getCount() > 0 && results.getChildCount() > 0);
		results.getChildAt(0).findViewById(R.id.editable_search_item_edit_button).performClick();
		AppRun.waitFor(customers, () -> customers.findViewById(R.id.customer_edit_360_fragment_display_name_edit) != null);

		// A single space is refused like an empty display name.
		CustomersRun.type(root, R.id.customer_edit_360_fragment_display_name_edit, " ");
		CustomersRun.action(customers, 1);
		assertEquals("Please enter display name", CustomersRun.dialogMessage());
		CustomersRun.dismissDialog();
		CustomersRun.type(root, R.id.customer_edit_360_fragment_display_name_edit, "Hank");
		CustomersRun.action(customers, 1);
		// The typed display name must end up in FirstName of backend customer 2201.
		AppRun.waitFor(customers, () -> "Hank".equals(AppRun.backend.row("Customers", 2201).get("FirstName").getAsString()));

		AppRun.waitFor(customers, () -> customers.findViewById(R.id.search_fragment_result_list) != null);
		CustomersRun.type(customers.getWindow().getDecorView(), R.id.search_fragment_search_edit, "Walsh");
		final ListView again = (ListView) customers.findViewById(R.id.search_fragment_result_list);
		// The search is typed again after saving, and the row must show the new name followed by
		// the last name.
		AppRun.waitFor(customers, () -> again.getChildCount() > 0 && AppRun.texts(again).contains("Hank Walsh"));
		AppRun.clickRow(again, "Hank Walsh");
		AppRun.waitFor(customers, () -> customers.findViewById(R.id.customer_location_list_fragment_list) != null);
		AppRun.clickRow((ListView) customers.findViewById(R.id.customer_location_list_fragment_list), "Home");
		AppRun.waitFor(customers, () -> customers.findViewById(R.id.contact_fragment_edit_button) != null
				&& customers.findViewById(R.id.customer_location_fragment_edit_button) != null);

		customers.findViewById(R.id.customer_location_fragment_edit_button).performClick();
		AppRun.waitFor(customers, () -> customers.findViewById(R.id.customer_location_edit_fragment_address_name_edit) != null);
		// An empty address name is refused before anything is sent.
		CustomersRun.type(customers.getWindow().getDecorView(), R.id.customer_location_edit_fragment_address_name_edit, "");
		CustomersRun.action(customers, 1);
		assertEquals("Please enter address name", CustomersRun.dialogMessage());
		CustomersRun.dismissDialog();
		CustomersRun.type(customers.getWindow().getDecorView(), R.id.customer_location_edit_fragment_address_name_edit, "Main House");
		CustomersRun.action(customers, 1);
		AppRun.waitFor(customers, () -> "Main House".equals(AppRun.backend.row("Locations", 2301).get("LocationName").getAsString()));

		AppRun.waitFor(customers, () -> customers.findViewById(R.id.contact_fragment_edit_button) != null);
		customers.findViewById(R.id.contact_fragment_edit_button).performClick();
		AppRun.waitFor(customers, () -> customers.findViewById(R.id.contact_edit_fragment_first_name_edit) != null);
		// This contact form shows the third phone field on the second company's forms.
		assertEquals(View.VISIBLE, customers.findViewById(R.id.contact_edit_fragment_phone3_layout).getVisibility());
		CustomersRun.type(customers.getWindow().getDecorView(), R.id.contact_edit_fragment_email_edit, "hw@example.com");
		CustomersRun.action(customers, 1);
		AppRun.waitFor(customers, () -> "hw@example.com".equals(AppRun.backend.row("Contacts", 2401).get("Email").getAsString()));
		AppRun.waitFor(customers, () -> AppRun.withText(customers.getWindow().getDecorView(), "hw@example.com") != null);
	}

	/** Job 41: a location's General (customer, location, contacts), Jobs, Estimates, History, Assets and Docs tabs. */
	@Test
	public void locationTabs() throws Exception {
		// The Docs tab opens a document, so external storage is reported as mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity dashboard = CustomersRun.dashboard();
		final Activity customers = CustomersRun.openLocation(dashboard, "Bright", "Brightside Cafe", "Cafe Downtown");
		AppRun.waitForText(customers, "Dana Brooks");
		AppRun.waitForText(customers, "dana@brightside.example.com");
		CustomersRun.waitForTextPart(customers, "400 Main Street");
		customers.findViewById(R.id.customer_location_fragment_map_button).performClick();
		Intent map = CustomersRun.nextStarted(customers);
		// The map button starts a geo: URI whose text includes the location's street number.
		assertTrue(map.getDataString(), map.getDataString().startsWith("geo:") && map.getDataString().contains("400"));

		AppRun.tab(customers, "Jobs");
		CustomersRun.waitForTextPart(customers, "1002");
		AppRun.tab(customers, "Estimates");
		// The Estimates tab of this location has no job rows, so the wait is for the number view
		// to be absent.
		AppRun.waitFor(customers, () -> customers.findViewById(R.id.job_list_item_number_text) == null);
		AppRun.tab(customers, "History");
		CustomersRun.waitForTextPart(customers, "1005");
		AppRun.tab(customers, "Assets");
		AppRun.waitForText(customers, "SN-901-A");
		AppRun.tab(customers, "Docs");
		CustomersRun.waitForTextPart(customers, "WO-1005");
		// Several tabs hold list views, so the one showing the document is found among all views
		// in the decor view.
		AppRun.clickRow((ListView) CustomersRun.all(customers.getWindow().getDecorView()).stream()
				.filter(v -> v instanceof ListView && CustomersRun.shows(v, "WO-1005")).findFirst().get(), "WO-1005");
		// A one-element array lets the lambda keep the started intent while the wait polls.
		final Intent[] document = new Intent[1];
		AppRun.waitFor(customers, () -> (document[0] = CustomersRun.nextStarted(customers)) != null);
		assertEquals(Intent.ACTION_VIEW, document[0].getAction());
		// The document name reaches the URI with its spaces percent-encoded as %20.
		assertTrue(document[0].getDataString(), document[0].getDataString().contains("Work%20Order%20WO-1005"));
	}

	/** Job 43: customer and location notes are edited on the General tab's notes screens and reach the stand-in. */
	@Test
	public void customerAndLocationNotes() throws Exception {
		Activity dashboard = CustomersRun.dashboard();
		final Activity customers = CustomersRun.openLocation(dashboard, "Cart", "John Carter", "Home");

		customers.findViewById(R.id.customer_fragment_notes_button).performClick();
		editNote(customers, "Dog in the yard");
		// Customer notes are saved in MainNotes of customer 201, and location notes in Notes of
		// location 301.
		AppRun.waitFor(customers, () -> "Dog in the yard".equals(AppRun.backend.row("Customers", 201).get("MainNotes").getAsString()));

		CustomersRun.back(customers);
		AppRun.waitFor(customers, () -> customers.findViewById(R.id.customer_location_fragment_notes_button) != null);
		customers.findViewById(R.id.customer_location_fragment_notes_button).performClick();
		editNote(customers, "Ring the side bell");
		AppRun.waitFor(customers, () -> "Ring the side bell".equals(AppRun.backend.row("Locations", 301).get("Notes").getAsString()));
	}

	/** Taps the shown note, types the text and presses the accept action. */
	private static void editNote(final Activity a, String text) throws Exception {
		// Waits until the read-only note text is on screen. Tapping it switches to the editable
		// field checked next.
		AppRun.waitFor(a, () -> a.findViewById(R.id.notes_fragment_note_text_read_only) != null
				&& a.findViewById(R.id.notes_fragment_note_text_read_only).isShown());
		CustomersRun.tap(a.findViewById(R.id.notes_fragment_note_text_read_only));
		assertTrue(a.findViewById(R.id.notes_fragment_note_text).isShown());
		CustomersRun.type(a.getWindow().getDecorView(), R.id.notes_fragment_note_text, text);
		CustomersRun.lastAction(a);
		// After accepting, the shown note is expected to end with a newline after the typed text.
		AppRun.waitForText(a, text + "\n");
	}

	/** Job 44 (SB360): customer and location custom fields are edited from the General tab and reach the stand-in. */
	@Test
	public void customerAndLocationCustomFields() throws Exception {
		final Activity customers = CustomersRun.openLocation(sb360(), "Oak", "Oakridge Clinic", "Clinic Main");

		customers.findViewById(R.id.customer_fragment_custom_fields_button).performClick();
		AppRun.waitForText(customers, "Billing contact");
		AppRun.waitForText(customers, "Accounts office");
		// Tapping a value opens a text dialog, and the answer replaces the value on screen and in
		// Extra1 of customer 2202.
		AppRun.withText(customers.getWindow().getDecorView(), "Accounts office").performClick();
		CustomersRun.answerEditTextDialog("Front desk");
		AppRun.waitForText(customers, "Front desk");
		AppRun.waitFor(customers, () -> "Front desk".equals(AppRun.backend.row("Customers", 2202).get("Extra1").getAsString()));

		CustomersRun.back(customers);
		AppRun.waitFor(customers, () -> customers.findViewById(R.id.customer_location_fragment_custom_fields_button) != null);
		customers.findViewById(R.id.customer_location_fragment_custom_fields_button).performClick();
		AppRun.waitForText(customers, "Loading dock");
		AppRun.waitForText(customers, "North dock");
		AppRun.withText(customers.getWindow().getDecorView(), "North dock").performClick();
		CustomersRun.answerEditTextDialog("Street");
		AppRun.waitForText(customers, "Street");
		AppRun.waitFor(customers, () -> {
			// Scans all custom field values for location 2302 and field "2801", which is compared
			// as a string. The first match decides, and until that row exists the wait keeps
			// polling.
			for (JsonObject v : AppRun.backend.rows("CustomFieldValues")) {
				if (v.get("EntityId").getAsLong() == 2302 && "2801".equals(v.get("CustomFieldId").getAsString())) {
					return "Street".equals(v.get("Value").getAsString());
				}
			}
			return false;
		});

		// A job's General tab opens the location's custom fields too (state 1401).
		AppGlobal.getInstance().GC.putSelectedJobId(2002);
		AppGlobal.getInstance().GC.showState(1401);
		// settle returns the activity now on top, which must be the location custom fields screen.
		Activity jobLocationFields = AppRun.settle(customers);
		assertTrue(jobLocationFields instanceof LocationCustomFieldsActivity);
		AppRun.waitForText(jobLocationFields, "Loading dock");
		AppRun.waitForText(jobLocationFields, "Street");
	}

	/** Job 45 (SB360): the customer's and the location's attachments list their knowledge base items and open them. */
	@Test
	public void customerAndLocationAttachments() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final Activity customers = CustomersRun.openLocation(sb360(), "Oak", "Oakridge Clinic", "Clinic Main");

		// The attachments button only becomes visible once the screen has loaded, so the test
		// waits before clicking.
		AppRun.waitFor(customers, () -> customers.findViewById(R.id.customer_fragment_attachments_button).isShown());
		customers.findViewById(R.id.customer_fragment_attachments_button).performClick();
		AppRun.waitForText(customers, "Service agreement");
		((View) AppRun.withText(customers.getWindow().getDecorView(), "Service agreement").getParent().getParent()).performClick();
		Intent link = CustomersRun.nextStarted(customers);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// The expected link is the backend URL with /sapi/ replaced by the document's path.
		assertEquals(AppRun.backend.url().replace("/sapi/", "/docs/kb-2003.pdf"), link.getDataString());

		CustomersRun.back(customers);
		AppRun.waitFor(customers, () -> customers.findViewById(R.id.customer_location_fragment_knowledge_base_button) != null
				&& customers.findViewById(R.id.customer_location_fragment_knowledge_base_button).isShown());
		customers.findViewById(R.id.customer_location_fragment_knowledge_base_button).performClick();
		AppRun.waitForText(customers, "Site plan");
		((View) AppRun.withText(customers.getWindow().getDecorView(), "Site plan").getParent().getParent()).performClick();
		final Intent[] file = new Intent[1];
		AppRun.waitFor(customers, () -> (file[0] = CustomersRun.nextStarted(customers)) != null);
		assertEquals(Intent.ACTION_VIEW, file[0].getAction());
		assertTrue(file[0].getDataString().endsWith("kb-2004.pdf"));

		// A job's General tab opens the same lists for the job's customer and location (states 1400 and 1402).
		AppGlobal.getInstance().GC.putSelectedJobId(2002);
		// State 1400 opens the customer attachments and state 1402 the location attachments, each
		// for the selected job 2002.
		AppGlobal.getInstance().GC.showState(1400);
		Activity customerAttachments = AppRun.settle(customers);
		assertTrue(customerAttachments instanceof CustomerAttachmentsActivity);
		AppRun.waitForText(customerAttachments, "Service agreement");
		AppGlobal.getInstance().GC.showState(1402);
		Activity locationAttachments = AppRun.settle(customerAttachments);
		assertTrue(locationAttachments instanceof LocationAttachmentsActivity);
		AppRun.waitForText(locationAttachments, "Site plan");
	}

	/** Job 47: "+" on a location's Jobs tab opens a new job for that customer and location. */
	@Test
	public void startJobFromLocation() throws Exception {
		Activity dashboard = CustomersRun.dashboard();
		final Activity customers = CustomersRun.openLocation(dashboard, "Bright", "Brightside Cafe", "Cafe Downtown");
		AppRun.tab(customers, "Jobs");
		CustomersRun.waitForTextPart(customers, "1002");
		CustomersRun.action(customers, 0);
		final Activity[] shown = new Activity[1];
		AppRun.waitFor(customers, () -> (shown[0] = AppRun.settle(customers)) instanceof FragmentScreenJobView);
		// The new job is read from the controller's tempCreatedJob, not from any backend row.
		Job job = AppGlobal.getInstance().GC.tempCreatedJob;
		// The new job must carry location 302 and customer 202, the ones whose Jobs tab was open.
		assertEquals(302, job.getLocationId());
		assertEquals(202, job.getCustomerID());
		assertTrue(job.isRegular());
		CustomersRun.waitForTextPart(shown[0], "400 Main Street");
	}

	/** Job 46 (SB360): a location's asset is edited from the Assets tab, a product is added to its service schedule, its knowledge base lists its manual. */
	@Test
	public void assetAndServiceSchedule() throws Exception {
		final Activity customers = openClinicAsset();

		AppRun.waitFor(customers, () -> customers.findViewById(R.id.equipment_item_service_schedule_fragment_frequency_text) != null);
		// 400 is outside the allowed range of 1 to 365, so accepting shows the message and saves
		// nothing.
		CustomersRun.type(customers.getWindow().getDecorView(), R.id.equipment_item_service_schedule_fragment_frequency_text, "400");
		CustomersRun.lastAction(customers);
		assertEquals("The Frequency must be between 1 and 365", CustomersRun.dialogMessage());
		CustomersRun.dismissDialog();
		CustomersRun.type(customers.getWindow().getDecorView(), R.id.equipment_item_service_schedule_fragment_frequency_text, "6");
		CustomersRun.type(customers.getWindow().getDecorView(), R.id.equipment_item_general_serial_edit, "SN-2901-Z");
		CustomersRun.lastAction(customers);
		// After a valid frequency of 6 and a new serial number, accepting saves the serial number
		// to backend asset 2901.
		AppRun.waitFor(customers, () -> "SN-2901-Z".equals(AppRun.backend.row("EquipmentItems", 2901).get("SerialNumber").getAsString()));

		AppRun.waitFor(customers, () -> customers.findViewById(R.id.equipment_item_general_serial_edit) != null);
		AppRun.tab(customers, "Details");
		CustomersRun.waitForTextPart(customers, "Preventive Maintenance");
		// Action 0 on the Details tab opens a type picker, and Product leads to the line item
		// search.
		CustomersRun.action(customers, 0);
		CustomersRun.pickDialogItem("Product");
		AppRun.waitFor(customers, () -> customers.findViewById(R.id.line_item_search_fragment_search_edit) != null);
		CustomersRun.type(customers.getWindow().getDecorView(), R.id.line_item_search_fragment_search_edit, "Filter");
		CustomersRun.waitForTextPart(customers, "Pleated Filter");
		((View) AppRun.withText(customers.getWindow().getDecorView(), CustomersRun.textContaining(customers, "Pleated Filter")).getParent()).performClick();
		AppRun.waitFor(customers, () -> customers.findViewById(R.id.line_item_quantity_edit) != null);
		CustomersRun.type(customers.getWindow().getDecorView(), R.id.line_item_quantity_edit, "2");
		CustomersRun.lastAction(customers);
		// Waits until the product name appears anywhere in asset 2901's Schedule object in the
		// backend.
		AppRun.waitFor(customers, () -> {
			JsonObject schedule = AppRun.backend.row("EquipmentItems", 2901).getAsJsonObject("Schedule");
			return schedule.toString().contains("Pleated Filter");
		});
		CustomersRun.waitForTextPart(customers, "Pleated Filter");
		AppRun.tab(customers, "Knowledge Base");
		AppRun.waitForText(customers, "Air handler manual");
	}

	/** Job 46 (SB360): after backing out of the customer search opened for an asset, picking the asset's contact returns to the asset. */
	@Test
	public void assetContactPickAfterLeavingCustomerSearch() throws Exception {
		final Activity customers = openClinicAsset();

		// The customer field opens a search that replaces the asset form, so the contact field
		// disappears until the test goes back.
		customers.findViewById(R.id.equipment_item_general_customer_layout).performClick();
		AppRun.waitFor(customers, () -> customers.findViewById(R.id.equipment_item_general_contact_layout) == null);
		CustomersRun.back(customers);
		AppRun.waitFor(customers, () -> customers.findViewById(R.id.equipment_item_general_contact_layout) != null);
		customers.findViewById(R.id.equipment_item_general_contact_layout).performClick();
		AppRun.waitForText(customers, "Tom Fisher");
		CustomersRun.rowShowing((RecyclerView) CustomersRun.listShowing(customers, "Tom Fisher"), "Tom Fisher").performClick();
		AppRun.settle(customers);
		// After picking a contact the asset form must be on screen again. The screen texts go into
		// the message so a failure shows where the flow ended.
		assertTrue(AppRun.texts(customers).toString(), customers.findViewById(R.id.equipment_item_general_serial_edit) != null);
	}

	/** Opens asset SN-2901-A from the Assets tab of Oakridge Clinic's main location (SB360); returns the screen showing it. */
	private static Activity openClinicAsset() throws Exception {
		// Logs in to the second company, opens the clinic's main location, and taps the asset row
		// on the Assets tab.
		final Activity customers = CustomersRun.openLocation(sb360(), "Oak", "Oakridge Clinic", "Clinic Main");
		AppRun.tab(customers, "Assets");
		AppRun.waitForText(customers, "SN-2901-A");
		CustomersRun.tapRow((RecyclerView) customers.findViewById(R.id.equipment_list_fragment_list), "SN-2901-A");
		// The serial number field marks the asset's general form as loaded, and callers start from
		// that state.
		AppRun.waitFor(customers, () -> customers.findViewById(R.id.equipment_item_general_serial_edit) != null);
		return customers;
	}

	/** Job 40 on a tablet: the search and then the location list stay in the master pane while a location's tabs show beside them. */
	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
	public void browseLocationsOnTablet() throws Exception {
		Activity dashboard = CustomersRun.dashboard();
		final Activity customers = CustomersRun.openLocation(dashboard, "Cart", "John Carter", "Home");
		// Both panes exist at once: the location list in the master pane and the customer's
		// details beside it.
		assertTrue(customers.findViewById(R.id.master_detail_fragment_master_fragment_spot) != null);
		assertTrue(customers.findViewById(R.id.customer_location_list_fragment_list).isShown());
		assertTrue(customers.findViewById(R.id.customer_fragment_customer_name).isShown());
		AppRun.waitForText(customers, "Select Address");
		AppRun.waitForText(customers, "john.carter@example.com");
	}
}
