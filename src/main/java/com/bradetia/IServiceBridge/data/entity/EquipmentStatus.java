/*
 * Maps equipment statuses to a two-column table of id and name. When a status is read from JSON,
 * it also builds that status's substatuses as EquipmentSubstatus objects tagged with this status's
 * id. bindInsertStatement writes only the id and the name; the objects collected in Substuses are
 * not bound here and are stored in EquipmentSubstatus's own table.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.SysLog;
import com.bradetia.sb.helpers.JSONHelper;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class EquipmentStatus extends IEntity {

    public static String DB_TABLE_NAME = "EquipmentStatus";
    public static Endesc col_StatusID = new Endesc(0, "StatusID", "INTEGER");
    public static Endesc col_StatusName = new Endesc(1, "StatusName", "TEXT");

    /**
     * Filled only by inflateJSON; a status built from a cursor row leaves it empty.
     */
    public Vector Substuses = new Vector();

    public String description;
    public int SubStatusID;
    public String SubStatusName;
    public boolean _default;

    public static String DB_TABLE_SCHEMA() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("CREATE TABLE IF NOT EXISTS '"+DB_TABLE_NAME+"' ");
    	sb.append("( ");
    	sb.append("'"+col_StatusID.name+"' "+col_StatusID.attr);
    	sb.append(","); 
    	sb.append("'"+col_StatusName.name+"' "+col_StatusName.attr);
    	sb.append(" )");
    	return sb.toString();
    }

    public EquipmentStatus(boolean is_SQL_table){
        super();
    }

    public EquipmentStatus(ICursor cursor){
        super();
        inflateFromCursor(cursor);
    }

    public EquipmentStatus(JSONObject json_obj){
    	super();
        inflateJSON(json_obj);
    }

    public String GetPrepareInsertSQL() {
        return getPrepareInsertSQL();
    }

    public static String getPrepareInsertSQL(){
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO "+DB_TABLE_NAME+"(");
        sb.append(col_StatusID.name+",");
        sb.append(col_StatusName.name);
        sb.append(") VALUES (?,?)");
        return sb.toString();
    }

    public void bindInsertStatement(IStatement st){
        try {
            st.bindLong(1, this.getStatusID());
            st.bind(2,  this.getStatusName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void inflateFromCursor(ICursor cursor) {
        try {
            setStatusID(cursor.getLong(col_StatusID.idx));
            setStatusName(cursor.getString(col_StatusName.idx));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void inflateJSON(JSONObject json_obj){
        // Accepts either spelling of the key and falls back to -1 when neither is present; the id
        // must be set before the loop below, which copies it into each substatus.
        this.setStatusID(JSONHelper.getOptionalLongValue(json_obj, new String[]{"StatusID", "StatusId"}, -1));
        this.setStatusName(JSONHelper.getOptionalStringValue(json_obj, "StatusName"));


        JSONArray jsonSubstuses = json_obj.optJSONArray("Substatuses");
        // Without the array, the status keeps its id and name with an empty Substuses, and a log
        // line is written instead of an exception being thrown.
        if(jsonSubstuses == null){
            SysLog.print("JSON array Substatuses not found");
            return;
        }

        for(int i = 0; i <  jsonSubstuses.length(); i++ ){
            EquipmentSubstatus eqSubstates =null;
            JSONObject node =  jsonSubstuses.optJSONObject(i);
            // Entries that are not JSON objects are skipped, so Substuses can hold fewer elements
            // than the array's length.
            if(node ==null)
                continue;
            else {
                eqSubstates = new EquipmentSubstatus(this.getStatusID(), node);
                this.Substuses.addElement(eqSubstates);
            }
        }
    }

    public String getDeleteSQL(){
        return "";
    }

    public static String getClearSQL(){
        return "DELETE FROM "+DB_TABLE_NAME;
    }

    public static String getCountSQL(){
        return "SELECT COUNT(*) as qq FROM " + DB_TABLE_NAME;
    }

    public static String getSelectSQL(){
        return "SELECT * FROM " + DB_TABLE_NAME + " ORDER BY "+ col_StatusID.name + " ASC";
    }

    private long StatusID;
    public long getStatusID(){
        return this.StatusID;
    }
    public void setStatusID(long newValue){
        this.StatusID = newValue;
    }

    private String StatusName;
    public String getStatusName(){
        return this.StatusName;
    }
    public void setStatusName(String newValue){
        this.StatusName = newValue;
    }

}
