/*
 * Stores job ids in a table where each row gets its own RID key. Rows are written either through
 * GetPrepareInsertSQL with bindInsertStatement or through the static insert SQL with the Binder
 * vector, both binding only the job id. Other static helpers clear the table, remove all rows for
 * one job, move rows from one job id to another, and select rows whose job no longer exists in the
 * Job table.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Binder;
import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;

import java.util.Vector;

import org.json.JSONObject;

public class JobPayed extends IEntity {

    private long jobID;

    public JobPayed(boolean empty) {

    }

    public JobPayed(long jobId) {
        this.setJobID(jobId);
    }

    public JobPayed(ICursor r) {
        this.inflateFromCursor(r);
    }

    public JobPayed(JSONObject json) {
        inflateJSON(json);
    }

    /**
     * Reads nothing, so the JSON constructor leaves jobID at 0.
     */
    @Override
    public void inflateJSON(JSONObject r) {

    }

    /* Table schema */
    public static String DB_TABLE_NAME = "JobPayed";

    public static Endesc col_RID = new Endesc(0, "RID", "INTEGER PRIMARY KEY");
    public static Endesc col_jobID = new Endesc(1, "jobID", "INTEGER");

    private int RID;

    public static String DB_TABLE_SCHEMA() {
        return "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' ( " +
                "'" + col_RID.name + "' " + col_RID.attr +
                "," + "'" + col_jobID.name + "' " + col_jobID.attr +
                " )";
    }

    @Override
    public String GetPrepareInsertSQL() {
        return getPrepareInsertSQL();
    }

    public static String getPrepareInsertSQL() {
        // RID is left out, so the database supplies it as the row key.
        String statement = "INSERT INTO " + DB_TABLE_NAME +
                "(" + col_jobID.name + ")" +
                " VALUES (?)";
        return statement;
    }

    @Override
    public void bindInsertStatement(IStatement s) {
        try {
            s.bindLong(1, getJobID());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the same single binding as bindInsertStatement, as a Binder at position 1, for callers
     * that run the static insert SQL.
     */
    public Vector getPrepareInsertStatementBinders() {
        Vector r = new Vector();
        r.addElement(Binder.fromLong(1, getJobID()));
        return r;
    }

    public static String getPrepareDeletePreviousSQL() {
        // Matches every row with the bound job id, not just one row.
        String statement = "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_jobID.name + " = ?";
        return statement;
    }

    public Vector getPrepareDeletePreviousBinders() {
        Vector r = new Vector();
        r.addElement(Binder.fromLong(1, getJobID()));
        return r;
    }

    /* =========== Load ============ */
    @Override
    public void inflateFromCursor(ICursor c) {
        try {
            this.setRID(c.getInteger(col_RID.idx));
            this.setJobID(c.getLong(col_jobID.idx));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // delete
    public String getDeleteSQL() {
        String SQL;
        // Targets a single row by RID, which is set only when the object was loaded from a cursor;
        // otherwise it is 0.
        SQL = "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_RID.name + "=" + this.getRID();
        return SQL;
    }

    public static String getSelectSQL() {
        String SQL = "SELECT * FROM " + DB_TABLE_NAME;
        return SQL;
    }

    public static String getClearSQL() {
        String SQL = "DELETE FROM " + DB_TABLE_NAME;
        return SQL;
    }

    public static String getCleanSQL()
    {
        // The LEFT JOIN keeps each JobPayed row and leaves the Job columns NULL when no Job has
        // that jobID, so only rows with no matching job are returned.
        String SQL = " SELECT p.* FROM " + DB_TABLE_NAME + " p LEFT JOIN " + Job.DB_TABLE_NAME + " j ON j." + Job.col_jobID.name + " = p." + col_jobID.name + " WHERE (j." + Job.col_jobID.name +" IS NULL)";
        return SQL;
    }


    public static String getJobIdUpdateSQL(long newJobID, long oldJobID)
    {
        // Both ids are written into the text; for new 12 and old 7 the result is UPDATE JobPayed
        // SET jobID = 12 WHERE jobID = 7.
        String SQL = "UPDATE " + DB_TABLE_NAME + " SET " + col_jobID.name + " = " + newJobID + " WHERE " + col_jobID.name + " = " + oldJobID;
        return SQL;
    }

    public long getJobID() {
        return jobID;
    }

    public void setJobID(long jobID) {
        this.jobID = jobID;
    }

    public void setRID(int RID) {
        this.RID = RID;
    }

    public int getRID() {
        return RID;
    }
}
