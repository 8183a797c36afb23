/*
 * Stores log messages with a severity level and creation time in a local SQLite table and reads
 * them back from a cursor. A message built from text and a level is stamped with the current time
 * and written through the three-placeholder insert. It is read back with its database-assigned
 * RID. The date is kept as an ISO 8601 string even though the column is declared DATE.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Binder;
import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.utils.DateUtils;

import java.util.Calendar;
import java.util.Vector;

import org.json.JSONObject;

public class Log extends IEntity
{
    private int RID;
    private String log;
    private Calendar date;
    private int level;

    public static String DB_TABLE_NAME = "Log";

    /**
     * Endesc indices are the positions used for cursor reads, so they follow the column order in
     * DB_TABLE_SCHEMA.
     */
    public static Endesc col_RID =new Endesc(0, "RID", "INTEGER PRIMARY KEY");
    public static Endesc col_log =new Endesc(1, "log", "TEXT");
    public static Endesc col_date =new Endesc(2, "date", "DATE");
    public static Endesc col_level =new Endesc(3, "level", "INTEGER");

    public static String  DB_TABLE_SCHEMA()
    {
        return "CREATE TABLE IF NOT EXISTS '"+DB_TABLE_NAME+"' ( "
                +"'"+col_RID.name+"' "+col_RID.attr+","
                +"'"+col_log.name+"' "+col_log.attr+","
                +"'"+col_date.name+"' "+col_date.attr+","
                +"'"+col_level.name+"' "+col_level.attr
                +" )";
    }

    /**
     * Values for the level field: Debug 0, Error 1, out -1; as compile-time constants they are
     * reached as Log.LogLevels.Debug without an instance.
     */
    public class LogLevels {
        public static final int Debug = 0;
        public static final int Error = 1;
        public static final int out = -1;
    }

    public Log(boolean temp) {  }

    /**
     * Stamps the entry with the current time from Calendar.getInstance, in the default time zone.
     */
    public Log(String log, int level)
    {
        this.setLog(log);
        this.setDate(Calendar.getInstance());
        this.setLevel(level);
    }

    public Log(ICursor cursor) {
        inflateFromCursor(cursor);
    }

    public Log(JSONObject row) {
        inflateJSON(row);
    }


    public String GetPrepareInsertSQL() {
        return getPrepareInsertSQL();
    }

    /**
     * RID is left out so SQLite assigns it; positions 1 to 3 are log, date and level, matching
     * both binding methods below.
     */
    public static String getPrepareInsertSQL() {
        return "INSERT INTO " + DB_TABLE_NAME + "(" + col_log.name + "," + col_date.name + "," + col_level.name +
                ") VALUES (?,?,?)";
    }

    public void bindInsertStatement(IStatement statement) {
        try
        {
            statement.bind(1, getLog());
            statement.bind(2, DateUtils.formatISO8601Date(getDate()));
            statement.bind(3, getLevel());
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Mirrors bindInsertStatement as Binder objects; the third argument is 1 for the two strings
     * and 0 for the integer level.
     */
    public Vector getPrepareInsertStatementBinders() {
        Vector vResult = new Vector();
        vResult.addElement(new Binder(1, getLog(), 1));
        vResult.addElement(new Binder(2, DateUtils.formatISO8601Date(getDate()), 1));
        vResult.addElement(new Binder(3, getLevel(), 0));

        return vResult;
    }

    public void inflateFromCursor(ICursor cursor)
    {
        try
        {
            setRID(cursor.getInteger(col_RID.idx));
            setLog(cursor.getString(col_log.idx));
            // The date is parsed from stored ISO 8601 text; an exception anywhere in this block
            // stops the read and is only printed.
            setDate(DateUtils.parseISO8601Date(cursor.getString(col_date.idx)));
            setLevel(cursor.getInteger(col_level.idx));
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void inflateJSON(JSONObject row) {

    }

    /**
     * Deletes this entry alone by RID, which is meaningful only for entries read back from the
     * table.
     */
    public String getDeleteSQL() {
        return "DELETE FROM " + Log.DB_TABLE_NAME +
                " WHERE " + col_RID.name + "=" + getRID();

    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getLog() {
        return log;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    public Calendar getDate() {
        return date;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public void setRID(int RID) {
        this.RID = RID;
    }

    public int getRID() {
        return RID;
    }
}
