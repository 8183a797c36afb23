/*
 * Maps one row of the TaskReminder table to an object and builds all SQL that touches it. Static
 * column descriptors feed both the schema text and the statement strings. Each statement string
 * pairs with one bind method that fills its "?" placeholders from the instance fields in the same
 * order: insert, full update, alarm-id update, shown-flag update and delete. TaskId is the WHERE
 * key in each of these statements. Rows read with SELECT * come back through inflateFromCursor,
 * which reads each column by the descriptor's index.
 */
package com.bradetia.ServiceBridge.taskreminder;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;

import org.joda.time.LocalDateTime;
import org.json.JSONObject;

public class TaskReminder extends IEntity{

    public static String DB_TABLE_NAME = "TaskReminder";

    /**
     * Each descriptor holds a zero-based cursor index, a column name and an SQL type. The indexes
     * follow the column order written by DB_TABLE_SCHEMA, so SELECT * rows can be read by
     * position. Reordering columns means changing the indexes, the schema, the insert column list
     * and every bind method together.
     */
    public static Endesc col_TaskId = new Endesc(0, "TaskId", "INTEGER");
    public static Endesc col_ReminderDateTime = new Endesc(1, "ReminderDateTime", "TEXT");
    public static Endesc col_ReminderMessage = new Endesc(2, "ReminderMessage", "TEXT");
    public static Endesc col_IsReminderShown = new Endesc(3, "IsReminderShown", "INTEGER");
    public static Endesc col_AlarmId = new Endesc(4, "AlarmId", "INTEGER");

    /**
     * Key for every update, delete and select-by-task statement; TaskReminderService matches
     * stored rows to wanted reminders by this value.
     */
    private long _taskId;
    private String _reminderMessage = "";
    private LocalDateTime _reminderDateTime;
    /**
     * Stored in an INTEGER column: written with bindBoolean and read back with getBoolean2.
     */
    private boolean _isReminderShown;
    /**
     * Id returned by SbAlarmService.set; kept so the pending alarm can be canceled when the
     * reminder changes, is removed or is re-armed.
     */
    private long _alarmId;

    /**
     * Builds an empty reminder that is filled through the setters before one of the bind methods
     * is called.
     */
    public TaskReminder(boolean temp) {
    }

    /**
     * Fills every field from the row the cursor currently points at.
     */
    public TaskReminder(ICursor cursor) {
        inflateFromCursor(cursor);
    }

    @Override
    public void inflateJSON(JSONObject jsonObject) {
    }

    // ----------- << DB queries >> -----------

    public static String DB_TABLE_SCHEMA() {
        // Produces "CREATE TABLE IF NOT EXISTS TaskReminder (TaskId INTEGER,ReminderDateTime
        // TEXT,ReminderMessage TEXT,IsReminderShown INTEGER,AlarmId INTEGER )". Because of IF NOT
        // EXISTS, running it against an existing table leaves that table unchanged.
        StringBuilder builder = new StringBuilder();

        builder.append("CREATE TABLE IF NOT EXISTS ");
        builder.append(DB_TABLE_NAME);
        builder.append(" (");

        builder.append(col_TaskId.name);
        builder.append(" ");
        builder.append(col_TaskId.attr);
        builder.append(",");

        builder.append(col_ReminderDateTime.name);
        builder.append(" ");
        builder.append(col_ReminderDateTime.attr);
        builder.append(",");

        builder.append(col_ReminderMessage.name);
        builder.append(" ");
        builder.append(col_ReminderMessage.attr);
        builder.append(",");

        builder.append(col_IsReminderShown.name);
        builder.append(" ");
        builder.append(col_IsReminderShown.attr);
        builder.append(",");

        builder.append(col_AlarmId.name);
        builder.append(" ");
        // The last column takes no trailing comma because the closing parenthesis follows.
        builder.append(col_AlarmId.attr);

        builder.append(" )");

        return builder.toString();
    }

    public static String getPrepareInsertSQL() {
        StringBuilder builder = new StringBuilder();

        builder.append("INSERT INTO ");
        builder.append(DB_TABLE_NAME);
        builder.append("(");

        builder.append(col_TaskId.name);
        builder.append(",");

        builder.append(col_ReminderDateTime.name);
        builder.append(",");

        builder.append(col_ReminderMessage.name);
        builder.append(",");

        builder.append(col_IsReminderShown.name);
        builder.append(",");

        builder.append(col_AlarmId.name);
        builder.append(")");

        // The five placeholders line up, in column order, with the five binds in
        // bindInsertStatement.
        builder.append(" VALUES (?,?,?,?,?)");

        return builder.toString();
    }

    /**
     * Delegates to the static builder, so callers that hold only an IEntity reference get the same
     * SQL text.
     */
    @Override
    public String GetPrepareInsertSQL() {
        return getPrepareInsertSQL();
    }

    @Override
    public void bindInsertStatement(IStatement s) {
        try {
            // Placeholder positions start at 1 and must follow the column order of
            // getPrepareInsertSQL. If a bind throws, the exception is printed and swallowed, so
            // the remaining parameters stay unbound while the caller still goes on to execute.
            int idx = 1;
            s.bindLong(idx++, _taskId);
            s.bindDateTime(idx++, _reminderDateTime);
            s.bindString(idx++, _reminderMessage);
            s.bindBoolean(idx++, _isReminderShown);
            s.bindLong(idx++, _alarmId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces "UPDATE TaskReminder SET
     * ReminderDateTime=?,ReminderMessage=?,IsReminderShown=?,AlarmId=? WHERE TaskId=?". The key
     * comes last, so it is bound at position 5.
     */
    public static String getPrepareUpdateSQL() {
        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE ");
        builder.append(DB_TABLE_NAME);
        builder.append(" SET ");

        builder.append(col_ReminderDateTime.name);
        builder.append("=?,");

        builder.append(col_ReminderMessage.name);
        builder.append("=?,");

        builder.append(col_IsReminderShown.name);
        builder.append("=?,");

        builder.append(col_AlarmId.name);
        builder.append("=?");

        builder.append(" WHERE ");
        builder.append(col_TaskId.name);
        builder.append("=?");

        return builder.toString();
    }

    public void bindUpdateStatement(IStatement s) {
        try {

            int idx = 1;
            s.bindDateTime(idx++, _reminderDateTime);
            s.bindString(idx++, _reminderMessage);
            s.bindBoolean(idx++, _isReminderShown);
            s.bindLong(idx++, _alarmId);

            // Bound after the four SET values so that it lands on the WHERE placeholder at
            // position 5.
            s.bindLong(idx++, _taskId);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites only the alarm id: position 1 is the alarm id and position 2 is the task id. Used
     * when an alarm is re-armed without changing its time or message.
     */
    public static String getPrepareUpdateAlarmIdSQL() {
        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE ");
        builder.append(DB_TABLE_NAME);
        builder.append(" SET ");

        builder.append(col_AlarmId.name);
        builder.append("=?");

        builder.append(" WHERE ");
        builder.append(col_TaskId.name);
        builder.append("=?");

        return builder.toString();
    }

    public void bindUpdateAlarmIdStatement(IStatement s) {
        try {

            int idx = 1;
            s.bindLong(idx++, _alarmId);

            s.bindLong(idx++, _taskId);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites only the shown flag: position 1 is the flag and position 2 is the task id.
     */
    public static String getPrepareUpdateReminderShownSQL() {
        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE ");
        builder.append(DB_TABLE_NAME);
        builder.append(" SET ");

        builder.append(col_IsReminderShown.name);
        builder.append("=?");

        builder.append(" WHERE ");
        builder.append(col_TaskId.name);
        builder.append("=?");

        return builder.toString();
    }

    public void bindUpdateReminderShownStatement(IStatement s) {
        try {

            int idx = 1;
            s.bindBoolean(idx++, _isReminderShown);

            s.bindLong(idx++, _taskId);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every row carrying the bound task id.
     */
    public static String getPrepareDeleteSQL() {
        StringBuilder builder = new StringBuilder();
        builder.append("DELETE FROM ");
        builder.append(DB_TABLE_NAME);

        builder.append(" WHERE ");
        builder.append(col_TaskId.name);
        builder.append("=?");

        return builder.toString();
    }

    public void bindDeleteStatement(IStatement s) {

        try {
            int idx = 1;
            s.bindLong(idx++, _taskId);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void inflateFromCursor(ICursor cursor) {
        // The base class inflates first; this class's own columns are read afterwards.
        super.inflateFromCursor(cursor);

        try {
            // If one getter throws, the fields read before it keep their new values and the later
            // ones keep whatever they held before.
            _taskId = cursor.getLong(col_TaskId.idx);
            _reminderDateTime = cursor.getDateTime(col_ReminderDateTime.idx);
            _reminderMessage = cursor.getString(col_ReminderMessage.idx);
            _isReminderShown = cursor.getBoolean2(col_IsReminderShown.idx);
            _alarmId = cursor.getLong(col_AlarmId.idx);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //---------- << getters/setters >> ----------

    public void setTaskId(long taskId) {
        this._taskId = taskId;
    }

    public long getTaskId() {
        return _taskId;
    }

    public void setReminderMessage(String reminderMessage) {
        this._reminderMessage = reminderMessage;
    }

    public String getReminderMessage() {
        return _reminderMessage;
    }

    public void setReminderDateTime(LocalDateTime reminderDateTime) {
        this._reminderDateTime = reminderDateTime;
    }

    public LocalDateTime getReminderDateTime() {
        return _reminderDateTime;
    }

    public void setAlarmId(long alarmId) {
        this._alarmId = alarmId;
    }

    public long getAlarmId() {
        return _alarmId;
    }

    public void setReminderShown(boolean isReminderShown) {
        this._isReminderShown = isReminderShown;
    }

    public boolean isReminderShown() {
        return _isReminderShown;
    }

    public static String getSelectByTaskIdSql(long taskId){
        // The id is a long, so it is inserted as plain digits. For example, taskId 42 gives
        // "SELECT * FROM TaskReminder WHERE TaskId=42".
        return "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + col_TaskId.name + "=" + taskId;
    }

    public static String getSelectSql(){
        return "SELECT * FROM " + DB_TABLE_NAME;
    }
}
