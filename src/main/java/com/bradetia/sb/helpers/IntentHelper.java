/*
 * Builds Android intents that open a map or start turn-by-turn navigation for a place given by an
 * address, by coordinates or by both. A job is first turned into an ILocationAddress whose address
 * and coordinates are fixed when it is created. Either intent builder then reads from it. When
 * both are present, coordinates are used ahead of the address.
 */
package com.bradetia.sb.helpers;

import android.content.Intent;
import android.net.Uri;

import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.utils.URLUTF8Encoder;
import com.bradetia.ServiceBridge.client.AppController;
import com.google.android.gms.maps.model.LatLng;

public class IntentHelper {
    public static abstract class ILocationAddress {
        public abstract String getAddress();

        public abstract LatLng getLocation();

        public static ILocationAddress fromJob(Job Job) {
            // An empty one-line address is stored as null, so callers only need to check for a
            // single "no address" value.
            final String finaliAddress = Job.getFullAddressOneLine().isEmpty() ? null : Job.getFullAddressOneLine();

            // Prefer the captured location over the job's stored coordinates
            String strLat = Job.getCapturedLocation() != null ? String.valueOf(Job.getCapturedLocation().latitude) : Job.getLatitude();
            String strLong = Job.getCapturedLocation() != null ? String.valueOf(Job.getCapturedLocation().longitude) : Job.getLongitude();

            // Coordinates are built only when both strings are non-empty; otherwise the location
            // is null and the address alone must describe the place.
            final LatLng finalLocation = StringHelper.isNotEmpty(strLat) && StringHelper.isNotEmpty(strLong) ? new LatLng(Double.valueOf(strLat), Double.valueOf(strLong)) : null;

            return new ILocationAddress() {
                @Override
                public String getAddress() {
                    return finaliAddress;
                }

                @Override
                public LatLng getLocation() {
                    return finalLocation;
                }
            };
        }
    }

    public static Intent createMapIntentForLocationAddress(ILocationAddress ILocationAddress) {
        Intent intent = null;

        LatLng location = ILocationAddress.getLocation();

        intent = AppController.getMapIntent(
                ILocationAddress.getAddress(),
                location != null ? String.valueOf(location.latitude) : null,
                location != null ? String.valueOf(location.longitude) : null,
                null,
                null);

        return intent;
    }

    public static Intent createNavigationIntentForLocationAddress(ILocationAddress ILocationAddress) {
        Intent intent = null;

        LatLng location = ILocationAddress.getLocation();
        // Coordinates become a plain "lat,long" pair, so 40.5 and -3.7 give "40.5,-3.7". Only the
        // address fallback is URL-encoded, because it may hold spaces and punctuation.
        String destination = location != null ? String.valueOf(location.latitude) + "," + String.valueOf(location.longitude) : URLUTF8Encoder.encode(ILocationAddress.getAddress());

        // When no destination string is produced, the method returns null, so callers must check
        // before starting the intent.
        if (destination != null) {
            Uri uri = Uri.parse("google.navigation:q=" + destination);
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }

        return intent;
    }
}
