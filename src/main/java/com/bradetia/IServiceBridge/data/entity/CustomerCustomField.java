/*
 * Maps a customer's custom field between a JSON object, a local SQL table and prepared statements.
 * Each column descriptor gives a column a cursor index, a name and a type. These drive the CREATE
 * TABLE text, the insert and the cursor read, so all three must list columns in the same order. An
 * object is built from a cursor or from JSON, and inflating from JSON also builds child
 * CustomerCustomFieldValue objects from a nested array. Static builders then produce SQL to
 * select, delete, re-key or update rows by customer, and binder lists supply the values for the
 * prepared forms.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.DebugVars;
import com.bradetia.IServiceBridge.data.Binder;
import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.SysLog;
import com.bradetia.sb.helpers.JSONHelper;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerCustomField extends IEntity
{
	
	public static String DB_TABLE_NAME = "CustomerCustomField";
	
	/**
	 * The first Endesc argument is the column's position both in the table built by
	 * DB_TABLE_SCHEMA and in a SELECT * cursor. Insert placeholder positions are this index plus
	 * one, so ID at index 0 binds at 1 and TempId at index 16 binds at 17.
	 */
	public static Endesc col_ID 					= new Endesc( 0, "ID", "TEXT");
	
	public static Endesc col_dataTypeID 			= new Endesc( 1, "dataTypeID", "INTEGER");
	public static Endesc col_displayOrder 			= new Endesc( 2, "displayOrder", "INTEGER");
	public static Endesc col_fieldIndex 			= new Endesc( 3, "fieldIndex", "INTEGER");
	public static Endesc col_fieldName 				= new Endesc( 4, "fieldName", "TEXT");
	public static Endesc col_Required 				= new Endesc( 5, "Required", "INTEGER");
	public static Endesc col_RequiredProspect 		= new Endesc( 6, "RequiredProspect", "INTEGER");
	public static Endesc col_ParentType 			= new Endesc( 7, "ParentType", "INTEGER");
	public static Endesc col_Category 				= new Endesc( 8, "Category", "TEXT");
	public static Endesc col_SystemType 			= new Endesc( 9, "SystemType", "INTEGER");
	public static Endesc col_Value 					= new Endesc( 10, "Value", "TEXT");
	public static Endesc col_CustomerId 			= new Endesc( 11, "CustomerId","INTEGER");
	public static Endesc col_QuestionId 			= new Endesc( 12, "QuestionId", "TEXT");
	public static Endesc col_QuestionType 			= new Endesc( 13, "QuestionType", "INTEGER");
	public static Endesc col_AttachedToId 			= new Endesc( 14, "AttachedToId", "TEXT");
	public static Endesc col_AttachedTo 			= new Endesc( 15, "AttachedTo", "INTEGER");
	public static Endesc col_TempId 				= new Endesc( 16, "TempId", "INTEGER");	
	
		
	// ==== static methods ====		
	public static String DB_TABLE_SCHEMA() {
		// Joins each column's quoted name and type in index order, giving text that starts CREATE
		// TABLE IF NOT EXISTS 'CustomerCustomField' ( 'ID' TEXT,'dataTypeID' INTEGER. Because of
		// IF NOT EXISTS, running it again leaves an existing table and its columns as they are.
		String 
		sch = "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' ( " +
			"'"+col_ID.name +"' "+col_ID.attr +
			",'"+col_dataTypeID.name +"' "+col_dataTypeID.attr +
			",'"+col_displayOrder.name +"' "+col_displayOrder.attr +
			",'"+col_fieldIndex.name +"' "+col_fieldIndex.attr +
			",'"+col_fieldName.name +"' "+col_fieldName.attr +
			",'"+col_Required.name +"' "+col_Required.attr +
			",'"+col_RequiredProspect.name +"' "+col_RequiredProspect.attr +
			",'"+col_ParentType.name +"' "+col_ParentType.attr +
			",'"+col_Category.name +"' "+col_Category.attr +
			",'"+col_SystemType.name +"' "+col_SystemType.attr +
			",'"+col_Value.name +"' "+col_Value.attr +
			",'"+col_CustomerId.name +"' "+col_CustomerId.attr +
			",'"+col_QuestionId.name +"' "+col_QuestionId.attr +
			",'"+col_QuestionType.name +"' "+col_QuestionType.attr +
			",'"+col_AttachedToId.name +"' "+col_AttachedToId.attr +
			",'"+col_AttachedTo.name +"' "+col_AttachedTo.attr +
			",'"+col_TempId.name +"' "+col_TempId.attr +
			" )";
		return sch;
	}

	// ==== object container ====		
	private String ID;
	private int dataTypeID;
	private int displayOrder;
	private int fieldIndex;
	private String fieldName;
	private boolean Required = false;
	private boolean RequiredProspect = false;
	private int ParentType;
	private String Category;
	private int SystemType;
	private String Value;
	private long CustomerId = 0;
	private String QuestionId;
	private int QuestionType = 0;
	private String AttachedToId;
	private long AttachedTo = 0;
	/**
	 * TempId is the key that getPrepareIdsUpdateSQL matches on, and inflateJSON sets it to 0.
	 */
	private long TempId = 0;

	/**
	 * Only inflateJSON fills this, with one CustomerCustomFieldValue per object in the JSON
	 * "CustomFieldValues" array. Reading from a cursor leaves it empty, and the insert methods
	 * here do not write its entries.
	 */
	public Vector CustomFieldValues = new Vector();
	
	// ==== Class Methods ====
	public CustomerCustomField(ICursor c){
		inflateFromCursor(c);
	}
	
	public CustomerCustomField(JSONObject jso){
		inflateJSON(jso);
	}
	
	/**
	 * CustomerId is set before inflateJSON because inflateJSON never reads it from JSON but passes
	 * it to each child value and to the staging log. With the one-argument JSON constructor it
	 * stays 0.
	 */
	public CustomerCustomField(JSONObject jso, long customerId){
		setCustomerId(customerId);
		setParentType(-1);
		inflateJSON(jso);
	}
	
	/**
	 * Creates an object with every field at its default and nothing inflated; the boolean argument
	 * is not read.
	 */
	public CustomerCustomField(boolean useless){; }
	
	@Override
	public String GetPrepareInsertSQL() {
		return getPrepareInsertSQL();
	}
	
	/**
	 * The 17 column names and the 17 placeholders are in index order, so placeholder n holds the
	 * column whose Endesc index is n-1.
	 */
	public static String getPrepareInsertSQL() {
		String sql;
		sql = "INSERT INTO " + DB_TABLE_NAME + 
				"(" 
				+ col_ID.name + "," 
				+ col_dataTypeID.name + "," 
				+ col_displayOrder.name + "," 
				+ col_fieldIndex.name + "," 
				+ col_fieldName.name + "," 
				+ col_Required.name + "," 
				+ col_RequiredProspect.name + "," 
				+ col_ParentType.name + "," 
				+ col_Category.name + "," 
				+ col_SystemType.name + "," 
				+ col_Value.name + "," 
				+ col_CustomerId.name + "," 
				+ col_QuestionId.name + "," 
				+ col_QuestionType.name + "," 
				+ col_AttachedToId.name + "," 
				+ col_AttachedTo.name + "," 
				+ col_TempId.name + ""
				+ ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		return sql;
	}
	
	/**
	 * Binds each placeholder of getPrepareInsertSQL in order, writing the two booleans as 1L or 0L
	 * and the three long fields through bindLong. Any exception is printed and not rethrown, so
	 * the caller is not told that binding stopped partway.
	 */
	@Override
	public void bindInsertStatement(IStatement s) {
		try{
			s.bind(1, this.getID());
			s.bind(2, this.getDataTypeID());
			s.bind(3, this.getDisplayOrder());
			s.bind(4, this.getFieldIndex());
			s.bind(5, this.getFieldName());
			s.bind(6, this.isRequired() ? 1L : 0L);
			s.bind(7, this.isRequiredProspect() ? 1L : 0L);
			s.bind(8, this.getParentType());
			s.bind(9, this.getCategory());
			s.bind(10, this.getSystemType());
			
			s.bind(11, this.getValue());
			s.bindLong(12, this.getCustomerId());
			s.bind(13, this.getQuestionId());
			s.bind(14, this.getQuestionType());
			s.bind(15, this.getAttachedToId());
			
			s.bindLong(16, this.getAttachedTo());
			s.bindLong(17, this.getTempId());
		}catch(Exception e3){
			e3.printStackTrace();
		}	
	}
	
	/**
	 * Gives the same 17 values in the same positions as bindInsertStatement, but as Binder objects
	 * for a caller that binds them itself. The third argument is 1 beside string values and 0
	 * beside int values, and booleans become int 1 or 0.
	 */
	public Vector getPrepareInsertStatementBinders() {		
		Vector v = new Vector();
		v.addElement( new Binder(1, this.getID(), 1) );
		v.addElement( new Binder(2, this.getDataTypeID(), 0) );
		v.addElement( new Binder(3, this.getDisplayOrder(), 0) );
		v.addElement( new Binder(4, this.getFieldIndex(), 0) );
		v.addElement( new Binder(5, this.getFieldName(), 1) );
		v.addElement( new Binder(6, this.isRequired() ? 1 : 0, 0) );
		v.addElement( new Binder(7, this.isRequiredProspect() ? 1 : 0, 0) );
		v.addElement( new Binder(8, this.getParentType(), 0) );
		v.addElement( new Binder(9, this.getCategory(), 1) );
		v.addElement( new Binder(10, this.getSystemType(), 0) );
		v.addElement( new Binder(11, this.getValue(), 1) );
		v.addElement( Binder.fromLong(12, this.getCustomerId()) );
		v.addElement( new Binder(13, this.getQuestionId(), 1) );
		v.addElement( new Binder(14, this.getQuestionType(), 0) );
		v.addElement( new Binder(15, this.getAttachedToId(), 1) );
		v.addElement( Binder.fromLong(16, this.getAttachedTo()) );
		v.addElement( Binder.fromLong(17, this.getTempId()) );
		
		return v;
	}
	
	/**
	 * Reads each column by its Endesc index, which matches a SELECT * over the table from
	 * DB_TABLE_SCHEMA. A stored Required value of 1 reads as true and any other number as false.
	 * An exception is printed and swallowed, leaving the fields read so far set and the rest
	 * unchanged.
	 */
	@Override
	public void inflateFromCursor(ICursor c) {
		try{
			setID( c.getString(col_ID.idx) );
			setDataTypeID( c.getInteger(col_dataTypeID.idx) );
			setDisplayOrder( c.getInteger(col_displayOrder.idx) );
			setFieldIndex( c.getInteger(col_fieldIndex.idx) );
			setFieldName( c.getString(col_fieldName.idx) );
			setRequired( c.getInteger(col_Required.idx) == 1 );
			setRequiredProspect ( c.getInteger(col_RequiredProspect.idx) == 1 );
			setParentType( c.getInteger(col_ParentType.idx) );
			setCategory( c.getString(col_Category.idx) );
			setSystemType( c.getInteger(col_SystemType.idx) );
			
			setValue( c.getString(col_Value.idx) );
			setCustomerId( c.getLong(col_CustomerId.idx) );
			setQuestionId( c.getString(col_QuestionId.idx) );
			setQuestionType( c.getInteger(col_QuestionType.idx) );
			setAttachedToId( c.getString(col_AttachedToId.idx) );
			setAttachedTo ( c.getLong(col_AttachedTo.idx) );
			setTempId ( c.getLong(col_TempId.idx) );
		}catch(Exception e3){
			e3.printStackTrace();
		}	
	}
	
	/**
	 * When a key is absent, optInt and optLong give 0 and optBoolean gives false, so missing JSON
	 * keys leave those fields at 0 or false.
	 */
	@Override
	public void inflateJSON(JSONObject jobj){
		
		setID( JSONHelper.getOptionalStringValue(jobj, "InternalFieldId") ); // ID, 
		String[] s_DataTypeID = new String[]{"DataTypeID", "DataTypeId"};
		setDataTypeID( JSONHelper.getOptionalIntegerValue(jobj, s_DataTypeID, 0) ); // dataTypeID, 
		setDisplayOrder( jobj.optInt("DisplayOrder") ); // displayOrder, 
		setFieldIndex( jobj.optInt("FieldIndex") ); // fieldIndex, 
		setFieldName( JSONHelper.getOptionalStringValue(jobj, "FieldName") ); // fieldName, 
		setRequired( jobj.optBoolean("IsRequired") ); // Required, 
		setRequiredProspect( jobj.optBoolean("IsRequiredProspect") ); // RequiredProspect, 
		
		String[] s_ParentTypeID = new String[]{"ParentTypeID", "ParentTypeId"};
		setParentType( JSONHelper.getOptionalIntegerValue(jobj, s_ParentTypeID, 0) ); // ParentType, 
		setCategory( JSONHelper.getOptionalStringValue(jobj, "Category") ); // Category, 
		setSystemType( jobj.optInt("CustomFieldSystemType") ); // SystemType, 
		
		setValue( JSONHelper.getOptionalStringValue(jobj, "Value") ); // Value, 
		
		setQuestionId( JSONHelper.getOptionalStringValue(jobj, "QuestionId") ); // QuestionId, 
		setQuestionType( jobj.optInt("QuestionType") ); // QuestionType, 
		setAttachedToId( JSONHelper.getOptionalStringValue(jobj, "AttachedToId") ); // AttachedToId, 
		setAttachedTo ( jobj.optLong("AttachedTo") ); // AttachedTo, 
		
		// A row built from JSON carries no temporary id, so TempId is reset to 0 here.
		setTempId( 0 );
		
		if( DebugVars.isStaging() )
		SysLog.print("====>> "
		+"id="+this.getID()+" CustomerId="+this.getCustomerId()+" Name="+this.getFieldName()
		);
		
		// Each element that is a JSON object becomes a child value tied to this field's ID and
		// CustomerId. Other elements are skipped because optJSONObject returns null for them.
		// Entries are appended, so inflating the same object twice leaves duplicates.
		JSONArray itemsArray = jobj.optJSONArray("CustomFieldValues");
		if( itemsArray != null ){
			CustomerCustomFieldValue tmpThingy;
			JSONObject itemObject;
			for(int t=0; t < itemsArray.length(); t++){
				itemObject = itemsArray.optJSONObject(t);
				if( itemObject != null ){
					tmpThingy = new CustomerCustomFieldValue( this.getID(), this.getCustomerId(), itemObject );
					CustomFieldValues.addElement(tmpThingy);
				}
				
			} // /for t
		}
	}
	
	public String getDeleteSQL() {
		return "";
	}
	
	public static String getCountSQL() {
		return "SELECT COUNT(*) as qq FROM " + DB_TABLE_NAME;
	}
	
	public static String getSelectSQL() {
		return "SELECT * FROM " + DB_TABLE_NAME + " ORDER BY "+col_displayOrder.name+" ASC";
	}
	
	/**
	 * The customer id is written into the SQL as a number; for 42 the text ends with WHERE
	 * CustomerId=42 ORDER BY displayOrder ASC.
	 */
	public static String getSelectByCustomerIdSQL(long CustomerID) {
		return "SELECT * FROM " + DB_TABLE_NAME 
			+ " WHERE " + col_CustomerId.name + "=" + CustomerID 
			+ " ORDER BY " + col_displayOrder.name + " ASC";
	}
	
	public static String getDeleteByCustomerIdSQL(long CustomerID) {
		return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_CustomerId.name + "=" + CustomerID;
	}
	
	/**
	 * Moves every row of one customer to another id in one statement. For new 42 and old 7 it
	 * gives UPDATE CustomerCustomField SET CustomerId = 42 WHERE CustomerId = 7.
	 */
	public static String getCustomerIdUpdateSQL(long newCustomerID, long oldCustomerID) {
		// UPDATE table SET field='C', field2='Z' WHERE field3='Y'
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_CustomerId.name +" = " + newCustomerID + " WHERE " + col_CustomerId.name +" = " + oldCustomerID;
	}
	
	/**
	 * Sets Value, TempId and ID on the rows that match a customer, field name, category and
	 * question type; getPrepareUpdateValueBinders fills the seven placeholders in that order. A
	 * null field name or category matches no row, since an SQL comparison with NULL is never true.
	 */
	public static String getPrepareUpdateValueSQL() {
		String sql;
		sql = "UPDATE " + DB_TABLE_NAME + 
		 "  SET " + col_Value.name + "=?, " 
		 + col_TempId.name + "=?, " 
		 + col_ID.name + "=?"
		+" WHERE " + col_CustomerId.name + "=?  AND " + col_fieldName.name + "=? " 
		+" AND " + col_Category.name + "=? "
		+" AND " + col_QuestionType.name + "=?";
		return sql;
	}
	
	
	/**
	 * Positions follow the placeholders of getPrepareUpdateValueSQL: the three SET values first,
	 * then the four WHERE keys.
	 */
	public Vector getPrepareUpdateValueBinders(){
		Vector v = new Vector();
		v.addElement( new Binder(1, this.getValue(), 1) );
		v.addElement( Binder.fromLong(2, this.getTempId()) );
		v.addElement( new Binder(3, this.getID(), 1) );
		v.addElement( Binder.fromLong(4, this.getCustomerId()) );
		v.addElement( new Binder(5, this.getFieldName(), 1) );
		v.addElement( new Binder(6, this.getCategory(), 1) );
		v.addElement( new Binder(7, this.getQuestionType(), 0) );
		return v;
	}
	
	public static String getPrepareIdsUpdateSQL() {
		String sql;
		sql = "UPDATE " + DB_TABLE_NAME + 
		 "  SET " + col_ID.name + "=?, " 
		 + col_TempId.name + "=?"
		+" WHERE " + col_CustomerId.name + "=? AND " + col_TempId.name + "=?";
		return sql;
	}
	
	/**
	 * Binder 2 is fixed at 0, so matching rows get TempId cleared. Binders 3 and 4 fill the WHERE
	 * clause with the customer id and the old TempId.
	 */
	public static Vector getPrepareIdsUpdateBinders(long TempId, String newInternalFieldId, long CustomerId){
		Vector v = new Vector();
		v.addElement( new Binder(1, newInternalFieldId, 1) );
		v.addElement( Binder.fromLong(2, 0) );
		v.addElement( Binder.fromLong(3, CustomerId) );
		v.addElement( Binder.fromLong(4, TempId) );
		return v;
	}
	
	
	/**
	 * A field definition matches when category, question id and question type are all equal; field
	 * name and ID are not compared.
	 */
	public boolean isCustomFieldForThisCustomerCustomField ( CustomField cf ){
		boolean res = (StringUtilis.strEqual(this.getCategory(), cf.getCategory()) 
			&& StringUtilis.strEqual(this.getQuestionId(), cf.getQuestionId()) 
			&& this.getQuestionType() == cf.getQuestionType());
		return res;
	}
	

	public String getID() {
		return ID;
	}
	public void setID(String ID) {
		this.ID = ID;
	}
	public int getDataTypeID() {
		return dataTypeID;
	}
	public void setDataTypeID(int dataTypeID) {
		this.dataTypeID = dataTypeID;
	}
	public int getDisplayOrder() {
		return displayOrder;
	}
	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}
	public int getFieldIndex() {
		return fieldIndex;
	}
	public void setFieldIndex(int fieldIndex) {
		this.fieldIndex = fieldIndex;
	}
	public String getFieldName() {
		return fieldName;
	}
	/**
	 * Appends " *" when the field is required, so "Phone" becomes "Phone *".
	 */
	public String getFieldNameReq() {
		return fieldName + (isRequired() ? " *" : "");
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public boolean isRequired() {
		return Required;
	}
	public void setRequired(boolean required) {
		Required = required;
	}
	public boolean isRequiredProspect() {
		return RequiredProspect;
	}
	public void setRequiredProspect(boolean requiredProspect) {
		RequiredProspect = requiredProspect;
	}
	public int getParentType() {
		return ParentType;
	}
	public void setParentType(int parentType) {
		ParentType = parentType;
	}
	public String getCategory() {
		return Category;
	}
	public void setCategory(String category) {
		Category = category;
	}
	public int getSystemType() {
		return SystemType;
	}
	public void setSystemType(int systemType) {
		SystemType = systemType;
	}
	public String getValue() {
		return Value;
	}
	
	/**
	 * Empty or whitespace-only values are returned as they are; otherwise the five XML special
	 * characters are replaced by entities.
	 */
	public String getValueXmlSafe() {
		String v = getValue();
		if( StringUtilis.strIsEmptyOrWhiteSpace(v) )
			return v;

		// "&" must be replaced first, or the "&" inside the entities added below would be escaped
		// again. Example: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
		v = v.replace("&", "&amp;");
		v = v.replace(">", "&gt;");
		v = v.replace("<", "&lt;");
		v = v.replace("\"", "&quot;");
		v = v.replace("'", "&apos;");
		return v;
	}
	
	public void setValue(String value) {
		Value = value;
	}
	public String getQuestionId() {
		return QuestionId;
	}
	public void setQuestionId(String questionId) {
		QuestionId = questionId;
	}
	public int getQuestionType() {
		return QuestionType;
	}
	public void setQuestionType(int questionType) {
		QuestionType = questionType;
	}
	public String getAttachedToId() {
		return AttachedToId;
	}
	public void setAttachedToId(String attachedToId) {
		AttachedToId = attachedToId;
	}
	public long getAttachedTo() {
		return AttachedTo;
	}
	public void setAttachedTo(long attachedTo) {
		AttachedTo = attachedTo;
	}
	public long getTempId() {
		return TempId;
	}
	public void setTempId(long tempId) {
		TempId = tempId;
	}
	public long getCustomerId() {
		return CustomerId;
	}
	public void setCustomerId(long customerId) {
		CustomerId = customerId;
	}
	
} // /class CustomerCustomField
