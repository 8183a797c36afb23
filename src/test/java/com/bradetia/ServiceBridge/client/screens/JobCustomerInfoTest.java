/*
 * Opens the screens behind the buttons of a job's General tab and checks their edits and views
 * against AppRun's backend. Both open() overloads report external storage as mounted, open the job
 * from a dashboard, tap the given button and return the screen that the tap started. The
 * one-argument form logs in first; the other takes a dashboard, such as the SB360 login. Edits are
 * checked by waiting on rows in Customers, Locations or CustomFieldValues. Files opened for
 * viewing are checked through viewed(), which catches the ACTION_VIEW intent and reads its content
 * URI.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Customer and location information reached from a job's General tab (customer custom
 * fields, customer notes, location notes, knowledge base, attachments; states 546-551, 1400-1402).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobCustomerInfoTest {

	/** Logs in, opens the job and taps the General tab button; returns the screen it opens. */
	private static Activity open(String job, int button) throws Exception {
		return open(Jobs2Run.login(), job, button);
	}

	/** From the dashboard: opens the job and taps the General tab button; returns the screen it opens. */
	private static Activity open(Activity dashboard, String job, int button) throws Exception {
		// Set before the job opens, so every screen reached here runs with shared storage reported
		// present.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity j = AppRun.openJob(dashboard, job);
		j.findViewById(button).performClick();
		return Jobs2Run.forward(j);
	}

	/** Waits for the viewer the app opens and returns the first bytes of what it is given. */
	private static String viewed() throws Exception {
		// A one-element array carries the intent out of the lambda, because a lambda may only
		// capture effectively final locals.
		final Intent[] view = new Intent[1];
		AppRun.waitFor("a viewer", () -> {
			// Each poll takes the next started activity off the application's queue, so intents
			// other than ACTION_VIEW are consumed and passed over until the viewer's intent
			// arrives.
			view[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return view[0] != null && Intent.ACTION_VIEW.equals(view[0].getAction());
		});
		// The intent's data URI is opened through the content resolver and its first bytes are
		// read into a four-byte buffer that becomes the returned String; the tests expect "%PDF",
		// the start of a PDF file.
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(view[0].getData())) {
			byte[] head = new byte[4];
			in.read(head);
			return new String(head, "US-ASCII");
		}
	}

	@Test
	public void editsCustomerCustomField() throws Exception {
		Activity s = open("WO-1002", R.id.bt_job_customer_custom_fields);
		assertTrue(s instanceof ScreenJobCustomerCustomFields);
		EditText f = Jobs2Run.byDescription(s, "edit_201");
		assertEquals("Afternoons", f.getText().toString());
		f.performClick();
		f.setText("Mornings only");
		// Leaving the field triggers the save, which must reach Extra1 of customer row 202.
		f.clearFocus();
		AppRun.waitFor("the field at the backend",
				() -> AppRun.backend.row("Customers", 202).get("Extra1").getAsString().equals("Mornings only"));
	}

	@Test
	public void editsCustomerNotes() throws Exception {
		Activity s = open("WO-1002", R.id.bt_job_customer_notes);
		assertTrue(s instanceof ScreenJobCustomerNotes);
		AppRun.waitForText(s, "Deliveries before 7am.\n");
		// The notes are shown read-only at first; tapping that text switches to the editor, and
		// the save button then sends the editor's text.
		s.findViewById(R.id.tv_job_notes_text_readonly).performClick();
		((EditText) s.findViewById(R.id.et_job_notes_text)).setText("Deliveries before 7am.\nUse the side door.");
		s.findViewById(R.id.bt_job_notes_save).performClick();
		AppRun.waitFor("the notes at the backend",
				() -> AppRun.backend.row("Customers", 202).get("MainNotes").getAsString().equals("Deliveries before 7am.\nUse the side door."));
	}

	@Test
	public void editsLocationNotes() throws Exception {
		Activity s = open("WO-1002", R.id.bt_job_location_notes);
		assertTrue(s instanceof ScreenJobLocationNotes);
		AppRun.waitForText(s, "Ask for the manager.\n");
		s.findViewById(R.id.tv_job_notes_text_readonly).performClick();
		((EditText) s.findViewById(R.id.et_job_notes_text)).setText("Ask for the manager.\nParking at the rear.");
		s.findViewById(R.id.bt_job_notes_save).performClick();
		AppRun.waitFor("the notes at the backend",
				() -> AppRun.backend.row("Locations", 302).get("Notes").getAsString().equals("Ask for the manager.\nParking at the rear."));
		// Saving Notes must leave PrivateNotes of location row 302 as they were.
		assertEquals("Alarm code 9911", AppRun.backend.row("Locations", 302).get("PrivateNotes").getAsString());
	}

	@Test
	public void opensKnowledgeBaseItemOfJobLines() throws Exception {
		Activity s = open("WO-1001", R.id.bt_job_kb);
		assertTrue(s instanceof ScreenJobKBList);
		AppRun.waitForText(s, "Filter replacement guide");
		assertTrue(AppRun.texts(s).contains("Maintenance checklist"));
		AppRun.clickRow(s, "Filter replacement guide");
		assertEquals("%PDF", viewed());
	}

	@Test
	public void opensJobAttachment() throws Exception {
		Activity s = open("WO-1001", R.id.bt_job_attachments);
		assertTrue(s instanceof ScreenJobAttachments);
		AppRun.waitForText(s, "unit-manual.pdf");
		AppRun.clickRow(s, "unit-manual.pdf");
		assertEquals("%PDF", viewed());
	}

	/** On SB360 the job's customer and location attachments are their knowledge base items. */
	@Test
	public void showsCustomerAndLocationAttachments() throws Exception {
		Activity s = open(AppRun.sb360(), "WO-2002", R.id.bt_job_customer_attachments);
		assertTrue(s.getClass().getName(), s instanceof com.bradetia.sb.ui.activity.CustomerAttachmentsActivity);
		AppRun.waitForText(s, "Service agreement");
		// The customer attachments screen is finished and Jobs2Run.back() yields the job screen
		// again, where the location attachments button is tapped.
		s.finish();
		Activity job = Jobs2Run.back();
		job.findViewById(R.id.bt_job_location_attachments).performClick();
		s = Jobs2Run.forward(job);
		assertTrue(s.getClass().getName(), s instanceof com.bradetia.ServiceBridge.location.LocationAttachmentsActivity);
		AppRun.waitForText(s, "Site plan");
	}

	@Test
	public void editsLocationCustomField() throws Exception {
		// location custom fields come with the SB360 backend
		Activity s = open(AppRun.sb360(), "WO-2002", R.id.bt_job_location_custom_fields);
		assertTrue(s.getClass().getName(), s instanceof com.bradetia.ServiceBridge.location.LocationCustomFieldsActivity);
		AppRun.waitForText(s, "North dock");
		// Tapping the value opens an edit dialog; its positive button stores the new text, and the
		// list then shows it.
		AppRun.withText(s.getWindow().getDecorView(), "North dock").performClick();
		Jobs2Run.dialogEdit().setText("South dock");
		Jobs2Run.pressInDialog(android.content.DialogInterface.BUTTON_POSITIVE);
		AppRun.waitForText(s, "South dock");
		AppRun.waitFor("the value at the backend", () -> {
			// Scans the CustomFieldValues rows for entity 2302 and answers for the row of field
			// 2801; while no such row exists it returns false, so the wait goes on.
			for (com.google.gson.JsonObject v : AppRun.backendRows("CustomFieldValues", "EntityId", 2302))
				if (v.get("CustomFieldId").getAsString().equals("2801"))
					return v.get("Value").getAsString().equals("South dock");
			return false;
		});
	}
}
