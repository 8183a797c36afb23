/*
 * Links a time block id to a temporary line id in a two-column table. Rows are inserted through
 * the paired insert SQL and binder, or through Binder objects. getTempIDUpdateSQL later sets the
 * block id on every row carrying a given temp id. getCleanSQL deletes rows whose positive block id
 * matches no TimeCardBlock row.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Binder;
import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;

import java.util.Vector;

import org.json.JSONObject;

/**
 * IServiceBridge
 */
public class TimeCardBlockTemp extends IEntity
{
    public static String DB_TABLE_NAME = "TimeCardBlockTemp";

    /**
     * Indexes 0 and 1 are the column positions that inflateFromCursor reads.
     */
    public static Endesc col_TimeBlockID  = new Endesc(0,"TimeBlockID","INTEGER");
    public static Endesc col_lineTempID   = new Endesc(1,"lineTempID","INTEGER");

    private long TimeBlockID =0;
    private long lineTempID = 0;


    public static String DB_TABLE_SCHEMA(){
        return "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' (  " +
                "'"+col_TimeBlockID.name+"' " + col_TimeBlockID.attr + "," +
                "'"+col_lineTempID.name+"' " + col_lineTempID.attr +
                " )";
    }

    public TimeCardBlockTemp(ICursor cursor){
        inflateFromCursor(cursor);
    }

    public TimeCardBlockTemp(long timeBlockID,long lineTempID){
        setTimeBlockID(timeBlockID);
        setLineTempID(lineTempID);
    }

    /**
     * inflateJSON has an empty body, so an entity built here keeps both ids at 0.
     */
    public TimeCardBlockTemp(JSONObject json){
        inflateJSON(json);
    }

    public TimeCardBlockTemp(boolean isEmpty){
    }


    public String GetPrepareInsertSQL() {
        return getPrepareInsertSQL();
    }

    public static String getPrepareInsertSQL(){
        return "INSERT INTO " + DB_TABLE_NAME + "(" +
                col_TimeBlockID.name + "," +
                col_lineTempID.name +") VALUES (?,?)";
    }

    public void bindInsertStatement(IStatement stmt) {
        try {
            stmt.bindLong(1, getTimeBlockID());
            stmt.bindLong(2, getLineTempID());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the same two values as bindInsertStatement, wrapped as Binder objects at positions 1
     * and 2, for callers that bind them later.
     */
    public Vector getPrepareInsertStatementBinders(){
        Vector ret = new Vector();
        ret.addElement(Binder.fromLong(1,this.getTimeBlockID()));
        ret.addElement(Binder.fromLong(2,this.getLineTempID()));
        return ret;
    }

    public void inflateFromCursor(ICursor cursor) {
        try {
            setTimeBlockID(cursor.getLong(col_TimeBlockID.idx));
            setLineTempID(cursor.getLong(col_lineTempID.idx));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void inflateJSON(JSONObject json) {
    }

    public String getDeleteSQL(){
        return "DELETE FROM " + DB_TABLE_NAME + " WHERE " +
                col_TimeBlockID.name + " = " + getTimeBlockID() + " AND " +
                col_lineTempID.name + " = " + getLineTempID();
    }

    /**
     * The argument order is tempID first, then blockID. For example, (5, 42) produces UPDATE
     * TimeCardBlockTemp SET TimeBlockID = 42 WHERE lineTempID = 5, which changes every row with
     * that temp id.
     */
    public static String getTempIDUpdateSQL(long tempID,long blockID){
        return "UPDATE " + DB_TABLE_NAME + " SET " + col_TimeBlockID.name + " = " + blockID +
                " WHERE " + col_lineTempID.name + " = " + tempID;
    }

    /**
     * Rows whose TimeBlockID is 0 or less are never deleted by this statement. A row with a
     * positive id is deleted only when no TimeCardBlock row has the same TimeBlockId.
     */
    public static String getCleanSQL(){
        return " DELETE FROM " + DB_TABLE_NAME + " WHERE " +
                col_TimeBlockID.name+">0 AND NOT EXISTS(" +
                "      SELECT 1 FROM "+TimeCardBlock.DB_TABLE_NAME+
                "      WHERE "+ TimeCardBlock.col_TimeBlockId.name+"="+col_TimeBlockID.name+" )";
    }

    public void setLineTempID(long lineTempID) {
        this.lineTempID = lineTempID;
    }

    public long getLineTempID() {
        return lineTempID;
    }

    public void setTimeBlockID(long timeBlockID) {
        TimeBlockID = timeBlockID;
    }

    public long getTimeBlockID() {
        return TimeBlockID;
    }
}
