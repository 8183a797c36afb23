/*
 * Maps a third-party billing record, tied to a job and a job line, onto one table whose columns
 * come from the static descriptors. Rows are read back by column position through
 * inflateFromCursor, written through the insert or update SQL and the binder that pairs with each,
 * and filled from JSON either as a streamed reader or as a parsed object. Both JSON paths accept
 * an underscore-prefixed key and a capitalised key for each field. Neither JSON path touches jobID
 * or jobLineID. getCleanSQL finds rows whose job and line both no longer exist.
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

import org.json.JSONObject;

/**
 * IServiceBridge
 */
public class ThirdPartyBiller extends IEntity implements Entity2
{
    public static String DB_TABLE_NAME = "ThirdPartyBiller";

    /**
     * Each descriptor holds a zero-based index, the column name and its SQL type.
     * inflateFromCursor reads the cursor by that index, so each index must match the column's
     * position in DB_TABLE_SCHEMA.
     */
    public static Endesc col_jobID           = new Endesc(0,"jobID","INTEGER");
    public static Endesc col_jobLineID       = new Endesc(1,"jobLineID","INTEGER");
    public static Endesc col_address1        = new Endesc(2,"address1","TEXT");
    public static Endesc col_address2        = new Endesc(3,"address2","TEXT");
    public static Endesc col_address3        = new Endesc(4,"address3","TEXT");
    public static Endesc col_city            = new Endesc(5,"city","TEXT");
    public static Endesc col_companyName     = new Endesc(6,"companyName","TEXT");
    public static Endesc col_customerName    = new Endesc(7,"customerName","TEXT");
    public static Endesc col_postalCode      = new Endesc(8,"postalCode","TEXT");
    public static Endesc col_stateOrProvince = new Endesc(9,"stateOrProvince","TEXT");
    public static Endesc col_notes           = new Endesc(10,"notes","TEXT");
    public static Endesc col_billingPropID   = new Endesc(11, "billingPropID","INTEGER");
    public static Endesc col_percent         = new Endesc(12,"percent","FLOAT");

    /**
     * With these defaults, an entity built by either empty constructor has zero ids, empty strings
     * and a percent of 0.0.
     */
    private long jobID = 0;
    private long jobLineID = 0;
    private String address1 = "";
    private String address2 = "";
    private String address3 = "";
    private String city = "";
    private String companyName = "";
    private String customerName = "";
    private String postalCode = "";
    private String stateOrProvince = "";
    private String notes = "";
    private long billingPropID = 0;
    /**
     * Unlike the other numeric fields, percent is a boxed Double, so it holds null if a caller
     * passes null to setPercent.
     */
    private Double percent = 0.0;


    /**
     * Quotes each column name and lists the columns in descriptor order. That order fixes the
     * positions the idx values refer to when rows are read back.
     */
    public static String DB_TABLE_SCHEMA(){
        return "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' ( " +
                "'" + col_jobID.name + "' " + col_jobID.attr + "," +
                "'" + col_jobLineID.name + "' " + col_jobLineID.attr + "," +
                "'" + col_address1.name + "' " + col_address1.attr + "," +
                "'" + col_address2.name + "' " + col_address2.attr + "," +
                "'" + col_address3.name + "' " + col_address3.attr + "," +
                "'" + col_city.name + "' " + col_city.attr + "," +
                "'" + col_companyName.name + "' " + col_companyName.attr + "," +
                "'" + col_customerName.name + "' " + col_customerName.attr + "," +
                "'" + col_postalCode.name + "' " + col_postalCode.attr + "," +
                "'" + col_stateOrProvince.name + "' " + col_stateOrProvince.attr + "," +
                "'" + col_notes.name + "' " + col_notes.attr + "," +
                "'" + col_billingPropID.name + "' " + col_billingPropID.attr + "," +
                "'" + col_percent.name + "' " + col_percent.attr +
                " )";
    }

    public ThirdPartyBiller(){
    }

    /**
     * The flag is ignored, so this behaves exactly like the no-argument constructor.
     */
    public ThirdPartyBiller(boolean isEmpty){
    }

    public ThirdPartyBiller(ICursor cursor){
        inflateFromCursor(cursor);
    }

    /**
     * The ids are set here because inflateJSON reads only the address, name, notes, billing
     * property and percent keys and never sets jobID or jobLineID.
     */
    public ThirdPartyBiller(JSONObject json, long jobID, long jobLineID){
        setJobID(jobID);
        setJobLineID(jobLineID);
        inflateJSON(json);
    }




    /**
     * Instance wrapper around the static builder, so callers holding an entity get the same
     * statement.
     */
    public String GetPrepareInsertSQL() {
        return getPrepareInsertSQL();
    }

    /**
     * The thirteen placeholders follow the same column order that bindInsertStatement fills at
     * positions 1 to 13.
     */
    public static String getPrepareInsertSQL(){
        return "INSERT INTO " + DB_TABLE_NAME + " (" +
                col_jobID.name + "," + col_jobLineID.name + "," +
                col_address1.name + "," + col_address2.name + "," +
                col_address3.name + "," + col_city.name + "," +
                col_companyName.name + "," + col_customerName.name + "," +
                col_postalCode.name + "," + col_stateOrProvince.name + "," +
                col_notes.name + "," + col_billingPropID.name + "," +
                col_percent.name +
                ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    /**
     * Binds every field at its column position. If any bind throws, the exception is printed and
     * swallowed, the remaining binds are skipped, and the caller sees no error.
     */
    public void bindInsertStatement(IStatement stmt) {
        try {
            stmt.bindLong(1, getJobID());
            stmt.bindLong(2, getJobLineID());
            stmt.bind(3, getAddress1());
            stmt.bind(4, getAddress2());
            stmt.bind(5, getAddress3());
            stmt.bind(6, getCity());
            stmt.bind(7, getCompanyName());
            stmt.bind(8, getCustomerName());
            stmt.bind(9, getPostalCode());
            stmt.bind(10, getStateOrProvince());
            stmt.bind(11, getNotes());
            stmt.bindLong(12, getBillingPropID());
            stmt.bind(13, getPercent());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * skiplineid picks the key column. True sets jobLineID and matches on jobID, giving UPDATE
     * ThirdPartyBiller SET jobLineID=?,address1=?,...,percent=? WHERE jobID=?. False sets jobID
     * and matches on jobLineID. Either way the statement has 13 placeholders.
     */
    public static String getPrepareUpdateSQL(boolean skiplineid){
        return "UPDATE " + DB_TABLE_NAME + " SET " +
                (skiplineid ? col_jobLineID.name : col_jobID.name) + "=?," +
                col_address1.name + "=?," + col_address2.name + "=?," +
                col_address3.name + "=?," + col_city.name + "=?," +
                col_companyName.name + "=?," + col_customerName.name + "=?," +
                col_postalCode.name + "=?," + col_stateOrProvince.name + "=?," +
                col_notes.name + "=?," + col_billingPropID.name + "=?," +
                col_percent.name + "=? WHERE " +
                (skiplineid ? col_jobID.name : col_jobLineID.name) + "=?";
    }

    /**
     * Pass the same skiplineid used with getPrepareUpdateSQL, because positions 1 and 13 swap
     * between jobLineID and jobID to fit that statement. As in the insert binder, exceptions are
     * printed and swallowed.
     */
    public static void bindUpdateStatement(IStatement stmt,ThirdPartyBiller p,boolean skiplineid){
        try {
            stmt.bindLong(1, skiplineid ? p.getJobLineID() : p.getJobID());
            stmt.bind(2, p.getAddress1());
            stmt.bind(3, p.getAddress2());
            stmt.bind(4, p.getAddress3());
            stmt.bind(5, p.getCity());
            stmt.bind(6, p.getCompanyName());
            stmt.bind(7, p.getCustomerName());
            stmt.bind(8, p.getPostalCode());
            stmt.bind(9, p.getStateOrProvince());
            stmt.bind(10, p.getNotes());
            stmt.bindLong(11, p.getBillingPropID());
            stmt.bind(12, p.getPercent());
            stmt.bindLong(13, skiplineid ? p.getJobID() : p.getJobLineID());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cursor must return a full row in schema order, as the p.* select from getCleanSQL does.
     * If a read throws, the fields after it keep whatever values they already had.
     */
    public void inflateFromCursor(ICursor cursor) {
        try {
            setJobID(cursor.getLong(col_jobID.idx));
            setJobLineID(cursor.getLong(col_jobLineID.idx));
            setAddress1(cursor.getString(col_address1.idx));
            setAddress2(cursor.getString(col_address2.idx));
            setAddress3(cursor.getString(col_address3.idx));
            setCity(cursor.getString(col_city.idx));
            setCompanyName(cursor.getString(col_companyName.idx));
            setCustomerName(cursor.getString(col_customerName.idx));
            setPostalCode(cursor.getString(col_postalCode.idx));
            setStateOrProvince(cursor.getString(col_stateOrProvince.idx));
            setNotes(cursor.getString(col_notes.idx));
            setBillingPropID(cursor.getLong(col_billingPropID.idx));
            setPercent(cursor.getDoubleClass(col_percent.idx));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * billingPropID is preset to -1, so a payload whose billing key is absent or null ends with -1
     * rather than the field default of 0. This gives the same result as inflateJSON.
     */
    public void inflateFromReader(JsonReader reader) throws Exception {
        setBillingPropID(-1);

        reader.beginObject();
        while (reader.hasNext()){
            String key = reader.nextName();
            // A null value is consumed and skipped, so the field keeps its current value instead
            // of nextString failing on the null token.
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            if (key.equals("_address1") || key.equals("Address1")){
                setAddress1(reader.nextString());
            }else if (key.equals("_address2") || key.equals("Address2")){
                setAddress2(reader.nextString());
            }else if (key.equals("_address3") || key.equals("Address3")){
                setAddress3(reader.nextString());
            }else if (key.equals("_city") || key.equals("City")){
                setCity(reader.nextString());
            }else if (key.equals("_companyName") || key.equals("CompanyName")){
                setCompanyName(reader.nextString());
            }else if (key.equals("_customerName") || key.equals("CustomerName")){
                setCustomerName(reader.nextString());
            }else if (key.equals("_postalCode") || key.equals("PostalCode")){
                setPostalCode(reader.nextString());
            }else if (key.equals("_stateOrProvince") || key.equals("StateOrProvince")){
                setStateOrProvince(reader.nextString());
            }else if (key.equals("_notes") || key.equals("Notes")){
                setNotes(reader.nextString());
            }else if (key.equals("_billingPropID") || key.equals("BillingPropId")){
                setBillingPropID(reader.nextLong());
            }else if (key.equals("_percent") || key.equals("Percent")){
                setPercent(reader.nextDouble());
            }else {
                // Skipping the value of an unknown key leaves the reader positioned on the next
                // name, so the loop can continue.
                reader.skipValue();
            }
        }
        // Consumes the closing brace so that a caller reading an enclosing array or object can
        // carry on from the right token.
        reader.endObject();
    }

    /**
     * When a key is missing, the string fields fall back to empty strings, billingPropID to -1 and
     * percent to 0.0. Percent is fetched as text and parsed with Double.valueOf, so "12.5" gives
     * 12.5, while text that is not a number throws NumberFormatException out of this method.
     */
    public void inflateJSON(JSONObject json) {
        setAddress1(JSONHelper.getOptionalStringValue(json,new String[]{"_address1", "Address1"},""));
        setAddress2(JSONHelper.getOptionalStringValue(json,new String[]{"_address2", "Address2"},""));
        setAddress3(JSONHelper.getOptionalStringValue(json,new String[]{"_address3", "Address3"},""));
        setCity(JSONHelper.getOptionalStringValue(json, new String[]{"_city", "City"},""));
        setCompanyName(JSONHelper.getOptionalStringValue(json, new String[]{"_companyName", "CompanyName"},""));
        setCustomerName(JSONHelper.getOptionalStringValue(json, new String[]{"_customerName", "CustomerName"},""));
        setPostalCode(JSONHelper.getOptionalStringValue(json, new String[]{"_postalCode", "PostalCode"},""));
        setStateOrProvince(JSONHelper.getOptionalStringValue(json, new String[]{"_stateOrProvince", "StateOrProvince"},""));
        setNotes(JSONHelper.getOptionalStringValue(json, new String[]{"_notes", "Notes"},""));
        setBillingPropID(JSONHelper.getOptionalLongValue(json, new String[]{"_billingPropID", "BillingPropId"}, -1));
        setPercent(Double.valueOf(JSONHelper.getOptionalStringValue(json, new String[]{"_percent", "Percent"},"0.0")));
    }

    /**
     * Targets the single pair of jobID and jobLineID, with both ids written into the SQL text
     * rather than bound.
     */
    public String getDeleteSQL(){
        return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_jobID.name + "=" + getJobID() + " AND " +
                col_jobLineID.name + "=" + getJobLineID();
    }

    /**
     * Left-joins to Job on jobID and to JobLine on jobLineID. A row is returned only when both
     * joins find nothing, so a biller that still has either its job or its line is not selected.
     */
    public static String getCleanSQL(){
        return " SELECT p.* FROM " + DB_TABLE_NAME + " p LEFT JOIN " +
                Job.DB_TABLE_NAME + " j ON j." + Job.col_jobID.name + " = p." + col_jobID.name + " LEFT JOIN " +
                JobLine.DB_TABLE_NAME + " l ON l." + JobLine.col_lineID.name + " = p." + col_jobLineID.name +
                " WHERE (j." + Job.col_jobID.name + " IS NULL) AND   (l." + JobLine.col_lineID.name + " IS NULL)";
    }

    public long getJobID() {
        return jobID;
    }

    public void setJobID(long jobID) {
        this.jobID = jobID;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getAddress3() {
        return address3;
    }

    public void setAddress3(String address3) {
        this.address3 = address3;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getStateOrProvince() {
        return stateOrProvince;
    }

    public void setStateOrProvince(String stateOrProvince) {
        this.stateOrProvince = stateOrProvince;
    }

    public long getJobLineID() {
        return jobLineID;
    }

    public void setJobLineID(long jobLineID) {
        this.jobLineID = jobLineID;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public long getBillingPropID() {
        return billingPropID;
    }

    public void setBillingPropID(long billingPropID) {
        this.billingPropID = billingPropID;
    }

    public Double getPercent() {
        return percent;
    }

    public void setPercent(Double percent) {
        this.percent = percent;
    }
}
