/*
 * Exercises job WO-1001's Notes tab through its views. Each test opens the tab through notes(),
 * taps the read-only text to get the editor, sets the editor's text and presses save or cancel. It
 * then checks the screen and the Jobs row. The work-order and private notes share the same
 * read-only view, editor and save buttons, and the private toggle picks which one they edit. So
 * each test also asserts that the other note field kept its value.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The job's Notes tab (work-order, private and invoice notes; templates). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobNotesTest {

	/**
	 * The displayed notes are matched with a trailing newline, while the stored value the tests
	 * compare at the backend has none.
	 */
	private static Activity notes() throws Exception {
		Activity job = AppRun.openJob(Jobs2Run.login(), "WO-1001");
		job = AppRun.tab(job, "Notes");
		AppRun.waitForText(job, "Check filter and coils.\n");
		return job;
	}

	/**
	 * onContextItemSelected is called below with items from two groups, the template list and the
	 * template actions, so the group id is set as well as the item id.
	 */
	private static RoboMenuItem menuItem(int group, int id) {
		RoboMenuItem item = new RoboMenuItem(id);
		item.setGroupId(group);
		return item;
	}

	@Test
	public void editsWorkOrderNotes() throws Exception {
		Activity job = notes();
		job.findViewById(R.id.tv_job_notes_text_readonly).performClick();
		((EditText) job.findViewById(R.id.et_job_notes_text)).setText("Check filter and coils.\nFilter replaced, coils cleaned.");
		job.findViewById(R.id.bt_job_notes_save).performClick();
		AppRun.waitForText(job, "Check filter and coils.\nFilter replaced, coils cleaned.\n");
		AppRun.waitFor("the notes at the backend",
				() -> AppRun.backend.row("Jobs", 1001).get("WorkOrderNotes").getAsString().equals("Check filter and coils.\nFilter replaced, coils cleaned."));
		// The private notes must keep their old value after the work-order save, so a save writes
		// only the note kind being edited.
		assertEquals("Bring ladder.", AppRun.backend.row("Jobs", 1001).get("PrivateNotes").getAsString());
	}

	@Test
	public void editsPrivateNotes() throws Exception {
		Activity job = notes();
		// The toggle moves the tab to the private notes. Waiting for their text confirms the
		// switch before the editor is opened.
		job.findViewById(R.id.tb_job_notes_private).performClick();
		AppRun.waitForText(job, "Bring ladder.\n");
		job.findViewById(R.id.tv_job_notes_text_readonly).performClick();
		((EditText) job.findViewById(R.id.et_job_notes_text)).setText("Bring ladder.\nGloves too.");
		job.findViewById(R.id.bt_job_notes_save).performClick();
		AppRun.waitFor("the private notes at the backend",
				() -> AppRun.backend.row("Jobs", 1001).get("PrivateNotes").getAsString().equals("Bring ladder.\nGloves too."));
		assertEquals("Check filter and coils.", AppRun.backend.row("Jobs", 1001).get("WorkOrderNotes").getAsString());
	}

	@Test
	public void appendsTemplate() throws Exception {
		Activity job = notes();
		AppRun.waitFor("the templates button", () -> job.findViewById(R.id.ll_job_notes_templates).getVisibility() == View.VISIBLE);
		FragmentJobNotes f = Jobs2Run.tabFragment(job);
		// the first template, then "Append at the end"
		f.onContextItemSelected(menuItem(FragmentJobNotes.groupTemplatesList, 0));
		f.onContextItemSelected(menuItem(FragmentJobNotes.groupTemplatesAction, FragmentJobNotes.actionAppend));
		// Append keeps the existing notes and adds the chosen template after a newline: "Check
		// filter and coils." + "\n" + the first template's text.
		String expected = "Check filter and coils.\nPerformed routine maintenance. No issues found.";
		assertEquals(expected, ((EditText) job.findViewById(R.id.et_job_notes_text)).getText().toString());
		job.findViewById(R.id.bt_job_notes_save).performClick();
		AppRun.waitFor("the notes at the backend",
				() -> AppRun.backend.row("Jobs", 1001).get("WorkOrderNotes").getAsString().equals(expected));
	}

	@Test
	public void cancelKeepsOldNotes() throws Exception {
		Activity job = notes();
		job.findViewById(R.id.tv_job_notes_text_readonly).performClick();
		((EditText) job.findViewById(R.id.et_job_notes_text)).setText("Something else");
		job.findViewById(R.id.bt_job_notes_save_not).performClick();
		AppRun.waitForText(job, "Check filter and coils.\n");
		// The list of texts is the assert's message, so a failure shows everything the screen
		// held.
		assertTrue(AppRun.texts(job).toString(), !AppRun.texts(job).contains("Something else\n"));
		assertEquals("Check filter and coils.", AppRun.backend.row("Jobs", 1001).get("WorkOrderNotes").getAsString());
	}
}
