/*
 * Maps one Kit row between the Kit table, cursor rows and JSON, and builds the SQL strings that
 * act on that table. The Endesc indexes fix the column order shared by the schema, the insert list
 * and inflateFromCursor, and the placeholder positions in the bind methods must follow
 * GetPrepareInsertSQL and GetPrepareUpdateSQL. JSON inflation also fills the KitProducts and
 * KitServices vectors with Product and Service objects, which the table columns and the cursor
 * path do not carry. getSearchSQL builds a LIKE query over kit number and kit name for text
 * search, or lists every kit.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntityUD;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.sb.helpers.JSONHelper;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class Kit extends IEntityUD
{
    public static String DB_TABLE_NAME = "Kit";

    public static Endesc col_KitID               = new Endesc(0, "KitID", "INTEGER");
    public static Endesc col_KitDescription      = new Endesc(1, "KitDescription", "TEXT");
    public static Endesc col_KitName             = new Endesc(2, "KitName", "TEXT");
    public static Endesc col_KitNumber           = new Endesc(3, "KitNumber", "TEXT");
    public static Endesc col_LockItems           = new Endesc(4, "LockItems", "INTEGER");  // 1 = true
    public static Endesc col_InvPrintMode        = new Endesc(5, "InvPrintMode", "INTEGER");

    /**
     * Six columns, quoted and typed from their Endesc entries in index order; IF NOT EXISTS lets
     * it run against an existing table without error.
     */
    static public String DB_TABLE_SCHEMA()
    {
            return "CREATE TABLE IF NOT EXISTS '" + Kit.DB_TABLE_NAME + "' ( " +
            "'" + col_KitID.name + "' " + col_KitID.attr + "," +
            "'" + col_KitDescription.name + "' " + col_KitDescription.attr + "," +
            "'" + col_KitName.name + "' " + col_KitName.attr + "," +
            "'" + col_KitNumber.name + "' " + col_KitNumber.attr + "," +
            "'" + col_LockItems.name + "' " + col_LockItems.attr + "," +
            "'" + col_InvPrintMode.name + "' " + col_InvPrintMode.attr +
            " )";
    }






    /**
     * Quantity starts at 1.0 and is neither stored in the table nor read from JSON in this class.
     */
    public Double _qty = new Double(1.0);


    /**
     * Reads by Endesc index 0 to 5; KitProducts and KitServices stay empty on this path.
     */
    public Kit(ICursor cursor)
    {
        inflateFromCursor(cursor);
    }

    public Kit(JSONObject json)
    {
        inflateJSON(json);
    }


    /**
     * Leaves every field at its default; the argument is not read.
     */
    public Kit(boolean sekParams)
    {
    }




    @Override
    public long GetId()
    {
        return getKitID();
    }

    @Override
    public String GetDeleteSQL()
    {
        // Keys on the KitID value from getKitID(), as getDeleteSQL does.
        return "DELETE FROM " + Kit.DB_TABLE_NAME + " WHERE " + col_KitID.name + "=" + getKitID();
    }

    @Override
    public String GetSelectIdsSQL(String ids)
    {
        // ids is placed verbatim inside IN (...), so a list such as "5,9" yields IN (5,9).
        return  "SELECT "+ col_KitID.name + " FROM " + Kit.DB_TABLE_NAME +
                " WHERE " + col_KitID.name + " IN (" + ids + ")";
    }

    /**
     * entityId, lastChangeMs and lastChangeType come only from inflateJSON and are not table
     * columns, so a Kit read from a cursor keeps 0, 0 and an empty string.
     */
    private long entityId = 0;

    @Override
    public long getEntityId()
    {
        return entityId;
    }

    public void setEntityId(long id)
    {
        entityId = id;
    }

    private long lastChangeMs   = 0;

    @Override
    public long getLastChangeMs()
    {
        return lastChangeMs;
    }

    public void setLastChangeMs(long ms)
    {
        lastChangeMs = ms;
    }

    private String lastChangeType = "";

    @Override
    public String getLastChangeType()
    {
        return lastChangeType;
    }

    public void setLastChangeType(String t)
    {
        lastChangeType = t;
    }

    @Override
    public String GetPrepareInsertSQL()
    {
        return Kit.getPrepareInsertSQL();
    }

    /* word to the wise: this sql and the prepared statement/bind has to be same
    */
    static public String getPrepareInsertSQL()
    {
        return "INSERT INTO " + Kit.DB_TABLE_NAME + "(" +
                col_KitID.name + "," + col_KitDescription.name + "," + col_KitName.name + "," +
                col_KitNumber.name + "," + col_LockItems.name + "," + col_InvPrintMode.name + ") VALUES (?,?,?,?,?,?)";
    }

    @Override
    public void bindInsertStatement(IStatement statement)
    {
        try
        {
            // Positions 1 to 6 follow the column list of getPrepareInsertSQL.
            statement.bindLong(1, this.getKitID());
            statement.bind(2, this.getKitDescription());
            statement.bind(3, this.getKitName());
            statement.bind(4, this.getKitNumber());
            // LockItems becomes 1 or 0, which inflateFromCursor reads back with its == 1 test.
            statement.bind(5, this.getLockItems() ? 1L : 0L);
            statement.bind(6, this.getInvPrintMode());

        }
        catch (Exception e)
        {
            // A binding exception is printed and swallowed, so the caller is not told that binding
            // stopped early.
            e.printStackTrace();
        }
    }

    @Override
    public String GetPrepareUpdateSQL()
    {
        // KitID sits in the WHERE clause, so it is the last placeholder, number 6, rather than the
        // first as in the insert.
        return "UPDATE " + Kit.DB_TABLE_NAME +
                " SET " + " " +
                col_KitDescription.name + "=?," +
                col_KitName.name + "=?," +
                col_KitNumber.name + "=?," +
                col_LockItems.name + "=?," +
                col_InvPrintMode.name + "=?" +
                " WHERE " + col_KitID.name + "=?";
    }

    @Override
    public void BindUpdateStatement(IStatement statement, IEntityUD entity)
    {
        try
        {
            // Values come from the passed entity, not from this; a non-Kit argument throws
            // ClassCastException, which the catch prints.
            Kit e = (Kit)entity;
            statement.bind(1, e.getKitDescription());
            statement.bind(2, e.getKitName());
            statement.bind(3, e.getKitNumber());
            statement.bind(4, e.getLockItems() ? 1L : 0L);
            statement.bind(5, e.getInvPrintMode());
            statement.bindLong(6, e.getKitID());

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void inflateFromCursor(ICursor cursor)
    {
        try
        {
            setKitID(cursor.getLong(col_KitID.idx));
            setKitDescription(cursor.getString(col_KitDescription.idx));
            setKitName(cursor.getString(col_KitName.idx));
            setKitNumber(cursor.getString(col_KitNumber.idx));
            // Only a stored 1 reads as true.
            setLockItems(cursor.getInteger(col_LockItems.idx) == 1 ? true : false);
            setInvPrintMode(cursor.getInteger(col_InvPrintMode.idx));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * In this class only inflateJSON adds to these vectors, and it appends without clearing, so a
     * second inflateJSON call on the same Kit adds the entries again.
     */
    public Vector<Product> KitProducts = new Vector<Product>();
    public Vector<Service> KitServices = new Vector<Service>();


    @Override
    public void inflateJSON(JSONObject json)
    {

        // A missing KitId falls back to -1, InvPrintMode to 0, LockItems to false, EntityId and
        // LastChangeMS to 0, and LastChangeType to "I".
        setKitID(json.optLong("KitId", -1));
        setKitDescription(JSONHelper.getOptionalStringValue(json, "KitDescription"));
        setKitName(JSONHelper.getOptionalStringValue(json, "KitName"));
        setKitNumber(JSONHelper.getOptionalStringValue(json, "KitNumber"));
        setLockItems(json.optBoolean("LockItems", false));
        setInvPrintMode(json.optInt("InvPrintMode", 0));
        setEntityId(json.optLong("EntityId", 0));
        setLastChangeMs(json.optLong("LastChangeMS", 0));
        setLastChangeType(JSONHelper.getOptionalStringValue(json, "LastChangeType", "I"));

        // A missing KitProducts array is skipped, and elements that are not JSON objects are
        // ignored, so the vector gets one Product per object entry.
        JSONArray arr = json.optJSONArray("KitProducts");
        if (arr != null)
        {
            for (int i = 0; i < arr.length(); i++)
            {
                JSONObject p = arr.optJSONObject(i);
                if (p != null)
                    KitProducts.add(new Product(p));

            }
        }

        // Same handling for KitServices, giving one Service per object entry.
        arr = json.optJSONArray("KitServices");
        if (arr != null)
        {
            for (int i = 0; i < arr.length(); i++)
            {
                JSONObject p = arr.optJSONObject(i);
                if (p != null)
                {
                    KitServices.add(new Service(p));
                }
            }
        }


    }

    public String getDeleteSQL()
    {
        return "DELETE FROM " + Kit.DB_TABLE_NAME + " WHERE " + col_KitID.name + "=" + getKitID();
    }

    public static String getSelectSQL(long KitID) {
        // The ID is written into the text, e.g. 12 gives SELECT * FROM Kit WHERE KitID=12.
        return "SELECT * FROM " + Kit.DB_TABLE_NAME + " WHERE " + col_KitID.name + "=" + KitID;
    }

    public static String getClearSQL()
    {
        // Removes every row of the table, with no condition.
        return "DELETE FROM " + Kit.DB_TABLE_NAME;
    }


    private long KitID;

    private String KitDescription;

    private String KitName;

    private String KitNumber;

    private boolean  LockItems;

    private int InvPrintMode;

    public long getKitID() {
        return KitID;
    }

    public void setKitID(long KitID) {
        this.KitID = KitID;
    }

    public String getKitDescription() {
        return KitDescription;
    }

    public void setKitDescription(String KitDescription) {
        this.KitDescription = KitDescription;
    }

    public String getKitName() {
        return KitName;
    }

    public void setKitName(String KitName) {
        this.KitName = KitName;
    }

    public String getKitNumber() {
        return KitNumber;
    }

    public void setKitNumber(String PartNumber) {
        KitNumber = PartNumber;
    }

    public void setLockItems(boolean lockItems) {
        LockItems = lockItems;
    }

    public boolean getLockItems() {
        return LockItems;
    }

    public void setInvPrintMode(int invPrintMode) {
        InvPrintMode = invPrintMode;
    }

    public int getInvPrintMode() {
        return InvPrintMode;
    }

    @Override
    public String toString()
    {
        // Joins number and name with two spaces, e.g. number "K-10" and name "Filter" give "K-10
        // Filter"; a null field prints as "null".
        return KitNumber + "  " + KitName;
    }

    public static String getSearchSQL(String part)
    {
        String sql = "SELECT * FROM " + Kit.DB_TABLE_NAME;

            // The text "..." means no filter, so every kit is returned, sorted by name.
            if (!part.equals("..."))
            {
                // escape quotes so the search text stays inside the SQL string literal
                String escaped = part.replace("'", "''");
                // For example, part "O'Neil" becomes '%O''Neil%' in both the KitNumber and the
                // KitName test, joined by OR.
                sql += " WHERE " + col_KitNumber.name + " LIKE '%" + escaped + "%' OR " + col_KitName.name + " LIKE '%" + escaped + "%'";
            }

            sql += " ORDER BY " + col_KitName.name;

        return sql;
    }


}
