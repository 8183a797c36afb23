/*
 * Maps a priced service item to one row of the Service table and to and from JSON, and turns a
 * kit's item into a job line. Static Endesc descriptors give each column's cursor index, name and
 * SQL type, and the schema, insert, update and select strings are all built from them. The ?
 * positions bound in bindInsertStatement and BindUpdateStatement must therefore follow the same
 * column order as that SQL text. An instance is filled either from a cursor row or from a JSON
 * object, then bound into prepared statements for storage. produceNewJoblineFromKitItem copies the
 * item's fields into a new JobLine and works out its quantity and price from database lookups, the
 * price-group service and the price level.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntityUD;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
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
 * One service item. Besides the fields backed by columns, it carries kit data, tax settings,
 * custom fields and several public working values that are never written to the table.
 */
public class Service extends IEntityUD
{
	public static String DB_TABLE_NAME="Service";
	/**
	 * Each Endesc pairs a cursor column index with a column name and an SQL type.
	 * inflateFromCursor reads by that index, so each index must match the column's position in the
	 * row the query returns.
	 */
	public static Endesc col_ID=new Endesc(0, "ID","INTEGER");
	public static Endesc col_itemDescription=new Endesc(1, "itemDescription","TEXT");	
	public static Endesc col_itemName=new Endesc(2, "itemName","TEXT");	
	public static Endesc col_price=new Endesc(3, "price","FLOAT");		
	public static Endesc col_useQty=new Endesc(4, "useQty","INTEGER");	
	public static Endesc col_IsTaxable1=new Endesc(5, "IsTaxable1","INTEGER");	
	public static Endesc col_IsTaxable2=new Endesc(6, "IsTaxable2","INTEGER");	
	public static Endesc col_IsTaxable3=new Endesc(7, "IsTaxable3","INTEGER");	
	public static Endesc col_Extra1=new Endesc(8, "Extra1","TEXT");	
	public static Endesc col_Extra2=new Endesc(9, "Extra2","TEXT");	
	public static Endesc col_Extra3=new Endesc(10, "Extra3","TEXT");	
	public static Endesc col_Extra4=new Endesc(11, "Extra4","TEXT");	
	public static Endesc col_Extra5=new Endesc(12, "Extra5","TEXT");	
	public static Endesc col_Extra6=new Endesc(13, "Extra6","TEXT");	
	public static Endesc col_Extra7=new Endesc(14, "Extra7","TEXT");	
	public static Endesc col_Extra8=new Endesc(15, "Extra8","TEXT");	
	public static Endesc col_Extra9=new Endesc(16, "Extra9","TEXT");	
	public static Endesc col_Extra10=new Endesc(17, "Extra10","TEXT");	
	public static Endesc col_Extra11=new Endesc(18, "Extra11","TEXT");	
	public static Endesc col_Extra12=new Endesc(19, "Extra12","TEXT");	
	public static Endesc col_Extra13=new Endesc(20, "Extra13","TEXT");	
	public static Endesc col_Extra14=new Endesc(21, "Extra14","TEXT");	
	public static Endesc col_Extra15=new Endesc(22, "Extra15","TEXT");	
	public static Endesc col_Extra16=new Endesc(23, "Extra16","TEXT");	
	public static Endesc col_Extra17=new Endesc(24, "Extra17","TEXT");	
	public static Endesc col_Extra18=new Endesc(25, "Extra18","TEXT");	
	public static Endesc col_Extra19=new Endesc(26, "Extra19","TEXT");	
	public static Endesc col_Extra20=new Endesc(27, "Extra20","TEXT");	
	public static Endesc col_Extra21=new Endesc(28, "Extra21","TEXT");	
	public static Endesc col_Extra22=new Endesc(29, "Extra22","TEXT");	
	public static Endesc col_Extra23=new Endesc(30, "Extra23","TEXT");	
	public static Endesc col_Extra24=new Endesc(31, "Extra24","TEXT");	
	public static Endesc col_Extra25=new Endesc(32, "Extra25","TEXT");	
	public static Endesc col_ChargeTypeId=new Endesc(33, "ChargeTypeId","INTEGER");	
	public static Endesc col_UnitId=new Endesc(34, "UnitId","INTEGER");	
	public static Endesc col_isTaxIncludedInPrice=new Endesc(35, "isTaxIncludedInPrice","INTEGER");	
	public static Endesc col_taxCodeId=new Endesc(36, "taxCodeId","INTEGER");	
	public static Endesc col_taxRate=new Endesc(37, "taxRate","FLOAT");	
	public static Endesc col_serialNumber=new Endesc(38, "serialNumber","TEXT");
	/**
	 * The four kit descriptors at 39 to 42 are read by inflateFromCursor. The schema, insert and
	 * update strings below end at serialNumber and do not list them.
	 */
	public static Endesc col_qtyPerKit=new Endesc(39, "qtyPerKit","FLOAT");	
	public static Endesc col_kitPrice=new Endesc(40, "kitPrice","FLOAT");	
	public static Endesc col_kitLinkID=new Endesc(41, "kitLinkID","INTEGER");	
	public static Endesc col_kitID=new Endesc(42, "kitID","INTEGER");
	
	/**
	 * Each column is written as its quoted name followed by its type, for example 'ID' INTEGER,
	 * 'itemDescription' TEXT. Because of IF NOT EXISTS, running this against an existing table
	 * leaves that table's columns as they are.
	 */
	public static String DB_TABLE_SCHEMA(){
		String s="";
		s="CREATE TABLE IF NOT EXISTS '"+DB_TABLE_NAME+"' ( "+			
				"'"+col_ID.name+"' "+col_ID.attr+","+ 
				"'"+col_itemDescription.name+"' "+col_itemDescription.attr+","+
				"'"+col_itemName.name+"' "+col_itemName.attr+","+
				"'"+col_price.name+"' "+col_price.attr+","+
				"'"+col_useQty.name+"' "+col_useQty.attr+","+
				"'"+col_IsTaxable1.name+"' "+col_IsTaxable1.attr+","+
				"'"+col_IsTaxable2.name+"' "+col_IsTaxable2.attr+","+
				"'"+col_IsTaxable3.name+"' "+col_IsTaxable3.attr+","+
				"'"+col_Extra1.name+"' "+col_Extra1.attr+","+
				"'"+col_Extra2.name+"' "+col_Extra2.attr+","+
				"'"+col_Extra3.name+"' "+col_Extra3.attr+","+
				"'"+col_Extra4.name+"' "+col_Extra4.attr+","+
				"'"+col_Extra5.name+"' "+col_Extra5.attr+","+
				"'"+col_Extra6.name+"' "+col_Extra6.attr+","+
				"'"+col_Extra7.name+"' "+col_Extra7.attr+","+
				"'"+col_Extra8.name+"' "+col_Extra8.attr+","+
				"'"+col_Extra9.name+"' "+col_Extra9.attr+","+
				"'"+col_Extra10.name+"' "+col_Extra10.attr+","+
				"'"+col_Extra11.name+"' "+col_Extra11.attr+","+
				"'"+col_Extra12.name+"' "+col_Extra12.attr+","+
				"'"+col_Extra13.name+"' "+col_Extra13.attr+","+
				"'"+col_Extra14.name+"' "+col_Extra14.attr+","+
				"'"+col_Extra15.name+"' "+col_Extra15.attr+","+
				"'"+col_Extra16.name+"' "+col_Extra16.attr+","+
				"'"+col_Extra17.name+"' "+col_Extra17.attr+","+
				"'"+col_Extra18.name+"' "+col_Extra18.attr+","+
				"'"+col_Extra19.name+"' "+col_Extra19.attr+","+
				"'"+col_Extra20.name+"' "+col_Extra20.attr+","+
				"'"+col_Extra21.name+"' "+col_Extra21.attr+","+
				"'"+col_Extra22.name+"' "+col_Extra22.attr+","+
				"'"+col_Extra23.name+"' "+col_Extra23.attr+","+
				"'"+col_Extra24.name+"' "+col_Extra24.attr+","+
				"'"+col_Extra25.name+"' "+col_Extra25.attr+","+
				"'"+col_ChargeTypeId.name+"' "+col_ChargeTypeId.attr+","+
				"'"+col_UnitId.name+"' "+col_UnitId.attr+","+
				"'"+col_isTaxIncludedInPrice.name+"' "+col_isTaxIncludedInPrice.attr+","+
				"'"+col_taxCodeId.name+"' "+col_taxCodeId.attr+","+
				"'"+col_taxRate.name+"' "+col_taxRate.attr+","+
				"'"+col_serialNumber.name+"' "+col_serialNumber.attr+
				" )";		
		return s;	
	}
	
	/**
	 * Row key. inflateJSON sets it to -1 when neither _id nor Id is present.
	 */
	private long ID;
	private String itemDescription;
	private String itemName;
	/**
	 * price, qtyPerKit and KitPrice are boxed Doubles that start at 0.0, so they stay non-null
	 * until a setter or a cursor read replaces them.
	 */
	private Double price=0.0;
	/**
	 * From JSON this is always 0 or 1. A value of 0 makes produceNewJoblineFromKitItem force the
	 * line quantity to 1.
	 */
	private int useQty;
	private Double qtyPerKit=0.0;
	private Double KitPrice=0.0;
	private long kitLinkID;
	private long kitID;
		
	/**
	 * Taxable flags are ints, 1 or 0 when set from JSON, and are copied unchanged onto job lines.
	 */
	private int IsTaxable1;
	private int IsTaxable2;
	private int IsTaxable3;
	/**
	 * The Extra fields start as empty strings, but both inflate methods overwrite them with
	 * whatever the cursor or JSONHelper returns.
	 */
	private String Extra1="";
	private String Extra2="";
	private String Extra3="";
	private String Extra4="";
	private String Extra5="";
	private String Extra6="";
	private String Extra7="";
	private String Extra8="";
	private String Extra9="";
	private String Extra10="";
	private String Extra11="";
	private String Extra12="";
	private String Extra13="";
	private String Extra14="";
	private String Extra15="";
	private String Extra16="";
	private String Extra17="";
	private String Extra18="";
	private String Extra19="";
	private String Extra20="";
	private String Extra21="";
	private String Extra22="";
	private String Extra23="";
	private String Extra24="";
	private String Extra25="";
	private long ChargeTypeId;
	private long UnitId;
	
	/**
	 * The boolean argument is ignored. The result is an empty instance holding the field defaults
	 * above.
	 */
	public Service(boolean b){
		
	}
	
	/**
	 * Fills the fields from the cursor's current row. If a read fails, the error is printed and
	 * the fields after it keep their defaults.
	 */
	public Service(ICursor c){
		inflateFromCursor(c);
	}
	
	/**
	 * Fills the fields from a JSON object and collects its non-empty custom fields.
	 */
	public Service(JSONObject o){
		inflateJSON(o);
	}
	
	public long GetId()
	{
		return getID();
	}
	
	/**
	 * The numeric ID is concatenated into the text, so nothing needs binding. For ID 42 this gives
	 * DELETE FROM Service WHERE ID=42, the same string getDeleteSQL returns.
	 */
	public String GetDeleteSQL()
	{
		return "DELETE FROM "+DB_TABLE_NAME+" WHERE "+col_ID.name+"="+getID();
	}	
	
	/**
	 * arrayofIds is pasted verbatim into the IN list, so the caller must pass an already
	 * comma-separated list such as 3,7,9.
	 */
	public String GetSelectIdsSQL(String arrayofIds)
	{
		return "SELECT "+col_ID.name+" FROM "+DB_TABLE_NAME+" WHERE "+col_ID.name+" IN ("+arrayofIds+")";
	}
	
	private long entityId=0;
	public long getEntityId() {
		return entityId;
	}
	public void setEntityId(long id) {
		entityId=id;		
	}

	private long lastChangeMs=0;
	public long getLastChangeMs() {
		return lastChangeMs;
	}
	public void setLastChangeMs(long ms) {
		lastChangeMs=ms;		
	}

	private String lastChangeType="";
	public String getLastChangeType() {
		return lastChangeType;
	}
	public void setLastChangeType(String s) {
		lastChangeType=s;		
	}
	
	/**
	 * Instance form of the static insert SQL.
	 */
	public String GetPrepareInsertSQL()
	{
		return getPrepareInsertSQL();
	}
	
	/**
	 * Lists 39 columns and 39 placeholders in schema order, and bindInsertStatement fills them as
	 * positions 1 to 39. Adding a column therefore needs a name here, a ? in VALUES and a bind at
	 * the matching position.
	 */
	public static String getPrepareInsertSQL(){		
		return "INSERT INTO "+DB_TABLE_NAME+"("
		+col_ID.name+","
		+col_itemDescription.name+","
		+col_itemName.name+","
		+col_price.name+","
		+col_useQty.name+","
		+col_IsTaxable1.name+","
		+col_IsTaxable2.name+","
		+col_IsTaxable3.name+","
		+col_Extra1.name+","
		+col_Extra2.name+","
		+col_Extra3.name+","
		+col_Extra4.name+","
		+col_Extra5.name+","
		+col_Extra6.name+","
		+col_Extra7.name+","
		+col_Extra8.name+","
		+col_Extra9.name+","
		+col_Extra10.name+","
		+col_Extra11.name+","
		+col_Extra12.name+","
		+col_Extra13.name+","
		+col_Extra14.name+","
		+col_Extra15.name+","
		+col_Extra16.name+","
		+col_Extra17.name+","
		+col_Extra18.name+","
		+col_Extra19.name+","
		+col_Extra20.name+","
		+col_Extra21.name+","
		+col_Extra22.name+","
		+col_Extra23.name+","
		+col_Extra24.name+","
		+col_Extra25.name+","
		+col_ChargeTypeId.name+","
		+col_UnitId.name+","
		+col_isTaxIncludedInPrice.name+","
		+col_taxCodeId.name+","
		+col_taxRate.name+","
		+col_serialNumber.name
		+") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	}
	
	/**
	 * Binds positions 1 to 39 in the order of getPrepareInsertSQL. An exception from any bind is
	 * printed and not rethrown, and the binds after it are skipped.
	 */
	public void bindInsertStatement(IStatement i){
		
		try {		
		i.bindLong(1,getID());
		i.bind(2,getItemDescription());
		i.bind(3,getItemName());
		i.bind(4,getPrice());
		i.bind(5,getUseQty());
		i.bind(6,getIsTaxable1());
		i.bind(7,getIsTaxable2());		
		i.bind(8,getIsTaxable3());
		i.bind(9,getExtra1());
		i.bind(10,getExtra2());
		i.bind(11,getExtra3());
		i.bind(12,getExtra4());
		i.bind(13,getExtra5());
		i.bind(14,getExtra6());
		i.bind(15,getExtra7());
		i.bind(16,getExtra8());
		i.bind(17,getExtra9());
		i.bind(18,getExtra10());
		i.bind(19,getExtra11());
		i.bind(20,getExtra12());
		i.bind(21,getExtra13());
		i.bind(22,getExtra14());
		i.bind(23,getExtra15());
		i.bind(24,getExtra16());
		i.bind(25,getExtra17());
		i.bind(26,getExtra18());
		i.bind(27,getExtra19());
		i.bind(28,getExtra20());
		i.bind(29,getExtra21());
		i.bind(30,getExtra22());
		i.bind(31,getExtra23());		
		i.bind(32,getExtra24());
		i.bind(33,getExtra25());		
		i.bindLong(34,getChargeTypeId());
		i.bindLong(35,getUnitId());		
		// The last four values come straight from the private fields. The inclusion flag and the
		// serial number have no setters and are set only by inflateFromCursor and inflateJSON.
		i.bindBoolean(36, _isTaxIncludedInPrice);
		i.bindLong(37, _taxCodeId);
		i.bindDouble(38, _taxRate);
		i.bindString(39, _serialNumber);
		
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the insert, ID moves from the first position into the WHERE clause. The SET list has
	 * 38 placeholders and the ID is the 39th.
	 */
	public String GetPrepareUpdateSQL()
	{
		return "UPDATE "+DB_TABLE_NAME+" SET "+
		" "+col_itemDescription.name+"=?"+
		","+col_itemName.name+"=?"+
		","+col_price.name+"=?"+
		","+col_useQty.name+"=?"+
		","+col_IsTaxable1.name+"=?"+
		","+col_IsTaxable2.name+"=?"+
		","+col_IsTaxable3.name+"=?"+
		","+col_Extra1.name+"=?"+
		","+col_Extra2.name+"=?"+
		","+col_Extra3.name+"=?"+
		","+col_Extra4.name+"=?"+
		","+col_Extra5.name+"=?"+
		","+col_Extra6.name+"=?"+
		","+col_Extra7.name+"=?"+
		","+col_Extra8.name+"=?"+
		","+col_Extra9.name+"=?"+
		","+col_Extra10.name+"=?"+
		","+col_Extra11.name+"=?"+
		","+col_Extra12.name+"=?"+
		","+col_Extra13.name+"=?"+
		","+col_Extra14.name+"=?"+
		","+col_Extra15.name+"=?"+
		","+col_Extra16.name+"=?"+
		","+col_Extra17.name+"=?"+
		","+col_Extra18.name+"=?"+
		","+col_Extra19.name+"=?"+
		","+col_Extra20.name+"=?"+
		","+col_Extra21.name+"=?"+
		","+col_Extra22.name+"=?"+
		","+col_Extra23.name+"=?"+
		","+col_Extra24.name+"=?"+
		","+col_Extra25.name+"=?"+
		","+col_ChargeTypeId.name+"=?"+
		","+col_UnitId.name+"=?"+
		","+col_isTaxIncludedInPrice.name+"=?"+
		","+col_taxCodeId.name+"=?"+
		","+col_taxRate.name+"=?"+
		","+col_serialNumber.name+"=?"+		
		" WHERE "+col_ID.name+"=?"	;
	}
	
	/**
	 * Binds the fields of e, cast to Service, to positions 1 to 38 and its ID to 39. If e is not a
	 * Service, the cast throws inside the try; the exception is printed and nothing is bound.
	 */
	public void BindUpdateStatement(IStatement i, IEntityUD e) {
		try {
		Service o=(Service)e;		
		i.bind(1,o.getItemDescription());
		i.bind(2,o.getItemName());
		i.bind(3,o.getPrice());
		i.bind(4,o.getUseQty());
		i.bind(5,o.getIsTaxable1());
		i.bind(6,o.getIsTaxable2());		
		i.bind(7,o.getIsTaxable3());
		i.bind(8,o.getExtra1());
		i.bind(9,o.getExtra2());
		i.bind(10,o.getExtra3());
		i.bind(11,o.getExtra4());
		i.bind(12,o.getExtra5());
		i.bind(13,o.getExtra6());
		i.bind(14,o.getExtra7());
		i.bind(15,o.getExtra8());
		i.bind(16,o.getExtra9());
		i.bind(17,o.getExtra10());
		i.bind(18,o.getExtra11());
		i.bind(19,o.getExtra12());
		i.bind(20,o.getExtra13());
		i.bind(21,o.getExtra14());
		i.bind(22,o.getExtra15());
		i.bind(23,o.getExtra16());
		i.bind(24,o.getExtra17());
		i.bind(25,o.getExtra18());
		i.bind(26,o.getExtra19());
		i.bind(27,o.getExtra20());
		i.bind(28,o.getExtra21());
		i.bind(29,o.getExtra22());
		i.bind(30,o.getExtra23());		
		i.bind(31,o.getExtra24());
		i.bind(32,o.getExtra25());		
		i.bindLong(33,o.getChargeTypeId());
		i.bindLong(34,o.getUnitId());		
		i.bindBoolean(35, _isTaxIncludedInPrice);
		i.bindLong(36, _taxCodeId);
		i.bindDouble(37,_taxRate );
		i.bindString(38, _serialNumber);
		// The ID goes last to match WHERE ID=? at the end of GetPrepareUpdateSQL.
		i.bindLong(39,o.getID());		
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reads each column by its descriptor's index, not by name, so the cursor's column order must
	 * match the idx values, including 39 to 42 for the kit fields. Boxed prices come from
	 * getDoubleClass. The first exception stops reading and the remaining fields keep their
	 * earlier values.
	 */
	public void inflateFromCursor(ICursor c){
		try {
		setID(c.getLong(col_ID.idx));
		setItemDescription(c.getString(col_itemDescription.idx));
		setItemName(c.getString(col_itemName.idx));
		setPrice(c.getDoubleClass(col_price.idx));
		setUseQty(c.getInteger(col_useQty.idx));
		setQtyPerKit(c.getDoubleClass(col_qtyPerKit.idx));
		setKitPrice(c.getDoubleClass(col_kitPrice.idx));
		setKitLinkID(c.getLong(col_kitLinkID.idx));
		setKitID(c.getLong(col_kitID.idx));
		setIsTaxable1(c.getInteger(col_IsTaxable1.idx));
		setIsTaxable2(c.getInteger(col_IsTaxable2.idx));
		setIsTaxable3(c.getInteger(col_IsTaxable3.idx));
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
		setChargeTypeId(c.getLong(col_ChargeTypeId.idx));
		setUnitId(c.getLong(col_UnitId.idx));
		
		// These four back primitive or plain fields, so the flag is read with getBoolean2 and the
		// rate as a primitive double.
		_isTaxIncludedInPrice=c.getBoolean2(col_isTaxIncludedInPrice.idx);
		_taxCodeId=c.getLong(col_taxCodeId.idx);
		_taxRate=c.getDouble(col_taxRate.idx);
		_serialNumber=c.getString(col_serialNumber.idx);
		
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Most fields accept either an underscore key or a capitalised key, such as _price or Price,
	 * through JSONHelper key arrays, with a fallback when no key is found.
	 */
	public void inflateJSON(JSONObject o){
		setID(JSONHelper.getOptionalLongValue(o, new String[]{"_id","Id"}, -1));
		setItemDescription(JSONHelper.getOptionalStringValue(o, new String[]{"_description","Description"}, ""));
		setItemName(JSONHelper.getOptionalStringValue(o, new String[]{"_name","Name"}, ""));
		// Price arrives as a string and is parsed with Double.valueOf. A non-numeric string throws
		// NumberFormatException out of this method, while a missing key gives 0.0.
		setPrice(Double.valueOf(JSONHelper.getOptionalStringValue(o, new String[]{"_price","Price"}, "0.0")));
		// UseQty arrives as a boolean and is stored as an int, so true becomes 1 and a missing key
		// becomes 0.
		setUseQty(JSONHelper.getOptionalBooleanValue(o, new String[]{"_useQty","UseQty"}, false)?1:0);
		setQtyPerKit(Double.valueOf(JSONHelper.getOptionalStringValue(o, new String[]{"_qtyPerKit","QtyPerKit"}, "0.0")));
		setKitPrice(Double.valueOf(JSONHelper.getOptionalStringValue(o, new String[]{"_price","Price"}, "0.0")));
		setKitLinkID(JSONHelper.getOptionalLongValue(o, new String[]{"_kitLinkId","KitLinkId"}, 0));
		// The taxable flags are read only under Taxable1 to Taxable3 and default to false, which
		// is stored as 0.
		setIsTaxable1(o.optBoolean("Taxable1", false)?1:0);
		setIsTaxable2(o.optBoolean("Taxable2", false)?1:0);
		setIsTaxable3(o.optBoolean("Taxable3", false)?1:0);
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
		// optLong returns 0 when ChargeTypeId or UnitId is missing or not a number.
		setChargeTypeId(o.optLong("ChargeTypeId"));
		setUnitId(o.optLong("UnitId"));
		
		setEntityId(o.optLong("EntityId", 0));		
		setLastChangeMs(o.optLong("LastChangeMS", 0));
		setLastChangeType(JSONHelper.getOptionalStringValue(o, "LastChangeType","I"));
		
		// The org.json defaults apply here: false for a missing flag, 0 for TaxCodeId, NaN for a
		// missing TaxRate and an empty string for SerialNumber.
		_isTaxIncludedInPrice=o.optBoolean("IsTaxIncludedInPrice");
		_taxCodeId=o.optLong("TaxCodeId");
		_taxRate=o.optDouble("TaxRate");
		_serialNumber=o.optString("SerialNumber");		
		
		// Each object in CustomFields becomes a CustomField with parent type 7 and this service's
		// ID as parent. ID is set at the top of this method, so the link uses the JSON ID. Entries
		// that are not objects, or whose Value is empty, are skipped.
		JSONArray customFields=o.optJSONArray("CustomFields");
		if(customFields!=null)
		{
			for(int i=0;i<customFields.length();i++)
			{
				JSONObject field=customFields.optJSONObject(i);
				if(field!=null)
				{
					CustomField cFiled=new CustomField(true);
					cFiled.setID(field.optString("Id"));
					cFiled.setValue(field.optString("Value"));
					cFiled.setParentType(7);
					cFiled.setParentId(getID());
					if(StringHelper.isNotEmpty(cFiled.getValue()))
						CustomFields.add(cFiled);
				}
			}
		}
	}
	
	public String getDeleteSQL()
	{
		return "DELETE FROM "+DB_TABLE_NAME+" WHERE "+col_ID.name+"="+getID();
	}
		
	/**
	 * The id is concatenated into SELECT *, so the columns come back in table order, which is what
	 * the descriptor indices rely on.
	 */
	public static String getSelectSQL(long id)
	{
		return "SELECT * FROM "+DB_TABLE_NAME+" WHERE "+col_ID.name+"="+id;
	}
	
	/**
	 * Deletes every row of the table, since there is no WHERE clause.
	 */
	public static String getClearSQL()
	{
		return "DELETE FROM "+DB_TABLE_NAME;
	}
	
	public long getID()
	{
		return ID;
	}
		
	public void setID(long iD) {
		ID = iD;
	}
	
	public String getItemDescription() {
		return itemDescription;
	}
	public void setItemDescription(String itemDescription) {
		this.itemDescription = itemDescription;
	}
	public String getItemName() {
		return itemName;
	}
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	public Double getPrice() {
		return price;
	}
	public void setPrice(Double price) {
		this.price = price;
	}
	/**
	 * Primitive overload, boxed on assignment. A call such as setPrice(0.0) resolves to this one.
	 */
	public void setPrice(double price) {
		this.price = price;
	}
	/**
	 * Public working value. Nothing in the table or in the inflate methods fills it.
	 */
	public Double realPrice;
	
	/**
	 * Shows the serial number, then two spaces, then the item name. A null serial is printed as
	 * null.
	 */
	public String toString()
	{
		return _serialNumber + "  " + itemName;
	}
	
	/**
	 * Public working flag, not stored and not read from JSON.
	 */
	public boolean _ServConCovMatch;
	public void setUseQty(int b)
	{
		useQty=b;
	}
	
	public int getUseQty()
	{
		return useQty;
	}
	
	public Double getQtyPerKit() {
		return qtyPerKit;
	}

	public void setQtyPerKit(Double qtyPerKit) {
		this.qtyPerKit = qtyPerKit;
	}

	public Double getKitPrice() {
		return KitPrice;
	}

	public void setKitPrice(Double kitPrice) {
		KitPrice = kitPrice;
	}
	
	public void setKitLinkID(long v)
	{
		this.kitLinkID=v;
	}
	
	public long getKitLinkID()
	{
		return this.kitLinkID;
	}
	

	public int getIsTaxable1() {
		return IsTaxable1;
	}

	public void setIsTaxable1(int isTaxable1) {
		IsTaxable1 = isTaxable1;
	}

	public int getIsTaxable2() {
		return IsTaxable2;
	}

	public void setIsTaxable2(int isTaxable2) {
		IsTaxable2 = isTaxable2;
	}

	public int getIsTaxable3() {
		return IsTaxable3;
	}

	public void setIsTaxable3(int isTaxable3) {
		IsTaxable3 = isTaxable3;
	}

	public void setExtra1(String extra1) {
		Extra1 = extra1;
	}

	public String getExtra1() {
		return Extra1;
	}

	public void setExtra2(String extra2) {
		Extra2 = extra2;
	}

	public String getExtra2() {
		return Extra2;
	}

	public void setExtra3(String extra3) {
		Extra3 = extra3;
	}

	public String getExtra3() {
		return Extra3;
	}

	public void setExtra4(String extra4) {
		Extra4 = extra4;
	}

	public String getExtra4() {
		return Extra4;
	}

	public void setExtra5(String extra5) {
		Extra5 = extra5;
	}

	public String getExtra5() {
		return Extra5;
	}

	public void setExtra6(String extra6) {
		Extra6 = extra6;
	}

	public String getExtra6() {
		return Extra6;
	}

	public void setExtra7(String extra7) {
		Extra7 = extra7;
	}

	public String getExtra7() {
		return Extra7;
	}

	public void setExtra8(String extra8) {
		Extra8 = extra8;
	}

	public String getExtra8() {
		return Extra8;
	}

	
	public void setExtra9(String extra9) {
		Extra9 = extra9;
	}

	public String getExtra9() {
		return Extra9;
	}

	public void setExtra10(String extra10) {
		Extra10 = extra10;
	}

	public String getExtra10() {
		return Extra10;
	}

	public void setExtra11(String extra11) {
		Extra11 = extra11;
	}

	public String getExtra11() {
		return Extra11;
	}

	public void setExtra12(String extra12) {
		Extra12 = extra12;
	}

	public String getExtra12() {
		return Extra12;
	}

	public void setExtra13(String extra13) {
		Extra13 = extra13;
	}

	public String getExtra13() {
		return Extra13;
	}

	public void setExtra14(String extra14) {
		Extra14 = extra14;
	}

	public String getExtra14() {
		return Extra14;
	}

	public void setExtra15(String extra15) {
		Extra15 = extra15;
	}

	public String getExtra15() {
		return Extra15;
	}

	public void setExtra16(String extra16) {
		Extra16 = extra16;
	}

	public String getExtra16() {
		return Extra16;
	}

	public void setExtra17(String extra17) {
		Extra17 = extra17;
	}

	public String getExtra17() {
		return Extra17;
	}

	public void setExtra18(String extra18) {
		Extra18 = extra18;
	}

	public String getExtra18() {
		return Extra18;
	}

	public void setExtra19(String extra19) {
		Extra19 = extra19;
	}

	public String getExtra19() {
		return Extra19;
	}

	public void setExtra20(String extra20) {
		Extra20 = extra20;
	}

	public String getExtra20() {
		return Extra20;
	}

	public void setExtra21(String extra21) {
		Extra21 = extra21;
	}

	public String getExtra21() {
		return Extra21;
	}

	public void setExtra22(String extra22) {
		Extra22 = extra22;
	}

	public String getExtra22() {
		return Extra22;
	}

	public void setExtra23(String extra23) {
		Extra23 = extra23;
	}

	public String getExtra23() {
		return Extra23;
	}

	public void setExtra24(String extra24) {
		Extra24 = extra24;
	}

	public String getExtra24() {
		return Extra24;
	}

	public void setExtra25(String extra25) {
		Extra25 = extra25;
	}

	public String getExtra25() {
		return Extra25;
	}

	public long getChargeTypeId() {
		return ChargeTypeId;
	}

	public void setChargeTypeId(long chargeTypeId) {
		ChargeTypeId = chargeTypeId;
	}

	public long getUnitId() {
		return UnitId;
	}

	public void setUnitId(long unitId) {
		UnitId = unitId;
	}
	
	/**
	 * Builds a new JobLine for this kit item on the given job and kit instance. Quantity is
	 * qtyPerKit times the kit instance quantity, or 1 when useQty is 0. The price is chosen in
	 * stages, and each later stage can replace the earlier one. First comes the zone rate for the
	 * kit link, or with link 0, or else kitPrice; then the price group's kit-link price; then the
	 * price level. The line total is the final price times the quantity.
	 */
	public JobLine produceNewJoblineFromKitItem(Job job, KitInstance ki,GlobalController g)
	{
		JobLine j=new JobLine(true);
		j.setJobID(ki.getJobID());
		j.setKitInstId(ki.getKitInstID());
		j.setKitLinkId(getKitLinkID());
		j.setDescription(getItemName());
		j.setExplanation(getItemDescription());
		j.setPartId(getID());
		// Both the part ID and the line ID are set to this service's ID.
		j.setLineID(getID());
		j.setLineType(0);
		j.setScheduleId(job.getScheduleID());
		j.setUseQty(getUseQty());
		j.setSerialNumber(_serialNumber);
		
		// For example, qtyPerKit 2.5 and a kit quantity of 4 give 10.0. getQtyPerKit is unboxed
		// here, so a null value would throw.
		j.setQuantity(new Double(getQtyPerKit()*ki.getQty()));
		
		if(getUseQty()==0)
		{
			j.setQuantity(new Double(1));
		}
		
		// The zone rate is first looked up for this item's kit link. If that returns null, the
		// lookup is repeated with link 0, and only when both are null does the line fall back to
		// kitPrice.
		Double kitPrice=g.getDBHelper().getInventoryZonePriceRate(getID(), 1, ki.getJobID(), getKitLinkID());
    	if(kitPrice==null)
    	{
    		kitPrice=g.getDBHelper().getInventoryZonePriceRate(getID(), 1, ki.getJobID(), 0);    		
    	}
    	if(kitPrice!=null)
    		j.setPrice(kitPrice);    		
    	else
    		j.setPrice(getKitPrice());
		
		// Price groups apply only when enabled and when the job's group has a price for this kit
		// link. Any exception is printed, and the line keeps the price chosen above.
		try{
			JobPartPricingGroupService priceGrService=CoreApplication.get().requestService(JobPartPricingGroupService.class);
			if(priceGrService.isPriceGroupsEnabled()){
				if(priceGrService.hasKitLinkPriceForGroup(j.getKitLinkId(), job.getPriceGroupId())){
					j.setPrice(priceGrService.getKitLinkPriceForZone(j.getKitLinkId(), job.getPriceGroupId()));
				}
			}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		
		// Tax model type 1 makes the line carry this item's inclusion flag, tax code and rate. Its
		// taxes are then recalculated against the job before the price level is applied.
		boolean showonsite_service_taxGroups=CoreApplication.get().requestService(DeviceSettingService.class).getTaxModelType()==1;
		
		if(showonsite_service_taxGroups)
		{
			j.setTaxIncludedInPrice(isTaxIncludedInPrice());
			j.setTaxCodeId(_taxCodeId);
			j.setTaxRate(getTaxRate());
			JobLine.recalculateLineGlobalTaxes(j,job);				
		}
    	
    	try{
    		//Applyin price level...
   		 	Double price=null;
   		 	// applyPriceLevel receives the current line price and the job's price level. A null
   		 	// result leaves the price unchanged, and errors are logged through SysLog instead of
   		 	// thrown.
   		 	price=g.getDBHelper().applyPriceLevel(false,	j.getPrice(),
   		 			null,job.getPriceLevelID());
   		 	if(price!=null)
   		 		j.setPrice(price);
   		 	
       	}catch (Exception e) {
   			SysLog.print("Service.produceNewJoblineFromKitItem cought error! "+e.getMessage());
   		}
		
    	if(job.isServNoCharge())
    		setPrice(0.0);		

		// The total uses the price left after all the stages above. For example, price 12.5 times
		// quantity 10.0 gives 125.0.
		j.setLineTotal(new Double(j.getPrice()*j.getQuantity()));
		j.setIsTaxable1(getIsTaxable1());
		j.setIsTaxable2(getIsTaxable2());
		j.setIsTaxable3(getIsTaxable3());
		
		// Tax rates come from the job, while the taxable flags above come from this item.
		j.setTaxRate1(job.getTaxRate1());
		j.setTaxRate2(job.getTaxRate2());
		j.setTaxRate3(job.getTaxRate3());
		
		j.setUnitId(getUnitId());
		j.setChargeTypeId(getChargeTypeId());
		j.setExtra1(getExtra1());
		j.setExtra2(getExtra2());
		j.setExtra3(getExtra3());
		j.setExtra4(getExtra4());
		j.setExtra5(getExtra5());
		j.setExtra6(getExtra6());
		j.setExtra7(getExtra7());
		j.setExtra8(getExtra8());
		j.setExtra9(getExtra9());
		j.setExtra10(getExtra10());
		j.setExtra11(getExtra11());
		j.setExtra12(getExtra12());
		j.setExtra13(getExtra13());
		j.setExtra14(getExtra14());
		j.setExtra15(getExtra15());
		j.setExtra16(getExtra16());
		j.setExtra17(getExtra17());
		j.setExtra18(getExtra18());
		j.setExtra19(getExtra19());
		j.setExtra20(getExtra20());
		j.setExtra21(getExtra21());
		j.setExtra22(getExtra22());
		j.setExtra23(getExtra23());
		j.setExtra24(getExtra24());
		j.setExtra25(getExtra25());
		// The custom fields collected by inflateJSON are passed to CustomField.copy with 8, -1L
		// and the job's ID, and the result becomes the line's list.
		j.CustomFields=CustomField.copy(this.CustomFields, 
				                        8, -1L, job.getJobID());
		
		return j;
	}

	/**
	 * Public working values for quantity, tax rates and service-contract coverage. None is stored
	 * in the table or read by the inflate methods.
	 */
	public Double _qty=new Double(1);
	public Double _taxRate1=new Double(0);;
	public Double _taxRate2=new Double(0);;
	public Double _taxRate3=new Double(0);;
	
	public Double _ServConCovChrg=new Double(0);;
	public Double _ServConCovQty=new Double(0);;
	public long _ServConLineId=0;
	public long _CoverageMode=0;	
	

	public long getKitID() {
		return kitID;
	}

	public void setKitID(long kitID) {
		this.kitID = kitID;
	}

	/**
	 * Raw Vector of CustomField objects, filled by inflateJSON and handed to CustomField.copy when
	 * building job lines.
	 */
	@SuppressWarnings("unchecked")
	public Vector CustomFields=new Vector();
	
	/**
	 * Backing fields for the last four columns. The bind methods use these fields directly rather
	 * than getters.
	 */
	private boolean _isTaxIncludedInPrice;
	private long _taxCodeId;
	private double _taxRate;
	private String _serialNumber;

	
	public boolean isTaxIncludedInPrice() {
		return _isTaxIncludedInPrice;
	}
	public void setTaxRate(double v){
		_taxRate=v;
	}
	public double getTaxRate(){
		return _taxRate;
	}
	public void setTaxCodeId(long v){
		_taxCodeId=v;
	}
	public long getTaxCodeId(){
		return _taxCodeId;
	}
	public String getSerialNumber(){
		return _serialNumber;
	}
	
	/**
	 * The literal ... means no filter: every row is returned, sorted by itemName. Any other text
	 * is matched as a substring of the serial number or the item name, with each single quote
	 * doubled, so it's becomes it''s inside the literal. An empty string gives LIKE '%%', which
	 * matches every non-null value, and a null searchText throws on equals.
	 */
	public static String getSearchSQL(String searchText){
		
		String query="SELECT * FROM "+DB_TABLE_NAME;
		
		if(!searchText.equals("...")) {
			// escape quotes so the text stays inside the LIKE literal
			String escaped=searchText.replace("'", "''");
			query+=" WHERE "+Service.col_serialNumber.name+" LIKE '%"+escaped+"%' OR "+Service.col_itemName.name+" LIKE '%"+escaped+"%'";
		}
		
		// Ordering is added in both cases, so filtered and unfiltered results are both sorted by
		// item name.
		query+=" ORDER BY "+Service.col_itemName.name;
		return query;
		
	}
}
