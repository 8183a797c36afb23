/*
 * Posts and updates system notifications built from SbNotification values, handing out ids from a
 * counter that is persisted across restarts. setup loads the counter and, on API 26 and up,
 * creates the channels of four services so their notifications have a channel to post into.
 * showNotification allocates a new id and posts. updateNotification re-posts under an id the
 * caller kept. Both build through createNotification, which maps the SbNotification fields onto a
 * NotificationCompat builder. SbNotificationBuilder is what fills SbNotification's private fields.
 */
package com.bradetia.ServiceBridge.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.res.ResourcesCompat;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.devicelocation.DeviceLocationService;
import com.bradetia.ServiceBridge.jobreminder.JobReminderService;
import com.bradetia.ServiceBridge.newjobnotification.NewJobNotificationService;
import com.bradetia.ServiceBridge.taskreminder.TaskReminderService;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.applciation.Service;

import org.joda.time.LocalDateTime;

public class NotificationService implements Service {
    private static final String PREFERENCE_NEXT_ID = "PREFERENCE_NEXT_ID";

    private NotificationManager _notificationManager;

    private SharedPreferences _sharedPreferences;
    private int _nextNotificationId;

    @Override
    public void setup() {
        _sharedPreferences = CoreApplication.get().getSharedPreferences("NotificationService", Context.MODE_PRIVATE);
        _notificationManager = (NotificationManager) CoreApplication.get().getSystemService(Context.NOTIFICATION_SERVICE);

        // Ids start at 1 on the first run; later runs resume from the last persisted value.
        _nextNotificationId = _sharedPreferences.getInt(PREFERENCE_NEXT_ID, 1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            _notificationManager.createNotificationChannel(TaskReminderService.getNotificationChannel());
            _notificationManager.createNotificationChannel(JobReminderService.getNotificationChannel());
            _notificationManager.createNotificationChannel(NewJobNotificationService.getNotificationChannel());
            _notificationManager.createNotificationChannel(DeviceLocationService.getNotificationChannel());
        }
    }

    /**
     * Synchronized so two callers never get the same id. Example: a stored counter of 5 gives this
     * notification id 5 and persists 6 before posting, so a restart cannot reuse 5. Past
     * Integer.MAX_VALUE the int counter wraps to negative values.
     */
    public synchronized int showNotification(SbNotification reminder) {
        int notificationId = _nextNotificationId;
        _nextNotificationId++;
        _sharedPreferences.edit().putInt(PREFERENCE_NEXT_ID, _nextNotificationId).apply();
        Notification notification = createNotification(reminder);
        _notificationManager.notify(notificationId, notification);

        return notificationId;
    }

    /**
     * Posting again under an existing id replaces that notification in place. No id is consumed,
     * so the id passed should be one previously returned by showNotification.
     */
    public void updateNotification(int notificationId, SbNotification reminder) {
        _notificationManager.notify(notificationId, createNotification(reminder));
    }

    private static Notification createNotification(SbNotification reminder) {
        NotificationCompat.Builder _builder = new NotificationCompat.Builder(CoreApplication.get(), reminder._channelId);

        // The vector drawable is used from Lollipop on; older versions get the other icon
        // resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            _builder.setSmallIcon(R.drawable.vector_notification);
        } else {
            _builder.setSmallIcon(R.drawable.icon_notification);
        }
        _builder.setDefaults(Notification.DEFAULT_ALL);
        _builder.setColor(ResourcesCompat.getColor(CoreApplication.get().getResources(), R.color.sb_accent, null));

        // Tapping the notification also removes it from the shade.
        _builder.setAutoCancel(true);

        // Set the content for Notification
        _builder.setContentTitle(reminder._title);
        _builder.setContentText(reminder._message);

        _builder.setTicker(reminder._message);

        // Either intent is null when the builder never set it.
        _builder.setContentIntent(reminder._onClickIntent);
        _builder.setDeleteIntent(reminder._onRemoveIntent);

        // Without a time, the builder keeps its own default timestamp; LocalDateTime.toDate reads
        // the time in the device's default zone.
        if (reminder._when != null) {
            _builder.setWhen(reminder._when.toDate().getTime());
        }

        // The expanded view shows the full message rather than one truncated line.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(reminder._message);
        _builder.setStyle(bigTextStyle);

        return _builder.build();
    }

    /**
     * Filled by SbNotificationBuilder.build and read by createNotification; fields the builder
     * never set stay null.
     */
    public static class SbNotification {
        private String _channelId;

        private String _message;
        private String _title;

        private PendingIntent _onClickIntent;
        private PendingIntent _onRemoveIntent;

        private LocalDateTime _when;
    }

    public static class SbNotificationBuilder {
        private final String _channelId;

        private String _message;
        private String _title;

        private PendingIntent _onClickIntent;
        private PendingIntent _onRemoveIntent;

        private LocalDateTime _when;

        /**
         * The channel id is fixed at construction; on API 26 and up it needs to name a channel
         * created in setup for the notification to post.
         */
        public SbNotificationBuilder(String channelId) {
            _channelId = channelId;
        }

        public SbNotificationBuilder setTitle(String title) {
            this._title = title;
            return this;
        }

        public SbNotificationBuilder setMessage(String message) {
            this._message = message;
            return this;
        }

        public SbNotificationBuilder setOnClickIntent(PendingIntent onClickIntent) {
            this._onClickIntent = onClickIntent;
            return this;
        }

        public SbNotificationBuilder setOnRemoveIntent(PendingIntent onRemoveIntent) {
            this._onRemoveIntent = onRemoveIntent;
            return this;
        }

        public SbNotificationBuilder setWhen(LocalDateTime when) {
            this._when = when;
            return this;
        }

        /**
         * Copies the current values into a new SbNotification, so changing the builder afterwards
         * does not affect notifications already built.
         */
        public SbNotification build() {
            SbNotification notification = new SbNotification();
            notification._title = _title;
            notification._message = _message;
            notification._onClickIntent = _onClickIntent;
            notification._onRemoveIntent = _onRemoveIntent;
            notification._when = _when;
            notification._channelId = _channelId;
            return notification;
        }
    }
}
