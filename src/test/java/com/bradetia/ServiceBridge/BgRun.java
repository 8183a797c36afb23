package com.bradetia.ServiceBridge;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Test steps for the background-jobs tests: taps rows and waits for the app's worker threads. */
public final class BgRun {
	private BgRun() {
	}

	/** Starts the app (backend already started) and signs in with the seeded PIN when it asks for one; returns the dashboard. */
	public static Activity signIn() {
		Activity a = AppRun.launch();
		return a.findViewById(com.bradetia.ServiceBridge.R.id.et_password) != null ? AppRun.login(a, AppRun.PIN) : a;
	}

	/** Taps the first row, in any list on the screen, that shows the given text. */
	public static void clickRow(final Activity a, final String text) throws Exception {
		waitFor(() -> rowList(a.getWindow().getDecorView(), text) != null);
		AdapterView<?> lv = rowList(a.getWindow().getDecorView(), text);
		if (lv == null)
			throw new AssertionError("no row '" + text + "' in " + AppRun.texts(a));
		int i = rowIndex(lv, text);
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
	}

	private static AdapterView<?> rowList(View v, String text) {
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null && rowIndex((AdapterView<?>) v, text) >= 0)
			return (AdapterView<?>) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AdapterView<?> r = rowList(((ViewGroup) v).getChildAt(i), text);
				if (r != null)
					return r;
			}
		return null;
	}

	private static int rowIndex(AdapterView<?> lv, String text) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			List<String> t = new ArrayList<>();
			texts(lv.getAdapter().getView(i, null, lv), t);
			if (t.contains(text))
				return i;
		}
		return -1;
	}

	/** The texts of a view tree, visible or not. */
	public static void texts(View v, List<String> out) {
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	/** Runs the main looper until the condition holds (at most 60 s); returns whether it did. */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		return waitFor(condition, 60000);
	}

	private static boolean waitFor(Callable<Boolean> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	/**
	 * Like waitFor, but also runs the upload queue every two seconds, as its repeating alarm does
	 * (OperationQueueService).
	 */
	public static boolean waitForUpload(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			if (waitFor(condition, 2000))
				return true;
			org.robolectric.Robolectric.buildService(com.bradetia.ServiceBridge.client.OperationQueueService.class).create().startCommand(0, 1);
		}
		return false;
	}

	/** Runs the main looper (and lets the app's threads run) for the given time. */
	public static void idle(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The rows of a backend stand-in table whose field has the value. */
	public static List<JsonObject> rows(String table, String field, String value) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject r : AppRun.backend.rows(table))
			if (r.has(field) && !r.get(field).isJsonNull() && r.get(field).getAsString().equals(value))
				out.add(r);
		return out;
	}
}
