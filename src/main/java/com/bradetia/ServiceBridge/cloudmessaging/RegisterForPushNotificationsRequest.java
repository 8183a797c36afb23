/*
 * Describes the network request, named RegisterForPushNotifications, that registers this device's
 * push token with the backend by sending the token, a device identifier and a platform value. Its
 * response type reads nothing from the HTTP reply.
 */
package com.bradetia.ServiceBridge.cloudmessaging;

import android.support.v4.util.SimpleArrayMap;

import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.Device;
import com.bradetia.core.network.NetworkRequest;
import com.bradetia.core.network.NetworkResponse;

import okhttp3.Response;

public class RegisterForPushNotificationsRequest implements NetworkRequest<RegisterForPushNotificationsRequest.RegisterForPushNotificationsResponse> {
    private String _token;

    public RegisterForPushNotificationsRequest(String token) {
        _token = token;
    }

    @Override
    public String getName() {
        return "RegisterForPushNotifications";
    }

    @Override
    public SimpleArrayMap<String, String> getParameters() {
        // The map is built fresh on each call through an instance initializer, and the device ID
        // is looked up each time. It grows past its initial capacity of one to hold the three
        // entries.
        return new SimpleArrayMap<String, String>(1) {
            {
                put("Key", _token);
                put("Identifier", new Device().getDeviceID(AppGlobal.getInstance().GC));
                put("Platform", "3");
            }
        };
    }

    @Override
    public SimpleArrayMap<String, String> getLargeParameters() {
        return null;
    }

    public static class RegisterForPushNotificationsResponse extends NetworkResponse {

        @Override
        public void parseHttpResponse(Response response) {
        }
    }
}
