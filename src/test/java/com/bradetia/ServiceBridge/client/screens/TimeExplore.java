package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bradetia.ServiceBridge.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimeExplore {
	@Test
	public void explore() throws Exception {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		Activity dash = AppRun.loggedIn();
		System.out.println("SHOWS " + dash.getClass().getName());
		System.out.println("TEXTS " + AppRun.texts(dash));
		AdapterView<?> lv = find(dash.getWindow().getDecorView(), "Time Cards History");
		for (int i = 0; i < lv.getAdapter().getCount(); i++) { List<String> t = new ArrayList<>(); texts(lv.getAdapter().getView(i, null, lv), t); System.out.println("ROW " + i + " " + t); }
		clickRow(dash, "Time Cards");
		Activity tc = AppRun.settle(dash);
		System.out.println("SHOWS " + tc.getClass().getName());
		System.out.println("TEXTS " + AppRun.texts(tc));
		AppRun.png(tc, "target/tc.png");
		lv = find(tc.getWindow().getDecorView(), "DUMMY");
		ListViewDump(tc);
		String today = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(new java.util.Date());
		clickRow(tc, today);
		Activity blocks = AppRun.settle(tc);
		System.out.println("SHOWS " + blocks.getClass().getName());
		System.out.println("TEXTS " + AppRun.texts(blocks));
		ListViewDump(blocks);
		blocks.findViewById(com.bradetia.ServiceBridge.R.id.lv_blocks_list);
		List<View> news = new ArrayList<>();
		byText(blocks.getWindow().getDecorView(), "New time block", news);
		news.get(0).performClick();
		Activity block = AppRun.settle(blocks);
		System.out.println("SHOWS " + block.getClass().getName());
		System.out.println("TEXTS " + AppRun.texts(block));
		block.findViewById(com.bradetia.ServiceBridge.R.id.bt_tc_block_save).performClick();
		Activity after = AppRun.settle(block);
		System.out.println("SHOWS " + after.getClass().getName() + " finishing=" + block.isFinishing());
		System.out.println("TEXTS " + AppRun.texts(after));
		ListViewDump(after);
		Thread.sleep(3000);
		System.out.println("DBG blocks " + AppRun.backend.rows("TimeCardBlocks"));
		resume(blocks);
		System.out.println("TEXTS " + AppRun.texts(blocks));
		ListViewDump(blocks);
		blocks.finish();
		resume(tc);
		System.out.println("TEXTS " + AppRun.texts(tc));
		List<View> sub = new ArrayList<>();
		byText(tc.getWindow().getDecorView(), "Submit", sub);
		sub.get(0).performClick();
		Activity sig = AppRun.settle(tc);
		System.out.println("SHOWS " + sig.getClass().getName());
		sig.findViewById(com.bradetia.ServiceBridge.R.id.bt_signature_capture).performClick();
		long t0 = System.currentTimeMillis(); for (int i = 0; i < 300 && !sig.isFinishing(); i++) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(100); }
		System.out.println("DBG sig ms=" + (System.currentTimeMillis() - t0) + " finishing=" + sig.isFinishing() + " rc=" + org.robolectric.Shadows.shadowOf(sig).getResultCode());
		org.robolectric.Shadows.shadowOf(tc).receiveResult(new android.content.Intent(tc, JobDrawSignatureView.class), org.robolectric.Shadows.shadowOf(sig).getResultCode(), new android.content.Intent());
		AppRun.settle(tc);
		Thread.sleep(3000);
		AppRun.settle(tc);
		android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("DBG dialog " + (d == null ? null : org.robolectric.Shadows.shadowOf(d).getMessage()));
		System.out.println("DBG docs " + AppRun.backend.rows("Documents"));
		System.out.println("TEXTS " + AppRun.texts(tc));
	}

	static void ListViewDump(Activity a) {
		List<AdapterView<?>> all = new ArrayList<>();
		lists(a.getWindow().getDecorView(), all);
		for (AdapterView<?> lv : all)
			for (int i = 0; i < lv.getAdapter().getCount(); i++) { List<String> t = new ArrayList<>(); texts(lv.getAdapter().getView(i, null, lv), t); System.out.println("ROW " + i + " " + t); }
	}

	static void lists(View v, List<AdapterView<?>> out) {
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) out.add((AdapterView<?>) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lists(((ViewGroup) v).getChildAt(i), out);
	}

	static void resume(Activity a) {
		for (org.robolectric.android.controller.ActivityController<? extends Activity> c : AppRun.started)
			if (c.get() == a) { c.pause().resume(); break; }
		AppRun.settle(a);
	}

	static void byText(View v, String text, List<View> out) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) byText(((ViewGroup) v).getChildAt(i), text, out);
	}

	static void clickRow(Activity a, String text) {
		AdapterView<?> lv = find(a.getWindow().getDecorView(), text);
		if (lv == null) throw new AssertionError("no row " + text);
		for (int i = lv.getAdapter().getCount() - 1; i >= 0; i--) {
			List<String> t = new ArrayList<>();
			texts(lv.getAdapter().getView(i, null, lv), t);
			if (t.contains(text)) {
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
				return;
			}
		}
	}

	static AdapterView<?> find(View v, String text) {
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			AdapterView<?> lv = (AdapterView<?>) v;
			for (int i = 0; i < lv.getAdapter().getCount(); i++) {
				List<String> t = new ArrayList<>();
				texts(lv.getAdapter().getView(i, null, lv), t);
				if (t.contains(text)) return lv;
			}
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AdapterView<?> r = find(((ViewGroup) v).getChildAt(i), text);
				if (r != null) return r;
			}
		return null;
	}

	static void texts(View v, List<String> out) {
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
	}
}
