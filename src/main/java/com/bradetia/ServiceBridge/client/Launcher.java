/*
 * Entry activity that shows a launch layout and hands startup to the global controller on each
 * resume. While it is in the foreground, it listens for connectivity changes and reports online or
 * offline status to the controller. On pause it unregisters that listener and finishes, so it does
 * not stay in the back stack.
 */
package com.bradetia.ServiceBridge.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Window;

import com.bradetia.ServiceBridge.R;
import com.bradetia.SysLog;

public class Launcher extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.launcher);
		SysLog.print("=Launcher Started=");
	}

	/**
	 * On each connectivity broadcast, the active network's availability is passed to the
	 * controller as its online state.
	 */
	BroadcastReceiver bcR = new BroadcastReceiver() {
		@Override
		public void onReceive(Context paramContext, Intent paramIntent) {

			ConnectivityManager cm = (ConnectivityManager) AppGlobal.getInstance().getContext("BaseScreen.onReceive").getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			final boolean isConnected = activeNetwork != null && activeNetwork.isAvailable();
			if (isConnected) {
				AppGlobal.getInstance().GC.setOnline(true, false);
			} else {
				AppGlobal.getInstance().GC.setOnline(false, false);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Registered in onResume and removed in onPause, so the receiver is live only while
			// the launcher is in the foreground.
			registerReceiver(bcR, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		} catch (Exception e) {
		}
		SysLog.print("=Launcher Resumed=");
		appStart();
	}

	@Override
	public void onPause() {
		try {
			unregisterReceiver(bcR);
		} catch (Exception e) {
		}
		super.onPause();
		// Finishing here means a pause closes the launcher instead of leaving it to resume later.
		this.finish();
	}

	private void appStart() {
		// The context is set before the controller calls below, which run against it.
		AppGlobal.getInstance().setContextNotNull(this);
		// Setting tablet status
		AppGlobal.getInstance().GC.TM(isTablet());
		AppGlobal.getInstance().GC.onStart();
	}

	public boolean isTablet() {
		try {
			// The diagonal and smallest-width values are only logged; the result does not depend
			// on them.
			final DisplayMetrics metrics = getResources().getDisplayMetrics();
			final float widthInches = metrics.widthPixels / metrics.xdpi;
			final float heightInches = metrics.heightPixels / metrics.ydpi;
			final double diagonalInches = Math.sqrt(Math.pow(widthInches, 2)
					+ Math.pow(heightInches, 2));
			SysLog.print("Old size: " + diagonalInches);

			int sw_dp = 0;

			// Checking sw7 tablets
			if (Build.VERSION.SDK_INT >= 13) {
				sw_dp = getResources().getConfiguration().smallestScreenWidthDp;
				SysLog.print("SmallestWidthDp: " + sw_dp);
			}

		} catch (Exception e) {
			SysLog.print("Failed to compute screen size: " + e.getMessage(),
					false, true);
		}

		// The tablet flag comes from a resource boolean, which resource qualifiers can set
		// differently per screen configuration.
		boolean isTablet = getResources().getBoolean(R.bool.setting_is_tablet);
		SysLog.print("I am "+(isTablet?"tablet":"phone"));
		return isTablet;
	}

}
