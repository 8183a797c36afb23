/*
 * Shows job reminders as notifications and keeps them in private shared preferences so they can be
 * shown again later. show gives each reminder a new numeric id from a counter, stores its title
 * and message under keys built from that id, and posts the notification; restore reposts every
 * stored reminder. Each notification carries a delete intent aimed at JobReminderDismissReceiver,
 * which calls removeReminder to drop the stored keys. setup must run first to open the preferences
 * and load the counter.
 */
package com.bradetia.ServiceBridge.jobreminder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bradetia.ServiceBridge.notification.NotificationService;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.applciation.Service;
import com.bradetia.core.applciation.ServiceRequestResult;

import java.util.Map;

public class JobReminderService implements Service {
    /**
     * Used both as the channel id in getNotificationChannel and for every notification built here,
     * so they all go to that channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "servicebridge://JobReminderService";

    /**
     * Key for the saved id counter; the other three are suffixes joined to a reminder id, so
     * reminder 5 uses "5_ITEM", "5_TITLE" and "5_MESSAGE".
     */
    private static final String PREFERENCE_NEXT_ID = "NEXT_ID";
    private static final String PREFERENCE_ITEM = "ITEM";
    private static final String PREFERENCE_TITLE = "TITLE";
    private static final String PREFERENCE_MESSAGE = "MESSAGE";

    static final String EXTRA_REMINDER_ID = JobReminderService.class.getName() + ".EXTRA_REMINDER_ID";

    private SharedPreferences _sharedPreferences;
    private long _nextId;

    @Override
    public void setup() {
        _sharedPreferences = CoreApplication.get().getSharedPreferences(JobReminderService.class.getSimpleName(), Context.MODE_PRIVATE);
        // A fresh store starts the counter at 1.
        _nextId = _sharedPreferences.getLong(PREFERENCE_NEXT_ID, 1);
    }

    public synchronized void restore() {
        CoreApplication.get().requestService(NotificationService.class, new ServiceRequestResult<NotificationService>() {
            @Override
            public void onServiceReady(NotificationService notificationService) {
                String itemId, title, message;

                for (Map.Entry<String, ?> entry : _sharedPreferences.getAll().entrySet()) {
                    // Only the ITEM keys mark stored reminders, and their value is the id that
                    // rebuilds the title and message keys; NEXT_ID, TITLE and MESSAGE keys do not
                    // contain ITEM, so they are skipped.
                    if (entry.getKey().contains(PREFERENCE_ITEM)) {
                        itemId = entry.getValue().toString();
                        title = _sharedPreferences.getString(itemId + "_" + PREFERENCE_TITLE, "");
                        message = _sharedPreferences.getString(itemId + "_" + PREFERENCE_MESSAGE, "");

                        notificationService.showNotification(
                                new NotificationService.SbNotificationBuilder(NOTIFICATION_CHANNEL_ID)
                                        .setTitle(title)
                                        .setMessage(message)
                                        .setOnRemoveIntent(createDeleteIntent(itemId))
                                        .build()
                        );
                    }
                }

            }
        });
    }

    public synchronized void show(final String title, final String message) {
        // The id is taken and the counter advanced under the lock, so two calls never share an id.
        // Example: with _nextId at 3 the reminder is stored as id 3 and NEXT_ID is saved as 4 in
        // the same edit.
        final long idToUse = _nextId;

        _nextId++;

        _sharedPreferences.edit()
                .putString(idToUse + "_" + PREFERENCE_ITEM, String.valueOf(idToUse))
                .putString(idToUse + "_" + PREFERENCE_TITLE, title)
                .putString(idToUse + "_" + PREFERENCE_MESSAGE, message)
                .putLong(PREFERENCE_NEXT_ID, _nextId)
                .apply();

        CoreApplication.get().requestService(NotificationService.class, new ServiceRequestResult<NotificationService>() {
            @Override
            public void onServiceReady(NotificationService notificationService) {
                notificationService.showNotification(
                        new NotificationService.SbNotificationBuilder(NOTIFICATION_CHANNEL_ID)
                                .setTitle(title)
                                .setMessage(message)
                                .setOnRemoveIntent(createDeleteIntent(String.valueOf(idToUse)))
                                .build()
                );
            }
        });
    }

    private PendingIntent createDeleteIntent(String id) {
        Intent intent = new Intent(CoreApplication.get(), JobReminderDismissReceiver.class);
        // Putting the id in the action makes each reminder's intent distinct, since extras are not
        // compared when PendingIntents are matched; otherwise reminders would share one
        // PendingIntent and its first id extra.
        intent.setAction(JobReminderService.class.getSimpleName() + ".remove.reminder." + id);
        intent.putExtra(EXTRA_REMINDER_ID, id);
        return PendingIntent.getBroadcast(CoreApplication.get(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
    }

    void removeReminder(String id) {
        // Removes only the reminder's three keys; NEXT_ID is left as is, so ids are not reused.
        _sharedPreferences.edit()
                .remove(id + "_" + PREFERENCE_ITEM)
                .remove(id + "_" + PREFERENCE_TITLE)
                .remove(id + "_" + PREFERENCE_MESSAGE)
                .apply();
    }

    public static NotificationChannel getNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Job Reminder",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.enableVibration(true);
        channel.enableLights(true);
        return channel;
    }
}
