/*
 * Maps a two-column text table that pairs a field name with an alias, and builds its create,
 * insert, clear, count and select SQL as strings from the static column descriptors. A record is
 * filled from a cursor row, read by each descriptor's position, or from a JSON object. It is
 * written back by binding its two values to a statement prepared from the insert SQL, so the bind
 * order must match the column order in that SQL.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.sb.helpers.JSONHelper;

import org.json.JSONObject;

public class EquipmentFieldName extends IEntity {

    public static String DB_TABLE_NAME = "EquipmentFieldName";
    /**
     * The first number is the column's zero-based position, which inflateFromCursor uses to read a
     * row, so it must match the column order in the schema and in a SELECT * result.
     */
    public static Endesc col_FieldName = new Endesc(0, "FieldName", "TEXT");
    public static Endesc col_FieldAlias = new Endesc(1, "FieldAlias", "TEXT");

    public static String DB_TABLE_SCHEMA() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("CREATE TABLE IF NOT EXISTS '"+DB_TABLE_NAME+"' ");
    	sb.append("( ");
    	sb.append("'"+col_FieldName.name+"' "+col_FieldName.attr);
    	sb.append(","); 
    	sb.append("'"+col_FieldAlias.name+"' "+col_FieldAlias.attr);
    	sb.append(" )");
    	return sb.toString();
    }

    /**
     * The flag is ignored; this builds an empty record with both values null.
     */
    public EquipmentFieldName(boolean is_SQL_table){
        super();
    }

    public EquipmentFieldName(ICursor cursor){
        super();
        inflateFromCursor(cursor);
    }

    public EquipmentFieldName(JSONObject json_obj){
        super();
        inflateJSON(json_obj);
    }

    public String GetPrepareInsertSQL() {
        return getPrepareInsertSQL();
    }

    public static String getPrepareInsertSQL() {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO " + DB_TABLE_NAME + "(");
        sb.append(col_FieldName.name + ",");
        sb.append(col_FieldAlias.name);
        sb.append(") VALUES (?,?)");
        return sb.toString();
    }

    /**
     * Positions 1 and 2 follow the column list in getPrepareInsertSQL; an exception from binding
     * is printed and swallowed, which can leave the statement partly bound.
     */
    public void bindInsertStatement(IStatement st){
        try {
            st.bind(1, EquipmentFieldName.this.getFieldName());
            st.bind(2, EquipmentFieldName.this.getFieldAlias());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void inflateFromCursor(ICursor cursor) {
        try {
            setFieldName(cursor.getString(col_FieldName.idx));
            setFieldAlias(cursor.getString(col_FieldAlias.idx));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void inflateJSON(JSONObject json_obj){
        this.setFieldName(JSONHelper.getOptionalStringValue(json_obj, "FieldName"));
        this.setFieldAlias(JSONHelper.getOptionalStringValue(json_obj, "FieldAlias"));
    }

    /**
     * Returns an empty string rather than a delete statement; whole-table removal goes through
     * getClearSQL.
     */
    public String getDeleteSQL(){
        return "";
    }

    public static String getClearSQL(){
        return "DELETE FROM "+DB_TABLE_NAME;
    }

    public static String getCountSQL() {
        // The count column is aliased qq, so a reader of the result finds it under that name or at
        // index 0.
        return "SELECT COUNT(*) as qq FROM " + DB_TABLE_NAME;
    }

    public static String getSelectSQL(){
        return "SELECT * FROM "+DB_TABLE_NAME
                +" ORDER BY "+col_FieldName.name+" ASC";
    }

    // Getters and setters

    private String FieldName;
    public String getFieldName() {
        return FieldName;
    }
    public void setFieldName(String fieldName) {
        this.FieldName = fieldName;
    }

    private String FieldAlias;
    public String getFieldAlias() {
        return FieldAlias;
    }
    public void setFieldAlias(String fieldAlias) {
        this.FieldAlias = fieldAlias;
    }

}
