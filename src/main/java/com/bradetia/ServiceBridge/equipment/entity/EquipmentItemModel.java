/*
 * Maps an equipment item model (id, name, active flag) between a local SQL table, cursor rows and
 * JSON, and produces the SQL strings used to create, insert, update, select and delete its rows.
 * Column descriptors give the cursor index used by the cursor constructor and the name and type
 * used in generated SQL. Each bind method must follow the placeholder order of its prepare method.
 * The last-change time and type are filled only by inflateJSON and are not stored in the table.
 */
package com.bradetia.ServiceBridge.equipment.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntityUD;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.sb.helpers.JSONHelper;

import org.json.JSONObject;

public class EquipmentItemModel extends IEntityUD {

    public static String DB_TABLE_NAME = "EquipmentItemModel";

    public static final long FREE_TEXT_MODEL_ID = -1L;

    /**
     * These positions assume SELECT * returns Id, Name and IsActive in the order the schema
     * creates them; reordering the schema would misread every row.
     */
    public static Endesc col_Id = new Endesc(0, "Id", "INTEGER");
    public static Endesc col_Name = new Endesc(1, "Name", "TEXT");
    public static Endesc col_IsActive = new Endesc(2, "IsActive", "INTEGER");

    /**
     * Produces CREATE TABLE IF NOT EXISTS 'EquipmentItemModel' ( 'Id' INTEGER,'Name'
     * TEXT,'IsActive' INTEGER ), with quoted names and no key constraint.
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

    private long _lastChangeMs;
    private String _lastChangeType = "";

    /**
     * If a read throws, the trace is printed and the remaining fields keep their defaults; a
     * failing getLong leaves _id at 0.
     */
    public EquipmentItemModel(ICursor cursor){
        try {
            _id = cursor.getLong(col_Id.idx);
            _name = cursor.getString(col_Name.idx);
            _isActive = cursor.getBoolean2(col_IsActive.idx);
        } catch (Exception ex) {
            ex.printStackTrace();;
        }
    }

    /**
     * The argument is unused; this gives a blank entity that inflateJSON is expected to fill.
     */
    public EquipmentItemModel(boolean JSON){

    }

    /**
     * The placeholders map as Name=1, IsActive=2 and Id=3, which is the order BindUpdateStatement
     * binds.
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
     * This binds the fields of obj rather than this. A non-EquipmentItemModel argument makes the
     * cast fail, and the exception is printed with nothing bound.
     */
    public void BindUpdateStatement(IStatement stmt, IEntityUD obj) {
        try {
            EquipmentItemModel e = (EquipmentItemModel) obj;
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

    @Override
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

    /**
     * Three placeholders, bound as 1=Id, 2=Name and 3=IsActive by bindInsertStatement.
     */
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
     * Exceptions from the statement are not caught here and propagate to the caller.
     */
    public void bindInsertStatement(IStatement stmt) {
        stmt.bindLong(1, this._id);
        stmt.bindString(2, this._name);
        stmt.bindBoolean(3, this._isActive);
    }

    /**
     * Absent keys give 0, "" and false. The last-change type falls back to "I" and the timestamp
     * to 0, read from key "LastChangeMS".
     */
    public void inflateJSON(JSONObject obj) {
        this._id = obj.optLong("Id");
        this._name = obj.optString("Name");
        this._isActive = obj.optBoolean("IsActive");
        this._lastChangeMs = obj.optLong("LastChangeMS", 0);
        this._lastChangeType = JSONHelper.getOptionalStringValue(obj, "LastChangeType", "I");
    }

    public long getId(){
        return _id;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public boolean isActive(){
        return _isActive;
    }
}
