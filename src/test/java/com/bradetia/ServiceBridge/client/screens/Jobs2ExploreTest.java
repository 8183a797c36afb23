package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Jobs2ExploreTest {
	@Test
	public void explore() throws Exception {
		Activity a = Jobs2Run.login();
		Activity job = Jobs2Run.openJob(a, "WO-1002");
		job = Jobs2Run.tab(job, "Assets");
		AppRun.png(job, "target/assets.png");
		Jobs2Run.clickRow(job, "SN-901-A");
		Activity item = Jobs2Run.forward(job);
		System.out.println("ITEM SHOWS " + item.getClass().getSimpleName() + " TEXTS " + AppRun.texts(item));
		AppRun.png(item, "target/item.png");
		item.finish();
		job = Jobs2Run.back();
		job.findViewById(R.id.btn_add_new_eq).performClick();
		Activity nw = Jobs2Run.forward(job);
		System.out.println("NEW SHOWS " + nw.getClass().getSimpleName() + " TEXTS " + AppRun.texts(nw));
		AppRun.png(nw, "target/newitem.png");
	}
}
