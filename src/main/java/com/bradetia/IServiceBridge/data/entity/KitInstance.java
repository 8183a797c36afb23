/*
 * Maps a kit instance attached to a job between JSON from the server, a local SQL table and
 * prepared statements. Data comes in through inflateJSON, the streaming inflateFromReader, or a
 * query row through inflateFromCursor. It goes out through bindInsertStatement or the Binder
 * vectors, whose positions follow the placeholders of the matching SQL string. The Endesc fields
 * give each column's name, type and cursor index, and every SQL builder reads them, so renaming a
 * column there changes all generated statements. Static helpers build text SQL that deletes rows
 * or rewrites kit instance and job ids.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Binder;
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

public class KitInstance extends IEntity implements Entity2 {

    public static String DB_TABLE_NAME = "KitInstance";

    /**
     * The index is the cursor position read by inflateFromCursor. Columns 0 to 6 are the ones
     * DB_TABLE_SCHEMA creates and the insert writes, while 7 to 10 are only read back from a
     * cursor.
     */
    public static Endesc col_KitID = new Endesc(0, "KitID", "INTEGER");
    public static Endesc col_KitInstID = new Endesc(1, "KitInstID", "INTEGER");
    public static Endesc col_JobID = new Endesc(2, "KitInstJobID", "INTEGER");
    public static Endesc col_qty = new Endesc(3, "qty", "FLOAT");
    public static Endesc col_InvPrintMode = new Endesc(4, "InvPrintMode", "INTEGER");
    public static Endesc col_Explanation = new Endesc(5, "Explanation", "TEXT");
    public static Endesc col_HasInvoicedItems = new Endesc(6, "HasInvoicedItems", "INTEGER");
    public static Endesc col_KitDescription = new Endesc(7, "KitDescription", "TEXT");
    public static Endesc col_KitName = new Endesc(8, "KitName", "TEXT");
    public static Endesc col_KitNumber = new Endesc(9, "KitNumber", "TEXT");
    public static Endesc col_LockItems = new Endesc(10, "LockItems", "INTEGER");

    /**
     * Table and column names are wrapped in single quotes, and only the first seven Endesc columns
     * are created.
     */
    public static String DB_TABLE_SCHEMA() {
        return "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' ( '" + col_KitID.name + "' " + col_KitID.attr +
                ",'" + col_KitInstID.name + "' " + col_KitInstID.attr +
                ",'" + col_JobID.name + "' " + col_JobID.attr +
                ",'" + col_qty.name + "' " + col_qty.attr +
                ",'" + col_InvPrintMode.name + "' " + col_InvPrintMode.attr +
                ",'" + col_Explanation.name + "' " + col_Explanation.attr +
                ",'" + col_HasInvoicedItems.name + "' " + col_HasInvoicedItems.attr + " )";
    }

    private long KitID;
    private long KitInstID;
    private long JobID;
    private Double qty = 0.0;
    private int InvPrintMode;
    private String Explanation = "";
    private boolean _hasInvoicedItems = false;
    private String KitDescription = "";
    private String KitName = "";
    private String KitNumber = "";
    private boolean LockItems;

    public KitInstance() {
    }

    /**
     * The job id is set here because neither JSON reader sets it, so inflating afterwards leaves
     * it in place.
     */
    public KitInstance(JSONObject object, long jobId) {
        setJobID(jobId);
        inflateJSON(object);
    }

    public KitInstance(ICursor cursor) {
        inflateFromCursor(cursor);
    }

    /**
     * Leaves every field at its default; the flag is never read.
     */
    public KitInstance(boolean dummy) {
    }

    @Override
    public String GetPrepareInsertSQL() {
        return getPrepareInsertSQL();
    }

    /**
     * Placeholders 1 to 7 must stay in the order used by bindInsertStatement and
     * getPrepareInsertStatementBinders.
     */
    public static String getPrepareInsertSQL() {
        return "INSERT INTO " + DB_TABLE_NAME + "(" + col_KitID.name + "," +
                col_KitInstID.name + "," +
                col_JobID.name + "," +
                col_qty.name + "," +
                col_InvPrintMode.name + "," +
                col_Explanation.name + "," +
                col_HasInvoicedItems.name + ") VALUES (?,?,?,?,?,?,?)";
    }

    @Override
    public void bindInsertStatement(IStatement lstmt) {
        // An exception while binding is printed and swallowed, so the statement may be left with
        // only the earlier positions bound.
        try {
            lstmt.bindLong(1, getKitID());
            lstmt.bindLong(2, getKitInstID());
            lstmt.bindLong(3, getJobID());
            lstmt.bind(4, getQty());
            lstmt.bind(5, getInvPrintMode());
            lstmt.bind(6, getExplanation());
            // The flag is stored as 1 or 0 in an INTEGER column.
            lstmt.bind(7, _hasInvoicedItems ? 1L : 0L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the same values at the same positions as bindInsertStatement, but as Binder objects
     * for binding later. Long fields use Binder.fromLong, and the others pass a third argument
     * that differs by value kind.
     */
    public Vector getPrepareInsertStatementBinders() {
        Vector lbindersVect = new Vector();
        lbindersVect.addElement(Binder.fromLong(1, getKitID()));
        lbindersVect.addElement(Binder.fromLong(2, getKitInstID()));
        lbindersVect.addElement(Binder.fromLong(3, getJobID()));
        lbindersVect.addElement(new Binder(4, getQty(), 2));
        lbindersVect.addElement(new Binder(5, getInvPrintMode(), 0));
        lbindersVect.addElement(new Binder(6, getExplanation(), 1));
        lbindersVect.addElement(new Binder(7, _hasInvoicedItems ? 1 : 0, 0));
        return lbindersVect;
    }

    @Override
    public void inflateFromCursor(ICursor cursor) {
        try {
            // A failure on any column is printed and stops the remaining reads, so later fields
            // keep their previous values.
            setKitID(cursor.getLong(col_KitID.idx));
            setKitInstID(cursor.getLong(col_KitInstID.idx));
            setJobID(cursor.getLong(col_JobID.idx));
            setQty(cursor.getDoubleClass(col_qty.idx));
            setInvPrintMode(cursor.getInteger(col_InvPrintMode.idx));
            setExplanation(cursor.getString(col_Explanation.idx));
            // HasInvoicedItems treats any non-zero value as true, while LockItems needs exactly 1:
            // a stored 2 gives true here and false for LockItems.
            _hasInvoicedItems = cursor.getInteger(col_HasInvoicedItems.idx) != 0;
            // Indices 7 to 10 lie past the seven stored columns, so the cursor's query must supply
            // these columns at those positions.
            setKitDescription(cursor.getString(col_KitDescription.idx));
            setKitName(cursor.getString(col_KitName.idx));
            setKitNumber(cursor.getString(col_KitNumber.idx));
            setLockItems(cursor.getInteger(col_LockItems.idx) == 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void inflateFromReader(JsonReader reader) throws Exception {
        reader.beginObject();

        while (reader.hasNext()) {
            final String jsonName = reader.nextName();
            // A null value is skipped, so the field keeps its current value instead of being
            // cleared.
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            // JSON keys use "Id" where the column names use "ID". JobID and the invoiced flag are
            // not read here.
            if (jsonName.equals("KitId")) {
                setKitID(reader.nextLong());
            } else if (jsonName.equals("KitInstId")) {
                setKitInstID(reader.nextLong());
            } else if (jsonName.equals("Qty")) {
                setQty(reader.nextDouble());
            } else if (jsonName.equals("InvPrintMode")) {
                setInvPrintMode(reader.nextInt());
            } else if (jsonName.equals("Explanation")) {
                setExplanation(reader.nextString());
            } else if (jsonName.equals("KitDescription")) {
                setKitDescription(reader.nextString());
            } else if (jsonName.equals("KitName")) {
                setKitName(reader.nextString());
            } else if (jsonName.equals("KitNumber")) {
                setKitNumber(reader.nextString());
            } else if (jsonName.equals("LockItems")) {
                setLockItems(reader.nextBoolean());
            } else {
                // Skipping unknown values keeps the reader positioned on the next name, so new
                // server fields do not break parsing.
                reader.skipValue();
            }
        }

        reader.endObject();
    }

    @Override
    public void inflateJSON(JSONObject json) {
        setKitID(json.optLong("KitId", 0));
        setKitInstID(json.optLong("KitInstId", 0));
        // Qty is read as a string and parsed, so "2.5" gives 2.5 and a missing key gives 0.0. Text
        // that is not a number throws NumberFormatException.
        setQty(Double.valueOf(JSONHelper.getOptionalStringValue(json, "Qty", "0.0")));
        setInvPrintMode(json.optInt("InvPrintMode", 0));
        setExplanation(JSONHelper.getOptionalStringValue(json, "Explanation"));

        setKitDescription(JSONHelper.getOptionalStringValue(json, "KitDescription"));
        setKitName(JSONHelper.getOptionalStringValue(json, "KitName"));
        setKitNumber(JSONHelper.getOptionalStringValue(json, "KitNumber"));
        setLockItems(json.optBoolean("LockItems", false));
    }

    public String getDeleteSQL() {
        // Matches on KitInstID alone, so rows with that id are deleted whatever job they belong
        // to.
        return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_KitInstID.name + "=" + getKitInstID();
    }

    public String getPrepareUpdateSQL() {
        // Only qty, Explanation and the invoiced flag are updated, and the row is found by job id
        // and kit instance id together.
        return "UPDATE " + DB_TABLE_NAME + " SET " + col_qty.name + " = ?," + col_Explanation.name + " = ?," + col_HasInvoicedItems.name + " = ?" + " WHERE " + col_JobID.name + " = ? AND " + col_KitInstID.name + " = ?";
    }

    /**
     * Positions 1 to 5 follow the placeholders of getPrepareUpdateSQL: first the three SET values,
     * then the two WHERE keys.
     */
    public Vector getPrepareUpdateBinders() {
        Vector binders = new Vector();
        binders.addElement(new Binder(1, getQty(), 2));
        binders.addElement(new Binder(2, getExplanation(), 1));
        binders.addElement(new Binder(3, _hasInvoicedItems ? 1 : 0, 0));
        binders.addElement(Binder.fromLong(4, getJobID()));
        binders.addElement(Binder.fromLong(5, getKitInstID()));
        return binders;
    }

    public static String getMinusIDCount(long mJobID) {
        // Counts the job's kit instances whose id is negative, the ids that the temp id helpers
        // below rewrite; the result column is named CNT.
        return "SELECT COUNT(*) AS CNT  FROM " + DB_TABLE_NAME + " WHERE " + col_JobID.name + " = " + mJobID + " AND " + col_KitInstID.name + "<0";
    }

    /**
     * For job 7, oldID -1 and newID 42, every row of job 7 with KitInstID -1 gets 42.
     * getTempIDUpdateJoblinesSQL makes the same change in JobLine, so lines keep pointing at the
     * kit.
     */
    public static String getTempIDUpdateSQL(long jobID, long oldID, long newID) {
        return "UPDATE " + DB_TABLE_NAME + " SET " + col_KitInstID.name + " = " + newID + " WHERE " + col_JobID.name + " = " + jobID + " AND " + col_KitInstID.name + " = " + oldID;
    }

    public static String getTempIDUpdateJoblinesSQL(long jobID, long oldID, long newID) {
        return "UPDATE " + JobLine.DB_TABLE_NAME + " SET " + JobLine.col_KitInstId.name + " = " + newID + " WHERE " + JobLine.col_jobID.name + " = " + jobID + " AND " + JobLine.col_KitInstId.name + " = " + oldID;
    }

    /**
     * The argument order is scheduleID, newID, oldID, unlike the temp id helpers. The id changes
     * only on rows whose job belongs to the schedule, found through a subquery on Job.
     */
    public static String getScheduleUpdateSQL(long scheduleID, long newID, long oldID) {
        return "UPDATE " + DB_TABLE_NAME + " SET " + col_KitInstID.name + " = " + newID + " WHERE " + col_KitInstID.name + " = " + oldID + " AND " + col_JobID.name + " IN (  select " + Job.col_jobID.name + " from " + Job.DB_TABLE_NAME + " where " + Job.col_scheduleID.name + "=" + scheduleID + ")";
    }

    /**
     * Moves every kit instance of one job to another job id, whatever its kit instance id.
     */
    public static String getJobIdUpdateSQL(long newJobID, long oldJobID) {
        return "UPDATE " + DB_TABLE_NAME + " SET " + col_JobID.name + " = " + newJobID + " WHERE " + col_JobID.name + " = " + oldJobID;
    }

    public static String getClearSQL() {
        return "DELETE FROM " + DB_TABLE_NAME;
    }

    public long getKitID() {
        return KitID;
    }

    public void setKitID(long kitID) {
        KitID = kitID;
    }

    public long getKitInstID() {
        return KitInstID;
    }

    public void setKitInstID(long kitInstID) {
        KitInstID = kitInstID;
    }

    public long getJobID() {
        return JobID;
    }

    public void setJobID(long jobID) {
        JobID = jobID;
    }

    public Double getQty() {
        return qty;
    }

    public void setQty(Double qty) {
        this.qty = qty;
    }

    public void setInvPrintMode(int InvPrintMode) {
        this.InvPrintMode = InvPrintMode;
    }

    public int getInvPrintMode() {
        return InvPrintMode;
    }

    public String getExplanation() {

        return Explanation;
    }

    public void setKitDescription(String KitDescription) {
        this.KitDescription = KitDescription;
    }

    public String getKitDescription() {
        return KitDescription;
    }

    public void setKitName(String kitName) {
        this.KitName = kitName;
    }

    public String getKitName() {
        return KitName;
    }

    public void setKitNumber(String kitNumber) {
        this.KitNumber = kitNumber;
    }

    public String getKitNumber() {
        return KitNumber;
    }

    public void setLockItems(boolean lockItems) {
        this.LockItems = lockItems;
    }

    public boolean getLockItems() {
        return LockItems;
    }

    public void setExplanation(String explanation) {
        Explanation = explanation;
    }

    public void setHasInvoicedItems(boolean hasInvoicedItems) {
        this._hasInvoicedItems = hasInvoicedItems;
    }

    public boolean hasInvoicedItems() {
        return _hasInvoicedItems;
    }

    public Double oldQty = 0.0;
}
