package com.bradetia.ServiceBridge.customform.ui;

import android.app.Activity;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.FormsRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomFormEngine2Test {
	@Test
	public void explore() throws Exception {
		Activity dash = FormsRun.dashboard();
		FormsRun.waitFor(() -> FormsRun.rows(dash).toString().contains("Custom"));
		FormsRun.clickLastRow(dash, "Custom Forms");
		Activity list = AppRun.settle(dash);
		Activity form = FormsRun.click(list, "New Form");
		FormsRun.waitFor(() -> false);
		System.out.println("SHOWS " + form.getClass().getName() + " " + AppRun.texts(form));
		AppRun.png(form, "target/form2.png");
	}
}
