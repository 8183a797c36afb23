package com.bradetia.ServiceBridge;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Test steps for the photo, signature and custom form tests: tap views by text, answer dialogs, draw and pick pictures. */
public final class FormsRun {
	private FormsRun() {
	}

	/** Backend stand-in, launcher, login with the seeded PIN; returns the dashboard. */
	public static Activity dashboard() throws Exception {
		return AppRun.loggedIn();
	}

	/** Taps the clickable view holding the given text, then lets the app settle. */
	public static Activity click(Activity a, String text) {
		View t = AppRun.withText(a.getWindow().getDecorView(), text);
		if (t == null)
			throw new AssertionError("no view '" + text + "' in " + AppRun.texts(a));
		View v = t;
		while (v != null && !v.isClickable())
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		(v == null ? t : v).performClick();
		return AppRun.settle(a);
	}

	/** Taps the view showing childText inside the first row that shows rowText. */
	public static void clickInRow(Activity a, String rowText, String childText) {
		AdapterView<?> lv = AppRun.rowList(a.getWindow().getDecorView(), rowText);
		if (lv == null)
			throw new AssertionError("no row '" + rowText + "' in " + AppRun.texts(a));
		View row = lv.getAdapter().getView(AppRun.rowIndex(lv, rowText), null, (ViewGroup) lv);
		View t = AppRun.withText(row, childText);
		if (t == null)
			throw new AssertionError("no '" + childText + "' in row " + AppRun.texts(row));
		t.performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses the first row that shows the given text. */
	public static void longClickRow(Activity a, String text) {
		AdapterView<?> lv = AppRun.rowList(a.getWindow().getDecorView(), text);
		if (lv == null)
			throw new AssertionError("no row '" + text + "' in " + AppRun.texts(a));
		int i = AppRun.rowIndex(lv, text);
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
	}

	/** The texts of all rows of the lists on the screen. */
	public static List<String> rows(Activity a) {
		List<String> out = new ArrayList<>();
		rows(a.getWindow().getDecorView(), out);
		return out;
	}

	private static void rows(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof ListView && ((ListView) v).getAdapter() != null) {
			ListView lv = (ListView) v;
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				out.add(String.join(" ", AppRun.texts(lv.getAdapter().getView(i, null, lv))));
			return;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				rows(((ViewGroup) v).getChildAt(i), out);
	}

	/** The input of the given type that belongs to the form field labelled label (the nearest one around the label). */
	public static <T extends View> T field(Activity a, String label, Class<T> type) {
		View l = AppRun.withText(a.getWindow().getDecorView(), label);
		if (l == null)
			throw new AssertionError("no field '" + label + "' in " + AppRun.texts(a));
		for (View v = l; v.getParent() instanceof View; v = (View) v.getParent()) {
			T t = first(v, type);
			if (t != null)
				return t;
		}
		throw new AssertionError("no " + type.getSimpleName() + " near '" + label + "'");
	}

	/** The inputs of the given type of every form field labelled label, in screen order (repeated sections). */
	public static <T extends View> List<T> fields(Activity a, String label, Class<T> type) {
		List<TextView> labels = new ArrayList<>();
		allWithText(a.getWindow().getDecorView(), label, labels);
		List<T> out = new ArrayList<>();
		for (TextView l : labels)
			for (View v = l; v.getParent() instanceof View; v = (View) v.getParent()) {
				T t = first(v, type);
				if (t != null) {
					out.add(t);
					break;
				}
			}
		return out;
	}

	private static void allWithText(View v, String text, List<TextView> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			out.add((TextView) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				allWithText(((ViewGroup) v).getChildAt(i), text, out);
	}

	private static <T extends View> T first(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = first(((ViewGroup) v).getChildAt(i), type);
				if (t != null)
					return t;
			}
		return null;
	}

	/** Scrolls the form's list (RecyclerView) until a view with the text is on screen; returns that view. */
	public static TextView scrollTo(Activity a, String text) {
		android.support.v7.widget.RecyclerView rv = first(a.getWindow().getDecorView(), android.support.v7.widget.RecyclerView.class);
		for (int i = 0; rv != null && rv.getAdapter() != null && i < rv.getAdapter().getItemCount() && AppRun.withText(a.getWindow().getDecorView(), text) == null; i++) {
			rv.scrollToPosition(i);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		TextView t = AppRun.withText(a.getWindow().getDecorView(), text);
		if (t == null)
			throw new AssertionError("no '" + text + "' in " + AppRun.texts(a));
		return t;
	}

	/** Taps "New Form" on the form list and, when the chooser shows, picks the form; returns the form screen. */
	public static Activity newForm(Activity list, String formName) {
		AppRun.withText(list.getWindow().getDecorView(), "New Form").performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		Dialog d = AppRun.dialog();
		if (d != null && AppRun.texts(d.getWindow().getDecorView()).contains("Choose form"))
			answer(list, formName);
		return AppRun.settle(list);
	}

	/**
	 * Leaves the top screen as Back or its own finish does: the screen under it gets the result the top one set
	 * (when it was started for one) and comes to the front again.
	 */
	public static Activity back(Activity top, Activity under) {
		if (!top.isFinishing())
			top.finish();
		try {
			Shadows.shadowOf(under).receiveResult(top.getIntent(), Shadows.shadowOf(top).getResultCode(), Shadows.shadowOf(top).getResultIntent());
		} catch (RuntimeException notForResult) {
			// started without asking for a result
		}
		for (org.robolectric.android.controller.ActivityController<? extends Activity> c : AppRun.started)
			if (c.get() == under) {
				if (((android.support.v4.app.FragmentActivity) under).getLifecycle().getCurrentState().isAtLeast(android.arch.lifecycle.Lifecycle.State.RESUMED))
					c.pause();
				c.resume();
			}
		return AppRun.settle(under);
	}

	/** The screen comes back to the front after an app outside this one (camera, gallery) covered it. */
	public static void resume(Activity a) {
		for (org.robolectric.android.controller.ActivityController<? extends Activity> c : AppRun.started)
			if (c.get() == a)
				c.pause().resume();
		AppRun.settle(a);
	}

	/** Taps the item or button with the given text in the dialog shown last (no settle: a started activity stays queued). */
	public static void answer(Activity a, String text) {
		Dialog d = AppRun.dialog();
		if (d == null)
			throw new AssertionError("no dialog showing for '" + text + "'");
		View root = d.getWindow().getDecorView();
		AdapterView<?> lv = AppRun.rowList(root, text);
		if (lv != null) {
			int i = AppRun.rowIndex(lv, text);
			lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
		} else {
			View t = AppRun.withText(root, text);
			if (t == null)
				throw new AssertionError("no '" + text + "' in dialog " + AppRun.texts(root));
			View v = t;
			while (v != null && !v.isClickable())
				v = v.getParent() instanceof View ? (View) v.getParent() : null;
			(v == null ? t : v).performClick();
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types text into the first edit field of the dialog shown last. */
	public static void typeInDialog(String text) {
		EditText e = firstEdit(AppRun.dialog().getWindow().getDecorView());
		if (e == null)
			throw new AssertionError("no edit field in dialog " + AppRun.dialogTexts());
		e.setText(text);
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

	/**
	 * The activity (outside the app: camera, gallery) the screen started for a result whose class name or action
	 * is the given one.
	 */
	public static org.robolectric.shadows.ShadowActivity.IntentForResult startedForResult(Activity a, String classOrAction) {
		org.robolectric.shadows.ShadowActivity.IntentForResult r, found = null;
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		while ((r = Shadows.shadowOf(a).getNextStartedActivityForResult()) != null)
			if (classOrAction.equals(r.intent.getAction()) || r.intent.getComponent() != null && classOrAction.equals(r.intent.getComponent().getClassName()))
				found = r;
		if (found == null)
			throw new AssertionError("no activity started for " + classOrAction);
		return found;
	}

	/** Draws a stroke on the signature/drawing pad, taps its capture button and waits until it finishes; returns it. */
	public static Activity drawAndCapture(Activity pad) {
		View view = padView(pad.getWindow().getDecorView());
		if (view == null)
			throw new AssertionError("no drawing view in " + AppRun.texts(pad));
		long t = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 20, 20, 0));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 60, 50, 0));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, 120, 80, 0));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 30, android.view.MotionEvent.ACTION_UP, 120, 80, 0));
		pad.findViewById(R.id.bt_signature_capture).performClick();
		if (!AppRun.waitFor(pad::isFinishing))
			throw new AssertionError("the pad did not finish");
		return pad;
	}

	private static View padView(View v) {
		if (v.getClass().getName().endsWith("JobDrawSignatureView$MyView"))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = padView(((ViewGroup) v).getChildAt(i));
				if (r != null)
					return r;
			}
		return null;
	}

	/** Writes a small JPEG picture, as a camera or gallery would leave it. */
	public static File jpeg(File f, int color) throws Exception {
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(color);
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		return f;
	}
}
