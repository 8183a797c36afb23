package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.client.AppGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
	@Test
	public void smoke() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		Activity a = AppRun.loggedIn();
		System.out.println("SHOWS " + a.getClass().getName());
		GlobalController GC = AppGlobal.getInstance().GC;
		GC.putSelectedJobId(1002);
		GC.putPrfInteger("VS_JOB_PAYMENT_TYPE", -1);
		GC.showState(550);
		for (ActivityController<? extends Activity> c : AppRun.started) System.out.println("NEXT " + c.get() + " " + Shadows.shadowOf(c.get()).peekNextStartedActivity());
		System.out.println("NEXTAPP " + Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		a = follow(a);
		System.out.println("SHOWS " + a.getClass().getName());
		System.out.println("TEXTS " + AppRun.texts(a));
		assertTrue(a instanceof ScreenJobPaymentList);
	}

	/**
	 * Like AppRun.settle, but starts every activity asked for in the order asked (Robolectric hands
	 * started intents back newest first).
	 */
	static Activity follow(Activity current) {
		long quietSince = System.currentTimeMillis();
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1500) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			java.util.LinkedList<Intent> asked = new java.util.LinkedList<>();
			Intent next;
			while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
				asked.addFirst(next);
			for (Intent i : asked) {
				if (i.getComponent() != null) {
					current = AppRun.start(i);
					quietSince = System.currentTimeMillis();
				}
			}
			if (asked.isEmpty())
				sleep(30);
		}
		return current;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
