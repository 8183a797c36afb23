/*
 * Maps time codes, each tied to an employee, between JSON objects, a table and cursors.
 * inflateJSON fills an entity from JSON, bindInsertStatement writes it, and inflateFromCursor
 * reads a row back by column position. The two boolean flags are stored as integer 1 or 0.
 * getClearSQL empties the table. The select queries return only active codes in ascending id
 * order, optionally for a single employee.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.sb.helpers.JSONHelper;

import org.json.JSONObject;

public class TimeCardCode extends IEntity {
    public static String DB_TABLE_NAME = "TimeCardCode";

    /**
     * Cursor reads go by position, so each index must match the column order in DB_TABLE_SCHEMA.
     */
    public static Endesc col_TimeCodeId     = new Endesc(0,"TimeCodeId","INTEGER");
    public static Endesc col_EmployeeId     = new Endesc(1,"EmployeeId","INTEGER");
    public static Endesc col_CodeName       = new Endesc(2,"CodeName","TEXT");
    public static Endesc col_ParentId       = new Endesc(3,"ParentId","INTEGER");
    public static Endesc col_ParentType     = new Endesc(4,"ParentType","INTEGER");
    public static Endesc col_BarColor       = new Endesc(5,"BarColor","INTEGER");
    /**
     * The Active and System fields map to columns named IsActive and IsSystem, and the JSON keys
     * use those same names.
     */
    public static Endesc col_Active         = new Endesc(6,"IsActive","INTEGER");
    public static Endesc col_System         = new Endesc(7,"IsSystem","INTEGER");
    public static Endesc col_TimeCodeType   = new Endesc(8,"TimeCodeType", "INTEGER");

    /**
     * These fields have no initialisers. An entity from the boolean constructor therefore has zero
     * numbers, false flags and a null CodeName.
     */
    private long TimeCodeId;
    private long EmployeeId;
    private String CodeName;
    private long ParentId;
    private int ParentType;
    private int BarColor;
    private boolean Active;
    private boolean System;
    private long TimeCodeType;

    public static String DB_TABLE_SCHEMA() {
        return "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' ( " +
                "'" + col_TimeCodeId.name + "' " + col_TimeCodeId.attr + "," +
                "'" + col_EmployeeId.name + "' " + col_EmployeeId.attr + "," +
                "'" + col_CodeName.name + "' " + col_CodeName.attr + "," +
                "'" + col_ParentId.name + "' " + col_ParentId.attr + "," +
                "'" + col_ParentType.name + "' " + col_ParentType.attr + "," +
                "'" + col_BarColor.name + "' " + col_BarColor.attr + "," +
                "'" + col_Active.name + "' " + col_Active.attr + "," +
                "'" + col_System.name + "' " + col_System.attr + "," +
                "'" + col_TimeCodeType.name + "' " + col_System.attr +
                " )";
    }

    /**
     * The flag is ignored, and every field keeps its Java default.
     */
    public TimeCardCode(boolean isCreate){

    }

    public TimeCardCode(ICursor cursor){
        inflateFromCursor(cursor);
    }

    public TimeCardCode(JSONObject json){
        inflateJSON(json);
    }

    public String GetPrepareInsertSQL() {
        return getPrepareInsertSQL();
    }

    /**
     * The nine placeholders follow the column order that bindInsertStatement fills at positions 1
     * to 9.
     */
    public static String getPrepareInsertSQL(){
        return "INSERT INTO " + DB_TABLE_NAME + "(" +
                col_TimeCodeId.name + "," +col_EmployeeId.name + "," +
                col_CodeName.name + "," +col_ParentId.name + "," +
                col_ParentType.name + "," +col_BarColor.name + "," +
                col_Active.name + "," +col_System.name + "," +
                col_TimeCodeType.name +") VALUES (?,?,?,?,?,?,?,?,?)";
    }

    public void bindInsertStatement(IStatement stmt) {
        try {
            stmt.bindLong(1, getTimeCodeId());
            stmt.bindLong(2, getEmployeeId());
            stmt.bind(3, getCodeName());
            stmt.bindLong(4, getParentId());
            stmt.bind(5, getParentType());
            stmt.bind(6, getBarColor());
            // The flags are bound as 1L or 0L, which is the encoding inflateFromCursor expects
            // when it compares the stored value with 1.
            stmt.bind(7, (isActive() ? 1L : 0L));
            stmt.bind(8, (isSystem() ? 1L : 0L));
            stmt.bindLong(9,getTimeCodeType());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void inflateFromCursor(ICursor cursor) {
        try {
            setTimeCodeId(cursor.getLong(col_TimeCodeId.idx));
            setEmployeeId(cursor.getLong(col_EmployeeId.idx));
            setCodeName(cursor.getString(col_CodeName.idx));
            setParentId(cursor.getLong(col_ParentId.idx));
            setParentType(cursor.getInteger(col_ParentType.idx));
            setBarColor(cursor.getInteger(col_BarColor.idx));
            // Only a stored value of exactly 1 reads as true; 0, 2 or any other number reads as
            // false.
            setActive((cursor.getInteger(col_Active.idx) == 1));
            setSystem((cursor.getInteger(col_System.idx) == 1));
            setTimeCodeType(cursor.getLong(col_TimeCodeType.idx));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When a key is missing, the ids, ParentType and BarColor default to -1, both flags default to
     * false, and TimeCodeType defaults to 0.
     */
    public void inflateJSON(JSONObject json) {
        setTimeCodeId(json.optLong("TimeCodeId", -1));
        setEmployeeId(json.optLong("EmployeeId",-1));
        setCodeName(JSONHelper.getOptionalStringValue(json, "CodeName"));
        setParentId(json.optLong("ParentId",-1));
        setParentType(json.optInt("ParentType",-1));
        setBarColor(json.optInt("BarColor",-1));
        setActive(json.optBoolean("IsActive",false));
        setSystem(json.optBoolean("IsSystem",false));
        setTimeCodeType(json.optLong("TimeCodeType",0));
    }

    /**
     * Has no WHERE clause, so it removes every time code for all employees.
     */
    public static String getClearSQL(){
        return "DELETE FROM " + DB_TABLE_NAME;
    }

    public static String getSelectSQL() {
        return "SELECT * FROM "+DB_TABLE_NAME+" WHERE "+col_Active.name+"=1 " +
                " ORDER BY "+col_TimeCodeId.name+" ASC";
    }

    /**
     * The employee id is written into the SQL text. For example, 7 gives SELECT * FROM
     * TimeCardCode WHERE IsActive=1 AND EmployeeId=7 ORDER BY TimeCodeId ASC.
     */
    public static String getSelectByEmployeeSQL(long employeeID) {
        return "SELECT * FROM " + DB_TABLE_NAME+" WHERE "+col_Active.name+"=1 AND " + col_EmployeeId.name + "=" + employeeID +
                " ORDER BY "+col_TimeCodeId.name+" ASC";
    }

    public long getTimeCodeId() {
        return TimeCodeId;
    }

    public void setTimeCodeId(long timeCodeId) {
        TimeCodeId = timeCodeId;
    }

    public String getCodeName() {
        return CodeName;
    }

    public void setCodeName(String codeName) {
        CodeName = codeName;
    }

    public long getParentId() {
        return ParentId;
    }

    public void setParentId(long parentId) {
        ParentId = parentId;
    }

    public int getParentType() {
        return ParentType;
    }

    public void setParentType(int parentType) {
        ParentType = parentType;
    }

    public int getBarColor() {
        return BarColor;
    }

    public void setBarColor(int barColor) {
        BarColor = barColor;
    }

    public boolean isActive() {
        return Active;
    }

    public void setActive(boolean active) {
        Active = active;
    }

    public boolean isSystem() {
        return System;
    }

    public void setSystem(boolean system) {
        System = system;
    }

    public void setEmployeeId(long employeeId) {
        EmployeeId = employeeId;
    }

    public long getEmployeeId() {
        return EmployeeId;
    }

    public void setTimeCodeType(long timeCodeType) {
        TimeCodeType = timeCodeType;
    }

    public long getTimeCodeType() {
        return TimeCodeType;
    }

    /**
     * Returns an empty string rather than a statement, so in this class rows are removed only
     * through getClearSQL.
     */
    public String getDeleteSQL() {
        return "";
    }
}
