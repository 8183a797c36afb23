/*
 * Maps rows of the ZipCodeZone table, which links a zip code to a zone along with state and city
 * text, to and from objects and JSON. An object is filled from a database cursor by column
 * position or from a JSON record. It is written back through prepared insert and update statements
 * whose placeholder order mirrors the column descriptors. Static helpers build the table schema
 * and the lookups by zip code. The entity ID, change time and change type come only from JSON and
 * have no column in the table.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntityUD;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.sb.helpers.JSONHelper;

import org.json.JSONObject;

public class ZipCodeZone extends IEntityUD {

    // Database table name
    public static String DB_TABLE_NAME = "ZipCodeZone";

    // Database table coluns descriptors
    public static Endesc col_zoneID = new Endesc(0, "ZCZoneID", "INTEGER");
    /**
     * The first argument of each descriptor is the column position that inflateFromCursor reads,
     * so it must match the column order in DB_TABLE_SCHEMA, which SELECT * returns in that order.
     */
    public static Endesc col_zipCode = new Endesc(1, "ZCZipCode", "TEXT");
    public static Endesc col_ID = new Endesc(2, "ZCZID", "INTEGER");
    public static Endesc col_stateCode = new Endesc(3, "stateCode", "TEXT");
    public static Endesc col_cityName = new Endesc(4, "cityName", "TEXT");

    private long ZoneID;
    private String ZipCode;
    private long Id;



    private String _stateCode = "";
    private String _cityName = "";

    /**
     * Builds the CREATE TABLE text from the descriptors, quoting each name. IF NOT EXISTS lets it
     * run on a database that already has the table without failing.
     */
    public static String DB_TABLE_SCHEMA(){
        String schema = "CREATE TABLE IF NOT EXISTS '"+DB_TABLE_NAME+"' ("
                + " '"+col_zoneID.name+"' "+col_zoneID.attr
                +",'"+col_zipCode.name+"' "+col_zipCode.attr
                +",'"+col_ID.name+"' "+col_ID.attr
                +",'"+col_stateCode.name+"' "+col_stateCode.attr
                +",'"+col_cityName.name+"' "+col_cityName.attr
                +" )";

        return schema;
    }

    public ZipCodeZone(ICursor cursor) {
        inflateFromCursor(cursor);
    }

    public ZipCodeZone(JSONObject js) {
        inflateJSON(js);
    }

    /**
     * The flag is ignored: ZipCode stays null, state and city stay empty and the numbers stay 0,
     * giving a blank object for setters or SQL builders.
     */
    public ZipCodeZone(boolean dummy){ }


    /**
     * Reports the row ID column ZCZID, not the zone ID, so deletes and ID lookups key on ZCZID.
     */
    @Override
    public long GetId() {
        return getId();
    }

    @Override
    public String GetDeleteSQL(){
        String sql = "DELETE FROM "+DB_TABLE_NAME+" WHERE " +
                col_ID.name+"="+getId();

        return sql;
    }

    @Override
    public String GetSelectIdsSQL(String ids){
        String sql = "SELECT " +col_ID.name+" FROM "+DB_TABLE_NAME+" " +
                "WHERE "+col_ID.name+" IN ("+ids+")";

        return sql;
    }

    /**
     * Sync metadata is kept in memory only, so objects read from a cursor keep 0 and an empty
     * change type.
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
     * Placeholders 1 to 5 follow the column list order, and bindInsertStatement binds them in that
     * same order.
     */
    public static String getPrepareInsertSQL(){
        return "INSERT INTO " + DB_TABLE_NAME + "(" +
                col_zoneID.name+","+
                col_zipCode.name+","+
                col_ID.name+","+
                col_stateCode.name+","+
                col_cityName.name+""
                +") VALUES (?,?,?,?,?)";
    }

    @Override
    public void bindInsertStatement(IStatement statement) {
        // If a bind throws, the error is printed and the later positions stay unbound.
        try {
            statement.bindLong(1, getZoneID());
            statement.bind(2, getZipCode());
            statement.bindLong(3, getId());
            statement.bind(4, _stateCode);
            statement.bind(5, _cityName);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    
    @Override
    public String GetPrepareUpdateSQL() {

        // ZCZID is not among the SET columns. It is bound fifth as the WHERE key.
        return "UPDATE "+DB_TABLE_NAME+" SET " +
                " "+col_zoneID.name+"=?," +
                col_zipCode.name+"=?," +
                col_stateCode.name+"=?," +
                col_cityName.name+"=? " +
                "WHERE "+col_ID.name+"=?";
    }

    @Override
    public void BindUpdateStatement(IStatement statement, IEntityUD item) {
        try {
            // Values come from item rather than this object. item must be a ZipCodeZone, otherwise
            // the cast throws and the exception is only printed.
            ZipCodeZone entity = (ZipCodeZone) item;

            statement.bindLong(1, entity.getZoneID());
            statement.bind(2, entity.getZipCode());
            statement.bind(3, entity.getStateCode());
            statement.bind(4, entity.getCityName());
            statement.bindLong(5, entity.getId());
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void inflateFromCursor(ICursor cursor) {
        try{
        // Reads by column index, so the cursor must come from a SELECT * on this table. If one
        // read throws, fields set before it keep their new values and the rest keep their
        // defaults.
        setZoneID(cursor.getLong(col_zoneID.idx));
        setZipCode(cursor.getString(col_zipCode.idx));
        setId(cursor.getLong(col_ID.idx));

        _stateCode = cursor.getString(col_stateCode.idx);
        _cityName = cursor.getString(col_cityName.idx);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void inflateJSON(JSONObject js) {
        // Accepts either spelling of the key, and ZoneID wins when both are present. A missing or
        // non-numeric value gives 0.
        if(js.has("ZoneID")){
            setZoneID(js.optLong("ZoneID", 0));
        }
        else {
            setZoneID(js.optLong("ZoneId", 0));
        }

        setZipCode(JSONHelper.getOptionalStringValue(js, "ZipCode"));
        setId(js.optLong("Id", 0));

        setEntityId(js.optLong("EntityId", 0));
        setLastChangeMs(js.optLong("LastChangeMS", 0));
        // "I" is passed as the fallback change type.
        setLastChangeType(JSONHelper.getOptionalStringValue(js, "LastChangeType", "I"));

        // optString yields an empty string for a missing key. The JSON key City fills the city
        // column.
        _stateCode = js.optString("StateCode");
        _cityName = js.optString("City");
    }

    public static String getClearSQL(){
        return "DELETE FROM "+DB_TABLE_NAME;
    }

    public static String searchZoneID(String zipCode){
        // escape single quotes so the value stays inside the SQL literal
        String safeZipCode = String.valueOf(zipCode).replace("'", "''");
        // The trailing % makes this a prefix match, so "021" matches a stored "02134".
        // String.valueOf turns a null argument into the text null.
        String res = "SELECT * FROM "+DB_TABLE_NAME+"  WHERE "+col_zipCode.name+" like '"+safeZipCode+"%'";
        return res;
    }

    public static String getByZipCodeSQL(String zipCode){
        // escape single quotes so the value stays inside the SQL literal
        String safeZipCode = String.valueOf(zipCode).replace("'", "''");
        // Exact match on the whole zip code, unlike the prefix search above.
        String res = "SELECT * FROM "+DB_TABLE_NAME+" WHERE "+col_zipCode.name+"='"+safeZipCode+"'";
        return res;
    }

    public long getZoneID() {
        return ZoneID;
    }

    public void setZoneID(long zoneID) {
        ZoneID = zoneID;
    }

    public String getZipCode() {
        return ZipCode;
    }

    public void setZipCode(String zipCode) {
        ZipCode = zipCode;
    }

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
    }

    public String getStateCode(){
        return _stateCode;
    }

    public String getCityName(){
        return _cityName;
    }

    public String getDeleteSQL() {
        return null;
    }
}
