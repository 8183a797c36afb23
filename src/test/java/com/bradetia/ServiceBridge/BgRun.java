package com.bradetia.ServiceBridge;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.Shadows;

import java.util.concurrent.Callable;

/** Test steps for the background-jobs tests: signs in and waits for the app's worker threads. */
public final class BgRun {
	private BgRun() {
	}

	/** Starts the app (backend already started) and signs in with the seeded PIN when it asks for one; returns the dashboard. */
	public static Activity signIn() {
		Activity a = AppRun.launch();
		return a.findViewById(com.bradetia.ServiceBridge.R.id.et_password) != null ? AppRun.login(a, AppRun.PIN) : a;
	}

	/**
	 * Like AppRun.waitFor, but also runs the upload queue every two seconds, as its repeating alarm does
	 * (OperationQueueService).
	 */
	public static boolean waitForUpload(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			if (AppRun.waitFor(condition, 2000))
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
}
