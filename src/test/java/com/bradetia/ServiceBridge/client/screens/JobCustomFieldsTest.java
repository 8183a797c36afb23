/*
 * Drives the Job Fields tab of a job through the app's screens and checks what reaches AppRun's
 * backend row for that job. fields() logs in, opens WO-1001, switches to the tab and waits for its
 * "Gate code" label, so the editors exist before a test looks them up by content description. A
 * text field is saved when focus leaves it, and a list field when its selection changes. Each save
 * is checked by waiting on the backend row rather than reading it once.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

/** The job's custom fields (Job Fields tab). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobCustomFieldsTest {

	private static Activity fields() throws Exception {
		Activity job = AppRun.openJob(Jobs2Run.login(), "WO-1001");
		job = AppRun.tab(job, "Job Fields");
		AppRun.waitForText(job, "Gate code");
		return job;
	}

	@Test
	public void savesTextFieldWhenLeft() throws Exception {
		Activity job = fields();
		EditText gate = Jobs2Run.byDescription(job, "edit_101");
		assertEquals("4412", gate.getText().toString());
		gate.performClick();
		gate.setText("5521");
		// Leaving the field is what sends the edit; the assertion below checks that saving Extra1
		// leaves the list field Extra2 at its stored "Attic".
		gate.clearFocus();
		AppRun.waitFor("the field at the backend",
				() -> AppRun.backend.row("Jobs", 1001).get("Extra1").getAsString().equals("5521"));
		assertEquals("Attic", AppRun.backend.row("Jobs", 1001).get("Extra2").getAsString());
	}

	/** On SB360 the fields stand under their category's header. */
	@Test
	public void showsCategoryHeader() throws Exception {
		Activity job = AppRun.tab(AppRun.openJob(AppRun.sb360(), "WO-2001"), "Job Fields");
		AppRun.waitForText(job, "Badge number");
		assertEquals("Site access", ((TextView) job.findViewById(R.id.tv_cf_group)).getText().toString());
	}

	/** A stored list value that is none of the field's choices stays when the tab is shown. */
	@Test
	public void keepsListValueThatIsNoChoice() throws Exception {
		// The backend is started and row 1001 is changed before the app is launched and logged in,
		// so the app loads "Loft", a value outside the spinner's choices.
		AppRun.startBackend();
		JsonObject j = AppRun.backend.row("Jobs", 1001);
		j.addProperty("Extra2", "Loft");
		AppRun.backend.put("Jobs", j);
		Activity job = AppRun.tab(AppRun.openJob(AppRun.login(AppRun.launch(), AppRun.PIN), "WO-1001"), "Job Fields");
		AppRun.waitForText(job, "Gate code");
		EditText gate = Jobs2Run.byDescription(job, "edit_101");
		gate.performClick();
		gate.setText("5521");
		gate.clearFocus();
		AppRun.waitFor("the field at the backend",
				() -> AppRun.backend.row("Jobs", 1001).get("Extra1").getAsString().equals("5521"));
		// Saving another field of the same row must send Extra2 back as "Loft", not replaced by
		// one of the spinner's choices.
		assertEquals("Loft", AppRun.backend.row("Jobs", 1001).get("Extra2").getAsString());
	}

	@Test
	public void savesListChoice() throws Exception {
		Activity job = fields();
		Spinner unit = Jobs2Run.byDescription(job, "spin_102");
		assertEquals("Attic", unit.getSelectedItem());
		// Position 3 of the spinner's choices is "Garage", the value then awaited in Extra2.
		unit.setSelection(3);
		AppRun.waitFor("the choice at the backend",
				() -> AppRun.backend.row("Jobs", 1001).get("Extra2").getAsString().equals("Garage"));
	}
}
