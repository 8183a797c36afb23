/*
 * Maps rows of the Zone table to and from objects. A row holds the zone name, pricing link, tax
 * code, branch, two taxable flags and price group. Objects are loaded from a cursor by column
 * position or from a JSON record. They are written back through prepared insert and update
 * statements whose placeholder order follows the column descriptors. The zone ID is the key for
 * GetId, deletes, ID lookups and the update WHERE clause. isRecommended and the sync fields exist
 * only in memory and are never written to the table.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntityUD;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.sb.helpers.JSONHelper;

import org.json.JSONObject;

public class Zone extends IEntityUD {

    // Database table name
    public static String DB_TABLE_NAME = "Zone";

    // Database table coluns descriptors
    public static Endesc col_zoneID = new Endesc(0, "ZZoneID", "INTEGER");
    /**
     * Each descriptor's index is the position inflateFromCursor reads, so it must match the column
     * order in DB_TABLE_SCHEMA.
     */
    public static Endesc col_zonePricingID = new Endesc(1, "ZZonePricingID", "INTEGER");
    public static Endesc col_zoneName = new Endesc(2, "ZZoneName", "TEXT");
    public static Endesc col_taxCodeId = new Endesc(3, "taxCodeId", "INTEGER");
    public static Endesc col_companyBranchId = new Endesc(4, "companyBranchId", "INTEGER");
    public static Endesc col_productsTaxable = new Endesc(5, "productsTaxable", "INTEGER");
    public static Endesc col_servicesTaxable = new Endesc(6, "servicesTaxable", "INTEGER");
    public static Endesc col_PriceGroupId = new Endesc(7, "PriceGroupId", "INTEGER");

    private long ZoneID;
    private long ZonePricingID = 0;
    private String ZoneName = "";
    private long _taxCodeId;
    private long _companyBranchId;
    /**
     * Both flags start true, and objects built with the flag constructor keep that. inflateJSON
     * replaces them with false when the JSON lacks the keys, because optBoolean without a default
     * returns false.
     */
    private boolean _productsTaxable = true;
    private boolean _servicesTaxable = true;
    private long _priceGroupId;


    /**
     * Has no column and is never set in this class. It only changes the text from getDisplayTitle.
     */
    public boolean isRecommended = false;


    public static String DB_TABLE_SCHEMA(){
        String schema = "CREATE TABLE IF NOT EXISTS '"+DB_TABLE_NAME+"' ("
                +" '"+col_zoneID.name+"' "+col_zoneID.attr+""
                +",'"+col_zonePricingID.name+"' "+col_zonePricingID.attr+""
                +",'"+col_zoneName.name+"' "+col_zoneName.attr+""
                +",'"+col_taxCodeId.name+"' "+col_taxCodeId.attr+""
                +",'"+col_companyBranchId.name+"' "+col_companyBranchId.attr+""
                +",'"+col_productsTaxable.name+"' "+col_productsTaxable.attr+""
                +",'"+col_servicesTaxable.name+"' "+col_servicesTaxable.attr+""
                +",'"+col_PriceGroupId.name+"' "+col_PriceGroupId.attr+""
                +" )"
                ;

        return schema;
    }

    public Zone(ICursor cursor) {
        inflateFromCursor(cursor);
    }

    public Zone(JSONObject js) {
        inflateJSON(js);
    }

    /**
     * The flag is ignored and every field keeps its default, including an empty name and both
     * taxable flags true.
     */
    public Zone(boolean dummy){ }

    /**
     * The recommended check comes before the ID check. A recommended zone named North shows "North
     * - Recommended" even with ID 0. Otherwise an ID of 0 or less shows "<None>", and ID 5 named
     * North shows "North".
     */
    public String getDisplayTitle(){
        if (isRecommended){
            return getZoneName()+" - Recommended";
        }
        else{
            return getZoneID() <= 0 ? "<None>" : getZoneName();
        }
    }

    /**
     * Uses the zone ID as the entity key, which GetDeleteSQL and GetSelectIdsSQL also use.
     */
    @Override
    public long GetId() {
        return getZoneID();
    }

    @Override
    public String GetDeleteSQL(){
        String sql = "DELETE FROM "+DB_TABLE_NAME+" WHERE " +
                col_zoneID.name+"="+getZoneID();

        return sql;
    }

    @Override
    public String GetSelectIdsSQL(String ids){
        String sql = "SELECT " +col_zoneID.name+" FROM "+DB_TABLE_NAME+" " +
                "WHERE "+col_zoneID.name+" IN ("+ids+")";

        return sql;
    }

    /**
     * Sync metadata from JSON only. Cursor-loaded objects keep 0 and an empty change type.
     */
    private long entityId = 0;
    @Override
    public long getEntityId(){
        return this.entityId;
    }
    public void setEntityId(long id){
        this.entityId = id;
    }

    private long lastChangeMs = 0;
    @Override
    public long getLastChangeMs(){
        return this.lastChangeMs;
    }
    public void setLastChangeMs(long ms){
        this.lastChangeMs = ms;
    }

    private String lastChangeType = "";
    @Override
    public String getLastChangeType(){
        return this.lastChangeType;
    }
    public void setLastChangeType(String type){
        this.lastChangeType = type;
    }

    @Override
    public String GetPrepareInsertSQL() {
        return getPrepareInsertSQL();
    }

    /**
     * Eight placeholders in column order, which bindInsertStatement fills as positions 1 to 8.
     */
    public static String getPrepareInsertSQL(){
        return "INSERT INTO " + DB_TABLE_NAME + "(" +
                col_zoneID.name+","+
                col_zonePricingID.name+","+
                col_zoneName.name+","+
                col_taxCodeId.name+","+
                col_companyBranchId.name+","+
                col_productsTaxable.name+","+
                col_servicesTaxable.name+","+
                col_PriceGroupId.name+""+
                ") VALUES (?,?,?,?,?,?,?,?)";
    }

    @Override
    public void bindInsertStatement(IStatement statement) {
        // A bind that throws is printed and the remaining positions stay unbound.
        try {
            statement.bindLong(1, getZoneID());
            statement.bindLong(2, getZonePricingID());
            statement.bind(3, getZoneName());
            statement.bindLong(4, _taxCodeId);
            statement.bindLong(5, _companyBranchId);
            // The taxable flags are bound with bindBoolean into INTEGER columns and read back with
            // getBoolean2.
            statement.bindBoolean(6, _productsTaxable);
            statement.bindBoolean(7, _servicesTaxable);
            statement.bindLong(8, _priceGroupId);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public String GetPrepareUpdateSQL() {

        // The zone ID is left out of SET and bound eighth as the WHERE key, so positions 1 to 7
        // follow the SET list.
        return "UPDATE "+DB_TABLE_NAME+" SET " +
                " "+col_zonePricingID.name+"=?," +
                col_zoneName.name+"=?," +
                col_taxCodeId.name+"=?," +
                col_companyBranchId.name+"=?," +
                col_productsTaxable.name+"=?," +
                col_servicesTaxable.name+"=?," +
                col_PriceGroupId.name+"=? " +
                "WHERE "+col_zoneID.name+"=?";


    }

    @Override
    public void BindUpdateStatement(IStatement statement, IEntityUD item) {
        try {
            // Binds values from item, not from this object. A non-Zone item makes the cast throw,
            // and the exception is only printed.
            Zone entity = (Zone) item;

            statement.bindLong(1, entity.getZonePricingID());
            statement.bind(2, entity.getZoneName());
            statement.bindLong(3, entity.getTaxCodeId());
            statement.bindLong(4, entity.getCompanyBranchId());
            statement.bindBoolean(5, entity.areProductsTaxable());
            statement.bindBoolean(6, entity.areServicesTaxable());
            statement.bindLong(7, entity._priceGroupId);

            statement.bindLong(8, entity.getZoneID());
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void inflateFromCursor(ICursor cursor) {
        try{
        // Reads by index, so the cursor must come from SELECT * on this table. A read that throws
        // leaves later fields at their prior values.
        setZoneID(cursor.getLong(col_zoneID.idx));
        setZonePricingID(cursor.getLong(col_zonePricingID.idx));
        setZoneName(cursor.getString(col_zoneName.idx));

        _taxCodeId = cursor.getLong(col_taxCodeId.idx);
        _companyBranchId = cursor.getLong(col_companyBranchId.idx);
        _productsTaxable = cursor.getBoolean2(col_productsTaxable.idx);
        _servicesTaxable = cursor.getBoolean2(col_servicesTaxable.idx);

        _priceGroupId = cursor.getLong(col_PriceGroupId.idx);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void inflateJSON(JSONObject js) {
        // Either key spelling is accepted, and ZoneID takes precedence. A missing value gives 0.
        if(js.has("ZoneID")){
            setZoneID(js.optLong("ZoneID", 0));
        }
        else {
            setZoneID(js.optLong("ZoneId", 0));
        }


        setZonePricingID(js.optLong("ZonePricingID", 0));

        setZoneName(JSONHelper.getOptionalStringValue(js, "ZoneName"));

        setEntityId(js.optLong("EntityId", 0));
        setLastChangeMs(js.optLong("LastChangeMS", 0));
        setLastChangeType(JSONHelper.getOptionalStringValue(js, "LastChangeType", "I"));

        // Missing keys give 0 or false here. The JSON names differ from the columns: BranchId
        // fills the branch column and PricingGroupId fills the price group.
        _taxCodeId = js.optLong("TaxCodeId");
        _companyBranchId = js.optLong("BranchId");
        _productsTaxable = js.optBoolean("TaxableProducts");
        _servicesTaxable = js.optBoolean("TaxableServices");
        _priceGroupId = js.optLong("PricingGroupId");
    }

    public static String getClearSQL(){
        return "DELETE FROM "+DB_TABLE_NAME;
    }

    /**
     * Lists every zone sorted by name, A before B.
     */
    public static String getZoneListSQL(){
        String res = "SELECT * FROM "+DB_TABLE_NAME+"  ORDER BY " + col_zoneName.name +" ASC ";
        return res;
    }

    public static String getZoneByIdSQL(long zoneID){
        // The ID is concatenated as a number, e.g. 12 gives WHERE ZZoneID=12.
        String res = "SELECT * FROM "+DB_TABLE_NAME+"  WHERE "+col_zoneID.name+"="+zoneID;
        return res;
    }

    public long getZoneID() {
        return ZoneID;
    }

    public void setZoneID(long zoneID) {
        ZoneID = zoneID;
    }

    public String getZoneName() {
        return ZoneName;
    }

    public void setZoneName(String zoneName) {
        ZoneName = zoneName;
    }

    public long getZonePricingID() {
        return ZonePricingID;
    }

    public void setZonePricingID(long zonePricingID) {
        ZonePricingID = zonePricingID;
    }

    public long getTaxCodeId(){
        return _taxCodeId;
    }

    public long getCompanyBranchId(){
        return _companyBranchId;
    }

    public boolean areProductsTaxable(){
        return _productsTaxable;
    }

    public boolean areServicesTaxable(){
        return _servicesTaxable;
    }

    public long getPriceGroupId(){
        return _priceGroupId;
    }

    public String getDeleteSQL() {
        return null;
    }
}
