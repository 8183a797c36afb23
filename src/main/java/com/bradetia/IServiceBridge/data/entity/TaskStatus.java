/*
 * Represents a task status with an id and name in its own table, and keeps its substatuses in an
 * in-memory list. Only inflateJSON fills that list, building each TaskSubstatus from the nested
 * array and stamping it with this status's id. Cursor loading and the insert bind cover only id
 * and name, so substatuses are stored and read through TaskSubstatus's own table, for example by
 * passing getId to TaskSubstatus.getSelectByStatusId.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Status definition with its substatuses.
 */
public class TaskStatus extends IEntity {

    static public String DB_TABLE_NAME = "TaskStatus";

    static public Endesc col_id = new Endesc(0, "id", "INTEGER");
    static public Endesc col_name = new Endesc(1, "name", "TEXT");


    public static String DB_TABLE_SCHEMA() {
        String strSchema;
        strSchema = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_NAME + " (";
        strSchema += col_id.name + " " + col_id.attr;
        strSchema += "," + col_name.name + " " + col_name.attr;
        strSchema += " )";

        return strSchema;
    }

    public TaskStatus(boolean createEmpty) {
    }

    public TaskStatus(ICursor c) {
        inflateFromCursor(c);
    }

    @Override
    public String GetPrepareInsertSQL() {
        return this.getPrepareInsertSQL();
    }

    public static String getPrepareInsertSQL() {
        String strSQL = "INSERT INTO " + DB_TABLE_NAME + "(";
        strSQL += col_id.name + "," + col_name.name;
        strSQL += ") VALUES (?,?)";

        return strSQL;
    }
    @Override
    public void bindInsertStatement(IStatement stmt) {
        try {
            stmt.bindLong(1, _id);
            stmt.bind(2, _name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void inflateFromCursor(ICursor c) {
        try {
            _id = c.getLong(col_id.idx);
            _name = c.getString(col_name.idx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void inflateJSON(JSONObject jsonObject){
        // _id is set before the loop because each substatus copies it through setStatusId; a
        // missing Id gives -1 to the status and to all its substatuses.
        _id = jsonObject.optLong("Id", -1);
        _name = jsonObject.optString("Name", "");
        // The list is cleared first, so inflating again replaces the previous substatuses instead
        // of appending to them.
        _substatuses.clear();
        JSONArray substatusesJson = jsonObject.optJSONArray("Substatuses");
        if (substatusesJson != null && substatusesJson.length() > 0){
            for (int i = 0; i < substatusesJson.length(); i++) {
                JSONObject substatusJsonObject = substatusesJson.optJSONObject(i);
                TaskSubstatus substatus = new TaskSubstatus(true);
                substatus.inflateJSON(substatusJsonObject);
                substatus.setStatusId(_id);
                _substatuses.add(substatus);
            }
        }
    }

    public static String getClearSQL() {
        String strSQL = "";
        strSQL = "DELETE FROM " + DB_TABLE_NAME;
        return strSQL;
    }

    public static String getSelectSQL() {
        String strSQL = "";
        strSQL = "SELECT * FROM " + DB_TABLE_NAME;
        return strSQL;
    }

    public long getId() {
        return _id;
    }

    /**
     * Both the setter and the getter copy the list, so a caller's later changes never reach this
     * object's list and edits to a returned list never flow back.
     */
    public void setSubstatuses(List<TaskSubstatus> substatuses) {
        this._substatuses = new ArrayList<>(substatuses);
    }

    public List<TaskSubstatus> getSubstatuses() {
        return new ArrayList<>(_substatuses);
    }

    public String getName() {
        return _name;
    }

    private long _id = -1;
    private String _name = "";

    private List<TaskSubstatus> _substatuses = new ArrayList<>();
}
