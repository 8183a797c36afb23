/*
 * Maps one KBItem row between the KBItem SQLite table, a cursor row, a JSON object and a
 * JobAttachment, and builds the SQL strings that a caller runs against that table. Each column is
 * an Endesc whose index is both its position in the CREATE TABLE and the cursor column read back,
 * so the schema, insert, update and cursor code must keep the same order. The caller prepares the
 * SQL from GetPrepareInsertSQL or GetPrepareUpdateSQL and then hands the statement to the matching
 * bind method, which fills the placeholders by position. The static select builders filter on
 * KB_ItemType and KB_Display=1, and for customers, locations, equipment and jobs they also join
 * another table on KB_ItemId.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntityUD;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.sb.helpers.JSONHelper;

import org.json.JSONObject;

public class KBItem extends IEntityUD
{
    private long    ID;
    private String  Description;
    private String  Name;
    /**
     * Starts true, and in this class only the JobAttachment constructor sets it to false.
     */
    public boolean parseFileName = true;

    public String _sepTitle;

    public static String DB_TABLE_NAME    = "KBItem";
    /**
     * The first Endesc argument is the zero-based cursor column index and matches the column's
     * position in the schema, the insert list and inflateFromCursor; the third is the SQL type.
     */
    public static Endesc col_ID          = new Endesc(0, "KB_ID", "INTEGER");
    public static Endesc col_Description = new Endesc(1, "KB_Description", "TEXT");
    public static Endesc col_Name        = new Endesc(2, "KB_Name", "TEXT");
    public static Endesc col_ItemId      = new Endesc(3, "KB_ItemId", "INTEGER");
    public static Endesc col_ItemType    = new Endesc(4, "KB_ItemType", "INTEGER");
    public static Endesc col_Type        = new Endesc(5, "KB_Type", "INTEGER");
    public static Endesc col_Link        = new Endesc(6, "KB_Link", "TEXT");
    public static Endesc col_Reminder    = new Endesc(7, "KB_Reminder", "INTEGER");
    public static Endesc col_Display     = new Endesc(8, "KB_Display", "INTEGER");

    /**
     * Builds the CREATE TABLE text from the Endesc names and types in index order, quoting each
     * identifier in single quotes; IF NOT EXISTS lets it run again on an existing table without
     * error.
     */
    static public String DB_TABLE_SCHEMA()
    {

        return  "CREATE TABLE IF NOT EXISTS '" + KBItem.DB_TABLE_NAME + "' " +
                "(  " +
                "'" + col_ID.name + "' " + col_ID.attr + "," +
                "'" + col_Description.name + "' " + col_Description.attr + "," +
                "'" + col_Name.name + "' " + col_Name.attr + "," +
                "'" + col_ItemId.name + "' " + col_ItemId.attr + "," +
                "'" + col_ItemType.name + "' " + col_ItemType.attr + "," +
                "'" + col_Type.name + "' " + col_Type.attr + "," +
                "'" + col_Link.name + "' " + col_Link.attr + "," +
                "'" + col_Reminder.name + "' " + col_Reminder.attr + "," +
                "'" + col_Display.name + "' " + col_Display.attr +
                " )";
    }


    /**
     * Copies file name, URL, KB item type and description from the attachment; ID, ItemId,
     * ItemType, Reminder and Display keep their Java defaults of 0 and false.
     */
    public KBItem(JobAttachment a)
    {
        this.setName(a.getFileName());
        this.setLink(a.getURL());
        this.setType(a.getKBItemType());
        this.setDescription(a.getDescription());
        parseFileName = false;
    }

    /**
     * Reads columns by Endesc index, so the cursor must put the nine KBItem columns first, as
     * SELECT * FROM KBItem does both alone and with the joins below.
     */
    public KBItem(ICursor cursor)
    {
        inflateFromCursor(cursor);

    }

    public KBItem(JSONObject json)
    {
        inflateJSON(json);
    }

    /**
     * Leaves every field at its default; the flag argument is not read.
     */
    public KBItem(boolean sep)
    {
    }


    @Override
    public long GetId()
    {
        return getID();
    }

    @Override
    public String GetDeleteSQL()
    {
        // Deletes by KB_ID with the ID written into the text, e.g. ID 15 gives DELETE FROM KBItem
        // WHERE KB_ID=15; the text is the same as getDeleteSQL.
        return "DELETE FROM " + KBItem.DB_TABLE_NAME + " WHERE " + col_ID.name + "=" + getID();
    }

    @Override
    public String GetSelectIdsSQL(String ids)
    {
        // ids is placed verbatim between the parentheses, so the caller passes a comma-separated
        // list such as "3,7" to get IN (3,7).
        return  "SELECT "+ col_ID.name + " FROM " + KBItem.DB_TABLE_NAME +
                " WHERE " + col_ID.name + " IN (" + ids + ")";
    }

    /**
     * entityId, lastChangeMs and lastChangeType are set in inflateJSON but are not among the table
     * columns, so an item read from a cursor keeps 0, 0 and an empty string.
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
        return KBItem.getPrepareInsertSQL();
    }

    static public String getPrepareInsertSQL()
    {
        // This column order fixes the placeholder positions that bindInsertStatement fills, from 1
        // for KB_ID through 9 for KB_Display.
        return "INSERT INTO " + KBItem.DB_TABLE_NAME + "(" +
                col_ID.name + "," + col_Description.name + "," +  col_Name.name + "," +
                col_ItemId.name + "," + col_ItemType.name + "," + col_Type.name +  "," +
                col_Link.name + "," + col_Reminder.name + "," + col_Display.name + ") VALUES (?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public void bindInsertStatement(IStatement statement)
    {
        // A binding exception is printed and swallowed, so binding stops at the failing
        // placeholder and the caller is not told.
        try
        {
            statement.bindLong(1, this.getID());
            statement.bind(2, this.getDescription());
            statement.bind(3, this.getName());
            statement.bindLong(4, this.getItemId());
            statement.bindLong( 5, this.getItemType());
            statement.bindLong(6, this.getType());
            statement.bind(7, this.getLink());
            // Booleans are stored as 1 or 0, matching the == 1 test in inflateFromCursor.
            statement.bind(8, this.isReminder()? 1L:0L);
            statement.bind(9, this.isDisplay()? 1L:0L);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public String GetPrepareUpdateSQL()
    {
        // KB_ID sits in the WHERE clause here, so it is the ninth placeholder rather than the
        // first as in the insert.
        return "UPDATE " + KBItem.DB_TABLE_NAME +
                " SET " + " " +
                col_Description.name + "=?," +
                col_Name.name + "=?," +
                col_ItemId.name + "=?," +
                col_ItemType.name + "=?," +
                col_Type.name + "=?," +
                col_Link.name + "=?," +
                col_Reminder.name + "=?," +
                col_Display.name + "=?" +
                " WHERE " + col_ID.name + "=?";
    }

    @Override
    public void BindUpdateStatement(IStatement statement, IEntityUD entity)
    {
        try
        {
            // Values come from the passed entity, not from this; a non-KBItem argument throws
            // ClassCastException, which the catch below prints.
            KBItem e = (KBItem) entity;

            statement.bind(1, e.getDescription());
            statement.bind(2, e.getName());
            statement.bindLong(3, e.getItemId());
            statement.bindLong(4, e.getItemType());
            statement.bindLong(5, e.getType());
            statement.bind(6, e.getLink());
            statement.bind(7, e.isReminder()? 1L:0L);
            statement.bind(8, e.isDisplay()? 1L:0L);
            statement.bindLong(9, e.getID());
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
            setID(cursor.getLong(col_ID.idx));
            setDescription(cursor.getString(col_Description.idx));
            setName(cursor.getString(col_Name.idx));
            setItemId(cursor.getLong(col_ItemId.idx));
            setItemType(cursor.getLong(col_ItemType.idx));
            setType(cursor.getLong(col_Type.idx));
            setLink(cursor.getString(col_Link.idx));
            // Any stored value other than 1, including 0, reads as false.
            setReminder(cursor.getInteger(col_Reminder.idx) == 1);
            setDisplay(cursor.getInteger(col_Display.idx) == 1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void inflateJSON(JSONObject json)
    {
        // A missing Id or ItemId falls back to -1, Reminder and Display to false, EntityId and
        // LastChangeMS to 0, and LastChangeType to "I".
        setID(json.optLong("Id", -1));
        setDescription(JSONHelper.getOptionalStringValue(json, "Description"));
        setName(JSONHelper.getOptionalStringValue(json, "Name"));

        setItemId(json.optLong("ItemId", -1));
        String type = JSONHelper.getOptionalStringValue(json, "ItemType");
        // Starts at 0, so an ItemType letter not listed below gives the same value as "S".
        int itemType = 0;

        // map the server's item type letter to the stored numeric item type
        switch (type)
        {
            case "C":
                // 101 is the item type that the customer and job queries below filter on.
                itemType = 101;
                break;

            case "L":
                // 102 is the item type that the location queries below filter on.
                itemType = 102;
                break;

            case "P":
                itemType = 1;
                break;

            case "E":
                // 100 is the item type that the equipment query below filters on.
                itemType = 100;
                break;

            case "S":
                itemType = 0;
                break;
        }

        setItemType(itemType);
        // optLong without a fallback yields 0 when Type is missing or not numeric.
        setType(json.optLong("Type"));
        setLink(JSONHelper.getOptionalStringValue(json, "Link"));
        setReminder(json.optBoolean("Reminder", false));
        setDisplay(json.optBoolean("Display", false));
        setEntityId(json.optLong("EntityId", 0));
        setLastChangeMs(json.optLong("LastChangeMS", 0));
        setLastChangeType(JSONHelper.getOptionalStringValue(json, "LastChangeType","I"));

    }

    public String getDeleteSQL()
    {
        return "DELETE FROM " + KBItem.DB_TABLE_NAME + " WHERE " + col_ID.name + "=" + getID();
    }



    /**
     * Removes every row of the table, with no condition.
     */
    public static String getClearSQL()
    {
        return "DELETE FROM " + KBItem.DB_TABLE_NAME;
    }

    public static String getSelectByCustomerEntityId(long id)
    {
        // Joins the customer row whose customer ID equals KB_ItemId and keeps displayed type-101
        // items for the customer with that rowid; e.g. id 4 ends the text with AND <customer
        // table>.rowid=4.
        return "SELECT * FROM " + KBItem.DB_TABLE_NAME + " INNER JOIN " + CeoCustomer.DB_TABLE_NAME +
                " ON " + CeoCustomer.DB_TABLE_NAME + "." + CeoCustomer.col_CustomerID.name + "=" + col_ItemId.name +
                " WHERE " + col_ItemType.name + "=101" + " AND " + col_Display.name + "=1" +
                " AND " + CeoCustomer.DB_TABLE_NAME + ".rowid=" + id;
    }

    public static String getSelectByLocationEntityId(long id)
    {
        // Same pattern as the customer query, but for type 102, joined through the location ID and
        // selected by the location row's rowid.
        return "SELECT * FROM " + KBItem.DB_TABLE_NAME + " INNER JOIN " + CeoLocation.DB_TABLE_NAME +
                " ON " + CeoLocation.DB_TABLE_NAME + "." + CeoLocation.col_LocationID.name + "=" + col_ItemId.name +
                " WHERE " + col_ItemType.name + "=102" + " AND " + col_Display.name + "=1" +
                " AND " + CeoLocation.DB_TABLE_NAME + ".rowid=" + id;
    }

    public static String getSelectByLocationId(long id)
    {
        // Same join and filters as getSelectByLocationEntityId, but it matches the location ID
        // column instead of the rowid.
        return "SELECT * FROM " + KBItem.DB_TABLE_NAME + " INNER JOIN " + CeoLocation.DB_TABLE_NAME +
                " ON " + CeoLocation.DB_TABLE_NAME + "." + CeoLocation.col_LocationID.name + "=" + col_ItemId.name +
                " WHERE " + col_ItemType.name + "=102" + " AND " + col_Display.name + "=1" +
                " AND " + CeoLocation.DB_TABLE_NAME + "." + CeoLocation.col_LocationID.name + "=" + id;

    }

    public static String getSelectByEquipmentItemEntityId(long id)
    {
        // Type-100 items joined on the equipment item's OSEquipID column and selected by that
        // equipment row's rowid.
        return "SELECT * FROM " + KBItem.DB_TABLE_NAME + " INNER JOIN " + EquipmentItem.DB_TABLE_NAME +
                " ON " + EquipmentItem.DB_TABLE_NAME + "." + EquipmentItem.col_OSEquipID.name + "=" + col_ItemId.name +
                " WHERE " + col_ItemType.name + "=100" + " AND " + col_Display.name + "=1" +
                " AND " + EquipmentItem.DB_TABLE_NAME + ".rowid=" + id;
    }

    public static String getSelectByCustomerId(long customerID)
    {
        // Needs no join because KB_ItemId holds the customer ID, e.g. 42 gives SELECT * FROM
        // KBItem WHERE KB_ItemType=101 AND KB_Display=1 AND KB_ItemId=42.
        return "SELECT * FROM " + KBItem.DB_TABLE_NAME +
                " WHERE " + col_ItemType.name + "=101" + " AND " + col_Display.name + "=1" +
                " AND " + col_ItemId.name + "=" + customerID;
    }

    public static String getSelectByJobId(long jobID)
    {
        // Items reach a job through its customer: the join matches the job's customer ID to
        // KB_ItemId, so every displayed type-101 item of that customer is returned for the given
        // jobID.
        return "SELECT * FROM " + KBItem.DB_TABLE_NAME + " INNER JOIN " + Job.DB_TABLE_NAME +
                " ON " + Job.DB_TABLE_NAME + "." + Job.col_customerID.name + "=" + col_ItemId.name +
                " WHERE " + col_ItemType.name + "=101" + " AND " + col_Display.name + "=1" +
                " AND " + Job.DB_TABLE_NAME + "." + Job.col_jobID.name + "=" + jobID;
    }

    public static String getSelectByJobIdAndType(long jobID, int type)
    {
        // Same customer join as getSelectByJobId, with the item type supplied by the caller
        // instead of 101.
        return "SELECT * FROM " + KBItem.DB_TABLE_NAME + " INNER JOIN " + Job.DB_TABLE_NAME +
                " ON " + Job.DB_TABLE_NAME + "." + Job.col_customerID.name + "=" + col_ItemId.name +
                " WHERE " + col_ItemType.name + "=" + type + " AND " + col_Display.name + "=1" +
                " AND " + Job.DB_TABLE_NAME + "." + Job.col_jobID.name + "=" + jobID;
    }

    public long getID()
    {
        return ID;
    }

    public void setID(long ID)
    {
        this.ID = ID;
    }

    public String getDescription()
    {
        return Description;
    }

    public void setDescription(String description)
    {
        Description = description;
    }

    public String getName()
    {
        return Name;
    }

    public void setName(String name)
    {
        Name = name;
    }

    public long getItemId()
    {
        return ItemId;
    }

    public void setItemId(long itemId)
    {
        ItemId = itemId;
    }

    public long getItemType()
    {
        return ItemType;
    }

    public void setItemType(long itemType)
    {
        ItemType = itemType;
    }

    public long getType()
    {
        return Type;
    }

    public void setType(long type)
    {
        Type = type;
    }

    public String getLink()
    {
        // The literal text "null" reads back as an empty string.
        if (StringUtilis.strEqual("null", Link))
            return "";
        return Link;
    }

    public void setLink(String link)
    {
        Link = link;
    }

    public boolean isReminder()
    {
        return Reminder;
    }

    public void setReminder(boolean reminder)
    {
        Reminder = reminder;
    }

    private long     ItemId;
    private long     ItemType;
    private long     Type;
    private String   Link;
    private boolean  Reminder;
    private boolean  Display;
    private String ItemName = "";

    public boolean isDisplay()
    {
        return Display;
    }

    public void setDisplay(boolean display)
    {
        Display = display;
    }

    /**
     * Empty or whitespace-only names read as an empty string; ItemName is not a table column and
     * inflateJSON does not set it.
     */
    public String getItemName()
    {
        if (StringUtilis.strIsEmptyOrWhiteSpace(ItemName))
            return "";
        return ItemName;
    }

    public void setItemName(String itemName)
    {
        ItemName = itemName;
    }

    public boolean _asSeparator = false;
}
