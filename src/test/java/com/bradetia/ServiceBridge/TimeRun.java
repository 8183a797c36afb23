package com.bradetia.ServiceBridge;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Test steps for the time card, time tracker and timesheet tests: taps rows, buttons and dialogs. */
public final class TimeRun {
	private TimeRun() {
	}

	/** The view of the last row, in any list on the screen, that shows the given text (as its adapter makes it). */
	public static View rowView(Activity a, String text) {
		waitForRow(a, text);
		for (AdapterView<?> lv : lists(a.getWindow().getDecorView()))
			for (int i = lv.getAdapter().getCount() - 1; i >= 0; i--) {
				View v = lv.getAdapter().getView(i, null, lv);
				if (AppRun.texts(v).contains(text))
					return v;
			}
		throw new AssertionError("no row '" + text + "' in " + AppRun.texts(a));
	}

	/** The shown row of a RecyclerView on the screen that holds the given text. */
	public static View recyclerRow(Activity a, String text) {
		for (RecyclerView rv : recyclers(a.getWindow().getDecorView()))
			for (int i = 0; i < rv.getChildCount(); i++)
				if (AppRun.texts(rv.getChildAt(i)).contains(text))
					return rv.getChildAt(i);
		throw new AssertionError("no row '" + text + "' in " + rows(a));
	}

	/** Long-presses the last row, in any list on the screen, that shows the given text. */
	public static void longClickRow(Activity a, String text) {
		for (AdapterView<?> lv : lists(a.getWindow().getDecorView()))
			for (int i = lv.getAdapter().getCount() - 1; i >= 0; i--)
				if (AppRun.texts(lv.getAdapter().getView(i, null, lv)).contains(text)) {
					lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
					AppRun.settle(a);
					return;
				}
		throw new AssertionError("no row '" + text + "' in " + AppRun.texts(a));
	}

	/** Taps the item with this text in the list of the dialog shown last (an AlertDialog's items). */
	public static void clickDialogItem(String text) {
		Dialog d = AppRun.dialog();
		if (d == null)
			throw new AssertionError("no dialog");
		for (AdapterView<?> lv : lists(d.getWindow().getDecorView()))
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				if (text.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
					lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
					Shadows.shadowOf(Looper.getMainLooper()).idle();
					return;
				}
		throw new AssertionError("no item '" + text + "' in " + AppRun.texts(d.getWindow().getDecorView()));
	}

	/** Presses a button of the dialog shown last (DialogInterface.BUTTON_POSITIVE, ...). */
	public static void clickDialogButton(int which) {
		Dialog d = AppRun.dialog();
		if (d instanceof android.app.AlertDialog)
			((android.app.AlertDialog) d).getButton(which).performClick();
		else if (d instanceof android.support.v7.app.AlertDialog)
			((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
		else
			throw new AssertionError("no alert dialog: " + d);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits, running the main looper, until a row with this text shows (lists fill as data arrives). */
	private static void waitForRow(final Activity a, final String text) {
		AppRun.waitFor(() -> rows(a).toString().contains(text));
	}

	/** The texts of every row of the lists on the screen, visible or not, one list entry per row. */
	public static List<List<String>> rows(Activity a) {
		List<List<String>> out = new ArrayList<>();
		for (AdapterView<?> lv : lists(a.getWindow().getDecorView()))
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				out.add(AppRun.texts(lv.getAdapter().getView(i, null, lv)));
		for (RecyclerView rv : recyclers(a.getWindow().getDecorView()))
			for (int i = 0; i < rv.getChildCount(); i++)
				out.add(AppRun.texts(rv.getChildAt(i)));
		return out;
	}

	/** The first visible view in the tree showing exactly this text. */
	public static View view(View root, String text) {
		View v = AppRun.withText(root, text);
		if (v == null)
			throw new AssertionError("no view '" + text + "' in " + AppRun.texts(root));
		return v;
	}

	/** Clicks the view showing this text on the activity's screen; returns the screen shown then. */
	public static Activity click(Activity a, String text) {
		view(a.getWindow().getDecorView(), text).performClick();
		return AppRun.settle(a);
	}

	/** Brings an activity of this run back to the front, as Android does when the one above it finishes. */
	public static Activity resume(Activity a) {
		for (ActivityController<? extends Activity> c : AppRun.started)
			if (c.get() == a) {
				c.pause().resume();
				break;
			}
		return AppRun.settle(a);
	}

	private static List<AdapterView<?>> lists(View v) {
		List<AdapterView<?>> out = new ArrayList<>();
		find(v, AdapterView.class, out);
		List<AdapterView<?>> res = new ArrayList<>();
		for (Object o : out)
			if (((AdapterView<?>) o).getAdapter() != null)
				res.add((AdapterView<?>) o);
		return res;
	}

	private static List<RecyclerView> recyclers(View v) {
		List<RecyclerView> out = new ArrayList<>();
		find(v, RecyclerView.class, out);
		return out;
	}

	@SuppressWarnings("unchecked")
	private static <T> void find(View v, Class<?> type, List<T> out) {
		if (type.isInstance(v))
			out.add((T) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				find(((ViewGroup) v).getChildAt(i), type, out);
	}
}
