/*
 * Maps a second employee list, kept in its own table, between SQL rows, JSON and Java fields,
 * using the same ten contact columns as the main employee entity but without sales-rep, active,
 * phone or fax data. Static Endesc descriptors give each column's position, name and type.
 * DB_TABLE_SCHEMA creates the table, getPrepareInsertSQL plus bindInsertStatement write a row,
 * getSelectSQL returns rows that inflateFromCursor reads by position, and inflateJSON fills the
 * fields from a payload. The *Full getters join each number with its A companion.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.sb.helpers.JSONHelper;

import org.json.JSONObject;

public class EmployeeMyTeam extends IEntity {

    /**
     * Not final: every SQL builder here reads it at call time, so reassigning it redirects all
     * generated statements.
     */
    public static  String DB_TABLE_NAME = "EmployeeMyTeam";

    private long employeeID;
    private String firstName;
    private String lastName;
    private String Email;
    private String HomePhone;
    private String HomePhoneA;
    private String WorkPhone;
    private String WorkPhoneA;
    private String MobilePhone;
    private String MobilePhoneA;

    /**
     * Zero-based cursor positions that must follow the column order in DB_TABLE_SCHEMA, since
     * inflateFromCursor reads SELECT * rows by index; adding a column in the middle shifts every
     * later index.
     */
    public static Endesc col_employeeID = new Endesc(0,"employeeID","INTEGER");
    public static Endesc col_firstName = new Endesc(1,"firstName","TEXT");
    public static Endesc col_lastName = new Endesc(2,"lastName","TEXT");
    public static Endesc col_Email = new Endesc(3,"Email","TEXT");
    public static Endesc col_HomePhone = new Endesc(4,"HomePhone","TEXT");
    public static Endesc col_HomePhoneA = new Endesc(5,"HomePhoneA","TEXT");
    public static Endesc col_WorkPhone = new Endesc(6,"WorkPhone","TEXT");
    public static Endesc col_WorkPhoneA = new Endesc(7,"WorkPhoneA","TEXT");
    public static Endesc col_MobilePhone = new Endesc(8,"MobilePhone","TEXT");
    public static Endesc col_MobilePhoneA = new Endesc(9,"MobilePhoneA","TEXT");

    /**
     * Creates the table only if absent, so a column added here does not reach a table that already
     * exists.
     */
    public static String DB_TABLE_SCHEMA() {

        String ret = "CREATE TABLE IF NOT EXISTS '"+DB_TABLE_NAME+"' (  '"+col_employeeID.name +"' "+ col_employeeID.attr
                + ",'" + col_firstName.name + "' " + col_firstName.attr
                + ",'" + col_lastName.name + "' " + col_lastName.attr
                + ",'" + col_Email.name + "' " + col_Email.attr
                + ",'" + col_HomePhone.name + "' " + col_HomePhone.attr
                + ",'" + col_HomePhoneA.name + "' " + col_HomePhoneA.attr
                + ",'" + col_WorkPhone.name + "' " + col_WorkPhone.attr
                + ",'" + col_WorkPhoneA.name + "' " + col_WorkPhoneA.attr
                + ",'" + col_MobilePhone.name + "' " + col_MobilePhone.attr
                + ",'" + col_MobilePhoneA.name + "' " + col_MobilePhoneA.attr
                + " )";
        return ret;
    }

    /**
     * Leaves the ID at 0 and every text field null; the argument is not read.
     */
    public EmployeeMyTeam(boolean isItemPreview) {
    }

    public EmployeeMyTeam(ICursor inStatement) {
        inflateFromCursor(inStatement);
    }

    public EmployeeMyTeam(JSONObject json) {
        inflateJSON(json);
    }

    /**
     * Instance wrapper returning the same statement as the static builder.
     */
    public String GetPrepareInsertSQL() {
        return getPrepareInsertSQL();
    }

    /**
     * Ten columns and ten placeholders in descriptor order; bindInsertStatement must bind in the
     * same order.
     */
    public static String getPrepareInsertSQL() {
        return "INSERT INTO " + DB_TABLE_NAME
                + "(" + col_employeeID.name
                + "," + col_firstName.name
                + "," + col_lastName.name
                + "," + col_Email.name
                + "," + col_HomePhone.name
                + "," + col_HomePhoneA.name
                + "," + col_WorkPhone.name
                + "," + col_WorkPhoneA.name
                + "," + col_MobilePhone.name
                + "," + col_MobilePhoneA.name
                + ") VALUES (?,?,?,?,?,?,?,?,?,?)";
    }

    /**
     * Placeholder n takes the column at descriptor index n-1, e.g. placeholder 10 carries
     * MobilePhoneA at index 9. An exception is printed and swallowed, leaving later placeholders
     * unbound by this call.
     */
    public void bindInsertStatement(IStatement statement) {
        try {
            statement.bindLong(1, this.getEmployeeID());
            statement.bind(2, this.getFirstName());
            statement.bind(3, this.getLastName());
            statement.bind(4, this.getEmail());
            statement.bind(5, this.getHomePhone());
            statement.bind(6, this.getHomePhoneA());
            statement.bind(7, this.getWorkPhone());
            statement.bind(8, this.getWorkPhoneA());
            statement.bind(9, this.getMobilePhone());
            statement.bind(10, this.getMobilePhoneA());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the current row by descriptor index, so the query must return columns in schema order;
     * if a read throws, later fields keep their earlier values.
     */
    public void inflateFromCursor(ICursor cr) {
        try {
            setEmployeeID(cr.getLong(EmployeeMyTeam.col_employeeID.idx));
            setFirstName(cr.getString(EmployeeMyTeam.col_firstName.idx));
            setLastName(cr.getString(EmployeeMyTeam.col_lastName.idx));
            setEmail(cr.getString(EmployeeMyTeam.col_Email.idx));
            setHomePhone(cr.getString(EmployeeMyTeam.col_HomePhone.idx));
            setHomePhoneA(cr.getString(EmployeeMyTeam.col_HomePhoneA.idx));
            setWorkPhone(cr.getString(EmployeeMyTeam.col_WorkPhone.idx));
            setWorkPhoneA(cr.getString(EmployeeMyTeam.col_WorkPhoneA.idx));
            setMobilePhone(cr.getString(EmployeeMyTeam.col_MobilePhone.idx));
            setMobilePhoneA(cr.getString(EmployeeMyTeam.col_MobilePhoneA.idx));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The ID and names accept two key spellings each, with fallbacks of -1 and empty text; the
     * other fields use the helper's single-key form.
     */
    public void inflateJSON(JSONObject json) {
        setEmployeeID(JSONHelper.getOptionalLongValue(json, new String[]{"_employeeID", "EmployeeId"}, -1L));
        setFirstName(JSONHelper.getOptionalStringValue(json, new String[]{"_firstName", "FirstName"}, ""));
        setLastName(JSONHelper.getOptionalStringValue(json, new String[]{"_lastName", "LastName"}, ""));
        setEmail(JSONHelper.getOptionalStringValue(json, "Email"));
        setHomePhone(JSONHelper.getOptionalStringValue(json, "HomePhone"));
        setHomePhoneA(JSONHelper.getOptionalStringValue(json, "HomePhoneA"));
        setWorkPhone(JSONHelper.getOptionalStringValue(json, "WorkPhone"));
        setWorkPhoneA(JSONHelper.getOptionalStringValue(json, "WorkPhoneA"));
        setMobilePhone(JSONHelper.getOptionalStringValue(json, "MobilePhone"));
        setMobilePhoneA(JSONHelper.getOptionalStringValue(json, "MobilePhoneA"));

    }

    public String getDeleteSQL() {
        // Embeds the numeric ID in the text: ID 7 gives DELETE FROM EmployeeMyTeam WHERE
        // employeeID=7, and an object built from JSON without an ID targets -1.
        return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_employeeID.name + "=" + this.getEmployeeID();
    }

    /**
     * Empties the table without dropping it.
     */
    public static String getClearSQL() {
        return "DELETE FROM " + DB_TABLE_NAME;
    }

    public static String getSelectSQL() {
        // All rows, sorted by first name ascending.
        return "SELECT * FROM " + DB_TABLE_NAME + " ORDER BY "+ EmployeeMyTeam.col_firstName.name + " ASC";
    }

    public long getEmployeeID() {
        return employeeID;
    }

    public void setEmployeeID(long employeeID) {
        this.employeeID = employeeID;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Plain concatenation with one space; a null name part shows as the text null.
     */
    public String getEmployeeName() { return this.firstName + " " + this.lastName; }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        this.Email = email;
    }

    public String getHomePhone() {
        return HomePhone;
    }

    public void setHomePhone(String homePhone) {
        HomePhone = homePhone;
    }

    public String getHomePhoneA() {
        return HomePhoneA;
    }

    public void setHomePhoneA(String homePhoneA) {
        HomePhoneA = homePhoneA;
    }

    /**
     * HomePhoneA then HomePhone, skipping parts the helper treats as empty or whitespace and
     * inserting a space only when both remain: "555" plus "1234" gives "555 1234", a blank
     * HomePhoneA gives "1234".
     */
    public String getHomePhoneFull() {
        return (StringUtilis.strIsEmptyOrWhiteSpace(this.HomePhoneA) ? "" : this.HomePhoneA)
                + ((!StringUtilis.strIsEmptyOrWhiteSpace(this.HomePhoneA) && !StringUtilis.strIsEmptyOrWhiteSpace(this.HomePhone)) ? " " : "")
                + (StringUtilis.strIsEmptyOrWhiteSpace(this.HomePhone) ? "" : this.HomePhone);
    }

    public String getWorkPhone() {
        return WorkPhone;
    }

    public void setWorkPhone(String workPhone) {
        WorkPhone = workPhone;
    }

    public String getWorkPhoneA() {
        return WorkPhoneA;
    }

    public void setWorkPhoneA(String workPhoneA) {
        WorkPhoneA = workPhoneA;
    }

    /**
     * Same joining rule as getHomePhoneFull, for WorkPhoneA and WorkPhone.
     */
    public String getWorkPhoneFull() {
        return (StringUtilis.strIsEmptyOrWhiteSpace(this.WorkPhoneA) ? "" : this.WorkPhoneA)
                + ((!StringUtilis.strIsEmptyOrWhiteSpace(this.WorkPhoneA) && !StringUtilis.strIsEmptyOrWhiteSpace(this.WorkPhone)) ? " " : "")
                + (StringUtilis.strIsEmptyOrWhiteSpace(this.WorkPhone) ? "" : this.WorkPhone);

    }

    public String getMobilePhone() {
        return MobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        MobilePhone = mobilePhone;
    }

    public String getMobilePhoneA() {
        return MobilePhoneA;
    }

    public void setMobilePhoneA(String mobilePhoneA) {
        MobilePhoneA = mobilePhoneA;
    }

    /**
     * Same joining rule as getHomePhoneFull, for MobilePhoneA and MobilePhone.
     */
    public String getMobilePhoneFull() {

        return (StringUtilis.strIsEmptyOrWhiteSpace(this.MobilePhoneA) ? "" : this.MobilePhoneA)
                + ((!StringUtilis.strIsEmptyOrWhiteSpace(this.MobilePhoneA) && !StringUtilis.strIsEmptyOrWhiteSpace(this.MobilePhone)) ? " " : "")
                + (StringUtilis.strIsEmptyOrWhiteSpace(this.MobilePhone) ? "" : this.MobilePhone);
    }

}
