package com.bradetia.sb.ui.activity;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.entity.PagedEntityHelper;

import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** Test helper for the customers and tasks screens: login, dashboard rows, waiting on the app's threads. */
final class CustomersRun {
	private CustomersRun() {
	}

	/** Starts the backend stand-in, logs in and waits for the customer sync. */
	static Activity dashboard() throws Exception {
		AppRun.startBackend();
		return login();
	}

	/** Starts the app, logs in with the seeded PIN and waits for the catalogue and customer sync. */
	static Activity login() throws Exception {
		Activity a = AppRun.login(AppRun.launch(), AppRun.PIN);
		AppRun.waitFor(a, () -> PagedEntityHelper.getLastSuccessfulAllEntitySyncDateTime() != null);
		return a;
	}

	static int count(Class<?> type, String sql) throws Exception {
		return AppGlobal.getInstance().GC.getDBHelper().dbService().getEnitiesDB(sql, type, null).size();
	}

	/** Clicks the last dashboard row that shows the title and follows the screen it opens. */
	static Activity openFromDashboard(Activity dashboard, String title) {
		AppRun.clickRow((ListView) dashboard.findViewById(R.id.lv_dashboard), title);
		return AppRun.settle(dashboard);
	}

	/** Clicks the action icon at the index in the phone top bar. */
	static void action(Activity a, int index) {
		ViewGroup bar = (ViewGroup) a.findViewById(R.id.single_fragment_layout_top_bar).findViewById(R.id.top_bar_action_layout);
		if (bar.getChildCount() <= index) {
			throw new AssertionError("top bar has " + bar.getChildCount() + " actions; screen shows " + AppRun.texts(a));
		}
		bar.getChildAt(index).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the dialog shown last, or null. */
	static String dialogMessage() {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) {
			return null;
		}
		TextView message = (TextView) d.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	/** Dismisses the dialog shown last. */
	static void dismissDialog() {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (d != null) {
			d.dismiss();
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the customers screen from the dashboard and the customer tab of one of its locations. */
	static Activity openLocation(Activity dashboard, String search, String customer, String location) throws Exception {
		final Activity a = openFromDashboard(dashboard, "Customers");
		type(a.getWindow().getDecorView(), R.id.search_fragment_search_edit, search);
		final ListView results = (ListView) a.findViewById(R.id.search_fragment_result_list);
		AppRun.waitFor(a, () -> shows(results, customer));
		AppRun.clickRow(results, customer);
		AppRun.waitFor(a, () -> a.findViewById(R.id.customer_location_list_fragment_list) != null);
		AppRun.clickRow((ListView) a.findViewById(R.id.customer_location_list_fragment_list), location);
		AppRun.waitFor(a, () -> a.findViewById(R.id.customer_fragment_customer_name) != null);
		return a;
	}

	static List<View> all(View root) {
		List<View> out = new ArrayList<>();
		out.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				out.addAll(all(((ViewGroup) root).getChildAt(i)));
			}
		}
		return out;
	}

	/** The first visible text on screen that contains the part. */
	static String textContaining(Activity a, String part) {
		for (String t : AppRun.texts(a)) {
			if (t.contains(part)) {
				return t;
			}
		}
		return null;
	}

	/** Waits until a visible text view on screen contains the text. */
	static void waitForTextPart(final Activity a, final String part) throws Exception {
		AppRun.waitFor(a, () -> {
			for (String t : AppRun.texts(a)) {
				if (t.contains(part)) {
					return true;
				}
			}
			return false;
		});
	}

	/** Clicks the last action icon in the phone top bar. */
	static void lastAction(Activity a) {
		ViewGroup bar = (ViewGroup) a.findViewById(R.id.single_fragment_layout_top_bar).findViewById(R.id.top_bar_action_layout);
		action(a, bar.getChildCount() - 1);
	}

	/** Taps the view with a touch down and up at its middle, as a finger does. */
	static void tap(View v) {
		long t = android.os.SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses back and idles the main looper. */
	static void back(Activity a) {
		a.onBackPressed();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the text into the edit text of the dialog shown last and presses its positive button. */
	static void answerEditTextDialog(String text) {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edit_text_dialog_edit_text)).setText(text);
		d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity intent the screen or the application started, or null. */
	static android.content.Intent nextStarted(Activity a) {
		android.content.Intent i = Shadows.shadowOf(a).getNextStartedActivity();
		return i != null ? i : Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Taps the child of a RecyclerView (whose item touch listeners see the tap) at its middle. */
	static void tapRow(android.support.v7.widget.RecyclerView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (shows(row, text)) {
				long t = android.os.SystemClock.uptimeMillis();
				float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
				list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
				list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
				Shadows.shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + AppRun.texts(list));
	}

	/** Picks the item with the text in the list dialog shown last. */
	static void pickDialogItem(String text) {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		ListView list = d.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				Shadows.shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no dialog item " + text);
	}

	/** The first RecyclerView on screen that shows the text. */
	static View listShowing(Activity a, String text) {
		for (View v : all(a.getWindow().getDecorView())) {
			if (v instanceof android.support.v7.widget.RecyclerView && shows(v, text)) {
				return v;
			}
		}
		throw new AssertionError("no list shows " + text + " in " + AppRun.texts(a));
	}

	/** The row of the list that shows the text. */
	static View rowShowing(ViewGroup list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (shows(list.getChildAt(i), text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text + " in " + AppRun.texts(list));
	}

	/** Types into the first EditText below the root that is shown. */
	static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	/** True when a visible text view below v contains the text. */
	static boolean shows(View v, String text) {
		for (String t : AppRun.texts(v)) {
			if (t.contains(text)) {
				return true;
			}
		}
		return false;
	}
}
