/*
 * Holds a marketing code (id, availability flag, description) taken from JSON and stored in a
 * local SQLite table. inflateJSON fills the object from JSON, the insert statement writes it, and
 * the cursor constructor reads it back. The static clear, count and select statements act on the
 * whole table.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.sb.helpers.JSONHelper;

import org.json.JSONObject;

public class MarketingCode extends IEntity
{
    private long MarketingCodeId;
    private boolean Available;
    private String Description;

    public static String DB_TABLE_NAME = "MarketingCode";
    /**
     * The id column is a plain INTEGER, not a key, so the table accepts repeated ids as separate
     * rows.
     */
    public static Endesc col_MarketingCodeId = new Endesc(0, "MarketingCodeId", "INTEGER");
    /**
     * Availability is stored as INTEGER 1 or 0, since the column has no boolean type.
     */
    public static Endesc col_Available = new Endesc(1, "Available", "INTEGER");
    public static Endesc col_Description = new Endesc(2, "Description", "TEXT");

    public static String  DB_TABLE_SCHEMA()
    {
        return "CREATE TABLE IF NOT EXISTS '"+DB_TABLE_NAME+"' ( "
                +"'"+col_MarketingCodeId.name+"' "+col_MarketingCodeId.attr+","
                +"'"+col_Available.name+"' "+col_Available.attr+","
                +"'"+col_Description.name+"' "+col_Description.attr
                +" )";
    }

    public MarketingCode(boolean temp)
    {
    }

    public MarketingCode(ICursor cursor)
    {
        inflateFromCursor(cursor);
    }

    public MarketingCode(JSONObject row)
    {
        inflateJSON(row);
    }

    public String GetPrepareInsertSQL() { return getPrepareInsertSQL(); }
    public static String getPrepareInsertSQL()
    {
        return "INSERT INTO " + DB_TABLE_NAME + "(" + col_MarketingCodeId.name + "," + col_Available.name + "," + col_Description.name +
                ") VALUES (?,?,?)";
    }

    public void bindInsertStatement(IStatement statement)
    {
        try
        {
            statement.bindLong(1, getMarketingCodeId());
            // Writes true as 1 and false as 0, the form inflateFromCursor expects.
            statement.bind(2, isAvailable() ? 1L : 0L);
            statement.bind(3, getDescription());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void inflateFromCursor(ICursor cursor)
    {
        try
        {
            setMarketingCodeId(cursor.getLong(col_MarketingCodeId.idx));
            // Only a stored 1 reads as available; 0 or any other number reads as false.
            setAvailable(cursor.getInteger(col_Available.idx) == 1);
            setDescription(cursor.getString(col_Description.idx));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void inflateJSON(JSONObject row)
    {
        // Missing keys fall back to defaults: optLong gives 0 for the id and optBoolean gives
        // false for Available.
        setMarketingCodeId(row.optLong("MarketingCodeId", 0L));
        setAvailable(row.optBoolean("Available"));
        setDescription(JSONHelper.getOptionalStringValue(row, "Description"));
    }

    public static String getClearSQL()
    {
        return "DELETE FROM " + DB_TABLE_NAME;
    }

    public static String getCountSQL()
    {
        // The count is returned under the alias qq.
        return "SELECT COUNT(*) as qq FROM " + DB_TABLE_NAME;
    }

    public static String getSelectSQL()
    {
        // Sorted by description with SQLite's default binary comparison, so uppercase letters sort
        // before lowercase.
        return "SELECT * FROM " + DB_TABLE_NAME + " ORDER BY " + col_Description.name + " ASC";
    }

    public String getDeleteSQL()
    {
        return "";
    }

    public long getMarketingCodeId()
    {
        return MarketingCodeId;
    }

    public void setMarketingCodeId(long marketingCodeId)
    {
        MarketingCodeId = marketingCodeId;
    }

    public boolean isAvailable()
    {
        return Available;
    }

    public void setAvailable(boolean available)
    {
        Available = available;
    }

    public String getDescription()
    {
        return Description;
    }

    public void setDescription(String description)
    {
        Description = description;
    }
}
