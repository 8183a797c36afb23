/*
 * Builds the daily route map data on a background thread from the cached job list and hands it
 * over as a Route through a listener callback. Anytime jobs, which have no start date, become
 * markers only. Today's jobs become numbered markers. When every one of them can be placed, they
 * are fed in list order to GoogleDirectionsAPIRequestBuilder, and the responses are decoded into
 * polyline points. geocodeAddress fills missing coordinates, and failures are reported as a
 * message string rather than thrown.
 */
package com.bradetia.sb.ui.fragment.dailyroute;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.bradetia.IServiceBridge.JTHelper;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.utils.URLUTF8Encoder;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.service.AndroidWebService;
import com.bradetia.sb.helpers.StringHelper;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for handling the route creation for daily job route map
 */

public class RouteFactory {
	/**
	 * Looks up an address through the Geocoding API with a blocking OkHttp call, so it must run
	 * off the main thread, and returns the first result's geometry location. Any failure, such as
	 * a network error, an empty results array or a missing field, is printed and yields null,
	 * which callers treat as not located.
	 */
	private LatLng geocodeAddress(String address) {
		LatLng newPosition;
		try {
			String path = "/maps/api/geocode/json?address=" + URLUTF8Encoder.encode(address);
			HttpUrl urlTemp = HttpUrl.parse("https://maps.googleapis.com" + path);
			path = urlTemp.encodedPath() + "?" + urlTemp.encodedQuery();
			Request request = new Request.Builder()
					.url("https://maps.googleapis.com" + path + "&key=YOUR_GOOGLE_MAPS_API_KEY")
					.build();
			String result = "";
			try (Response response = AndroidWebService.HttpClient.newCall(request)
					.execute()) {
				result = response.body().string();
			}
			JSONObject resultObject = new JSONObject(result);
			JSONObject locationObject = resultObject
					.getJSONArray("results")
					.getJSONObject(0)
					.getJSONObject("geometry")
					.getJSONObject("location");
			newPosition = new LatLng(
					Double.valueOf(locationObject.getString("lat")),
					Double.valueOf(locationObject.getString("lng")));
			return newPosition;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * doInBackground runs on the thread pool executor and fills the task's fields. onPostExecute
	 * then packs them into a Route and calls the listener on the main thread, with a null message
	 * when no problem was recorded.
	 */
	@SuppressLint("StaticFieldLeak")
	public void build(final JobLocationFactoryListener JobLocationFactoryListener) {
		new AsyncTask<Object, Object, Object>() {
			private List<LatLng> _routePoints = new ArrayList<>();
			private List<JobLocation> _jobLocations = new ArrayList<>();
			private List<JobLocation> _anytimeJobLocations;
			private List<Route.JobIdJobNumberPair> _notLocatedJobs = new ArrayList<>();
			private boolean _showMessage = false;
			private String _message = null;

			@Override
			protected Object doInBackground(Object... params) {
				JSONArray legsJsonArray;
				List<Job> jobList = new ArrayList<>();
				List<Job> jobsCash = AppGlobal.getInstance().GC.getJobsCash();
				//for anytime jobs
				List<Job> anytimeJobs = new ArrayList<>();
				// An anytime job here is one assigned to this user with no start date and a
				// sub-status of 1, 2, 3 or 4.
				for(Job job: jobsCash){
					if(job.isMyJob() && job.getStartDateTime() == null &&
							(job.getSubStatusID() == 1L
									|| job.getSubStatusID() == 4L
									|| job.getSubStatusID() == 2L
									|| job.getSubStatusID() == 3L)){
						anytimeJobs.add(job);
					}
				}
				_anytimeJobLocations = new ArrayList<>();
				for (Job anytimeJob : anytimeJobs) {
					JobLocation jobLocation = new JobLocation();
					jobLocation.setJobId(anytimeJob.getJobID());
					jobLocation.setStatus(anytimeJob.getSubStatusID());
					String latitude, longitude;
					if(anytimeJob.getCapturedLocation() != null) {
						latitude = String.valueOf(anytimeJob.getCapturedLocation().latitude);
						longitude = String.valueOf(anytimeJob.getCapturedLocation().longitude);
					} else {
						latitude = anytimeJob.getLatitude();
						longitude = anytimeJob.getLongitude();
					}
					// Geocode the address when either coordinate is missing
					if (!(StringHelper.isEmptyOrWhiteSpace(latitude)
							|| StringHelper.isEmptyOrWhiteSpace(longitude))) {
						jobLocation.setLocation(new LatLng(
								Double.valueOf(latitude),
								Double.valueOf(longitude)));
						_anytimeJobLocations.add(jobLocation);
					} else {
						try {
							LatLng latLng = null;
							// Geocoding is tried only when online; otherwise the job goes straight
							// to the not-located list.
							if(AppGlobal.getInstance().GC.isOnline()) {
								latLng = geocodeAddress(anytimeJob.getFullAddressOneLine());
							}
							if (latLng != null) {
								jobLocation.setLocation(latLng);
								_anytimeJobLocations.add(jobLocation);
								continue;
							} else {
								// Anytime jobs have no position in the day's list, so their job
								// number is -1.
								_notLocatedJobs.add(new Route.JobIdJobNumberPair() {{
									_jobId = anytimeJob.getJobID();
									_jobNumber = -1;
								}});
								continue;
							}
						} catch (Exception e) {
							e.printStackTrace();
							continue;
						}
					}
				}

				//for normal jobs
				for (int i = 0; i < jobsCash.size(); ++i) {
					Job job = jobsCash.get(i);
					// A job counts for today when it is due today and is either not locally
					// created or already has a positive id. It must also be regular or an
					// estimate, assigned to this user, and in sub-status 1 to 4. Cache order is
					// kept as the stop order.
					if (JTHelper.checkIfItemForToday(job.getStartDateTime(), job.getStartTimeSeconds(), job.getDisplayOrder(), AppGlobal.getInstance().GC)
							&& (!job.isCreated() || (job.isCreated() && job.getJobID() > 0))
							&& (job.isRegular() || job.isEstimate())
							&& job.isMyJob()
							&& (job.getSubStatusID() == 1L
							|| job.getSubStatusID() == 4L
							|| job.getSubStatusID() == 2L
							|| job.getSubStatusID() == 3L)) {
						jobList.add(job);
					}
				}
				// With no jobs for today, the route holds only anytime markers and no message is
				// passed on.
				if (jobList.size() == 0) {
					_showMessage = true;
					return null;
				} else {
					List<Route.JobIdJobNumberPair> notLocatedJobs = new ArrayList<>();
					GoogleDirectionsAPIRequestBuilder routeRequestBuilder = new GoogleDirectionsAPIRequestBuilder();
					for (int i = 0; i < jobList.size(); i++) {
						final Job job = jobList.get(i);
						JobLocation jobLocation = new JobLocation();
						jobLocation.setJobId(job.getJobID());
						jobLocation.setStatus(job.getSubStatusID());
						// Numbers follow jobList order even for jobs that are later skipped, so an
						// unplaced job leaves a gap in the marker numbers.
						jobLocation.number = i + 1;
						String latitude, longitude;
						if(job.getCapturedLocation() != null) {
							latitude = String.valueOf(job.getCapturedLocation().latitude);
							longitude = String.valueOf(job.getCapturedLocation().longitude);
						} else {
							latitude = job.getLatitude();
							longitude = job.getLongitude();
						}
						if (StringHelper.isNotEmpty(latitude)
								&& StringHelper.isNotEmpty(longitude)) {
							jobLocation.setLocation(new LatLng(
									Double.valueOf(latitude),
									Double.valueOf(longitude)));
							_jobLocations.add(jobLocation);
							routeRequestBuilder.addJob(job);
						} else {
							LatLng latLng = null;
							if(AppGlobal.getInstance().GC.isOnline()) {
								try {
									latLng = geocodeAddress(job.getFullAddressOneLine());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if (latLng != null) {
								jobLocation.setLocation(latLng);
								_jobLocations.add(jobLocation);
								routeRequestBuilder.addJob(job);
							} else {
								// A copy of i is needed because the double-brace initializer can
								// only capture an effectively final variable.
								final int finalI = i;
								notLocatedJobs.add(new Route.JobIdJobNumberPair() {{
									_jobId = job.getJobID();
									_jobNumber = finalI + 1;
								}});
								continue;
							}
						}
					}
					_notLocatedJobs.addAll(notLocatedJobs);
					// Directions are requested only when every job for today was placed. Otherwise
					// only the markers and the not-located list are returned, with no route line.
					if (notLocatedJobs.isEmpty()) {
						List<Request> requestList = routeRequestBuilder.build();
						// locationsCounter indexes _jobLocations in step with the legs. A first
						// request with 25 stops yields 24 legs, and each later request repeats the
						// previous destination as its origin, so its legs continue the count. For
						// 30 stops the counter covers 0 to 23, then 24 to 28, and the last leg's
						// end location belongs to stop 29.
						int locationsCounter = 0;
						for (int j = 0; j < requestList.size(); j++) {
							Request request = requestList.get(j);
							try (Response response = AndroidWebService.HttpClient.newCall(request)
									.execute()) {
								JSONObject jsonRoot = new JSONObject(response.body().string());
								// Either status stops all remaining requests; points decoded from
								// earlier responses are kept.
								if (jsonRoot.optString("status").equals("NOT_FOUND")) {
									_showMessage = true;
									_message = "One or more addresses could not be found";
									break;
								} else if (jsonRoot.optString("status").equals("ZERO_RESULTS")) {
									_showMessage = true;
									_message = "Could not connect all the addresses with a single route";
									break;
								}
								JSONArray routes = jsonRoot.getJSONArray("routes");
								JSONObject routesJsonObject = routes.getJSONObject(0);
								legsJsonArray = routesJsonObject.getJSONArray("legs");
								for (int k = 0; k < legsJsonArray.length(); k++) {
									// stepsJsonObject holds leg k. The encoded polylines of its
									// steps are decoded and appended, so the points follow the
									// route in order.
									JSONObject stepsJsonObject = legsJsonArray.getJSONObject(k);
									JSONArray stepsJsonArray = stepsJsonObject.getJSONArray("steps");
									for (int l = 0; l < stepsJsonArray.length(); l++) {
										JSONObject polylineJsonObject = stepsJsonArray.getJSONObject(l);
										_routePoints.addAll(
												PolyUtil.decode(polylineJsonObject
														.getJSONObject("polyline")
														.getString("points")));
									}
									JSONObject startLocationObject = stepsJsonObject
											.getJSONObject("start_location");
									// Only a stop with no position takes the leg's start location;
									// positions set earlier are kept.
									if (_jobLocations.get(locationsCounter).getLocation() == null) {
										_jobLocations.get(locationsCounter).setLocation(new LatLng(
												startLocationObject.getDouble("lat"),
												startLocationObject.getDouble("lng")));
									}
									// The final stop has no leg of its own, so its position comes
									// from the end of the very last leg.
									if (j == requestList.size() - 1
											&& k == legsJsonArray.length() - 1) {
										if (jobList.size() > locationsCounter + 1) {
											JSONObject endLocationObject = stepsJsonObject
													.getJSONObject("end_location");
											if (_jobLocations.get(locationsCounter + 1).getLocation() == null) {
												_jobLocations.get(locationsCounter + 1).setLocation(new LatLng(
														endLocationObject.getDouble("lat"),
														endLocationObject.getDouble("lng")));
											}
										}
									}
									++locationsCounter;
								}
							} catch (IOException e) {
								_showMessage = true;
								_message = "Network error. Please check your internet connection and reenter this screen";
							} catch (JSONException e) {
								e.printStackTrace();
								_showMessage = true;
								_message = "The route could not be loaded";
							}
						}
					}

					// Check if all locations for markers are set
					for (JobLocation jobLocation : _jobLocations) {
						if (jobLocation.getLocation() == null) {
							_showMessage = true;
							if (_message == null)
								_message = "One or more job address could not be placed on the map";
							else
								_message += "\nOne or more job address could not be placed on the map";
							break;
						}
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object resultData) {
				Route r = new Route();
				r.setRoutePoints(_routePoints);
				r.setStopLocations(_jobLocations);
				r.setAnytimeJobLocations(_anytimeJobLocations);
				r.setNotLocatedJobs(_notLocatedJobs);
				JobLocationFactoryListener.onDone(r, _message);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[]{null});
	}

	/**
	 * Receives the finished Route and a message to show, which is null when no problem was
	 * recorded.
	 */
	public interface JobLocationFactoryListener {
		public void onDone(Route route, String Message);
	}
}
