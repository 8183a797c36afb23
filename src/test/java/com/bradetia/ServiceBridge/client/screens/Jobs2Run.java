package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.R;

import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** Test steps for the job tab tests: log in, open a job from the job list, pick a tab, find views by text. */
final class Jobs2Run {
	private Jobs2Run() {
	}

	/** Starts the backend stand-in and the app, signs in with the seeded PIN; returns the dashboard. */
	static Activity login() throws Exception {
		AppRun.startBackend();
		Activity a = AppRun.launch();
		((EditText) a.findViewById(R.id.et_password)).setText("1234");
		a.findViewById(R.id.bt_sign_in).performClick();
		return AppRun.settle(a);
	}

	/** From the dashboard: opens the work-order list, taps the job whose row shows the given number. */
	static Activity openJob(Activity dashboard, String jobNumText) {
		waitForText(dashboard, "Jobs due today");
		clickRow(dashboard, "Jobs due today");
		Activity list = AppRun.settle(dashboard);
		waitForText(list, "#" + jobNumText);
		clickRow(list, "#" + jobNumText);
		return AppRun.settle(list);
	}

	/** Runs the main looper until a text view or list row with the text shows (20 s at most). */
	static void waitForText(Activity a, String text) {
		long end = System.currentTimeMillis() + 20000;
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
			if (texts(lv.getAdapter().getView(i, null, (ViewGroup) lv)).contains(text))
				return i;
		return -1;
	}

	/** Taps the job tab with the given title; returns the job screen after it settles. */
	static Activity tab(Activity job, String title) {
		clickableWithText(job.getWindow().getDecorView(), title).performClick();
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
