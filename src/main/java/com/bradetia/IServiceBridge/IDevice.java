package com.bradetia.IServiceBridge;

/**
 * Platform hooks that describe the device and platform to shared code.
 */
public interface IDevice {


    /**
     * Return the ID of this device
     */
    public String getDeviceID(GlobalController gc);

    /**
     * String with detail info about Mobile device
     */
    public String getDeviceParams();

    /**
     * Return the name of the platform
     */
    public String getPlatformName();


}
