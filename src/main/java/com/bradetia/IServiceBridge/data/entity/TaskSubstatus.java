/*
 * Represents one substatus of a task status, with its id, owning status id, name and active flag,
 * as a row in its own table. The status id is not read from the substatus JSON;
 * TaskStatus.inflateJSON assigns it through setStatusId after inflating each entry. Rows for one
 * status can be read with getSelectByStatusId, and their cursor columns must follow schema order
 * because inflateFromCursor reads by position.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;

import org.json.JSONObject;

/**
 * Task substatus definition belonging to a task status.
 */
public class TaskSubstatus extends IEntity {

    static public String DB_TABLE_NAME = "TaskSubstatus";

    static public Endesc col_id = new Endesc(0, "id", "INTEGER");
    static public Endesc col_statusId = new Endesc(1, "statusId", "INTEGER");
    static public Endesc col_name = new Endesc(2, "name", "TEXT");
    /**
     * Column positions 0 to 3 must match the schema order and the cursor reads, since both use
     * idx.
     */
    static public Endesc col_isActive = new Endesc(3, "isActive", "TEXT");


    public static String DB_TABLE_SCHEMA() {
        String strSchema;
        strSchema = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_NAME + " (";
        strSchema += col_id.name + " " + col_id.attr;
        strSchema += "," + col_statusId.name + " " + col_statusId.attr;
        strSchema += "," + col_name.name + " " + col_name.attr;
        strSchema += "," + col_isActive.name + " " + col_isActive.attr;
        strSchema += " )";

        return strSchema;
    }

    public TaskSubstatus(boolean createEmpty) {
    }

    public TaskSubstatus(ICursor c) {
        inflateFromCursor(c);
    }

    @Override
    public String GetPrepareInsertSQL() {
        return this.getPrepareInsertSQL();
    }

    public static String getPrepareInsertSQL() {
        String strSQL = "INSERT INTO " + DB_TABLE_NAME + "(";
        strSQL += col_id.name + "," + col_statusId.name + "," + col_name.name + "," + col_isActive.name;
        strSQL += ") VALUES (?,?,?,?)";

        return strSQL;
    }

    @Override
    public void bindInsertStatement(IStatement stmt) {
        try {
            stmt.bindLong(1, _id);
            stmt.bindLong(2, _statusId);
            stmt.bind(3, _name);
            // The flag is written as 1 or 0, and inflateFromCursor reads it back through the
            // cursor's getBoolean.
            stmt.bind(4, _isActive ? 1L : 0L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void inflateFromCursor(ICursor c) {
        try {
            _id = c.getLong(col_id.idx);
            _statusId = c.getLong(col_statusId.idx);
            _name = c.getString(col_name.idx);
            _isActive = c.getBoolean(col_isActive.idx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void inflateJSON(JSONObject jsonObject){
        // statusId is left unchanged here, so a substatus inflated on its own keeps -1 until
        // setStatusId is called. A missing Active key counts as active.
        _id = jsonObject.optLong("Id", -1);
        _name = jsonObject.optString("Name", "");
        _isActive = jsonObject.optBoolean("Active", true);
    }

    public static String getClearSQL() {
        String strSQL = "";
        strSQL = "DELETE FROM " + DB_TABLE_NAME;
        return strSQL;
    }

    public static String getSelectByStatusId(long statusId) {
        String s = "";
        // The status id is appended as a number, so statusId 4 gives SELECT * FROM TaskSubstatus
        // WHERE statusId=4.
        s = "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + col_statusId.name + "=" + statusId;
        return s;
    }

    public void setStatusId(long statusId) {
        this._statusId = statusId;
    }

    public long getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    private long _id = -1;
    private long _statusId = -1;
    private String _name = "";
    private boolean _isActive = true;
}
