/*
 * Holds one change-history record for an equipment item and maps it to a twelve-column table keyed
 * by the item's OSEquipID. Values arrive from a JSON object or from a cursor row, and leave
 * through a prepared insert whose placeholders are bound in column order. The three Calendar
 * fields are stored as ISO 8601 text through DateUtils. Records are fetched or deleted per item
 * with SQL built by concatenating the item id, or a list of ids, into the statement.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.sb.helpers.JSONHelper;

import java.util.Calendar;

import org.json.JSONObject;

public class EquipmentHistory extends IEntity {
    public long id = 0;
    public long OSEquipID = 0;
    public String JobFullNumber = "";
    public String JobSummary = "";
    /**
     * JobDate and JobTime start null and are not filled by inflateJSON, only by inflateFromCursor.
     */
    public Calendar JobDate, JobTime;
    public String Name;
    public String SKU = "";
    public String Description = "";
    public String Quantity = "";
    public String Changes = "";
    public Calendar ChangeDateTime;

    public static String DB_TABLE_NAME = "EquipmentHistory";
    /**
     * The idx value is the zero-based cursor position read in inflateFromCursor, while insert
     * binding uses one-based positions, so the column at idx k is bound at k+1.
     */
    public static Endesc col_id          = new Endesc( 0, "id", "INTEGER");
    public static Endesc col_OSEquipID          = new Endesc( 1, "OSEquipID", "INTEGER");
    public static Endesc col_JobFullNumber          = new Endesc( 2, "JobFullNumber", "TEXT");
    public static Endesc col_JobSummary          = new Endesc( 3, "JobSummary", "TEXT");
    public static Endesc col_JobDate          = new Endesc( 4, "JobDate", "TEXT");
    public static Endesc col_JobTime          = new Endesc( 5, "JobTime", "TEXT");
    public static Endesc col_Name          = new Endesc( 6, "Name", "TEXT");
    public static Endesc col_SKU          = new Endesc( 7, "SKU", "TEXT");
    public static Endesc col_Description          = new Endesc( 8, "Description", "TEXT");
    public static Endesc col_Quantity          = new Endesc( 9, "Quantity", "TEXT");
    public static Endesc col_Changes          = new Endesc( 10, "Changes", "TEXT");
    public static Endesc col_ChangeDateTime          = new Endesc( 11, "ChangeDateTime", "TEXT");

    public static String DB_TABLE_SCHEMA() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS '"+DB_TABLE_NAME+"' ");
        sb.append("( ");
        sb.append(" '"+col_id.name+"' "+col_id.attr);
        sb.append(",'"+col_OSEquipID.name+"' "+col_OSEquipID.attr);
        sb.append(",'"+col_JobFullNumber.name+"' "+col_JobFullNumber.attr);
        sb.append(",'"+col_JobSummary.name+"' "+col_JobSummary.attr);
        sb.append(",'"+col_JobDate.name+"' "+col_JobDate.attr);
        sb.append(",'"+col_JobTime.name+"' "+col_JobTime.attr);
        sb.append(",'"+col_Name.name+"' "+col_Name.attr);
        sb.append(",'"+col_SKU.name+"' "+col_SKU.attr);
        sb.append(",'"+col_Description.name+"' "+col_Description.attr);
        sb.append(",'"+col_Quantity.name+"' "+col_Quantity.attr);
        sb.append(",'"+col_Changes.name+"' "+col_Changes.attr);
        sb.append(",'"+col_ChangeDateTime.name+"' "+col_ChangeDateTime.attr);
        sb.append(" )");
        return sb.toString();
    }

    /**
     * The flag is ignored; fields keep their declared defaults: zero ids, empty strings, and null
     * for Name and the three dates.
     */
    public EquipmentHistory(boolean is_SQL_table){
        super();
    }

    public EquipmentHistory(ICursor cursor){
    	super();
        inflateFromCursor(cursor);
    }

    public EquipmentHistory(JSONObject json_obj){
    	super();
        inflateJSON(json_obj);
    }

    public String GetPrepareInsertSQL(){
        // Twelve matches the number of named columns: the loop emits eleven "?," and the closing
        // "?)" adds the twelfth, so adding a column means raising this count as well.
        int col_cnt = 12;
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO "+DB_TABLE_NAME+"(");
        sb.append(col_id.name+",");
        sb.append(col_OSEquipID.name+",");
        sb.append(col_JobFullNumber.name+",");
        sb.append(col_JobSummary.name+",");
        sb.append(col_JobDate.name+",");
        sb.append(col_JobTime.name+",");
        sb.append(col_Name.name+",");
        sb.append(col_SKU.name+",");
        sb.append(col_Description.name+",");
        sb.append(col_Quantity.name+",");
        sb.append(col_Changes.name+",");
        sb.append(col_ChangeDateTime.name+"");
        sb.append(") VALUES (");
        for(int i=0;i<col_cnt-1;i++){
            sb.append("?,");
        }
        sb.append("?)");
        return sb.toString();
    }

    /**
     * Binding position n corresponds to the nth name in GetPrepareInsertSQL; if any bind throws,
     * the error is printed and the remaining positions stay unbound.
     */
    public void bindInsertStatement(IStatement st){
        try {
            st.bindLong(1, this.id);
            st.bindLong(2,  this.OSEquipID);
            st.bind(3,  this.JobFullNumber);
            st.bind(4,  this.JobSummary);
            st.bind(5,  DateUtils.formatISO8601Date(this.JobDate));
            st.bind(6,  DateUtils.formatISO8601Date(this.JobTime));
            st.bind(7,  this.Name);
            st.bind(8,  this.SKU);
            st.bind(9,  this.Description);
            st.bind(10, this.Quantity);
            st.bind(11,  this.Changes);
            st.bind(12,  DateUtils.formatISO8601Date(this.ChangeDateTime));

        } catch (Exception e) {
            e.printStackTrace();  
        }
        
    }

    /**
     * Reads by the descriptor positions, which assumes the row comes from a SELECT * on this table
     * with columns in schema order; an exception stops the reading, and later fields keep their
     * previous values.
     */
    public void inflateFromCursor(ICursor cursor) {
        try {
            this.id = cursor.getLong(col_id.idx);
            this.OSEquipID = cursor.getLong(col_OSEquipID.idx);
            this.JobFullNumber = cursor.getString(col_JobFullNumber.idx);
            this.JobSummary = cursor.getString(col_JobSummary.idx);
            this.JobDate = DateUtils.parseISO8601Date(cursor.getString(col_JobDate.idx));
            this.JobTime = DateUtils.parseISO8601Date(cursor.getString(col_JobTime.idx));
            this.Name = cursor.getString(col_Name.idx);
            this.SKU = cursor.getString(col_SKU.idx);
            this.Description = cursor.getString(col_Description.idx);
            this.Quantity = cursor.getString(col_Quantity.idx);
            this.Changes = cursor.getString(col_Changes.idx);
            this.ChangeDateTime = DateUtils.parseISO8601Date(cursor.getString(col_ChangeDateTime.idx));
         
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void inflateJSON(JSONObject json_obj) {
        try {
            // getLong throws when Id is missing, which skips every assignment after it in this
            // method; OSEquipId uses optLong and falls back to 0.
            this.id = json_obj.getLong("Id");
            this.OSEquipID = json_obj.optLong("OSEquipId");
            this.JobFullNumber = JSONHelper.getOptionalStringValue(json_obj, "JobFullNumber");
            this.JobSummary = JSONHelper.getOptionalStringValue(json_obj, "JobSummary");
            this.Name = JSONHelper.getOptionalStringValue(json_obj, "Name");
            this.SKU = JSONHelper.getOptionalStringValue(json_obj, "SKU");
            this.Description = JSONHelper.getOptionalStringValue(json_obj, "Description");
            this.Quantity = JSONHelper.getOptionalStringValue(json_obj, "Quantity");
            this.Changes = JSONHelper.getOptionalStringValue(json_obj, "Changes");
            // The JSON key is ChangeTime rather than ChangeDateTime, and its text goes through
            // parseMSEvilDate instead of the ISO parser that is used for stored rows.
            String changeTime = JSONHelper.getOptionalStringValue(json_obj, "ChangeTime");
            this.ChangeDateTime = DateUtils.parseMSEvilDate(changeTime);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getByEquipmentIdSql(long equipmentId) {
        // The id is concatenated as a number; for example, 42 gives SELECT * FROM EquipmentHistory
        // WHERE OSEquipID=42.
        return "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + col_OSEquipID.name + "=" + equipmentId;
    }

    /**
     * ids is appended verbatim after IN, so the caller passes the parenthesized list itself; for
     * example, "(3,7)" yields DELETE FROM EquipmentHistory WHERE OSEquipID IN (3,7).
     */
    public static String getDeleteByEquipmentItemIdSQL(StringBuilder ids) {
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM ").append(DB_TABLE_NAME).append(" WHERE ").append(col_OSEquipID.name).append(" IN ").append(ids);
        return sb.toString();
    }
}
