/*
 * Represents one tax code, with its id, active flag, name, owning tax type id and rate. It stores
 * tax codes in the TaxCode table and builds the SQL to create, fill, count, select and clear it.
 * An instance is filled from a cursor by column position, from JSON, or from JSON plus a tax type
 * id, which TaxType uses for each nested code. The JSON holds no tax type, so the one-argument
 * JSON constructor leaves TaxTypeId at 0. Only the schema statement wraps the table and column
 * names in single quotes; the other statements use them bare.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.sb.helpers.JSONHelper;

import org.json.JSONObject;

public class TaxCode extends IEntity {

    public static String DB_TABLE_NAME = "TaxCode";

    public static Endesc col_TaxCodeId = new Endesc(0, "TaxCodeId", "INTEGER");
    public static Endesc col_Active = new Endesc(1, "Active", "INTEGER");
    public static Endesc col_TaxCodeName = new Endesc(2, "TaxCodeName", "TEXT");
    public static Endesc col_TaxTypeId = new Endesc(3, "TaxTypeId", "INTEGER");
    public static Endesc col_TaxRate = new Endesc(4, "TaxRate", "FLOAT");

    /**
     * These fields have no initial values, so a TaxCode(true) object has a null name and a null
     * rate until its setters run.
     */
    private long TaxCodeId;
    private boolean Active;
    private String TaxCodeName;
    private long TaxTypeId;
    private Double TaxRate;

    public static String DB_TABLE_SCHEMA() {

        return "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' ("
                + " '" + col_TaxCodeId.name + "' " + col_TaxCodeId.attr + ","
                + "'" + col_Active.name + "' " + col_Active.attr + ","
                + "'" + col_TaxCodeName.name + "' " + col_TaxCodeName.attr + "," 
                + "'" + col_TaxTypeId.name + "' " + col_TaxTypeId.attr + "," 
                + "'" + col_TaxRate.name + "' " + col_TaxRate.attr 
                + " )";
    }

    public TaxCode(boolean isNew) {
    }

    public TaxCode(ICursor cur) {
        inflateFromCursor(cur);
    }

    public TaxCode(JSONObject json) {
        inflateJSON(json);
    }
    
    /**
     * inflateJSON never writes TaxTypeId, so the id set first survives the JSON fill.
     */
    public TaxCode(JSONObject json, long _TaxTypeId) {
        setTaxTypeId(_TaxTypeId);
        inflateJSON(json);
    }

    @Override
    public String GetPrepareInsertSQL() {
        return TaxCode.getPrepareInsertSQL();
    }

    public static String getPrepareInsertSQL() {
        return "INSERT INTO " + DB_TABLE_NAME + "("
                + col_TaxCodeId.name + ","
                + col_Active.name + ","
                + col_TaxCodeName.name + ","
                + col_TaxTypeId.name + ","
                + col_TaxRate.name + ")"
                + " VALUES (?,?,?,?,?)";
    }

    @Override
    public void bindInsertStatement(IStatement ss) {
        try {
            ss.bindLong(1, getTaxCodeId());
            // The active flag is stored as 1 or 0, which is the only form inflateFromCursor reads
            // back as true.
            ss.bind(2, isActive() ? 1L : 0L);
            ss.bind(3, getTaxCodeName());
            ss.bindLong(4, getTaxTypeId());
            ss.bind(5, getTaxRate());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void inflateFromCursor(ICursor cur) {
        try {
            setTaxCodeId(cur.getLong(col_TaxCodeId.idx));
            // Only exactly 1 counts as active, so a stored 2 reads as inactive.
            setActive(cur.getInteger(col_Active.idx) == 1 ? true : false);
            setTaxCodeName(cur.getString(col_TaxCodeName.idx));
            setTaxTypeId(cur.getLong(col_TaxTypeId.idx));
            setTaxRate(cur.getDoubleClass(col_TaxRate.idx));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void inflateJSON(JSONObject json) {
        // A missing TaxCodeId gives 0, and a missing Active gives false.
        setTaxCodeId(json.optLong("TaxCodeId", 0));
        setActive(json.optBoolean("Active"));
        setTaxCodeName(JSONHelper.getOptionalStringValue(json, "TaxCodeName"));
        // TaxRate arrives as text and is parsed, so "7.5" gives 7.5. Double.valueOf throws on text
        // that is not a number, and nothing here catches it, so the JSON constructors fail too. A
        // missing rate is 0.
        setTaxRate(Double.valueOf(JSONHelper.getOptionalStringValue(json, "TaxRate", "0")));
    }

    /**
     * Empties the whole table, with no filter on sync status.
     */
    public static String getClearSQL() {
        return "DELETE FROM " + DB_TABLE_NAME;
    }

    /**
     * The row count comes back in a single column named qq.
     */
    public static String getCountSQL() {
        return "SELECT COUNT(*) as qq FROM " + DB_TABLE_NAME;
    }

    /**
     * Rows are sorted by tax code name, A to Z.
     */
    public static String getSelectSQL() {
        return "SELECT * FROM " + DB_TABLE_NAME + " ORDER BY " + col_TaxCodeName.name + " ASC";
    }

    // Active tax codes plus the given one, even if it is inactive
    public static String getSelectByTypeSQL(long taxCodeId) {
        // For example, taxCodeId 12 gives WHERE Active=1 OR TaxCodeId=12, so code 12 is listed
        // even when inactive.
        return "SELECT * FROM " + DB_TABLE_NAME + " "
                + "WHERE "
                + "" + col_Active.name + "=1 OR "
                + "" + col_TaxCodeId.name + "=" + taxCodeId
                + " ORDER BY " + col_TaxCodeName.name + " ASC";
    }

    public long getTaxTypeId() {
        return TaxTypeId;
    }

    public void setTaxTypeId(long TaxTypeId) {
        this.TaxTypeId = TaxTypeId;
    }

    public long getTaxCodeId() {
        return TaxCodeId;
    }

    public void setTaxCodeId(long TaxCodeId) {
        this.TaxCodeId = TaxCodeId;
    }

    public boolean isActive() {
        return Active;
    }

    public void setActive(boolean Active) {
        this.Active = Active;
    }

    public String getTaxCodeName() {
        return TaxCodeName;
    }

    public void setTaxCodeName(String TaxCodeName) {
        this.TaxCodeName = TaxCodeName;
    }

    public Double getTaxRate() {
        return TaxRate;
    }

    public void setTaxRate(Double TaxRate) {
        this.TaxRate = TaxRate;
    }

    public String getDeleteSQL() {
        return "";
    }
}
