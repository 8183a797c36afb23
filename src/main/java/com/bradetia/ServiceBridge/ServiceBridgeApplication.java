/*
 * Sets up app-wide services when the process starts. After the base class's onCreate has run, the
 * job reminder, task reminder and new job notification services are each requested and told to
 * restore, and the estimate schema service is only requested.
 */
package com.bradetia.ServiceBridge;

import com.bradetia.ServiceBridge.estimatestatusschema.EstimateSchemaService;
import com.bradetia.ServiceBridge.jobreminder.JobReminderService;
import com.bradetia.ServiceBridge.newjobnotification.NewJobNotificationService;
import com.bradetia.ServiceBridge.taskreminder.TaskReminderService;
import com.bradetia.core.applciation.CoreApplication;

/**
 * The application class named in the manifest. CoreApplication.get(), this class's get() and
 * TheApp.getInstance().getContext() all give this one object.
 */
public class ServiceBridgeApplication extends CoreApplication {

    public static ServiceBridgeApplication get() {
        return (ServiceBridgeApplication) CoreApplication.get();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        requestService(JobReminderService.class).restore();
        requestService(TaskReminderService.class).restore();
        requestService(NewJobNotificationService.class).restore();
        // Unlike the three services above, this one gets no restore call.
        requestService(EstimateSchemaService.class);
    }
}
