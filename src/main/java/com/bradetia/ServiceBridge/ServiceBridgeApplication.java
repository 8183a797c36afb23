package com.bradetia.ServiceBridge;

import com.bradetia.core.applciation.CoreApplication;

/**
 * The application class named in the manifest. CoreApplication.get(), this class's get() and
 * TheApp.getInstance().getContext() all give this one object.
 */
public class ServiceBridgeApplication extends CoreApplication {

    public static ServiceBridgeApplication get() {
        return (ServiceBridgeApplication) CoreApplication.get();
    }
}
