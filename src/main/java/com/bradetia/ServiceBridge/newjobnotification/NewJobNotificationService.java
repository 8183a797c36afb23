/*
 * Shows the new-job notification and persists its id and text so later messages replace it rather
 * than stacking up. showNotification triggers a jobs refresh. It then goes through
 * NotificationService and either updates the notification under the saved id, or posts a new one
 * and saves the returned id. restore re-posts the saved text under a newly allocated id. clearId
 * is invoked through the dismiss receiver and forgets both values. setup must run first, since it
 * assigns the preferences that every other method reads.
 */
package com.bradetia.ServiceBridge.newjobnotification;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.bradetia.IServiceBridge.BGUpdater;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.screens.ScreenDashboard;
import com.bradetia.ServiceBridge.client.screens.ScreenDashboardJobs;
import com.bradetia.ServiceBridge.notification.NotificationService;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.applciation.Service;
import com.bradetia.core.applciation.ServiceRequestResult;

/**
 * Responsible for showing local notification for assigned jobs.
 */
public class NewJobNotificationService implements Service {
    /**
     * Shared by the channel definition and every builder here, so posted notifications land in the
     * channel created from getNotificationChannel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "servicebridge://NewJobNotificationService";

    /**
     * The presence of this key is the test for whether a notification is tracked; the id and the
     * message are written together and cleared together.
     */
    private static final String PREFERENCE_NOTIFICATION_ID = "PREFERENCE_NOTIFICATION_ID";
    private static final String PREFERENCE_NOTIFICATION_MESSAGE = "PREFERENCE_NOTIFICATION_MESSAGE";

    SharedPreferences _sharedPreferences;
    NotificationManager _noNotificationManager;

    @Override
    public void setup() {
        _noNotificationManager = (NotificationManager) CoreApplication.get().getSystemService(Context.NOTIFICATION_SERVICE);
        _sharedPreferences = CoreApplication.get().getSharedPreferences("NewJobNotificationService", Context.MODE_PRIVATE);
    }

    /**
     * Example: a first message "2 new jobs" finds no stored id, so it posts a notification and
     * saves its id and text. A second message before dismissal replaces that notification's text
     * under the same id.
     */
    public void showNotification(final String message) {
        BGUpdater.getInstance().refreshJobsAndTasksAndSettings(AppGlobal.getInstance().GC, true);

        CoreApplication.get().requestService(NotificationService.class, new ServiceRequestResult<NotificationService>() {
            @Override
            public void onServiceReady(NotificationService service) {
                // The 0 default is never used, because the key has just been checked.
                if (_sharedPreferences.contains(PREFERENCE_NOTIFICATION_ID)) {
                    // update existing notification
                    service.updateNotification(
                            _sharedPreferences.getInt(PREFERENCE_NOTIFICATION_ID, 0),
                            new NotificationService.SbNotificationBuilder(NOTIFICATION_CHANNEL_ID)
                                    .setTitle(message)
                                    .setMessage("Tap to open Dashboard")
                                    .setOnRemoveIntent(createDismissIntent())
                                    .setOnClickIntent(createContentIntent())
                                    .build());
                    // Only the text changes; the id stays, so restore rebuilds the latest text.
                    _sharedPreferences.edit().putString(PREFERENCE_NOTIFICATION_MESSAGE, message).apply();
                } else {
                    // create new notification
                    int notificationId = service.showNotification(new NotificationService.SbNotificationBuilder(NOTIFICATION_CHANNEL_ID)
                            .setTitle(message)
                            .setMessage("Tap to open Dashboard")
                            .setOnRemoveIntent(createDismissIntent())
                            .setOnClickIntent(createContentIntent())
                            .build());
                    // The id returned by NotificationService is stored so the next message updates
                    // this notification rather than posting another.
                    _sharedPreferences.edit()
                            .putInt(PREFERENCE_NOTIFICATION_ID, notificationId)
                            .putString(PREFERENCE_NOTIFICATION_MESSAGE, message)
                            .apply();
                }
            }
        });
    }

    /**
     * Does nothing when no id is stored. Otherwise it posts a new notification with the saved text
     * (or an empty string if only the id exists) and replaces the stored id with the newly
     * allocated one.
     */
    public void restore() {
        if (_sharedPreferences.contains(PREFERENCE_NOTIFICATION_ID)) {
            final String message = _sharedPreferences.getString(PREFERENCE_NOTIFICATION_MESSAGE, "");
            // restore notification
            CoreApplication.get().requestService(NotificationService.class, new ServiceRequestResult<NotificationService>() {
                @Override
                public void onServiceReady(NotificationService service) {
                    int notificationId = service.showNotification(new NotificationService.SbNotificationBuilder(NOTIFICATION_CHANNEL_ID)
                            .setTitle(message)
                            .setMessage("Tap to open Dashboard")
                            .setOnRemoveIntent(createDismissIntent())
                            .setOnClickIntent(createContentIntent())
                            .build());
                    _sharedPreferences.edit()
                            .putInt(PREFERENCE_NOTIFICATION_ID, notificationId)
                            .putString(PREFERENCE_NOTIFICATION_MESSAGE, message)
                            .apply();
                }
            });
        }
    }

    /**
     * Removes every key in this service's preference file, including the id and the message, so
     * showNotification next takes the create branch.
     */
    void clearId() {
        _sharedPreferences.edit().clear().apply();
    }

    /**
     * Opens the jobs dashboard when GC.TM() is true and the general dashboard otherwise. CLEAR_TOP
     * closes activities above an existing instance of the target. FLAG_ONE_SHOT lets the
     * PendingIntent be sent only once.
     */
    private PendingIntent createContentIntent() {
        Context context = CoreApplication.get();
        Intent notificationIntent;
        if (AppGlobal.getInstance().GC.TM()) {
            notificationIntent = new Intent(context, ScreenDashboardJobs.class);
        } else {
            notificationIntent = new Intent(context, ScreenDashboard.class);
        }
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Used as the delete intent, so swiping the notification away broadcasts to
     * NewJobNotificationDismissReceiver, which calls clearId.
     */
    private PendingIntent createDismissIntent() {
        Context context = CoreApplication.get();
        return PendingIntent.getBroadcast(context, 0, new Intent(context, NewJobNotificationDismissReceiver.class), PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * NotificationChannel requires API 26, and NotificationService.setup only creates the channel
     * on those versions; default importance with vibration and lights on.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel getNotificationChannel() {
        NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "New Assigned Jobs", NotificationManager.IMPORTANCE_DEFAULT);
        mChannel.enableVibration(true);
        mChannel.enableLights(true);
        return mChannel;
    }
}
