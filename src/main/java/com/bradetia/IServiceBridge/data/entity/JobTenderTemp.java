/*
 * Links a job and a line id to a second line id held in lineTempID, one row per link. Rows are
 * inserted through the prepared insert, using either bindInsertStatement or the Binder vector.
 * getTempIDUpdateSQL later writes a line id into the rows that match a job and a lineTempID, and
 * getSelectBySyncedId finds rows for a given lineTempID whose line id has become positive.
 * getCleanSQL selects rows whose job is missing from the Job table.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Binder;
import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;

import java.util.Vector;

import org.json.JSONObject;

public class JobTenderTemp extends IEntity {

    /**
     * All three ids start at 0, so a row inserted before its line id is known has lineID 0 and is
     * skipped by getSelectBySyncedId until it is updated.
     */
    private long jobID = 0;
    private long lineID = 0;
    private long lineTempID = 0;

    public JobTenderTemp(long _jobID, long _lineID, long _lineTempID) {
        this.jobID = _jobID;
        this.lineID = _lineID;
        this.lineTempID = _lineTempID;
    }

    public JobTenderTemp(boolean empty) {

    }

    public JobTenderTemp(ICursor cur) {
        this.inflateFromCursor(cur);
    }

    public JobTenderTemp(JSONObject data) {
        inflateJSON(data);
    }

    /**
     * jobID is set before inflateJSON; because that method reads nothing, the passed job id is
     * kept and the JSON content is not used.
     */
    public JobTenderTemp(JSONObject data, long jobID) {
        setJobID(jobID);
        inflateJSON(data);
    }

    @Override
    public void inflateJSON(JSONObject r) {

    }

    /* Table schema */
    public static String DB_TABLE_NAME = "JobTenderTemp";

    public static Endesc col_jobID = new Endesc(0, "jobID", "INTEGER");
    public static Endesc col_lineID = new Endesc(1, "lineID", "INTEGER");
    public static Endesc col_lineTempID = new Endesc(2, "lineTempID", "INTEGER");

    public static String DB_TABLE_SCHEMA() {
        return "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' (  " +
                "'" + col_jobID.name + "' " + col_jobID.attr +
                ",'" + col_lineID.name + "' " + col_lineID.attr +
                ",'" + col_lineTempID.name + "' " + col_lineTempID.attr +
                " )";
    }

    @Override
    public String GetPrepareInsertSQL() {
        return getPrepareInsertSQL();
    }

    public static String getPrepareInsertSQL() {
        String statement = "INSERT INTO " + DB_TABLE_NAME +
                "(" + col_jobID.name + "," + col_lineID.name + "," + col_lineTempID.name + ")" +
                " VALUES (?,?,?)";
        return statement;
    }

    @Override
    public void bindInsertStatement(IStatement s) {
        try {
            s.bindLong(1, this.getJobID());
            s.bindLong(2, this.getLineID());
            s.bindLong(3, this.getLineTempID());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors bindInsertStatement as Binder objects at positions 1 to 3, in the insert's column
     * order.
     */
    public Vector getPrepareInsertStatementBinders() {
        Vector r = new Vector();
        r.addElement(Binder.fromLong(1, getJobID()));
        r.addElement(Binder.fromLong(2, getLineID()));
        r.addElement(Binder.fromLong(3, getLineTempID()));
        return r;
    }

    /* =========== Load ============ */
    @Override
    public void inflateFromCursor(ICursor c) {
        try {
            this.setJobID(c.getLong(col_jobID.idx));
            this.setLineID(c.getLong(col_lineID.idx));
            this.setLineTempID(c.getLong(col_lineTempID.idx));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getSelectBySyncedId(long lineTempID) {
        // The lineID > 0 condition leaves out rows still holding the starting value 0, as well as
        // any negative value.
        return "SELECT * FROM "
                + DB_TABLE_NAME
                + " WHERE " + col_lineTempID.name + "=" + lineTempID
                + " AND " + col_lineID.name + ">0";
    }

    // delete
    public String getDeleteSQL() {
        String SQL;

        // All three columns must match, so every row with the same job, line and lineTempID values
        // is removed together.
        SQL = "DELETE FROM " + DB_TABLE_NAME
                + " WHERE " + col_jobID.name + " = " + this.getJobID()
                + " AND " + col_lineID.name + " = " + this.getLineID()
                + " AND " + col_lineTempID.name + " = " + this.getLineTempID();
        return SQL;
    }

    public static String getTempIDUpdateSQL(long jobId, long tempLineID, long newLineID)
    {
        // For job 10, lineTempID 3 and new line id 77 this yields UPDATE JobTenderTemp SET lineID
        // = 77 WHERE jobID = 10 AND lineTempID = 3, which changes every row of that job with that
        // lineTempID.
        return "UPDATE " + DB_TABLE_NAME
                + " SET " + col_lineID.name + " = " + newLineID
                + " WHERE " + col_jobID.name + " = " + jobId
                + " AND " + col_lineTempID.name + " = " + tempLineID;
    }

    public static String getCleanSQL()
    {
        // As in JobPayed, the LEFT JOIN leaves the Job columns NULL for rows with no matching job,
        // and only those rows are kept.
        String SQL = " SELECT p.* FROM " + DB_TABLE_NAME + " p LEFT JOIN " + Job.DB_TABLE_NAME + " j ON j." + Job.col_jobID.name + " = p." + col_jobID.name + " WHERE (j." + Job.col_jobID.name +" IS NULL)";
        return SQL;
    }

    public long getJobID() {
        return jobID;
    }

    public void setJobID(long jobID) {
        this.jobID = jobID;
    }

    public long getLineID() {
        return lineID;
    }

    public void setLineID(long lineID) {
        this.lineID = lineID;
    }

    public void setLineTempID(long lineTempID) {
        this.lineTempID = lineTempID;
    }


    public long getLineTempID() {
        return lineTempID;
    }
}
