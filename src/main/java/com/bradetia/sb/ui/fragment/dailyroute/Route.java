/*
 * Carries RouteFactory's result to its listener: decoded route polyline points, markers for the
 * day's placed jobs, markers for anytime jobs, and the jobs that could not be placed.
 */
package com.bradetia.sb.ui.fragment.dailyroute;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Route {
	private List<LatLng> _routePoints = new ArrayList<>();
	private List<JobLocation> _jobLocations = new ArrayList<>();
	private List<JobLocation> _anytimeJobLocations = new ArrayList<>();
	private List<JobIdJobNumberPair> _notLocatedJobs = new ArrayList<>();


	/**
	 * Identifies an unplaced job; _jobNumber is its 1-based position in the day's job list, or -1
	 * for an anytime job.
	 */
	public static class JobIdJobNumberPair {
		public long _jobId;
		public int _jobNumber;
	}

	public Route() {
	}

	/**
	 * Each setter keeps the given list reference rather than copying it.
	 */
	public void setRoutePoints(List<LatLng> routePoints) {
		this._routePoints = routePoints;
	}

	public List<LatLng> getRoutePoints() {
		return this._routePoints;
	}

	public void setStopLocations(List<JobLocation> jobLocations) {
		this._jobLocations = jobLocations;
	}

	public List<JobLocation> getJobLocations() {
		return this._jobLocations;
	}

	public void setAnytimeJobLocations(List<JobLocation> anytimeJobLocations) {
		_anytimeJobLocations = anytimeJobLocations;
	}

	public List<JobLocation> getAnytimeJobLocations() {
		return _anytimeJobLocations;
	}

	public void setNotLocatedJobs(List<JobIdJobNumberPair> notLocatedJobs) {
		_notLocatedJobs = notLocatedJobs;
	}

	public List<JobIdJobNumberPair> getNotLocatedJobs() {
		return _notLocatedJobs;
	}
}
