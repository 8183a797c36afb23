/*
 * Schedules, shows and restores task reminders. setReminders compares a wanted list against the
 * TaskReminder table by task id: new tasks get an alarm and an insert, a changed date or message
 * gets a fresh alarm and an update, and rows missing from the list get their alarm canceled and
 * are deleted. A fired alarm reaches onAlarm, which marks the row shown, posts a notification and
 * stores its JSON under a new reminder id. A dismissal reaches onDismiss, which removes that JSON
 * entry. setup must run first, because it obtains the alarm and notification services and the
 * storage and loads the id counter.
 */
package com.bradetia.ServiceBridge.taskreminder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.bradetia.IServiceBridge.DBService;
import com.bradetia.IServiceBridge.data.entity.Task;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.notification.NotificationService;
import com.bradetia.ServiceBridge.service.alarm.SbAlarmService;
import com.bradetia.ServiceBridge.storage.KeyValueStorage;
import com.bradetia.ServiceBridge.storage.KeyValueTransaction;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.applciation.Service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reminder service; its operations (like SQL updates) are synchronized
 * to avoid concurrent updates.
 * <p>
 * Shown reminder notifications are kept in storage and can be restored with {@link #restore()}.
 */
public class TaskReminderService implements Service {

    /**
     * The task or reminder id is appended to each action so that intents for different ids do not
     * compare equal. This keeps one PendingIntent per id, because PendingIntent matching ignores
     * extras.
     */
    private static final String ACTION_PREFIX_ALARM = "servicebridge://TaskReminderService:Alarm:";
    private static final String ACTION_PREFIX_DISMISS = "servicebridge://TaskReminderService:Dismiss:";
    private static final String EXTRA_TASK_ID = "TASK_ID";
    private static final String EXTRA_REMINDER_ID = "REMINDER_ID";
    /**
     * Kept in the same storage as the notification entries, whose keys are decimal reminder ids,
     * so the two kinds of key cannot collide.
     */
    private static final String KEY_NEXT_ID = "NEXT_ID";
    private static final String NOTIFICATION_CHANNEL_ID = "servicebridge://TaskReminderService";

    private SbAlarmService _alarmService;
    private NotificationService _notificationService;
    private KeyValueStorage _storage;


    /**
     * Next reminder id: onAlarm increments it for each notification it shows, it is persisted
     * under KEY_NEXT_ID, and restore resets it to 0.
     */
    private long _nextId;

    public TaskReminderService() {
    }

    @Override
    public void setup() {
        log("setup");
        _alarmService = CoreApplication.get().requestService(SbAlarmService.class);
        _notificationService = CoreApplication.get().requestService(NotificationService.class);
        _storage = CoreApplication.get().getKeyValueStorage(TaskReminderService.class.getSimpleName());
        // Starts at 0 when no counter has been stored yet.
        _nextId = _storage.getLong(KEY_NEXT_ID, 0);
    }

    public synchronized void setReminders(List<TaskReminder> taskReminders) {
        log("setReminders::" + "taskReminders.size:" + taskReminders.size());
        try {
            DBService dbService = AppGlobal.getInstance().GC.getDBHelper().dbService();
            List<TaskReminder> dbTaskReminders = dbService.getEnityList(TaskReminder.class, TaskReminder.getSelectSql());
            Map<Long, TaskReminder> taskReminderMap = new HashMap<>();
            for (TaskReminder t : dbTaskReminders) {
                // If two rows share a task id, the one later in the list replaces the earlier one
                // in the map.
                taskReminderMap.put(t.getTaskId(), t);
            }
            for (TaskReminder t : taskReminders) {
                IStatement insertSt = dbService.createStatement(TaskReminder.getPrepareInsertSQL());
                insertSt.prepare();
                IStatement updateSt = dbService.createStatement(TaskReminder.getPrepareUpdateSQL());
                updateSt.prepare();

                TaskReminder dbReminder = taskReminderMap.get(t.getTaskId());
                if (dbReminder == null) {
                    //create new
                    Intent alarmIntent = new Intent(CoreApplication.get(), TaskReminderServiceBroadcastReceiver.class);
                    alarmIntent.setAction(ACTION_PREFIX_ALARM + t.getTaskId());
                    alarmIntent.putExtra(EXTRA_TASK_ID, t.getTaskId());
                    // A reminder set again for the same task matches its earlier PendingIntent,
                    // because the action and component are the same.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(CoreApplication.get(), 0, alarmIntent, 0);
                    long alarmId = _alarmService.set(t.getReminderDateTime(), pendingIntent);

                    t.setAlarmId(alarmId);
                    t.bindInsertStatement(insertSt);
                    insertSt.execute();
                    insertSt.reset();

                    log("setReminders::" + "alarmId:" + alarmId + " created for taskId:" + t.getTaskId() + " at:" + t.getReminderDateTime());

                } else {
                    // Removes the same object that came from the map. After the loop, the list
                    // holds only rows whose task is no longer wanted, and the delete pass below
                    // handles those.
                    dbTaskReminders.remove(dbReminder);
                    boolean isDiff;
                    // Only a change of date or message triggers rescheduling; the incoming alarm
                    // id and shown flag are not compared. A null stored date or message throws
                    // here, and the outer catch then ends the whole pass.
                    isDiff = !dbReminder.getReminderDateTime().equals(t.getReminderDateTime()) ||
                            !dbReminder.getReminderMessage().equals(t.getReminderMessage());

                    if (isDiff) {
                        // A shown reminder's alarm has already fired and its PendingIntent was
                        // canceled in onAlarm, so only alarms that are still pending get canceled.
                        if (!dbReminder.isReminderShown()) {
                            _alarmService.cancel(dbReminder.getAlarmId());
                            log("setReminders::" + "alarmId: " + dbReminder.getAlarmId() + " canceled");
                        }

                        Intent alarmIntent = new Intent(CoreApplication.get(), TaskReminderServiceBroadcastReceiver.class);
                        alarmIntent.setAction(ACTION_PREFIX_ALARM + t.getTaskId());
                        alarmIntent.putExtra(EXTRA_TASK_ID, t.getTaskId());
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(CoreApplication.get(), 0, alarmIntent, 0);
                        long alarmId = _alarmService.set(t.getReminderDateTime(), pendingIntent);

                        t.setAlarmId(alarmId);
                        // Clearing the flag lets the new alarm produce a notification again, and
                        // restore will re-arm the reminder if needed.
                        t.setReminderShown(false);
                        t.bindUpdateStatement(updateSt);
                        updateSt.execute();
                        updateSt.reset();

                        log("setReminders::" + "alarmId:" + alarmId + " change_created for taskId:" + t.getTaskId() + " at:" + t.getReminderDateTime());
                    }
                }
            }

            // Rows left here belong to tasks absent from the input; their alarms are canceled
            // whether or not they were shown.
            if (dbTaskReminders.size() > 0) {
                //remove extra reminders
                IStatement deleteSt = dbService.createStatement(TaskReminder.getPrepareDeleteSQL());
                deleteSt.prepare();
                for (TaskReminder t : dbTaskReminders) {
                    _alarmService.cancel(t.getAlarmId());

                    t.bindDeleteStatement(deleteSt);
                    deleteSt.execute();
                    deleteSt.reset();
                    log("setReminders::" + "reminder for taskId:" + t.getTaskId() + " removed");
                }

            }
        } catch (Exception ex) {
            // Any failure stops the remaining work, but rows already written stay written.
            ex.printStackTrace();
        }
    }


    /**
     * Re-arms every reminder that has not been shown. It cancels the stored alarm id, sets a new
     * alarm at the stored time and writes the new id back. It then reposts the stored
     * notifications under freshly numbered reminder ids.
     */
    public synchronized void restore() {
        log("restore");
        try {
            DBService dbService = AppGlobal.getInstance().GC.getDBHelper().dbService();
            IStatement updateSt = dbService.createStatement(TaskReminder.getPrepareUpdateAlarmIdSQL());
            updateSt.prepare();

            List<TaskReminder> dbTaskReminders = dbService.getEnityList(TaskReminder.class, TaskReminder.getSelectSql());
            log("restore::dbTaskReminders.size|" + dbTaskReminders.size());

            for (TaskReminder t : dbTaskReminders) {
                if (!t.isReminderShown()) {
                    Intent alarmIntent = new Intent(CoreApplication.get(), TaskReminderServiceBroadcastReceiver.class);
                    alarmIntent.setAction(ACTION_PREFIX_ALARM + t.getTaskId());
                    alarmIntent.putExtra(EXTRA_TASK_ID, t.getTaskId());
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(CoreApplication.get(), 0, alarmIntent, 0);

                    //cancel previous
                    _alarmService.cancel(t.getAlarmId());
                    log("restore::" + "alarmId: " + t.getAlarmId() + " canceled");

                    //create
                    long alarmId = _alarmService.set(t.getReminderDateTime(), pendingIntent);

                    t.setAlarmId(alarmId);
                    t.bindUpdateAlarmIdStatement(updateSt);
                    updateSt.execute();
                    updateSt.reset();
                    log("restore::" + "alarmId:" + alarmId + " change_created for taskId:" + t.getTaskId() + " at:" + t.getReminderDateTime());
                }
            }

            //--- restore notifications
            _nextId = 0;

            // The counter key is removed before getAll, so the snapshot holds only notification
            // entries. Storage is then cleared and each entry is written back under ids 0, 1, 2
            // and so on, in keySet order. For example, entries "5" and "9" become "0" and "1", and
            // NEXT_ID becomes 2.
            _storage.beginTransaction().remove(KEY_NEXT_ID).commitTransaction();

            Map<String, ?> jsonMap = _storage.getAll();

            // Clearing after the snapshot matters because entries come back under new keys;
            // without it the old keys would remain beside them.
            _storage.beginTransaction().clear().commitTransaction();

            // One transaction collects every rewritten entry plus the counter and commits them
            // together at the end.
            KeyValueTransaction t = _storage.beginTransaction();

            Set<String> keySet = jsonMap.keySet();
            for (String key : keySet) {
                try {
                    // The id is taken before parsing. An entry that fails to parse therefore still
                    // uses up a number, and it is dropped from storage because it is never written
                    // back.
                    long reminderId = _nextId++;

                    String jsonString = String.valueOf(jsonMap.get(key));
                    JSONObject jsonObject = new JSONObject(jsonString);

                    Intent dismissIntent = new Intent(CoreApplication.get(), TaskReminderDismissBroadcastReceiver.class);
                    dismissIntent.setAction(ACTION_PREFIX_DISMISS + reminderId);
                    dismissIntent.putExtra(EXTRA_REMINDER_ID, reminderId);
                    // The new dismiss intent carries the new id, so onDismiss removes the
                    // renumbered key.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(CoreApplication.get(), 0, dismissIntent, 0);

                    NotificationService.SbNotification notification = new NotificationService.SbNotificationBuilder(NOTIFICATION_CHANNEL_ID)
                            .setTitle(jsonObject.getString("title"))
                            .setMessage(jsonObject.getString("text"))
                            .setOnRemoveIntent(pendingIntent)
                            .setWhen(new LocalDateTime(jsonObject.getLong("when")))
                            .build();

                    int _notificationId = jsonObject.getInt("notificationId");
                    // Reuses the notification id that onAlarm saved, so the same notification is
                    // updated rather than a second one added.
                    _notificationService.updateNotification(_notificationId, notification);

                    log("restore::" + "silent_show notificationId|" + _notificationId + "::with reminderId|" + reminderId);

                    t.putString(String.valueOf(reminderId), jsonString);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            t.putLong(KEY_NEXT_ID, _nextId);
            t.commitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Gets called from Alarm receiver.<br/>
     * Releases the Pending intent.<br/>
     * Shows Notification.
     *
     * @param alarmIntent - Alarm Intent from Android.
     */
    synchronized void onAlarm(Intent alarmIntent) {
        log("onAlarm");
        // FLAG_NO_CREATE returns the existing matching PendingIntent or null. The delivered intent
        // has the same action and component as the one armed, so the PendingIntent created at
        // scheduling time is found and canceled.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(CoreApplication.get(), 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            pendingIntent.cancel();
        }

        // A missing extra yields 0.
        long taskId = alarmIntent.getLongExtra(EXTRA_TASK_ID, 0L);
        log("onAlarm::" + "taskId|" + taskId);
        Task _task = AppGlobal.getInstance().GC.getTask(taskId);
        TaskReminder taskReminder =
                AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(TaskReminder.getSelectByTaskIdSql(taskId), TaskReminder.class);

        // If either the task or its reminder row is gone, nothing is shown and the counter does
        // not advance.
        if (_task != null && taskReminder != null) {
            log("onAlarm::" + "taskId|" + taskId + "::found");
            //show notification with task data
              String title = _task.getNumber() + ": " + _task.getSummary();
              String text = taskReminder.getReminderMessage();
              // Stored as epoch milliseconds. Joda's toDate uses the default time zone, and
              // restore turns the value back into a LocalDateTime in that same zone.
              long when = taskReminder.getReminderDateTime().toDate().getTime();

              long reminderId = _nextId++;

              // The counter is persisted at once, so a later call or a restart continues after
              // this id.
              _storage.beginTransaction().putLong(KEY_NEXT_ID, _nextId).commitTransaction();

              Intent dismissIntent = new Intent(CoreApplication.get(), TaskReminderDismissBroadcastReceiver.class);
              dismissIntent.setAction(ACTION_PREFIX_DISMISS + reminderId);
              dismissIntent.putExtra(EXTRA_REMINDER_ID, reminderId);
              PendingIntent onRemoveIntent = PendingIntent.getBroadcast(CoreApplication.get(), 0, dismissIntent, 0);

              try {
                  // Marking the row shown stops restore from re-arming it and stops setReminders
                  // from canceling its spent alarm. If this update fails, the error is printed and
                  // the notification is still shown.
                  IStatement ts = AppGlobal.getInstance().GC.getDBHelper().dbService().createStatement(TaskReminder.getPrepareUpdateReminderShownSQL());
                  ts.prepare();

                  taskReminder.setReminderShown(true);

                  taskReminder.bindUpdateReminderShownStatement(ts);

                  ts.execute();
                  ts.reset();

              } catch (Exception ex) {
                  ex.printStackTrace();
              }

              NotificationService.SbNotification notification = new NotificationService.SbNotificationBuilder(NOTIFICATION_CHANNEL_ID)
                      .setTitle(title)
                      .setMessage(text)
                      .setOnRemoveIntent(onRemoveIntent)
                      .setWhen(taskReminder.getReminderDateTime())
                      .build();

              // The returned id is saved in the JSON so that restore can update this same
              // notification.
              int notificationId = _notificationService.showNotification(notification);

              log("onAlarm::" + "notificationId|" + notificationId + "::with reminderId|" + reminderId + "::shown at|" + LocalDateTime.now());

              JSONObject jsonObject = new JSONObject();
              try {
                  jsonObject.put("title", title);
                  jsonObject.put("text", text);
                  jsonObject.put("when", when);
                  jsonObject.put("notificationId", notificationId);
              } catch (JSONException ex) {
                  ex.printStackTrace();
              }
            // Stored under the decimal reminder id that the dismiss intent carries. If a JSON put
            // failed, the stored entry lacks that field, and restore's getString or getLong call
            // then throws and drops it.
            _storage.beginTransaction().putString(String.valueOf(reminderId), jsonObject.toString()).commitTransaction();
        }
    }


    synchronized void onDismiss(Intent dismissIntent) {
        log("onDismiss");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(CoreApplication.get(), 0, dismissIntent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            pendingIntent.cancel();
        }

        // Without the extra the id defaults to 0, so the entry under key "0" is removed.
        long reminderId = dismissIntent.getLongExtra(EXTRA_REMINDER_ID, 0L);
        _storage.beginTransaction().remove(String.valueOf(reminderId)).commitTransaction();
        log("onDismiss::" + "reminderId|" + reminderId);
    }

    private void log(String s) {
        // The hash code in the prefix tells apart log lines from different service instances.
        SysLog.print(getClass().getSimpleName() + "@" + hashCode() + "::" + s);
    }


    /**
     * Uses the same channel id as the notification builders above. NotificationChannel exists only
     * from API level 26 onward.
     */
    public static NotificationChannel getNotificationChannel() {
        NotificationChannel channel;
        channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Task Reminder", NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableVibration(true);
        channel.enableLights(true);
        return channel;
    }

}
