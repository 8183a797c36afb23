/*
 * Maps a row of the ServConLine table, together with change metadata and two child lists that come
 * only from JSON. Columns are described by the static Endesc fields, and the schema, insert,
 * update and select builders and inflateFromCursor all use their names and indexes, so positions 0
 * to 8 must stay aligned. Rows are written by preparing GetPrepareInsertSQL or GetPrepareUpdateSQL
 * and then calling the matching bind method. GetId, GetDeleteSQL and GetSelectIdsSQL all key on
 * ServConLineId. The entity id, last-change fields and the LinePS and LineEquip vectors have no
 * column, so a row read from a cursor leaves them at their initial values.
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

public class ServConLine extends IEntityUD {

	public static String DB_TABLE_NAME = "ServConLine";

	/**
	 * Column order here matches the Endesc indexes, so SELECT * on this table yields the positions
	 * inflateFromCursor reads.
	 */
	public static String DB_TABLE_SCHEMA() {

		return "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' ( "
				+ " '" + col_ServConLineId.name + "' " + col_ServConLineId.attr
				+ ",'" + col_ServConId.name + "' " + col_ServConId.attr
				+ ",'" + col_UnitId.name + "' " + col_UnitId.attr
				+ ",'" + col_CoverageMode.name + "' " + col_CoverageMode.attr
				+ ",'" + col_CoverageAmount.name + "' " + col_CoverageAmount.attr
				+ ",'" + col_Qty.name + "' " + col_Qty.attr				
				+ ",'" + col_FullCoverage.name + "' " + col_FullCoverage.attr
				+ ",'" + col_RestrictPS.name + "' " + col_RestrictPS.attr
				+ ",'" + col_RestrictEquip.name + "' " + col_RestrictEquip.attr +""
				+ " )";

	}

	public static Endesc col_ServConLineId = new Endesc(0, "ServConLineId",
			"INTEGER");
	public static Endesc col_ServConId = new Endesc(1, "ServConId", "INTEGER");
	public static Endesc col_UnitId = new Endesc(2, "UnitId", "INTEGER");
	public static Endesc col_CoverageMode = new Endesc(3, "CoverageMode",
			"INTEGER");
	public static Endesc col_CoverageAmount = new Endesc(4, "CoverageAmount",
			"FLOAT");
	public static Endesc col_Qty = new Endesc(5, "Qty", "FLOAT");
	public static Endesc col_FullCoverage = new Endesc(6, "FullCoverage", "INTEGER");
	public static Endesc col_RestrictPS = new Endesc(7, "RestrictPS", "INTEGER");
	public static Endesc col_RestrictEquip = new Endesc(8, "RestrictEquip", "INTEGER");

	/**
	 * PK
	 * Raktas
	 */
	private long ServConLineId;

	private long ServConId;

	private long UnitId;

	private int CoverageMode;

	private Double CoverageAmount = 0.0;

	private Double Qty = 0.0;

	/**
	 * 0 - dalinis
	 * 1 - pilnas
     */
	private boolean FullCoverage;

	/**
	 * 0 - PS nėra ribojami
	 * 1 - PS yra ribojami
     */
	private boolean RestrictPS;

	/**
	 * 0 - Įranga nėra ribojama
	 * 1 - Įranga yra ribojama
     */
	private boolean RestrictEquip;

	/**
	 * Child ServConLinePS and ServConLineEquip objects built by inflateJSON from the LinePS and
	 * LineEquip arrays; the insert and update binding of this class never writes them.
	 */
	public Vector LinePS =  new Vector();
	public Vector LineEquip =  new Vector();

	/**
	 * Change metadata set only from JSON; no column holds it, so it is neither stored nor restored
	 * through the cursor.
	 */
	private long entity_id = 0L;
	private long last_change_ms = 0L;
	private String last_change_type = "";


	@Override
	public long GetId() {
		return getServConLineId();
	}

	@Override
	public String GetDeleteSQL() {
		return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_ServConLineId.name + "=" + getServConLineId();
	}

	/**
	 * ids is pasted verbatim into the IN list, so it must already be comma-separated numbers;
	 * "4,9,12" gives SELECT ServConLineId FROM ServConLine WHERE ServConLineId IN (4,9,12).
	 */
	@Override
	public String GetSelectIdsSQL(String ids) {
		return "SELECT " +col_ServConLineId.name +" FROM "+DB_TABLE_NAME+" WHERE "+col_ServConLineId.name+" IN ("+ ids +")";
	}

	@Override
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
	public String GetPrepareInsertSQL(){

		return getPrepareInsertSQL();

	}


	public static String getPrepareInsertSQL() {

		String sql = "INSERT INTO " + DB_TABLE_NAME + "(" +
				col_ServConLineId.name + "," +
				col_ServConId.name + "," +
				col_UnitId.name + "," +
				col_CoverageMode.name + "," +
				col_CoverageAmount.name + "," +
				col_Qty.name + "," +
				col_FullCoverage.name + "," +
				col_RestrictPS.name + "," +
				col_RestrictEquip.name + ")" +
				" VALUES (?,?,?,?,?,?,?,?,?)";


		return sql;

	}

	@Override
	public void bindInsertStatement(IStatement stmt) {

		// Positions 1 to 9 follow the insert column list. The three flags are written as 1L for
		// true and 0L for false, the form inflateFromCursor turns back into booleans.
		try {

			stmt.bindLong(1, getServConLineId());

			// ServConId
			stmt.bindLong(2, getServConId());

			// UnitId
			stmt.bindLong(3, getUnitId());

			// CoverageMode
			stmt.bind(4, getCoverageMode());

			// CoverageAmount
			stmt.bind(5, getCoverageAmount());

			// Qty
			stmt.bind(6, getQty());

			// FullCoverage
			stmt.bind(7, isFullCoverage() ? 1L : 0L);

			// RestrictPS
			stmt.bind(8, isRestrictPS() ? 1L : 0L);

			// RestrictEquip
			stmt.bind(9, isRestrictEquip() ? 1L : 0L);

		} catch (Exception e) {

			e.printStackTrace();

		}

	}


	/**
	 * The eight SET placeholders come first, and the ServConLineId key is the ninth, in the WHERE
	 * clause; BindUpdateStatement binds in exactly this order.
	 */
	public String GetPrepareUpdateSQL() {
		String sql = "UPDATE "+DB_TABLE_NAME+" SET "+
				" "+col_ServConId.name+"=?,"+
				col_UnitId.name+"=?,"+
				col_CoverageMode.name+"=?,"+
				col_CoverageAmount.name+"=?,"+
				col_Qty.name+"=?,"+
				col_FullCoverage.name+"=?,"+
				col_RestrictPS.name+"=?,"+
				col_RestrictEquip.name+"=?"+
				" WHERE "+col_ServConLineId.name+"=?";
		return sql;
	}


	/**
	 * Takes every value from new_instance, not from this object, including the key bound at
	 * position 9. Passing an entity of another class makes the cast throw ClassCastException,
	 * which is caught and printed, so nothing is bound.
	 */
	public void BindUpdateStatement(IStatement updateStatement, IEntityUD new_instance) {

		try {
			ServConLine new_update =(ServConLine)new_instance;

			updateStatement.bindLong(1, new_update.getServConId());
			updateStatement.bindLong(2, new_update.getUnitId());
			updateStatement.bind(3, new_update.getCoverageMode());
			updateStatement.bind(4, new_update.getCoverageAmount());
			updateStatement.bind(5, new_update.getQty());
			updateStatement.bind(6, new_update.isFullCoverage() ? 1L : 0L);
			updateStatement.bind(7, new_update.isRestrictPS() ? 1L : 0L);
			updateStatement.bind(8, new_update.isRestrictEquip() ? 1L : 0L);
			updateStatement.bindLong(9, new_update.getServConLineId());


		} catch (Exception ex) {

			ex.printStackTrace();

		}

	}


	@Override
	public void inflateFromCursor(ICursor cur) {

		try {

			setServConLineId(cur.getLong(col_ServConLineId.idx));
			setServConId(cur.getLong(col_ServConId.idx));
			setUnitId(cur.getLong(col_UnitId.idx));
			setCoverageMode(cur.getInteger(col_CoverageMode.idx));
			setCoverageAmount(cur.getDoubleClass(col_CoverageAmount.idx));
			setQty(cur.getDoubleClass(col_Qty.idx));
			// A flag reads true only when the stored integer is exactly 1; 0 or any other value
			// gives false.
			setFullCoverage(cur.getInteger(col_FullCoverage.idx)==1);
			setRestrictPS(cur.getInteger(col_RestrictPS.idx)==1);
			setRestrictEquip(cur.getInteger(col_RestrictEquip.idx)==1);

		} catch (Exception e) {

			e.printStackTrace();

		}

	}


	public void inflateJSON(JSONObject json_obj) {

		setServConLineId(json_obj.optLong("ServConLineId"));
		setServConId(json_obj.optLong("ServConId"));
		setUnitId(json_obj.optLong("UnitId"));
		setCoverageMode(json_obj.optInt("CoverageMode"));
		// Fetches the amount as text with "0.0" as fallback and parses it. Text that is not a
		// number makes Double.parseDouble throw NumberFormatException, which is not caught here
		// and so escapes the JSON constructor as well.
		setCoverageAmount(Double.parseDouble(JSONHelper.getOptionalStringValue(json_obj, "CoverageAmount", "0.0")));
		setQty(Double.parseDouble(JSONHelper.getOptionalStringValue(json_obj, "Qty", "0.0")));
		setFullCoverage(json_obj.optBoolean("FullCoverage"));
		setRestrictPS(json_obj.optBoolean("RestrictPS"));
		setRestrictEquip(json_obj.optBoolean("RestrictEquip"));


		// When a key is absent these fall back to entity id 0, change time 0 and change type "I".
		setEntityId(json_obj.optLong("EntityId", 0));
		setLastChangeMs(json_obj.optLong("LastChangeMS", 0));
		setLastChangeType(JSONHelper.getOptionalStringValue(json_obj, "LastChangeType", "I"));

		// Array entries that are not JSON objects are skipped, because optJSONObject returns null
		// for them. Children are appended, so a second call adds to the vectors instead of
		// replacing their contents.
		JSONArray jArr = json_obj.optJSONArray("LinePS");
		if(jArr != null){

			for (int i = 0; i < jArr.length(); i++) {

				JSONObject jsObj = jArr.optJSONObject(i);
				if(jsObj != null){

					LinePS.addElement(new ServConLinePS(jsObj));

				}

			}

		}

		jArr = json_obj.optJSONArray("LineEquip");
		if(jArr != null){

			for (int i = 0; i < jArr.length(); i++) {

				JSONObject jsObj = jArr.optJSONObject(i);
				if(jsObj != null){

					LineEquip.addElement(new ServConLineEquip(jsObj));

				}

			}

		}


	}


	public ServConLine(ICursor cur) {

		inflateFromCursor(cur);

	}

	public ServConLine(JSONObject json_obj) {


		inflateJSON(json_obj);

	}

	/**
	 * Creates an entity with ids and mode 0, amounts 0.0, flags false and empty child vectors.
	 */
	public ServConLine(boolean for_list) {

	}

	/**
	 * Builds the same statement as GetDeleteSQL.
	 */
	public String getDeleteSQL(){

		return "DELETE FROM "+DB_TABLE_NAME+" WHERE "+col_ServConLineId.name+"="+getServConLineId();

	}

	/**
	 * Removes every row of the table.
	 */
	public static String getClearSQL(){

		return "DELETE FROM "+DB_TABLE_NAME;

	}

	/**
	 * A servConLineId of 0 or below drops the line filter. For example, servConId 7 with
	 * servConLineId 0 gives SELECT * FROM ServConLine WHERE ServConId=7 ORDER BY ServConLineId
	 * DESC, while servConLineId 3 adds AND ServConLineId=3 before the ORDER BY. The highest ids
	 * come first.
	 */
	public static String getSelectByServConIdSQL(long servConId, long servConLineId){


		return "SELECT * FROM "+DB_TABLE_NAME+
				" WHERE "+col_ServConId.name+"="+servConId+
				( servConLineId>0? " AND "+col_ServConLineId.name+"="+servConLineId:"")+
				" ORDER BY "+col_ServConLineId.name+" DESC";

	}



	public long getServConLineId() {
		return ServConLineId;
	}

	public void setServConLineId(long servConLineId) {
		ServConLineId = servConLineId;
	}

	public long getServConId() {
		return ServConId;
	}

	public void setServConId(long servConId) {
		ServConId = servConId;
	}

	public long getUnitId() {
		return UnitId;
	}

	public void setUnitId(long unitId) {
		UnitId = unitId;
	}

	public int getCoverageMode() {
		return CoverageMode;
	}

	public void setCoverageMode(int coverageMode) {
		CoverageMode = coverageMode;
	}

	public Double getCoverageAmount() {
		return CoverageAmount;
	}

	public void setCoverageAmount(Double coverageAmount) {
		CoverageAmount = coverageAmount;
	}

	public Double getQty() {
		return Qty;
	}

	public void setQty(Double qty) {
		Qty = qty;
	}

	public boolean isFullCoverage() {
		return FullCoverage;
	}

	public void setFullCoverage(boolean fullCoverage) {
		FullCoverage = fullCoverage;
	}

	public boolean isRestrictPS() {
		return RestrictPS;
	}

	public void setRestrictPS(boolean restrictPS) {
		RestrictPS = restrictPS;
	}

	public boolean isRestrictEquip() {
		return RestrictEquip;
	}

	public void setRestrictEquip(boolean restrictEquip) {
		RestrictEquip = restrictEquip;
	}
}
