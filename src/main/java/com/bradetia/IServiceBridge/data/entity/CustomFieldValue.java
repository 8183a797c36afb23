/*
 * Stores the text value of one custom field for one job, moving it between a local SQL table,
 * cursors, JSON (through both org.json and the Gson streaming reader) and prepared insert
 * statements. Column descriptors fix each column's position, which the schema, the cursor reads
 * and the 1-based insert bindings all follow. Static builders produce the delete, count, select
 * and job-reassignment statements; two of the deletes pick rows through a subquery on the
 * CustomField table. A Vector of values can be duplicated into independent objects with copy.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.core.entity.Entity2;
import com.bradetia.sb.helpers.JSONHelper;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.util.Vector;

import org.json.JSONObject;

public class CustomFieldValue extends IEntity implements Entity2 {
    public static String DB_TABLE_NAME = "CustomFieldValue";
    /**
     * Index order must match the column order in DB_TABLE_SCHEMA because inflateFromCursor reads
     * SELECT * rows by these positions.
     */
    public static Endesc col_fieldID = new Endesc(0, "fieldID", "TEXT");
    public static Endesc col_description = new Endesc(1, "description", "TEXT");
    public static Endesc col_jobID = new Endesc(2, "jobID", "INTEGER");


    public static String DB_TABLE_SCHEMA() {
        return "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' ( " + "'" + col_fieldID.name + "' " + col_fieldID.attr
                      + ",'" + col_description.name + "' " + col_description.attr
                      + ",'" + col_jobID.name + "' " + col_jobID.attr + " )";
    }

    private String fieldID;
    private String description = "";
    private long jobID = 0;
    public Vector CustomFieldValues = new Vector();

    public CustomFieldValue() {
    }

    public CustomFieldValue(ICursor cur) {
        inflateFromCursor(cur);
    }

    /**
     * The field id and job id come from the caller; the JSON supplies only the description.
     */
    public CustomFieldValue(String fieldName, long jobID, JSONObject json) {
        setFieldID(fieldName);
        setJobID(jobID);
        inflateJSON(json);
    }

    /**
     * Used by copy to get an empty instance whose fields are then filled directly.
     */
    public CustomFieldValue(boolean stub) {
    }

    public void setFieldID(String fieldID) {
        this.fieldID = fieldID;
    }

    public String getFieldID() {
        return fieldID;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }


    @Override
    public String GetPrepareInsertSQL() {
        return getPrepareInsertSQL();
    }

    public static String getPrepareInsertSQL() {
        return "INSERT INTO " + DB_TABLE_NAME + "(" + col_fieldID.name
                + "," + col_description.name
                + "," + col_jobID.name
                + ") VALUES (?,?,?)";
    }



    @Override
    public void bindInsertStatement(IStatement insertStatement) {
        try {
            // Parameters are 1-based and follow the column list in getPrepareInsertSQL.
            insertStatement.bind(1, getFieldID());         //fieldID
            insertStatement.bind(2, getDescription());    //description
            insertStatement.bindLong(3, getJobID());       //jobID
        } catch (Exception e) {
            // Errors are printed and swallowed, so a partly bound statement can reach the caller.
            e.printStackTrace();
        }
    }

    @Override
    public void inflateFromCursor(ICursor cursor) {
        try {
            setFieldID(cursor.getString(col_fieldID.idx));
            setDescription(cursor.getString(col_description.idx));
            setJobID(cursor.getLong(col_jobID.idx));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void inflateFromReader(JsonReader reader) throws Exception {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Null values are skipped before matching so that nextString is never called on a null
            // token.
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }

            if (name.equals("Description")) {
                setDescription(reader.nextString());
            } else {
                reader.skipValue();
            }
        }

        // Closing the object leaves the reader positioned after it, so the caller can continue
        // reading the surrounding stream.
        reader.endObject();
    }

    @Override
    public void inflateJSON(JSONObject json) {
        // Only the description is taken; fieldID and jobID keep whatever the constructor set.
        setDescription(JSONHelper.getOptionalStringValue(json, "Description"));
    }
    /**
     * Deletes every value whose field id belongs to a CustomField row of the given parent type,
     * for any job. For parenttype 2 the subquery ends with "=2)".
     */
    public static String getClearSQL(int parenttype) {
        return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_fieldID.name + " IN ("
              + "  select c." + CustomField.col_ID.name
           + " from " + CustomField.DB_TABLE_NAME + " c "
           + " where c." + CustomField.col_ParentType.name + "=" + parenttype
           + ")";
    }

    /**
     * Removes values not tied to a job (job id 0) whose field has parent id 0 in the CustomField
     * table.
     */
    public static String getClearForPBTSQL() {
        return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_jobID.name + "=0 "
              + " AND   "
              + col_fieldID.name + " IN ("
              + "  select c." + CustomField.col_ID.name
           + " from " + CustomField.DB_TABLE_NAME + " c "
           + " where c." + CustomField.col_ParentId.name + "=0"
           + ")";
    }

    /**
     * With a null fieldId the condition becomes "=NULL", which SQL never evaluates as true, so no
     * rows are deleted.
     */
    public static String getClearByFieldIdSQL(String fieldId) {
        // single quotes are doubled so the value stays inside the SQL string literal
        String fieldIdLiteral = fieldId == null ? "NULL" : "'" + fieldId.replace("'", "''") + "'";
        return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_fieldID.name + "=" + fieldIdLiteral;
    }

    public static String getCountSQL() {
        // The count column is aliased qq for readers that look it up by name.
        return "SELECT COUNT(*) as qq FROM " + DB_TABLE_NAME;
    }

    public static String getSelectSQL(String fieldID, long jobID) {
        // single quotes are doubled so the value stays inside the SQL string literal
        String escapedFieldID = fieldID == null ? "NULL" : "'" + fieldID.replace("'", "''") + "'";
        // As with the delete, a null fieldID compares against NULL and matches no rows.
        return "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + col_fieldID.name + "=" + escapedFieldID + " AND "
              + col_jobID.name + "=" + jobID;
    }

    /**
     * Moves every value from one job id to another. For newJobID 42 and oldJobID 0 this gives
     * "UPDATE CustomFieldValue SET jobID = 42 WHERE jobID = 0".
     */
    public static String getJobIdUpdateSQL(long newJobID, long oldJobID) {
        return "UPDATE " + DB_TABLE_NAME + " SET " + col_jobID.name + " = " + newJobID
              + " WHERE " + col_jobID.name + " = " + oldJobID;
    }


    public void setJobID(long jobID) {
        this.jobID = jobID;
    }

    public long getJobID() {
        return jobID;
    }




    /**
     * Returns a new Vector holding new objects, in source order, so changes to the copies do not
     * reach the source. An empty source gives an empty Vector, and an element that is not a
     * CustomFieldValue throws ClassCastException.
     */
    public static Vector copy(Vector src) {
        Vector n = new Vector();
        for (Object aSrc : src) {
            CustomFieldValue item = (CustomFieldValue) aSrc;
            n.add(item.copy());
        }

        return n;
    }

    /**
     * Only the three stored columns are copied; the copy's CustomFieldValues starts as its own
     * empty Vector.
     */
    private Object copy() {
        CustomFieldValue n = new CustomFieldValue(true);

        n.fieldID = fieldID;
        n.description = description;
        n.jobID = jobID;

        return n;
    }


    public String getDeleteSQL() {
        return "";
    }

}
