/*
 * Maps an equipment item category (id, name, active flag) between a local SQL table, database
 * cursor rows and JSON, and builds the SQL text that creates, inserts, updates, selects and
 * deletes it. Each Endesc column descriptor supplies the cursor position (idx) used for reads and
 * the name and type used in SQL text. The bind methods must fill parameters in the same order as
 * the placeholders in the matching prepare method. Only inflateJSON fills the last-change fields;
 * entities read from a cursor keep 0 and "".
 */
package com.bradetia.ServiceBridge.equipment.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntityUD;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.sb.helpers.JSONHelper;

import org.json.JSONObject;

public class EquipmentItemCategory extends IEntityUD {

    public static String DB_TABLE_NAME = "EquipmentItemCategory";

    /**
     * idx values 0 to 2 are cursor positions, and they rely on getSelectSQL's SELECT * returning
     * columns in the order DB_TABLE_SCHEMA declares them, so a new column must go at the end or
     * every idx must shift.
     */
    public static Endesc col_Id = new Endesc(0, "Id", "INTEGER");
    public static Endesc col_Name = new Endesc(1, "Name", "TEXT");
    public static Endesc col_IsActive = new Endesc(2, "IsActive", "INTEGER");

    /**
     * Builds CREATE TABLE IF NOT EXISTS 'EquipmentItemCategory' ( 'Id' INTEGER,'Name'
     * TEXT,'IsActive' INTEGER ), with no comma after the last column.
     */
    public static String DB_TABLE_SCHEMA() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS '").append(DB_TABLE_NAME).append("' ( ");
        sb.append("'").append(col_Id.name).append("' ").append(col_Id.attr).append(",");
        sb.append("'").append(col_Name.name).append("' ").append(col_Name.attr).append(",");
        sb.append("'").append(col_IsActive.name).append("' ").append(col_IsActive.attr).append(" ");
        sb.append(")");
        return sb.toString();
    }

    private long _id;
    private String _name = "";
    private boolean _isActive;

    /**
     * These two fields are never read from or written to the table; they come from JSON only.
     */
    private long _lastChangeMs;
    private String _lastChangeType = "";

    /**
     * Fields are read in column order, so an exception prints a trace and stops there. For
     * example, a failing getString leaves _name as "" and _isActive false.
     */
    public EquipmentItemCategory(ICursor cursor) {
        try {
            _id = cursor.getLong(col_Id.idx);
            _name = cursor.getString(col_Name.idx);
            _isActive = cursor.getBoolean2(col_IsActive.idx);
        } catch (Exception ex) {
            ex.printStackTrace();;
        }
    }

    /**
     * The flag's value is ignored; this creates an empty entity for inflateJSON or the setters to
     * fill.
     */
    public EquipmentItemCategory(boolean JSON){
    }

    /**
     * Yields UPDATE EquipmentItemCategory SET  Name=?, IsActive=? WHERE Id=?, so parameter 1 is
     * Name, 2 is IsActive and 3 is Id, as BindUpdateStatement binds them.
     */
    public String GetPrepareUpdateSQL() {
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ").append(DB_TABLE_NAME).append(" SET ");
        sb.append(" ").append(col_Name.name).append("=?,");
        sb.append(" ").append(col_IsActive.name).append("=?");
        sb.append(" WHERE ").append(col_Id.name).append("=?");
        return sb.toString();
    }

    /**
     * Values come from obj, not this. If obj is another entity type, the cast throws, the trace is
     * printed, and no parameter is bound.
     */
    public void BindUpdateStatement(IStatement stmt, IEntityUD obj) {
        try {
            EquipmentItemCategory e = (EquipmentItemCategory) obj;
            stmt.bindString(1, e._name);
            stmt.bindBoolean(2, e._isActive);
            stmt.bindLong(3, e._id);
        } catch (Exception ex) {
            ex.printStackTrace();;
        }
    }

    @Override
    public String GetSelectIdsSQL(String ids) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(col_Id.name).append(" FROM ").append(DB_TABLE_NAME).append(" WHERE ");
        sb.append(col_Id.name).append(" IN (").append(ids).append(")");
        return sb.toString();
    }

    @Override
    public String GetDeleteSQL() {
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM ").append(DB_TABLE_NAME).append(" WHERE ");
        sb.append(col_Id.name).append("=").append(_id);
        return sb.toString();
    }

    public static String getSelectSQL(){
        return "SELECT * FROM " + DB_TABLE_NAME;
    }

    public long GetId() {
        return this._id;
    }

    @Override
    public long getEntityId() {
        return this._id;
    }

    @Override
    public long getLastChangeMs() {
        return _lastChangeMs;
    }

    @Override
    public String getLastChangeType() {
        return _lastChangeType;
    }

    public String GetPrepareInsertSQL() {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ").append(DB_TABLE_NAME).append("(");
        sb.append(col_Id.name).append(",");
        sb.append(col_Name.name).append(",");
        sb.append(col_IsActive.name);
        sb.append(") VALUES (?,?,?)");
        return sb.toString();
    }

    /**
     * Unlike BindUpdateStatement, this has no catch, so binding exceptions reach the caller.
     */
    public void bindInsertStatement(IStatement stmt) {
        stmt.bindLong(1, this._id);
        stmt.bindString(2, this._name);
        stmt.bindBoolean(3, this._isActive);
    }

    /**
     * Missing keys give 0, "" and false through the opt getters. LastChangeType defaults to "I".
     * The timestamp key is spelled "LastChangeMS".
     */
    public void inflateJSON(JSONObject obj) {
        this._id = obj.optLong("Id");
        this._name = obj.optString("Name");
        this._isActive = obj.optBoolean("IsActive");
        this._lastChangeMs = obj.optLong("LastChangeMS", 0);
        this._lastChangeType = JSONHelper.getOptionalStringValue(obj, "LastChangeType", "I");
    }

    public void setName(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public void setId(long id) {
        this._id = id;
    }

    public long getId() {
        return this._id;
    }

    public boolean isActive(){
        return _isActive;
    }
}
