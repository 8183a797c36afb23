/*
 * Holds one map marker's job id, position and sub-status, plus a public stop number that
 * RouteFactory sets to the job's 1-based place in the day's list.
 */
package com.bradetia.sb.ui.fragment.dailyroute;

import com.google.android.gms.maps.model.LatLng;

public class JobLocation {
	private long _jobId;
	private LatLng _location;
	private long _status;
	public int number;

	public JobLocation() {
	}

	public void setLocation(LatLng location) {
		_location = location;
	}

	public LatLng getLocation() {
		return _location;
	}

	public void setStatus(long status) {
		_status = status;
	}

	public long getStatus() {
		return _status;
	}

	public void setJobId(long jobId) {
		_jobId = jobId;
	}

	public long getJobId() {
		return _jobId;
	}
}
