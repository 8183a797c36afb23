/*
 * Stores kit instances attached to an equipment item's service schedule in a SQL table and loads
 * them back. Each Endesc holds a column's index, name and type, and every SQL string here is built
 * from those descriptors. inflateFromCursor reads columns by the same indexes, so the declaration
 * order must match the CREATE TABLE order. Instances come from a cursor row, from a JSON object,
 * or from a Kit through fromKit, which assigns a negative id. The two bind methods fill the
 * placeholders of the insert and update strings built by the matching static methods.
 */
package com.bradetia.ServiceBridge.equipment.serviceschedule.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.data.entity.Kit;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.utils.DateUtils;

import java.math.BigDecimal;

import org.json.JSONObject;

public class ServiceScheduleKitInstance extends IEntity {
    public static String DB_TABLE_NAME = "EquipmentServiceScheduleKitInstance";

    /**
     * The first argument is the column's position in the CREATE TABLE list, which is also its
     * index in a SELECT * row.
     */
    public static Endesc col_Id = new Endesc(0, "Id", "INTEGER");
    public static Endesc col_EquipmentItemId = new Endesc(1, "EquipmentItemId", "INTEGER");
    public static Endesc col_sku = new Endesc(2, "sku", "TEXT");
    public static Endesc col_Name = new Endesc(3, "Name", "TEXT");
    public static Endesc col_Description = new Endesc(4, "Description", "TEXT");
    /**
     * Quantity is a TEXT column but is written with bindBigDecimal and read with getBigDecimal.
     */
    public static Endesc col_Quantity = new Endesc(5, "Quantity", "TEXT");
    public static Endesc col_KitId = new Endesc(6, "KitId", "INTEGER");

    /**
     * IF NOT EXISTS makes repeated calls harmless, but an existing table keeps its old columns.
     */
    public static String DB_TABLE_SCHEMA() {
        return "CREATE TABLE IF NOT EXISTS "
                + DB_TABLE_NAME
                + " (" + col_Id.name + " " + col_Id.attr
                + "," + col_EquipmentItemId.name + " " + col_EquipmentItemId.attr
                + "," + col_sku.name + " " + col_sku.attr
                + "," + col_Name.name + " " + col_Name.attr
                + "," + col_Description.name + " " + col_Description.attr
                + "," + col_Quantity.name + " " + col_Quantity.attr
                + "," + col_KitId.name + " " + col_KitId.attr
                + " )";
    }

    public static String getPrepareInsertSQL()
    {
        // Placeholder order matches bindInsertStatement: parameter 1 is Id and parameter 7 is
        // KitId.
        return "INSERT INTO "
                + DB_TABLE_NAME
                + "(" + col_Id.name
                + "," + col_EquipmentItemId.name
                + "," + col_sku.name
                + "," + col_Name.name
                + "," + col_Description.name
                + "," + col_Quantity.name
                + "," + col_KitId.name
                + ") VALUES (?,?,?,?,?,?,?)";
    }

    @Override
    public String GetPrepareInsertSQL() {
        return getPrepareInsertSQL();
    }

    @Override
    public void bindInsertStatement(IStatement insStmt) {
        // Any exception is only printed, so parameters after the failing bind stay unbound.
        try {
            insStmt.bindLong(1, _id);
            insStmt.bindLong(2, _equipmentItemId);
            insStmt.bindString(3, _sku);
            insStmt.bindString(4, _name);
            insStmt.bindString(5, _description);
            insStmt.bindBigDecimal(6, _quantity);
            insStmt.bindLong(7, _kitId);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public static String getPreparedUpdateSql() {
        // Id comes last because it is the WHERE parameter, so bindUpdateStatement binds it at
        // index 7.
        return "UPDATE "
                + DB_TABLE_NAME
                + " SET " + col_EquipmentItemId.name + "=?"
                + "," + col_sku.name + "=?"
                + "," + col_Name.name + "=?"
                + "," + col_Description.name + "=?"
                + "," + col_Quantity.name + "=?"
                + "," + col_KitId.name + "=?"
                + " WHERE " + col_Id.name + "=?";
    }

    public void bindUpdateStatement(IStatement stat) {
        try {

            stat.bindLong(1, _equipmentItemId);
            stat.bindString2(2, _sku);
            stat.bindString2(3, _name);
            stat.bindString2(4, _description);
            stat.bindBigDecimal(5, _quantity);
            stat.bindLong(6, _kitId);
            stat.bindLong(7, _id);
        } catch (Exception exp) {

        }
    }

    public static String getSelectByEquipmentItemId(long equipmentItemId) {
        // The id is concatenated into the SQL rather than bound; because it is a long, only digits
        // and a minus sign can appear.
        return "SELECT * FROM "
                + DB_TABLE_NAME
                + " WHERE " + col_EquipmentItemId.name + "=" + equipmentItemId;
    }

    public static String getSelectById(long id) {
        // rowid is appended after the seven table columns, so the column indexes used by
        // inflateFromCursor still hold.
        return "SELECT *, rowid FROM "
                + DB_TABLE_NAME
                + " WHERE " + col_Id.name + "=" + id;
    }

    /**
     * Looks the row up by SQLite's rowid, which is separate from the Id column.
     */
    public static String getSelectByEntityId(long id) {
        return "SELECT *, rowid FROM "
                + DB_TABLE_NAME
                + " WHERE rowid=" + id;
    }

    /**
     * Example: oldID -1234 and newId 87 give "UPDATE EquipmentServiceScheduleKitInstance SET Id=87
     * WHERE Id=-1234".
     */
    public static String getUpdateLineIdSql(long oldID, long newId){
        return "UPDATE "
                + DB_TABLE_NAME
                +" SET "+col_Id.name+"="+newId
                +" WHERE "+col_Id.name+"="+oldID;
    }

    /**
     * idList is inserted verbatim after IN, so the caller must pass a parenthesised list, e.g.
     * "(3,5)" gives "WHERE EquipmentItemId IN (3,5)".
     */
    public static String getDeleteByEquipmentItemIdSQL(StringBuilder idList) {
        return "DELETE FROM "
                + DB_TABLE_NAME
                + " WHERE " + col_EquipmentItemId.name + " IN " + idList;
    }

    public static String getDeleteByIdSql(long id) {
        return "DELETE FROM "
                + DB_TABLE_NAME
                + " WHERE " + col_Id.name + "=" + id;
    }

    @Override
    public void inflateFromCursor(ICursor cursor) {
        try {
            // The base class reads its own fields first, then the seven columns are read by their
            // Endesc indexes.
            super.inflateFromCursor(cursor);
            _id = cursor.getLong(col_Id.idx);
            _equipmentItemId = cursor.getLong(col_EquipmentItemId.idx);
            _sku = cursor.getString(col_sku.idx);
            _name = cursor.getString(col_Name.idx);
            _description = cursor.getString(col_Description.idx);
            _quantity = cursor.getBigDecimal(col_Quantity.idx);
            _kitId = cursor.getLong(col_KitId.idx);
        }catch (Exception exp){
            exp.printStackTrace();
        }
    }

    @Override
    public void inflateJSON(JSONObject jObject){
        // The JSON keys differ from the column names. optLong gives 0 for a missing key, and
        // EquipmentItemId is not read here, so it stays 0 until set.
        _id = jObject.optLong("KitInstId");
        _sku = jObject.optString("KitNumber", "");
        _name = jObject.optString("KitName", "");
        _description = jObject.optString("Explanation", "");
        // Qty is parsed from its string form: a missing key gives "0" and so ZERO, and a
        // non-numeric value makes the BigDecimal constructor throw.
        _quantity = new BigDecimal(jObject.optString("Qty","0"));
        _kitId = jObject.optLong("KitId");
    }

    public ServiceScheduleKitInstance(ICursor cursor){
        inflateFromCursor(cursor);
    }

    public ServiceScheduleKitInstance(JSONObject jObject) {
        inflateJSON(jObject);
    }

    /**
     * Leaves every field at its default, with ids 0, strings null and quantity ZERO; fromKit fills
     * them afterwards.
     */
    public ServiceScheduleKitInstance(boolean create){

    }
    //region Properties

    private long _id;
    public void setId(long value){
        _id = value;
    }
    public long getId(){
        return _id;
    }

    private long _equipmentItemId;
    public void setEquipmentItemId(long value){
        _equipmentItemId = value;
    }

    public long getEquipmentItemId(){
        return _equipmentItemId;
    }

    private String _sku;
    public void setSku(String value){
        _sku = value;
    }
    public String getSku(){
        return _sku;
    }

    private String _name;
    public void setName(String value){
        _name = value;
    }
    public String getName(){
        return _name;
    }

    private String _description;
    public void setDescription(String value){
        _description = value;
    }
    public String getDescription(){
        return _description;
    }

    /**
     * Starts at ZERO, so a blank instance still holds a BigDecimal quantity.
     */
    private BigDecimal _quantity = BigDecimal.ZERO;
    public void setQuantity(BigDecimal value){
        _quantity = value;
    }
    public BigDecimal getQuantity(){
        return _quantity;
    }

    private long _kitId;
    public void setKitId(long value){
        _kitId = value;
    }
    public long getKitId(){
        return _kitId;
    }
    //endregion

    public static ServiceScheduleKitInstance fromKit(Kit kit){
        ServiceScheduleKitInstance instance = new ServiceScheduleKitInstance(true);

        // The id is the negation of DateUtils.getTimeAsInt(), so it is negative whenever that
        // value is positive. EquipmentItemId is not set here and remains 0 until the caller sets
        // it.
        instance.setId(- DateUtils.getTimeAsInt());
        instance.setSku(kit.getKitNumber());
        instance.setName(kit.getKitName());
        instance.setDescription(kit.getKitDescription());
        // Quantity starts at one kit.
        instance.setQuantity(BigDecimal.ONE);
        instance.setKitId(kit.getKitID());

        return instance;
    }
}
