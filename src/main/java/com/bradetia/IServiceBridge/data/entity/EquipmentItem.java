/*
 * Maps one equipment record between a local SQL table, server JSON and editing code. Column
 * descriptors carry each column's name, SQL type and cursor position; static builders turn them
 * into CREATE, INSERT, UPDATE, DELETE and SELECT text, and the bind methods fill the 56 insert and
 * 54 update parameters in that same column order. An item is filled from a cursor row, which also
 * picks up status names and a job id when the select adds them, or from a server JSON object,
 * which also brings custom fields, history entries and a service schedule that is given the item's
 * id. A dirty counter and a delete marker track pending local changes and rows to prune, and
 * getUpdateOSEquipID can later replace the negative id given to locally created items. The
 * t-prefixed fields hold a snapshot taken by initTempValues or initTempExtraFieldsValues, which
 * isFieldsChanged and isExtraFieldsChanged compare against and the reset methods write back.
 */
package com.bradetia.IServiceBridge.data.entity;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.bradetia.IServiceBridge.data.Binder;
import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntityUD;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.iview.ICustomFieldsOwner;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.equipment.serviceschedule.entity.ServiceSchedule;
import com.bradetia.SysLog;
import com.bradetia.sb.helpers.JSONHelper;

import java.util.Calendar;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves two roles: the persistence hooks of IEntityUD (SQL text, statement binding, cursor and
 * JSON inflation) and the numbered extra-field access of ICustomFieldsEntity through
 * getExtraFieldValue.
 */
public class EquipmentItem extends IEntityUD implements ICustomFieldsOwner.ICustomFieldsEntity {

    final public static int MAX_DEPTH_LEVEL = 300;

    public static String DB_TABLE_NAME = "EquipmentItem";
    /**
     * The leading numbers 0 to 55 follow the same order as the columns in DB_TABLE_SCHEMA and the
     * INSERT list, and inflateFromCursor reads each value at its descriptor's idx. A query using
     * e.* or * must therefore return the table columns in this order. Adding a column means
     * changing the schema, the insert list, both bind methods, update and both inflate methods
     * together.
     */
    public static Endesc col_OSEquipID = new Endesc(0, "OSEquipID", "INTEGER");
    public static Endesc col_LocationID = new Endesc(1, "LocationID", "INTEGER");
    public static Endesc col_CustomerID = new Endesc(2, "CustomerID", "INTEGER");
    public static Endesc col_StatusID = new Endesc(3, "StatusID", "INTEGER");
    public static Endesc col_SubStatusID = new Endesc(4, "SubStatusID", "INTEGER");
    public static Endesc col_InstallDate = new Endesc(5, "InstallDate", "TEXT");
    public static Endesc col_RemovalDate = new Endesc(6, "RemovalDate", "TEXT");
    public static Endesc col_Manufac = new Endesc(7, "Manufac", "TEXT");
    public static Endesc col_ModelNo = new Endesc(8, "ModelNo", "TEXT");
    public static Endesc col_PartNo = new Endesc(9, "PartNo", "TEXT");
    public static Endesc col_SerialNumber = new Endesc(10, "SerialNumber", "TEXT");
    public static Endesc col_ParentID = new Endesc(11, "ParentID", "INTEGER");
    public static Endesc col_RowLevel = new Endesc(12, "RowLevel", "INTEGER");
    public static Endesc col_ReplaceForID = new Endesc(13, "ReplaceForID",
            "INTEGER");
    public static Endesc col_Notes = new Endesc(14, "Notes", "TEXT");
    public static Endesc col_Warranty = new Endesc(15, "Warranty", "INTEGER"); // boolean
    public static Endesc col_WarrStartDate = new Endesc(16, "WarrStartDate", "TEXT");
    public static Endesc col_WarrEndDate = new Endesc(17, "WarrEndDate", "TEXT");

    public static Endesc col_Extra1 = new Endesc(18, "Extra1", "TEXT");
    public static Endesc col_Extra2 = new Endesc(19, "Extra2", "TEXT");
    public static Endesc col_Extra3 = new Endesc(20, "Extra3", "TEXT");
    public static Endesc col_Extra4 = new Endesc(21, "Extra4", "TEXT");
    public static Endesc col_Extra5 = new Endesc(22, "Extra5", "TEXT");
    public static Endesc col_Extra6 = new Endesc(23, "Extra6", "TEXT");
    public static Endesc col_Extra7 = new Endesc(24, "Extra7", "TEXT");
    public static Endesc col_Extra8 = new Endesc(25, "Extra8", "TEXT");
    public static Endesc col_Extra9 = new Endesc(26, "Extra9", "TEXT");
    public static Endesc col_Extra10 = new Endesc(27, "Extra10", "TEXT");

    public static Endesc col_Extra11 = new Endesc(28, "Extra11", "TEXT");
    public static Endesc col_Extra12 = new Endesc(29, "Extra12", "TEXT");
    public static Endesc col_Extra13 = new Endesc(30, "Extra13", "TEXT");
    public static Endesc col_Extra14 = new Endesc(31, "Extra14", "TEXT");
    public static Endesc col_Extra15 = new Endesc(32, "Extra15", "TEXT");
    public static Endesc col_Extra16 = new Endesc(33, "Extra16", "TEXT");
    public static Endesc col_Extra17 = new Endesc(34, "Extra17", "TEXT");
    public static Endesc col_Extra18 = new Endesc(35, "Extra18", "TEXT");
    public static Endesc col_Extra19 = new Endesc(36, "Extra19", "TEXT");
    public static Endesc col_Extra20 = new Endesc(37, "Extra20", "TEXT");

    public static Endesc col_Extra21 = new Endesc(38, "Extra21", "TEXT");
    public static Endesc col_Extra22 = new Endesc(39, "Extra22", "TEXT");
    public static Endesc col_Extra23 = new Endesc(40, "Extra23", "TEXT");
    public static Endesc col_Extra24 = new Endesc(41, "Extra24", "TEXT");
    public static Endesc col_Extra25 = new Endesc(42, "Extra25", "TEXT");

    /**
     * The dirty column is a counter, not a flag: SetDirtyUpdate and the dirty SQL builders raise
     * it by one and lower it by one, never below 0.
     */
    public static Endesc col_dirty = new Endesc(43, "dirty", "INTEGER");
    /**
     * getMarkForDeletionSQL sets this to 1 on clean rows. bindInsertStatement and
     * BindUpdateStatement write it back as 0, so getMarkedForDeletionDeleteSQL removes only rows
     * that were neither dirty nor rewritten since the marking.
     */
    public static Endesc col_delete = new Endesc(44, "deleteMarker", "INTEGER"); // boolean
    public static Endesc col_own = new Endesc(45, "own", "INTEGER"); // boolean

    public static Endesc col_Condition = new Endesc(46, "Condition", "TEXT");
    public static Endesc col_Status = new Endesc(47, "Status", "TEXT");
    public static Endesc col_R00Number = new Endesc(48, "R00Number", "TEXT");
    public static Endesc col_AccessCardNumber = new Endesc(49, "AccessCardNumber", "TEXT");
    public static Endesc col_EquipmentHistory = new Endesc(50, "EquipmentHistory", "TEXT");
    public static Endesc col_LaborWarrEndDate = new Endesc(51, "LaborWarrEndDate", "TEXT");

    public static Endesc col_ContactId = new Endesc(52, "ContactId", "INTEGER");
    public static Endesc col_ModelId = new Endesc(53, "ModelId", "INTEGER");
    public static Endesc col_CategoryId = new Endesc(54, "CategoryId", "INTEGER");
    public static Endesc col_Description = new Endesc(55, "Description", "TEXT");

    // additional columns, for join selects
    public static Endesc col_StatusName = new Endesc(56, "StatusName", "TEXT");
    /**
     * Positions 56 to 58 are not table columns. They exist only in the select lists of the
     * getSelectAllSQL overloads, right after Description, which e.* places at position 55.
     */
    public static Endesc col_SubStatusName = new Endesc(57, "SubStatusName", "TEXT");
    public static Endesc col_JobId = new Endesc(58, "JobId", "INTEGER");

    /**
     * One SpannableString is shared by every EquipmentItem and by every view that shows it; the
     * static block below styles it once, when the class loads.
     */
    public static final SpannableString SerialMissingSpannable = new SpannableString("Serial # Missing");

    static {
        // whole text in red
        SerialMissingSpannable.setSpan(new ForegroundColorSpan(0xFFFF0000), 0, 16, 0);
    }

    /**
     * Because of IF NOT EXISTS, running this on a database that already has the table does
     * nothing, and it never alters an existing table's columns. Names are single-quoted. The
     * column order written here decides the positions that e.* returns, which the idx values
     * assume. The three join-only descriptors are not created as columns.
     */
    public static String DB_TABLE_SCHEMA() {
        return "CREATE TABLE IF NOT EXISTS "
                + "'" + DB_TABLE_NAME + "'"
                + " ( "
                + " '" + col_OSEquipID.name + "'" + " " + col_OSEquipID.attr
                + ",'" + col_LocationID.name + "'" + " " + col_LocationID.attr
                + ",'" + col_CustomerID.name + "'" + " " + col_CustomerID.attr
                + ",'" + col_StatusID.name + "'" + " " + col_StatusID.attr
                + ",'" + col_SubStatusID.name + "'" + " " + col_SubStatusID.attr
                + ",'" + col_InstallDate.name + "'" + " " + col_InstallDate.attr
                + ",'" + col_RemovalDate.name + "'" + " " + col_RemovalDate.attr
                + ",'" + col_Manufac.name + "'" + " " + col_Manufac.attr
                + ",'" + col_ModelNo.name + "'" + " " + col_ModelNo.attr
                + ",'" + col_PartNo.name + "'" + " " + col_PartNo.attr
                + ",'" + col_SerialNumber.name + "'" + " " + col_SerialNumber.attr
                + ",'" + col_ParentID.name + "'" + " " + col_ParentID.attr
                + ",'" + col_RowLevel.name + "'" + " " + col_RowLevel.attr
                + ",'" + col_ReplaceForID.name + "'" + " " + col_ReplaceForID.attr
                + ",'" + col_Notes.name + "'" + " " + col_Notes.attr
                + ",'" + col_Warranty.name + "'" + " " + col_Warranty.attr
                + ",'" + col_WarrStartDate.name + "'" + " "
                + col_WarrStartDate.attr
                + ",'" + col_WarrEndDate.name + "'" + " " + col_WarrEndDate.attr
                + ",'" + col_Extra1.name + "'" + " " + col_Extra1.attr
                + ",'" + col_Extra2.name + "'" + " " + col_Extra2.attr
                + ",'" + col_Extra3.name + "'" + " " + col_Extra3.attr
                + ",'" + col_Extra4.name + "'" + " " + col_Extra4.attr
                + ",'" + col_Extra5.name + "'" + " " + col_Extra5.attr
                + ",'" + col_Extra6.name + "'" + " " + col_Extra6.attr
                + ",'" + col_Extra7.name + "'" + " " + col_Extra7.attr
                + ",'" + col_Extra8.name + "'" + " " + col_Extra8.attr
                + ",'" + col_Extra9.name + "'" + " " + col_Extra9.attr
                + ",'" + col_Extra10.name + "'" + " " + col_Extra10.attr
                + ",'" + col_Extra11.name + "'" + " " + col_Extra11.attr
                + ",'" + col_Extra12.name + "'" + " " + col_Extra12.attr
                + ",'" + col_Extra13.name + "'" + " " + col_Extra13.attr
                + ",'" + col_Extra14.name + "'" + " " + col_Extra14.attr
                + ",'" + col_Extra15.name + "'" + " " + col_Extra15.attr
                + ",'" + col_Extra16.name + "'" + " " + col_Extra16.attr
                + ",'" + col_Extra17.name + "'" + " " + col_Extra17.attr
                + ",'" + col_Extra18.name + "'" + " " + col_Extra18.attr
                + ",'" + col_Extra19.name + "'" + " " + col_Extra19.attr
                + ",'" + col_Extra20.name + "'" + " " + col_Extra20.attr
                + ",'" + col_Extra21.name + "'" + " " + col_Extra21.attr
                + ",'" + col_Extra22.name + "'" + " " + col_Extra22.attr
                + ",'" + col_Extra23.name + "'" + " " + col_Extra23.attr
                + ",'" + col_Extra24.name + "'" + " " + col_Extra24.attr
                + ",'" + col_Extra25.name + "'" + " " + col_Extra25.attr
                + ",'" + col_dirty.name + "'" + " " + col_dirty.attr
                + ",'" + col_delete.name + "'" + " " + col_delete.attr
                + ",'" + col_own.name + "'" + " " + col_own.attr
                + ",'" + col_Condition.name + "'" + " " + col_Condition.attr
                + ",'" + col_Status.name + "'" + " " + col_Status.attr
                + ",'" + col_R00Number.name + "'" + " " + col_R00Number.attr
                + ",'" + col_AccessCardNumber.name + "'" + " "
                + col_AccessCardNumber.attr
                + ",'" + col_EquipmentHistory.name + "'" + " "
                + col_EquipmentHistory.attr
                + ",'" + col_LaborWarrEndDate.name + "'" + " "
                + col_LaborWarrEndDate.attr
                + ",'" + col_ContactId.name + "'" + " " + col_ContactId.attr
                + ",'" + col_ModelId.name + "'" + " " + col_ModelId.attr
                + ",'" + col_CategoryId.name + "'" + " " + col_CategoryId.attr
                + ",'" + col_Description.name + "'" + " " + col_Description.attr
                + " )";
    }

    /**
     * Reads the row the cursor currently points at; see inflateFromCursor for the column order it
     * expects.
     */
    public EquipmentItem(ICursor c) {
        inflateFromCursor(c);
    }

    /**
     * Fills the item from a server JSON object; inflateJSON lists the fallbacks used when keys are
     * absent.
     */
    public EquipmentItem(JSONObject o) {
        inflateJSON(o);
    }

    /**
     * The flag is not read. Every field keeps its declared default: ids 0 except the model id at
     * -1, strings empty, dates null. initiateBlank can then turn the object into a new local item.
     */
    public EquipmentItem(boolean z) {
    }

    /* TEMPLATE FIELDS */
    private long OSEquipID = 0;
    private long LocationID = 0;
    private long CustomerID = 0;
    private long StatusID;
    private long SubStatusID;
    /**
     * A null date means no date; update copies a null as null and builds a new Calendar for any
     * other value.
     */
    private Calendar InstallDate, RemovalDate;
    /**
     * Text fields start as empty strings, but the setters store whatever they receive, null
     * included; the display methods pass these values through StringUtilis.ifNull.
     */
    private String Manufac = "", ModelNo = "", PartNo = "", SerialNumber = "";
    private long ParentID;
    private int RowLevel;
    private long ReplaceForID;
    private String Notes = "";
    private boolean Warranty;
    private Calendar WarrStartDate, WarrEndDate;
    private String  Extra1 = "",
            Extra2 = "",
            Extra3 = "",
            Extra4 = "",
            Extra5 = "",
            Extra6 = "",
            Extra7 = "",
            Extra8 = "",
            Extra9 = "",
            Extra10 = "",
            Extra11 = "",
            Extra12 = "",
            Extra13 = "",
            Extra14 = "",
            Extra15 = "",
            Extra16 = "",
            Extra17 = "",
            Extra18 = "",
            Extra19 = "",
            Extra20 = "",
            Extra21 = "",
            Extra22 = "",
            Extra23 = "",
            Extra24 = "",
            Extra25 = "";
    /**
     * In-memory copy of the dirty column. Only the private setDirty changes it, called from
     * inflateFromCursor to load the stored value and from SetDirtyUpdate to step it.
     */
    private int dirty = 0;
    /**
     * Mirrors deleteMarker: inflateFromCursor loads it and update resets it to 0, while
     * bindInsertStatement and BindUpdateStatement write a literal 0 rather than this value.
     */
    private int delete = 0;

    /**
     * Written to the own column as 1 or 0. initiateBlank sets it true, a cursor row makes it true
     * only when the stored value is exactly 1, and inflateJSON leaves it as it was.
     */
    private boolean own = false;

    private String Condition = "";
    private String Status = "";
    private String R00Number = "";
    private String AccessCardNumber = "";
    private String EquipmentHistory = "";
    /**
     * Starts at -1, the same fallback inflateJSON uses when ModelId is absent; the contact and
     * category ids start at 0.
     */
    private long _modelId = -1;
    private Calendar LaborWarrEndDate;
    private long _contactId;
    private long _categoryId;
    private String _description = "";

    /* INFLATED TEMPLATE FIELDS */
    private String StatusName = "";
    private String SubStatusName = "";
    /**
     * Filled only from the JobId alias in the select overloads (a constant 0 in the
     * customer/location list and in the unfiltered list) or by initiateBlank; neither insert nor
     * update writes it.
     */
    private long JobId = 0;

    public boolean _currentSelected = false;

    /* TEMPORARY CONTAINER FIELDS */
    public String tExtra1 = "",
            tExtra2 = "",
            tExtra3 = "",
            tExtra4 = "",
            tExtra5 = "",
            tExtra6 = "",
            tExtra7 = "",
            tExtra8 = "",
            tExtra9 = "",
            tExtra10 = "",
            tExtra11 = "",
            tExtra12 = "",
            tExtra13 = "",
            tExtra14 = "",
            tExtra15 = "",
            tExtra16 = "",
            tExtra17 = "",
            tExtra18 = "",
            tExtra19 = "",
            tExtra20 = "",
            tExtra21 = "",
            tExtra22 = "",
            tExtra23 = "",
            tExtra24 = "",
            tExtra25 = "";

    public int maxLevelAllowed = 0;

    /**
     * Snapshot of the live fields taken by initTempValues. isFieldsChanged compares against these
     * field by field, and resetFieldValues copies most of them back.
     */
    public long tCustomerId, tLocationId, tContactId, tModelId, tCategoryId;
    public long tStatusID, tSubStatusID;
    public Calendar tInstallDate, tRemovalDate;
    public String tManufac, tModelNo, tPartNo, tSerialNumber, tNotes;
    /**
     * initTempValues sets both to the same ParentID. resetFieldValues restores ParentID from
     * tParentID and leaves tParentIDBefore alone, so tParentIDBefore still holds the parent seen
     * when the snapshot was taken.
     */
    public long tParentID, tParentIDBefore;
    public int tRowLevel;
    public long tReplaceForID;
    public boolean tWarranty;
    public Calendar tWarrStartDate, tWarrEndDate;

    public String tCondition = "";
    public String tStatus = "";
    public String tR00Number = "";
    public String tAccessCardNumber = "";
    public String tEquipmentHistory = "";
    public String tDescription = "";
    public Calendar tLaborWarrEndDate;

    public String tStatusName;
    public String tSubStatusName;

    /**
     * Each item owns one schedule. initiateBlank, inflateFromCursor and inflateJSON copy the
     * item's id into it so the two stay linked. Because the field has the same name as its type,
     * the name ServiceSchedule used in an expression here means this field, as Java prefers a
     * variable over a type.
     */
    public ServiceSchedule ServiceSchedule = new ServiceSchedule(true);

    /**
     * Sync metadata read by inflateJSON from EntityId, LastChangeMS and LastChangeType; neither
     * bind method writes these values to the table.
     */
    private long entityId = 0;
    private long lastChangeMs = 0;
    private String lastChangeType = "";

    /**
     * The generic entity id is the equipment id, so it is negative for a locally created item;
     * inflateJSON also passes it to every CustomField it builds.
     */
    @Override
    public long GetId() {
        return getOSEquipID();
    }


    @Override
    public long getEntityId() {
        return entityId;
    }
    public void setEntityId(long _id) {
        entityId = _id;
    }

    @Override
    public long getLastChangeMs() {
        return lastChangeMs;
    }
    public void setLastChangeMs(long _ms) {
        lastChangeMs = _ms;
    }

    @Override
    public String getLastChangeType() {
        return lastChangeType;
    }
    public void setLastChangeType(String _lastChangeType) {
        lastChangeType = _lastChangeType;
    }


    /**
     * Turns this object into a new local item. The id is the negated DateUtils.getTimeAsInt value,
     * so if that returned 1500 the id would be -1500. Customer, location and job are then set, the
     * status id becomes 1 and own becomes true. Dirty keeps its current value, so a fresh object
     * reports isTotallyNew until SetDirtyUpdate raises it.
     */
    public void initiateBlank(long CustomerId, long LocationId, long JobId) {
        // negative id marks an item not yet known to the server
        long new_id = DateUtils.getTimeAsInt() * -1;

        setOSEquipID(new_id);
        // The schedule gets the same provisional id, so both refer to the new item before any row
        // exists.
        ServiceSchedule.setEquipmentItemId(new_id);
        setCustomerID(CustomerId);
        setLocationID(LocationId);
        setJobId(JobId);
        setStatusID(1);
        setOwn(true);
    }


    /**
     * The id is written into the SQL as a number, e.g. DELETE FROM EquipmentItem WHERE
     * OSEquipID=-1500, so no binding is needed.
     */
    @Override
    public String GetDeleteSQL() {
        return "DELETE FROM " + DB_TABLE_NAME + " WHERE "
                + col_OSEquipID.name + "=" + getOSEquipID();
    }
    /**
     * sIds goes inside the parentheses unchanged, so it must already be a comma-separated list
     * such as 3,7,-1500.
     */
    @Override
    public String GetSelectIdsSQL(final String sIds) {
        return "SELECT " + col_OSEquipID.name + " FROM " + DB_TABLE_NAME
                + " WHERE " + col_OSEquipID.name + " IN (" + sIds + ")";
    }

    /**
     * Delegates to the static builder, so the text is the same whether reached through an instance
     * or the class.
     */
    @Override
    public String GetPrepareInsertSQL() {
        return getPrepareInsertSQL();
    }

    /**
     * This column order fixes the parameter positions used by bindInsertStatement. There are 56
     * columns and 56 placeholders (groups of 20, 10, 10, 10 and 6), so a new column needs a name,
     * a placeholder and a bind at matching positions.
     */
    public static String getPrepareInsertSQL() {
        return "INSERT INTO " + DB_TABLE_NAME + "("
                + col_OSEquipID.name + "," + col_LocationID.name + ","
                + col_CustomerID.name + "," + col_StatusID.name + ","
                + col_SubStatusID.name
                + "," + col_InstallDate.name + "," + col_RemovalDate.name + ","
                + col_Manufac.name + "," + col_ModelNo.name + ","
                + col_PartNo.name + "," + col_SerialNumber.name + ","
                + col_ParentID.name + "," + col_RowLevel.name + ","
                + col_ReplaceForID.name + "," + col_Notes.name + ","
                + col_Warranty.name + "," + col_WarrStartDate.name + ","
                + col_WarrEndDate.name + "," + col_Extra1.name + ","
                + col_Extra2.name + "," + col_Extra3.name + ","
                + col_Extra4.name + "," + col_Extra5.name + ","
                + col_Extra6.name + "," + col_Extra7.name + ","
                + col_Extra8.name + "," + col_Extra9.name + ","
                + col_Extra10.name + "," + col_Extra11.name + ","
                + col_Extra12.name + "," + col_Extra13.name + ","
                + col_Extra14.name + "," + col_Extra15.name + ","
                + col_Extra16.name + "," + col_Extra17.name + ","
                + col_Extra18.name + "," + col_Extra19.name + ","
                + col_Extra20.name + "," + col_Extra21.name + ","
                + col_Extra22.name + "," + col_Extra23.name + ","
                + col_Extra24.name + "," + col_Extra25.name + ","
                + col_dirty.name + "," + col_delete.name + "," + col_own.name
                + "," + col_Condition.name + "," + col_Status.name + ","
                + col_R00Number.name + "," + col_AccessCardNumber.name + ","
                + col_EquipmentHistory.name + "," + col_LaborWarrEndDate.name
                + "," + col_ContactId.name + "," + col_ModelId.name + ","
                + col_CategoryId.name + "," + col_Description.name
                + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?" +
                        ",?,?,?,?,?,?,?,?,?,?" +
                        ",?,?,?,?,?,?,?,?,?,?" +
                        ",?,?,?,?,?,?,?,?,?,?" +
                        ",?,?,?,?,?,?)";
    }

    /**
     * Binds this item's values to positions 1 to 56 in the column order of getPrepareInsertSQL.
     * Dates are passed through DateUtils.formatISO8601Date and booleans become 1 or 0. The
     * deleteMarker at position 45 is the constant 0, so a newly inserted row is not pruned by a
     * mark set before the insert.
     */
    @Override
    public void bindInsertStatement(IStatement os) {
        try {
            os.bindLong(1, getOSEquipID());
            os.bindLong(2, getLocationID());
            os.bindLong(3, getCustomerID());
            os.bindLong(4, getStatusID());
            os.bindLong(5, getSubStatusID());
            os.bind(6, DateUtils.formatISO8601Date(getInstallDate()));
            os.bind(7, DateUtils.formatISO8601Date(getRemovalDate()));
            os.bind(8, getManufac());
            os.bind(9, getModelNo());
            os.bind(10, getPartNo());
            os.bind(11, getSerialNumber());
            os.bindLong(12, getParentID());
            os.bind(13, getRowLevel());
            os.bindLong(14, getReplaceForID());
            os.bind(15, getNotes());
            os.bind(16, isWarranty() ? 1L : 0L);
            os.bind(17, DateUtils.formatISO8601Date(getWarrStartDate()));
            os.bind(18, DateUtils.formatISO8601Date(getWarrEndDate()));
            os.bind(19, getExtra1());
            os.bind(20, getExtra2());
            os.bind(21, getExtra3());
            os.bind(22, getExtra4());
            os.bind(23, getExtra5());
            os.bind(24, getExtra6());
            os.bind(25, getExtra7());
            os.bind(26, getExtra8());
            os.bind(27, getExtra9());
            os.bind(28, getExtra10());
            os.bind(29, getExtra11());
            os.bind(30, getExtra12());
            os.bind(31, getExtra13());
            os.bind(32, getExtra14());
            os.bind(33, getExtra15());
            os.bind(34, getExtra16());
            os.bind(35, getExtra17());
            os.bind(36, getExtra18());
            os.bind(37, getExtra19());
            os.bind(38, getExtra20());
            os.bind(39, getExtra21());
            os.bind(40, getExtra22());
            os.bind(41, getExtra23());
            os.bind(42, getExtra24());
            os.bind(43, getExtra25());
            // The in-memory dirty count is stored as it is, so a row inserted while changes are
            // pending keeps them pending.
            os.bind(44, getDirty());
            os.bind(45, 0L);
            os.bind(46, isOwn() ? 1L : 0L);
            os.bind(47, getCondition());
            os.bind(48, getStatus());
            os.bind(49, getR00Number());
            os.bind(50, getAccessCardNumber());
            os.bind(51, getEquipmentHistory());
            os.bind(52, DateUtils.formatISO8601Date(getLaborWarrEndDate()));
            // The last four positions, 53 to 56, take the contact, model, category and description
            // fields directly rather than through getters.
            os.bindLong(53, _contactId);
            os.bindLong(54, _modelId);
            os.bindLong(55, _categoryId);
            os.bindString(56, _description);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets every table column except OSEquipID, dirty and own: 53 SET parameters, with the id as
     * the 54th in the WHERE. Because dirty and own are left out, an update never changes the
     * stored pending-change count or the ownership flag.
     */
    @Override
    public String GetPrepareUpdateSQL() {
        return "UPDATE " + DB_TABLE_NAME + " SET  "
                + col_CustomerID.name + "=?,"
                + col_LocationID.name + "=?,"
                + col_StatusID.name + "=?,"
                + col_SubStatusID.name + "=?,"
                + col_InstallDate.name + "=?,"
                + col_RemovalDate.name + "=?,"
                + col_Manufac.name + "=?,"
                + col_ModelNo.name + "=?,"
                + col_PartNo.name + "=?,"
                + col_SerialNumber.name + "=?,"
                + col_ParentID.name + "=?,"
                + col_RowLevel.name + "=?,"
                + col_ReplaceForID.name + "=?,"
                + col_Notes.name + "=?,"
                + col_Warranty.name + "=?,"
                + col_WarrStartDate.name + "=?,"
                + col_WarrEndDate.name + "=?,"
                + col_Extra1.name + "=?," + col_Extra2.name + "=?,"
                + col_Extra3.name + "=?," + col_Extra4.name + "=?,"
                + col_Extra5.name + "=?," + col_Extra6.name + "=?,"
                + col_Extra7.name + "=?," + col_Extra8.name + "=?,"
                + col_Extra9.name + "=?"
                + ","
                + col_Extra10.name + "=?," + col_Extra11.name + "=?,"
                + col_Extra12.name + "=?," + col_Extra13.name + "=?,"
                + col_Extra14.name + "=?," + col_Extra15.name + "=?,"
                + col_Extra16.name + "=?," + col_Extra17.name + "=?,"
                + col_Extra18.name + "=?," + col_Extra19.name + "=?,"
                + col_Extra20.name + "=?," + col_Extra21.name + "=?,"
                + col_Extra22.name + "=?," + col_Extra23.name + "=?,"
                + col_Extra24.name + "=?," + col_Extra25.name + "=?,"
                + col_delete.name + "=?"
                + "," + col_Condition.name + "=?," + col_Status.name + "=?,"
                + col_R00Number.name + "=?," + col_AccessCardNumber.name
                + "=?," + col_EquipmentHistory.name + "=?,"
                + col_LaborWarrEndDate.name + "=?,"
                + col_ContactId.name + "=?,"
                + col_ModelId.name + "=?,"
                + col_CategoryId.name + "=?,"
                + col_Description.name + "=?"
                + " WHERE " + col_OSEquipID.name + "=?";
    }

    /**
     * Takes the values from record, not from this, so any EquipmentItem can bind another one's
     * row. If record is not an EquipmentItem, the cast throws ClassCastException; the catch prints
     * it and nothing is bound.
     */
    @Override
    public void BindUpdateStatement(IStatement os, IEntityUD record) {
        try {
            EquipmentItem e = (EquipmentItem) record;

            os.bindLong(1, e.getCustomerID());
            os.bindLong(2, e.getLocationID());
            os.bindLong(3, e.getStatusID());
            os.bindLong(4, e.getSubStatusID());
            os.bind(5, DateUtils.formatISO8601Date(e.getInstallDate()));
            os.bind(6, DateUtils.formatISO8601Date(e.getRemovalDate()));
            os.bind(7, e.getManufac());
            os.bind(8, e.getModelNo());
            os.bind(9, e.getPartNo());
            os.bind(10, e.getSerialNumber());
            os.bindLong(11, e.getParentID());
            os.bind(12, e.getRowLevel());
            os.bindLong(13, e.getReplaceForID());
            os.bind(14, e.getNotes());
            os.bind(15, e.isWarranty() ? 1L : 0L);
            os.bind(16, DateUtils.formatISO8601Date(e.getWarrStartDate()));
            os.bind(17, DateUtils.formatISO8601Date(e.getWarrEndDate()));
            os.bind(18, e.getExtra1());
            os.bind(19, e.getExtra2());
            os.bind(20, e.getExtra3());
            os.bind(21, e.getExtra4());
            os.bind(22, e.getExtra5());
            os.bind(23, e.getExtra6());
            os.bind(24, e.getExtra7());
            os.bind(25, e.getExtra8());
            os.bind(26, e.getExtra9());
            os.bind(27, e.getExtra10());
            os.bind(28, e.getExtra11());
            os.bind(29, e.getExtra12());
            os.bind(30, e.getExtra13());
            os.bind(31, e.getExtra14());
            os.bind(32, e.getExtra15());
            os.bind(33, e.getExtra16());
            os.bind(34, e.getExtra17());
            os.bind(35, e.getExtra18());
            os.bind(36, e.getExtra19());
            os.bind(37, e.getExtra20());
            os.bind(38, e.getExtra21());
            os.bind(39, e.getExtra22());
            os.bind(40, e.getExtra23());
            os.bind(41, e.getExtra24());
            os.bind(42, e.getExtra25());
            // Position 43 is deleteMarker, written as 0, so a row updated after
            // getMarkForDeletionSQL survives getMarkedForDeletionDeleteSQL.
            os.bind(43, 0L);
            os.bind(44, e.getCondition());
            os.bind(45, e.getStatus());
            os.bind(46, e.getR00Number());
            os.bind(47, e.getAccessCardNumber());
            os.bind(48, e.getEquipmentHistory());
            os.bind(49, DateUtils.formatISO8601Date(e.getLaborWarrEndDate()));
            os.bindLong(50, e._contactId);
            os.bindLong(51, e._modelId);
            os.bindLong(52, e._categoryId);
            os.bindString(53, e._description);
            // The id goes last because it fills the WHERE placeholder.
            os.bindLong(54, e.getOSEquipID());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Copies toInflate's editable values into this item and clears the delete flag. The id, dirty,
     * own, job id, status names, schedule and the customFields and history vectors are left
     * untouched. Each non-null date is rebuilt as a new Calendar from the source's time, so later
     * changes to one item's date objects do not show in the other; the copy uses the default time
     * zone rather than the source's.
     */
    public void update(final EquipmentItem toInflate) {
        try {
            setCustomerID(toInflate.getCustomerID());
            setLocationID(toInflate.getLocationID());
            setStatusID(toInflate.getStatusID());
            setSubStatusID(toInflate.getSubStatusID());
            if (toInflate.getInstallDate() == null) setInstallDate(null);
            else {
                Calendar cal = Calendar.getInstance();
                cal.setTime(toInflate.getInstallDate().getTime());
                // get makes the Calendar compute its fields from the time just set; the returned
                // year is discarded.
                cal.get(Calendar.YEAR);
                setInstallDate(cal);
            }

            if (toInflate.getRemovalDate() == null) setRemovalDate(null);
            else {
                Calendar cal = Calendar.getInstance();
                cal.setTime(toInflate.getRemovalDate().getTime());
                cal.get(Calendar.YEAR);
                setRemovalDate(cal);
            }


            setManufac(toInflate.getManufac());
            setModelNo(toInflate.getModelNo());
            setPartNo(toInflate.getPartNo());
            setSerialNumber(toInflate.getSerialNumber());
            setParentID(toInflate.getParentID());
            setRowLevel(toInflate.getRowLevel());
            setReplaceForID(toInflate.getReplaceForID());
            setNotes(toInflate.getNotes());
            setWarranty(toInflate.isWarranty());
            if (toInflate.getWarrStartDate() == null) setWarrStartDate(null);
            else {
                Calendar cal = Calendar.getInstance();
                cal.setTime(toInflate.getWarrStartDate().getTime());
                cal.get(Calendar.YEAR);
                setWarrStartDate(cal);
            }

            if (toInflate.getWarrEndDate() == null) setWarrEndDate(null);
            else {
                Calendar cal = Calendar.getInstance();
                cal.setTime(toInflate.getWarrEndDate().getTime());
                cal.get(Calendar.YEAR);
                setWarrEndDate(cal);
            }

            setExtra1(toInflate.getExtra1());
            setExtra2(toInflate.getExtra2());
            setExtra3(toInflate.getExtra3());
            setExtra4(toInflate.getExtra4());
            setExtra5(toInflate.getExtra5());
            setExtra6(toInflate.getExtra6());
            setExtra7(toInflate.getExtra7());
            setExtra8(toInflate.getExtra8());
            setExtra9(toInflate.getExtra9());
            setExtra10(toInflate.getExtra10());
            setExtra11(toInflate.getExtra11());
            setExtra12(toInflate.getExtra12());
            setExtra13(toInflate.getExtra13());
            setExtra14(toInflate.getExtra14());
            setExtra15(toInflate.getExtra15());
            setExtra16(toInflate.getExtra16());
            setExtra17(toInflate.getExtra17());
            setExtra18(toInflate.getExtra18());
            setExtra19(toInflate.getExtra19());
            setExtra20(toInflate.getExtra20());
            setExtra21(toInflate.getExtra21());
            setExtra22(toInflate.getExtra22());
            setExtra23(toInflate.getExtra23());
            setExtra24(toInflate.getExtra24());
            setExtra25(toInflate.getExtra25());

            setCondition(toInflate.getCondition());
            setStatus(toInflate.getStatus());
            setR00Number(toInflate.getR00Number());
            setAccessCardNumber(toInflate.getAccessCardNumber());
            setEquipmentHistory(toInflate.getEquipmentHistory());
            if (toInflate.getLaborWarrEndDate() == null) setLaborWarrEndDate(null);
            else {
                Calendar cal = Calendar.getInstance();
                cal.setTime(toInflate.getLaborWarrEndDate().getTime());
                cal.get(Calendar.YEAR);
                setLaborWarrEndDate(cal);
            }
            // Clears the in-memory delete flag only; no row is written here.
            setDelete(0);

            _contactId = toInflate._contactId;
            _modelId = toInflate._modelId;
            _categoryId = toInflate._categoryId;
            _description = toInflate._description;
        } catch (Exception e) {
            SysLog.print("Error in EquipmentItem.update: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Two parameters: position 1 is the new deleteMarker value and position 2 the equipment id. No
     * other column is touched.
     */
    public static String getPrepareUpdateNoneSQL() {
        return "UPDATE " + DB_TABLE_NAME + " SET  " + col_delete.name
                + "=? WHERE " + col_OSEquipID.name + "=?";
    }

    /**
     * The base class reads its part first. Each column is then read at its descriptor's idx, so
     * the cursor must return the table columns in the order given at col_OSEquipID.
     */
    @Override
    public void inflateFromCursor(ICursor c) {
        super.inflateFromCursor(c);

        try {
            setOSEquipID(c.getLong(col_OSEquipID.idx));
            setLocationID(c.getLong(col_LocationID.idx));
            setCustomerID(c.getLong(col_CustomerID.idx));
            setStatusID(c.getLong(col_StatusID.idx));
            setSubStatusID(c.getLong(col_SubStatusID.idx));
            setInstallDate(DateUtils.parseISO8601Date(c
                    .getString(col_InstallDate.idx)));
            setRemovalDate(DateUtils.parseISO8601Date(c
                    .getString(col_RemovalDate.idx)));
            setManufac(c.getString(col_Manufac.idx));
            setModelNo(c.getString(col_ModelNo.idx));
            setPartNo(c.getString(col_PartNo.idx));
            setSerialNumber(c.getString(col_SerialNumber.idx));
            setParentID(c.getLong(col_ParentID.idx));
            setRowLevel(c.getInteger(col_RowLevel.idx));
            setReplaceForID(c.getLong(col_ReplaceForID.idx));
            setNotes(c.getString(col_Notes.idx));
            // Only a stored 1 counts as true; 0, 2 or any other value reads as false.
            setWarranty(c.getInteger(col_Warranty.idx) == 1);
            setWarrStartDate(DateUtils.parseISO8601Date(c
                    .getString(col_WarrStartDate.idx)));
            setWarrEndDate(DateUtils.parseISO8601Date(c
                    .getString(col_WarrEndDate.idx)));
            setExtra1(c.getString(col_Extra1.idx));
            setExtra2(c.getString(col_Extra2.idx));
            setExtra3(c.getString(col_Extra3.idx));
            setExtra4(c.getString(col_Extra4.idx));
            setExtra5(c.getString(col_Extra5.idx));
            setExtra6(c.getString(col_Extra6.idx));
            setExtra7(c.getString(col_Extra7.idx));
            setExtra8(c.getString(col_Extra8.idx));
            setExtra9(c.getString(col_Extra9.idx));
            setExtra10(c.getString(col_Extra10.idx));
            setExtra11(c.getString(col_Extra11.idx));
            setExtra12(c.getString(col_Extra12.idx));
            setExtra13(c.getString(col_Extra13.idx));
            setExtra14(c.getString(col_Extra14.idx));
            setExtra15(c.getString(col_Extra15.idx));
            setExtra16(c.getString(col_Extra16.idx));
            setExtra17(c.getString(col_Extra17.idx));
            setExtra18(c.getString(col_Extra18.idx));
            setExtra19(c.getString(col_Extra19.idx));
            setExtra20(c.getString(col_Extra20.idx));
            setExtra21(c.getString(col_Extra21.idx));
            setExtra22(c.getString(col_Extra22.idx));
            setExtra23(c.getString(col_Extra23.idx));
            setExtra24(c.getString(col_Extra24.idx));
            setExtra25(c.getString(col_Extra25.idx));
            setDirty(c.getInteger(col_dirty.idx));
            setDelete(c.getInteger(col_delete.idx));
            setOwn(c.getInteger(col_own.idx) == 1);

            setCondition(c.getString(col_Condition.idx));
            setStatus(c.getString(col_Status.idx));
            setR00Number(c.getString(col_R00Number.idx));
            setAccessCardNumber(c.getString(col_AccessCardNumber.idx));
            setEquipmentHistory(c.getString(col_EquipmentHistory.idx));
            setLaborWarrEndDate(DateUtils.parseISO8601Date(c.getString(col_LaborWarrEndDate.idx)));
            _contactId = c.getLong(col_ContactId.idx);
            _modelId = c.getLong(col_ModelId.idx);
            _categoryId = c.getLong(col_CategoryId.idx);
            _description = c.getString(col_Description.idx);

            // The three join aliases are read in order. If StatusName is missing, the exception
            // also skips SubStatusName and JobId, and all three keep their previous values (empty
            // strings and 0 on a new object).
            try {
                setStatusName(c.getString(col_StatusName.idx));
                setSubStatusName(c.getString(col_SubStatusName.idx));
                setJobId(c.getLong(col_JobId.idx));
            } catch (Exception e) {
                // join columns are only present in the join selects
            }
            // Reached only when every read above succeeded, so after a failed read the schedule
            // keeps its old item id.
            ServiceSchedule.setEquipmentItemId(getOSEquipID());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Each id is requested under both the ID and Id spellings. The equipment, location and
     * customer ids are given -1 as the fallback; status, sub-status, parent and replace-for ids
     * are given 0.
     */
    @Override
    public void inflateJSON(JSONObject o) {
        setOSEquipID(JSONHelper.getOptionalLongValue(o, new String[] { "OSEquipID", "OSEquipId" }, -1));
        setLocationID(JSONHelper.getOptionalLongValue(o, new String[] { "LocationID", "LocationId" }, -1));
        setCustomerID(JSONHelper.getOptionalLongValue(o, new String[] { "CustomerID", "CustomerId" }, -1));
        setStatusID(JSONHelper.getOptionalLongValue(o, new String[] { "StatusID", "StatusId" }, 0));
        setSubStatusID(JSONHelper.getOptionalLongValue(o, new String[] { "SubStatusID", "SubStatusId" }, 0));

        // Dates from the server go through DateUtils.parseMSEvilDate, a different parser from the
        // ISO 8601 one used for table rows, so the JSON and database date formats are handled
        // separately.
        setInstallDate(DateUtils.parseMSEvilDate(JSONHelper.getOptionalStringValue(o, "InstallDate")));
        setRemovalDate(DateUtils.parseMSEvilDate(JSONHelper.getOptionalStringValue(o, "RemovalDate")));
        setManufac(JSONHelper.getOptionalStringValue(o, "Manufac"));
        setModelNo(JSONHelper.getOptionalStringValue(o, "ModelNo"));
        setPartNo(JSONHelper.getOptionalStringValue(o, "PartNo"));
        setSerialNumber(JSONHelper.getOptionalStringValue(o, "SerialNumber"));
        setParentID(JSONHelper.getOptionalLongValue(o, new String[] { "ParentID", "ParentId" }, 0));
        // org.json's optInt and optBoolean give 0 and false when the key is absent or cannot be
        // converted.
        setRowLevel(o.optInt("RowLevel"));
        setReplaceForID(JSONHelper.getOptionalLongValue(o, new String[] { "ReplaceForID", "ReplaceForId" }, 0));
        setNotes(JSONHelper.getOptionalStringValue(o, "Notes"));
        setWarranty(o.optBoolean("Warranty"));
        setWarrStartDate(DateUtils.parseMSEvilDate(JSONHelper.getOptionalStringValue(o, "WarrStartDate")));
        setWarrEndDate(DateUtils.parseMSEvilDate(JSONHelper.getOptionalStringValue(o, "WarrEndDate")));

        setExtra1(JSONHelper.getOptionalStringValue(o, "Extra1"));
        setExtra2(JSONHelper.getOptionalStringValue(o, "Extra2"));
        setExtra3(JSONHelper.getOptionalStringValue(o, "Extra3"));
        setExtra4(JSONHelper.getOptionalStringValue(o, "Extra4"));
        setExtra5(JSONHelper.getOptionalStringValue(o, "Extra5"));
        setExtra6(JSONHelper.getOptionalStringValue(o, "Extra6"));
        setExtra7(JSONHelper.getOptionalStringValue(o, "Extra7"));
        setExtra8(JSONHelper.getOptionalStringValue(o, "Extra8"));
        setExtra9(JSONHelper.getOptionalStringValue(o, "Extra9"));
        setExtra10(JSONHelper.getOptionalStringValue(o, "Extra10"));

        setExtra11(JSONHelper.getOptionalStringValue(o, "Extra11"));
        setExtra12(JSONHelper.getOptionalStringValue(o, "Extra12"));
        setExtra13(JSONHelper.getOptionalStringValue(o, "Extra13"));
        setExtra14(JSONHelper.getOptionalStringValue(o, "Extra14"));
        setExtra15(JSONHelper.getOptionalStringValue(o, "Extra15"));
        setExtra16(JSONHelper.getOptionalStringValue(o, "Extra16"));
        setExtra17(JSONHelper.getOptionalStringValue(o, "Extra17"));
        setExtra18(JSONHelper.getOptionalStringValue(o, "Extra18"));
        setExtra19(JSONHelper.getOptionalStringValue(o, "Extra19"));
        setExtra20(JSONHelper.getOptionalStringValue(o, "Extra20"));

        setExtra21(JSONHelper.getOptionalStringValue(o, "Extra21"));
        setExtra22(JSONHelper.getOptionalStringValue(o, "Extra22"));
        setExtra23(JSONHelper.getOptionalStringValue(o, "Extra23"));
        setExtra24(JSONHelper.getOptionalStringValue(o, "Extra24"));
        setExtra25(JSONHelper.getOptionalStringValue(o, "Extra25"));

        setCondition(JSONHelper.getOptionalStringValue(o, "Condition"));
        setStatus(JSONHelper.getOptionalStringValue(o, "Status"));
        setR00Number(JSONHelper.getOptionalStringValue(o, "R00Number"));
        setAccessCardNumber(JSONHelper.getOptionalStringValue(o, "AccessCardNumber"));
        setEquipmentHistory(JSONHelper.getOptionalStringValue(o, "EquipmentHistory"));
        setLaborWarrEndDate(DateUtils.parseMSEvilDate(JSONHelper.getOptionalStringValue(o, "LaborWarrEndDate")));

        // EntityId and LastChangeMS fall back to 0 when absent, and "I" is passed as the fallback
        // for LastChangeType.
        setEntityId(o.optLong("EntityId", 0));
        setLastChangeMs(o.optLong("LastChangeMS", 0));
        setLastChangeType(JSONHelper.getOptionalStringValue(o, "LastChangeType", "I"));

        // getJSONArray throws JSONException when CustomFields is missing or not an array; the
        // catch prints it and parsing continues. Entries are appended to customFields without
        // clearing it, so inflating twice adds them twice. Each entry receives GetId(), which is
        // correct here only because OSEquipID was set at the top of this method.
        try {
            JSONArray customFieldsArray = o.getJSONArray("CustomFields");
            for (int i = 0; i < customFieldsArray.length(); i++) {
                JSONObject customField = customFieldsArray.getJSONObject(i);
                customFields.add(new CustomField(customField, GetId(), -3));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // History follows the same pattern: a missing array is printed and skipped, and parsed
        // entries are appended to history.
        try {
            JSONArray historyArray = o.getJSONArray("History");
            for (int i = 0; i < historyArray.length(); i++) {
                JSONObject historyItem = historyArray.getJSONObject(i);
                history.add(new EquipmentHistory(historyItem));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // These read only the exact keys ContactId, ModelId, EquipmentCategoryId and Description,
        // with no alternative spellings; ModelId falls back to -1, matching the field's initial
        // value.
        _contactId = o.optLong("ContactId", 0);
        _modelId = o.optLong("ModelId", -1);
        _categoryId = o.optLong("EquipmentCategoryId", 0);
        _description = o.optString("Description", "");

        // optJSONObject returns null for a missing or non-object value. The schedule still
        // receives the item id, so it stays linked even when no Schedule data arrives.
        JSONObject jsonSchedule = o.optJSONObject("Schedule");
        ServiceSchedule.setEquipmentItemId(getOSEquipID());
        if (jsonSchedule != null)
            ServiceSchedule.inflateJSON(jsonSchedule);

    }

    /**
     * Adds 1 to the stored count inside the database rather than writing the in-memory value. The
     * single placeholder takes the equipment id that getPrepareDirtyUpdateBinders supplies at
     * position 1.
     */
    public String getPrepareDirtyUpdateSQL() {
        return "UPDATE " + DB_TABLE_NAME + " SET " + col_dirty.name + " = "
                + col_dirty.name + "+1 WHERE " + col_OSEquipID.name + " = ?";
    }

    /**
     * The id is read when this method runs, so a binder built before an id change still carries
     * the old id.
     */
    public Vector getPrepareDirtyUpdateBinders() {
        Vector result = new Vector();
        result.addElement(Binder.fromLong(1, getOSEquipID()));
        return result;
    }

    /**
     * Changes only the in-memory count. Any positive _val adds exactly one, whatever its size;
     * zero or negative subtracts one but stops at 0. For example, dirty 2 with _val 5 becomes 3,
     * and dirty 0 with _val -1 stays 0.
     */
    public void SetDirtyUpdate(int _val) {
        if (_val > 0) {
            setDirty(getDirty() + 1);
            SysLog.print("EquipmentItem #" + getOSEquipID()
                    + " dirty incremented to: " + getDirty());
        } else {
            setDirty((getDirty() - 1 < 0) ? 0 : getDirty() - 1);
            SysLog.print("EquipmentItem #" + getOSEquipID()
                    + " dirty decremented to: " + getDirty());
        }
    }

    /**
     * Applies the same rule to the stored row. The CASE keeps the count from dropping below zero,
     * so a stored 0 stays 0 and a stored 3 becomes 2. The id is inlined, so nothing needs binding.
     */
    public static String getDirtyUpdateSQL(int _val, long _osequip) {
        if (_val > 0) {
            return "UPDATE " + DB_TABLE_NAME + "  SET " + col_dirty.name
                    + " = " + col_dirty.name + "+1 WHERE "
                    + col_OSEquipID.name + " = " + _osequip;
        } else {
            return "UPDATE "
                    + DB_TABLE_NAME
                    + "  SET "
                    + col_dirty.name
                    + "=CASE WHEN ("
                    + col_dirty.name
                    + "-1)<0 THEN 0 ELSE ("
                    + col_dirty.name
                    + "-1) END WHERE " + col_OSEquipID.name + " = " + _osequip;
        }
    }

    /**
     * There is no WHERE, so every row is rewritten: rows with dirty 0 get deleteMarker 1 and rows
     * with pending changes get 0. The next steps are to insert or update the rows to keep, which
     * writes 0 again, and then to run getMarkedForDeletionDeleteSQL.
     */
    public static String getMarkForDeletionSQL() {
        return "UPDATE " + DB_TABLE_NAME + " SET " + col_delete.name + " = CASE WHEN "
                + col_dirty.name + "=0 THEN 1 ELSE 0 END";
    }

    /**
     * Removes only rows that still have deleteMarker 1: rows that were clean when marked and have
     * not been inserted or updated since.
     */
    public static String getMarkedForDeletionDeleteSQL() {
        return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_delete.name
                + "=1";
    }

    /**
     * Empties this table only; the status, sub-status and job link tables used in the joins are
     * not touched.
     */
    public static String getClearSQL() {
        return "DELETE FROM " + DB_TABLE_NAME;
    }

    public String getDeleteSQL() {
        return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_OSEquipID.name
                + " = " + getOSEquipID();
    }

    /**
     * Replaces an id in the stored row, e.g. oldId -1500 and newId 42 give UPDATE EquipmentItem
     * SET OSEquipID=42 WHERE OSEquipID=-1500. Only the table changes; any in-memory item and its
     * schedule keep the old id until their setters are called.
     */
    public static String getUpdateOSEquipID(long oldId, long newId) {
        return "UPDATE " + DB_TABLE_NAME + " SET " + col_OSEquipID.name + "="
                + newId + " WHERE " + col_OSEquipID.name + "="
                + (oldId);
    }

    /**
     * Rewrites CustomerID on every row that holds oldId, so all of that customer's equipment moves
     * at once.
     */
    public static String getUpdateCustomerId(long oldId, long newId) {
        return "UPDATE " + DB_TABLE_NAME + " SET " + col_CustomerID.name + "="
                + newId + " WHERE " + col_CustomerID.name + "="
                + (oldId);
    }

    /**
     * Rewrites LocationID on every row that holds oldId, so all equipment at that location moves
     * at once.
     */
    public static String getUpdateLocationId(long oldId, long newId) {
        return "UPDATE " + DB_TABLE_NAME + " SET " + col_LocationID.name + "="
                + newId + " WHERE " + col_LocationID.name + "="
                + (oldId);
    }

    /**
     * Yields one row with one column holding the number of equipment rows.
     */
    public static String getCountSQL() {
        return "SELECT Count(*) FROM " + DB_TABLE_NAME;
    }

    /**
     * Returns every table column plus rowid for the row whose equipment id equals id; the id is
     * inlined.
     */
    public static String getSelectByIdSQL(long id) {
        return "SELECT *,rowid FROM " + DB_TABLE_NAME + " WHERE " + col_OSEquipID.name + " = " + id;
    }

    /**
     * Returns every item at the location whatever its customer, sorted by manufacturer and then
     * model number.
     */
    public static String getSelectByLocationId(long locationId) {
		return "SELECT *, rowid FROM " + DB_TABLE_NAME + " WHERE "
				+ col_LocationID.name + "=" + locationId + " ORDER BY "
				+ EquipmentItem.col_Manufac.name + "," + EquipmentItem.col_ModelNo.name;
	}

    /**
     * Both LEFT JOINs keep items whose status or sub-status id has no matching row, and the CASE
     * turns the missing name into an empty string. With the constant 0 for JobId, these aliases
     * fill the three join positions that inflateFromCursor reads after Description. Only items
     * matching both the customer and location ids are returned, ordered by manufacturer and then
     * model.
     */
    public static String getSelectAllSQL(long customerId, long locationId) {
		String scStatusName = EquipmentStatus.col_StatusName.name;
		String scSubStatusName = EquipmentSubstatus.col_SubStatusName.name;

		return "SELECT e.* " + " ,"
				+ "CASE WHEN s." + scStatusName + " IS NULL THEN '' ELSE s."
				+ scStatusName + " END AS " + scStatusName
				+ " ,"
				+ "CASE WHEN ss." + scSubStatusName + " IS NULL THEN '' ELSE ss."
				+ scSubStatusName + " END AS " + scSubStatusName
				+ " ,"
				+ "0 AS " + col_JobId.name
				+ " FROM " + DB_TABLE_NAME + " as e"
				+ " LEFT JOIN " + EquipmentStatus.DB_TABLE_NAME
				+ " as s on s." + EquipmentStatus.col_StatusID.name + "=e."
				+ col_StatusID.name + "" + " LEFT JOIN "
				+ EquipmentSubstatus.DB_TABLE_NAME + " as ss on "
				+ "ss." + EquipmentSubstatus.col_SubStatusID.name + "=e."
				+ col_SubStatusID.name + "" + " WHERE e." + col_CustomerID.name
				+ "=" + customerId + " AND   e." + col_LocationID.name + "="
				+ locationId + " ORDER BY   e." + col_Manufac.name + " ,e."
				+ col_ModelNo.name;
	}

    /**
     * Lists the items linked to the job through JobEquipment. The WHERE on j's job id drops the
     * rows the LEFT JOIN would keep without a link, so only linked items come back. Status names
     * are constant empty strings here, and JobId comes from the link row, so inflateFromCursor
     * sets the item's job id.
     */
    public static String getSelectAllSQL(long jobId) {
        return "SELECT e.* " + " ,"
                + "'' AS " + EquipmentStatus.col_StatusName.name + " ,"
                + "'' AS " + EquipmentSubstatus.col_SubStatusName.name
                + " ,"
                + "j." + JobEquipment.col_JobId.name + " AS " + col_JobId.name
                + " FROM " + DB_TABLE_NAME + " as e"
                + " LEFT JOIN " + JobEquipment.DB_TABLE_NAME + " as j on j." + JobEquipment.col_OSEquipID.name + "=e." + col_OSEquipID.name
                + " WHERE j." + JobEquipment.col_JobId.name + "=" + jobId
                + " ORDER BY   e." + col_Manufac.name + " ,e." + col_ModelNo.name;
    }

    /**
     * Same columns and joins as the customer and location overload but with no WHERE, so every
     * item in the table is returned with its status names and a JobId of 0.
     */
    public static String getSelectAllSQL() {
        String scStatusName = EquipmentStatus.col_StatusName.name;
        String scSubStatusName = EquipmentSubstatus.col_SubStatusName.name;

        return "SELECT e.* " + " ,"
                + "CASE WHEN s." + scStatusName + " IS NULL THEN '' ELSE s."
                + scStatusName + " END AS " + scStatusName
                + " ,"
                + "CASE WHEN ss." + scSubStatusName + " IS NULL THEN '' ELSE ss."
                + scSubStatusName + " END AS " + scSubStatusName
                + " ,0 AS " + col_JobId.name
                + " FROM " + DB_TABLE_NAME + " as e"
                + " LEFT OUTER JOIN " + EquipmentStatus.DB_TABLE_NAME
                + " as s on s." + EquipmentStatus.col_StatusID.name + "=e."
                + col_StatusID.name + "" + " LEFT OUTER JOIN "
                + EquipmentSubstatus.DB_TABLE_NAME + " as ss on "
                + "ss." + EquipmentSubstatus.col_SubStatusID.name + "=e."
                + col_SubStatusID.name + ""
                + " ORDER BY   e." + col_Manufac.name + " ,e." + col_ModelNo.name;
    }

    /**
     * Returns a constant 0 as the first column and each non-blank manufacturer once. lower() sorts
     * without regard to case, but GROUP BY compares exactly, so ABC and abc come back as two rows.
     */
    public static String getSelectDistinctManufacSQL() {
        return "SELECT " + 0 + ", "
                + col_Manufac.name + " FROM "
                + DB_TABLE_NAME + " WHERE " + col_Manufac.name + "!=\"\" GROUP BY "
                + col_Manufac.name + " ORDER BY lower(" + col_Manufac.name + ")";
    }

    /**
     * Matches the table's rowid, not OSEquipID; the argument is compared with rowid directly.
     */
    public static String getSelectByEntityId(long entityId) {
        return "SELECT * FROM " + DB_TABLE_NAME + " WHERE rowid=" + entityId;
    }

    /**
     * Numbers 1 to 25 map onto Extra1 to Extra25; any other number is ignored without error.
     */
    public void setExtraFieldValue(int fieldId, String value) {
        switch (fieldId) {
            case 1 :  setExtra1(value); break;
            case 2 :  setExtra2(value); break;
            case 3 :  setExtra3(value); break;
            case 4 :  setExtra4(value); break;
            case 5 :  setExtra5(value); break;
            case 6 :  setExtra6(value); break;
            case 7 :  setExtra7(value); break;
            case 8 :  setExtra8(value); break;
            case 9 :  setExtra9(value); break;
            case 10 :  setExtra10(value); break;

            case 11 :  setExtra11(value); break;
            case 12 :  setExtra12(value); break;
            case 13 :  setExtra13(value); break;
            case 14 :  setExtra14(value); break;
            case 15 :  setExtra15(value); break;
            case 16 :  setExtra16(value); break;
            case 17 :  setExtra17(value); break;
            case 18 :  setExtra18(value); break;
            case 19 :  setExtra19(value); break;
            case 20 :  setExtra20(value); break;

            case 21 :  setExtra21(value); break;
            case 22 :  setExtra22(value); break;
            case 23 :  setExtra23(value); break;
            case 24 :  setExtra24(value); break;
            case 25 :  setExtra25(value); break;
        }
    }


    /**
     * Returns null for numbers outside 1 to 25, so a caller cannot tell a missing slot from a
     * stored null.
     */
    @Override
    public String getExtraFieldValue(int fieldId) {
        switch (fieldId) {
            case 1 : return getExtra1();
            case 2 : return getExtra2();
            case 3 : return getExtra3();
            case 4 : return getExtra4();
            case 5 : return getExtra5();
            case 6 : return getExtra6();
            case 7 : return getExtra7();
            case 8 : return getExtra8();
            case 9 : return getExtra9();
            case 10 : return getExtra10();

            case 11 : return getExtra11();
            case 12 : return getExtra12();
            case 13 : return getExtra13();
            case 14 : return getExtra14();
            case 15 : return getExtra15();
            case 16 : return getExtra16();
            case 17 : return getExtra17();
            case 18 : return getExtra18();
            case 19 : return getExtra19();
            case 20 : return getExtra20();

            case 21 : return getExtra21();
            case 22 : return getExtra22();
            case 23 : return getExtra23();
            case 24 : return getExtra24();
            case 25 : return getExtra25();
        }
        return null;
    }

    /**
     * Each live extra is compared with its snapshot from initTempExtraFieldsValues using
     * StringUtilis.strEqual, and the first difference short-circuits the rest through ||. Without
     * a snapshot the t copies still hold their initial empty strings, so any non-empty extra reads
     * as changed.
     */
    public boolean isExtraFieldsChanged() {
        boolean result = false;

        result = result || !StringUtilis.strEqual(Extra1, tExtra1);
        result = result || !StringUtilis.strEqual(Extra2, tExtra2);
        result = result || !StringUtilis.strEqual(Extra3, tExtra3);
        result = result || !StringUtilis.strEqual(Extra4, tExtra4);
        result = result || !StringUtilis.strEqual(Extra5, tExtra5);
        result = result || !StringUtilis.strEqual(Extra6, tExtra6);
        result = result || !StringUtilis.strEqual(Extra7, tExtra7);
        result = result || !StringUtilis.strEqual(Extra8, tExtra8);
        result = result || !StringUtilis.strEqual(Extra9, tExtra9);
        result = result || !StringUtilis.strEqual(Extra10, tExtra10);
        result = result || !StringUtilis.strEqual(Extra11, tExtra11);
        result = result || !StringUtilis.strEqual(Extra12, tExtra12);
        result = result || !StringUtilis.strEqual(Extra13, tExtra13);
        result = result || !StringUtilis.strEqual(Extra14, tExtra14);
        result = result || !StringUtilis.strEqual(Extra15, tExtra15);
        result = result || !StringUtilis.strEqual(Extra16, tExtra16);
        result = result || !StringUtilis.strEqual(Extra17, tExtra17);
        result = result || !StringUtilis.strEqual(Extra18, tExtra18);
        result = result || !StringUtilis.strEqual(Extra19, tExtra19);
        result = result || !StringUtilis.strEqual(Extra20, tExtra20);
        result = result || !StringUtilis.strEqual(Extra21, tExtra21);
        result = result || !StringUtilis.strEqual(Extra22, tExtra22);
        result = result || !StringUtilis.strEqual(Extra23, tExtra23);
        result = result || !StringUtilis.strEqual(Extra24, tExtra24);
        result = result || !StringUtilis.strEqual(Extra25, tExtra25);

        return result;
    }
    /**
     * Set by initTempExtraFieldsValues and cleared by resetExtraFieldsValues.
     */
    public boolean TempExtraFieldsInited = false;
    /**
     * Snapshots all 25 extras into the t copies, the baseline for isExtraFieldsChanged and
     * resetExtraFieldsValues.
     */
    public void initTempExtraFieldsValues() {
        this.tExtra1 = getExtra1();
        this.tExtra2 = getExtra2();
        this.tExtra3 = getExtra3();
        this.tExtra4 = getExtra4();
        this.tExtra5 = getExtra5();
        this.tExtra6 = getExtra6();
        this.tExtra7 = getExtra7();
        this.tExtra8 = getExtra8();
        this.tExtra9 = getExtra9();
        this.tExtra10 = getExtra10();

        this.tExtra11 = getExtra11();
        this.tExtra12 = getExtra12();
        this.tExtra13 = getExtra13();
        this.tExtra14 = getExtra14();
        this.tExtra15 = getExtra15();
        this.tExtra16 = getExtra16();
        this.tExtra17 = getExtra17();
        this.tExtra18 = getExtra18();
        this.tExtra19 = getExtra19();
        this.tExtra20 = getExtra20();

        this.tExtra21 = getExtra21();
        this.tExtra22 = getExtra22();
        this.tExtra23 = getExtra23();
        this.tExtra24 = getExtra24();
        this.tExtra25 = getExtra25();
        TempExtraFieldsInited = true;
    }

    /**
     * Raw Vectors filled only by inflateJSON, which appends to them; this class never clears them.
     * The element types given in the comments are not checked by the compiler.
     */
    public Vector customFields = new Vector(); // Vector<CustomField>
    public Vector history = new Vector(); // Vector<EquipmentHistory>

    /**
     * Writes the snapshot back into the live extras and clears TempExtraFieldsInited. Without a
     * prior snapshot, the extras take whatever the t copies hold, initially empty strings.
     */
    public void resetExtraFieldsValues() {
        setExtra1(this.tExtra1);
        setExtra2(this.tExtra2);
        setExtra3(this.tExtra3);
        setExtra4(this.tExtra4);
        setExtra5(this.tExtra5);
        setExtra6(this.tExtra6);
        setExtra7(this.tExtra7);
        setExtra8(this.tExtra8);
        setExtra9(this.tExtra9);
        setExtra10(this.tExtra10);

        setExtra11(this.tExtra11);
        setExtra12(this.tExtra12);
        setExtra13(this.tExtra13);
        setExtra14(this.tExtra14);
        setExtra15(this.tExtra15);
        setExtra16(this.tExtra16);
        setExtra17(this.tExtra17);
        setExtra18(this.tExtra18);
        setExtra19(this.tExtra19);
        setExtra20(this.tExtra20);

        setExtra21(this.tExtra21);
        setExtra22(this.tExtra22);
        setExtra23(this.tExtra23);
        setExtra24(this.tExtra24);
        setExtra25(this.tExtra25);
        TempExtraFieldsInited = false;
    }

    /**
     * Snapshots the editable fields into their t copies, passing the dates through
     * DateUtils.produceNewCal, and records ParentID in both tParentID and tParentIDBefore. Calling
     * it before an edit gives isFieldsChanged its baseline.
     */
    public void initTempValues() {
        this.tStatusID = StatusID;
        this.tStatusName = StatusName;
        this.tSubStatusID = SubStatusID;
        this.tSubStatusName = SubStatusName;

        this.tInstallDate = DateUtils.produceNewCal(InstallDate);
        this.tRemovalDate = DateUtils.produceNewCal(RemovalDate);

        this.tManufac = Manufac;
        this.tModelNo = ModelNo;
        this.tPartNo = PartNo;
        this.tSerialNumber = SerialNumber;
        this.tParentID = ParentID;
        this.tParentIDBefore = this.ParentID;
        this.tRowLevel = RowLevel;
        this.tReplaceForID = ReplaceForID;
        this.tNotes = Notes;
        this.tWarranty = Warranty;

        this.tWarrStartDate = DateUtils.produceNewCal(WarrStartDate);
        this.tWarrEndDate = DateUtils.produceNewCal(WarrEndDate);

        this.tCondition = Condition;
        this.tStatus = Status;
        this.tR00Number = R00Number;
        this.tAccessCardNumber = AccessCardNumber;
        this.tEquipmentHistory = EquipmentHistory;
        this.tLaborWarrEndDate = DateUtils.produceNewCal(LaborWarrEndDate);
        this.tCustomerId = CustomerID;
        this.tLocationId = LocationID;
        tContactId = _contactId;
        tModelId = _modelId;
        tCategoryId = _categoryId;
        tDescription = _description;

    }

    /**
     * Compares each snapshot with its live value: ids and flags by value, text with
     * StringUtilis.strEqual and dates with DateUtils.CalDateEquals; the first difference
     * short-circuits the rest. Extras are not included; isExtraFieldsChanged covers them. The
     * description check calls equals on _description, so that field must not be null.
     */
    public boolean isFieldsChanged() {
        boolean result = false;

        result = result || (this.tStatusID != this.StatusID);
        result = result || (this.tSubStatusID != this.SubStatusID);
        result = result || !DateUtils.CalDateEquals(this.tInstallDate, this.InstallDate);
        result = result || !DateUtils.CalDateEquals(this.tRemovalDate, this.RemovalDate);
        result = result || !StringUtilis.strEqual(this.tManufac, this.Manufac);
        result = result || !StringUtilis.strEqual(this.tModelNo, this.ModelNo);
        result = result || !StringUtilis.strEqual(this.tPartNo, this.PartNo);
        result = result || !StringUtilis.strEqual(this.tSerialNumber, this.SerialNumber);
        result = result || (this.tParentID != this.ParentID);
        result = result || (this.tRowLevel != this.RowLevel);
        result = result || (this.tReplaceForID != this.ReplaceForID);
        result = result || !StringUtilis.strEqual(this.tNotes, this.Notes);
        result = result || (this.tWarranty != this.Warranty);
        result = result || !DateUtils.CalDateEquals(this.tWarrStartDate, this.WarrStartDate);
        result = result || !DateUtils.CalDateEquals(this.tWarrEndDate, this.WarrEndDate);

        result = result || !StringUtilis.strEqual(this.tCondition, this.Condition);
        result = result || !StringUtilis.strEqual(this.tStatus, this.Status);
        result = result || !StringUtilis.strEqual(this.tR00Number, this.R00Number);
        result = result || !StringUtilis.strEqual(this.tAccessCardNumber, this.AccessCardNumber);
        result = result || !StringUtilis.strEqual(this.tEquipmentHistory, this.EquipmentHistory);
        result = result || !DateUtils.CalDateEquals(this.tLaborWarrEndDate, this.LaborWarrEndDate);

        result = result || (this.tCustomerId != this.CustomerID);
        result = result || (this.tLocationId != this.LocationID);
        result = result || (tContactId != _contactId);
        result = result || (tModelId != _modelId);
        result = result || (tCategoryId != _categoryId);
        result = result || (!_description.equals(tDescription));

        return result;
    }

    /**
     * Copies the snapshot back for status and sub-status with their names, the install, removal
     * and warranty dates, the text fields, parent, row level, replace-for id and warranty flag.
     */
    public void resetFieldValues() {
        this.StatusID = this.tStatusID;
        this.StatusName = this.tStatusName;
        this.SubStatusID = this.tSubStatusID;
        this.SubStatusName = this.tSubStatusName;

        this.InstallDate = DateUtils.produceNewCal(this.tInstallDate);
        this.RemovalDate = DateUtils.produceNewCal(this.tRemovalDate);

        this.Manufac = this.tManufac;
        this.ModelNo = this.tModelNo;
        this.PartNo = this.tPartNo;
        this.SerialNumber = this.tSerialNumber;
        this.ParentID = this.tParentID;
        this.RowLevel = this.tRowLevel;
        this.ReplaceForID = this.tReplaceForID;
        this.Notes = this.tNotes;
        this.Warranty = this.tWarranty;

        this.WarrStartDate = DateUtils.produceNewCal(this.tWarrStartDate);
        this.WarrEndDate = DateUtils.produceNewCal(this.tWarrEndDate);

        this.Condition = this.tCondition;
        this.Status = this.tStatus;
        this.R00Number = this.tR00Number;
        this.AccessCardNumber = this.tAccessCardNumber;
        this.EquipmentHistory = this.tEquipmentHistory;
        this.LaborWarrEndDate = DateUtils.produceNewCal(this.tLaborWarrEndDate);
        this.tCustomerId = this.CustomerID;
        this.tLocationId = this.LocationID;
        tContactId = _contactId;
        tModelId = _modelId;
        tCategoryId = _categoryId;
        tDescription = _description;

    }

    /**
     * True only for a negative id with dirty still 0 or below; an id of 0 does not count. For
     * example, id -1500 with dirty 0 gives true, and id -1500 with dirty 1 gives false.
     */
    public boolean isTotallyNew() {
        // a negative id means no real id has been assigned yet
        long _dbId = getOSEquipID();
        return (_dbId < 0) && (getDirty() < 1);
    }


    public long getCustomerID() {
        return CustomerID;
    }

    public long getLocationID() {
        return LocationID;
    }

    public long getOSEquipID() {
        return OSEquipID;
    }

    public long getStatusID() {
        return StatusID;
    }

    public long getSubStatusID() {
        return SubStatusID;
    }

    public Calendar getInstallDate() {
        return InstallDate;
    }

    public Calendar getRemovalDate() {
        return RemovalDate;
    }

    public String getManufac() {
        return Manufac;
    }

    public String getModelNo() {
        return ModelNo;
    }

    public String getPartNo() {
        return PartNo;
    }

    public String getSerialNumber() {
        return SerialNumber;
    }

    public long getParentID() {
        return ParentID;
    }

    public int getRowLevel() {
        return RowLevel;
    }

    public long getReplaceForID() {
        return ReplaceForID;
    }

    public String getNotes() {
        return Notes;
    }

    public boolean isWarranty() {
        return Warranty;
    }

    public Calendar getWarrStartDate() {
        return WarrStartDate;
    }

    public Calendar getWarrEndDate() {
        return WarrEndDate;
    }

    /* INFLATED FIELDS */
    public String getStatusName() {
        return StatusName;
    }

    public String getSubStatusName() {
        return SubStatusName;
    }

    public int getDirty() {
        return dirty;
    }

    public void setCustomerID(long value) {
        CustomerID = value;
    }

    public void setLocationID(long value) {
        LocationID = value;
    }

    public void setOSEquipID(long value) {
        OSEquipID = value;
    }

    public void setStatusID(long value) {
        StatusID = value;
    }

    public void setSubStatusID(long value) {
        SubStatusID = value;
    }

    public void setInstallDate(Calendar value) {
        InstallDate = value;
    }

    public void setRemovalDate(Calendar value) {
        RemovalDate = value;
    }

    public void setManufac(String value) {
        Manufac = value;
    }

    public void setModelNo(String value) {
        ModelNo = value;
    }

    public void setPartNo(String value) {
        PartNo = value;
    }

    public void setSerialNumber(String value) {
        SerialNumber = value;
    }

    public void setParentID(long value) {
        ParentID = value;
    }

    public void setRowLevel(int value) {
        RowLevel = value;
    }

    public void setReplaceForID(long value) {
        ReplaceForID = value;
    }

    public void setNotes(String value) {
        Notes = value;
    }

    public void setWarranty(boolean value) {
        Warranty = value;
    }

    public void setWarrStartDate(Calendar value) {
        WarrStartDate = value;
    }

    public void setWarrEndDate(Calendar value) {
        WarrEndDate = value;
    }

    /* INFLATED FIELDS */
    public void setStatusName(String value) {
        this.StatusName = value;
    }

    public void setSubStatusName(String value) {
        this.SubStatusName = value;
    }

    /**
     * Private, so outside code steps the count only through SetDirtyUpdate.
     */
    private void setDirty(int value) {
        this.dirty = value;
    }

    public int getDelete() {
        return delete;
    }

    public void setDelete(int delete) {
        this.delete = delete;
    }


    /**
     * One-line summary for logs, e.g. #-1500 ABC - X2 - 77 Sta:1 Sub:0; a null text field prints
     * as null.
     */
    public String toDebugString() {
        return "#" + getOSEquipID()
                + " " + getManufac()
                + " - " + getModelNo()
                + " - " + getSerialNumber()
                + " Sta:" + getStatusID()
                + " Sub:" + getSubStatusID();
    }

    /**
     * Joins manufacturer and model with one space, reads null as empty and trims. Manufacturer ABC
     * with model null gives ABC; when both are blank the result is the empty string.
     */
    @Override
    public String toString() {
        String res = (StringUtilis.ifNull(getManufac(), "") + " " + StringUtilis
                .ifNull(getModelNo(), "")).trim();
        if (StringUtilis.strIsEmptyOrWhiteSpace(res))
            return "";
        return res;
    }

    /**
     * The serial is added in parentheses only when it is not blank: ABC, X2 and 77 give ABC X2
     * (77), while a whitespace-only serial ends up at the end and is trimmed away. If the whole
     * result is blank, the text is <None> for id 0 and <No Display Name> for any other id.
     */
    public String toStringWithSerial() {
        String serial = getSerialNumber();
        if (!StringUtilis.strIsEmptyOrWhiteSpace(serial)) {
            serial = " (" + serial + ")";
        }
        String res = (StringUtilis.ifNull(getManufac(), "") + " "
                + StringUtilis.ifNull(getModelNo(), "") + serial).trim();
        if (StringUtilis.strIsEmptyOrWhiteSpace(res))
            return (getOSEquipID() == 0 ? "<None>" : "<No Display Name>");
        return res;
    }

    /**
     * Plain concatenation without separators, null read as empty: manufacturer AB with model C and
     * manufacturer A with model BC both give ABC.
     */
    public String toCompareString() {
        return StringUtilis.ifNull(getManufac(), "")
                + StringUtilis.ifNull(getModelNo(), "")
                + StringUtilis.ifNull(getSerialNumber(), "");
    }

    /* OTHER */
    public String getExtra1() {
        return Extra1;
    }

    public void setExtra1(String extra1) {
        Extra1 = extra1;
    }

    public String getExtra2() {
        return Extra2;
    }

    public void setExtra2(String extra2) {
        Extra2 = extra2;
    }

    public String getExtra3() {
        return Extra3;
    }

    public void setExtra3(String extra3) {
        Extra3 = extra3;
    }

    public String getExtra4() {
        return Extra4;
    }

    public void setExtra4(String extra4) {
        Extra4 = extra4;
    }

    public String getExtra5() {
        return Extra5;
    }

    public void setExtra5(String extra5) {
        Extra5 = extra5;
    }

    public String getExtra6() {
        return Extra6;
    }

    public void setExtra6(String extra6) {
        Extra6 = extra6;
    }

    public String getExtra7() {
        return Extra7;
    }

    public void setExtra7(String extra7) {
        Extra7 = extra7;
    }

    public String getExtra8() {
        return Extra8;
    }

    public void setExtra8(String extra8) {
        Extra8 = extra8;
    }

    public String getExtra9() {
        return Extra9;
    }

    public void setExtra9(String extra9) {
        Extra9 = extra9;
    }

    public String getExtra10() {
        return Extra10;
    }

    public void setExtra10(String extra10) {
        Extra10 = extra10;
    }

    public String getExtra11() {
        return Extra11;
    }

    public void setExtra11(String extra11) {
        Extra11 = extra11;
    }

    public String getExtra12() {
        return Extra12;
    }

    public void setExtra12(String extra12) {
        Extra12 = extra12;
    }

    public String getExtra13() {
        return Extra13;
    }

    public void setExtra13(String extra13) {
        Extra13 = extra13;
    }

    public String getExtra14() {
        return Extra14;
    }

    public void setExtra14(String extra14) {
        Extra14 = extra14;
    }

    public String getExtra15() {
        return Extra15;
    }

    public void setExtra15(String extra15) {
        Extra15 = extra15;
    }

    public String getExtra16() {
        return Extra16;
    }

    public void setExtra16(String extra16) {
        Extra16 = extra16;
    }

    public String getExtra17() {
        return Extra17;
    }

    public void setExtra17(String extra17) {
        Extra17 = extra17;
    }

    public String getExtra18() {
        return Extra18;
    }

    public void setExtra18(String extra18) {
        Extra18 = extra18;
    }

    public String getExtra19() {
        return Extra19;
    }

    public void setExtra19(String extra19) {
        Extra19 = extra19;
    }

    public String getExtra20() {
        return Extra20;
    }

    public void setExtra20(String extra20) {
        Extra20 = extra20;
    }

    public String getExtra21() {
        return Extra21;
    }

    public void setExtra21(String extra21) {
        Extra21 = extra21;
    }

    public String getExtra22() {
        return Extra22;
    }

    public void setExtra22(String extra22) {
        Extra22 = extra22;
    }

    public String getExtra23() {
        return Extra23;
    }

    public void setExtra23(String extra23) {
        Extra23 = extra23;
    }

    public String getExtra24() {
        return Extra24;
    }

    public void setExtra24(String extra24) {
        Extra24 = extra24;
    }

    public String getExtra25() {
        return Extra25;
    }

    public void setExtra25(String extra25) {
        Extra25 = extra25;
    }

    public boolean isOwn() {
        return own;
    }

    public void setOwn(boolean own) {
        this.own = own;
    }

    public String getCondition() {
        return Condition;
    }

    public void setCondition(String condition) {
        Condition = condition;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public String getR00Number() {
        return R00Number;
    }

    public void setR00Number(String r00Number) {
        R00Number = r00Number;
    }

    public String getAccessCardNumber() {
        return AccessCardNumber;
    }

    public void setAccessCardNumber(String accessCardNumber) {
        AccessCardNumber = accessCardNumber;
    }

    public String getEquipmentHistory() {
        return EquipmentHistory;
    }

    public void setEquipmentHistory(String equipmentHistory) {
        EquipmentHistory = equipmentHistory;
    }

    public Calendar getLaborWarrEndDate() {
        return LaborWarrEndDate;
    }

    public void setLaborWarrEndDate(Calendar laborWarrEndDate) {
        LaborWarrEndDate = laborWarrEndDate;
    }

    public long getJobId() {
        return JobId;
    }
    public void setJobId(final long value) {
        JobId = value;
    }

    public void setContactId(final long value) {
        _contactId = value;
    }
    public long getContactId() {
        return _contactId;
    }

    public void setModelId(final long value) {
        _modelId = value;
    }
    public long getModelId() {
        return _modelId;
    }

    public void setCategoryId(final long value) {
        _categoryId = value;
    }
    public long getCategoryId() {
        return _categoryId;
    }

    public void setDescription(final String value) {
        _description = value;
    }
    public String getDescription() {
        return _description;
    }


    /**
     * The inner joins return only items whose customer and location rows both exist locally, and
     * DISTINCT removes repeated rows. The exact text ... skips the filter and returns every joined
     * item; any other text is matched as a substring, so ab matches Cabin.
     */
    public static String getSearchSql(String str){
        String sql = "SELECT DISTINCT e.*, e.rowid FROM " + DB_TABLE_NAME + " as e"
                + " INNER JOIN " + CeoCustomer.DB_TABLE_NAME + " AS c on e." + col_CustomerID.name
                + "=c." + CeoCustomer.col_CustomerID.name
                + " INNER JOIN " + CeoLocation.DB_TABLE_NAME + " AS l on e." + col_LocationID.name
                + "=l." + CeoLocation.col_LocationID.name;
        if(!str.equals("...")) {
            // quotes are doubled so the search text stays inside the SQL literals
            String escaped = str.replace("'", "''");
            // A match in any one of the eleven equipment, location and customer fields selects the
            // row.
            sql += " WHERE " + col_Manufac.name + " LIKE '%" + escaped + "%'"
                    + " OR " + col_ModelNo.name + " LIKE '%" + escaped + "%'"
                    + " OR " + col_SerialNumber.name + " LIKE '%" + escaped + "%'"
                    + " OR l." + CeoLocation.col_locationName.name + " LIKE '%" + escaped	+ "%'"
                    + " OR l." + CeoLocation.col_address1.name + " LIKE '%" + escaped + "%'"
                    + " OR l." + CeoLocation.col_address2.name + " LIKE '%" + escaped + "%'"
                    + " OR l." + CeoLocation.col_address3.name + " LIKE '%" + escaped + "%'"
                    + " OR l." + CeoLocation.col_postalCode.name + " LIKE '%" + escaped + "%'"
                    + " OR c." + CeoCustomer.col_FirstName.name + " LIKE '%" + escaped + "%'"
                    + " OR c." + CeoCustomer.col_LastName.name + " LIKE '%" + escaped + "%'"
                    + " OR c." + CeoCustomer.col_CompanyName.name + " LIKE '%" + escaped + "%'";
        }
        return sql;
    }



    /**
     * Unlike GetSelectIdsSQL, this adds no parentheses, so ids must already contain them: (3,7)
     * gives DELETE FROM EquipmentItem WHERE OSEquipID IN (3,7).
     */
    public static String getDeleteSql(StringBuilder ids) {
        return "DELETE FROM " + DB_TABLE_NAME + " WHERE "
                + col_OSEquipID.name + " IN " + ids;
    }


}
