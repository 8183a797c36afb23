package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.R;

import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test steps for the job tab tests: log in, open a job from the job list, pick a tab, find views by text. */
final class Jobs2Run {
	private Jobs2Run() {
	}

	/** Starts the backend stand-in and the app, signs in with the seeded PIN; returns the dashboard. */
	static Activity login() throws Exception {
		return login(null);
	}

	/**
	 * The same with a fresh backend stand-in (seed data) and the given device settings added to it
	 * first (key, value, key, value, ...).
	 */
	static Activity login(String... deviceSettings) throws Exception {
		// each test has its own files directory, but the file provider keeps the first one it saw
		java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
		if (AppRun.backend != null)
			AppRun.backend.stop();
		AppRun.backend = null;
		AppRun.startBackend();
		for (int i = 0; deviceSettings != null && i < deviceSettings.length; i += 2) {
			JsonObject s = new JsonObject();
			s.addProperty("key", deviceSettings[i]);
			s.addProperty("value", deviceSettings[i + 1]);
			AppRun.backend.put("DeviceSettings", s);
		}
		Activity a = AppRun.launch();
		((EditText) a.findViewById(R.id.et_password)).setText("1234");
		a.findViewById(R.id.bt_sign_in).performClick();
		return AppRun.settle(a);
	}

	/** From the dashboard: opens the work-order list, taps the job whose row shows the given number. */
	static Activity openJob(Activity dashboard, String jobNumText) {
		waitForText(dashboard, "Work orders");
		clickRow(dashboard, "Work orders");
		Activity list = AppRun.settle(dashboard);
		waitForText(list, "#" + jobNumText);
		clickRow(list, "#" + jobNumText);
		return AppRun.settle(list);
	}

	/** Runs the main looper until a text view or list row with the text shows (60 s at most). */
	static void waitForText(Activity a, String text) {
		long end = System.currentTimeMillis() + 60000;
		View root = a.getWindow().getDecorView();
		while (withText(root, text) == null && rowList(root, text) == null) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("'" + text + "' never showed in " + texts(root));
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Taps the first row, in any list on the screen, that shows the given text. */
	static void clickRow(Activity a, String text) {
		AdapterView<?> lv = rowList(a.getWindow().getDecorView(), text);
		if (lv == null)
			throw new AssertionError("no row '" + text + "' in " + texts(a.getWindow().getDecorView()));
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
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			for (String t : texts(lv.getAdapter().getView(i, null, (ViewGroup) lv)))
				if (t.contains(text))
					return i;
		return -1;
	}

	/**
	 * Like AppRun.settle, but as the system does it: the screen in front is paused and stopped
	 * before the next one it asked for is started.
	 */
	static Activity forward(Activity current) {
		long quietSince = System.currentTimeMillis();
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1500) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				for (ActivityController<? extends Activity> c : AppRun.started)
					if (c.get() == current)
						toStopped(c);
				current = AppRun.start(next);
				quietSince = System.currentTimeMillis();
				continue;
			}
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				break;
			}
		}
		return current;
	}

	/** Pauses and stops the activity, as far as it is not yet. */
	static ActivityController<? extends Activity> toStopped(ActivityController<? extends Activity> c) {
		Lifecycle.State st = ((LifecycleOwner) c.get()).getLifecycle().getCurrentState();
		if (st.isAtLeast(Lifecycle.State.RESUMED))
			c.pause();
		if (st.isAtLeast(Lifecycle.State.STARTED))
			c.stop();
		return c;
	}

	/**
	 * What the system does when screens close: destroys the finished activities and brings the one
	 * beneath back to the front (restart, start, resume); repeats while that one closes itself.
	 * Returns the activity now in front.
	 */
	static Activity back() {
		while (true) {
			ActivityController<? extends Activity> top = null;
			for (int i = AppRun.started.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> c = AppRun.started.get(i);
				if (c.get().isFinishing()) {
					if (!c.get().isDestroyed())
						toStopped(c).destroy();
					AppRun.started.remove(i);
				} else if (top == null)
					top = c;
			}
			if (top == null)
				return null;
			toStopped(top).restart().start().resume();
			Activity a = AppRun.settle(top.get());
			if (!top.get().isFinishing())
				return a;
		}
	}

	/** Runs the main looper until the condition holds (60 s at most); fails with the message otherwise. */
	static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The live backend rows of a table whose field has the given value. */
	static List<JsonObject> backendRows(String table, String field, long value) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject r : AppRun.backend.rows(table))
			if (r.has(field) && !r.get(field).isJsonNull() && r.get(field).getAsLong() == value)
				out.add(r);
		return out;
	}

	/** The fragment shown in the job screen's tab area. */
	@SuppressWarnings("unchecked")
	static <T extends Fragment> T tabFragment(Activity job) {
		return (T) ((FragmentActivity) job).getSupportFragmentManager().findFragmentById(R.id.fragment_screen_job_view_main_fragment_spot);
	}

	/** The dialog shown last, if it is still showing. */
	static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Picks the list entry with the given text in the dialog shown last. */
	static void chooseInDialog(String text) {
		Dialog d = dialog();
		ListView lv = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getListView()
				: ((android.support.v7.app.AlertDialog) d).getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (text.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
				Shadows.shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no entry '" + text + "' in the dialog");
	}

	/** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog shown last. */
	static void pressInDialog(int which) {
		Dialog d = dialog();
		if (d instanceof android.app.AlertDialog)
			((android.app.AlertDialog) d).getButton(which).performClick();
		else
			((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first text field of the dialog shown last. */
	static EditText dialogEdit() {
		// the dialog fills its field as it shows
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return firstEdit(dialog().getWindow().getDecorView());
	}

	private static EditText firstEdit(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = firstEdit(((ViewGroup) v).getChildAt(i));
				if (e != null)
					return e;
			}
		return null;
	}

	/** The message of the dialog shown last. */
	static String dialogMessage() {
		Dialog d = dialog();
		if (d == null)
			return null;
		TextView m = d.findViewById(android.R.id.message);
		return m == null ? null : m.getText().toString();
	}

	/** Taps the job tab with the given title; returns the job screen after it settles. */
	static Activity tab(Activity job, String title) {
		View root = job.getWindow().getDecorView();
		// a tab title may carry a check mark when the tab has content ("✓ Notes")
		clickableWithText(root, withText(root, title) == null ? "\u2713 " + title : title).performClick();
		return AppRun.settle(job);
	}

	/** The nearest clickable view holding a text view with exactly this text. */
	static View clickableWithText(View root, String text) {
		View t = withText(root, text);
		if (t == null)
			throw new AssertionError("no view with text '" + text + "' in " + texts(root));
		View v = t;
		while (v != null && !v.isClickable())
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		return v == null ? t : v;
	}

	/** The view with the given content description. */
	@SuppressWarnings("unchecked")
	static <T extends View> T byDescription(Activity a, String description) {
		ArrayList<View> found = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		if (found.isEmpty())
			throw new AssertionError("no view described '" + description + "'");
		return (T) found.get(0);
	}

	static TextView withText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView r = withText(((ViewGroup) v).getChildAt(i), text);
				if (r != null)
					return r;
			}
		return null;
	}

	static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}
}
