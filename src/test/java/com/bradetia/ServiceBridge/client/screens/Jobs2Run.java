package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** Test steps for the job tab tests: log in, move between screens as the system does, answer dialogs. */
final class Jobs2Run {
	private Jobs2Run() {
	}

	/** Starts the backend stand-in and the app, signs in with the seeded PIN; returns the dashboard. */
	static Activity login() throws Exception {
		return AppRun.loggedIn();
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

	/** The fragment shown in the job screen's tab area. */
	@SuppressWarnings("unchecked")
	static <T extends Fragment> T tabFragment(Activity job) {
		return (T) ((FragmentActivity) job).getSupportFragmentManager().findFragmentById(R.id.fragment_screen_job_view_main_fragment_spot);
	}

	/** Picks the list entry with the given text in the dialog shown last. */
	static void chooseInDialog(String text) {
		Dialog d = AppRun.dialog();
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
		Dialog d = AppRun.dialog();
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
		return firstEdit(AppRun.dialog().getWindow().getDecorView());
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
		Dialog d = AppRun.dialog();
		if (d == null)
			return null;
		TextView m = d.findViewById(android.R.id.message);
		return m == null ? null : m.getText().toString();
	}

	/** The nearest clickable view holding a text view with exactly this text. */
	static View clickableWithText(View root, String text) {
		View t = AppRun.withText(root, text);
		if (t == null)
			throw new AssertionError("no view with text '" + text + "' in " + AppRun.texts(root));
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


}