package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.ListView;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertFalse;

/** The job's To-Do checklist. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobToDoTest {

	private static boolean done(long todoId) {
		for (com.google.gson.JsonElement t : AppRun.backend.row("Jobs", 1001).getAsJsonArray("ToDos")) {
			JsonObject o = t.getAsJsonObject();
			if (o.get("Id").getAsLong() == todoId)
				return o.get("IsCompleted").getAsBoolean();
		}
		return false;
	}

	@Test
	public void checksAnItem() throws Exception {
		Activity job = AppRun.openJob(Jobs2Run.login(), "WO-1001");
		job = AppRun.tab(job, "To-Do");
		AppRun.waitForText(job, "Check refrigerant level");
		// The row is taken by position among the list's child views, so it depends on the item
		// order and on the second row being laid out.
		ListView list = job.findViewById(R.id.to_do_list_fragment_list);
		// the second row: "Check refrigerant level"
		android.view.View row = list.getChildAt(1);
		((CheckBox) row.findViewById(R.id.to_do_list_item_completed_check)).performClick();
		AppRun.waitFor("the item done at the backend", () -> done(2));
		assertFalse(done(1));
	}
}
