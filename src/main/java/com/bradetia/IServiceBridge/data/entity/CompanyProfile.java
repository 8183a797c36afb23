/*
 * Maps company profile records between a local SQL table, database cursors, JSON objects and
 * prepared insert statements. Each column is described once by an Endesc holding its position,
 * name and SQL type, and the schema, insert and select builders are all built from those
 * descriptors. Rows read with SELECT * come back in schema order, so the descriptor positions can
 * be used directly as cursor indices. Callers prepare getPrepareInsertSQL() and then call
 * bindInsertStatement once per profile.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.sb.helpers.JSONHelper;

import org.json.JSONObject;

public class CompanyProfile extends IEntity {
    public static String DB_TABLE_NAME = "CompanyProfile";
    /**
     * The index is the 0-based cursor position read by inflateFromCursor, so it must match this
     * column's place in DB_TABLE_SCHEMA.
     */
    public static Endesc col_ProfileId = new Endesc(0, "ProfileId", "INTEGER");
    public static Endesc col_Name = new Endesc(1, "Name", "TEXT");
    public static Endesc col_IsActive = new Endesc(2, "IsActive", "INTEGER");
    private long ProfileId = 0;
    private String Name = "";
    private boolean _isActive = true;

    public static String DB_TABLE_SCHEMA() {
        // Columns are listed in descriptor-index order, which keeps SELECT * results aligned with
        // the idx values used when reading a cursor.
        return "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' (  " + "'" + col_ProfileId.name + "' " + col_ProfileId.attr
                      + ",'" + col_Name.name + "' " + col_Name.attr
                      + ",'" + col_IsActive.name + "' " + col_IsActive.attr + " )";
    }

    public CompanyProfile(ICursor cur) {
        inflateFromCursor(cur);
    }




    public CompanyProfile(JSONObject json) {
        inflateJSON(json);
    }

    /**
     * Leaves the field defaults in place: id 0, empty name and active true.
     */
    public CompanyProfile(boolean stub) {
    }

    @Override
    public String GetPrepareInsertSQL() {
        return getPrepareInsertSQL();
    }

    public static String getPrepareInsertSQL() {
        return "INSERT INTO " + DB_TABLE_NAME + "(" + col_ProfileId.name
                + "," + col_Name.name
                + "," + col_IsActive.name
                + ") VALUES (?,?,?)";
    }

    @Override
    public void bindInsertStatement(IStatement insertStatement) {
        try {
            // Statement parameters are 1-based, unlike the 0-based cursor indices, and follow the
            // column order of getPrepareInsertSQL.
            insertStatement.bindLong(1, getProfileId());       //ProfileId
            insertStatement.bind(2, getName());               //Name
            // The INTEGER column stores the flag as 1 or 0.
            insertStatement.bind(3, isActive() ? 1L : 0L);    //IsActive
        } catch (Exception e) {
            // Any failure is only printed, so the statement may be left partly bound.
            e.printStackTrace();
        }
    }

    @Override
    public void inflateFromCursor(ICursor cursor) {
        try {
            setProfileId(cursor.getLong(col_ProfileId.idx));
            setName(cursor.getString(col_Name.idx));
            // Any nonzero stored value reads as active, not just 1.
            setActive(cursor.getInteger(col_IsActive.idx) != 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void inflateJSON(JSONObject json) {
        // A missing id becomes -1 rather than the field default of 0, and a missing "Active" key
        // leaves the profile active.
        setProfileId(JSONHelper.getOptionalLongValue(json, new String[]{"ProfileId", "ProfileId"}, -1L));
        setName(JSONHelper.getOptionalStringValue(json, "Name"));
        setActive(json.optBoolean("Active", true));
    }



    public static String getClearSQL() {
        return "DELETE FROM " + DB_TABLE_NAME;
    }




    public static String getCountSQL() {
        return "SELECT COUNT(*) FROM " + DB_TABLE_NAME;
    }




    public static String getSelectSQL() {
        // Sorting by name gives callers an alphabetical list.
        return "SELECT * FROM " + DB_TABLE_NAME + " ORDER BY " + col_Name.name + " ASC";
    }




    public static String getSelectSQLById(long id) {
        // The id is a long, so it is appended unquoted as a numeric literal.
        return "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + col_ProfileId.name + "=" + id;
    }




    public long getProfileId() {
        return ProfileId;
    }




    public void setProfileId(long i) {
        ProfileId = i;
    }


    public String getName() {
        return Name;
    }




    public void setName(String name) {
        Name = name;
    }


    public boolean isActive() {
        return _isActive;
    }




    public void setActive(boolean active) {
        this._isActive = active;
    }


    public String getDeleteSQL() {
        return "";
    }
}
