/*
 * Starts the app with no device registered, launches it and checks that the first screen is an
 * InActiveView whose texts include this device's id.
 */
package com.bradetia.ServiceBridge;

import android.app.Activity;

import com.bradetia.ServiceBridge.client.screens.InActiveView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertTrue;

/** The README's start command: starts the app against the backend stand-in and shows its first screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {
	@Test
	public void startShowsTheInactiveScreen() throws Exception {
		AppRun.startUnregistered();
		Activity shown = AppRun.launch();
		System.out.println("SHOWS " + shown.getClass().getName());
		System.out.println("TEXTS " + AppRun.texts(shown));
		// The NATIVE graphics mode on the class lets this render real pixels; no assertion checks
		// the PNG written to target.
		AppRun.png(shown, "target/start.png");
		assertTrue(shown instanceof InActiveView);
		assertTrue(AppRun.texts(shown).contains(AppRun.deviceId()));
	}
}
