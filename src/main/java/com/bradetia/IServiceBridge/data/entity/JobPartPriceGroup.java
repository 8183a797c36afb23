/*
 * Maps a price-group record between a JSON payload, a database table and prepared statements.
 * inflateJSON fills the fields from JSON, then the insert or update SQL is prepared and the
 * matching bind method fills its placeholders in the same column order. The cursor constructor
 * rebuilds an instance from a query row. The change time and change type are kept only in memory
 * and are never written to the table.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntityUD;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;

import org.json.JSONObject;

/**
 * Job part price group entity.
 */
public class JobPartPriceGroup extends IEntityUD {

    public static String DB_TABLE_NAME = "JobPartPriceGroup";

    /**
     * Each Endesc holds a column position, name and type. The position is used as the cursor
     * index, so reading SELECT * rows relies on the table's columns being in this same order.
     */
    public static Endesc col_Id = new Endesc(0, "Id", "INTEGER");
    public static Endesc col_Name = new Endesc(1, "Name", "TEXT");
    public static Endesc col_IsActive = new Endesc(2, "IsActive", "INTEGER");

    public static String DB_TABLE_SCHEMA() {
        return "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' ( " +
                "'" + col_Id.name + "' " + col_Id.attr +
                "," + "'" + col_Name.name + "' " + col_Name.attr +
                "," + "'" + col_IsActive.name + "' " + col_IsActive.attr +
                " )";
    }

    private long _id;
    private String _name = "";
    private boolean _isActive;
    private long _lastChangeMs;
    private String _lastChangeType = "";

    /**
     * An exception while reading stops the remaining reads, leaving those fields at their defaults
     * (for example an empty name), and is only printed.
     */
    public JobPartPriceGroup(ICursor c) {
        try {
            _id = c.getLong(col_Id.idx);
            _name = c.getString(col_Name.idx);
            _isActive = c.getBoolean2(col_IsActive.idx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JobPartPriceGroup(boolean empty) {
    }

    public long getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public boolean isActive() {
        return _isActive;
    }

    public static String getSelectSQL()
    {
        return "SELECT * FROM " + DB_TABLE_NAME;
    }

    /* Update */
    @Override
    public String GetPrepareUpdateSQL() {
        // Placeholders are numbered name, active flag, id, which is the order BindUpdateStatement
        // fills them in.
        String sql = "UPDATE "
                + DB_TABLE_NAME + " SET " +
                " " + col_Name.name + "=?," +
                col_IsActive.name + "=?" +
                " WHERE " + col_Id.name + "=?";

        return sql;
    }

    @Override
    public void BindUpdateStatement(IStatement s, IEntityUD ent) {
        try {
            // The values come from the passed entity rather than this instance; an argument of
            // another type fails the cast and nothing is bound.
            JobPartPriceGroup j = (JobPartPriceGroup) ent;
            s.bindString(1, j._name);
            s.bindBoolean(2, j._isActive);
            s.bindLong(3, j._id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String GetSelectIdsSQL(String idlist) {
        // The id list is inserted as given, so a caller passing "4,9" gets "... WHERE Id IN
        // (4,9)".
        String sql = "SELECT " + col_Id.name + " FROM " + DB_TABLE_NAME + " WHERE " + col_Id.name + " IN (" + idlist + ")";
        return sql;
    }

    @Override
    public String GetDeleteSQL() {
        // The id is concatenated directly; for id 42 this gives DELETE FROM JobPartPriceGroup
        // WHERE Id=42.
        String SQL = "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_Id.name + "=" + _id;
        return SQL;
    }

    @Override
    public long GetId() {
        return _id;
    }

    @Override
    public long getEntityId() {
        return _id;
    }

    @Override
    public long getLastChangeMs() {
        return _lastChangeMs;
    }

    @Override
    public String getLastChangeType() {
        return _lastChangeType;
    }
    /* Update end */

    /* Insert */
    @Override
    public String GetPrepareInsertSQL() {
        String sql = "INSERT INTO " + DB_TABLE_NAME +
                "(" + col_Id.name +
                "," + col_Name.name +
                "," + col_IsActive.name +
                ") VALUES " + "(?,?,?)";
        return sql;
    }

    @Override
    public void bindInsertStatement(IStatement s) {
        s.bindLong(1, _id);
        s.bindString(2, _name);
        s.bindBoolean(3, _isActive);
    }

    @Override
    public void inflateJSON(JSONObject r) {
        _id = r.optLong("Id");
        _name = r.optString("Name");
        _isActive = r.optBoolean("IsActive");
        _lastChangeMs = r.optLong("LastChangeMS");
        // Missing keys fall back to 0, "" or false, except the change type, which becomes "I" when
        // absent.
        _lastChangeType = r.optString("LastChangeType", "I");
    }
}
