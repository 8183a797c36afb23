package com.bradetia.sb.ui.activity;

import android.app.Activity;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.client.AppGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomersActivityTest {
	@Test
	public void probe() throws Exception {
		Activity a = AppRun.loggedIn();
		System.out.println("SHOWS " + a.getClass().getName());
		System.out.println("TEXTS " + AppRun.texts(a));
		GlobalController gc = AppGlobal.getInstance().GC;
		for (int i = 0; i < 8; i++) {
			a = AppRun.settle(a);
			System.out.println("PROBE " + i + " customers=" + gc.getDBHelper().dbService().getEnitiesDB(CeoCustomer.getSearchSelectSql("..."), CeoCustomer.class, null).size()
				+ " custgroup=" + gc.allowCustomersGroup() + " tasks=" + gc.getTasks().size() + " equip=" + gc.EquipmentEnabled() + " backend360=" + gc.IsBackendSB360() + " online=" + gc.isOnline());
			Thread.sleep(1000);
		}
		System.out.println("TEXTS " + AppRun.texts(a));
		for (com.google.gson.JsonObject c : AppRun.backend.rows("Calls")) System.out.println("CALL " + c);
	}
}
