package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;

import com.bradetia.ServiceBridge.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Jobs2Explore {
	@Test
	public void explore() throws Exception {
		Activity a = Jobs2Run.login();
		a = Jobs2Run.openJob(a, "WO-1001");
		System.out.println("SHOWS " + a.getClass().getName());
		System.out.println("TEXTS " + AppRun.texts(a));
		a = Jobs2Run.tab(a, "Details");
		System.out.println("SHOWS " + a.getClass().getName());
		System.out.println("TEXTS " + AppRun.texts(a));
		AppRun.png(a, "target/details.png");
	}
}
