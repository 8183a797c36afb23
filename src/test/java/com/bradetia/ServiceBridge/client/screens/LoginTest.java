package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;

import com.bradetia.ServiceBridge.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Test
	public void seededPinOpensDashboard() throws Exception {
		Activity shown = AppRun.loggedIn();
		System.out.println("SHOWS " + shown.getClass().getName());
		System.out.println("TEXTS " + AppRun.texts(shown));
		AppRun.png(shown, "target/dashboard.png");
		assertTrue(shown instanceof ScreenDashboard);
	}
}
