/*
 * Stores pairs of an equipment id and a temporary line id in a two-column table.
 * getTempIDUpdateSQL rewrites the equipment id on every row that shares a temporary line id.
 * getDeleteSQL removes one exact pair, and getCleanSQL drops rows whose positive equipment id has
 * no match in EquipmentItem. An insert binds through bindInsertStatement or through the Binder
 * list, and both use the same positions.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Binder;
import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;

import java.util.Vector;

import org.json.JSONObject;

public class EquipmentItemTemp extends IEntity {

    public static String DB_TABLE_NAME = "EquipmentItemTemp";
    /**
     * This unqualified name is used inside getCleanSQL's correlated subquery, so it must stay
     * different from EquipmentItem's column name; if the two matched, SQL would resolve the name
     * against the inner table.
     */
    public static Endesc col_OSEquipID = new Endesc(0, "tmp_OSEquipID", "INTEGER");
    public static Endesc col_lineTempID = new Endesc(1, "lineTempID", "INTEGER");

    public static String DB_TABLE_SCHEMA() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("CREATE TABLE IF NOT EXISTS '"+DB_TABLE_NAME+"' ");
    	sb.append("(  ");
    	sb.append("'"+col_OSEquipID.name+"' "+col_OSEquipID.attr);
    	sb.append(",");
    	sb.append("'"+col_lineTempID.name+"' "+col_lineTempID.attr);
    	sb.append(" )");
    	return sb.toString();
    }

    public EquipmentItemTemp(boolean is_SQL_table){
        super();
    }

    /**
     * Builds a pair that is ready for insert or for getDeleteSQL.
     */
    public EquipmentItemTemp(long _OSEquipID, long _lineTempID){
        super();
        this.OSEquipID = _OSEquipID;
        this.lineTempID  = _lineTempID ;
    }

    public EquipmentItemTemp(ICursor cursor){
    	super();
        inflateFromCursor(cursor);
    }

    /**
     * inflateJSON is empty, so a record built this way keeps both ids at 0.
     */
    public EquipmentItemTemp(JSONObject json_obj){
        inflateJSON(json_obj);
    }

    public String GetPrepareInsertSQL() {
        return getPrepareInsertSQL();
    }

    public static String getPrepareInsertSQL(){
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO "+DB_TABLE_NAME+"(");
        sb.append(col_OSEquipID.name+",");
        sb.append(col_lineTempID.name);
        sb.append(") VALUES (");
        sb.append("?,");
        sb.append("?");
        sb.append(")");
        return sb.toString();
    }

    public void bindInsertStatement(IStatement st){
        try {
            st.bindLong(1, this.getOSEquipID());
            st.bindLong(2,  this.getLineTempID());
       } catch (Exception e) {
           e.printStackTrace();
       }
    }

    /**
     * Carries the same two values as bindInsertStatement, as Binder entries at the same one-based
     * positions, collected in a raw Vector.
     */
    public Vector getPrepareInsertStatementBinders() {
        Vector v = new Vector();
        v.addElement(Binder.fromLong(1, this.getOSEquipID()));
        v.addElement(Binder.fromLong(2, this.getLineTempID()));
        return v;
    }

    public void inflateFromCursor(ICursor cursor) {
        try {
            this.setOSEquipID(cursor.getLong(col_OSEquipID.idx));
            this.setLineTempID( cursor.getLong(col_lineTempID.idx));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void inflateJSON(JSONObject json_obj){
    }

    public String getDeleteSQL(){
        StringBuilder sb = new StringBuilder();
        // Matches both columns, so only rows holding this exact pair are removed, including
        // duplicates of that pair.
        sb.append("DELETE FROM ").append(DB_TABLE_NAME).append(" WHERE ").append(col_OSEquipID.name).append(" = ")
            .append(this.getOSEquipID()).append(" AND ").append(col_lineTempID.name).append(" = ").append(this.getLineTempID());
        return sb.toString();
    }

    /**
     * Every row whose lineTempID equals line_temp_id gets the new equipment id; for example, (5,
     * 120) gives UPDATE EquipmentItemTemp SET tmp_OSEquipID = 120 WHERE lineTempID = 5.
     */
    public static String getTempIDUpdateSQL(long line_temp_id, long new_os_equip_id) {
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE " ).append(DB_TABLE_NAME).append(" SET ").append(col_OSEquipID.name).append(" = ").append(new_os_equip_id)
            .append(" WHERE ").append(col_lineTempID.name).append(" = ").append(line_temp_id);
        return sb.toString();
    }

    /**
     * Rows whose tmp_OSEquipID is zero or below are always kept; a positive id is deleted only
     * when no EquipmentItem row carries it.
     */
    public static String getCleanSQL() {
        StringBuilder sb = new StringBuilder();
        sb.append(" DELETE FROM ").append(DB_TABLE_NAME).append(" WHERE ")
            .append(col_OSEquipID.name).append(">0 AND NOT EXISTS(")
            .append("      SELECT 1 FROM ").append(EquipmentItem.DB_TABLE_NAME)
            .append("      WHERE ").append(EquipmentItem.col_OSEquipID.name).append("=").append(col_OSEquipID.name).append(" )");
        return sb.toString();
    }

    // Getters and setters

    private long lineTempID=0l;
    public void setLineTempID(long lineTempID) {
        this.lineTempID = lineTempID;
    }
    public long getLineTempID(){
        return this.lineTempID;
    }

    private long OSEquipID=0;
    public void setOSEquipID(long osEquipID){
        this.OSEquipID = osEquipID;
    }
    public long getOSEquipID() {
        return this.OSEquipID;
    }
}
