package com.bradetia.IServiceBridge.data.object;

/**
 * One job tile of the dashboard: the tile code (10 unread, 1 scheduled today, 8 estimates,
 * 4 work orders, 7 estimate drafts, 5 work order drafts) and the number of jobs it counts.
 */
public class DashBoardJob {

	private int status;
	private int count;

	public DashBoardJob(int status, int count) {
		this.status = status;
		this.count = count;
	}

	public int getStatus() {
		return status;
	}

	public int getCount() {
		return count;
	}
}
