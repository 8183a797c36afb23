package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Jobs1Explore {
	static Dialog last;
	static String dlg() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null) return "null";
		String s = d.getClass().getSimpleName() + " same=" + (d == last) + " showing=" + d.isShowing() + " " + Jobs1Run.texts(d.getWindow().getDecorView());
		last = d;
		return s.replace('\n', ' ');
	}
	static String t(Activity a) { return a.getClass().getSimpleName() + " " + String.join("|", Jobs1Run.texts(a)).replace('\n', ' '); }
	@Test
	public void explore() throws Exception {
		Activity d = Jobs1Run.dashboard();
		Activity l = Jobs1Run.openList(d, "Work order drafts");
		System.out.println("EXPL new " + t(l));
		Activity j = l;
		System.out.println("EXPL started " + AppRun.started.size());
		j.findViewById(R.id.btn_select_job_customer).performClick();
		Activity c = AppRun.settle(j);
		for (int i = 0; i < 20; i++) Jobs1Run.idle();
		System.out.println("EXPL cust " + t(c) + " ROWS " + Jobs1Run.rows(c));
		((android.widget.EditText) c.findViewById(R.id.et_job_customer_list_filter)).setText("Carter");
		for (int i = 0; i < 40; i++) Jobs1Run.idle();
		System.out.println("EXPL search " + t(c) + " ROWS " + Jobs1Run.rows(c));
		Activity x = c;
		for (int k = 0; k < 4 && !x.isFinishing(); k++) {
			java.util.List<String> rows = Jobs1Run.rows(x);
			if (rows.isEmpty()) break;
			android.widget.ListView lv = x.findViewById(R.id.lv_job_customer_list);
			int p = 0; while (!lv.getAdapter().isEnabled(p)) p++;
			String first = Jobs1Run.texts(lv.getAdapter().getView(p, null, lv)).get(0);
			Jobs1Run.clickRow(x, first);
			x = AppRun.settle(x);
			for (int i = 0; i < 40; i++) Jobs1Run.idle();
			System.out.println("EXPL step" + k + " " + t(x) + " ROWS " + Jobs1Run.rows(x));
		}
		System.out.println("EXPL finishing " + x.isFinishing());
		Jobs1Run.resume(j);
		x = j;
		for (int i = 0; i < 40; i++) Jobs1Run.idle();
		System.out.println("EXPL back " + t(x));
		((android.widget.EditText) x.findViewById(R.id.et_select_job_subject)).setText("Replace thermostat");
		x.findViewById(R.id.bt_save_new_job).performClick();
		for (int i = 0; i < 40; i++) Jobs1Run.idle();
		System.out.println("EXPL saved " + t(x) + " " + dlg());
		x.findViewById(R.id.bt_submit_new_job).performClick();
		for (int i = 0; i < 20; i++) Jobs1Run.idle();
		System.out.println("EXPL submit " + t(x) + " " + dlg());
		for (com.google.gson.JsonObject cc : AppRun.backend.rows("Calls")) { String m = cc.get("Method").getAsString(); if (!m.startsWith("Retrieve") && !m.equals("Auth")) System.out.println("EXPL call " + cc); }
	}
}
