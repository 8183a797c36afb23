/*
 * Holds an equipment item's service schedule: prices, frequency and threshold numbers, target date
 * and time, an arrival and departure window, notes, flags, a tax calculation code, and the lists
 * of parts (Items) and kit instances. inflateFromCursor fills the scalar fields from a table row.
 * inflateJSON fills them from a JSON payload and also builds the child lists, stamping each child
 * with the current equipment item id. bindInsertStatement writes the scalar fields to the 15
 * placeholders of GetStaticPrepareInsertSQL in column order, while the static helpers build
 * select, delete and single-purpose update SQL keyed by EquipmentItemId with values inlined as
 * literals. No method here writes Items or KitInstances to the database.
 */
package com.bradetia.ServiceBridge.equipment.serviceschedule.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceSchedule extends IEntity {

    public static String DB_TABLE_NAME = "EquipmentItemServiceSchedule";

    /**
     * idx 0 to 14 are the cursor positions for SELECT * rows and must follow the column order in
     * DB_TABLE_SCHEMA. The three price columns are TEXT, and the three time-of-day columns are
     * INTEGER.
     */
    public static Endesc col_EquipmentItemId = new Endesc(0, "EquipmentItemId", "INTEGER");
    public static Endesc col_Subtotal = new Endesc(1, "Subtotal", "TEXT");
    public static Endesc col_TaxTotal = new Endesc(2, "TaxTotal", "TEXT");
    public static Endesc col_Total = new Endesc(3, "Total", "TEXT");
    public static Endesc col_Frequency = new Endesc(4, "Frequency", "INTEGER");
    public static Endesc col_Threshold = new Endesc(5, "Threshold", "INTEGER");
    public static Endesc col_TargetDate = new Endesc(6, "TargetDate", "TEXT");
    public static Endesc col_TargetTime = new Endesc(7, "TargetTime", "INTEGER");
    public static Endesc col_EstimatedDuration = new Endesc(8, "EstimatedDuration", "INTEGER");
    public static Endesc col_EarliestArrival = new Endesc(9, "EarliestArrival", "INTEGER");
    public static Endesc col_LatestDeparture = new Endesc(10, "LatestDeparture", "INTEGER");
    public static Endesc col_SchedulingNotes = new Endesc(11, "SchedulingNotes", "TEXT");
    public static Endesc col_IsEnabled = new Endesc(12, "IsEnabled", "INTEGER");
    public static Endesc col_IsTargetDateLocked = new Endesc(13, "IsTargetDateLocked", "INTEGER");
    public static Endesc col_TaxCalculationType = new Endesc(14, "TaxCalculationType", "INTEGER");

    /**
     * Unlike the other entity tables, names here are unquoted. The last column ends with a space
     * instead of a comma before the closing parenthesis.
     */
    public static String DB_TABLE_SCHEMA() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(DB_TABLE_NAME).append(" (");
        sb.append(col_EquipmentItemId.name).append(" ").append(col_EquipmentItemId.attr).append(",");
        sb.append(col_Subtotal.name).append(" ").append(col_Subtotal.attr).append(",");
        sb.append(col_TaxTotal.name).append(" ").append(col_TaxTotal.attr).append(",");
        sb.append(col_Total.name).append(" ").append(col_Total.attr).append(",");
        sb.append(col_Frequency.name).append(" ").append(col_Frequency.attr).append(",");
        sb.append(col_Threshold.name).append(" ").append(col_Threshold.attr).append(",");
        sb.append(col_TargetDate.name).append(" ").append(col_TargetDate.attr).append(",");
        sb.append(col_TargetTime.name).append(" ").append(col_TargetTime.attr).append(",");
        sb.append(col_EstimatedDuration.name).append(" ").append(col_EstimatedDuration.attr).append(",");
        sb.append(col_EarliestArrival.name).append(" ").append(col_EarliestArrival.attr).append(",");
        sb.append(col_LatestDeparture.name).append(" ").append(col_LatestDeparture.attr).append(",");
        sb.append(col_SchedulingNotes.name).append(" ").append(col_SchedulingNotes.attr).append(",");
        sb.append(col_IsEnabled.name).append(" ").append(col_IsEnabled.attr).append(",");
        sb.append(col_IsTargetDateLocked.name).append(" ").append(col_IsTargetDateLocked.attr).append(",");
        sb.append(col_TaxCalculationType.name).append(" ").append(col_TaxCalculationType.attr).append(" ");
        sb.append(")");
        return sb.toString();
    }

    private long _equipmentItemId;
    /**
     * The price fields start at ZERO and the date and time fields start at null until they are
     * inflated or set.
     */
    private BigDecimal _subtotal = BigDecimal.ZERO;
    private BigDecimal _taxTotal = BigDecimal.ZERO;
    private BigDecimal _total = BigDecimal.ZERO;
    private int _frequency;
    private int _threshold;
    private LocalDate _targetDate;
    private LocalTime _targetTime;
    private int _estimatedDuration;
    private LocalTime _earliestArrival;
    private LocalTime _latestDeparture;
    private String _schedulingNotes = "";
    private boolean _isEnabled;
    private boolean _isTargetDateLocked;
    private int _taxCalculationType;

    /**
     * Both lists are public and mutable. inflateJSON replaces a list only when its JSON array is
     * present and non-empty, otherwise the existing list is kept.
     */
    public List<ServiceScheduleItem> Items = new ArrayList<>();
    public List<ServiceScheduleKitInstance> KitInstances = new ArrayList<>();

    /**
     * The argument is ignored; this builds a blank schedule for setters or a later inflate call.
     */
    public ServiceSchedule(boolean x) {
    }

    public ServiceSchedule(ICursor cursor) {
        inflateFromCursor(cursor);
    }

    /**
     * This path leaves _equipmentItemId at 0 while inflating, so every child it creates carries id
     * 0.
     */
    public ServiceSchedule(JSONObject jsonObject) {
        inflateJSON(jsonObject);
    }

    @Override
    public String GetPrepareInsertSQL() {
        return GetStaticPrepareInsertSQL();
    }

    /**
     * This is static so callers can prepare the statement without an instance. Column order here
     * fixes the parameter numbers used by bindInsertStatement.
     */
    public static String GetStaticPrepareInsertSQL() {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ").append(DB_TABLE_NAME).append("(");
        sb.append(col_EquipmentItemId.name).append(",");
        sb.append(col_Subtotal.name).append(",");
        sb.append(col_TaxTotal.name).append(",");
        sb.append(col_Total.name).append(",");
        sb.append(col_Frequency.name).append(",");
        sb.append(col_Threshold.name).append(",");
        sb.append(col_TargetDate.name).append(",");
        sb.append(col_TargetTime.name).append(",");
        sb.append(col_EstimatedDuration.name).append(",");
        sb.append(col_EarliestArrival.name).append(",");
        sb.append(col_LatestDeparture.name).append(",");
        sb.append(col_SchedulingNotes.name).append(",");
        sb.append(col_IsEnabled.name).append(",");
        sb.append(col_IsTargetDateLocked.name).append(",");
        sb.append(col_TaxCalculationType.name);
        sb.append(") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        return sb.toString();
    }

    @Override
    public void bindInsertStatement(IStatement stmt) {
        try {
            stmt.bindLong(1, _equipmentItemId);
            stmt.bindBigDecimal(2, _subtotal);
            stmt.bindBigDecimal(3, _taxTotal);
            stmt.bindBigDecimal(4, _total);
            stmt.bindInteger(5, _frequency);
            stmt.bindInteger(6, _threshold);
            stmt.bindLocalDate(7, _targetDate);
            stmt.bindLocalTime(8, _targetTime);
            stmt.bindInteger(9, _estimatedDuration);
            stmt.bindLocalTime(10, _earliestArrival);
            stmt.bindLocalTime(11, _latestDeparture);
            stmt.bindString(12, _schedulingNotes);
            stmt.bindBoolean(13, _isEnabled);
            stmt.bindBoolean(14, _isTargetDateLocked);
            stmt.bindInteger(15, _taxCalculationType);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The id is concatenated, e.g. 42 gives SELECT * FROM EquipmentItemServiceSchedule WHERE
     * EquipmentItemId=42.
     */
    public static String getSelectByEquipmentItemId(long equipmentItemId) {
        return "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + col_EquipmentItemId.name + "=" + equipmentItemId;
    }

    /**
     * items is appended right after IN, so it must carry its own parentheses, e.g. "(3,8)" gives
     * ... WHERE EquipmentItemId IN (3,8).
     */
    public static String getDeleteByEquipmentItemIdSQL(StringBuilder items){
        return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_EquipmentItemId.name + " IN " + items;
    }

    /**
     * For example, (42, 1) gives UPDATE EquipmentItemServiceSchedule SET TaxCalculationType=1
     * WHERE EquipmentItemId=42.
     */
    public static String getUpdateTaxCalculationTypeSql(long equipmentId, int taxCalculationType){
        return "UPDATE " + DB_TABLE_NAME + " SET " +
                col_TaxCalculationType.name + "=" + taxCalculationType + " WHERE " +
                col_EquipmentItemId.name + "=" + equipmentId;
    }

    /**
     * This repoints every schedule row of oldId to newID, e.g. (7, 120) gives SET
     * EquipmentItemId=120 WHERE EquipmentItemId=7.
     */
    public static String getUpdateOSEquipID(long oldId, long newID){
        return "UPDATE " + DB_TABLE_NAME + " SET " +
                col_EquipmentItemId.name + "=" + newID + " WHERE " +
                col_EquipmentItemId.name + "=" + oldId;
    }

    /**
     * Each BigDecimal is written through its toString. For example, 10.50, 0.84, 11.34 and 42 give
     * SET Subtotal=10.50,TaxTotal=0.84,Total=11.34 WHERE EquipmentItemId=42.
     */
    public static String getUpdatePriceSql(BigDecimal Subtotal, BigDecimal TaxTotal, BigDecimal Total, long equipmentId){
        return "UPDATE " + DB_TABLE_NAME + " SET " +
                col_Subtotal.name + "=" + Subtotal + "," +
                col_TaxTotal.name + "=" + TaxTotal + "," +
                col_Total.name + "=" + Total + " WHERE " +
                col_EquipmentItemId.name + "=" + equipmentId;
    }

    @Override
    public void inflateFromCursor(ICursor c) {
        try {
            super.inflateFromCursor(c);
            _equipmentItemId = c.getLong(col_EquipmentItemId.idx);
            _subtotal = c.getBigDecimal(col_Subtotal.idx);
            _taxTotal = c.getBigDecimal(col_TaxTotal.idx);
            _total = c.getBigDecimal(col_Total.idx);
            _frequency = c.getInteger(col_Frequency.idx);
            _threshold = c.getInteger(col_Threshold.idx);
            _targetDate = c.getLocalDate(col_TargetDate.idx);
            _targetTime = c.getLocalTime(col_TargetTime.idx);
            _estimatedDuration = c.getInteger(col_EstimatedDuration.idx);
            _earliestArrival = c.getLocalTime(col_EarliestArrival.idx);
            _latestDeparture = c.getLocalTime(col_LatestDeparture.idx);
            _schedulingNotes = c.getString(col_SchedulingNotes.idx);
            _isEnabled = c.getBoolean2(col_IsEnabled.idx);
            _isTargetDateLocked = c.getBoolean2(col_IsTargetDateLocked.idx);
            // Only codes 0, 1 and 2 are copied; any other stored value leaves _taxCalculationType
            // unchanged, which is 0 on a new object.
            switch (c.getInteger(col_TaxCalculationType.idx)){
                case 0:
                    this._taxCalculationType = 0;
                    break;
                case 1:
                    this._taxCalculationType = 1;
                    break;
                case 2:
                    this._taxCalculationType = 2;
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * No equipment item id is read from the JSON, so setEquipmentItemId must be called first if
     * the parts and kit instances should carry a real id. Keys differ from the column names, e.g.
     * ScheduleNotes, ScheduleEnabled, TargetDateLocked and TaxCalculation.
     */
    public void inflateJSON(JSONObject jsonObject) {
        // Missing price keys parse as "0". Text that is not a number makes the BigDecimal
        // constructor throw NumberFormatException, which is not caught here.
        this._subtotal = new BigDecimal(jsonObject.optString("Subtotal", "0"));
        this._taxTotal = new BigDecimal(jsonObject.optString("TaxTotal", "0"));
        this._total = new BigDecimal(jsonObject.optString("Total", "0"));

        this._frequency = jsonObject.optInt("Frequency");
        this._threshold = jsonObject.optInt("Threshold");
        // isNull is true for both a missing key and JSON null, so in either case the field keeps
        // its previous value (null on a new object).
        if (!jsonObject.isNull("TargetDate")) {
            // LocalDate.parse expects ISO yyyy-MM-dd text.
            this._targetDate = LocalDate.parse(jsonObject.optString("TargetDate"));
        }
        if (!jsonObject.isNull("TargetTime")) {
            // The JSON value is seconds after midnight, e.g. 30600 gives 08:30. plusSeconds wraps
            // past a day, so 86460 gives 00:01.
            this._targetTime = LocalTime.MIDNIGHT.plusSeconds(jsonObject.optInt("TargetTime"));
        }
        this._estimatedDuration = jsonObject.optInt("EstimatedDuration");
        if (!jsonObject.isNull("EarliestArrival")) {
            this._earliestArrival = LocalTime.MIDNIGHT.plusSeconds(jsonObject.optInt("EarliestArrival"));
        }
        if (!jsonObject.isNull("LatestDeparture")) {
            this._latestDeparture = LocalTime.MIDNIGHT.plusSeconds(jsonObject.optInt("LatestDeparture"));
        }
        // Notes are read from key ScheduleNotes, not SchedulingNotes. A missing or null key keeps
        // the current notes.
        if(!jsonObject.isNull("ScheduleNotes")) {
            this._schedulingNotes = jsonObject.optString("ScheduleNotes", "");
        }
        // Each part is built as a blank item, given this schedule's equipment item id, then
        // inflated from its array element.
        JSONArray partsArr = jsonObject.optJSONArray("Parts");
        if (partsArr != null && partsArr.length() > 0) {
            this.Items = new ArrayList<>();
            for (int i = 0; i < partsArr.length(); ++i) {
                ServiceScheduleItem item = new ServiceScheduleItem(true);
                item.setEquipmentItemId(this._equipmentItemId);
                item.inflateJSON(partsArr.optJSONObject(i));
                this.Items.add(item);
            }
        }
        // Kit instances follow the same pattern as parts: a fresh list is built only when the
        // array has at least one entry.
        JSONArray kitInstancesArr = jsonObject.optJSONArray("KitInstances");
        if (kitInstancesArr != null && kitInstancesArr.length() > 0) {
            this.KitInstances = new ArrayList<>();
            for (int i = 0; i < kitInstancesArr.length(); ++i) {
                ServiceScheduleKitInstance item = new ServiceScheduleKitInstance(true);
                item.setEquipmentItemId(this._equipmentItemId);
                item.inflateJSON(kitInstancesArr.optJSONObject(i));
                this.KitInstances.add(item);
            }
        }
        // Missing flags give false through optBoolean.
        _isEnabled = jsonObject.optBoolean("ScheduleEnabled");
        _isTargetDateLocked = jsonObject.optBoolean("TargetDateLocked");
        // A missing TaxCalculation key reads as 0 and sets code 0. Values outside 0 to 2 leave the
        // previous code in place.
        switch (jsonObject.optInt("TaxCalculation")){
            case 0:
                this._taxCalculationType = 0;
                break;
            case 1:
                this._taxCalculationType = 1;
                break;
            case 2:
                this._taxCalculationType = 2;
                break;
        }
    }


    /**
     * Call this before inflateJSON so the id is copied onto each part and kit instance created
     * there.
     */
    public void setEquipmentItemId(long equipmentItemId) {
        _equipmentItemId = equipmentItemId;
    }

    public long getEquipmentItemId() {
        return _equipmentItemId;
    }

    public BigDecimal getSubtotal() {
        return _subtotal;
    }

    public BigDecimal getTaxTotal() {
        return _taxTotal;
    }

    public BigDecimal getTotal() {
        return _total;
    }

    public void setFrequency(int frequency) {
        _frequency = frequency;
    }

    public int getFrequency() {
        return _frequency;
    }

    public void setThreshold(int threshold) {
        _threshold = threshold;
    }

    public int getThreshold() {
        return _threshold;
    }

    public void setTargetDate(LocalDate targetDate) {
        _targetDate = targetDate;
    }

    public LocalDate getTargetDate() {
        return _targetDate;
    }

    public void setTargetTime(LocalTime targetTime) {
        _targetTime = targetTime;
    }

    public LocalTime getTargetTime() {
        return _targetTime;
    }

    public void setEstimatedDuration(int estimatedDuration) {
        _estimatedDuration = estimatedDuration;
    }

    public int getEstimatedDuration() {
        return _estimatedDuration;
    }

    public void setEarliestArrival(LocalTime earliestArrival) {
        _earliestArrival = earliestArrival;
    }

    public LocalTime getEarliestArrival() {
        return _earliestArrival;
    }

    public void setSchedulingNotes(String schedulingNotes) {
        _schedulingNotes = schedulingNotes;
    }

    public void setLatestDeparture(LocalTime latestDeparture) {
        _latestDeparture = latestDeparture;
    }

    public LocalTime getLatestDeparture() {
        return _latestDeparture;
    }

    public String getSchedulingNotes() {
        return _schedulingNotes;
    }

    public void setEnabled(boolean isEnabled) {
        _isEnabled = isEnabled;
    }

    public boolean isEnabled() {
        return _isEnabled;
    }

    /**
     * No setter exists for this flag; it changes only through inflateFromCursor or inflateJSON.
     */
    public boolean isTargetDateLocked() {
        return _isTargetDateLocked;
    }

    /**
     * Unlike the inflate methods, this accepts any int without limiting it to 0 to 2.
     */
    public void setTaxCalculationType(int taxCalculationType) {
        this._taxCalculationType = taxCalculationType;
    }

    public int getTaxCalculationType() {
        return this._taxCalculationType;
    }
}
