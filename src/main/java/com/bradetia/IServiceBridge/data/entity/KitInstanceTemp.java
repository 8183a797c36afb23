/*
 * Stores link rows of job id, kit instance id and line temp id in a local table, using the same
 * IEntity pattern as the kit instance entity. The Endesc columns drive the schema, the insert SQL
 * and the cursor indices. bindInsertStatement and the Binder vector fill the three placeholders in
 * one shared order. Static helpers build text SQL that changes the kit instance id of a job's
 * rows, moves rows to another job id, or lists rows whose job no longer exists.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Binder;
import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;

import java.util.Vector;

import org.json.JSONObject;

public class KitInstanceTemp extends IEntity {

    public static String DB_TABLE_NAME = "KitInstanceTemp";

    public static Endesc col_jobID = new Endesc(0, "jobID", "INTEGER");
    public static Endesc col_KitInstanceID = new Endesc(1, "KitInstanceID", "INTEGER");
    public static Endesc col_lineTempID = new Endesc(2, "lineTempID", "INTEGER");

    public static String DB_TABLE_SCHEMA() {
        return "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' (  '" + col_jobID.name + "' " + col_jobID.attr +
                ",'" + col_KitInstanceID.name + "' " + col_KitInstanceID.attr +
                ",'" + col_lineTempID.name + "' " + col_lineTempID.attr + " )";
    }

    private long jobID = 0;
    private long KitInstanceID = 0;
    private long lineTempID = 0;

    /**
     * tmpInstID becomes the KitInstanceID column. The three values set here are what
     * bindInsertStatement and getDeleteSQL use.
     */
    public KitInstanceTemp(long jobID, long tmpInstID, long lineTempID) {
        this.jobID = jobID;
        KitInstanceID = tmpInstID;
        this.lineTempID = lineTempID;
    }

    public KitInstanceTemp(boolean dummy) {

    }

    public KitInstanceTemp(JSONObject object, long jobID) {
        setJobID(jobID);
        inflateJSON(object);
    }

    public KitInstanceTemp(ICursor cursor) {
        inflateFromCursor(cursor);
    }

    public KitInstanceTemp(JSONObject jsonObj) {
        inflateJSON(jsonObj);
    }

    @Override
    public String GetPrepareInsertSQL() {
        return getPrepareInsertSQL();
    }

    public static String getPrepareInsertSQL() {
        return "INSERT INTO " + DB_TABLE_NAME + "(" + col_jobID.name + "," +
                col_KitInstanceID.name + "," +
                col_lineTempID.name + ") VALUES (?,?,?)";
    }

    @Override
    public void bindInsertStatement(IStatement lstmt) {
        // Binding failures are printed and swallowed, as in inflateFromCursor below, so callers
        // see no error.
        try {
            lstmt.bindLong(1, getJobID());
            lstmt.bindLong(2, getKitInstanceID());
            lstmt.bindLong(3, getLineTempID());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Vector getPrepareInsertStatementBinders() {
        Vector lbindersVect = new Vector();
        lbindersVect.addElement(Binder.fromLong(1, getJobID()));
        lbindersVect.addElement(Binder.fromLong(2, getKitInstanceID()));
        lbindersVect.addElement(Binder.fromLong(3, getLineTempID()));
        return lbindersVect;
    }

    @Override
    public void inflateFromCursor(ICursor cursor) {
        try {
            setJobID(cursor.getLong(col_jobID.idx));
            setKitInstanceID(cursor.getLong(col_KitInstanceID.idx));
            setLineTempID(cursor.getLong(col_lineTempID.idx));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void inflateJSON(JSONObject json) {
    }

    public String getDeleteSQL() {
        // All three columns must match, so only this exact link is deleted and not other lines of
        // the same kit instance.
        return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_jobID.name + " = " + getJobID() + " AND " + col_KitInstanceID.name + " = " + getKitInstanceID() + " AND " + col_lineTempID.name + " = " + getLineTempID();
    }

    public static String getTempIDUpdateSQL(long jobID, long oldID, long newID) {
        // oldID is compared with lineTempID: for job 7, oldID 3 and newID 42, every link of job 7
        // whose line temp id is 3 gets kit instance id 42.
        return "UPDATE " + DB_TABLE_NAME + " SET " + col_KitInstanceID.name + " = " + newID + " WHERE " + col_jobID.name + " = " + jobID + " AND " + col_lineTempID.name + " = " + oldID;
    }

    public static String getCleanSQL() {
        // Returns a SELECT rather than a delete. The LEFT JOIN leaves j's columns null for rows
        // whose jobID has no Job row, so only links to missing jobs are listed.
        return " SELECT p.* FROM " + KitInstanceTemp.DB_TABLE_NAME + " p LEFT JOIN " + Job.DB_TABLE_NAME + " j ON j." + Job.col_jobID.name + " = p." + KitInstanceTemp.col_jobID.name + " WHERE (j." + Job.col_jobID.name + " IS NULL)";
    }

    public static String getJobIdUpdateSQL(long newJobID, long oldJobID) {
        // Moves every link of one job to another job id, the same change
        // KitInstance.getJobIdUpdateSQL makes for kit instances.
        return "UPDATE " + KitInstanceTemp.DB_TABLE_NAME + " SET " + KitInstanceTemp.col_jobID.name + " = " + newJobID + " WHERE " + KitInstanceTemp.col_jobID.name + " = " + oldJobID;
    }

    public long getJobID() {
        return jobID;
    }

    public void setJobID(long jobID) {
        this.jobID = jobID;
    }

    public long getKitInstanceID() {
        return KitInstanceID;
    }

    public void setKitInstanceID(long kitInstanceID) {
        KitInstanceID = kitInstanceID;
    }

    public void setLineTempID(long lineTempID) {
        this.lineTempID = lineTempID;
    }

    public long getLineTempID() {
        return lineTempID;
    }

}
