/*
 * Maps rows of the ZonePricing table to and from objects. Each row is a rate for one inventory
 * item of a given type within a zone pricing set, with an optional kit link. Objects are loaded
 * from a cursor by column position or from JSON, and written back through prepared insert and
 * update statements keyed on ZPID. getInventoryPriceRate builds the query that finds an item's
 * rate rows for a job by matching the job's zone pricing ID. The sync fields come only from JSON
 * and have no column.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntityUD;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.sb.helpers.JSONHelper;

import org.json.JSONObject;

public class ZonePricing extends IEntityUD {

    // Database table name
    public static String DB_TABLE_NAME = "ZonePricing";

    /**
     * Values stored in InventoryType and passed as inventoryType to getInventoryPriceRate: 1 for
     * services, 2 for products.
     */
    public static final int typeService = 1;
    public static final int typeProduct = 2;

    // Database table coluns descriptors
    public static Endesc col_zonePricingID = new Endesc(0, "ZonePricingID", "INTEGER");
    /**
     * Descriptor indexes are the positions inflateFromCursor reads and must match the column order
     * in DB_TABLE_SCHEMA.
     */
    public static Endesc col_inventoryID = new Endesc(1, "InventoryID", "INTEGER");
    public static Endesc col_inventoryType = new Endesc(2, "InventoryType", "INTEGER");
    public static Endesc col_rate = new Endesc(3, "rate", "FLOAT");
    public static Endesc col_kitLinkID = new Endesc(4, "kitLinkID", "INTEGER");
    public static Endesc col_ID = new Endesc(5, "ZPID", "INTEGER");

    private long zonePricingID;
    private long inventoryID;
    private int inventoryType;

    /**
     * A boxed Double starting at 0.0, so objects from the flag constructor report 0.0 until a rate
     * is set.
     */
    private Double rate = 0.0;
    private long kitLinkID;
    private long Id;



    public static String DB_TABLE_SCHEMA(){
        String schema = "CREATE TABLE IF NOT EXISTS '"+DB_TABLE_NAME+"' ("
                +" '"+col_zonePricingID.name+"' "+col_zonePricingID.attr+""
                +",'"+col_inventoryID.name+"' "+col_inventoryID.attr+""
                +",'"+col_inventoryType.name+"' "+col_inventoryType.attr+""
                +",'"+col_rate.name+"' "+col_rate.attr+""
                +",'"+col_kitLinkID.name+"' "+col_kitLinkID.attr+""
                +",'"+col_ID.name+"' "+col_ID.attr+""
                +" )"
                ;

        return schema;
    }

    public ZonePricing(ICursor cursor) {
        inflateFromCursor(cursor);
    }

    public ZonePricing(JSONObject js) {
        inflateJSON(js);
    }

    /**
     * The flag is ignored, and all fields keep their defaults.
     */
    public ZonePricing(boolean dummy){ }

/**
 * Uses ZPID, not the zone pricing ID, as the entity key, since many rows share one zone pricing
 * ID.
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
 * Six placeholders with ZPID last, matching the order bindInsertStatement uses.
 */
public static String getPrepareInsertSQL(){
        return "INSERT INTO " + DB_TABLE_NAME + "(" +
        col_zonePricingID.name+","+
        col_inventoryID.name+","+
        col_inventoryType.name+","+
        col_rate.name+","+
        col_kitLinkID.name+","+
        col_ID.name+""
        +") VALUES (?,?,?,?,?,?)";
}

@Override
public void bindInsertStatement(IStatement statement) {
        // A failing bind is printed, and the later positions stay unbound.
        try {
        statement.bindLong(1, getZonePricingID());
        statement.bindLong(2, getInventoryID());
        statement.bind(3, getInventoryType());
        statement.bind(4, getRate());
        statement.bindLong(5, getKitLinkID());
        statement.bindLong(6, getId());

        }catch (Exception e){
        e.printStackTrace();
        }

        }

@Override
public String GetPrepareUpdateSQL() {

        // ZPID is not set here. It is bound sixth as the WHERE key, after the five SET values.
        return "UPDATE "+DB_TABLE_NAME+" SET " +
        " "+col_zonePricingID.name+"=?," +
        col_inventoryID.name+"=?," +
        col_inventoryType.name+"=?," +
        col_rate.name+"=?," +
        col_kitLinkID.name+"=? " +
        "WHERE "+col_ID.name+"=?";


        }

@Override
public void BindUpdateStatement(IStatement statement, IEntityUD item) {
        try {
        // Values come from item. A non-ZonePricing item makes the cast throw, and the exception is
        // only printed.
        ZonePricing entity = (ZonePricing) item;

        statement.bindLong(1, entity.getZonePricingID());
        statement.bindLong(2, entity.getInventoryID());
        statement.bind(3, entity.getInventoryType());
        statement.bind(4, entity.getRate());
        statement.bindLong(5, entity.getKitLinkID());

        statement.bindLong(6, entity.getId());
        }catch (Exception e){
        e.printStackTrace();
        }
        }


@Override
public void inflateFromCursor(ICursor cursor) {
        try{
        // Reads by index from a SELECT * row, and getDoubleClass fills the boxed rate. If a read
        // throws, the later fields keep their prior values.
        setZonePricingID(cursor.getLong(col_zonePricingID.idx));
        setInventoryID(cursor.getLong(col_inventoryID.idx));
        setInventoryType(cursor.getInteger(col_inventoryType.idx));
        setRate(cursor.getDoubleClass(col_rate.idx));
        setKitLinkID(cursor.getLong(col_kitLinkID.idx));
        setId(cursor.getLong(col_ID.idx));
        }catch (Exception e){
        e.printStackTrace();
        }
        }

@Override
public void inflateJSON(JSONObject js) {
        // optLong and optInt give 0 for missing keys.
        setZonePricingID(js.optLong("ZonePricingID", 0));
        setInventoryID(js.optLong("InventoryID", 0));
        setInventoryType(js.optInt("InventoryType", 0));
        // The rate is read as text and then parsed: "12.5" becomes 12.5, and a missing rate uses
        // the "0.0" fallback. Text Double.valueOf cannot parse throws NumberFormatException, which
        // is not caught, so it leaves inflateJSON and the JSON constructor.
        setRate(Double.valueOf(JSONHelper.getOptionalStringValue(js, "Rate", "0.0")));
        setKitLinkID(js.optLong("KitLinkID", 0));

        setId(js.optLong("Id", 0));

        setEntityId(js.optLong("EntityId", 0));
        setLastChangeMs(js.optLong("LastChangeMS", 0));
        setLastChangeType(JSONHelper.getOptionalStringValue(js, "LastChangeType", "I"));
        }

/**
 * Deletes every row in the table.
 */
public static String getClearSQL(){
        return "DELETE FROM "+DB_TABLE_NAME;
        }

/**
 * Rows must match the item ID, type and kit link exactly, and a kitLinkID of 0 matches only rows
 * stored with 0. The EXISTS clause keeps them only when the Job row with jobID has the same zone
 * pricing ID and a zone-active value of 1. For example, if job 42 has zone pricing 7 and is
 * active, this returns the item's rows from set 7. If the job is inactive or missing, it returns
 * no rows.
 */
public static String getInventoryPriceRate(long kitInventoryID, int inventoryType, long jobID, long kitLinkID){
        String res = "SELECT * FROM "+DB_TABLE_NAME +
                " zp "+
                " WHERE "+col_inventoryID.name+"="+kitInventoryID+" AND "+col_inventoryType.name+"="+inventoryType+
                " AND "+col_kitLinkID.name+"="+kitLinkID+
                " AND (" +
                "        EXISTS (SELECT 1 FROM "+Job.DB_TABLE_NAME +
                " j " +
                " WHERE j."+Job.col_zonePricingID.name+"=zp." + col_zonePricingID.name +
                " AND j."+Job.col_jobID.name+"="+jobID+
                " AND j."+Job.col_zoneActive.name+"=1)" +
                "  )";

        return res;
        }

public long getZonePricingID() {
        return zonePricingID;
        }

public void setZonePricingID(long zonePricingID) {
        this.zonePricingID = zonePricingID;
        }

public long getInventoryID() {
        return inventoryID;
        }

public void setInventoryID(long inventoryID) {
        this.inventoryID = inventoryID;
        }

public int getInventoryType() {
        return inventoryType;
        }

public void setInventoryType(int inventoryType) {
        this.inventoryType = inventoryType;
        }

public Double getRate() {
        return rate;
        }

public void setRate(Double rate) {
        this.rate = rate;
        }

public void setKitLinkID(long linkID) {
        this.kitLinkID = linkID;
        }

public long getKitLinkID() {
        return kitLinkID;
        }

public long getId() {
        return Id;
        }

public void setId(long id) {
        Id = id;
        }

public String getDeleteSQL() {
        return null;
        }
}
