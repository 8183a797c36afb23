/*
 * Holds one generated-document record tied to a location id, moving it between a JSON object, the
 * GenDoc table and prepared insert statements. The date is kept as a Calendar: JSON input goes
 * through DateUtils.parseMSEvilDate, while the table writes and reads it as ISO 8601 text through
 * DateUtils. The column descriptors, the schema, the insert column list and the bind positions
 * share one order. getCleanSQL finds rows whose LocationId matches no Job, and the record also
 * acts as a selectable item labelled by its form title.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.data.ISelectItem;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.sb.helpers.JSONHelper;

import java.util.Calendar;

import org.json.JSONObject;

public class GenDoc extends IEntity implements ISelectItem {
    public static String DB_TABLE_NAME = "GenDoc";
    /**
     * The idx values are the cursor positions read in inflateFromCursor, so they must follow the
     * schema's column order.
     */
    public static Endesc col_LocationId = new Endesc(0, "LocationId", "INTEGER");
    public static Endesc col_FormTitle = new Endesc(1, "FormTitle", "TEXT");
    public static Endesc col_GuidString = new Endesc(2, "GuidString", "TEXT");
    public static Endesc col_Date = new Endesc(3, "Date", "TEXT");
    public static Endesc col_FormType = new Endesc(4, "FormType", "INTEGER");
    public static Endesc col_JobNumText = new Endesc(5, "JobNumText", "TEXT");
    public static Endesc col_EstimateNr = new Endesc(6, "EstimateNr", "TEXT");

    private long LocationId = 0;
    private String FormTitle = "";
    private String GuidString = "";
    private Calendar Date;
    private int FormType;
    private String JobNumText = "";
    private String EstimateNr = "";

    public static String DB_TABLE_SCHEMA() {
        String schema = "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' ( "
                + "'" + col_LocationId.name + "' " + col_LocationId.attr
                + ",'" + col_FormTitle.name + "' " + col_FormTitle.attr
                + ",'" + col_GuidString.name + "' " + col_GuidString.attr
                + ",'" + col_Date.name + "' " + col_Date.attr
                + ",'" + col_FormType.name + "' " + col_FormType.attr
                + ",'" + col_JobNumText.name + "' " + col_JobNumText.attr
                + ",'" + col_EstimateNr.name + "' " + col_EstimateNr.attr
                + " )";
        return schema;
    }

    public GenDoc(ICursor cursor) {
        inflateFromCursor(cursor);
    }

    public GenDoc(JSONObject obj) {
        inflateJSON(obj);
    }

    /**
     * Leaves the fields at their defaults (empty strings, zero ids, a null Date) for callers to
     * fill through the setters.
     */
    public GenDoc(boolean i) {

    }

    public String GetPrepareInsertSQL() {
        return getPrepareInsertSQL();
    }

    public static String getPrepareInsertSQL() {
        String sql = "INSERT INTO " + DB_TABLE_NAME + " (" + col_LocationId.name + "," + col_FormTitle.name + "," + col_GuidString.name + "," + col_Date.name + "," + col_FormType.name + "," + col_JobNumText.name + "," + col_EstimateNr.name + ") VALUES (?,?,?,?,?,?,?)";
        return sql;
    }

    public void bindInsertStatement(IStatement stm) {
        try {
            // Positions 1 to 7 follow the column list in getPrepareInsertSQL. Any exception is
            // printed, and the remaining positions stay unbound.
            stm.bindLong(1, getLocationId());
            stm.bind(2, getFormTitle());
            stm.bind(3, getGuidString());
            // Stored as ISO 8601 text, so inflateFromCursor can read it back with
            // parseISO8601Date.
            stm.bind(4, DateUtils.formatISO8601Date(getDate()));
            stm.bind(5, getFormType());
            stm.bind(6, getJobNumText());
            stm.bind(7, getEstimateNr());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void inflateFromCursor(ICursor c) {
        try {
            setLocationId(c.getLong(col_LocationId.idx));
            setFormTitle(c.getString(col_FormTitle.idx));
            setGuidString(c.getString(col_GuidString.idx));
            // Turns the TEXT column written by bindInsertStatement back into a Calendar.
            setDate(DateUtils.parseISO8601Date(c.getString(col_Date.idx)));
            setFormType(c.getInteger(col_FormType.idx));
            setJobNumText(c.getString(col_JobNumText.idx));
            setEstimateNr(c.getString(col_EstimateNr.idx));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void inflateJSON(JSONObject obj) {
        // optLong and optInt give 0 when the key is missing.
        setLocationId(obj.optLong("LocationId"));
        setFormTitle(JSONHelper.getOptionalStringValue(obj, "FormTitle"));
        setGuidString(JSONHelper.getOptionalStringValue(obj, "GuidString"));
        // JSON dates go through parseMSEvilDate, not the ISO parser used for cursor rows.
        setDate(DateUtils.parseMSEvilDate(JSONHelper.getOptionalStringValue(obj, "Date")));
        setFormType(obj.optInt("FormType"));
        setJobNumText(JSONHelper.getOptionalStringValue(obj, "JobNumText"));
        setEstimateNr(JSONHelper.getOptionalStringValue(obj, "EstimateNr"));
    }


    /**
     * Static and unconditional, it removes every row in the table.
     */
    public static String getDeleteSQL() {
        return "DELETE FROM " + DB_TABLE_NAME;
    }

    public static String getCleanSQL() {
        // The LEFT JOIN with IS NULL keeps documents whose LocationId equals no Job jobID.
        return " SELECT p.* FROM " + DB_TABLE_NAME + " p" +
                " LEFT JOIN " + Job.DB_TABLE_NAME + " j ON j." + Job.col_jobID.name + " = p." + col_LocationId.name +
                " WHERE (j." + Job.col_jobID.name + " IS NULL)";
    }

    public String _sepDate;
    public boolean _asSeparator = false;

    @Override
    public String getDisplayLabel() {
        // The form title is the label this record gives as an ISelectItem.
        return getFormTitle();
    }

    //getters setters ------------------------------------------------------------------------------------------------------------------------

    public long getLocationId() {
        return LocationId;
    }

    public void setLocationId(long locationId) {
        LocationId = locationId;
    }

    public String getFormTitle() {
        return FormTitle;
    }

    public void setFormTitle(String formTitle) {
        FormTitle = formTitle;
    }

    public String getGuidString() {
        return GuidString;
    }

    public void setGuidString(String guidString) {
        GuidString = guidString;
    }

    public Calendar getDate() {
        return Date;
    }

    public void setDate(Calendar date) {
        Date = date;
    }

    public int getFormType() {
        return FormType;
    }

    public void setFormType(int formType) {
        FormType = formType;
    }

    public String getJobNumText() {
        return JobNumText;
    }

    public void setJobNumText(String jobNumText) {
        JobNumText = jobNumText;
    }

    public String getEstimateNr() {
        return EstimateNr;
    }

    public void setEstimateNr(String estimateNr) {
        EstimateNr = estimateNr;
    }

}
