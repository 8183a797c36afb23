/*
 * Maps a product record between a local SQL table, JSON objects and job lines. Static column
 * descriptors each carry a cursor index, a column name and a type text, and the schema, insert,
 * update and select strings are all assembled from them, so descriptor order, placeholder count
 * and bind indexes have to stay aligned. An object is filled either from a cursor row or from a
 * JSON object, and it is written back through the IEntityUD hooks that return SQL text and bind
 * prepared statements. produceNewJoblineFromKitItem turns a kit component into a priced JobLine by
 * applying several price overrides in a fixed order. Sync metadata (entity id, last change time
 * and change type) comes only from JSON and is kept in memory, not in the table.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntityUD;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.devicesetting.DeviceSettingService;
import com.bradetia.ServiceBridge.jobpartpricinggroup.JobPartPricingGroupService;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.helpers.JSONHelper;
import com.bradetia.sb.helpers.StringHelper;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persistable product row; the overridden IEntityUD methods supply the SQL strings and statement
 * binding, and the getters feed both the binders and the job line builder.
 */
public class Product extends IEntityUD {

	/**
	 * Every SQL string below takes its table name from here; it is a non-final static, so
	 * reassigning it changes all statements built afterwards.
	 */
	public static String DB_TABLE_NAME  = "Product";
	/**
	 * Each descriptor holds a cursor index (idx), a column name (name) and an SQL type text
	 * (attr); idx 0 to 38 follow the CREATE TABLE order, so rows from SELECT * can be read by idx.
	 */
	public static Endesc     col_ID         = new Endesc(0 , "ID" , "INTEGER");
	public static Endesc     col_itemDescription = new Endesc(1 , "itemDescription" , "TEXT");
	public static Endesc     col_itemName   = new Endesc(2 , "itemName" , "TEXT");
	public static Endesc     col_price      = new Endesc(3 , "price" , "FLOAT");
	public static Endesc     col_serialNumber = new Endesc(4 , "serialNumber" , "TEXT");
	public static Endesc     col_useQty     = new Endesc(5 , "useQty" , "INTEGER");
	public static Endesc     col_IsTaxable1     = new Endesc(6 , "IsTaxable1" , "INTEGER");
	public static Endesc     col_IsTaxable2     = new Endesc(7 , "IsTaxable2" , "INTEGER");
	public static Endesc     col_IsTaxable3     = new Endesc(8 , "IsTaxable3" , "INTEGER");
	public static Endesc     col_cost     = new Endesc(9 , "cost" , "FLOAT");
	
	/**
	 * The Extra columns take idx 10 to 34, all TEXT; in memory each starts as an empty string
	 * rather than null.
	 */
	public static Endesc     col_Extra1     = new Endesc(10 , "Extra1" , "TEXT");
	public static Endesc     col_Extra2     = new Endesc(11 , "Extra2" , "TEXT");
	public static Endesc     col_Extra3     = new Endesc(12 , "Extra3" , "TEXT");
	public static Endesc     col_Extra4     = new Endesc(13 , "Extra4" , "TEXT");
	public static Endesc     col_Extra5     = new Endesc(14 , "Extra5" , "TEXT");
	public static Endesc     col_Extra6     = new Endesc(15 , "Extra6" , "TEXT");
	public static Endesc     col_Extra7     = new Endesc(16 , "Extra7" , "TEXT");
	public static Endesc     col_Extra8     = new Endesc(17 , "Extra8" , "TEXT");
	public static Endesc     col_Extra9     = new Endesc(18 , "Extra9" , "TEXT");
	public static Endesc     col_Extra10     = new Endesc(19, "Extra10" , "TEXT");
	
	public static Endesc     col_Extra11     = new Endesc(20, "Extra11" , "TEXT");
	public static Endesc     col_Extra12     = new Endesc(21, "Extra12" , "TEXT");
	public static Endesc     col_Extra13     = new Endesc(22, "Extra13" , "TEXT");
	public static Endesc     col_Extra14     = new Endesc(23, "Extra14" , "TEXT");
	public static Endesc     col_Extra15     = new Endesc(24, "Extra15" , "TEXT");
	public static Endesc     col_Extra16     = new Endesc(25, "Extra16" , "TEXT");
	public static Endesc     col_Extra17     = new Endesc(26, "Extra17" , "TEXT");
	public static Endesc     col_Extra18     = new Endesc(27, "Extra18" , "TEXT");
	public static Endesc     col_Extra19     = new Endesc(28, "Extra19" , "TEXT");
	public static Endesc     col_Extra20     = new Endesc(29, "Extra20" , "TEXT");
	
	public static Endesc     col_Extra21     = new Endesc(30, "Extra21" , "TEXT");
	public static Endesc     col_Extra22     = new Endesc(31, "Extra22" , "TEXT");
	public static Endesc     col_Extra23     = new Endesc(32, "Extra23" , "TEXT");
	public static Endesc     col_Extra24     = new Endesc(33, "Extra24" , "TEXT");
	public static Endesc     col_Extra25     = new Endesc(34, "Extra25" , "TEXT");
	/**
	 * UnitId through taxRate are idx 35 to 38, the last columns in the schema, insert and update
	 * strings.
	 */
	public static Endesc     col_UnitId     = new Endesc(35, "UnitId" , "INTEGER");
	public static Endesc     col_isTaxIncludedInPrice     = new Endesc(36, "isTaxIncludedInPrice" , "INTEGER");
	public static Endesc     col_taxCodeId     = new Endesc(37, "taxCodeId" , "INTEGER");
	public static Endesc     col_taxRate     = new Endesc(38, "taxRate" , "FLOAT");
	
	/**
	 * idx 39 to 42 appear in none of the schema, insert or update strings; inflateFromCursor reads
	 * them at these positions and inflateJSON fills all but kitID.
	 */
	public static Endesc     col_qtyPerKit     = new Endesc(39, "qtyPerKit" , "FLOAT");
	public static Endesc     col_kitPrice     = new Endesc(40, "kitPrice" , "FLOAT");
	public static Endesc     col_kitLinkID     = new Endesc(41, "kitLinkID" , "INTEGER");
	public static Endesc     col_kitID     = new Endesc(42, "kitID" , "INTEGER");
	
	/**
	 * Joins each descriptor as a quoted name followed by its type; with IF NOT EXISTS the
	 * statement does nothing when the table is already present, so a column added here does not
	 * reach an existing table.
	 */
	public static String DB_TABLE_SCHEMA()
	{
		// taxRate is the last column and has no trailing comma before the closing parenthesis; a
		// column appended after it needs a comma added to the taxRate entry first.
		return "CREATE TABLE IF NOT EXISTS '"+ Product.DB_TABLE_NAME +"' ( " +
					"'"+ col_ID.name +"' " +    col_ID.attr + "," +
					"'"+ col_itemDescription.name +"' " + col_itemDescription.attr  + "," +
					"'"+ col_itemName.name +"' " +   col_itemName.attr      + "," +
					"'"+ col_price.name +"' " +      col_price.attr         + "," +
					"'"+ col_serialNumber.name +"' " +  col_serialNumber.attr + "," +
					"'"+ col_useQty.name +"' " +     col_useQty.attr + "," + 
					"'"+ col_IsTaxable1.name +"' " + col_IsTaxable1.attr + "," +
					"'"+ col_IsTaxable2.name +"' " + col_IsTaxable2.attr + "," +
					"'"+ col_IsTaxable3.name +"' " + col_IsTaxable3.attr + "," +
					"'"+ col_cost.name +"' " +     col_cost.attr +	"," +
					
					"'"+ col_Extra1.name +"' " +     col_Extra1.attr +	"," +
					"'"+ col_Extra2.name +"' " +     col_Extra2.attr +	"," +
					"'"+ col_Extra3.name +"' " +     col_Extra3.attr +	"," +
					"'"+ col_Extra4.name +"' " +     col_Extra4.attr +	"," +
					"'"+ col_Extra5.name +"' " +     col_Extra5.attr +	"," +
					"'"+ col_Extra6.name +"' " +     col_Extra6.attr +	"," +
					"'"+ col_Extra7.name +"' " +     col_Extra7.attr +	"," +
					"'"+ col_Extra8.name +"' " +     col_Extra8.attr +	"," +
					"'"+ col_Extra9.name +"' " +     col_Extra9.attr +	"," +
					"'"+ col_Extra10.name +"' " +     col_Extra10.attr +	"," +
					
					"'"+ col_Extra11.name +"' " +     col_Extra11.attr +	"," +
					"'"+ col_Extra12.name +"' " +     col_Extra12.attr +	"," +
					"'"+ col_Extra13.name +"' " +     col_Extra13.attr +	"," +
					"'"+ col_Extra14.name +"' " +     col_Extra14.attr +	"," +
					"'"+ col_Extra15.name +"' " +     col_Extra15.attr +	"," +
					"'"+ col_Extra16.name +"' " +     col_Extra16.attr +	"," +
					"'"+ col_Extra17.name +"' " +     col_Extra17.attr +	"," +
					"'"+ col_Extra18.name +"' " +     col_Extra18.attr +	"," +
					"'"+ col_Extra19.name +"' " +     col_Extra19.attr +	"," + 
					"'"+ col_Extra20.name +"' " +     col_Extra20.attr +		"," +
					
					"'"+ col_Extra21.name +"' " +     col_Extra21.attr +	"," +
					"'"+ col_Extra22.name +"' " +     col_Extra22.attr +	"," +
					"'"+ col_Extra23.name +"' " +     col_Extra23.attr +	"," +
					"'"+ col_Extra24.name +"' " +     col_Extra24.attr +	"," +
					"'"+ col_Extra25.name +"' " +     col_Extra25.attr +	"," +
					"'"+ col_UnitId.name +"' " +     col_UnitId.attr +	"," +
					"'"+ col_isTaxIncludedInPrice.name +"' " +     col_isTaxIncludedInPrice.attr +	"," +
					"'"+ col_taxCodeId.name +"' " +     col_taxCodeId.attr +	"," +
					"'"+ col_taxRate.name +"' " +     col_taxRate.attr  +
				" )";
		
	}
	

	/**
	 * Reads the row the cursor is positioned on, using the descriptor idx values as column
	 * positions.
	 */
	public Product(ICursor c)
	{
		inflateFromCursor(c);
	}
	
	/**
	 * Fills scalar fields from the JSON object and appends any nested question categories and
	 * custom fields to the two Vectors.
	 */
	public Product(JSONObject pJSONObject)
	{		
		inflateJSON(pJSONObject);
	}
	
	/**
	 * The id IEntityUD works with is the product ID column, not entityId.
	 */
	@Override
	public long GetId()
	{
		return getID();
	}
	
	@Override
	public String GetDeleteSQL()
	{
		// ID is a long, so the WHERE text is plain digits, e.g. ID 57 gives "DELETE FROM Product
		// WHERE ID=57".
		return "DELETE FROM "+ Product.DB_TABLE_NAME +" WHERE "+ Product.col_ID.name +"=" + this.getID();
	}
	
	@Override
	public String GetSelectIdsSQL(String pIdsSplittedByComma)
	{
		// The caller's comma-joined text goes into the IN list as given, e.g. "3,8,12" gives
		// "WHERE ID IN (3,8,12)"; an empty string yields "IN ()".
		return "SELECT " + Product.col_ID.name + " FROM " + Product.DB_TABLE_NAME + " WHERE " + Product.col_ID.name + " IN (" + pIdsSplittedByComma + ")";
	}
	/**
	 * Sync metadata set only by inflateJSON or the setters; none of it is a table column, so a
	 * product loaded from a cursor keeps 0, 0 and "" until set.
	 */
	private long entityId = 0;
	private long lastChangeMs = 0;
	private String lastChangeType = "";
	@Override
	public long getEntityId() {
		return entityId;
	}

	public void setEntityId(long entityId) {
		this.entityId = entityId;
	}

	@Override
	public long getLastChangeMs() {
		return lastChangeMs;
	}

	public void setLastChangeMs(long lastChangeMs) {
		this.lastChangeMs = lastChangeMs;
	}

	@Override
	public String getLastChangeType() {
		return lastChangeType;
	}

	public void setLastChangeType(String lastChangeType) {
		this.lastChangeType = lastChangeType;
	}
	
	/**
	 * Delegates to the static builder so both callers share one column list.
	 */
	@Override
	public String GetPrepareInsertSQL()
	{
		return Product.getPrepareInsertSQL();
	}
	
	/**
	 * Lists 39 columns, idx 0 to 38, in descriptor order; the column at list position n takes bind
	 * index n+1 in bindInsertStatement.
	 */
	public static String getPrepareInsertSQL()
	{
		// The number of question marks has to equal the number of listed columns, so a new column
		// needs both its name here and one more placeholder.
		return "INSERT INTO " + Product.DB_TABLE_NAME + "(" + 
				 col_ID.name            + ","
				+ col_itemDescription.name       + "," 
				+ col_itemName.name      + ","
				+ col_price.name         + "," 
				+ col_serialNumber.name  + "," 
				+ col_useQty.name  	     + "," 
				+ col_IsTaxable1.name    + "," 
				+ col_IsTaxable2.name    + "," 
				+ col_IsTaxable3.name    + "," 
				+ col_cost.name          + "," 
						+ col_Extra1.name      +","
						+ col_Extra2.name      +","
						+ col_Extra3.name      +","
						+ col_Extra4.name      +","
						+ col_Extra5.name      +","
						+ col_Extra6.name      +","
						+ col_Extra7.name      +","
						+ col_Extra8.name      +","
						+ col_Extra9.name      +","
						+ col_Extra10.name      +","
						
						+ col_Extra11.name      +","
						+ col_Extra12.name      +","
						+ col_Extra13.name      +","
						+ col_Extra14.name      +","
						+ col_Extra15.name      +","
						+ col_Extra16.name      +","
						+ col_Extra17.name      +","
						+ col_Extra18.name      +","
						+ col_Extra19.name      +","
						+ col_Extra20.name      +","
						
						+ col_Extra21.name      +","
						+ col_Extra22.name      +","
						+ col_Extra23.name      +","
						+ col_Extra24.name      +","
						+ col_Extra25.name      +","
						+ col_UnitId.name		+","
						+ col_isTaxIncludedInPrice.name		+","
						+ col_taxCodeId.name		+","
						+ col_taxRate.name		+
					") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	}
	
	@Override
	public void bindInsertStatement(IStatement stmt)
	{
		// Binds indexes 1 to 39 in column order; an exception is printed and swallowed, so the
		// bind calls after it are skipped and the caller gets no error.
		try
		{
			// ID uses bindLong; the following calls use whichever bind overload matches the
			// getter's return type (String, Double or int).
			stmt.bindLong(1, this.getID());
			stmt.bind(2,   this.getItemDescription());
			stmt.bind(3,   this.getItemName());
			stmt.bind(4,   this.getPrice());
			stmt.bind(5,   this.getSerialNumber());
			stmt.bind(6,   this.getUseQty());
			stmt.bind(7,   this.getIsTaxable1());
			stmt.bind(8,   this.getIsTaxable2());
			stmt.bind(9,   this.getIsTaxable3());
			stmt.bind(10,   this.getCost());
			stmt.bind(11,   this.getExtra1());
			stmt.bind(12,   this.getExtra2());
			stmt.bind(13,   this.getExtra3());
			stmt.bind(14,   this.getExtra4());
			stmt.bind(15,   this.getExtra5());
			stmt.bind(16,   this.getExtra6());
			stmt.bind(17,   this.getExtra7());
			stmt.bind(18,   this.getExtra8());
			stmt.bind(19,   this.getExtra9());
			stmt.bind(20,   this.getExtra10());
			
			stmt.bind(21,   this.getExtra11());
			stmt.bind(22,   this.getExtra12());
			stmt.bind(23,   this.getExtra13());
			stmt.bind(24,   this.getExtra14());
			stmt.bind(25,   this.getExtra15());
			stmt.bind(26,   this.getExtra16());
			stmt.bind(27,   this.getExtra17());
			stmt.bind(28,   this.getExtra18());
			stmt.bind(29,   this.getExtra19());
			stmt.bind(30,   this.getExtra20());
			
			stmt.bind(31,   this.getExtra21());
			stmt.bind(32,   this.getExtra22());
			stmt.bind(33,   this.getExtra23());
			stmt.bind(34,   this.getExtra24());
			stmt.bind(35,   this.getExtra25());
			// UnitId and the three tax values use typed binds; the tax values come from the
			// private fields, and the boolean goes into a column declared INTEGER.
			stmt.bindLong(36,   this.getUnitId());
			stmt.bindBoolean(37,  _isTaxIncludedInPrice);
			stmt.bindLong(38, _taxCodeId);
			stmt.bindDouble(39,   _taxRate); 
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String GetPrepareUpdateSQL()
	{
		// The SET list is the insert column list without ID, so each bind index in
		// BindUpdateStatement is one lower than in bindInsertStatement, and ID moves to the final
		// placeholder, 39, in the WHERE clause.
		String result  = "UPDATE " + Product.DB_TABLE_NAME +
			" SET  " + col_itemDescription.name + "=?," + col_itemName.name + "=?," +
			col_price.name + "=?," + col_serialNumber.name + "=?," + col_useQty.name + "=?," +
			col_IsTaxable1.name + "=?," + col_IsTaxable2.name + "=?," + col_IsTaxable3.name + "=?," + col_cost.name + "=?," +
						col_Extra1.name + "=?," + col_Extra2.name + "=?," + col_Extra3.name + "=?," + col_Extra4.name + "=?," +
						col_Extra5.name + "=?," + col_Extra6.name + "=?," + col_Extra7.name + "=?," + col_Extra8.name + "=?," +
						col_Extra9.name + "=?," + col_Extra10.name + "=?," +
						
						col_Extra11.name + "=?," + col_Extra12.name + "=?," + col_Extra13.name + "=?," + col_Extra14.name + "=?," +
						col_Extra15.name + "=?," + col_Extra16.name + "=?," + col_Extra17.name + "=?," + col_Extra18.name + "=?," +
						col_Extra19.name + "=?," + col_Extra20.name + "=?," +
						
						col_Extra21.name + "=?," + col_Extra22.name + "=?," + col_Extra23.name + "=?," + col_Extra24.name + "=?," + col_Extra25.name + "=?," +
						col_UnitId.name + "=?," + col_isTaxIncludedInPrice.name + "=?," + col_taxCodeId.name + "=?," + col_taxRate.name + "=?"+
						
			" WHERE " + col_ID.name + "=?"; 
		
		return result;
	}
	
	/**
	 * Binds the 38 SET values, then the ID for the WHERE clause; exceptions are printed and not
	 * rethrown.
	 */
	@Override
	public void BindUpdateStatement(IStatement stmt, IEntityUD pObjectBase) 
	{
		try
		{
			// pObjectBase has to be a Product; any other IEntityUD subclass throws
			// ClassCastException here, the catch prints it and nothing is bound.
			Product pt = (Product)pObjectBase;
			stmt.bind  (1, pt.getItemDescription());
			stmt.bind  (2, pt.getItemName());
			stmt.bind  (3, pt.getPrice());
			stmt.bind  (4, pt.getSerialNumber());
			stmt.bind  (5, pt.getUseQty());
			stmt.bind  (6, pt.getIsTaxable1());
			stmt.bind  (7, pt.getIsTaxable2());
			stmt.bind  (8, pt.getIsTaxable3());
			stmt.bind  (9, pt.getCost());
						
			stmt.bind  (10, pt.getExtra1());
			stmt.bind  (11, pt.getExtra2());
			stmt.bind  (12, pt.getExtra3());
			stmt.bind  (13, pt.getExtra4());
			stmt.bind  (14, pt.getExtra5());
			stmt.bind  (15, pt.getExtra6());
			stmt.bind  (16, pt.getExtra7());
			stmt.bind  (17, pt.getExtra8());
			stmt.bind  (18, pt.getExtra9());
			stmt.bind  (19, pt.getExtra10());
			
			stmt.bind  (20, pt.getExtra11());
			stmt.bind  (21, pt.getExtra12());
			stmt.bind  (22, pt.getExtra13());
			stmt.bind  (23, pt.getExtra14());
			stmt.bind  (24, pt.getExtra15());
			stmt.bind  (25, pt.getExtra16());
			stmt.bind  (26, pt.getExtra17());
			stmt.bind  (27, pt.getExtra18());
			stmt.bind  (28, pt.getExtra19());
			stmt.bind  (29, pt.getExtra20());
			
			stmt.bind  (30, pt.getExtra21());
			stmt.bind  (31, pt.getExtra22());
			stmt.bind  (32, pt.getExtra23());
			stmt.bind  (33, pt.getExtra24());
			stmt.bind  (34, pt.getExtra25());
			stmt.bindLong(35, pt.getUnitId());
			stmt.bindBoolean(36,  _isTaxIncludedInPrice);
			stmt.bindLong(37, _taxCodeId);
			stmt.bindDouble(38,   _taxRate); 
			// ID binds last to match the WHERE placeholder at position 39.
			stmt.bindLong(39, pt.getID());
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Columns are read by descriptor idx, so the cursor's column order has to match idx, as it
	 * does for idx 0 to 38 with the SELECT * strings below. If any read throws, the stack trace is
	 * printed and the setters after it are skipped, so those fields keep their earlier values.
	 */
	@Override
	public void inflateFromCursor(ICursor c)
	{
		try
		{
			setID				(c.getLong    (Product.col_ID.idx));
			setItemDescription	(c.getString  (Product.col_itemDescription.idx));
			setItemName			(c.getString  (Product.col_itemName.idx));
			setPrice			(c.getDoubleClass (Product.col_price.idx));
			setSerialNumber		(c.getString  (Product.col_serialNumber.idx));
			setUseQty			(c.getInteger (Product.col_useQty.idx));
			// The kit fields are read here from positions 39 to 42, which the CREATE TABLE in this
			// class does not define.
			setQtyPerKit		(c.getDoubleClass (Product.col_qtyPerKit.idx));
			setKitPrice			(c.getDoubleClass (Product.col_kitPrice.idx));
			setKitLinkID		(c.getLong  (Product.col_kitLinkID.idx));
			setKitID			(c.getLong  (Product.col_kitID.idx));
			setIsTaxable1      (c.getInteger (Product.col_IsTaxable1.idx));
			setIsTaxable2      (c.getInteger (Product.col_IsTaxable2.idx));
			setIsTaxable3      (c.getInteger (Product.col_IsTaxable3.idx));
			setCost      (c.getDoubleClass (Product.col_cost.idx));
			
			setExtra1(c.getString(Product.col_Extra1.idx));
			setExtra2(c.getString(Product.col_Extra2.idx));
			setExtra3(c.getString(Product.col_Extra3.idx));
			setExtra4(c.getString(Product.col_Extra4.idx));
			setExtra5(c.getString(Product.col_Extra5.idx));
			setExtra6(c.getString(Product.col_Extra6.idx));
			setExtra7(c.getString(Product.col_Extra7.idx));
			setExtra8(c.getString(Product.col_Extra8.idx));
			setExtra9(c.getString(Product.col_Extra9.idx));
			setExtra10(c.getString(Product.col_Extra10.idx));
			
			setExtra11(c.getString(Product.col_Extra11.idx));
			setExtra12(c.getString(Product.col_Extra12.idx));
			setExtra13(c.getString(Product.col_Extra13.idx));
			setExtra14(c.getString(Product.col_Extra14.idx));
			setExtra15(c.getString(Product.col_Extra15.idx));
			setExtra16(c.getString(Product.col_Extra16.idx));
			setExtra17(c.getString(Product.col_Extra17.idx));
			setExtra18(c.getString(Product.col_Extra18.idx));
			setExtra19(c.getString(Product.col_Extra19.idx));
			setExtra20(c.getString(Product.col_Extra20.idx));
			
			setExtra21(c.getString(Product.col_Extra21.idx));
			setExtra22(c.getString(Product.col_Extra22.idx));
			setExtra23(c.getString(Product.col_Extra23.idx));
			setExtra24(c.getString(Product.col_Extra24.idx));
			setExtra25(c.getString(Product.col_Extra25.idx));
			setUnitId(c.getLong(Product.col_UnitId.idx));
			
			// Assigned straight to the private fields; _isTaxIncludedInPrice has no setter.
			_isTaxIncludedInPrice = c.getBoolean2(Product.col_isTaxIncludedInPrice.idx);
			_taxCodeId = c.getLong(Product.col_taxCodeId.idx);
			_taxRate = c.getDouble(Product.col_taxRate.idx);
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}	
	}	
	
	/**
	 * Most scalar values are looked up under a pair of keys, such as "_id" and "Id", and fall back
	 * to the default given when absent: -1 for ID, "" for text, "0.0" for numeric text. The method
	 * has no try block, so any exception thrown here reaches the caller.
	 */
	@Override
	public void inflateJSON(JSONObject pJsonObject)
	{
		// ID is set first because the question associations and custom fields built further down
		// take this.getID() as their parent id.
		setID				(JSONHelper.getOptionalLongValue(pJsonObject, new String[]{"_id", "Id"}, -1L));
		setItemDescription	(JSONHelper.getOptionalStringValue(pJsonObject, new String[]{"_description", "Description"}, ""));
		setItemName			(JSONHelper.getOptionalStringValue(pJsonObject, new String[]{"_name", "Name"}, ""));
		// Price arrives as text and is parsed with Double.valueOf, e.g. "12.50" becomes 12.5; text
		// that is not a number throws NumberFormatException out of this method.
		setPrice			(Double.valueOf(JSONHelper.getOptionalStringValue(pJsonObject, new String[]{"_price", "Price"}, "0.0")));
		setSerialNumber		(JSONHelper.getOptionalStringValue(pJsonObject, new String[]{"_serialNumber", "SerialNumber"}, ""));
		// UseQty is a JSON boolean stored as 1 for true and 0 for false.
		setUseQty			((JSONHelper.getOptionalBooleanValue(pJsonObject, new String[]{"_useQty", "UseQty"}, false)) ? 1 : 0);
		setQtyPerKit		(Double.valueOf(JSONHelper.getOptionalStringValue(pJsonObject, new String[]{"_qtyPerKit", "QtyPerKit"}, "0.0")));
		// Kit price is read from the same "_price" and "Price" keys as price, so after this method
		// both fields hold the same value.
		setKitPrice			(Double.valueOf(JSONHelper.getOptionalStringValue(pJsonObject, new String[]{"_price", "Price"}, "0.0")));
		setKitLinkID			(JSONHelper.getOptionalLongValue(pJsonObject, new String[]{"_kitLinkId", "KitLinkId"}, 0L));
		// Each taxable flag is looked up under a single key and becomes 1 or 0, false when the key
		// is missing.
		setIsTaxable1     (pJsonObject.optBoolean("Taxable1", false) ? 1 : 0);
		setIsTaxable2     (pJsonObject.optBoolean("Taxable2", false) ? 1 : 0);
		setIsTaxable3     (pJsonObject.optBoolean("Taxable3", false) ? 1 : 0);
		setCost				(Double.valueOf(JSONHelper.getOptionalStringValue(pJsonObject, new String[]{"_cost", "Cost"}, "0.0")));
		
		// The Extra values use the single-key helper overload, with no default passed here.
		setExtra1(JSONHelper.getOptionalStringValue(pJsonObject, "Extra1"));
		setExtra2(JSONHelper.getOptionalStringValue(pJsonObject, "Extra2"));
		setExtra3(JSONHelper.getOptionalStringValue(pJsonObject, "Extra3"));
		setExtra4(JSONHelper.getOptionalStringValue(pJsonObject, "Extra4"));
		setExtra5(JSONHelper.getOptionalStringValue(pJsonObject, "Extra5"));
		setExtra6(JSONHelper.getOptionalStringValue(pJsonObject, "Extra6"));
		setExtra7(JSONHelper.getOptionalStringValue(pJsonObject, "Extra7"));
		setExtra8(JSONHelper.getOptionalStringValue(pJsonObject, "Extra8"));
		setExtra9(JSONHelper.getOptionalStringValue(pJsonObject, "Extra9"));
		setExtra10(JSONHelper.getOptionalStringValue(pJsonObject, "Extra10"));
		
		setExtra11(JSONHelper.getOptionalStringValue(pJsonObject, "Extra11"));
		setExtra12(JSONHelper.getOptionalStringValue(pJsonObject, "Extra12"));
		setExtra13(JSONHelper.getOptionalStringValue(pJsonObject, "Extra13"));
		setExtra14(JSONHelper.getOptionalStringValue(pJsonObject, "Extra14"));
		setExtra15(JSONHelper.getOptionalStringValue(pJsonObject, "Extra15"));
		setExtra16(JSONHelper.getOptionalStringValue(pJsonObject, "Extra16"));
		setExtra17(JSONHelper.getOptionalStringValue(pJsonObject, "Extra17"));
		setExtra18(JSONHelper.getOptionalStringValue(pJsonObject, "Extra18"));
		setExtra19(JSONHelper.getOptionalStringValue(pJsonObject, "Extra19"));
		setExtra20(JSONHelper.getOptionalStringValue(pJsonObject, "Extra20"));
		
		setExtra21(JSONHelper.getOptionalStringValue(pJsonObject, "Extra21"));
		setExtra22(JSONHelper.getOptionalStringValue(pJsonObject, "Extra22"));
		setExtra23(JSONHelper.getOptionalStringValue(pJsonObject, "Extra23"));
		setExtra24(JSONHelper.getOptionalStringValue(pJsonObject, "Extra24"));
		setExtra25(JSONHelper.getOptionalStringValue(pJsonObject, "Extra25"));
		// org.json optLong returns the supplied 0 when the key is absent or not a number.
		setUnitId(pJsonObject.optLong("UnitId", 0)); 
		this.setEntityId(pJsonObject.optLong("EntityId", 0));
		this.setLastChangeMs(pJsonObject.optLong("LastChangeMS", 0));
		// A missing LastChangeType becomes "I".
		this.setLastChangeType(JSONHelper.getOptionalStringValue(pJsonObject, "LastChangeType", "I"));
		
		// Each object in QuestionCategories becomes a QuestionAssociation with this product's ID
		// and the type 3; entries that are not objects are skipped. Entries are appended, so
		// calling inflateJSON twice on one object adds them twice.
		JSONArray arCategories = pJsonObject.optJSONArray("QuestionCategories");
		
		if (arCategories != null) {
			for (int i = 0; i < arCategories.length(); i++) {
				JSONObject _questionCategory = arCategories.optJSONObject(i);
				if (_questionCategory == null) continue;

				QuestionAssociations.addElement(new QuestionAssociation(_questionCategory, this.getID(), 3));
			}
		}
		
		// These use org.json's one-argument opt methods, whose fallbacks are false, 0 and NaN, so
		// a missing TaxRate leaves _taxRate as NaN rather than 0.
		_isTaxIncludedInPrice = pJsonObject.optBoolean("IsTaxIncludedInPrice");
		_taxCodeId = pJsonObject.optLong("TaxCodeId");
		_taxRate = pJsonObject.optDouble("TaxRate");
		
		// Each CustomFields object becomes a CustomField with parent type 7 and this product's ID;
		// optString gives "" for a missing Value, and entries whose value is empty are dropped
		// rather than stored.
		JSONArray _customFieldsArray = pJsonObject.optJSONArray("CustomFields");
		if (_customFieldsArray != null) {
			for (int i = 0; i < _customFieldsArray.length(); i++) {
				JSONObject _customFieldGrouping = _customFieldsArray.optJSONObject(i);
				if (_customFieldGrouping == null) continue;

				CustomField _cf = new CustomField(true);
				_cf.setID(_customFieldGrouping.optString("Id"));
				_cf.setValue(_customFieldGrouping.optString("Value"));
				_cf.setParentType(7);
				_cf.setParentId(this.getID());
				if (StringHelper.isNotEmpty(_cf.getValue())) {
					CustomFields.add(_cf);
				}
			}
		}
		
	}
	
	/**
	 * Leaves every field at its declared default: price, cost, qtyPerKit and KitPrice 0.0, Extra
	 * strings "", name, description and serial null, ID 0; the boolean argument is not read.
	 */
	public Product(boolean fromEmpty)
	{
	}

	/**
	 * The price, cost and kit amounts are boxed Doubles, and their setters store whatever they
	 * receive, null included.
	 */
	private Double price = 0.0;
	private String itemDescription;
	private String itemName;
	private String serialNumber;
	private long UnitId;

	private Double cost   = 0.0;
	private int   IsTaxable1;
	private int   IsTaxable2;
	private int   IsTaxable3;
	private Double qtyPerKit = 0.0;
	private Double KitPrice = 0.0;
	private long   kitLinkID;
	private long   kitID;

	/**
	 * Public and with no initializer, so it is null until assigned; this class never sets it.
	 */
	public Double realPrice;
	
	private int useQty;
	
	private String Extra1 = "";
	private String Extra2 = "";
	private String Extra3 = "";
	private String Extra4 = "";
	private String Extra5 = "";
	private String Extra6 = "";
	private String Extra7 = "";
	private String Extra8 = "";
	private String Extra9 = "";
	private String Extra10 = "";
	
	private String Extra11 = "";
	private String Extra12 = "";
	private String Extra13 = "";
	private String Extra14 = "";
	private String Extra15 = "";
	private String Extra16 = "";
	private String Extra17 = "";
	private String Extra18 = "";
	private String Extra19 = "";
	private String Extra20 = "";
	
	private String Extra21 = "";
	private String Extra22 = "";
	private String Extra23 = "";
	private String Extra24 = "";
	private String Extra25 = "";
	private long ID;
	
	/**
	 * _qty starts at 1.0; these public working fields and the coverage fields below are not table
	 * columns and are not read from JSON here.
	 */
	public Double _qty = new Double(1.0);

	public Double _taxRate1=0.0;	
	public Double _taxRate2=0.0;	
	public Double _taxRate3=0.0;
	
	public boolean _ServConCovMatch;
	public Double _ServConCovChrg = 0.0;
	public Double _ServConCovQty = 0.0;
	public long _ServConLineId = 0;
	public int _CoverageMode=0;
	public long _ChargeTypeId = 0;
	/**
	 * Set from a cursor or JSON; taxCodeId and taxRate also have setters, the boolean does not.
	 */
	private boolean _isTaxIncludedInPrice;
	private long _taxCodeId;
	private double _taxRate;
	
	/**
	 * Raw Vectors: inflateJSON appends QuestionAssociation objects to the first and CustomField
	 * objects to the second, and the custom fields are passed to CustomField.copy when a kit job
	 * line is built.
	 */
	public Vector QuestionAssociations = new Vector();
	public Vector CustomFields = new Vector();
	
	public Double getPrice()
    {
		return price;
	}
	
	public void setPrice(Double price)
	{
		this.price = price;
	}

	/**
	 * Overload for primitives; autoboxing stores the value as a Double, while a null argument
	 * resolves to the Double overload above.
	 */
	public void setPrice(double price)
	{
		this.price = price;
	}

	public long getID()
    {
		return this.ID;
	}

	public void setID(long id)
	{
		this.ID = id;
	}
	
	public String getItemDescription()
	{
		return itemDescription;
	}

	public void setItemDescription(String ItemDescription)
	{
		this.itemDescription = ItemDescription;
	}

	/**
	 * Prefixes the serial and " - " only when StringUtilis reports the serial as not empty, e.g.
	 * serial "A12" and description "Pump" give "A12 - Pump", and no serial gives "Pump"; a null
	 * description appends the text "null".
	 */
	public String getDescriptionWithSerial() {
		String result = "";
		if (!StringUtilis.strIsEmpty(getSerialNumber()))
			result = getSerialNumber() + " - ";
		return result + getItemDescription();
	}
	
	public String getItemName()
    {
		return itemName;
	}

	public void setItemName(String ItemName)
	{
		this.itemName = ItemName;
	}

	public String getSerialNumber()
    {
		return serialNumber;
	}

	public void setSerialNumber(String SerialNumber)
    {
		this.serialNumber = SerialNumber;
	}

	@Override
	public String toString() 
    {
		// String concatenation prints null fields as "null", e.g. no serial and name "Pump" give
		// "null  Pump", with two spaces between.
		return serialNumber + "  " + itemName;
	}

	public void setUseQty(int UseQty) {
		this.useQty = UseQty;
	}
	
	public int getUseQty() {
		return useQty;
	}
	
	public Double getQtyPerKit() {
		return qtyPerKit;
	}

	public void setQtyPerKit(Double QtyPerKit) {
		this.qtyPerKit = QtyPerKit;
	}
	
	public Double getKitPrice() {
		return KitPrice;
	}

	public void setKitPrice(Double KitPrice) {
		this.KitPrice = KitPrice;
	}
	
	public void setKitLinkID(long KitLinkID) {
		this.kitLinkID = KitLinkID;
	}
	
	public long getKitLinkID() {
		return kitLinkID;
	}

	public int getIsTaxable1() {
		return IsTaxable1;
	}

	public void setIsTaxable1(int IsTaxable1) {
		this.IsTaxable1 = IsTaxable1;
	}
	
	public int getIsTaxable2() {
		return IsTaxable2;
	}

	public void setIsTaxable2(int IsTaxable2) {
		this.IsTaxable2 = IsTaxable2;
	}
	
	public int getIsTaxable3() {
		return IsTaxable3;
	}

	public void setIsTaxable3(int IsTaxable3) {
		this.IsTaxable3 = IsTaxable3;
	}
	
	public Double getCost() {
		return cost;
	}

	public void setCost(Double Cost) {
		this.cost = Cost;
	}

	public void setExtra1(String Extra1) {
		this.Extra1 = Extra1;
	}

	public String getExtra1() {
		return Extra1;
	}
	
	public void setExtra2(String Extra2) {
		this.Extra2 = Extra2;
	}

	public String getExtra2() {
		return Extra2;
	}

	public void setExtra3(String Extra3) {
		this.Extra3 = Extra3;
	}

	public String getExtra3() {
		return Extra3;
	}

	public void setExtra4(String Extra4) {
		this.Extra4 = Extra4;
	}

	public String getExtra4() {
		return Extra4;
	}

	public void setExtra5(String Extra5) {
		this.Extra5 = Extra5;
	}

	public String getExtra5() {
		return Extra5;
	}

	public void setExtra6(String Extra6) {
		this.Extra6 = Extra6;
	}

	public String getExtra6() {
		return Extra6;
	}

	public void setExtra7(String Extra7) {
		this.Extra7 = Extra7;
	}

	public String getExtra7() {
		return Extra7;
	}

	public void setExtra8(String Extra8) {
		this.Extra8 = Extra8;
	}

	public String getExtra8() {
		return Extra8;
	}

	public void setExtra9(String Extra9) {
		this.Extra9 = Extra9;
	}

	public String getExtra9() {
		return Extra9;
	}

	public void setExtra10(String Extra10) {
		this.Extra10 = Extra10;
	}

	public String getExtra10() {
		return Extra10;
	}

	public void setExtra11(String Extra11) {
		this.Extra11 = Extra11;
	}

	public String getExtra11() {
		return Extra11;
	}
	
	public void setExtra12(String Extra12) {
		this.Extra12 = Extra12;
	}

	public String getExtra12() {
		return Extra12;
	}

	public void setExtra13(String Extra13) {
		this.Extra13 = Extra13;
	}

	public String getExtra13() {
		return Extra13;
	}

	public void setExtra14(String Extra14) {
		this.Extra14 = Extra14;
	}

	public String getExtra14() {
		return Extra14;
	}

	public void setExtra15(String Extra15) {
		this.Extra15 = Extra15;
	}

	public String getExtra15() {
		return Extra15;
	}

	public void setExtra16(String Extra16) {
		this.Extra16 = Extra16;
	}

	public String getExtra16() {
		return Extra16;
	}

	public void setExtra17(String Extra17) {
		this.Extra17 = Extra17;
	}

	public String getExtra17() {
		return Extra17;
	}

	public void setExtra18(String Extra18) {
		this.Extra18 = Extra18;
	}

	public String getExtra18() {
		return Extra18;
	}

	public void setExtra19(String Extra19) {
		this.Extra19 = Extra19;
	}

	public String getExtra19() {
		return Extra19;
	}

	public void setExtra20(String Extra20) {
		this.Extra20 = Extra20;
	}

	public String getExtra20() {
		return Extra20;
	}

	public void setExtra21(String Extra21) {
		this.Extra21 = Extra21;
	}

	public String getExtra21() {
		return Extra21;
	}

	public void setExtra22(String Extra22) {
		this.Extra22 = Extra22;
	}

	public String getExtra22() {
		return Extra22;
	}

	public void setExtra23(String Extra23) {
		this.Extra23 = Extra23;
	}

	public String getExtra23() {
		return Extra23;
	}

	public void setExtra24(String Extra24) {
		this.Extra24 = Extra24;
	}

	public String getExtra24() {
		return Extra24;
	}

	public void setExtra25(String Extra25) {
		this.Extra25 = Extra25;
	}

	public String getExtra25() {
		return Extra25;
	}
	
	public long getUnitId() {
		return UnitId;
	}
	
	public void setUnitId(long unitId) {
		this.UnitId = unitId;
	}

	public String getDeleteSQL()
	{
		// Builds the same text as GetDeleteSQL.
		return "DELETE FROM " + Product.DB_TABLE_NAME + " WHERE " + Product.col_ID.name + "=" + this.getID();
	}

	//  statics ------------------------------------------------------------------- >>>>
	public static String getSelectSQL(long pID)
	{
		// Selects every column so the row arrives in schema order and can be passed to the cursor
		// constructor.
		return "SELECT * FROM " + Product.DB_TABLE_NAME + " WHERE " + Product.col_ID.name + "=" + pID;
	}

	public static String getClearSQL()
	{
		// Removes every row but keeps the table and its columns.
		return "DELETE FROM " + Product.DB_TABLE_NAME;
	}
	
	public static String getSearchSQL(String pSearch)
	{
		// "..." means list everything with no WHERE clause; any other text matches serial or name
		// containing it, e.g. "val" gives "WHERE serialNumber LIKE '%val%' OR itemName LIKE
		// '%val%'". % and _ typed by the user keep their LIKE meaning, and a null argument throws
		// at equals.
		String result = "SELECT * FROM " + Product.DB_TABLE_NAME;
		if(!pSearch.equals("..."))
		{
			// quotes are doubled so the search text stays inside the SQL literal
			String escaped = pSearch.replace("'", "''");
			result += " WHERE " + Product.col_serialNumber.name + " LIKE '%" + escaped + "%' OR " +
					   Product.col_itemName.name + " LIKE '%" + escaped + "%'";

		}
		// Results are sorted by item name in both cases.
		result += " ORDER BY "+ Product.col_itemName.name ;
		return result;
	}
	
	/**
	 * Builds a job line for this product as one component of a kit instance. Quantity is qtyPerKit
	 * times the kit quantity, and the price passes through a chain where later steps win: zone
	 * price or kit price, then a price group kit link price, then the client price level, then
	 * zero for a no-charge job. The line total is computed only after the final price is set.
	 */
	public JobLine produceNewJoblineFromKitItem(Job jb, KitInstance kInstance, GlobalController controller)
	{
		JobLine line = new JobLine(true);
		line.setJobID(kInstance.getJobID());
		line.setKitInstId(kInstance.getKitInstID());
		line.setKitLinkId(this.getKitLinkID());
		line.setDescription(this.getItemName());
		line.setExplanation(this.getItemDescription());
		line.setPartId(this.getID());
		// Both the part id and the line id take the product ID.
		line.setLineID(this.getID());
		
		
		// The job line is created with line type 1 and takes its schedule from the job.
		line.setLineType(1);
		line.setScheduleId(jb.getScheduleID());
		line.setUseQty(this.getUseQty());
		line.setSerialNumber(this.getSerialNumber());
		// The quantity is the per-kit quantity scaled by the instance quantity, e.g. qtyPerKit 2.0
		// and kit quantity 3 give 6.0.
		line.setQuantity(new Double(
				this.getQtyPerKit() * kInstance.getQty()));
		
		// zone price for this kit link first, then without a kit link
		Double pp = controller.getDBHelper().getInventoryZonePriceRate(getID(), 2, kInstance.getJobID(), this.getKitLinkID());
		if(pp == null)
			pp = controller.getDBHelper().getInventoryZonePriceRate(getID(), 2, kInstance.getJobID(), 0L);

		// When neither zone lookup returns a rate, the product's kit price is used.
		if(pp != null)
		{
			line.setPrice(pp);
		}
		else
		{
			line.setPrice(this.getKitPrice());
		}
		
		// The price group step overrides the zone or kit price only when groups are enabled and a
		// kit link price exists for the job's group; any exception is printed and the earlier
		// price kept.
		try {
			JobPartPricingGroupService pricingService  = CoreApplication.get().requestService(JobPartPricingGroupService.class);
			
			if (pricingService.isPriceGroupsEnabled()) {
				if (pricingService.hasKitLinkPriceForGroup(line.getKitLinkId(), jb.getPriceGroupId())) {
					line.setPrice(pricingService.getKitLinkPriceForZone(line.getKitLinkId(), jb.getPriceGroupId()));
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Only a tax model type of 1 copies this product's tax-included flag, tax code and rate
		// onto the line and recalculates its taxes against the job; any other type leaves these
		// line values unchanged.
		boolean isNonGlobalTax = CoreApplication.get().requestService(DeviceSettingService.class).getTaxModelType() == 1 ? true : false;
		if (isNonGlobalTax) {
			line.setTaxIncludedInPrice(this.isTaxIncludedInPrice());
			line.setTaxCodeId(this._taxCodeId);
			line.setTaxRate(this.getTaxRate());
			JobLine.recalculateLineGlobalTaxes(line, jb);
		}


		try {
			// The price level receives the price reached so far and the product cost; a null
			// result keeps that price, and an exception is written to SysLog with the price left
			// unchanged.
			Double clientLevelPrice = controller.getDBHelper().applyPriceLevel(true, line.getPrice(), this.getCost(), jb.getPriceLevelID());
			if(clientLevelPrice != null)
				line.setPrice(clientLevelPrice);
		} catch (Exception e) {
			SysLog.print("Product.produceNewJoblineFromKitItem cought error! "+e.getMessage());
		}
		
		// The no-charge check comes after every other price step, so it overrides zone, group and
		// level prices alike.
		if(jb.isProdNoCharge())
		{
			line.setPrice(0.0);
		}
		
		// Computed after the final price, e.g. price 4.5 and quantity 6.0 give 27.0, and a
		// no-charge job gives 0.0.
		line.setLineTotal(new Double(line.getPrice() * line.getQuantity()));

		// Taxable flags come from the product while the three rates come from the job; these are
		// set after the recalculation above.
		line.setIsTaxable1(this.getIsTaxable1());
		line.setIsTaxable2(this.getIsTaxable2());
		line.setIsTaxable3(this.getIsTaxable3());
		line.setTaxRate1(jb.getTaxRate1());
		line.setTaxRate2(jb.getTaxRate2());
		line.setTaxRate3(jb.getTaxRate3());
		line.setUnitId(this.getUnitId());
		
		line.setExtra1(this.getExtra1());
		line.setExtra2(this.getExtra2());
		line.setExtra3(this.getExtra3());
		line.setExtra4(this.getExtra4());
		line.setExtra5(this.getExtra5());
		line.setExtra6(this.getExtra6());
		line.setExtra7(this.getExtra7());
		line.setExtra8(this.getExtra8());
		line.setExtra9(this.getExtra9());
		line.setExtra10(this.getExtra10());
		
		line.setExtra11(this.getExtra11());
		line.setExtra12(this.getExtra12());
		line.setExtra13(this.getExtra13());
		line.setExtra14(this.getExtra14());
		line.setExtra15(this.getExtra15());
		line.setExtra16(this.getExtra16());
		line.setExtra17(this.getExtra17());
		line.setExtra18(this.getExtra18());
		line.setExtra19(this.getExtra19());
		line.setExtra20(this.getExtra20());
		
		line.setExtra21(this.getExtra21());
		line.setExtra22(this.getExtra22());
		line.setExtra23(this.getExtra23());
		line.setExtra24(this.getExtra24());
		line.setExtra25(this.getExtra25());
		
		line.CustomFields = CustomField.copy(this.CustomFields, 8, -1L, jb.getJobID());
		
		return line;
	}

	/**
	 * Inside this class kitID is set only through setKitID, which inflateFromCursor calls with
	 * column idx 42; inflateJSON does not set it.
	 */
	public long getKitID() {
		return kitID;
	}

	public void setKitID(long kitID) {
		this.kitID = kitID;
	}


	/**
	 * Assigned only by inflateFromCursor and inflateJSON, since there is no setter.
	 */
	public boolean isTaxIncludedInPrice() {
		return _isTaxIncludedInPrice;
	}

	public void setTaxRate(double param) {
		_taxRate = param;
	}

	public double getTaxRate() {
		return _taxRate;
	}

	public void setTaxCodeId(long param) {
		_taxCodeId = param;
	}

	public long getTaxCodeId() {
		return _taxCodeId;
	}
	
}
