/*
 * Maps a customer sub-type, made of an id and a name, between JSON, a two-column local table and
 * an insert statement. Static builders give the schema and the SQL to clear and count rows, or to
 * select them either all ordered by name or one by id.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.sb.helpers.JSONHelper;

import org.json.JSONObject;

public class CustomerSubType extends IEntity
{

public static String DB_TABLE_NAME = "CustomerSubType";

/**
 * Indexes 0 and 1 are the column positions read by inflateFromCursor; insert placeholders are
 * these indexes plus one.
 */
public static Endesc col_CustSubTypeId 	= new Endesc( 0, "CustSubTypeId", "INTEGER");
public static Endesc col_CustSubTypeName = new Endesc( 1, "CustSubTypeName", "TEXT");


// ### Data Object
private long CustSubTypeId;
private String CustSubTypeName;

// ==== static methods ====		
public static String DB_TABLE_SCHEMA() {
	String sch = "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' ( " +
			"'"+col_CustSubTypeId.name +"' "+col_CustSubTypeId.attr +
			",'"+col_CustSubTypeName.name +"' "+col_CustSubTypeName.attr +
			" )";
	return sch;
}

/*
 * needed in order to create an EMPTY object
 */
 public CustomerSubType(boolean emptyObjectBehold){;}

// ==== Class Methods ====
public CustomerSubType(ICursor c){
	inflateFromCursor(c);
}

public CustomerSubType(JSONObject jso){
	inflateJSON(jso);
}

@Override
public String GetPrepareInsertSQL() {
	return getPrepareInsertSQL();
}
public static String getPrepareInsertSQL() {
	String sql;
	sql = "INSERT INTO " + DB_TABLE_NAME + 
			"(" 
			+ col_CustSubTypeId.name + "," 
			+ col_CustSubTypeName.name + "" 
			+ ") VALUES (?,?)";
	return sql;
}

/**
 * Binds the id as a long at 1 and the name at 2; an exception is printed and not rethrown.
 */
@Override
public void bindInsertStatement(IStatement s) {
	
	try {
		s.bindLong(1, this.getCustSubTypeId());
		s.bind(2, this.getCustSubTypeName());	
	} catch (Exception e3) {
		e3.printStackTrace();
	}	
}

@Override
public void inflateFromCursor(ICursor c){
	try{
		setCustSubTypeId( c.getLong(col_CustSubTypeId.idx) ); 
		setCustSubTypeName( c.getString(col_CustSubTypeName.idx) ); 
	}catch(Exception e3){
		e3.printStackTrace();
	}	
}

/**
 * A missing or non-numeric CustSubTypeId gives 0 through the explicit optLong default.
 */
@Override
public void inflateJSON(JSONObject jobj){
	setCustSubTypeId( jobj.optLong("CustSubTypeId", 0) ); // CustSubTypeId, 
	setCustSubTypeName( JSONHelper.getOptionalStringValue(jobj, "CustSubTypeName") ); // CustSubTypeName, 
}

public String getDeleteSQL() {
	return "";
}

/**
 * DELETE FROM x
 */
public static String getClearSQL() {
	String sql;
	sql = "DELETE FROM "+DB_TABLE_NAME;
	return sql;
}

/**
 * The count comes back under the alias qq, so a caller reads it by that name.
 */
public static String getCountSQL() {
	String sql;
	sql = "SELECT COUNT(*) as qq FROM "+DB_TABLE_NAME;
	return sql;
}

/**
 * Rows are ordered by name ascending.
 */
public static String getSelectSQL() {
	String sql;
	sql = "SELECT * FROM "+DB_TABLE_NAME 
		+ " ORDER BY "+col_CustSubTypeName.name+" ASC";
	return sql;
}

/**
 * The id is written into the SQL as a number; for 3 it gives SELECT * FROM CustomerSubType WHERE
 * CustSubTypeId=3.
 */
public static String getSelectSQLById(long idToFind) {
	String sql;
	sql = "SELECT * FROM "+DB_TABLE_NAME 
		+ " WHERE " + col_CustSubTypeId.name + "="+idToFind;
	return sql;
}

// ==== getters setters ====		

public long getCustSubTypeId() {
	return CustSubTypeId;
}

public void setCustSubTypeId(long custSubTypeId) {
	CustSubTypeId = custSubTypeId;
}

public String getCustSubTypeName() {
	return CustSubTypeName;
}

public void setCustSubTypeName(String custSubTypeName) {
	CustSubTypeName = custSubTypeName;
}

} // /class CustomerSubType
