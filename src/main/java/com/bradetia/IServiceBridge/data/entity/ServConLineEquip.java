/*
 * Maps a row of the ServConLineEquip table, which links a ServConLineId to an OSEquipId under its
 * own LinkId key. ServConLine.inflateJSON builds these from its LineEquip array, and rows also
 * come from a cursor through inflateFromCursor. The Endesc fields give the names and positions 0
 * to 2 used by the schema, insert, update and cursor code. GetId, GetDeleteSQL and GetSelectIdsSQL
 * all key on LinkId. The entity id and last-change fields have no column and are filled only from
 * JSON.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntityUD;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.sb.helpers.JSONHelper;

import org.json.JSONObject;

public class ServConLineEquip extends IEntityUD {

	public static String DB_TABLE_NAME = "ServConLineEquip";

	public static String DB_TABLE_SCHEMA() {

		return "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' ( "
				+ " '" + col_LinkId.name + "' " + col_LinkId.attr
				+ ",'" + col_ServConLineId.name + "' " + col_ServConLineId.attr
				+ ",'" + col_OSEquipId.name + "' " + col_OSEquipId.attr
				+ " )";

	}

	public static Endesc col_LinkId = new Endesc(0, "LinkId", "INTEGER");
	public static Endesc col_ServConLineId = new Endesc(1, "ServConLineId",	"INTEGER");
	public static Endesc col_OSEquipId = new Endesc(2, "OSEquipId",	"INTEGER");

	private long LinkId;
	private long ServConLineId;
	private long OSEquipId;

	private long entity_id = 0L;
	private long last_change_ms = 0L;
	private String last_change_type = "";

	public long getEntityId() {
		return entity_id;
	}
	public void setEntityId(long _eid){
		entity_id = _eid;
	}
	public long getLastChangeMs(){
		return last_change_ms;
	}
	public void setLastChangeMs(long last_change_ms){
		this.last_change_ms = last_change_ms;
	}
	public String getLastChangeType(){
		return last_change_type;
	}
	public void setLastChangeType(String last_change_type){
		this.last_change_type = last_change_type;
	}

	@Override
	public long GetId() {
		return getLinkId();
	}

	@Override
	public String GetDeleteSQL() {
		return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_LinkId.name + "=" + getLinkId();
	}

	@Override
	public String GetSelectIdsSQL(String ids) {
		// ids is inserted verbatim into the IN list, so it must already be comma-separated
		// numbers.
		return "SELECT " +col_LinkId.name +" FROM "+DB_TABLE_NAME+" WHERE "+col_LinkId.name+" IN ("+ ids +")";
	}

	@Override
	public String GetPrepareInsertSQL(){
		return getPrepareInsertSQL();
	}

	public static String getPrepareInsertSQL() {

		String sql = "INSERT INTO " + DB_TABLE_NAME + "(" +
				col_LinkId.name + "," +
				col_ServConLineId.name + "," +
				col_OSEquipId.name + ")" +
				" VALUES (?,?,?)";
		return sql;

	}

	@Override
	public void bindInsertStatement(IStatement stmt) {

		// Binds LinkId, ServConLineId and OSEquipId at positions 1 to 3, as in the insert column
		// list; any exception is printed and not rethrown.
		try {

			stmt.bindLong(1, getLinkId());

			// ServConLineId
			stmt.bindLong(2, getServConLineId());

			// OSEquipId
			stmt.bindLong(3, getOSEquipId());

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	/**
	 * The two SET placeholders come first, and LinkId, the key, is the third in the WHERE clause,
	 * matching BindUpdateStatement.
	 */
	public String GetPrepareUpdateSQL() {
		String sql = "UPDATE "+DB_TABLE_NAME+" SET "+
				" "+col_ServConLineId.name+"=?,"+
				col_OSEquipId.name+"=?" +
				" WHERE "+col_LinkId.name+"=?";
		return sql;
	}

	@Override
	public void BindUpdateStatement(IStatement updateStatement, IEntityUD new_instance) {

		try {
			// The cast throws ClassCastException for any other entity class; it is caught and
			// printed, so nothing is bound.
			ServConLineEquip new_update =(ServConLineEquip)new_instance;

			updateStatement.bindLong(1, new_update.getServConLineId());

			updateStatement.bindLong(2, new_update.getOSEquipId());
			updateStatement.bindLong(3, new_update.getLinkId());

		} catch (Exception ex) {

			ex.printStackTrace();

		}

	}

	/**
	 * Reads positions 0 to 2 by Endesc index, so the cursor's columns must follow the schema
	 * order, as SELECT * on this table gives.
	 */
	@Override	public void inflateFromCursor(ICursor cur) {
		try {

			setLinkId(cur.getLong(col_LinkId.idx));
			setServConLineId(cur.getLong(col_ServConLineId.idx));
			setOSEquipId(cur.getLong(col_OSEquipId.idx));

		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	@Override
	public void inflateJSON(JSONObject json_obj) {

		setLinkId(json_obj.optLong("LinkId"));
		setServConLineId(json_obj.optLong("ServConLineId"));
		setOSEquipId(json_obj.optLong("OSEquipId"));

		// Absent keys leave entity id and change time at 0 and change type "I"; missing id keys
		// above read as 0 through optLong.
		setEntityId(json_obj.optLong("EntityId", 0));
		setLastChangeMs(json_obj.optLong("LastChangeMS", 0));
		setLastChangeType(JSONHelper.getOptionalStringValue(json_obj, "LastChangeType", "I"));
	}

	public ServConLineEquip(ICursor cur) {
		inflateFromCursor(cur);
	}

	public ServConLineEquip(JSONObject json_obj) {
		inflateJSON(json_obj);
	}

	public ServConLineEquip(boolean for_list) {

	}

	public String getDeleteSQL(){
		return "DELETE FROM "+DB_TABLE_NAME+" WHERE "+col_LinkId.name+"="+getLinkId();

	}

	/**
	 * Removes every link row.
	 */
	public static String getClearSQL(){
		return "DELETE FROM "+DB_TABLE_NAME;
	}


	/**
	 * For servConLineId 5 the result is SELECT * FROM ServConLineEquip WHERE ServConLineId=5.
	 */
	public static String getSelectByServConLineIdSQL(int servConLineId){
		return "SELECT * FROM "+DB_TABLE_NAME+" WHERE "+col_ServConLineId.name+"="+servConLineId;

	}

	/**
	 * servConLineIds is inserted as written, so a text such as "5,8" selects the links of both
	 * lines.
	 */
	public static String getSelectByServConLineIdsSQL(String servConLineIds){
		return "SELECT * FROM "+DB_TABLE_NAME+" WHERE "+col_ServConLineId.name+" IN ("+servConLineIds+")";
	}


	public long getLinkId() {
		return LinkId;
	}

	public void setLinkId(long linkId) {
		LinkId = linkId;
	}

	public long getServConLineId() {
		return ServConLineId;
	}

	public void setServConLineId(long servConLineId) {
		ServConLineId = servConLineId;
	}

	public long getOSEquipId() {
		return OSEquipId;
	}

	public void setOSEquipId(long osEquipId) {
		OSEquipId = osEquipId;
	}

}
