package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.FormsRun;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomFormTest {
	@Test
	public void explore() throws Exception {
		AppRun.startBackend();
		JsonObject engine = new JsonObject();
		engine.addProperty("key", "CustomFormsEngineVersion");
		engine.addProperty("value", "1");
		AppRun.backend.put("DeviceSettings", engine);
		Activity job = FormsRun.openJob(AppRun.login(AppRun.launch(), AppRun.PIN), "WO-1001");
		Activity list = FormsRun.click(job, "Forms");
		System.out.println("SHOWS " + list.getClass().getName() + " " + AppRun.texts(list));
		Activity form = FormsRun.click(list, "New Form");
		FormsRun.waitFor(() -> false);
		System.out.println("SHOWS " + form.getClass().getName() + " " + AppRun.texts(form));
		AppRun.png(form, "target/form1.png");
	}
}
