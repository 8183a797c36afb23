/*
 * Drives the new work order screen end to end under Robolectric. Each test signs in fresh through
 * Jobs1Run and opens an unsaved job. It then fills the job through the same pickers and
 * sub-screens a user taps. Last, it checks the parameters the backend stub recorded for CreateJob
 * or CreateCustomerAndLocation. The helpers must run in a fixed order: customer list, then
 * schedule, then save (which reveals the submit button), then submit with the assign choice. Each
 * sub-screen is left by waiting for it to finish and then calling Jobs1Run.resume on the job
 * screen, because the test drives the activity lifecycle itself.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 17-19: a new work order with its customer, location and contact, its schedule and frequency, submitted to the backend. */
@RunWith(RobolectricTestRunner.class)
public class NewJobTest {

	/** From the dashboard's "Work order drafts" row, which opens a new work order while there is no draft. */
	private static Activity newWorkOrder() throws Exception {
		// Jobs1Run.dashboard() starts a new backend and app on every call. So each test begins
		// signed in with no draft, and this row opens the job screen directly.
		Activity job = Jobs1Run.openList(Jobs1Run.dashboard(), "Work order drafts");
		assertTrue(job instanceof FragmentScreenJobView);
		// Waiting for the unsaved title also lets the screen finish loading before any field is
		// touched.
		AppRun.waitForText(job, "New Job (Not Saved)");
		return job;
	}

	/** Picks customer, location and contact in the customer list, as a user taps them. */
	private static void pickCustomer(Activity job, String search, String customer, String contact) throws Exception {
		job.findViewById(R.id.btn_select_job_customer).performClick();
		// settle returns the activity the tap started. Here that is the customer list, which runs
		// the whole pick in three stages on one screen.
		Activity list = AppRun.settle(job);
		assertTrue(list instanceof ScreenJobCustomerList);
		((EditText) list.findViewById(R.id.et_job_customer_list_filter)).setText(search);
		// The filter text starts a search, and the customer row only appears once results arrive.
		// So the wait must come before the click.
		AppRun.waitForText(list, customer);
		AppRun.clickRow(list, customer);
		// The same list view is reused: after the customer tap it switches to addresses.
		AppRun.waitForText(list, "Select Customer Address");
		ListView rows = list.findViewById(R.id.lv_job_customer_list);
		// Position 0 and id 0 take the first address row, whatever its name.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		AppRun.waitForText(list, "Select Contact");
		// The newline after the name keeps a longer contact name that starts the same way from
		// matching.
		AppRun.waitFor("the contact row", () -> Jobs1Run.rows(list).stream().anyMatch(r -> r.startsWith(contact + "\n")));
		// Indexes from Jobs1Run.rows are adapter positions, so they can go straight to getView and
		// performItemClick. Every matching row is clicked; with one match that is a single tap.
		List<String> r = Jobs1Run.rows(list);
		for (int i = 0; i < r.size(); i++)
			if (r.get(i).startsWith(contact + "\n"))
				rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, 0);
		// Picking the contact finishes the list. Resuming the job screen afterwards lets its
		// restart and resume work run before the caller reads its texts.
		AppRun.waitFor("the customer list to close", list::isFinishing);
		Jobs1Run.resume(job);
	}

	/** Sets start date (today), start time and summary of the new job. */
	private static void schedule(Activity job, int hour, String summary) throws Exception {
		job.findViewById(R.id.btn_select_job_startdate).performClick();
		AppRun.waitFor("the date picker", () -> AppRun.dialog() instanceof DatePickerDialog);
		// The date picker is accepted unchanged.
		Jobs1Run.press(DialogInterface.BUTTON_POSITIVE);
		job.findViewById(R.id.btn_select_job_starttime).performClick();
		// The time is then set to the given hour with minute 0, so 10 gives a 10:00 start. press
		// idles the looper so the set-time handler runs.
		AppRun.waitFor("the time picker", () -> AppRun.dialog() instanceof TimePickerDialog);
		((TimePickerDialog) AppRun.dialog()).updateTime(hour, 0);
		Jobs1Run.press(DialogInterface.BUTTON_POSITIVE);
		((EditText) job.findViewById(R.id.et_select_job_subject)).setText(summary);
	}

	/** Saves, submits and assigns the new job to the device; returns the CreateJob parameters the backend got. */
	private static JsonObject saveAndSubmit(Activity job) throws Exception {
		job.findViewById(R.id.bt_save_new_job).performClick();
		// The submit button only shows once the save has gone through, so it is waited for rather
		// than clicked at once.
		AppRun.waitFor("the submit button", () -> job.findViewById(R.id.bt_submit_new_job).isShown());
		job.findViewById(R.id.bt_submit_new_job).performClick();
		Jobs1Run.awaitDialog("Assign to me");
		// The assign choices are a ListView inside the submit dialog, found by its id and clicked
		// by row text.
		ListView options = AppRun.dialog().findViewById(R.id.job_submit_dialog_choice_list);
		AppRun.clickRow(options, "Assign to me");
		// Returns the Params of the newest CreateJob call the backend received.
		return Jobs1Run.awaitCall("CreateJob");
	}

	@Test
	public void newWorkOrderCannotBeSavedWithoutAStart() throws Exception {
		Activity job = newWorkOrder();
		job.findViewById(R.id.bt_save_new_job).performClick();
		// The start is checked before anything else, so an empty job stops at this dialog. Both
		// the message and the title text must show.
		Jobs1Run.awaitDialog("Select job start date and time.");
		assertTrue(AppRun.dialogTexts().contains("This job can't be saved"));
		// Checked without waiting, right after the dialog: the refused save must not have called
		// the backend.
		assertTrue(Jobs1Run.calls("CreateJob").isEmpty());
	}

	@Test
	public void newWorkOrderWithCustomerLocationAndContactIsCreatedAtTheBackend() throws Exception {
		Activity job = newWorkOrder();
		pickCustomer(job, "Carter", "John Carter", "John Carter");
		AppRun.waitForText(job, "John Carter");
		List<String> texts = AppRun.texts(job);
		// The location shows its name and street in one text, hence startsWith plus contains.
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Home") && t.contains("12 Oak Street")));
		schedule(job, 10, "Install thermostat");

		job.findViewById(R.id.btn_select_job_duration).performClick();
		Jobs1Run.idle();
		// The duration picker is a DialogFragment in the General tab's child fragment manager,
		// looked up under its full tag.
		DialogFragment picker = (DialogFragment) Jobs1Run.general(job).getChildFragmentManager()
				.findFragmentByTag("com.bradetia.ServiceBridge.client.screens.FragmentJobClient.DURATION_PICKER_DIALOG_TAG");
		TimePicker time = picker.getDialog().findViewById(R.id.date_time_picker_fragment_time_picker);
		time.setHour(1);
		time.setMinute(30);
		// Hour 1 and minute 30 are confirmed by tapping the view whose text is OK, and they should
		// display as 1.5 Hours.
		AppRun.withText(picker.getDialog().getWindow().getDecorView(), "OK").performClick();
		AppRun.waitForText(job, "1.5 Hours");

		JsonObject created = saveAndSubmit(job);
		// Ids are compared as strings, since getAsString reads them whether the JSON holds a
		// number or a string.
		assertEquals("201", created.get("CustomerId").getAsString());
		assertEquals("301", created.get("LocationId").getAsString());
		assertEquals("401", created.get("ContactId").getAsString());
		assertEquals("Install thermostat", created.get("Subject").getAsString());
		// The 1 h 30 min duration arrives as 5400, that is 3600 + 1800 seconds.
		assertEquals("5400", created.get("Duration").getAsString());
		// Besides the call, the new job must be stored as a Jobs row with the subject.
		assertTrue(AppRun.backend.rows("Jobs").stream().anyMatch(j -> j.has("Subject") && j.get("Subject").getAsString().equals("Install thermostat")));
	}

	@Test
	public void weeklyFrequencyIsShownAndSubmitted() throws Exception {
		Activity job = newWorkOrder();
		pickCustomer(job, "Carter", "John Carter", "John Carter");
		schedule(job, 11, "Filter service");
		job.findViewById(R.id.btn_select_job_frequency).performClick();
		Activity frequency = AppRun.settle(job);
		// Spinner position 2 is the option that should show as Weekly, while the backend receives
		// RecOption 1. Position and option code differ.
		assertTrue(frequency instanceof ScreenJobFrequency);
		((Spinner) frequency.findViewById(R.id.sp_rec_option)).setSelection(2);
		// Idling lets the spinner's selection listener show the weekly fields before they are
		// looked up.
		Jobs1Run.idle();
		((EditText) frequency.findViewById(R.id.et_weekly_every_week)).setText("1");
		frequency.findViewById(R.id.chk_weekly_1).performClick();
		// Ending after 4 occurrences is what arrives as Occur 4.
		frequency.findViewById(R.id.rb_continue_end_after).performClick();
		((EditText) frequency.findViewById(R.id.et_continue_end_after)).setText("4");
		frequency.findViewById(R.id.bt_job_frequency_submit).performClick();
		AppRun.waitFor("the frequency screen to close", frequency::isFinishing);
		Jobs1Run.resume(job);
		AppRun.waitForText(job, "Weekly");

		JsonObject created = saveAndSubmit(job);
		// Recur is sent as the string True, capitalised.
		assertEquals("True", created.get("Recur").getAsString());
		assertEquals("1", created.get("RecOption").getAsString());
		assertEquals("4", created.get("Occur").getAsString());
	}

	@Test
	public void newCustomerNeedsANameAndIsCreatedAtTheBackend() throws Exception {
		Activity job = newWorkOrder();
		job.findViewById(R.id.btn_select_job_customer).performClick();
		Activity list = AppRun.settle(job);
		// The same action button first switches the list to the New Customer form. Pressed again
		// with empty fields, it only shows the missing-name dialog.
		list.findViewById(R.id.bt_clc_action).performClick();
		AppRun.waitForText(list, "New Customer");
		list.findViewById(R.id.bt_clc_action).performClick();
		Jobs1Run.awaitDialog("First and last name not specified");
		Jobs1Run.press(DialogInterface.BUTTON_POSITIVE);

		((EditText) list.findViewById(R.id.et_first_name)).setText("Nina");
		((EditText) list.findViewById(R.id.et_last_name)).setText("Patel");
		((EditText) list.findViewById(R.id.et_location_name)).setText("Home");
		((EditText) list.findViewById(R.id.et_address1)).setText("5 Pine Road");
		((EditText) list.findViewById(R.id.et_city)).setText("Springfield");
		((EditText) list.findViewById(R.id.et_contact_name)).setText("Nina Patel");
		((EditText) list.findViewById(R.id.et_contact_first_name_edit)).setText("Nina");
		((EditText) list.findViewById(R.id.et_contact_last_name_edit)).setText("Patel");
		((EditText) list.findViewById(R.id.et_email)).setText("nina.patel@example.com");
		// The third press, with the form filled, creates the customer and closes the list.
		list.findViewById(R.id.bt_clc_action).performClick();
		AppRun.waitFor("the customer list to close", list::isFinishing);
		Jobs1Run.resume(job);
		AppRun.waitForText(job, "Nina Patel");

		// The customer is created by its own backend call, whose parameters carry the entered
		// address.
		JsonObject created = Jobs1Run.awaitCall("CreateCustomerAndLocation");
		assertTrue(created.toString(), created.toString().contains("5 Pine Road"));
		// The Customers row is awaited, since it lands only after the asynchronous call is
		// handled.
		AppRun.waitFor("the customer at the backend", () -> AppRun.backend.rows("Customers").stream()
				.anyMatch(c -> c.toString().contains("Patel")));
	}
}
