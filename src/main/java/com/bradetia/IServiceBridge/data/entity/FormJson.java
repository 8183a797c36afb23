/*
 * Maps one form definition between a JSON object, the FormJson table and prepared statements. A
 * row is built either from a cursor, which reads columns by the fixed indexes in the Endesc
 * descriptors, or from JSON, which keeps the whole object as text beside a few extracted fields.
 * The schema, the insert column list and the bind positions all follow the descriptor order, so
 * they must change together. Id, Name and Type read the stored JSON text again through a parsed
 * JSONObject that is built once and cached.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.sb.helpers.JSONHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class FormJson extends IEntity {

    public static String DB_TABLE_NAME = "FormJson";
    /**
     * Each descriptor's first argument is the zero-based position that inflateFromCursor reads,
     * which only lines up with SELECT * while it matches the column order in DB_TABLE_SCHEMA.
     */
    public static Endesc col_FormId = new Endesc(0, "FormId", "TEXT");
    public static Endesc col_FormJson = new Endesc(1, "FormJson", "TEXT");
    public static Endesc col_FormType = new Endesc(2, "FormType", "INTEGER");
    public static Endesc col_FormName = new Endesc(3, "FormName", "TEXT");
    public static Endesc col_IsHidden = new Endesc(4, "IsHidden", "INTEGER");

    private String FormId;
    private String FormJson;
    private int FormType;
    private String FormName;
    private boolean IsHidden = false;

    /**
     * Holds the parsed form of FormJson, built on the first MyJson call and then reused;
     * setFormJson does not clear it.
     */
    private JSONObject json = null;

    public FormJson(ICursor cursor) {
        inflateFromCursor(cursor);
    }

    public FormJson(JSONObject obj) {
        inflateJSON(obj);
    }

    public FormJson(boolean i) {

    }

    public static String DB_TABLE_SCHEMA() {
        String schema = "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' ( "
                + "'" + col_FormId.name + "' " + col_FormId.attr
                + ",'" + col_FormJson.name + "' " + col_FormJson.attr
                + ",'" + col_FormType.name + "' " + col_FormType.attr
                + ",'" + col_FormName.name + "' " + col_FormName.attr
                + ",'" + col_IsHidden.name + "' " + col_IsHidden.attr
                + " )";
        return schema;
    }

    public String GetPrepareInsertSQL() {
        return getPrepareInsertSQL();
    }

    public static String getPrepareInsertSQL() {
        // The placeholder order here fixes the 1-based positions used in bindInsertStatement.
        String sql = "INSERT INTO " + DB_TABLE_NAME + "(" + col_FormId.name + "," + col_FormJson.name + "," + col_FormType.name + "," + col_FormName.name + "," + col_IsHidden.name + ") VALUES (?,?,?,?,?)";
        return sql;
    }

    public void bindInsertStatement(IStatement p) {
        // An exception from any bind is printed and swallowed, so the positions after it stay
        // unbound.
        try {
            p.bind(1, getFormId());
            p.bind(2, getFormJson());
            p.bind(3, getFormType());
            p.bind(4, getFormName());
            // The flag is stored as 1 or 0, and inflateFromCursor turns any non-zero value back
            // into true.
            p.bind(5, isHidden() ? 1L : 0L);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void inflateFromCursor(ICursor c) {
        try {
            setFormId(c.getString(col_FormId.idx));
            setFormJson(c.getString(col_FormJson.idx));
            setFormType(c.getInteger(col_FormType.idx));
            setFormName(c.getString(col_FormName.idx));
            setHidden(c.getInteger(col_IsHidden.idx) != 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void inflateJSON(JSONObject obj) {
        // The Id key becomes FormId, and the whole object, not just these fields, is saved as the
        // FormJson text.
        setFormId(JSONHelper.getOptionalStringValue(obj, "Id"));
        setFormJson(obj.toString());
        setFormType(EnumSB.FormTypes.GetFormType(JSONHelper.getOptionalStringValue(obj, "Type")));
        setFormName(JSONHelper.getOptionalStringValue(obj, "Name"));
        // optBoolean gives false when Hidden is absent.
        setHidden(obj.optBoolean("Hidden"));
    }

    public String getDeleteSQL() {
        return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_FormId.name + "='" + sqlText(getFormId()) + "'";
    }

    private static String sqlText(Object v) {
        // Doubles each single quote so the value fits inside a quoted SQL literal: it's becomes
        // it''s.
        return String.valueOf(v).replace("'", "''");
    }

    public static String getSelectSQL() {
        return "SELECT * FROM " + DB_TABLE_NAME;
    }

    public static String getCountByTypeSQL(int ft) {
        // ft is the numeric form type as stored by setFormType, and the count comes back in a
        // column named q.
        return "SELECT COUNT(*) as q FROM " + DB_TABLE_NAME + " WHERE " + col_FormType.name + "=" + ft;
    }

    public static String getClearSQL() {
        return "DELETE FROM " + DB_TABLE_NAME;
    }

    //Utils ------------------------------------------------------------------------------------------------------------------------
    private JSONObject MyJson() {
        // Returns the cached object when one exists; after a JSONException json stays null, so
        // callers get null and the next call parses again.
        if (null != json) return json;

        try {
            json = new JSONObject(getFormJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;

    }

    /**
     * Reads the parsed JSON text, not the FormId column; when the row was built by inflateJSON,
     * both come from the same key.
     */
    public String Id() {
        return JSONHelper.getOptionalStringValue(MyJson(), "Id");
    }

    public String Name() {
        return JSONHelper.getOptionalStringValue(MyJson(), "Name");
    }

    public int Type() {
        return EnumSB.FormTypes.GetFormType(JSONHelper.getOptionalStringValue(MyJson(), "Type"));
    }

    //getters setters ------------------------------------------------------------------------------------------------------------------------

    public String getFormId() {
        return FormId;
    }

    public void setFormId(String formId) {
        FormId = formId;
    }

    public String getFormJson() {
        return FormJson;
    }

    public void setFormJson(String formJson) {
        FormJson = formJson;
    }

    public int getFormType() {
        return FormType;
    }

    public void setFormType(int formType) {
        FormType = formType;
    }

    public String getFormName() {
        return FormName;
    }

    public void setFormName(String formName) {
        FormName = formName;
    }

    public boolean isHidden() {
        return IsHidden;
    }

    public void setHidden(boolean aHidden) {
        IsHidden = aHidden;
    }
}
