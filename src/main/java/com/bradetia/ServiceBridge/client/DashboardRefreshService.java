/*
 * Runs as an IntentService, so each request is handled on a worker thread. It triggers a
 * background refresh of jobs, tasks and settings, but only when the shared controller exists and
 * reports a live session; otherwise it only logs why it skipped.
 */
package com.bradetia.ServiceBridge.client;

import android.app.IntentService;
import android.content.Intent;

import com.bradetia.IServiceBridge.BGUpdater;
import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.SysLog;

public class DashboardRefreshService extends IntentService {
	private GlobalController _GC				= null;

	public DashboardRefreshService() {
		super(DashboardRefreshService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startService();
	}

	/**
	 * Lazily reads the controller from AppGlobal and caches it. Until AppGlobal has one, this
	 * keeps returning null.
	 */
	private GlobalController GC() {
		if (_GC == null)
			_GC = AppGlobal.getInstance().GC;

		return _GC;
	}

	private void startService() {
		SysLog.print("T:Dash");
		if (GC() != null) {
			if(GC().checkSession()) {
				BGUpdater.getInstance().refreshJobsAndTasksAndSettings(GC(), false);
			} else {
				SysLog.print("T:Dash: session over. Not refreshed");
			}
		} else {
			SysLog.print("T:Dash: GC==null. Not refreshed");
		}
	}
}
