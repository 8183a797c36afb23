/*
 * Builds the request that asks the server to swap this device's identifier for a new one. The
 * caller sets the new id before the request is sent, and the reply is parsed as a
 * DeviceIdMigrationRequestResponse.
 */
package com.bradetia.ServiceBridge.api28DeviceIdMigration;

import android.support.v4.util.SimpleArrayMap;

import com.bradetia.core.network.NetworkRequest;

public class DeviceIdMigrationRequest implements NetworkRequest<DeviceIdMigrationRequestResponse> {

    private String _newId;

    @Override
    public SimpleArrayMap<String, String> getParameters() {
        return new SimpleArrayMap<String, String>() {
            {
                // The map is built fresh on each call, so it carries whatever id setNewId stored
                // last; call setNewId before the request is sent.
                put("NewIdentifier", String.valueOf(_newId));
            }
        };
    }

    @Override
    public SimpleArrayMap<String, String> getLargeParameters() {
        // This request sends no large parameters.
        return null;
    }

    @Override
    public String getName() {
        return "SwapToNewIdentifier";
    }

    public void setNewId(String newId) {
        _newId = newId;
    }

}
