/*
 * Holds a sub status that belongs to a status id. It is loaded from JSON or from a table row and
 * written back through the prepared insert. The four column descriptors give both the schema order
 * and the cursor indices used in inflateFromCursor, so they have to stay aligned with the table.
 * The table has no key, and the only statement here that removes rows is getClearSQL, which
 * empties the whole table. isSelected is not stored anywhere and exists only on the object.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.sb.helpers.JSONHelper;

import org.json.JSONObject;

public class JobSubStatus extends IEntity {

    public static String DB_TABLE_NAME = "JobSubStatus";

    public static Endesc col_statusID = new Endesc(0, "statusID", "INTEGER");
    public static Endesc col_subStatusID = new Endesc(1, "subStatusID", "INTEGER");
    public static Endesc col_subStatusName = new Endesc(2, "subStatusName", "TEXT");
    public static Endesc col_SubstatusType = new Endesc(3, "SubstatusType", "INTEGER");

    public static String DB_TABLE_SCHEMA() {
        return "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' ( " +
                "'" + col_statusID.name + "' " + col_statusID.attr +
                "," + "'" + col_subStatusID.name + "' " + col_subStatusID.attr +
                "," + "'" + col_subStatusName.name + "' " + col_subStatusName.attr +
                "," + "'" + col_SubstatusType.name + "' " + col_SubstatusType.attr +
                " )";
    }

    private long statusID;
    private long subStatusID;
    private String subStatusName;
    private long SubstatusType;
    public boolean isSelected;

    public JobSubStatus(boolean empty) {
    }

    public JobSubStatus(ICursor r) {
        this.inflateFromCursor(r);
    }

    public JobSubStatus(JSONObject json) {
        inflateJSON(json);
    }

    /**
     * SubstatusType is not passed here and stays 0.
     */
    public JobSubStatus(int statusID, int subStatusID, String subStatusName) {
        this.setStatusID(statusID);
        this.setSubStatusID(subStatusID);
        this.setSubStatusName(subStatusName);
    }

    /* =========== Insert =========== */
    @Override
    public String GetPrepareInsertSQL() {
        return getPrepareInsertSQL();
    }

    public static String getPrepareInsertSQL() {
        // Create SQL statement to insert a new sub status.
        return "INSERT INTO " + DB_TABLE_NAME + "("
                + col_statusID.name + ","
                + col_subStatusID.name + ","
                + col_subStatusName.name + ","
                + col_SubstatusType.name + ")"
                + " VALUES (?,?,?,?)";
    }

    @Override
    public void bindInsertStatement(IStatement s) {
        try {
            s.bindLong(1, this.getStatusID());
            s.bindLong(2, this.getSubStatusID());
            // The name is bound with the generic bind call, unlike the typed calls used for the
            // three numeric columns.
            s.bind(3, this.getSubStatusName());
            s.bindLong(4, this.getSubstatusType());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void inflateFromCursor(ICursor c) {
        // An exception on any column stops the remaining reads, so later fields keep their earlier
        // values and the error is only printed.
        try {
            this.setStatusID(c.getLong(col_statusID.idx));
            this.setSubStatusID(c.getLong(col_subStatusID.idx));
            this.setSubStatusName(c.getString(col_subStatusName.idx));
            this.setSubstatusType(c.getLong(col_SubstatusType.idx));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void inflateJSON(JSONObject r) {
        // Each id is looked up under two key spellings with 0 as the fallback, while the type uses
        // only the SubstatusType key and optLong's default of 0.
        this.setStatusID(JSONHelper.getOptionalLongValue(r, new String[]{"StatusID", "StatusId"}, 0));
        this.setSubStatusID(JSONHelper.getOptionalLongValue(r, new String[]{"SubStatusID", "SubStatusId"}, 0));
        this.setSubStatusName(JSONHelper.getOptionalStringValue(r, "SubStatusName"));
        this.setSubstatusType(r.optLong("SubstatusType"));
    }

    // delete
    public String getDeleteSQL() {
        return "";
    }

    public static String getClearSQL() {
        String SQL = "DELETE FROM " + DB_TABLE_NAME;
        return SQL;
    }

    public static String getCountSQL() {
        // The count comes back in a column named qq, and that is the name a reader of this result
        // has to ask for.
        String sql = "SELECT COUNT(*) as qq FROM " + DB_TABLE_NAME;
        return sql;
    }

    public static String getSelectSQL() {
        // Sorting is by name only, so rows from different status ids are mixed together.
        String sql = "SELECT * FROM " + DB_TABLE_NAME + " ORDER BY " + col_subStatusName.name + " ASC";
        return sql;
    }

    public long getStatusID() {
        return statusID;
    }

    public void setStatusID(long statusID) {
        this.statusID = statusID;
    }

    public void setSubStatusID(long subStatusID) {
        this.subStatusID = subStatusID;
    }

    public long getSubStatusID() {
        return subStatusID;
    }

    public void setSubStatusName(String subStatusName) {
        this.subStatusName = subStatusName;
    }

    public String getSubStatusName() {
        return subStatusName;
    }

    public long getSubstatusType() {
        return SubstatusType;
    }

    public void setSubstatusType(long SubstatusType) {
        this.SubstatusType = SubstatusType;
    }

}
