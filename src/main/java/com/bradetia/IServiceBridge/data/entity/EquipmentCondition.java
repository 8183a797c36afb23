/*
 * Stores one condition text per row in a single-column table and moves it between SQL, a cursor
 * and JSON. DB_TABLE_SCHEMA creates the table, getPrepareInsertSQL plus bindInsertStatement insert
 * a value, getSelectSQL lists values alphabetically for inflateFromCursor, and getCountSQL counts
 * the rows.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.sb.helpers.JSONHelper;

import org.json.JSONObject;

public class EquipmentCondition extends IEntity {

    public static  String DB_TABLE_NAME = "EquipmentCondition";

    private String Condition;

    /**
     * Index 0 is the only cursor position read, so selected rows must put Condition first.
     */
    public static Endesc col_Condition = new Endesc(0,"Condition","TEXT");

    public static String DB_TABLE_SCHEMA() {

        String ret = "CREATE TABLE IF NOT EXISTS '"+DB_TABLE_NAME+"' ( '"+col_Condition.name+"' "+ col_Condition.attr
                + " )";
        return ret;
    }

    public EquipmentCondition(boolean isItemPreview) {
    }

    public EquipmentCondition(ICursor inStatement) {
        inflateFromCursor(inStatement);
    }

    public EquipmentCondition(JSONObject json) {
        inflateJSON(json);
    }

    public String GetPrepareInsertSQL() {
        return getPrepareInsertSQL();
    }

    public static String getPrepareInsertSQL() {
        return "INSERT INTO " + DB_TABLE_NAME
                + "(" + col_Condition.name
                + ") VALUES (?)";
    }


    /**
     * A bind failure is printed and swallowed, so the caller still gets control back.
     */
    public void bindInsertStatement(IStatement statement) {
        try {
            statement.bind(1, this.getCondition());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void inflateFromCursor(ICursor cr) {
        try {
            setCondition(cr.getString(EquipmentCondition.col_Condition.idx));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void inflateJSON(JSONObject json) {
        setCondition(JSONHelper.getOptionalStringValue(json, "Condition"));

    }

    public String getDeleteSQL() {
        // There is no key column to target a single row; this returns an empty string, and only
        // getClearSQL removes rows.
        return "";
    }

    public static String getClearSQL() {
        return "DELETE FROM " + DB_TABLE_NAME;
    }

    public static String getCountSQL() {
        // The count comes back under the alias qq, so callers read that column name or position 0.
        return "SELECT COUNT(*) as qq FROM " + DB_TABLE_NAME;
    }

    public static String getSelectSQL() {
        return "SELECT * FROM " + DB_TABLE_NAME + " ORDER BY "+ EquipmentCondition.col_Condition.name + " ASC";
    }

    public String getCondition() {
        return Condition;
    }

    public void setCondition(String condition) {
        Condition = condition;
    }
}
