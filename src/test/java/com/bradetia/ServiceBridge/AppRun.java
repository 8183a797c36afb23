package com.bradetia.ServiceBridge;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.Launcher;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import backendstub.BackendStub;

/** Test helper: runs the app from its launcher against the backend stand-in, as a user would. */
public final class AppRun {
	public static final String PIN = "1234";
	public static BackendStub backend;
	public static final List<ActivityController<? extends Activity>> started = new ArrayList<>();
	private static final Set<Activity> paused = new HashSet<>();

	private static final ProxySelector LOCAL_ONLY = new ProxySelector() {
		@Override
		public List<Proxy> select(URI uri) {
			if ("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost())) {
				return Collections.singletonList(Proxy.NO_PROXY);
			}
			return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
		}

		@Override
		public void connectFailed(URI uri, SocketAddress address, IOException e) {
		}
	};

	private AppRun() {
	}

	/** Starts the backend stand-in with this device registered as company 1's technician (employee 101, team 1). */
	public static BackendStub startBackend() throws Exception {
		return startBackend(1, 101, 1);
	}

	/** Starts the backend stand-in with this device registered to a seeded company's employee and team. */
	public static BackendStub startBackend(long companyId, long employeeId, long teamId) throws Exception {
		startUnregistered();
		register(companyId, employeeId, teamId);
		return backend;
	}

	/**
	 * Registers the id the app reports as an active device of a seeded company, with the PIN
	 * {@link #PIN}, as the company's administrator would.
	 */
	public static void register(long companyId, long employeeId, long teamId) {
		JsonObject dev = new JsonObject();
		dev.addProperty("Identifier", deviceId());
		dev.addProperty("Pin", PIN);
		dev.addProperty("CompanyId", companyId);
		dev.addProperty("EmployeeId", employeeId);
		dev.addProperty("TeamId", teamId);
		dev.addProperty("Active", true);
		backend.put("Devices", dev);
	}

	/** Starts the backend stand-in with this device registered but inactive: a stopped demo, or one the office turned off. */
	public static void startInactive(boolean demo) throws Exception {
		startBackend();
		JsonObject d = backend.row("Devices", deviceId());
		d.addProperty("Active", false);
		d.addProperty("Demo", demo);
		backend.put("Devices", d);
	}

	/** The id the app reports for this device (its ANDROID_ID, which Robolectric leaves unset). */
	public static String deviceId() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		if (Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID) == null) {
			Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, "test-device-0001");
		}
		return Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
	}

	/** Starts the backend stand-in on a free port, with no device registered, and points the app's API URL setting at it. */
	public static BackendStub startUnregistered() throws Exception {
		// The code's own outside hosts (card gateways, directions) can't be had here: every host but this
		// machine goes to a port on it that refuses, so the code's failure handling runs.
		ProxySelector.setDefault(LOCAL_ONLY);
		if (backend != null) {
			backend.stop();
		}
		backend = BackendStub.start(0);
		// A process starts with no singletons: clear those a previous test's run left behind.
		reset(AppGlobal.class, "instance");
		reset(com.bradetia.IServiceBridge.GlobalController.class, "_psgc");
		reset(com.bradetia.IServiceBridge.BGUpdater.class, "instance");
		reset(com.bradetia.sb.timetracker.TimeTracker.class, "_instance");
		reset(com.bradetia.core.service.ServiceLocator.class, "_instance");
		reset(com.bradetia.ServiceBridge.service.notification.NotificationService.class, "_instance");
		reset(com.bradetia.ServiceBridge.devicelocation.DeviceLocationService.class, "Instance");
		reset(com.bradetia.IServiceBridge.GlobalController.class, "jobIdToOpen");
		reset(com.bradetia.sb.ui.state.TaskState.class, "taskIdToOpen");
		set(com.bradetia.IServiceBridge.GlobalController.class, "openNewJob", false);
		set(com.bradetia.IServiceBridge.GlobalController.class, "AllowAnytimeJobsChanged", true);
		// The paged sync keeps its progress in the storage of the application it first saw.
		set(com.bradetia.ServiceBridge.entity.PagedEntityHelper.class, "_storage",
				com.bradetia.core.applciation.CoreApplication.get().getKeyValueStorage("PagedEntityHelper"));
		// Screens register their fragments statically until paused; an earlier test's never were.
		reset(com.bradetia.sb.ui.fragment.task.TaskListFragment.class, "_instance");
		reset(com.bradetia.sb.ui.fragment.task.TaskFragment.class, "Instance");
		reset(com.bradetia.sb.ui.fragment.task.TaskTabFragment.class, "Instance");
		reset(com.bradetia.sb.ui.fragment.task.TaskNotesFragment.class, "Instance");
		reset(com.bradetia.sb.ui.fragment.CustomerNotesFragment.class, "_instance");
		reset(com.bradetia.sb.ui.fragment.CustomerLocationNotesFragment.class, "_instance");
		reset(com.bradetia.sb.ui.fragment.CustomerCustomFieldsFragment.class, "_instance");
		reset(com.bradetia.sb.ui.fragment.equipment.EquipmentCustomFieldsFragment.class, "_instance");
		reset(com.bradetia.ServiceBridge.equipment.serviceschedule.fragment.ServiceScheduleItemListFragment.class, "Instance");
		reset(com.bradetia.ServiceBridge.equipment.serviceschedule.fragment.ServiceScheduleDetailsFragment.class, "Instance");
		// FileProvider keeps the roots it resolved in a static cache, which would still point at
		// an earlier test's files directory.
		Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
		started.clear();
		paused.clear();
		deviceId();
		RuntimeEnvironment.getApplication().getSharedPreferences("ServiceCeoPrefs", Context.MODE_PRIVATE).edit()
				.putString("WS_URL", backend.url()).commit();
		// Cleared after the setting is written: an earlier test's thread may read the URL before.
		reset(com.bradetia.IServiceBridge.GlobalController.class, "sbAPIURL");
		// The system keeps the connectivity broadcast sticky: a receiver registered later gets it at once.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		return backend;
	}

	private static void reset(Class<?> c, String field) throws Exception {
		set(c, field, null);
	}

	private static void set(Class<?> c, String field, Object value) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Starts the launcher and follows the screens it opens until nothing changes. */
	public static Activity launch() {
		ActivityController<Launcher> c = Robolectric.buildActivity(Launcher.class).setup();
		started.add(c);
		// The launcher opens its first screen once its worker has checked the device; on a busy
		// machine that can take longer than settle's quiet time.
		Activity a = settle(c.get());
		long end = System.currentTimeMillis() + 60000;
		while (a instanceof Launcher && System.currentTimeMillis() < end) {
			a = settle(a);
		}
		return a;
	}

	/** Types the PIN on the login screen, presses the login button and follows the screens that open. */
	public static Activity login(Activity loginView, String pin) {
		((EditText) loginView.findViewById(R.id.et_password)).setText(pin);
		loginView.findViewById(R.id.bt_sign_in).performClick();
		return settle(loginView);
	}

	/** Starts the app and logs in with the seeded PIN. */
	public static Activity loggedIn() throws Exception {
		startBackend();
		return login(launch(), PIN);
	}

	/** Starts the app as company 2's technician (SB360: employee 2101, team 2001) and logs in; returns the dashboard. */
	public static Activity sb360() throws Exception {
		startBackend(2, 2101, 2001);
		return login(launch(), PIN);
	}

	/**
	 * Runs the main looper, starting each activity the app asks for (oldest first, pausing the one it
	 * covers, as Android does), until the screen stays the same.
	 */
	public static Activity settle(Activity current) {
		long quietSince = System.currentTimeMillis();
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1500) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			LinkedList<Intent> asked = new LinkedList<>();
			Intent next;
			while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				asked.addFirst(next);
			}
			for (Intent intent : asked) {
				if (intent.getComponent() == null) {
					continue;
				}
				for (ActivityController<? extends Activity> c : started) {
					if (c.get() == current && !current.isFinishing() && !paused.contains(current)) {
						c.pause();
						paused.add(current);
					}
				}
				current = start(intent);
				quietSince = System.currentTimeMillis();
			}
			if (asked.isEmpty()) {
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		return current;
	}

	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
			started.add(c);
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper until the condition holds or the time runs out; returns whether it held. */
	public static boolean waitFor(Callable<Boolean> condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		try {
			while (System.currentTimeMillis() < end) {
				Shadows.shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return true;
				}
				Thread.sleep(50);
			}
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			return condition.call();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds (at most 60 s); returns whether it did. */
	public static boolean waitFor(Callable<Boolean> condition) {
		return waitFor(condition, 60000);
	}

	/** Like waitFor, but fails naming what it waited for when the condition never holds. */
	public static void waitFor(String what, Callable<Boolean> condition) {
		if (!waitFor(condition)) {
			throw new AssertionError("timed out waiting for " + what);
		}
	}

	/** Like waitFor, but fails with what the screen shows when the condition never holds. */
	public static void waitFor(Activity a, Callable<Boolean> condition) {
		if (!waitFor(condition)) {
			throw new AssertionError("timed out; screen shows " + texts(a));
		}
	}

	/** Runs the main looper until a text view on the screen shows the text or a list row holds it (at most 60 s). */
	public static void waitForText(Activity a, String text) {
		View root = a.getWindow().getDecorView();
		if (!waitFor(() -> withText(root, text) != null || rowList(root, text) != null)) {
			throw new AssertionError("'" + text + "' never showed in " + texts(root));
		}
	}

	/** From the dashboard: the work-order list, then the job whose row shows "#" + its number. */
	public static Activity openJob(Activity dashboard, String jobNumText) {
		return openJob(dashboard, "Work orders", jobNumText);
	}

	/** From the dashboard: the job list with the given title, then the job whose row shows "#" + its number. */
	public static Activity openJob(Activity dashboard, String list, String jobNumText) {
		clickRow(dashboard, list);
		Activity jobs = settle(dashboard);
		clickRow(jobs, "#" + jobNumText);
		return settle(jobs);
	}

	/** Taps the tab with the title (a tab with content shows it after a check mark); returns the screen once settled. */
	public static Activity tab(Activity a, String title) {
		View tab = tab(a.getWindow().getDecorView(), title);
		if (tab == null) {
			throw new AssertionError("no tab " + title + " in " + texts(a));
		}
		tab.performClick();
		return settle(a);
	}

	/** The last tab, in the tab bars under v, that shows the title. */
	private static View tab(View v, String title) {
		View found = null;
		if (v.getId() == R.id.tab_control_fragment_tab_layout) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				List<String> t = texts(((ViewGroup) v).getChildAt(i));
				if (t.contains(title) || t.contains("\u2713 " + title)) {
					found = ((ViewGroup) v).getChildAt(i);
				}
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View t = tab(((ViewGroup) v).getChildAt(i), title);
				if (t != null) {
					found = t;
				}
			}
		}
		return found;
	}

	/**
	 * Taps a row of the first list on the screen with a row that holds the text: the last row that shows
	 * exactly the text (a section title comes first), else the first that holds it.
	 */
	public static void clickRow(Activity a, String text) {
		clickRow(a.getWindow().getDecorView(), text);
	}

	/** The same in the lists under root (or root itself), once a row holds the text. */
	public static void clickRow(View root, String text) {
		if (!waitFor(() -> rowList(root, text) != null)) {
			throw new AssertionError("no row '" + text + "' in " + texts(root));
		}
		AdapterView<?> lv = rowList(root, text);
		int row = rowIndex(lv, text);
		for (int i = row + 1; i < lv.getAdapter().getCount(); i++) {
			if (texts(lv.getAdapter().getView(i, null, lv)).contains(text)) {
				row = i;
			}
		}
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, lv.getAdapter().getItemId(row));
	}

	/** The first visible list under v (or v itself) with a row that holds the text, or null. */
	static AdapterView<?> rowList(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null && rowIndex((AdapterView<?>) v, text) >= 0) {
			return (AdapterView<?>) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AdapterView<?> r = rowList(((ViewGroup) v).getChildAt(i), text);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	/** The position of the first row of the list with a text that holds the text, or -1. */
	static int rowIndex(AdapterView<?> lv, String text) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			for (String t : texts(lv.getAdapter().getView(i, null, lv))) {
				if (t.contains(text)) {
					return i;
				}
			}
		}
		return -1;
	}

	/** The dialog shown last, if it still shows. */
	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The texts the dialog shown last shows (title, message, buttons); empty when none shows. */
	public static List<String> dialogTexts() {
		Dialog d = dialog();
		if (d == null) {
			return new ArrayList<>();
		}
		return texts(d.getWindow().getDecorView());
	}

	/** The visible text view under v with exactly this text, or null. */
	public static TextView withText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView r = withText(((ViewGroup) v).getChildAt(i), text);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	/** The live rows of a backend stand-in table whose field has the value. */
	public static List<JsonObject> backendRows(String table, String field, Object value) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject r : backend.rows(table)) {
			if (r.has(field) && !r.get(field).isJsonNull() && r.get(field).getAsString().equals(String.valueOf(value))) {
				out.add(r);
			}
		}
		return out;
	}

	/** The texts of the visible text views, in layout order. */
	public static List<String> texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	public static List<String> texts(View root) {
		List<String> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static void png(Activity a, String path) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream(path)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}
}
