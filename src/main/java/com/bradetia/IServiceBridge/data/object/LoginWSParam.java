/*
 * Builds the GET URL for the authentication call from an identifier and a pin given at
 * construction or changed later through the setters.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.ServiceBridge.client.Device;

public class LoginWSParam extends WSParam {
    private String identifier;
    private String pin;

    public LoginWSParam(String serverUrl, String identifier, String pin) {
        super(serverUrl, "Auth");
        this.identifier = identifier;
        this.pin = pin;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getRequestParams() {
        // Unlike the other builders this URL has no SessionKey; identifier and pin are appended as
        // stored, and api28id comes from the static Device.getApi28DeviceId().
        return getUrlGET() + "?Method=" + getMethod() + "&Version=" + version() + "&_cn="
                + GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv="
                + GlobalController.GCPublic().getAppController().getAppVersion()
                + "&Identifier=" + getIdentifier() + "&Pin=" + getPin() + "&api28id=" + Device.getApi28DeviceId();
    }
}
