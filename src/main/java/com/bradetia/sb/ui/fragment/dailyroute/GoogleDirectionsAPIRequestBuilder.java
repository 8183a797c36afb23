/*
 * Turns an ordered list of job stops into one or more Google Directions API requests. Callers
 * chain addJob once per stop in visiting order and then call build. build splits the stops into
 * batches of up to 25 locations. Each later batch reuses the previous batch's destination as its
 * origin, so the legs of all responses join into one continuous route.
 */
package com.bradetia.sb.ui.fragment.dailyroute;

import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.utils.URLUTF8Encoder;
import com.bradetia.sb.helpers.StringHelper;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class GoogleDirectionsAPIRequestBuilder {
	private static final String HOST = "https://maps.googleapis.com";
	private static final String PATH_START = "/maps/api/directions/json?origin=";
	private List<String> _locations = new ArrayList<>();
	private static final int LOCATIONS_PER_REQUEST = 25;

	public GoogleDirectionsAPIRequestBuilder() {
	}

	/**
	 * Prefers the job's captured location over its stored latitude and longitude, and falls back
	 * to the one-line address when either coordinate is blank.
	 */
	public GoogleDirectionsAPIRequestBuilder addJob(final Job job) {
		String latitude, longitude;
		if(job.getCapturedLocation() != null) {
			latitude = String.valueOf(job.getCapturedLocation().latitude);
			longitude = String.valueOf(job.getCapturedLocation().longitude);
		} else {
			latitude = job.getLatitude();
			longitude = job.getLongitude();
		}
		String destination;
		if (!StringHelper.isEmptyOrWhiteSpace(latitude)
				&& !StringHelper.isEmptyOrWhiteSpace(longitude)) {
			destination = latitude + "," + longitude;
		} else {
			destination = job.getFullAddressOneLine();
		}
		_locations.add(destination);
		return this;
	}

	/**
	 * Example with 30 stops: the first request has origin 0, waypoints 1 to 23 and destination 24,
	 * and the second has origin 24, waypoints 25 to 28 and destination 29. With a single stop,
	 * origin and destination are the same location.
	 */
	public List<Request> build() {
		List<Request> requestList = new ArrayList<>();
		String path = "";
		for (int i = 0; i < _locations.size(); i++) {
			boolean startNewBatch = i % LOCATIONS_PER_REQUEST == 0;
			boolean isOrigin = startNewBatch ? true : false;
			boolean isSecondOfBatch = i % LOCATIONS_PER_REQUEST == 1;
			boolean isDestinationOfBatch = (i % LOCATIONS_PER_REQUEST) == 24 || i == _locations.size() - 1;
			boolean firstBatch = requestList.size() == 0;
			if (startNewBatch) {
				if (firstBatch) {
					path = PATH_START + URLUTF8Encoder.encode(_locations.get(i));
					if (!(isDestinationOfBatch || i == _locations.size() - 2))
						path += "&waypoints=";
				} else {
					path = PATH_START + URLUTF8Encoder.encode(_locations.get(i - 1));
					if (!isDestinationOfBatch)
						path += "&waypoints=" + URLUTF8Encoder.encode(_locations.get(i));
				}
			}
			if (!(isOrigin || isDestinationOfBatch)) {
				if (!firstBatch || !isSecondOfBatch) {
					path += URLUTF8Encoder.encode("|");
				}
				path += URLUTF8Encoder.encode(_locations.get(i));
			}
			if (isDestinationOfBatch) {
				path += "&destination=" + URLUTF8Encoder.encode(_locations.get(i));
				HttpUrl urlTemp = HttpUrl.parse(HOST + path);
				path = urlTemp.encodedPath()+"?"+urlTemp.encodedQuery();
				HttpUrl url = HttpUrl.parse(HOST + path + "&key=YOUR_GOOGLE_MAPS_API_KEY");
				requestList.add(new Request.Builder()
						.url(url)
						.build());
			}
		}
		return requestList;
	}
}
