/*
 * Maps a substatus record to a five-column table, where StatusID links each row to its parent
 * status and isDefault stores a boolean as 1 or 0. A record comes from a cursor row, from a JSON
 * object alone, or from a JSON object plus the parent status id that EquipmentStatus supplies,
 * because the JSON reader never sets StatusID. Rows are written through a five-placeholder insert.
 * They are read back either all together or per parent, ordered by name in both cases.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.sb.helpers.JSONHelper;

import org.json.JSONObject;

public class EquipmentSubstatus extends IEntity {

    public static String DB_TABLE_NAME = "EquipmentSubstatus";
    public static Endesc col_StatusID = new Endesc(0, "StatusID", "INTEGER");
    public static Endesc col_SubStatusID = new Endesc(1, "SubStatusID", "INTEGER");
    public static Endesc col_SubStatusName = new Endesc(2, "SubStatusName", "TEXT");
    /**
     * The table column is named isDefault while the Java field is _default; the stored value is
     * the integer 1 or 0.
     */
    public static Endesc col_default = new Endesc(3, "isDefault", "INTEGER");
    public static Endesc col_description = new Endesc(4, "description", "TEXT");

    public static String DB_TABLE_SCHEMA() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("CREATE TABLE IF NOT EXISTS '"+DB_TABLE_NAME+"' ");
    	sb.append("( ");
    	sb.append("'"+col_StatusID.name+"' "+col_StatusID.attr);
    	sb.append(",");
    	sb.append("'"+col_SubStatusID.name+"' "+col_SubStatusID.attr);
    	sb.append(",");
    	sb.append("'"+col_SubStatusName.name+"' "+col_SubStatusName.attr);
    	sb.append(",");
    	sb.append("'"+col_default.name+"' "+col_default.attr);
    	sb.append(",");
    	sb.append("'"+col_description.name+"' "+col_description.attr);
    	sb.append(" )");
    	return sb.toString();
    }

    public EquipmentSubstatus(boolean is_SQL_table){
        super();
    }

    public  EquipmentSubstatus(ICursor cursor){
        super();
        inflateFromCursor(cursor);
    }

    /**
     * StatusID stays 0 here because inflateJSON does not read it.
     */
    public EquipmentSubstatus(JSONObject json_obj){
        super();
        inflateJSON(json_obj);
    }

    /**
     * The status id is set before inflateJSON runs, and that method leaves it untouched, so the
     * parent id survives the inflate.
     */
    public EquipmentSubstatus(long statusID, JSONObject json_obj){
        super();
        this.setStatusID(statusID);
        inflateJSON(json_obj);
    }

    public String GetPrepareInsertSQL() {
        return getPrepareInsertSQL();
    }

    public static String getPrepareInsertSQL(){
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO "+DB_TABLE_NAME+"(");
        sb.append(col_StatusID.name+",");
        sb.append(col_SubStatusID.name+",");
        sb.append(col_SubStatusName.name+",");
        sb.append(col_default.name+",");
        sb.append(col_description.name);
        sb.append(") VALUES (?,?,?,?,?)");
        return sb.toString();
    }

    public void bindInsertStatement(IStatement st){
        try {
            st.bindLong(1, this.getStatusID());
            st.bindLong(2, this.getSubStatusID());
            st.bind(3, this.getSubStatusName());
            // The flag is bound as the long 1 or 0, matching the INTEGER column and the == 1 test
            // in inflateFromCursor.
            st.bind(4,this.is_default() ? 1l : 0l );
            st.bind(5, this.getDescription());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void inflateFromCursor(ICursor cursor) {
        try {
            this.setStatusID(cursor.getLong(col_StatusID.idx));
            this.setSubStatusID(cursor.getLong(col_SubStatusID.idx));
            this.setSubStatusName(cursor.getString(col_SubStatusName.idx));
            // Only a stored 1 reads back as true; any other integer gives false.
            this.set_default ( cursor.getInteger(col_default.idx) == 1);
            this.setDescription(cursor.getString(col_description.idx));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void inflateJSON(JSONObject json_obj){
        // Either spelling of the key is accepted, and -1 marks a missing id.
        this.setSubStatusID( JSONHelper.getOptionalLongValue(json_obj, new String[]{"SubStatusID", "SubStatusId"}, -1));
        this.setSubStatusName(JSONHelper.getOptionalStringValue(json_obj, "SubStatusName"));
        // optBoolean gives false when IsDefault is missing.
        this.set_default(json_obj.optBoolean("IsDefault"));
        this.setDescription( JSONHelper.getOptionalStringValue(json_obj, "Description"));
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
        return "SELECT COUNT(*) as qq FROM " + DB_TABLE_NAME;
    }

    public static String getSelectSQL(){
        return "SELECT * FROM "+DB_TABLE_NAME
                +" ORDER BY "+col_SubStatusName.name+" ASC";
    }

    /**
     * statusID is concatenated as a number; for example, 3 gives SELECT * FROM EquipmentSubstatus
     * WHERE StatusID=3 ORDER BY SubStatusName ASC.
     */
    public static String getSelectByStatusIDSQL(long statusID){
        return "SELECT * FROM "+DB_TABLE_NAME
                +" WHERE "+col_StatusID.name+"="+ statusID +
                " ORDER BY "+col_SubStatusName.name+" ASC";
    }

    private long StatusID;
    public long getStatusID(){
        return this.StatusID;
    }
    public void setStatusID(long newValue){
        this.StatusID = newValue;
    }

    private long SubStatusID;
    public long getSubStatusID(){
        return this.SubStatusID;
    }
    public void setSubStatusID(long newValue){
        this.SubStatusID = newValue;
    }

    private String SubStatusName;
    public String getSubStatusName(){
        return this.SubStatusName;
    }
    public void setSubStatusName(String newValue){
        this.SubStatusName = newValue;
    }

    private boolean _default;
    public boolean is_default() {
        return _default;
    }

    public void set_default(boolean _default) {
        this._default = _default;
    }

    private String description;
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


}
