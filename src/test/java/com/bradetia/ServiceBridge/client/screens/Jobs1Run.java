package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.bradetia.ServiceBridge.AppRun;
import com.google.gson.JsonObject;

import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** Test steps for the job list, job view and new-job tests: log in, open lists, answer dialogs, await backend calls. */
final class Jobs1Run {
	private Jobs1Run() {
	}

	/** Starts the backend stand-in and the app, signs in as company 1's technician; returns the dashboard. */
	static Activity dashboard() throws Exception {
		return dashboard(1, 101, 1);
	}

	/**
	 * Starts a fresh backend stand-in with the device registered to a seeded company's employee and
	 * team, then the app, and signs in; returns the dashboard.
	 */
	static Activity dashboard(long companyId, long employeeId, long teamId) throws Exception {
		AppRun.startBackend(companyId, employeeId, teamId);
		Activity dashboard = AppRun.login(AppRun.launch(), AppRun.PIN);
		settleSync(dashboard);
		return dashboard;
	}

	/**
	 * Waits until the dashboard shows the download after sign-in as done (no "Loading data...", no
	 * "Syncing" line), so that the test's own steps do not race the settings the download writes.
	 */
	static void settleSync(Activity dashboard) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			boolean busy = false;
			for (String t : AppRun.texts(dashboard))
				busy |= t.startsWith("Loading data") || t.contains("Syncing") || t.startsWith("Saving:") || t.startsWith("Updating:");
			if (!busy)
				return;
			idle();
		}
		throw new AssertionError("the download after sign-in never finished: " + AppRun.texts(dashboard));
	}

	/** The calls of one method the backend stand-in received, oldest first. */
	static List<JsonObject> calls(String method) {
		return AppRun.backendRows("Calls", "Method", method);
	}

	/** Waits until the backend stand-in received a call of the method; returns its parameters. */
	static JsonObject awaitCall(String method) throws Exception {
		AppRun.waitFor(method, () -> !calls(method).isEmpty());
		List<JsonObject> l = calls(method);
		return l.get(l.size() - 1).getAsJsonObject("Params");
	}

	/** Brings an activity of the run back to the front (onRestart, onStart, onResume) after the one above it closed. */
	static void resume(Activity a) {
		for (org.robolectric.android.controller.ActivityController<? extends Activity> c : AppRun.started)
			if (c.get() == a) {
				c.pause().stop().restart().start().resume();
				idle();
				return;
			}
		throw new AssertionError("not started by the run: " + a);
	}

	/** From the dashboard: taps the row with the given title and returns the screen that opens. */
	static Activity openList(Activity dashboard, String rowTitle) {
		AppRun.clickRow(dashboard, rowTitle);
		return AppRun.settle(dashboard);
	}

	/** The General tab of the job screen. */
	static FragmentJobClient general(Activity job) {
		return (FragmentJobClient) ((AppCompatActivity) job).getSupportFragmentManager()
				.findFragmentById(com.bradetia.ServiceBridge.R.id.fragment_screen_job_view_main_fragment_spot);
	}

	/** Presses a button (DialogInterface.BUTTON_*) of the dialog shown last and lets the app handle it. */
	static void press(int which) {
		Dialog d = AppRun.dialog();
		if (d == null)
			throw new AssertionError("no dialog shows");
		if (d instanceof android.app.AlertDialog)
			((android.app.AlertDialog) d).getButton(which).performClick();
		else
			((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
		for (int i = 0; i < 5; i++)
			idle();
	}

	/** Answers the dialog shown last with its positive button after checking it says the given text. */
	static void confirm(String text) throws Exception {
		awaitDialog(text);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Waits until a dialog saying the text shows. */
	static void awaitDialog(String text) throws Exception {
		try {
			AppRun.waitFor("a dialog saying '" + text + "'", () -> AppRun.dialogTexts().contains(text));
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + "; shows " + AppRun.dialogTexts());
		}
	}

	static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The texts of all rows of the first list on the screen that has rows. */
	static List<String> rows(Activity a) {
		AdapterView<?> lv = firstList(a.getWindow().getDecorView());
		List<String> out = new ArrayList<>();
		if (lv != null)
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				out.add(String.join(" ", AppRun.texts(lv.getAdapter().getView(i, null, (ViewGroup) lv))));
		return out;
	}

	private static AdapterView<?> firstList(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null)
			return (AdapterView<?>) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AdapterView<?> r = firstList(((ViewGroup) v).getChildAt(i));
				if (r != null)
					return r;
			}
		return null;
	}
}
