/*
 * Maps a customer contact (IDs, three phone numbers with prefixes and types, email, names and
 * display order) to and from a SQLite table and JSON. Static Endesc descriptors give each column's
 * name, SQL type and cursor position, and the table schema, the insert and update statements and
 * the cursor reads all depend on those positions lining up. An object is built from a cursor row,
 * from JSON or empty, and is written back by binding prepared statements in the same column order.
 * Static helpers build delete, select, ID-remap and email-update SQL, some joined to CeoLocation
 * for the location name.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntityUD;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.sb.helpers.JSONHelper;
import com.bradetia.sb.helpers.StringHelper;

import org.json.JSONObject;

public class CeoContact extends IEntityUD {
    public static String DB_TABLE_NAME = "CeoContact";
    /**
     * Column order here must follow the Endesc idx values 0 to 15, because SELECT * results are
     * read by position in inflateFromCursor; col_LocationName is left out of the table.
     */
    public static String DB_TABLE_SCHEMA(){
        return "CREATE TABLE IF NOT EXISTS '" +DB_TABLE_NAME +"' (" +
                "  '" + col_ContactID.name + "' " + col_ContactID.attr +
                ",'" + col_LocationID.name + "' " + col_LocationID.attr +
                ",'" + col_CustomerID.name + "' " + col_CustomerID.attr +
                ",'" + col_phone1.name + "' " + col_phone1.attr +
                ",'" + col_phone1A.name + "' " + col_phone1A.attr +
                ",'" + col_phoneType1.name + "' " + col_phoneType1.attr +
                ",'" + col_phone2.name + "' " + col_phone2.attr +
                ",'" + col_phone2A.name + "' " + col_phone2A.attr +
                ",'" + col_phoneType2.name + "' " + col_phoneType2.attr +
                ",'" + col_email.name + "' " + col_email.attr +
                ",'" + col_displayOrder.name + "' " + col_displayOrder.attr +
                ",'" + col_contactName.name + "' " + col_contactName.attr +
                ",'" + col_phone3.name + "' " + col_phone3.attr +
                ",'" + col_phone3A.name + "' " + col_phone3A.attr +
                ",'" + col_firstName.name + "' " + col_firstName.attr +
                ",'" + col_lastName.name + "' " + col_lastName.attr +
                 " )";
    }
    /**
     * The first argument is the zero-based cursor position used by inflateFromCursor, the second
     * the column name used in every SQL string, and the third the SQL type used in the schema.
     */
    public static Endesc col_ContactID = new Endesc( 0, "ContactID", "INTEGER" );
    public static Endesc col_LocationID = new Endesc( 1, "LocationID", "INTEGER" );
    public static Endesc col_CustomerID = new Endesc( 2, "CustomerID", "INTEGER" );
    public static Endesc col_phone1 = new Endesc( 3, "phone1", "TEXT" );
    public static Endesc col_phone1A = new Endesc( 4, "phone1A", "TEXT" );
    public static Endesc col_phoneType1 = new Endesc( 5, "phoneType1", "TEXT" );
    public static Endesc col_phone2 = new Endesc( 6, "phone2", "TEXT" );
    public static Endesc col_phone2A = new Endesc( 7, "phone2A", "TEXT" );
    public static Endesc col_phoneType2 = new Endesc( 8, "phoneType2", "TEXT" );
    public static Endesc col_email = new Endesc( 9, "email", "TEXT" );
    public static Endesc col_displayOrder = new Endesc( 10, "displayOrder", "INTEGER" );
    public static Endesc col_contactName = new Endesc( 11, "contactName", "TEXT" );
    public static Endesc col_phone3 = new Endesc( 12, "phone3", "TEXT" );
    public static Endesc col_phone3A = new Endesc( 13, "phone3A", "TEXT" );
    public static Endesc col_firstName = new Endesc( 14, "firstName", "TEXT" );
    public static Endesc col_lastName = new Endesc( 15, "lastName", "TEXT" );
    /**
     * Index 16 is one past the table's last column, so it only matches queries such as
     * getSelectAllSQL that append the location name after c.*.
     */
    public static Endesc col_LocationName = new Endesc( 16, "locationName", "TEXT" );

    private long ContactID = 0;
    private long LocationID = 0;
    private long CustomerID = 0;
    private String phone1 = "";
    private String phone1A = "";
    private String phoneType1 = "";
    private String phone2 = "";
    private String phone2A = "";
    private String phoneType2 = "";
    private String email = "";
    /**
     * Has no initializer, so it starts at 0 for an empty object, while inflateJSON falls back to 1
     * when DisplayOrder is absent.
     */
    private int displayOrder;
    private String contactName = "";
    private String phone3 = "";
    private String phone3A = "";


    /**
     * Filled from the joined location-name column when a cursor has one, or from JSON; it is not
     * stored in this table.
     */
    public String LocationName = "";

    /**
     * Read from the JSON key TempId, defaulting to 0 when absent.
     */
    public long TempID = 0;

    public int LocationSortOrder = 0;

    public boolean _asSeparator = false;

    public boolean isInEditMode = false;

    /**
     * Unlike the other text fields these start as null, and the bind methods write SQL NULL for
     * them rather than a string.
     */
    private String _firstName;
    private String _lastName;

    /**
     * True for a contact with no positive ID that is not being edited; inflateJSON sets ContactID
     * to -1 when the key is missing, so such a contact counts as new.
     */
    public boolean isTotalyNewForSaving() {
        return getContactID() <=0 && !isInEditMode;
    }
    @Override
    public long GetId() {
        return getContactID();
    }

    @Override
    public String GetDeleteSQL() {
        // Deletes by ContactID, not by the rowid that entityId holds.
        return "DELETE FROM " +DB_TABLE_NAME+ " WHERE "+col_ContactID.name+ "=" + getContactID();
    }

    @Override
    public String GetSelectIdsSQL(String allIDs) {
        // allIDs is placed verbatim inside IN (...), so callers pass a ready comma-separated list
        // such as "3,8,12".
        return "SELECT " +col_ContactID.name+ " FROM " +DB_TABLE_NAME+" WHERE "+col_ContactID.name+" IN ("+allIDs+")";
    }

    private long entityId = 0;

    @Override
    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long nd)
    {
        this.entityId = nd;
    }

    /**
     * Set from the JSON key LastChangeMS, defaulting to 0.
     */
    private long lastChangeMs = 0;

    @Override
    public long getLastChangeMs() {
        return lastChangeMs;
    }

    public void setLastChangeMs(long ms) {
        this.lastChangeMs = ms;
    }

    /**
     * Set from the JSON key LastChangeType, which defaults to "I" when that key is absent.
     */
    private String lastChangeType = "";

    @Override
    public String getLastChangeType() {
        return lastChangeType;
    }

    public void setLastChangeType(String lct) {
        this.lastChangeType = lct;
    }

    @Override
    public String GetPrepareInsertSQL() {
        return getPrepareInsertSQL();
    }

    public static String getPrepareInsertSQL()
    {
        // The sixteen placeholders match bind positions 1 to 16 in bindInsertStatement, which
        // follow the same order as the column list here.
        return "INSERT INTO "+DB_TABLE_NAME+"("+col_ContactID.name+","+col_LocationID.name+","+col_CustomerID.name+","+col_phone1.name+","+col_phone1A.name+","+col_phoneType1.name+","+
                col_phone2.name+","+col_phone2A.name+","+col_phoneType2.name+","+col_email.name+","+col_displayOrder.name+","+col_contactName.name+","+col_phone3.name+","+col_phone3A.name+","+
                col_firstName.name+","+col_lastName.name+") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public void bindInsertStatement(IStatement s) {

        // Any binding failure is only printed, so the statement may be left partly bound and the
        // caller is not told.
        try {
            s.bindLong(1,getContactID());
            s.bindLong(2,getLocationID());
            s.bindLong(3,getCustomerID());
            s.bind(4,getPhone1());
            s.bind(5,getPhone1A());
            s.bind(6,getPhoneType1());
            s.bind(7,getPhone2());
            s.bind(8,getPhone2A());
            s.bind(9,getPhoneType2());
            s.bind(10,getEmail());
            // getContactName may build the name from the first and last names instead of the
            // stored field, depending on the backend mode, so the saved contactName follows that
            // choice.
            s.bind(11, getDisplayOrder());
            s.bind(12,getContactName());
            s.bind(13,getPhone3());
            s.bind(14,getPhone3A());
            // A null first or last name is stored as SQL NULL, whereas the other text fields are
            // bound as they are.
            if (_firstName == null)
                s.bindNull(15);
            else
                s.bind(15,_firstName);
            if (_lastName == null)
                s.bindNull(16);
            else
                s.bind(16,_lastName);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public String GetPrepareUpdateSQL() {
        // ContactID is not in the SET list and is matched by the final placeholder, which is why
        // BindUpdateStatement binds it last at position 16.
        return "UPDATE " +DB_TABLE_NAME+" SET "+" "+col_LocationID.name+"=?,"+col_CustomerID.name+"=?,"+col_phone1.name+"=?,"+col_phone1A.name+"=?,"+col_phoneType1.name+"=?,"+
                col_phone2.name+"=?,"+col_phone2A.name+"=?,"+col_phoneType2.name+"=?,"+col_email.name+"=?,"+col_displayOrder.name+"=?,"+col_contactName.name+"=?,"+col_phone3.name+"=?,"+
                col_phone3A.name+"=?,"+col_firstName.name+"=?,"+col_lastName.name+"=? WHERE "+col_ContactID.name+"=?";
    }

    @Override
    public void BindUpdateStatement(IStatement s, IEntityUD e) {

        try {
            // Values come from the entity passed in, not from this one; a non-CeoContact argument
            // throws ClassCastException, which is caught and printed, and nothing is bound.
            CeoContact locc = (CeoContact) e;
            s.bindLong(1,locc.getLocationID());
            s.bindLong(2,locc.getCustomerID());
            s.bind(3,locc.getPhone1());
            s.bind(4,locc.getPhone1A());
            s.bind(5,locc.getPhoneType1());
            s.bind(6,locc.getPhone2());
            s.bind(7,locc.getPhone2A());
            s.bind(8,locc.getPhoneType2());
            s.bind(9,locc.getEmail());
            s.bind(10,locc.getDisplayOrder());
            s.bind(11,locc.getContactName());
            s.bind(12,locc.getPhone3());
            s.bind(13,locc.getPhone3A());
            if (locc.getFirstName() == null)
                s.bindNull(14);
            else
                s.bind(14,locc.getFirstName());
            if (locc.getLastName() == null)
                s.bindNull(15);
            else
                s.bind(15,locc.getLastName());
            // Binds the WHERE clause's ContactID, so the row keeps its ID while the other fifteen
            // columns are overwritten.
            s.bindLong(16,locc.getContactID());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public CeoContact(ICursor rs) {
        inflateFromCursor(rs);
    }

    @Override
    public void inflateFromCursor(ICursor rs) {
        // The superclass reads its fields first; everything after relies on this table's column
        // positions.
        super.inflateFromCursor(rs);
        // An exception from any read below stops the rest, leaving the later fields at their
        // earlier values, and is only printed.
        try {
            this.setContactID(rs.getLong(col_ContactID.idx));
            this.setLocationID(rs.getLong(col_LocationID.idx));
            this.setCustomerID(rs.getLong(col_CustomerID.idx));
            this.setPhone1(rs.getString(col_phone1.idx));
            this.setPhone1A(rs.getString(col_phone1A.idx));
            this.setPhoneType1(rs.getString(col_phoneType1.idx));

            this.setPhone2(rs.getString(col_phone2.idx));
            this.setPhone2A(rs.getString(col_phone2A.idx));
            this.setPhoneType2(rs.getString(col_phoneType2.idx));

            this.setEmail(rs.getString(col_email.idx));
            this.setDisplayOrder(rs.getInteger(col_displayOrder.idx));
            this.setContactName(rs.getString(col_contactName.idx));
            // Plain table queries have no column at index 16, so the read fails here and
            // LocationName keeps its previous value rather than aborting the other reads.
            try {
                this.LocationName = rs.getString(col_LocationName.idx);
            }
            catch (Exception e)
            {
                // the location name column is only present in joined queries
            }
            this.setPhone3(rs.getString(col_phone3.idx));
            this.setPhone3A(rs.getString(col_phone3A.idx));
            // Names are only assigned when the column is not NULL, so a NULL column leaves the
            // field as it was, which is null for a new object.
            if (!rs.isNull(col_firstName.idx))
                _firstName = rs.getString(col_firstName.idx);
            if (!rs.isNull(col_lastName.idx))
                _lastName = rs.getString(col_lastName.idx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CeoContact(JSONObject obj) {
        super();
        inflateJSON(obj);
    }

    /**
     * The flag is ignored; this just creates a contact with default field values for filling
     * through setters.
     */
    public CeoContact(boolean init) {
        super();
    }

    @Override
    public void inflateJSON(JSONObject obj) {
        // Accepts either spelling of each ID key; a missing ID becomes -1, which
        // isTotalyNewForSaving treats as not yet saved.
        setContactID(JSONHelper.getOptionalLongValue(obj, new String[]{"ContactID", "ContactId"},-1));
        setLocationID(JSONHelper.getOptionalLongValue(obj,new String[] { "LocationID", "LocationId" }, -1));
        setCustomerID(JSONHelper.getOptionalLongValue(obj,new String[] { "CustomerID", "CustomerId" }, -1));
        setPhone1(JSONHelper.getOptionalStringValue(obj,"Phone1"));
        setPhone1A(JSONHelper.getOptionalStringValue(obj,"Phone1A"));
        // The JSON keys put "Type" after the number (Phone1Type), while the field and column are
        // phoneType1.
        setPhoneType1(JSONHelper.getOptionalStringValue(obj,"Phone1Type"));
        setPhone2(JSONHelper.getOptionalStringValue(obj,"Phone2"));
        setPhone2A(JSONHelper.getOptionalStringValue(obj,"Phone2A"));
        setPhoneType2(JSONHelper.getOptionalStringValue(obj,"Phone2Type"));
        setEmail(JSONHelper.getOptionalStringValue(obj,"Email"));
        setDisplayOrder(obj.optInt("DisplayOrder",1));
        setContactName(JSONHelper.getOptionalStringValue(obj,"ContactName"));
        LocationName = JSONHelper.getOptionalStringValue(obj,"LocationName");
        TempID = obj.optLong("TempId");

        setEntityId(obj.optLong("EntityId",0));
        setLastChangeMs(obj.optLong("LastChangeMS",0));
        setLastChangeType(JSONHelper.getOptionalStringValue(obj,"LastChangeType","I"));

        setPhone3(JSONHelper.getOptionalStringValue(obj,"Phone3"));
        setPhone3A(JSONHelper.getOptionalStringValue(obj,"Phone3A"));
        // With org.json, a missing key or JSON null gives the null fallback, so these stay null
        // and are later bound as SQL NULL.
        _firstName = obj.optString("FirstName", null);
        _lastName = obj.optString("LastName", null);
    }

    public static String getClearSQL()
    {
        return "DELETE FROM " +DB_TABLE_NAME;
    }

    public String getDeleteSQL()
    {
        return "DELETE FROM " +DB_TABLE_NAME+" WHERE "+col_ContactID.name+" = "+getContactID();
    }

    /**
     * For example, newValue a'b produces email='a''b', and a null newValue produces email=NULL.
     */
    public static String getEmailUpdateSQL(long contactId, String newValue)
    {
        // escape single quotes so the value stays inside the SQL string literal
        String escaped = newValue == null ? null : newValue.replace("'", "''");
        return "UPDATE "+DB_TABLE_NAME+" SET "+col_email.name+"="+(escaped == null ? "NULL" : "'"+escaped+"'")+" WHERE " +col_ContactID.name+"="+contactId;
    }

    public static String getUpdateCustomerId(long oldId, long newId)
    {
        // Rewrites the CustomerID of every row that has oldId, for example from -5 to 120; the
        // location and contact variants below do the same for their columns.
        return "UPDATE "+DB_TABLE_NAME+" SET "+col_CustomerID.name+"="+newId+" WHERE "+col_CustomerID.name+"="+oldId;
    }

    public static String getUpdateLocationId(long oldId, long newId)
    {
        return "UPDATE "+DB_TABLE_NAME+" SET "+col_LocationID.name+"="+newId+" WHERE "+col_LocationID.name+"="+oldId;
    }

    public static String getUpdateContactId(long oldId, long newId)
    {
        return "UPDATE "+DB_TABLE_NAME+" SET "+col_ContactID.name+"="+newId+" WHERE "+col_ContactID.name+"="+oldId;
    }

    public static String getSelectSQL(long locationId)
    {
        // Orders only by displayOrder, so contacts with the same order come back in no fixed
        // order.
        return "SELECT * FROM " +DB_TABLE_NAME+ " WHERE "+col_LocationID.name+"="+locationId+" ORDER BY "+col_displayOrder.name;
    }

    public static String getSelectSQLById(long id)
    {
        return "SELECT * FROM " +DB_TABLE_NAME+ " WHERE "+col_ContactID.name+"="+id;
    }

    public static String getSelectByEntityId(long nd)
    {
        // Treats the entity ID as SQLite's rowid for this table.
        return "SELECT * FROM " +DB_TABLE_NAME+ " WHERE rowid="+nd;
    }

    public static String getSelectByLocationEntityId(long nd)
    {
        // Selects contacts whose location row has the given rowid, adds the contact rowid after
        // the table's columns, and sorts by display order, then by name without regard to case.
        return "SELECT " +DB_TABLE_NAME+".*, "+DB_TABLE_NAME+".rowid FROM " +DB_TABLE_NAME+ ""+
                " INNER JOIN "+CeoLocation.DB_TABLE_NAME+" ON "+DB_TABLE_NAME+"." +col_LocationID.name+"="+CeoLocation.DB_TABLE_NAME+"."+CeoLocation.col_LocationID.name+
                " WHERE "+CeoLocation.DB_TABLE_NAME+".rowid="+nd+
                " ORDER BY "+DB_TABLE_NAME+"."+col_displayOrder.name+", "+DB_TABLE_NAME+"."+col_contactName.name+" COLLATE NOCASE";
    }

    public static String getSelectSQLByCustomerId(long customerId)
    {
        return "SELECT * FROM " +DB_TABLE_NAME+ " WHERE "+col_CustomerID.name+"="+customerId+" ORDER BY "+col_displayOrder.name+","+col_contactName.name+" COLLATE NOCASE";
    }

    public static String getSelectAllSQL(long customerId, long skipLocation)
    {
        // The CASE puts contacts at skipLocation first; for example, with skipLocation 7 rows at
        // location 7 score 1 and sort ahead of the rest under DESC, then come location name and
        // display order. The location name lands at cursor index 16 after c.*, which fills
        // LocationName.
        return "SELECT c.*, l."+CeoLocation.col_locationName.name+" FROM "+DB_TABLE_NAME+" as c LEFT JOIN "+CeoLocation.DB_TABLE_NAME+" as l on l."+CeoLocation.col_LocationID.name+"=c."+col_LocationID.name+" WHERE c."+col_CustomerID.name+"="+customerId+" ORDER BY case when c."+col_LocationID.name+"="+skipLocation
                +" then 1 else 0 end DESC,  l."+CeoLocation.col_locationName.name+", " +
                " c."+col_displayOrder.name;
    }

    public static String getSelectAllByCustomerIdsSQL(String customerIds)
    {
        // customerIds is inserted verbatim as a comma-separated list, and there is no
        // skip-location ordering, only location name and then display order.
        return "SELECT c.*, l."+CeoLocation.col_locationName.name+" FROM "+DB_TABLE_NAME+" as c LEFT JOIN "+CeoLocation.DB_TABLE_NAME+" as l on l."+CeoLocation.col_LocationID.name+"=c."+col_LocationID.name+" WHERE c."+col_CustomerID.name+" IN ("+customerIds+") ORDER BY  l."+CeoLocation.col_locationName.name+", " +
                " c."+col_displayOrder.name;
    }

    public long getCustomerID() {
        return CustomerID;
    }

    public void setCustomerID(long customerID) {
        CustomerID = customerID;
    }

    public long getContactID() {
        return ContactID;
    }

    public void setContactID(long contactID) {
        ContactID = contactID;
    }

    public long getLocationID() {
        return LocationID;
    }

    public void setLocationID(long locationID) {
        this.LocationID = locationID;
    }

    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String phone) {
        this.phone1 = phone;
    }

    public String getPhoneType1() {
        return phoneType1;
    }

    public void setPhoneType1(String phoneType) {
        this.phoneType1 = phoneType;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone) {
        this.phone2 = phone;
    }

    public String getPhoneType2() {
        return phoneType2;
    }

    public void setPhoneType2(String phoneType) {
        this.phoneType2 = phoneType;
    }

    public String getPhone3() { return phone3; }

    public void setPhone3(String ph) { this.phone3 = ph; }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public String getContactName() {
        // When IsBackendServiceCEO is true the stored contactName is returned as it is; otherwise
        // the name is built from the first and last names.
        if (GlobalController.GCPublic().IsBackendServiceCEO())
            return contactName;
        // For example, first name Ann with last name Lee gives "Ann Lee", a null first name with
        // Lee gives "Lee", and Ann with an empty last name gives "Ann".
        String ret = getFirstName() == null ? "" : getFirstName();
        if (StringHelper.isNotEmpty(getLastName()))
            ret = ret.isEmpty() ? getLastName() : ret + " " + getLastName();
        return ret;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getPhone1A() {
        return phone1A;
    }

    public void setPhone1A(String phone) { this.phone1A = phone; }

    public String getPhone2A() {
        return phone2A;
    }

    public void setPhone2A(String phone) { this.phone2A = phone; }

    public String getPhone3A() {
        return phone3A;
    }

    public void setPhone3A(String phone) { this.phone3A = phone; }

    /**
     * Puts the prefix and a space before the number when the prefix is not blank, for example
     * prefix +44 and number 5551234 give "+44 5551234"; a prefix of only spaces is kept as it is,
     * without an added space.
     */
    public String getFullPhone1() {
        String phone = this.getPhone1A();
        if (!StringHelper.isEmptyOrWhiteSpace(phone))
            phone = phone + " ";
        return phone + this.getPhone1();
    }

    public String getFullPhone2() {
        String phone = this.getPhone2A();
        if (!StringHelper.isEmptyOrWhiteSpace(phone))
            phone = phone + " ";
        return phone + this.getPhone2();
    }

    public String getFullPhone3() {
        String phone = this.getPhone3A();
        if (!StringHelper.isEmptyOrWhiteSpace(phone))
            phone = phone + " ";
        return phone + this.getPhone3();
    }

    public void setFirstName(String value) {
        _firstName = value;
    }

    public String getFirstName() {
        return _firstName;
    }

    public void setLastName(String value) {
        _lastName = value;
    }

    public String getLastName() {
        return _lastName;
    }
}
