/*
 * Maps an employee record between a local SQL table, a JSON object and Java fields. The static
 * Endesc descriptors fix each column's position, name and type, and each SQL builder, the binder
 * and the reader walk them in the same order. DB_TABLE_SCHEMA creates the table,
 * getPrepareInsertSQL plus bindInsertStatement write a row, and the select builders produce rows
 * that inflateFromCursor reads back by position. inflateJSON fills the same fields from a payload,
 * and the *Full getters join each phone number with its A companion for display.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.sb.helpers.JSONHelper;

import org.json.JSONObject;

public class Employee extends IEntity {

    /**
     * Not final: every SQL builder below reads it at call time, so reassigning it sends all
     * generated statements to another table.
     */
    public static  String DB_TABLE_NAME = "Employee";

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
    private boolean _isSalesRep;
    /**
     * Starts true, so an object built through the preview constructor counts as active;
     * inflateJSON uses the same default when IsActive is absent.
     */
    private boolean _isActive = true;
    /**
     * Start as empty strings rather than null; inflateJSON also stores empty text when Phone or
     * Fax is absent, because org.json's optString falls back to an empty string.
     */
    private String _phone = "";
    private String _fax = "";

    /**
     * Each descriptor carries the zero-based cursor position, the column name and its SQL type.
     * Positions must match the column order in DB_TABLE_SCHEMA, because inflateFromCursor reads
     * SELECT * rows by index; inserting a column in the middle shifts every later index.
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
     * The two flags are stored as INTEGER 0/1; getSelectSalesRepSQL relies on the 1 written by
     * bindInsertStatement.
     */
    public static Endesc col_IsSalesRep = new Endesc(10,"IsSalesRep","INTEGER");
    public static Endesc col_IsActive = new Endesc(11,"IsActive","INTEGER");
    public static Endesc col_Phone = new Endesc(12,"phone","TEXT");
    public static Endesc col_Fax = new Endesc(13,"fax","TEXT");

    /**
     * Builds a CREATE TABLE IF NOT EXISTS statement from the descriptors in index order, quoting
     * names with single quotes. Against a table that already exists it does nothing, so adding a
     * column here leaves an existing table without it.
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
                + ",'" + col_IsSalesRep.name + "' " + col_IsSalesRep.attr
                + ",'" + col_IsActive.name + "' " + col_IsActive.attr
                + ",'" + col_Phone.name + "' " + col_Phone.attr
                + ",'" + col_Fax.name + "' " + col_Fax.attr
                + " )";
        return ret;
    }

    public Employee(ICursor inStatement) {
        inflateFromCursor(inStatement);
    }

    public Employee(JSONObject json) {
        inflateJSON(json);
    }

    /**
     * Leaves every field at its initial value: ID 0, name, email and phone-number fields null,
     * active true, phone and fax empty. The argument is not read.
     */
    public Employee(boolean isItemPreview) {
    }

    /**
     * Instance wrapper so code holding an object gets the same statement as the static builder.
     */
    public String GetPrepareInsertSQL() {
        return getPrepareInsertSQL();
    }

    /**
     * The column list and the fourteen placeholders follow descriptor order, and
     * bindInsertStatement fills placeholder n with the column at index n-1, so both must change
     * together.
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
                + "," + col_IsSalesRep.name
                + "," + col_IsActive.name
                + "," + col_Phone.name
                + "," + col_Fax.name
                + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    /**
     * Placeholders are 1-based while descriptor indexes are 0-based, so placeholder 11 carries
     * IsSalesRep at index 10. Any exception is printed and swallowed, leaving earlier placeholders
     * bound and later ones untouched.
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
            // Written as 1 or 0 so the =1 filter in getSelectSalesRepSQL matches.
            statement.bind(11, this._isSalesRep ? 1L : 0L);
            statement.bindBoolean(12, this._isActive);
            statement.bind(13, this._phone);
            statement.bind(14, this._fax);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the current cursor row by position, so the query must return columns in schema order,
     * as SELECT * from the select builders does. If a read throws, the remaining fields keep their
     * earlier values.
     */
    public void inflateFromCursor(ICursor cr) {
        try {
            setEmployeeID(cr.getLong(Employee.col_employeeID.idx));
            setFirstName(cr.getString(Employee.col_firstName.idx));
            setLastName(cr.getString(Employee.col_lastName.idx));
            setEmail(cr.getString(Employee.col_Email.idx));
            setHomePhone(cr.getString(Employee.col_HomePhone.idx));
            setHomePhoneA(cr.getString(Employee.col_HomePhoneA.idx));
            setWorkPhone(cr.getString(Employee.col_WorkPhone.idx));
            setWorkPhoneA(cr.getString(Employee.col_WorkPhoneA.idx));
            setMobilePhone(cr.getString(Employee.col_MobilePhone.idx));
            setMobilePhoneA(cr.getString(Employee.col_MobilePhoneA.idx));
            // Any nonzero integer counts as a sales rep; 1 and 2 both give true.
            this._isSalesRep = cr.getInteger(Employee.col_IsSalesRep.idx) != 0;
            this._isActive = cr.getBoolean2(Employee.col_IsActive.idx);
            this._phone = cr.getString(Employee.col_Phone.idx);
            this._fax = cr.getString(Employee.col_Fax.idx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The ID and both names accept two key spellings each, with fallbacks of -1 and empty text;
     * the other contact strings use the helper's single-key form. IsSalesRep falls back to false
     * and IsActive to true through org.json's optBoolean.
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
        this._isSalesRep = json.optBoolean("IsSalesRep");
        this._isActive = json.optBoolean("IsActive", true);
        this._phone = json.optString("Phone");
        this._fax = json.optString("Fax");
    }
    public String getDeleteSQL() {
        // Embeds the numeric ID directly: ID 42 gives DELETE FROM Employee WHERE employeeID=42,
        // and an object built from JSON without an ID targets -1.
        return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_employeeID.name + "=" + this.getEmployeeID();
    }
    public static String getClearSQL() {
        // Removes all rows but keeps the table.
        return "DELETE FROM " + DB_TABLE_NAME;
    }

    public static String getSelectSQL() {
        return "SELECT * FROM " + DB_TABLE_NAME + " ORDER BY "+ Employee.col_firstName.name + " ASC";
    }

    public static String getSelectSalesRepSQL() {
        // Same ordering as getSelectSQL, limited to rows whose IsSalesRep column holds exactly 1.
        return "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + Employee.col_IsSalesRep.name + "=1 ORDER BY "+ Employee.col_firstName.name + " ASC";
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
     * Plain concatenation with one space; a null part appears as the text null, so first name Ana
     * with a null last name gives "Ana null".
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
     * Puts HomePhoneA before HomePhone, dropping any part the helper treats as empty or
     * whitespace, and adds a space only when both remain: "555" and "1234" give "555 1234", a
     * blank HomePhoneA gives "1234", and both blank give empty text.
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
     * Same joining rule as getHomePhoneFull, applied to WorkPhoneA and WorkPhone.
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
     * Same joining rule as getHomePhoneFull, applied to MobilePhoneA and MobilePhone.
     */
    public String getMobilePhoneFull() {

        return (StringUtilis.strIsEmptyOrWhiteSpace(this.MobilePhoneA) ? "" : this.MobilePhoneA)
                + ((!StringUtilis.strIsEmptyOrWhiteSpace(this.MobilePhoneA) && !StringUtilis.strIsEmptyOrWhiteSpace(this.MobilePhone)) ? " " : "")
                + (StringUtilis.strIsEmptyOrWhiteSpace(this.MobilePhone) ? "" : this.MobilePhone);
    }

    public boolean isActive() {
        return this._isActive;
    }

    public String getPhone() {
        return this._phone;
    }

    public String getFax() {
        return this._fax;
    }
}
