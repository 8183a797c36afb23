/*
 * Runs as an IntentService, so the work happens on a worker thread. Each request flushes queued
 * outgoing requests through BGUpdater and then fetches their pending status, in that order.
 * Nothing runs while AppGlobal has no controller.
 */
package com.bradetia.ServiceBridge.client;

import android.app.IntentService;
import android.content.Intent;

import com.bradetia.IServiceBridge.BGUpdater;
import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.SysLog;

public class OperationQueueService extends IntentService {
	private GlobalController _GC					= null;

	public OperationQueueService() {
		super(OperationQueueService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startService();
	}

	/**
	 * Lazily reads the controller from AppGlobal and caches it for this service instance.
	 */
	private GlobalController GC() {
		if (_GC == null)
			_GC = AppGlobal.getInstance().GC;

		return _GC;
	}

	private void startService() {
		SysLog.print("T:Ops");
		if (GC() != null) {
			SysLog.print("OperationQueueService.startService |"+this+"|  |"+GC()+"| "+
					Thread.currentThread().getId()+" |"+Thread.currentThread().getName());

			// Pending requests are sent before their status is fetched, so the status check covers
			// requests sent in this pass.
			BGUpdater.getInstance().sendPendingRequests(GC());
			BGUpdater.getInstance().getPendingStatus(GC());
		}
	}
}
