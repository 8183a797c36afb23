/*
 * Stores note templates (description, template text and an integer type) loaded from JSON in a
 * local SQLite table with NT_-prefixed columns. Objects come from JSON, from a cursor, or empty,
 * and are written with a three-placeholder insert. They are listed either all together or filtered
 * by type.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.sb.helpers.JSONHelper;

import org.json.JSONObject;

public class NotesTemplate extends IEntity
{
    public static String DB_TABLE_NAME = "NotesTemplate";

    /**
     * The idx values 0 to 2 are the cursor positions of these columns in SELECT * results;
     * getSelectByType appends rowid after them, so the positions still hold there.
     */
    public static Endesc col_Description = new Endesc(0, "NT_Description", "TEXT");
    public static Endesc col_Template = new Endesc(1, "NT_Template", "TEXT");
    public static Endesc col_Type = new Endesc(2, "NT_Type", "INTEGER");

    private String Description;
    private String Template;
    private int Type;
    /**
     * Selection flag kept only in memory; it is in neither the schema nor the insert, so it starts
     * false on every loaded object.
     */
    public boolean isSelected = false;

    public static String  DB_TABLE_SCHEMA()
    {
        return "CREATE TABLE IF NOT EXISTS '"+DB_TABLE_NAME+"' ( "
                +" '"+col_Description.name+"' "+col_Description.attr+","
                +"'"+col_Template.name+"' "+col_Template.attr+","
                +"'"+col_Type.name+"' "+col_Type.attr
                +" )";
    }

    public NotesTemplate(ICursor cursor) {
        inflateFromCursor(cursor);
    }

    public NotesTemplate(JSONObject row) {
        inflateJSON(row);
    }

    public NotesTemplate(boolean temp) { }

    public String getTemplate() {
        return Template;
    }

    public void setTemplate(String template) {
        Template = template;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        Type = type;
    }

    public String GetPrepareInsertSQL() {
        return getPrepareInsertSQL();
    }
    public static String getPrepareInsertSQL() {
        return "INSERT INTO " + DB_TABLE_NAME + "(" + col_Description.name + "," +
                col_Template.name + "," + col_Type.name
                + ") VALUES (?,?,?)";
    }
    public void bindInsertStatement(IStatement statement) {
        try {
            statement.bind(1, getDescription());
            statement.bind(2, getTemplate());
            statement.bind(3, getType());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void inflateFromCursor(ICursor cursor)
    {
        super.inflateFromCursor(cursor);
        try {
            setDescription(cursor.getString(col_Description.idx));
            setTemplate(cursor.getString(col_Template.idx));
            setType(cursor.getInteger(col_Type.idx));
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void inflateJSON(JSONObject row)
    {
        setDescription(JSONHelper.getOptionalStringValue(row, "Description"));
        setTemplate(JSONHelper.getOptionalStringValue(row, "Template"));
        // optInt yields 0 when Type is missing or not numeric.
        setType(row.optInt("Type"));
    }

    public static String getClearSQL()
    {
        return "DELETE FROM " + DB_TABLE_NAME;
    }

    /**
     * Orders by description with case-sensitive comparison, unlike getSelectByType.
     */
    public static String getSelectSQL() { return "SELECT * FROM " + DB_TABLE_NAME + " ORDER BY " + col_Description.name + " ASC"; }

    /**
     * The int type is written into the SQL directly, so type 2 gives WHERE NT_Type=2; rows are
     * ordered by description ignoring case, and rowid is added as the last column.
     */
    public static String getSelectByType(int type)
    {
        return "SELECT *, rowid FROM " + DB_TABLE_NAME + " WHERE " +
                col_Type.name + "=" + type + " ORDER BY " + col_Description.name + " COLLATE NOCASE";
    }
}
