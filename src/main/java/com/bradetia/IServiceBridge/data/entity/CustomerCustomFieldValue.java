/*
 * Stores values attached to a customer custom field in a three-column local table holding the
 * parent field's id, a description and the customer id. Objects come from a cursor or from JSON.
 * In the JSON case the caller passes in the field id and customer id, as
 * CustomerCustomField.inflateJSON does for each entry of its nested array. Static builders give
 * the schema, insert, count, select and delete SQL.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.DebugVars;
import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.SysLog;
import com.bradetia.sb.helpers.JSONHelper;

import java.util.Vector;

import org.json.JSONObject;

public class CustomerCustomFieldValue extends IEntity
{
	
	public static String DB_TABLE_NAME = "CustomerCustomFieldValue";
	
	/**
	 * Indexes 0 to 2 are the column positions used by the schema and the cursor read; the insert
	 * placeholders are these indexes plus one.
	 */
	public static Endesc col_fieldID 		= new Endesc( 0, "fieldID", "TEXT");
	public static Endesc col_description 	= new Endesc( 1, "description", "TEXT");
	public static Endesc col_CustomerId 	= new Endesc( 2, "CustomerId","INTEGER");
	
	
	// ==== static methods ====		
	public static String DB_TABLE_SCHEMA() {
		String 
		sch = "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' ( " +
			"'"+col_fieldID.name +"' "+col_fieldID.attr +
			",'"+col_description.name +"' "+col_description.attr +
			",'"+col_CustomerId.name +"' "+col_CustomerId.attr +
			" )";
		return sch;
	}
	
	// ==== object container ====	
	private String fieldID;
	private String description;
	private long CustomerId = 0;
	
	public Vector CustomFieldValues = new Vector();
	
	// ==== Class Methods ====
	public CustomerCustomFieldValue(ICursor c){
		inflateFromCursor(c);
	}

	/**
	 * fieldID and CustomerId are set first because inflateJSON reads only Description and logs the
	 * other two.
	 */
	public CustomerCustomFieldValue(String _fieldID, long _jobid, JSONObject jso){
		setFieldID( _fieldID);
		setCustomerId( _jobid );
		inflateJSON(jso);
	}
	
	public CustomerCustomFieldValue(boolean useless){; }
	
	@Override
	public String GetPrepareInsertSQL() {
		return getPrepareInsertSQL();
	}
	
	public static String getPrepareInsertSQL() {
		String sql;
		sql = "INSERT INTO " + DB_TABLE_NAME + 
				"(" 
				+ col_fieldID.name + "," 
				+ col_description.name + "," 
				+ col_CustomerId.name + "" 
				+ ") VALUES (?,?,?)";
		return sql;
	}
	
	/**
	 * Binds the three placeholders of getPrepareInsertSQL in column order; an exception is printed
	 * and not rethrown.
	 */
	@Override
	public void bindInsertStatement(IStatement s) {
		try {
			s.bind(1, this.getFieldID());
			s.bind(2, this.getDescription());
			s.bindLong(3, this.getCustomerId());
		} catch (Exception e3) {
			e3.printStackTrace();
		}	
	}	
	
	/**
	 * Reads the columns by index, matching a SELECT * over the table from DB_TABLE_SCHEMA. An
	 * exception is printed and leaves the later fields unchanged.
	 */
	@Override
	public void inflateFromCursor(ICursor c) {
		try{
			setFieldID( c.getString(col_fieldID.idx) );
			setDescription( c.getString(col_description.idx) );
			setCustomerId( c.getLong(col_CustomerId.idx) );
		} catch (Exception e3) {
			e3.printStackTrace();
		}	
	}
	
	@Override
	public void inflateJSON(JSONObject jobj){
		setDescription( JSONHelper.getOptionalStringValue(jobj, "Description") ); // description, 
		
		if( DebugVars.isStaging() )
		SysLog.print("====>> "+"       "
		+" id="+this.getFieldID()+" jobid="+this.getCustomerId() +" Description="+this.getDescription()
		);
	}
	
	public String getDeleteSQL() {
		return "";
	}
	
	public static String getCountSQL() {
		return "SELECT COUNT(*) as qq FROM " + DB_TABLE_NAME;
	}
	
	/**
	 * Selects the values of one field for one customer. With id "a'b" and customer 42, the
	 * condition becomes fieldID='a''b' AND CustomerId=42.
	 */
	public static String getSelectSQL(final String internalID, final long CustomerID) {
		// quotes are doubled so the id cannot break out of the SQL string literal
		String safeID = internalID == null ? null : internalID.replace("'", "''");
		return "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + col_fieldID.name + "='" + safeID + "' AND " + col_CustomerId.name + "=" + CustomerID;
	}
	
	/**
	 * Removes every value row of the customer in one statement, whatever field it belongs to.
	 */
	public static String getDeleteSQL(final long CustomerID) {
		return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_CustomerId.name + "=" + CustomerID;
	}
	
	// ==== getters setters ====		

	public void setFieldID(String _fieldID) {
		fieldID = _fieldID;
	}

	public String getFieldID() {
		return fieldID;
	}
	public void setDescription(String _description) {
		description = _description;
	}

	public String getDescription() {
		return description;
	}

	public long getCustomerId() {
		return CustomerId;
	}

	public void setCustomerId(long customerId) {
		CustomerId = customerId;
	}

} // /class CustomerCustomFieldValue
