/*
 * Maps one customer service location between the CeoLocation SQLite table, server JSON and the
 * IEntityUD entity contract. inflateFromCursor reads rows at the fixed positions of the Endesc
 * constants, and inflateJSON reads JSON under several accepted key spellings; both write the same
 * private fields through the setters. Saving goes through prepared statements: getPrepareInsertSQL
 * with bindInsertStatement, and GetPrepareUpdateSQL with BindUpdateStatement, whose placeholder
 * orders must match their column lists one for one. The other static builders produce the selects,
 * deletes and id rewrites the rest of the app runs, and two formatters turn the address fields
 * into display text.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntityUD;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.sb.helpers.JSONHelper;
import com.bradetia.sb.helpers.StringHelper;

import java.util.Vector;

import org.json.JSONObject;

/**
 * A service location of a customer (the place where jobs are done), kept in the CeoLocation table.
 * It is read from a cursor, from a JSON object of the web replies (paged RetrieveLocationsPaged,
 * customer "Locations") and written through prepared statements whose positions come from the
 * Endesc constants.
 */
public class CeoLocation extends IEntityUD {
    /**
     * The table name that every builder below puts into its SQL; the join in
     * getSelectByCustomerEntityId also uses it to qualify columns, so the two tables' columns can
     * be told apart.
     */
    public static String DB_TABLE_NAME = "CeoLocation";
    /**
     * Builds the CREATE statement on each call from the Endesc name and attr pairs. IF NOT EXISTS
     * makes it do nothing on an existing table, so the CREATE alone never adds a column appended
     * here to a table that was created earlier.
     */
    public static String DB_TABLE_SCHEMA(){
        // Columns must be declared in the same order as the Endesc indexes, because cursors read
        // "SELECT *" rows by position.
        return "CREATE TABLE IF NOT EXISTS '" +DB_TABLE_NAME +"' (" +
                "  '" + col_LocationID.name + "' " + col_LocationID.attr +
                ",'" + col_CustomerID.name + "' " + col_CustomerID.attr +
                ",'" + col_locationName.name + "' " + col_locationName.attr +
                ",'" + col_address1.name + "' " + col_address1.attr +
                ",'" + col_address2.name + "' " + col_address2.attr +
                ",'" + col_address3.name + "' " + col_address3.attr +
                ",'" + col_city.name + "' " + col_city.attr +
                ",'" + col_stateOrProvince.name + "' " + col_stateOrProvince.attr +
                ",'" + col_postalCode.name + "' " + col_postalCode.attr +
                ",'" + col_mapCode.name + "' " + col_mapCode.attr +
                ",'" + col_access.name + "' " + col_access.attr +
                ",'" + col_latitude.name + "' " + col_latitude.attr +
                ",'" + col_longitude.name + "' " + col_longitude.attr +
                ",'" + col_zoneId.name + "' " + col_zoneId.attr +
                ",'" + col_zoneActive.name + "' " + col_zoneActive.attr +
                ",'" + col_zonePricingID.name + "' " + col_zonePricingID.attr +
                ",'" + col_taxCodeId1.name + "' " + col_taxCodeId1.attr +
                ",'" + col_taxCodeId2.name + "' " + col_taxCodeId2.attr +
                ",'" + col_taxCodeId3.name + "' " + col_taxCodeId3.attr +
                ",'" + col_taxRate1.name + "' " + col_taxRate1.attr +
                ",'" + col_taxRate2.name + "' " + col_taxRate2.attr +
                ",'" + col_taxRate3.name + "' " + col_taxRate3.attr +
                ",'" + col_priceLevelID.name + "' " + col_priceLevelID.attr +
                ",'" + col_priceGroupId.name + "' " + col_priceGroupId.attr +
                ",'" + col_companyBranchId.name + "' " + col_companyBranchId.attr +
                ",'" + col_primary.name + "' " + col_primary.attr +
                 " )";
    }
    /**
     * The idx values are 0-based cursor positions. Insert parameters are the same fields shifted
     * by one: LocationID idx 0 binds to ?1. Selects that need the rowid append it after all
     * columns, so these positions stay valid.
     */
    public static Endesc col_LocationID = new Endesc( 0, "LocationID", "INTEGER" );
    /**
     * Each Endesc pairs the cursor position (idx) with the column name and the type text that
     * DB_TABLE_SCHEMA writes after the name; ids are INTEGER, and the address and coordinate
     * fields are TEXT.
     */
    public static Endesc col_CustomerID = new Endesc( 1, "CustomerID", "INTEGER" );
    public static Endesc col_locationName = new Endesc( 2, "locationName", "TEXT" );
    public static Endesc col_address1 = new Endesc( 3, "address1", "TEXT" );
    public static Endesc col_address2 = new Endesc( 4, "address2", "TEXT" );
    public static Endesc col_address3 = new Endesc( 5, "address3", "TEXT" );
    public static Endesc col_city = new Endesc( 6, "city", "TEXT" );
    public static Endesc col_stateOrProvince = new Endesc( 7, "stateOrProvince", "TEXT" );
    public static Endesc col_postalCode = new Endesc( 8, "postalCode", "TEXT" );
    public static Endesc col_mapCode = new Endesc( 9, "mapCode", "TEXT" );
    public static Endesc col_access = new Endesc( 10, "access", "TEXT" );
    /**
     * Latitude and longitude are TEXT columns and String fields, so the stored form is exactly the
     * text received; getUpdateCoordinatesSql writes them as quoted literals.
     */
    public static Endesc col_latitude = new Endesc( 11, "latitude", "TEXT" );
    public static Endesc col_longitude = new Endesc( 12, "longitude", "TEXT" );
    /**
     * The zone, tax code, price and branch ids default to 0 when JSON lacks them, unlike the
     * location and customer ids.
     */
    public static Endesc col_zoneId = new Endesc( 13, "zoneId", "INTEGER" );
    public static Endesc col_zoneActive = new Endesc( 14, "zoneActive", "INTEGER" );
    public static Endesc col_zonePricingID = new Endesc( 15, "zonePricingID", "INTEGER" );
    public static Endesc col_taxCodeId1 = new Endesc( 16, "taxCodeId1", "INTEGER" );
    public static Endesc col_taxCodeId2 = new Endesc( 17, "taxCodeId2", "INTEGER" );
    public static Endesc col_taxCodeId3 = new Endesc( 18, "taxCodeId3", "INTEGER" );
    /**
     * The three rates are FLOAT columns. They are bound from Double fields with the generic bind
     * and read back with getDoubleClass.
     */
    public static Endesc col_taxRate1 = new Endesc( 19, "taxRate1", "FLOAT" );
    public static Endesc col_taxRate2 = new Endesc( 20, "taxRate2", "FLOAT" );
    public static Endesc col_taxRate3 = new Endesc( 21, "taxRate3", "FLOAT" );
    public static Endesc col_priceLevelID = new Endesc( 22, "priceLevelID", "INTEGER" );
    public static Endesc col_priceGroupId = new Endesc( 23, "priceGroupId", "INTEGER" );
    public static Endesc col_companyBranchId = new Endesc( 24, "companyBranchId", "INTEGER" );
    /**
     * The Java field is named primary but the column is named isPrimary. Every SQL builder reads
     * the column name from col_primary.name, so it is set only here.
     */
    public static Endesc col_primary = new Endesc( 25, "isPrimary", "INTEGER" );

    /**
     * A location made with the boolean constructor keeps the defaults below. inflateJSON sets
     * every one of them, and inflateFromCursor does too unless a read fails part way.
     */
    private long LocationID = 0;
    private long CustomerID = 0;
    private String locationName = "";
    private String address1 = "";
    private String address2 = "";
    private String address3 = "";
    private String city = "";
    private String stateOrProvince = "";
    private String postalCode = "";
    private String mapCode = "";
    private String access = "";
    private String latitude = "";
    private String longitude = "";
    private long zoneId = 0;
    private boolean zoneActive = false;
    private long zonePricingID = 0;
    private long taxCodeId1 = 0;
    private long taxCodeId2 = 0;
    private long taxCodeId3 = 0;
    /**
     * The rates are boxed, so the setters accept null as well as a number.
     */
    private Double taxRate1 = 0D;
    private Double taxRate2 = 0D;
    private Double taxRate3 = 0D;
    private long priceLevelID = 0;
    private long priceGroupId = 0;
    private long companyBranchId = 0;
    private boolean primary = false;

    /**
     * Contacts of this location, and of the location plus the other locations of the same customer
     * (filled when locations are read through DBService.getEnitiesDB).
     */
    public Vector<CeoContact> Contacts = new Vector<CeoContact>();
    public Vector<CeoContact> AllContacts = new Vector<CeoContact>();

    /**
     * Callers set this while an existing location is being edited; isTotalyNewForSaving then
     * reports false even when LocationID is not positive.
     */
    public boolean isInEditMode = false;

    /**
     * A location counts as new only if it has no positive LocationID and is not being edited.
     * JSON without a LocationID yields -1, so it counts as new.
     */
    public boolean isTotalyNewForSaving() {
        return getLocationID() <= 0 && !isInEditMode;
    }

    @Override
    public long GetId() {
        // The entity contract identifies a location by its LocationID, not by the rowid held in
        // entityId.
        return getLocationID();
    }

    @Override
    public String GetDeleteSQL() {
        // The id is concatenated as a number, so no statement binding is needed. With the -1 that
        // JSON without an id yields, it deletes only rows stored with -1.
        return "DELETE FROM " +DB_TABLE_NAME+ " WHERE "+col_LocationID.name+ "=" + getLocationID();
    }

    @Override
    public String GetSelectIdsSQL(String allIDs) {
        // allIDs is inserted verbatim into IN (...) and must be a comma-separated list of ids.
        return "SELECT " +col_LocationID.name+ " FROM " +DB_TABLE_NAME+" WHERE "+col_LocationID.name+" IN ("+allIDs+")";
    }

    /**
     * JSON fills this from its EntityId key, and getSelectByEntityId queries with it as the SQLite
     * rowid. No table column holds it.
     */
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
     * Milliseconds of the last change, filled only from the LastChangeMS key of JSON. Like
     * entityId it has no column, so a location read from the table keeps 0.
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
     * Stays empty for locations read from the table, since no column holds it; only inflateJSON
     * sets it.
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
        // Routes the entity contract's call to the static builder, so code with an instance and
        // code without one get the same INSERT text.
        return getPrepareInsertSQL();
    }

    /**
     * The column list and the placeholders follow bindInsertStatement's order; adding a column
     * means changing the schema, this list, the binders and the Endesc indexes together.
     */
    public static String getPrepareInsertSQL()
    {
        return "INSERT INTO "+DB_TABLE_NAME+"("+
                col_LocationID.name+","+col_CustomerID.name+","+col_locationName.name+","+col_address1.name+","+col_address2.name+","+
                col_address3.name+","+col_city.name+","+col_stateOrProvince.name+","+col_postalCode.name+","+col_mapCode.name+","+
                col_access.name+","+col_latitude.name+","+col_longitude.name+","+col_zoneId.name+","+col_zoneActive.name+","+
                col_zonePricingID.name+","+col_taxCodeId1.name+","+col_taxCodeId2.name+","+col_taxCodeId3.name+","+col_taxRate1.name+","+
                col_taxRate2.name+","+col_taxRate3.name+","+col_priceLevelID.name+","+col_priceGroupId.name+","+col_companyBranchId.name+","+
                col_primary.name+
                ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    /**
     * Binds each field at its Endesc idx plus one, in the column order of getPrepareInsertSQL.
     * Here LocationID is an ordinary column at ?1, not the WHERE key it is in the update.
     */
    @Override
    public void bindInsertStatement(IStatement s) {

        // The first failing bind ends binding. The exception is printed and not rethrown.
        try {
            s.bindLong(1,getLocationID());
            s.bindLong(2,getCustomerID());
            s.bind(3,getLocationName());
            s.bind(4,getAddress1());
            s.bind(5,getAddress2());
            s.bind(6,getAddress3());
            s.bind(7,getCity());
            s.bind(8,getStateOrProvince());
            s.bind(9,getPostalCode());
            s.bind(10,getMapCode());
            s.bind(11,getAccess());
            s.bind(12,getLatitude());
            s.bind(13,getLongitude());
            s.bindLong(14,getZoneId());
            // Booleans go in through bindBoolean and come back through getBoolean2 in
            // inflateFromCursor.
            s.bindBoolean(15,isZoneActive());
            s.bindLong(16,getZonePricingID());
            s.bindLong(17,getTaxCodeId1());
            s.bindLong(18,getTaxCodeId2());
            s.bindLong(19,getTaxCodeId3());
            // The boxed rates use the generic bind overload, the same call the update makes at
            // positions 19 to 21.
            s.bind(20,getTaxRate1());
            s.bind(21,getTaxRate2());
            s.bind(22,getTaxRate3());
            s.bindLong(23,getPriceLevelID());
            s.bindLong(24,getPriceGroupId());
            s.bindLong(25,getCompanyBranchId());
            s.bindBoolean(26,isPrimary());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public String GetPrepareUpdateSQL() {
        // LocationID is the WHERE key, so it is bound last and the other fields move down one
        // position compared with the insert.
        return "UPDATE " +DB_TABLE_NAME+" SET "+
                col_CustomerID.name+"=?"+","+col_locationName.name+"=?"+","+col_address1.name+"=?"+","+col_address2.name+"=?"+","+
                col_address3.name+"=?"+","+col_city.name+"=?"+","+col_stateOrProvince.name+"=?"+","+col_postalCode.name+"=?"+","+
                col_mapCode.name+"=?"+","+col_access.name+"=?"+","+col_latitude.name+"=?"+","+col_longitude.name+"=?"+","+
                col_zoneId.name+"=?"+","+col_zoneActive.name+"=?"+","+col_zonePricingID.name+"=?"+","+col_taxCodeId1.name+"=?"+","+
                col_taxCodeId2.name+"=?"+","+col_taxCodeId3.name+"=?"+","+col_taxRate1.name+"=?"+","+col_taxRate2.name+"=?"+","+
                col_taxRate3.name+"=?"+","+col_priceLevelID.name+"=?"+","+col_priceGroupId.name+"=?"+","+col_companyBranchId.name+"=?"+","+
                col_primary.name+"=?"+
                " WHERE "+col_LocationID.name+"=?";
    }

    /**
     * e must be a CeoLocation: for any other entity the cast throws, the catch prints the
     * exception and nothing is bound. All values come from e, not from this object, so the
     * receiver only supplies the method.
     */
    @Override
    public void BindUpdateStatement(IStatement s, IEntityUD e) {

        try {
            CeoLocation locc = (CeoLocation) e;
            s.bindLong(1,locc.getCustomerID());
            s.bind(2,locc.getLocationName());
            s.bind(3,locc.getAddress1());
            s.bind(4,locc.getAddress2());
            s.bind(5,locc.getAddress3());
            s.bind(6,locc.getCity());
            s.bind(7,locc.getStateOrProvince());
            s.bind(8,locc.getPostalCode());
            s.bind(9,locc.getMapCode());
            s.bind(10,locc.getAccess());
            s.bind(11,locc.getLatitude());
            s.bind(12,locc.getLongitude());
            s.bindLong(13,locc.getZoneId());
            s.bindBoolean(14,locc.isZoneActive());
            s.bindLong(15,locc.getZonePricingID());
            s.bindLong(16,locc.getTaxCodeId1());
            s.bindLong(17,locc.getTaxCodeId2());
            s.bindLong(18,locc.getTaxCodeId3());
            s.bind(19,locc.getTaxRate1());
            s.bind(20,locc.getTaxRate2());
            s.bind(21,locc.getTaxRate3());
            s.bindLong(22,locc.getPriceLevelID());
            s.bindLong(23,locc.getPriceGroupId());
            s.bindLong(24,locc.getCompanyBranchId());
            s.bindBoolean(25,locc.isPrimary());
            // Position 26 is the WHERE key, so the row is found by e's current LocationID;
            // changing the id itself needs getUpdateLocationId.
            s.bindLong(26,locc.getLocationID());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Reads whichever row the cursor currently points at.
     */
    public CeoLocation(ICursor rs) {
        inflateFromCursor(rs);
    }

    @Override
    public void inflateFromCursor(ICursor rs) {
        // The base class reads the rowid when the select has it, then this class's columns.
        super.inflateFromCursor(rs);
        try {
            // The first failing read ends the block, and the fields after it keep their previous
            // values.
            this.setLocationID(rs.getLong(col_LocationID.idx));
            this.setCustomerID(rs.getLong(col_CustomerID.idx));
            this.setLocationName(rs.getString(col_locationName.idx));
            this.setAddress1(rs.getString(col_address1.idx));
            this.setAddress2(rs.getString(col_address2.idx));
            this.setAddress3(rs.getString(col_address3.idx));
            this.setCity(rs.getString(col_city.idx));
            this.setStateOrProvince(rs.getString(col_stateOrProvince.idx));
            this.setPostalCode(rs.getString(col_postalCode.idx));
            this.setMapCode(rs.getString(col_mapCode.idx));
            this.setAccess(rs.getString(col_access.idx));
            this.setLatitude(rs.getString(col_latitude.idx));
            this.setLongitude(rs.getString(col_longitude.idx));
            this.setZoneId(rs.getLong(col_zoneId.idx));
            // zoneActive and isPrimary are INTEGER columns that getBoolean2 turns back into
            // booleans.
            this.setZoneActive(rs.getBoolean2(col_zoneActive.idx));
            this.setZonePricingID(rs.getLong(col_zonePricingID.idx));
            this.setTaxCodeId1(rs.getLong(col_taxCodeId1.idx));
            this.setTaxCodeId2(rs.getLong(col_taxCodeId2.idx));
            this.setTaxCodeId3(rs.getLong(col_taxCodeId3.idx));
            // The rates come back as Double objects into the boxed fields.
            this.setTaxRate1(rs.getDoubleClass(col_taxRate1.idx));
            this.setTaxRate2(rs.getDoubleClass(col_taxRate2.idx));
            this.setTaxRate3(rs.getDoubleClass(col_taxRate3.idx));
            this.setPriceLevelID(rs.getLong(col_priceLevelID.idx));
            this.setPriceGroupId(rs.getLong(col_priceGroupId.idx));
            this.setCompanyBranchId(rs.getLong(col_companyBranchId.idx));
            this.setPrimary(rs.getBoolean2(col_primary.idx));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * inflateJSON sets every field, so a value missing from the JSON gets the default written in
     * inflateJSON, not the field initializer.
     */
    public CeoLocation(JSONObject obj) {
        super();
        inflateJSON(obj);
    }

    /**
     * The flag is not read. The location keeps all field defaults.
     */
    public CeoLocation(boolean init) {
        super();
    }

    @Override
    public void inflateJSON(JSONObject obj) {
        // Both "ID" and "Id" spellings are accepted. Absent ids become -1, not 0.
        setLocationID(JSONHelper.getOptionalLongValue(obj, new String[]{"LocationID", "LocationId"}, -1));
        // A missing customer id also becomes -1; the other ids below fall back to 0.
        setCustomerID(JSONHelper.getOptionalLongValue(obj, new String[]{"CustomerID", "CustomerId"}, -1));
        // LocationName and the address keys have one spelling each, so they use the single-key
        // form.
        setLocationName(JSONHelper.getOptionalStringValue(obj, "LocationName"));
        setAddress1(JSONHelper.getOptionalStringValue(obj, "Address1"));
        setAddress2(JSONHelper.getOptionalStringValue(obj, "Address2"));
        setAddress3(JSONHelper.getOptionalStringValue(obj, "Address3"));
        setCity(JSONHelper.getOptionalStringValue(obj, "City"));
        // State is accepted as well as StateOrProvince, and the value is "" when neither key is
        // present.
        setStateOrProvince(JSONHelper.getOptionalStringValue(obj, new String[]{"StateOrProvince", "State"}, ""));
        setPostalCode(JSONHelper.getOptionalStringValue(obj, "PostalCode"));
        setMapCode(JSONHelper.getOptionalStringValue(obj, "MapCode"));
        // The access text may arrive as Access or as KeyCode.
        setAccess(JSONHelper.getOptionalStringValue(obj, new String[]{"Access", "KeyCode"}, ""));
        setLatitude(JSONHelper.getOptionalStringValue(obj, "Latitude"));
        setLongitude(JSONHelper.getOptionalStringValue(obj, "Longitude"));
        // ZoneId and ZoneID both fill the zone, which defaults to 0.
        setZoneId(JSONHelper.getOptionalLongValue(obj, new String[]{"ZoneId", "ZoneID"}, 0));
        setZoneActive(JSONHelper.getOptionalBooleanValue(obj, new String[]{"ZoneActive"}, false));
        setZonePricingID(JSONHelper.getOptionalLongValue(obj, new String[]{"ZonePricingID", "ZonePricingId"}, 0));
        setTaxCodeId1(JSONHelper.getOptionalLongValue(obj, new String[]{"TaxCodeId1", "TaxCodeID1"}, 0));
        setTaxCodeId2(JSONHelper.getOptionalLongValue(obj, new String[]{"TaxCodeId2", "TaxCodeID2"}, 0));
        setTaxCodeId3(JSONHelper.getOptionalLongValue(obj, new String[]{"TaxCodeId3", "TaxCodeID3"}, 0));
        // Rates are read as text and go through Double.valueOf, so numbers and numeric strings
        // both work; a missing rate is 0.
        setTaxRate1(Double.valueOf(JSONHelper.getOptionalStringValue(obj, "TaxRate1", "0.0")));
        setTaxRate2(Double.valueOf(JSONHelper.getOptionalStringValue(obj, "TaxRate2", "0.0")));
        setTaxRate3(Double.valueOf(JSONHelper.getOptionalStringValue(obj, "TaxRate3", "0.0")));
        setPriceLevelID(JSONHelper.getOptionalLongValue(obj, new String[]{"PriceLevelID", "PriceLevelId"}, 0));
        // The price group is read from PricingGroupId or PriceGroupId.
        setPriceGroupId(JSONHelper.getOptionalLongValue(obj, new String[]{"PricingGroupId", "PriceGroupId"}, 0));
        // BranchId and CompanyBranchId both fill the branch.
        setCompanyBranchId(JSONHelper.getOptionalLongValue(obj, new String[]{"BranchId", "CompanyBranchId"}, 0));
        // The primary flag is read from IsPrimary or Primary and is false by default.
        setPrimary(JSONHelper.getOptionalBooleanValue(obj, new String[]{"IsPrimary", "Primary"}, false));

        // EntityId and LastChangeMS use optLong directly, which gives 0 when the key is missing or
        // its value cannot be read as a number.
        setEntityId(obj.optLong("EntityId", 0));
        setLastChangeMs(obj.optLong("LastChangeMS", 0));
        // An absent LastChangeType defaults to "I".
        setLastChangeType(JSONHelper.getOptionalStringValue(obj, "LastChangeType", "I"));
    }

    /**
     * There is no WHERE clause, so every location row is deleted.
     */
    public static String getClearSQL()
    {
        return "DELETE FROM " +DB_TABLE_NAME;
    }

    /**
     * Gives the same statement as GetDeleteSQL apart from the spaces around the equals sign.
     */
    public String getDeleteSQL()
    {
        // Rows are matched by LocationID, not by the entity id.
        return "DELETE FROM " +DB_TABLE_NAME+" WHERE "+col_LocationID.name+" = "+getLocationID();
    }

    /**
     * The first ? takes the new customer id and the second the id being replaced, so all locations
     * of that customer move in one statement.
     */
    public static String getUpdateCustomerId()
    {
        return "UPDATE "+DB_TABLE_NAME+" SET "+col_CustomerID.name+"=? WHERE "+col_CustomerID.name+"=?";
    }

    /**
     * Same pattern for LocationID: the new id goes at ?1 and the old id at ?2.
     */
    public static String getUpdateLocationId()
    {
        return "UPDATE "+DB_TABLE_NAME+" SET "+col_LocationID.name+"=? WHERE "+col_LocationID.name+"=?";
    }

    /**
     * The coordinates arrive as text; single quotes are doubled so they stay inside the literals.
     */
    public static String getUpdateCoordinatesSql(long locationId, String latitude, String longitude)
    {
        // Null coordinates are written as empty text, not NULL, and the location id is
        // concatenated as a number.
        String lat = latitude == null ? "" : latitude.replace("'", "''");
        String lng = longitude == null ? "" : longitude.replace("'", "''");
        // Example: latitude 45.5 and longitude -73.6 give latitude='45.5', longitude='-73.6',
        // followed by the WHERE on the id.
        return "UPDATE "+DB_TABLE_NAME+" SET "+col_latitude.name+"='"+lat+"', "+col_longitude.name+"='"+lng+"' WHERE "+col_LocationID.name+"="+locationId;
    }

    /**
     * The rowid is selected after all table columns, so the Endesc positions still hold and the
     * entity gets its DB entity id.
     */
    public static String getSelectById(long locationId)
    {
        return "SELECT *, rowid FROM " +DB_TABLE_NAME+ " WHERE "+col_LocationID.name+"="+locationId;
    }

    /**
     * Unboxes the argument, so a null Long throws NullPointerException.
     */
    public static String getSelectById(Long locationId)
    {
        return getSelectById(locationId.longValue());
    }

    public static String getSelectByEntityId(long nd)
    {
        // This query treats the entity id as the SQLite rowid.
        return "SELECT *, rowid FROM " +DB_TABLE_NAME+ " WHERE rowid="+nd;
    }

    /**
     * This Long overload also unboxes, and throws the same NullPointerException on null.
     */
    public static String getSelectByEntityId(Long nd)
    {
        return getSelectByEntityId(nd.longValue());
    }

    /**
     * Locations of the customer whose CeoCustomer rowid is given, primary location first, then by
     * name.
     */
    public static String getSelectByCustomerEntityId(Long customerEntityId)
    {
        // The select list is CeoLocation.* followed by its own rowid. This keeps the Endesc
        // positions and leaves out the CeoCustomer columns. The caller passes the customer's
        // rowid, not its CustomerID.
        return "SELECT " +DB_TABLE_NAME+".*, "+DB_TABLE_NAME+".rowid FROM " +DB_TABLE_NAME+
                " INNER JOIN "+CeoCustomer.DB_TABLE_NAME+" ON "+DB_TABLE_NAME+"."+col_CustomerID.name+"="+CeoCustomer.DB_TABLE_NAME+"."+CeoCustomer.col_CustomerID.name+
                " WHERE "+CeoCustomer.DB_TABLE_NAME+".rowid="+customerEntityId+
                " ORDER BY "+DB_TABLE_NAME+"."+col_primary.name+" DESC, "+DB_TABLE_NAME+"."+col_locationName.name+" COLLATE NOCASE";
    }

    public static String getSelectSQLByCustomerId(long customerId)
    {
        // isPrimary DESC puts rows stored with 1 ahead of rows with 0; rows that tie are ordered
        // by name regardless of letter case.
        return "SELECT *, rowid FROM " +DB_TABLE_NAME+ " WHERE "+col_CustomerID.name+"="+customerId+" ORDER BY "+col_primary.name+" DESC, "+col_locationName.name+" COLLATE NOCASE";
    }

    /**
     * All locations of one customer (the job's customer locations).
     */
    public static String getSelectSQL(long customerId)
    {
        return getSelectSQLByCustomerId(customerId);
    }

    /**
     * An empty array adds no WHERE clause, so every row is selected.
     */
    public static String getSelectByIds(long[] locationIds)
    {
        // Example: {5, 9} gives SELECT *, rowid FROM CeoLocation WHERE LocationID IN(5,9). A null
        // array throws on length.
        String strSQL = "SELECT *, rowid FROM " + DB_TABLE_NAME;
        if (locationIds.length > 0) {
            strSQL += (" WHERE " + col_LocationID.name + " IN(");
            strSQL += locationIds[0];
            for (int i = 1; i < locationIds.length; i++) {
                strSQL += "," + locationIds[i];
            }
            strSQL += ")";
        }
        return strSQL;
    }

    /**
     * Takes the comma-separated CUSTOMER ids collected by DBService.getEnitiesDB and selects the
     * locations of those customers. The list is inserted verbatim into IN (...).
     */
    public static String getSelectByIdsSQL(String customerIds)
    {
        return "SELECT *, rowid FROM " + DB_TABLE_NAME + " WHERE " + col_CustomerID.name + " IN (" + customerIds + ") ORDER BY " + col_locationName.name + " COLLATE NOCASE";
    }

    /**
     * Address lines, city, state and postal code that are not blank, joined with ", ", e.g.
     * "12 Main St, Springfield, IL, 62701".
     */
    public String getFullAddressOneLine() {
        // Each kept part is trimmed and ", " goes only between kept parts, so the result never
        // starts or ends with a separator; when all six fields are blank the result is "".
        String[] parts = new String[]{getAddress1(), getAddress2(), getAddress3(), getCity(), getStateOrProvince(), getPostalCode()};
        String ret = "";
        for (String part : parts) {
            if (StringHelper.isEmptyOrWhiteSpace(part))
                continue;
            if (ret.length() > 0)
                ret += ", ";
            ret += part.trim();
        }
        return ret;
    }

    /**
     * location must not be null. The first line is the location name; the one-line address goes on
     * a second line. Either line is left out when it is blank.
     */
    public static String formatDisplayText(CeoLocation location, GlobalController GC) {
        String strDisplayText = "";
        if (!StringHelper.isEmptyOrWhiteSpace(location.getLocationName())) {
            strDisplayText += location.getLocationName().trim();
        }
        // The address comes from getFullAddressOneLine, so its parts are already trimmed and
        // joined.
        String address = location.getFullAddressOneLine();
        if (!StringHelper.isEmptyOrWhiteSpace(address)) {
            // The newline goes in only after a name line, so an address alone starts the text;
            // with both blank the result is "".
            strDisplayText += StringHelper.isEmptyOrWhiteSpace(strDisplayText) ? "" : "\n";
            strDisplayText += address;
        }
        return strDisplayText;
    }

    /**
     * The accessors below store and return values as given, with no checks or copies.
     */
    public long getLocationID() {
        return LocationID;
    }

    public void setLocationID(long value) {
        this.LocationID = value;
    }

    public long getCustomerID() {
        return CustomerID;
    }

    public void setCustomerID(long value) {
        this.CustomerID = value;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String value) {
        this.locationName = value;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String value) {
        this.address1 = value;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String value) {
        this.address2 = value;
    }

    public String getAddress3() {
        return address3;
    }

    public void setAddress3(String value) {
        this.address3 = value;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String value) {
        this.city = value;
    }

    public String getStateOrProvince() {
        return stateOrProvince;
    }

    public void setStateOrProvince(String value) {
        this.stateOrProvince = value;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String value) {
        this.postalCode = value;
    }

    public String getMapCode() {
        return mapCode;
    }

    public void setMapCode(String value) {
        this.mapCode = value;
    }

    public String getAccess() {
        return access;
    }

    public void setAccess(String value) {
        this.access = value;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String value) {
        this.latitude = value;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String value) {
        this.longitude = value;
    }

    public long getZoneId() {
        return zoneId;
    }

    public void setZoneId(long value) {
        this.zoneId = value;
    }

    public boolean isZoneActive() {
        return zoneActive;
    }

    public void setZoneActive(boolean value) {
        this.zoneActive = value;
    }

    public long getZonePricingID() {
        return zonePricingID;
    }

    public void setZonePricingID(long value) {
        this.zonePricingID = value;
    }

    public long getTaxCodeId1() {
        return taxCodeId1;
    }

    public void setTaxCodeId1(long value) {
        this.taxCodeId1 = value;
    }

    public long getTaxCodeId2() {
        return taxCodeId2;
    }

    public void setTaxCodeId2(long value) {
        this.taxCodeId2 = value;
    }

    public long getTaxCodeId3() {
        return taxCodeId3;
    }

    public void setTaxCodeId3(long value) {
        this.taxCodeId3 = value;
    }

    public Double getTaxRate1() {
        return taxRate1;
    }

    public void setTaxRate1(Double value) {
        this.taxRate1 = value;
    }

    public Double getTaxRate2() {
        return taxRate2;
    }

    public void setTaxRate2(Double value) {
        this.taxRate2 = value;
    }

    public Double getTaxRate3() {
        return taxRate3;
    }

    public void setTaxRate3(Double value) {
        this.taxRate3 = value;
    }

    public long getPriceLevelID() {
        return priceLevelID;
    }

    public void setPriceLevelID(long value) {
        this.priceLevelID = value;
    }

    public long getPriceGroupId() {
        return priceGroupId;
    }

    public void setPriceGroupId(long value) {
        this.priceGroupId = value;
    }

    public long getCompanyBranchId() {
        return companyBranchId;
    }

    public void setCompanyBranchId(long value) {
        this.companyBranchId = value;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean value) {
        this.primary = value;
    }
}
