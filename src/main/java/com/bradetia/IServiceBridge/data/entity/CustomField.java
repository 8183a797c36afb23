/*
 * Maps one custom field, with its own list of CustomFieldValue children, to and from a table named
 * "CustomField". The col_* descriptors tie everything together: their order defines the schema,
 * the SELECT * column indexes read by inflateFromCursor, and the 1-based placeholders filled by
 * the insert binders. An object is filled from a database cursor, from a streaming JsonReader or
 * from a JSONObject. The static builders produce SQL that selects, deletes or re-links rows by
 * parent type, parent id (stored in column "JobId") and job id (stored in "JobIdForReal"). With
 * JSON input, the parent id must be set before inflating, because it decides which JSON key
 * becomes the field ID.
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
import com.bradetia.core.entity.Entity2;
import com.bradetia.sb.helpers.JSONHelper;
import com.bradetia.sb.helpers.StringHelper;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persisted state is the 19 columns described by the col_* fields; Header1 and Header2 are kept in
 * memory only.
 */
public class CustomField extends IEntity implements Entity2{

	/**
	 * Compared in SQL against 0, -1, -2, -3 and caller-given values, and part of the composite
	 * primary key.
	 */
	private int ParentType;
	private int SystemType;
	/**
	 * Third and last sort key in every ordered select; it can be set from the reader, JSON, cursor
	 * or copy, but has no setter.
	 */
	private int _displayOrder2;
	/**
	 * Written to column "JobIdForReal" (col_JobId), separate from _parentId. Only setJobIdForReal,
	 * the cursor and copy change it; the JSON paths leave it at 0.
	 */
	private long _jobId;
	private int dataTypeID;
	private int displayOrder;
	private int fieldIndex;
	private String ID="";
	private String fieldName="";
	private boolean Required=false;
	private boolean RequiredProspect=false;
	private String Category="";
	private String Value="";
	/**
	 * Written to the column named "JobId" (col_ParentId). A value of 0 marks the rows the ForPBT
	 * selects and clears work on, and in inflateJSON it decides whether InternalFieldId or
	 * QuestionId replaces the ID.
	 */
	private long _parentId = 0;
	private String QuestionId="";
	private int QuestionType=0;
	private String AttachedToId="";
	/**
	 * getJobIdUpdateSQL keeps AttachedToId for values 4 and 5, and
	 * getSelectOtherJobsCustomerCFsSQL filters on 5.
	 */
	private long AttachedTo=0;
	/**
	 * Negative values are counted by getMinusIDCount; getPreparePBTIdsUpdateSQL finds a row by
	 * this value and resets it to 0.
	 */
	private long TempId=0;
	
	private String Header1 = "";
	private String Header2 = "";
	
	/**
	 * Raw Vector of CustomFieldValue. inflateFromReader replaces it with a new list, while
	 * inflateJSON appends to whatever it already holds.
	 */
	public Vector CustomFieldValues = new Vector();
	// Raw "InternalFieldId" from the reader; becomes the ID once a job id is set
	public String _completeBullshit = "";
	
	public static String DB_TABLE_NAME = "CustomField";
	/**
	 * idx is the zero-based cursor column read by inflateFromCursor and equals the column's
	 * position in DB_TABLE_SCHEMA, so SELECT * lines up. The insert placeholder is idx+1: ID is
	 * idx 0 and slot 1, DisplayOrder2 is idx 18 and slot 19.
	 */
	public static Endesc col_ID = new Endesc(0, "ID", "TEXT");
	public static Endesc col_dataTypeID = new Endesc(1, "dataTypeID", "INTEGER");
	public static Endesc col_displayOrder = new Endesc(2, "displayOrder", "INTEGER");
	public static Endesc col_fieldIndex = new Endesc(3, "fieldIndex", "INTEGER");
	public static Endesc col_fieldName = new Endesc(4, "fieldName", "TEXT");
	public static Endesc col_Required = new Endesc(5, "Required", "INTEGER");
	public static Endesc col_RequiredProspect = new Endesc(6, "RequiredProspect", "INTEGER");
	public static Endesc col_ParentType = new Endesc(7, "ParentType", "INTEGER");
	public static Endesc col_Category = new Endesc(8, "Category", "TEXT");
	public static Endesc col_SystemType = new Endesc(9, "SystemType", "INTEGER");
	public static Endesc col_Value = new Endesc(10, "Value", "TEXT");	
	/**
	 * The column name is "JobId", but it stores _parentId through getParentId/setParentId.
	 */
	public static Endesc col_ParentId = new Endesc(11, "JobId", "INTEGER");
	public static Endesc col_QuestionId = new Endesc(12, "QuestionId", "TEXT");
	public static Endesc col_QuestionType = new Endesc(13, "QuestionType", "INTEGER");
	public static Endesc col_AttachedToId = new Endesc(14, "AttachedToId", "TEXT");
	public static Endesc col_AttachedTo = new Endesc(15, "AttachedTo", "INTEGER");
	public static Endesc col_TempId = new Endesc(16, "TempId", "INTEGER");
	/**
	 * The column name is "JobIdForReal" and it stores _jobId.
	 */
	public static Endesc col_JobId = new Endesc(17, "JobIdForReal", "INTEGER");
	public static Endesc col_DisplayOrder2 = new Endesc(18, "DisplayOrder2", "INTEGER");
	
	
	
	/**
	 * Column order here must match the idx values above. The primary key is (ID, JobId,
	 * ParentType, JobIdForReal), so INSERT OR REPLACE overwrites a row only when all four match;
	 * the same field ID under another parent or job becomes a separate row.
	 */
	public static String DB_TABLE_SCHEMA()
	{
	    return "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' ( '"+ col_ID.name + "' " +col_ID.attr + 
	    																			",'"+ col_dataTypeID.name + "' " +col_dataTypeID.attr +
				    																",'"+ col_displayOrder.name + "' " +col_displayOrder.attr +
				    																",'"+ col_fieldIndex.name + "' " +col_fieldIndex.attr+
				    																",'"+ col_fieldName.name + "' " +col_fieldName.attr+
				    																",'"+ col_Required.name + "' " +col_Required.attr+
																			",'"+ col_RequiredProspect.name + "' " +col_RequiredProspect.attr+
																			",'"+ col_ParentType.name + "' " +col_ParentType.attr+
																			",'"+ col_Category.name + "' " +col_Category.attr+
																			",'"+ col_SystemType.name + "' " +col_SystemType.attr+
				    																",'"+ col_Value.name + "' " +col_Value.attr+    																
				    																",'"+ col_ParentId.name + "' " +col_ParentId.attr+
																			",'"+ col_QuestionId.name + "' " +col_QuestionId.attr+																					
																			",'"+ col_QuestionType.name + "' " +col_QuestionType.attr+
																			",'"+ col_AttachedToId.name + "' " +col_AttachedToId.attr+
																			",'"+ col_AttachedTo.name + "' " +col_AttachedTo.attr+
																			",'"+ col_TempId.name + "' " +col_TempId.attr+
																			",'"+ col_JobId.name + "' " +col_JobId.attr+
																			",'"+ col_DisplayOrder2.name + "' " +col_DisplayOrder2.attr+
																			", PRIMARY KEY ("+  col_ID.name + "," + col_ParentId.name + ", " + col_ParentType.name + ", " + col_JobId.name + ") )";
	}
	
	public CustomField()
	{
	}
	/**
	 * Fills every persisted field from the cursor's current row by column index.
	 */
	public CustomField(ICursor cursor)
	{
		inflateFromCursor(cursor);
	}
	public CustomField(JSONObject json)
	{
		inflateJSON(json);
	}
	/**
	 * The parent id is set first because inflateJSON chooses the ID source from getParentId. The
	 * parent type is set last, so the argument overrides any ParentTypeID read from the JSON.
	 */
	public CustomField(JSONObject json, long parentId, int parentType)
	{
		setParentId(parentId);
		inflateJSON(json);
		setParentType(parentType);
	}
	@Override
	public String GetPrepareInsertSQL(){
		return getPrepareInsertSQL();
	}
	/**
	 * Lists the 19 columns in schema order with 19 placeholders, so slot n receives the column
	 * whose idx is n-1.
	 */
	public static String getPrepareInsertSQL(){
		StringBuilder st = new StringBuilder();
		st.append("INSERT OR REPLACE INTO " + DB_TABLE_NAME +"(");
		st.append(col_ID.name); st.append(",");
		st.append(col_dataTypeID.name); st.append(",");
		st.append(col_displayOrder.name); st.append(",");
		st.append(col_fieldIndex.name); st.append(",");
		st.append(col_fieldName.name); st.append(",");
		st.append(col_Required.name); st.append(",");
		st.append(col_RequiredProspect.name); st.append(",");
		st.append(col_ParentType.name); st.append(",");
		st.append(col_Category.name); st.append(",");
		st.append(col_SystemType.name); st.append(",");
		st.append(col_Value.name); st.append(",");
		st.append(col_ParentId.name); st.append(",");
		st.append(col_QuestionId.name); st.append(",");
		st.append(col_QuestionType.name); st.append(",");
		st.append(col_AttachedToId.name); st.append(",");
		st.append(col_AttachedTo.name); st.append(",");
		st.append(col_TempId.name); st.append(",");
		st.append(col_JobId.name); st.append(",");
		st.append(col_DisplayOrder2.name); 
		st.append(")");
		st.append(" VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		return st.toString();
	}

	/**
	 * Fills the placeholders of getPrepareInsertSQL in the same order. The booleans become 1L or
	 * 0L, matching inflateFromCursor's "==1" test. Any exception is printed and not rethrown.
	 */
	@Override
	public void bindInsertStatement(IStatement stmt)
	{
		try{
			stmt.bind(1, getID());
			stmt.bind(2, getDataTypeID());
			stmt.bind(3, getDisplayOrder());
			stmt.bind(4, getFieldIndex());
			stmt.bind(5, getFieldName());
			stmt.bind(6, isRequired() ? 1L : 0L);
			stmt.bind(7, isRequiredProspect() ? 1L : 0L);
			stmt.bind(8, getParentType());
			stmt.bind(9, getCategory());
			stmt.bind(10, getSystemType());
			stmt.bind(11, getValue());
			stmt.bindLong(12, getParentId());
			stmt.bind(13, getQuestionId());
			stmt.bind(14, getQuestionType());
			stmt.bind(15, getAttachedToId());
			stmt.bindLong(16, getAttachedTo());
			stmt.bindLong(17, getTempId());
			stmt.bindLong(18, _jobId);
			stmt.bindInteger(19, _displayOrder2);
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Same slot order as bindInsertStatement, expressed as Binder objects. The third argument is 1
	 * for text values and 0 for integer values; long columns go through Binder.fromLong.
	 */
	public Vector getPrepareInsertStatementBinders(){
		Vector binders = new Vector();
		binders.addElement(new Binder(1, this.getID(), 1));
		binders.addElement(new Binder(2, this.getDataTypeID(), 0));
		binders.addElement(new Binder(3, this.getDisplayOrder(), 0));
		binders.addElement(new Binder(4, this.getFieldIndex(), 0));
		binders.addElement(new Binder(5, this.getFieldName(), 1));
		binders.addElement(new Binder(6, this.isRequired() ? 1 : 0, 0));	
		binders.addElement(new Binder(7, this.isRequiredProspect() ? 1 : 0, 0));
		binders.addElement(new Binder(8, this.getParentType(), 0));
		binders.addElement(new Binder(9, this.getCategory(), 1));
		binders.addElement(new Binder(10, this.getSystemType(), 0));
		binders.addElement(new Binder(11, this.getValue(), 1));
		binders.addElement(Binder.fromLong(12, this.getParentId()));
		binders.addElement(new Binder(13, this.getQuestionId(), 1));
		binders.addElement(new Binder(14, this.getQuestionType(), 0));
		binders.addElement(new Binder(15, this.getAttachedToId(), 1));
		binders.addElement(Binder.fromLong(16, this.getAttachedTo()));
		binders.addElement(Binder.fromLong(17, this.getTempId()));
		binders.addElement(Binder.fromLong(18, this._jobId));
		binders.addElement(Binder.fromInteger(19, this._displayOrder2));
		
		return binders;
	}

	/**
	 * Expects a row shaped like SELECT * of this table (also cf.*). Only a stored 1 reads back as
	 * true for the two flags. An exception stops the remaining assignments, is printed, and is not
	 * rethrown.
	 */
	@Override
	public void inflateFromCursor(ICursor resultset) {
		try{
			setID(resultset.getString(col_ID.idx));
			setDataTypeID(resultset.getInteger(col_dataTypeID.idx));
			setDisplayOrder(resultset.getInteger(col_displayOrder.idx));
			setFieldIndex(resultset.getInteger(col_fieldIndex.idx));
			setFieldName(resultset.getString(col_fieldName.idx));
			setRequired(resultset.getInteger(col_Required.idx)==1);
			setRequiredProspect(resultset.getInteger(col_RequiredProspect.idx)==1);
			setParentType(resultset.getInteger(col_ParentType.idx));
			setCategory(resultset.getString(col_Category.idx));
			setSystemType(resultset.getInteger(col_SystemType.idx));
			setValue(resultset.getString(col_Value.idx));
			setParentId(resultset.getLong(col_ParentId.idx));
			setQuestionId(resultset.getString(col_QuestionId.idx));
			setQuestionType(resultset.getInteger(col_QuestionType.idx));
			setAttachedToId(resultset.getString(col_AttachedToId.idx));
			setAttachedTo(resultset.getLong(col_AttachedTo.idx));
			setTempId(resultset.getLong(col_TempId.idx));
			this._jobId = resultset.getLong(col_JobId.idx);	
			this._displayOrder2 = resultset.getInteger(col_DisplayOrder2.idx);	
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Reads one JSON object token by token. Keys with null values are skipped, so those fields
	 * keep their current values, and unknown keys are skipped too. Unlike inflateJSON, this path
	 * does not pick the ID from InternalFieldId or QuestionId; it only stores InternalFieldId for
	 * setJobIdIncludingChildren.
	 */
	@Override
	public void inflateFromReader(JsonReader jsr) throws Exception {
		Vector customFieldValues = new Vector();
		jsr.beginObject();
		while (jsr.hasNext()) {
			String nodeName = jsr.nextName();
			// Each null must still be consumed with skipValue, or the next nextName call would
			// land on the value instead of a name.
			if (jsr.peek() == JsonToken.NULL) 
			{
				jsr.skipValue();
				continue;
			}
			// Both "_id" and "Id" set the ID; if both are present, the later one in the stream
			// wins.
			if (nodeName.equals("_id")|| nodeName.equals("Id")) { 
				setID(jsr.nextString());
			} else if (nodeName.equals("InternalFieldId")) {
				// Stored aside and not used as the ID here; setJobIdIncludingChildren applies it
				// when the job id is non-zero.
				_completeBullshit = jsr.nextString();
			} else if (nodeName.equals("DataTypeID")|| nodeName.equals("DataTypeId")) {
				setDataTypeID(jsr.nextInt());
			} else if (nodeName.equals("DisplayOrder")) {
				setDisplayOrder(jsr.nextInt());
			} else if (nodeName.equals("FieldIndex")) {
				setFieldIndex(jsr.nextInt());
			} else if (nodeName.equals("FieldName")) {
				setFieldName(jsr.nextString());
			} else if (nodeName.equals("IsRequired")) {
				setRequired(jsr.nextBoolean());
			} else if (nodeName.equals("IsRequiredProspect")) {
				setRequiredProspect(jsr.nextBoolean());
			} else if (nodeName.equals("ParentTypeID")|| nodeName.equals("ParentTypeId")) {
				setParentType(jsr.nextInt());
			} else if (nodeName.equals("Category")) {
				setCategory(jsr.nextString());
			} else if (nodeName.equals("CustomFieldSystemType")) {
				setSystemType(jsr.nextInt());
			} else if (nodeName.equals("Value")) {
				setValue(jsr.nextString());
			} else if (nodeName.equals("QuestionId")) {
				setQuestionId(jsr.nextString());
			} else if (nodeName.equals("QuestionType")) {
				setQuestionType(jsr.nextInt());
			} else if (nodeName.equals("AttachedToId")) {
				setAttachedToId(jsr.nextString());
			} else if (nodeName.equals("AttachedTo")) {
				setAttachedTo(jsr.nextLong());
			} else if (nodeName.equals("CustomFieldValues")) {
				// CustomFieldValue.inflateFromReader consumes one array element per call, so the
				// loop ends at the array's closing bracket.
				jsr.beginArray();
				while (jsr.hasNext()) {						
					 CustomFieldValue aux = new CustomFieldValue();
					 aux.inflateFromReader(jsr);
					 customFieldValues.add(aux);						
				}
				jsr.endArray();
			} else if (nodeName.equals("DisplayOrder2")) {
				this._displayOrder2 = jsr.nextInt();
			} else {
				// Skipping keeps the reader positioned on the next name for any key not handled
				// above.
				jsr.skipValue();
			}
		}
		jsr.endObject();
		
		// Field IDs are assigned after the whole object is read, because "Id" may come after
		// "CustomFieldValues" in the stream.
		for(int i = 0; i < customFieldValues.size(); i++)
		{
			((CustomFieldValue)customFieldValues.get(i)).setFieldID(getID());
		}	
		
		this.CustomFieldValues = customFieldValues;
	}

	/**
	 * The ID is chosen in this order. Start with "_id" or "Id" (default ""). If InternalFieldId is
	 * non-blank and the parent id is non-zero, it wins. If QuestionId is non-blank and the parent
	 * id is zero, it wins instead. Example: Id "a", InternalFieldId "b", QuestionId "q" gives "q"
	 * with parent id 0 and "b" with parent id 7.
	 */
	@Override
	public void inflateJSON(JSONObject json) {
		setID(JSONHelper.getOptionalStringValue(json, new String[]{"_id","Id"}, ""));
		
		String internalFieldId = JSONHelper.getOptionalStringValue(json, "InternalFieldId");
		// A blank InternalFieldId never replaces the ID, whatever the parent id.
		if (!StringUtilis.strIsEmptyOrWhiteSpace(internalFieldId))
		{ 
			if(getParentId() != 0)
			{
				setID(internalFieldId); 
			}
		}
 
		String question = JSONHelper.getOptionalStringValue(json, "QuestionId");
		// Both branches depend on the parent id, so at most one of InternalFieldId and QuestionId
		// can replace the ID.
		if(!StringUtilis.strIsEmptyOrWhiteSpace(question))
		{ 
			if(getParentId() == 0)
			{
				setID(question);
			}
		}

		setDataTypeID(JSONHelper.getOptionalIntegerValue(json,new String[]{"DataTypeID","DataTypeId"}, 0));
		// optInt and optBoolean return 0 or false when the key is missing.
		setDisplayOrder(json.optInt("DisplayOrder"));
		setFieldIndex(json.optInt("FieldIndex"));
		setFieldName(JSONHelper.getOptionalStringValue(json, "FieldName"));
		setRequired(json.optBoolean("IsRequired"));
		setRequiredProspect(json.optBoolean("IsRequiredProspect"));
		setParentType(JSONHelper.getOptionalIntegerValue(json,new String[]{"ParentTypeID","ParentTypeId"}, 0));
		setCategory(JSONHelper.getOptionalStringValue(json, "Category"));
		setSystemType(json.optInt("CustomFieldSystemType"));
		setValue(JSONHelper.getOptionalStringValue(json, "Value"));
		
		setQuestionId(JSONHelper.getOptionalStringValue(json, "QuestionId"));
		setQuestionType(json.optInt("QuestionType"));
		setAttachedToId(JSONHelper.getOptionalStringValue(json, "AttachedToId"));
		setAttachedTo(json.optLong("AttachedTo"));
		// TempId is always reset here, so a JSON-built field starts with no temporary id.
		setTempId(0);
		
		// Only staging builds print the chosen id, parent id and name.
		if(DebugVars.isStaging()){
			SysLog.print("====>> id="+getID()+" jobid="+getParentId()+" Name="+getFieldName());
		}
		
		// Non-object array entries are skipped. Each value is built with the ID already chosen
		// above and the current parent id, which is why the ID selection must come first.
		JSONArray aux = json.optJSONArray("CustomFieldValues");
		if(aux != null)
		{
			for(int i = 0; i < aux.length(); i++)
			{
				JSONObject aux2 = aux.optJSONObject(i);
				if(aux2 != null)
				{
					CustomFieldValues.addElement(new CustomFieldValue(getID(), getParentId(), aux2));
				}
			}
		}
		
		// This key is read last and does not affect the ID choice.
		this._displayOrder2 = json.optInt("DisplayOrder2");
	}

	// Doubles single quotes so a value can sit inside an SQL string literal
	private static String sqlQuote(String value) {
		// Example: "O'Brien" becomes "O''Brien", so the apostrophe does not end the literal. A
		// null input is returned as null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Counts every row in the table, whatever its type or parent; the count is aliased as qq.
	 */
	public static String getCountSQL()
	{
		StringBuilder selSQL= new StringBuilder();
		selSQL.append("SELECT COUNT(*) as qq FROM ");
		selSQL.append(DB_TABLE_NAME);
		return selSQL.toString();
	}
	/**
	 * Sorts by displayOrder, then Category, then DisplayOrder2; the other selects below reuse this
	 * ordering.
	 */
	public static String getSelectSQL()
	{
		StringBuilder selSQL= new StringBuilder();
		selSQL.append("SELECT * FROM ");
		selSQL.append(DB_TABLE_NAME);
		selSQL.append(" ORDER BY ");
		selSQL.append(col_displayOrder.name).append(" ASC,");
		selSQL.append(col_Category.name).append(" ASC,");
		selSQL.append(col_DisplayOrder2.name).append(" ASC");
		return selSQL.toString();
	}
	
	
	/**
	 * Deletes every row of the given parent type, whatever its parent or job id; the number is
	 * written into the SQL text.
	 */
	public static String getClearByTypeSQL(int partType){
		StringBuilder selSQL= new StringBuilder();
		selSQL.append("DELETE FROM ");
		selSQL.append(DB_TABLE_NAME);
		selSQL.append(" WHERE ");
		selSQL.append(col_ParentType.name).append("=").append(partType);
		return selSQL.toString();
	}
	
	/**
	 * Deletes rows matching all three values: parent type, the "JobId" column (parent id) and
	 * "JobIdForReal" (job id).
	 */
	public static String getClearByTypeAndParentIdAndJobIdSQL(int parentType, long parentId, long jobId)
	{
		StringBuilder selSQL= new StringBuilder();
		selSQL.append("DELETE FROM ");
		selSQL.append(DB_TABLE_NAME);
		selSQL.append(" WHERE ");
		selSQL.append(col_ParentType.name).append("=").append(parentType);
		selSQL.append(" AND ");
		selSQL.append(col_ParentId.name).append("=").append(parentId);
		selSQL.append(" AND ");
		selSQL.append(col_JobId.name).append("=").append(jobId);
		return selSQL.toString();
	}
	
	/**
	 * A single-placeholder statement that deletes rows of one type whose parent id is positive;
	 * rows with parent id 0 or below stay. Fill it with bindClearByTypeSQLStatement.
	 */
	public static String getPreparedClearByTypeForSyncedParentSQL()
	{
		StringBuilder selSQL= new StringBuilder();
		selSQL.append("DELETE FROM ");
		selSQL.append(DB_TABLE_NAME);
		selSQL.append(" WHERE ");
		selSQL.append(col_ParentType.name).append("=?");
		selSQL.append(" AND ");
		selSQL.append(col_ParentId.name).append(">0");
		return selSQL.toString();
	}
	
	/**
	 * Binds slot 1 of getPreparedClearByTypeForSyncedParentSQL; any exception is silently ignored.
	 */
	public static void bindClearByTypeSQLStatement(IStatement statement, int elementType)
	{
		try
		{
			statement.bindInteger(1, elementType);
		}catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * Placeholders in order: parent type, parent id, job id. Fill them with
	 * bindClearByTypeAndParentIdAndJobIdSQLStatement.
	 */
	public static String getPreparedClearByTypeAndParentIdAndJobIdSQL()
	{
		StringBuilder selSQL= new StringBuilder();
		selSQL.append("DELETE FROM ");
		selSQL.append(DB_TABLE_NAME);
		selSQL.append(" WHERE ");
		selSQL.append(col_ParentType.name).append("=?");
		selSQL.append(" AND ");
		selSQL.append(col_ParentId.name).append("=?");
		selSQL.append(" AND ");
		selSQL.append(col_JobId.name).append("=?");
		return selSQL.toString();
	}
	
	/**
	 * Binds the three slots of getPreparedClearByTypeAndParentIdAndJobIdSQL in that order; any
	 * exception is silently ignored.
	 */
	public static void bindClearByTypeAndParentIdAndJobIdSQLStatement(IStatement statement, int elementType, long parentId, long jobId)
	{
		try
		{
			statement.bindInteger(1, elementType);
			statement.bindLong(2, parentId);
			statement.bindLong(3, jobId);
		}catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * Returns rows of one parent type whose parent id is 0, in the shared display order.
	 */
	public static String getSelectByTypeSQL(int partType){
		StringBuilder selSQL= new StringBuilder();
		selSQL.append("SELECT * FROM ");
		selSQL.append(DB_TABLE_NAME);
		selSQL.append(" WHERE ");
		selSQL.append(col_ParentType.name).append("=").append(partType);
		selSQL.append(" AND ");
		selSQL.append(col_ParentId.name).append("=0");
		selSQL.append(" ORDER BY ");
		selSQL.append(col_displayOrder.name).append(" ASC,");
		selSQL.append(col_Category.name).append(" ASC,");
		selSQL.append(col_DisplayOrder2.name).append(" ASC");
		return selSQL.toString();
	}
	
	/**
	 * The jobId argument is compared with the "JobId" column, which holds the parent id;
	 * "JobIdForReal" is not filtered.
	 */
	public static String getSelectByTypeAndJobIdSQL(int partType, long jobId){
		StringBuilder selSQL= new StringBuilder();
		selSQL.append("SELECT * FROM ");
		selSQL.append(DB_TABLE_NAME);
		selSQL.append(" WHERE ");
		selSQL.append(col_ParentType.name).append("=").append(partType);
		selSQL.append(" AND ");
		selSQL.append(col_ParentId.name).append("=").append(jobId);
		selSQL.append(" ORDER BY ");
		selSQL.append(col_displayOrder.name).append(" ASC,");
		selSQL.append(col_Category.name).append(" ASC,");
		selSQL.append(col_DisplayOrder2.name).append(" ASC");
		return selSQL.toString();
	}
	
	/**
	 * Filters on all three key parts except ID, so it returns the fields of one parent within one
	 * job.
	 */
	public static String getSelectByTypeAndParentIdAndJobIdSQL(int parentType, long parentId, long jobId)
	{
		StringBuilder selSQL= new StringBuilder();
		selSQL.append("SELECT * FROM ");
		selSQL.append(DB_TABLE_NAME);
		selSQL.append(" WHERE ");
		selSQL.append(col_ParentType.name).append("=").append(parentType);
		selSQL.append(" AND ");
		selSQL.append(col_ParentId.name).append("=").append(parentId);
		selSQL.append(" AND ");
		selSQL.append(col_JobId.name).append("=").append(jobId);
		selSQL.append(" ORDER BY ");
		selSQL.append(col_displayOrder.name).append(" ASC,");
		selSQL.append(col_Category.name).append(" ASC,");
		selSQL.append(col_DisplayOrder2.name).append(" ASC");
		return selSQL.toString();
	}
	
	
	/**
	 * Deletes every row with parent id 0, across all parent types.
	 */
	public static String getClearForPBTSQL(){
		StringBuilder selSQL= new StringBuilder();
		selSQL.append("DELETE FROM ");
		selSQL.append(DB_TABLE_NAME);
		selSQL.append(" WHERE ");
		selSQL.append(col_ParentId.name).append("=0");
		return selSQL.toString();
	}
	
	
	/**
	 * Returns every row with parent id 0, across all parent types, in display order.
	 */
	public static String getSelectForPBTSQL(){
		StringBuilder selSQL= new StringBuilder();
		selSQL.append("SELECT * FROM ");
		selSQL.append(DB_TABLE_NAME);
		selSQL.append(" WHERE ");
		selSQL.append(col_ParentId.name).append("=0");
		
		selSQL.append(" ORDER BY ");
		selSQL.append(col_displayOrder.name).append(" ASC,");
		selSQL.append(col_Category.name).append(" ASC,");
		selSQL.append(col_DisplayOrder2.name).append(" ASC");
		return selSQL.toString();
	}
	
	
	/**
	 * Restricted to parent type -1 and the given value in the "JobId" column.
	 */
	public static String getSelectByJobIdSQL(long jobId){
		StringBuilder selSQL= new StringBuilder();
		selSQL.append("SELECT * FROM ");
		selSQL.append(DB_TABLE_NAME);
		selSQL.append(" WHERE ");
		selSQL.append(col_ParentId.name).append("=").append(jobId);
		selSQL.append(" AND ");
		selSQL.append(col_ParentType.name).append("=-1");
		selSQL.append(" ORDER BY ");
		selSQL.append(col_displayOrder.name).append(" ASC,");
		selSQL.append(col_Category.name).append(" ASC,");
		selSQL.append(col_DisplayOrder2.name).append(" ASC");
		return selSQL.toString();
	}
	
	//ORDER TYPE
	public static String getSelectForPBTJobOrderTypeSQL(String orderType){
		
		// Returns parent-id-0 rows for which an order type with this name exists and has a
		// QuestionAssociation row with parent type 1 whose Category and QuestionType equal the
		// row's own. Although written as LEFT JOIN, the WHERE conditions on otq require a matching
		// association. The name is quoted with sqlQuote.
		StringBuilder selSQL= new StringBuilder();
		selSQL.append("SELECT cf.* FROM ");
		selSQL.append(DB_TABLE_NAME);
		selSQL.append(" as cf");
		
		selSQL.append(" WHERE ");
		selSQL.append(col_ParentId.name).append("=0");
		selSQL.append(" AND ").append(" ");
				
		selSQL.append(" ( EXISTS (SELECT 1 FROM ");
		selSQL.append(OrderType.DB_TABLE_NAME);
		selSQL.append(" as ot");

		selSQL.append(" LEFT JOIN ");
		selSQL.append(QuestionAssociation.DB_TABLE_NAME).append(" as otq");
		selSQL.append(" ON otq.").append(QuestionAssociation.col_ParentId.name).append("=ot.").append(OrderType.col_OrderTypeId.name);
		selSQL.append(" AND otq.").append(QuestionAssociation.col_ParentType.name).append("=").append(1).append(" ");
		
		selSQL.append(" WHERE ");
		selSQL.append(" ot.").append(OrderType.col_OrderTypeName.name).append("=").append("'").append(sqlQuote(orderType)).append("'");
		
		selSQL.append(" AND otq.").append(QuestionAssociation.col_Category.name).append("=cf.").append(col_Category.name).append(" ");
		selSQL.append(" AND otq.").append(QuestionAssociation.col_QuestionType.name).append("=cf.").append(col_QuestionType.name).append(" ");
		
		selSQL.append(") )");
		
		return selSQL.toString();
	}
	
	//PB Template
	public static String getSelectForPBTJobTypeSQL(long jobTypeId){
		
		// Same pattern as the order-type query, but it finds a JobType by InternalJobTypeId and
		// uses QuestionAssociation rows with parent type 2.
		StringBuilder selSQL= new StringBuilder();
		selSQL.append("SELECT cf.* FROM ");
		selSQL.append(DB_TABLE_NAME);
		selSQL.append(" as cf");
		
		selSQL.append(" WHERE ");
		selSQL.append(col_ParentId.name).append("=0");
		selSQL.append(" AND ").append(" ");
		
		selSQL.append(" ( EXISTS (SELECT 1 FROM ");
		selSQL.append(JobType.DB_TABLE_NAME);
		selSQL.append(" as jt");
		
		selSQL.append(" LEFT JOIN ");
		selSQL.append(QuestionAssociation.DB_TABLE_NAME).append(" as otq");
		selSQL.append(" ON otq.").append(QuestionAssociation.col_ParentId.name).append("=jt.").append(JobType.col_InternalJobTypeId.name);
		selSQL.append(" AND otq.").append(QuestionAssociation.col_ParentType.name).append("=").append(2).append(" ");

		selSQL.append(" WHERE ");
		selSQL.append(" jt.").append(JobType.col_InternalJobTypeId.name).append("=").append(jobTypeId);
		
		selSQL.append(" AND otq.").append(QuestionAssociation.col_Category.name).append("=cf.").append(col_Category.name).append(" ");
		selSQL.append(" AND otq.").append(QuestionAssociation.col_QuestionType.name).append("=cf.").append(col_QuestionType.name).append(" ");
		
		selSQL.append("))");
		
		return selSQL.toString();
	}
	
	//JobPart
	public static String getSelectForPBTJobPartSQL(long jobPartId){
		// No join is needed here: the part id is matched directly against QuestionAssociation rows
		// with parent type 3, again by QuestionType and Category. The SQL is logged in staging
		// builds.
		StringBuilder selSQL= new StringBuilder();
		selSQL.append("SELECT cf.* FROM ");
		selSQL.append(DB_TABLE_NAME);
		selSQL.append(" as cf");
		
		selSQL.append(" WHERE ");
		selSQL.append(col_ParentId.name).append("=0");
		selSQL.append(" AND ").append(" ");
		
		selSQL.append(" ( EXISTS (SELECT 1 FROM ");
		selSQL.append(QuestionAssociation.DB_TABLE_NAME).append(" as otq");

		selSQL.append(" WHERE ");
		selSQL.append(" otq.").append(QuestionAssociation.col_ParentId.name).append("=").append(jobPartId);
		selSQL.append(" AND otq.").append(QuestionAssociation.col_ParentType.name).append("=").append(3);
		
		selSQL.append(" AND otq.").append(QuestionAssociation.col_QuestionType.name).append("=cf.").append(col_QuestionType.name).append(" ");
		selSQL.append(" AND otq.").append(QuestionAssociation.col_Category.name).append("=cf.").append(col_Category.name).append(" ");
		
		selSQL.append("))");
		
		if(DebugVars.isStaging()){
			SysLog.print(selSQL.toString());
		}
		return selSQL.toString();
	}
	//Customer
	public static String getSelectForPBTJobCustomerSQL(){
		// Returns the rows with parent id 0 and parent type 0.
		StringBuilder selSQL= new StringBuilder();
		selSQL.append("SELECT cf.* FROM ");
		selSQL.append(DB_TABLE_NAME);
		selSQL.append(" as cf");
		
		selSQL.append(" WHERE ");
		selSQL.append(col_ParentId.name).append("=0");
		selSQL.append(" AND ").append(" ");
		
		selSQL.append("cf.").append(col_ParentType.name).append("=").append(0);
		return selSQL.toString();
	}
	
	/**
	 * Moves rows from oldId to jobId in the "JobId" column. AttachedToId keeps its value when
	 * AttachedTo is 4 or 5 and otherwise becomes jobId. Example with oldId 7 and jobId 120: a row
	 * with AttachedTo 2 gets AttachedToId "120", while a row with AttachedTo 5 keeps its own.
	 */
	public static String getJobIdUpdateSQL(long jobId, long oldId){
		StringBuilder selSQL= new StringBuilder();
		selSQL.append("UPDATE ");
		selSQL.append(DB_TABLE_NAME);
		selSQL.append(" SET ").append(col_ParentId.name).append(" = ").append(jobId);
		selSQL.append(", ");
		selSQL.append(col_AttachedToId.name).append("=");
		selSQL.append("CASE WHEN ");
		selSQL.append(col_AttachedTo.name).append(" IN (").append("4,5");
		selSQL.append(")");
		selSQL.append(" THEN ");
		selSQL.append(col_AttachedToId.name);
		selSQL.append(" ELSE ");
		selSQL.append(jobId);
		selSQL.append(" END ");
		selSQL.append(" ");		
		
		selSQL.append(" WHERE ");
		selSQL.append(col_ParentId.name).append(" = ").append(oldId);
		return selSQL.toString();
	}
	
	/**
	 * Moves every row from oldId to parentId, for all parent types, leaving AttachedToId
	 * untouched.
	 */
	public static String getParentIdUpdateSQL(long parentId, long oldId){
		StringBuilder selSQL= new StringBuilder();
		selSQL.append("UPDATE ");
		selSQL.append(DB_TABLE_NAME);
		selSQL.append(" SET ");
		selSQL.append(col_ParentId.name).append("=").append(parentId);
		selSQL.append(" WHERE ");
		selSQL.append(col_ParentId.name).append("= ").append(oldId);
			
		return selSQL.toString();
	}
	
	/**
	 * Changes "JobIdForReal" from oldJobId to newJobId, only for rows whose parent type equals
	 * staus.
	 */
	public static String getRealJobIdUpdateForTypeSQL(long oldJobId, long newJobId, int staus){
		StringBuilder selSQL= new StringBuilder();
		selSQL.append("UPDATE ");
		selSQL.append(DB_TABLE_NAME);
		selSQL.append(" SET ");
		selSQL.append(col_JobId.name).append("=").append(newJobId);
		selSQL.append(" WHERE ");
		selSQL.append(col_JobId.name).append("= ").append(oldJobId);
		selSQL.append(" AND ");
		selSQL.append(col_ParentType.name).append("=").append(staus);
			
		return selSQL.toString();
	}
	
	/**
	 * Both ids are written as quoted text literals after doubling any apostrophes.
	 */
	public static String getAttachedToIdUpdateSQL(String realId, String oldId){
		StringBuilder selSQL= new StringBuilder();
		selSQL.append("UPDATE ");
		selSQL.append(DB_TABLE_NAME);
		selSQL.append(" SET ");
		selSQL.append(col_AttachedToId.name).append("=");
		selSQL.append("'").append(sqlQuote(realId)).append("'");
		selSQL.append("");		
		
		selSQL.append(" WHERE ");
		selSQL.append(col_AttachedToId.name);
		selSQL.append(" = ");
		selSQL.append("'").append(sqlQuote(oldId)).append("'");
		return selSQL.toString();
	}
	
	/**
	 * Re-links rows of parent type -2 from oldId to parentId; both are written as quoted text
	 * literals.
	 */
	public static String getCustomerParentUpdateSQL(String parentId, String oldId)
	{
		StringBuilder selSQL= new StringBuilder();
		selSQL.append("UPDATE ");
		selSQL.append(DB_TABLE_NAME);
		selSQL.append(" SET ");
		selSQL.append(col_ParentId.name).append("=");
		selSQL.append("'").append(sqlQuote(parentId)).append("'");
		selSQL.append("");		
		
		selSQL.append(" WHERE ");
		selSQL.append(col_ParentId.name);
		selSQL.append(" = ");
		selSQL.append("'").append(sqlQuote(oldId)).append("'");
		selSQL.append(" AND ");
		selSQL.append(col_ParentType.name).append("=-2");
		return selSQL.toString();
	}
	
	/**
	 * Counts rows with parent type -1 in the given "JobId" whose TempId is below 0; the result is
	 * aliased as CNT.
	 */
	public static String getMinusIDCount(long jobId){
		StringBuilder selSQL= new StringBuilder();
		selSQL.append("SELECT COUNT(*) AS CNT ");
		selSQL.append(" FROM ");
		selSQL.append(DB_TABLE_NAME);
		selSQL.append(" WHERE ");
		selSQL.append(col_ParentId.name).append(" = ").append(jobId);
		selSQL.append(" AND ");
		selSQL.append(col_ParentType.name).append("=-1");
		selSQL.append(" AND ");
		selSQL.append(col_TempId.name).append("<").append(0);
		return selSQL.toString();
	}
	
	/**
	 * Finds rows in every other job of the same customer that hold the same question as this
	 * field, using the same Category, QuestionId and QuestionType as isCustomFieldTheSame. Only
	 * parent type -1 and AttachedTo 5 are included. The customer and job ids are written unquoted.
	 */
	public String getSelectOtherJobsCustomerCFsSQL(Job job){
		StringBuilder selSQL= new StringBuilder();
		selSQL.append("SELECT * ").append(" FROM ").append(DB_TABLE_NAME);
		
		selSQL.append(" WHERE ");
		selSQL.append(col_ParentId.name);
		selSQL.append(" in (select ").append(Job.col_jobID.name).append(" FROM ").append(Job.DB_TABLE_NAME);
		selSQL.append(" WHERE ");
		selSQL.append(Job.col_customerID.name).append("=").append(job.getCustomerID());
		selSQL.append(" and ").append(Job.col_jobID.name).append("<>").append(job.getJobID());
		selSQL.append(")");
		
		selSQL.append(" AND ");
		selSQL.append(col_Category.name).append("='").append(sqlQuote(getCategory()));
		selSQL.append("' AND ");
		selSQL.append(col_QuestionId.name).append("='").append(sqlQuote(getQuestionId()));
		selSQL.append("' AND ");
		selSQL.append(col_QuestionType.name).append("=").append(getQuestionType());
		
		selSQL.append(" AND ");
		selSQL.append(col_ParentType.name).append("=-1");
		
		selSQL.append(" AND ");
		selSQL.append(col_AttachedTo.name).append("=5");
		
		return selSQL.toString();
	}
	
	/**
	 * Two fields match when Category, QuestionId and QuestionType are all equal; ID, value and
	 * parent are ignored. obj must not be null.
	 */
	public boolean isCustomFieldTheSame(CustomField obj)
	{
		return StringUtilis.strEqual(this.getCategory(), obj.getCategory()) &&
				StringUtilis.strEqual(this.getQuestionId(), obj.getQuestionId()) &&
			    this.getQuestionType() == obj.getQuestionType();
	}
	
	/**
	 * Sets Value and TempId on the type -1 row of one parent identified by Category, QuestionId
	 * and QuestionType; getPreparePBTUpdateBinders supplies the six slots.
	 */
	public static String getPreparePBTUpdateSQL(){
		StringBuilder selSQL= new StringBuilder();
		selSQL.append("UPDATE ");
		selSQL.append(DB_TABLE_NAME);
		selSQL.append("  SET ");
		selSQL.append(col_Value.name).append("=?, ").append(col_TempId.name).append("=?");
		selSQL.append(" WHERE ");
		selSQL.append(col_ParentId.name).append("=?");
		selSQL.append("  AND ");
		selSQL.append(col_Category.name).append("=?");
		selSQL.append("  AND ");
		selSQL.append(col_QuestionId.name).append("=?");
		selSQL.append("  AND ");
		selSQL.append(col_QuestionType.name).append("=?");
		
		selSQL.append(" AND ");
		selSQL.append(col_ParentType.name).append("=-1");
		return selSQL.toString();
	}
	
	/**
	 * Slots 1 and 2 are the new values (Value, TempId); slots 3 to 6 form the WHERE key, in the
	 * same order as the placeholders.
	 */
	public Vector getPreparePBTUpdateBinders(){
		Vector binders = new Vector();
		binders.addElement(new Binder(1, this.getValue(), 1));
		binders.addElement(Binder.fromLong(2, this.getTempId()));
		
		binders.addElement(Binder.fromLong(3, this.getParentId()));
		binders.addElement(new Binder(4, this.getCategory(), 1));
		binders.addElement(new Binder(5, this.getQuestionId(), 1));
		binders.addElement(new Binder(6, this.getQuestionType(), 0));
		return binders;
	}
	
	
	
	//SB360
	public static String getPrepareSB360UpdateSQL(){
		// Uses the same 19 columns as getPrepareInsertSQL, but in a different order, so slots do
		// not equal idx+1 here. Value is slot 1 although its idx is 10, and ParentId is slot 2.
		StringBuilder selSQL= new StringBuilder();
		selSQL.append("INSERT OR REPLACE INTO ");
		selSQL.append(DB_TABLE_NAME);
		
		selSQL.append(" (");
		selSQL.append(col_Value.name); selSQL.append(", ");
		selSQL.append(col_ParentId.name); selSQL.append(", ");
		selSQL.append(col_ID.name); selSQL.append(", ");
		selSQL.append(col_dataTypeID.name); selSQL.append(", ");
		selSQL.append(col_displayOrder.name); selSQL.append(", ");

		selSQL.append(col_fieldIndex.name); selSQL.append(", ");
		selSQL.append(col_fieldName.name); selSQL.append(", ");
		selSQL.append(col_Required.name); selSQL.append(", ");
		selSQL.append(col_RequiredProspect.name); selSQL.append(", ");
		selSQL.append(col_ParentType.name); selSQL.append(", ");

		selSQL.append(col_Category.name); selSQL.append(", ");
		selSQL.append(col_SystemType.name); selSQL.append(", ");
		selSQL.append(col_QuestionId.name); selSQL.append(", ");
		selSQL.append(col_QuestionType.name); selSQL.append(", ");
		selSQL.append(col_AttachedToId.name); selSQL.append(", ");

		selSQL.append(col_AttachedTo.name); selSQL.append(", ");
		selSQL.append(col_TempId.name); selSQL.append(", ");
		selSQL.append(col_JobId.name); selSQL.append(", ");
		selSQL.append(col_DisplayOrder2.name);

		selSQL.append(") ");
		
		selSQL.append("Values");
		selSQL.append("(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		
		return selSQL.toString();
	}
	/**
	 * Follows getPrepareSB360UpdateSQL's column order. partType fills slot 10 in place of this
	 * object's own ParentType.
	 */
	public Vector getPrepareSB360UpdateBinders(int partType){
		Vector binders = new Vector();
		binders.addElement(new Binder(1, this.getValue(), 1));
		binders.addElement(Binder.fromLong(2, this.getParentId()));
		
		binders.addElement(new Binder(3, this.getID(), 1));
		binders.addElement(new Binder(4, this.getDataTypeID(), 0));
		binders.addElement(new Binder(5, this.getDisplayOrder(), 0));
		
		binders.addElement(new Binder(6, this.getFieldIndex(), 0));
		binders.addElement(new Binder(7, this.getFieldName(), 1));
		binders.addElement(new Binder(8, this.isRequired() ? 1 : 0, 0));	
		binders.addElement(new Binder(9, this.isRequiredProspect() ? 1 : 0, 0));
		binders.addElement(new Binder(10, partType, 0));
		
		binders.addElement(new Binder(11, this.getCategory(), 1));
		binders.addElement(new Binder(12, this.getSystemType(), 0));
		binders.addElement(new Binder(13, this.getQuestionId(), 1));
		binders.addElement(new Binder(14, this.getQuestionType(), 0));
		binders.addElement(new Binder(15, this.getAttachedToId(), 1));
		
		binders.addElement(Binder.fromLong(16, this.getAttachedTo()));
		binders.addElement(Binder.fromLong(17, this.getTempId()));
		binders.addElement(Binder.fromLong(18, this._jobId));
		binders.addElement(Binder.fromInteger(19, this._displayOrder2));
		
		return binders;
	}
	/**
	 * Binds in getPrepareSB360UpdateSQL's column order. Slot 10 takes the ParentType field, unlike
	 * getPrepareSB360UpdateBinders, which takes an argument. Exceptions are printed and not
	 * rethrown.
	 */
	public void bindInsert360Statement(IStatement stmt)
	{
		try{

			stmt.bind(1, getValue()); 
			stmt.bindLong(2, getParentId());
			stmt.bind(3, getID()); 
			stmt.bind(4, getDataTypeID()); 
			stmt.bind(5, getDisplayOrder());
			stmt.bind(6, getFieldIndex());
			stmt.bind(7, getFieldName());
			stmt.bind(8, isRequired() ? 1L : 0L);
			stmt.bind(9, isRequiredProspect() ? 1L : 0L);
			stmt.bind(10, ParentType); 
			stmt.bind(11, getCategory());
			stmt.bind(12, getSystemType());
			stmt.bind(13, getQuestionId());
			stmt.bind(14, getQuestionType());
			stmt.bind(15, getAttachedToId());
			stmt.bindLong(16, getAttachedTo());
			stmt.bindLong(17, getTempId());
			stmt.bindLong(18, _jobId);
			stmt.bindLong(19, _displayOrder2);


		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Finds a row by parent id and TempId, then gives it a new ID and resets TempId; after this,
	 * the same TempId no longer finds the row.
	 */
	public static String getPreparePBTIdsUpdateSQL(){
		StringBuilder selSQL= new StringBuilder();
		selSQL.append("UPDATE ");
		selSQL.append(DB_TABLE_NAME);
		selSQL.append("  SET ");
		selSQL.append(col_ID.name).append("=?, ").append(col_TempId.name).append("=?");
		selSQL.append(" WHERE ");
		selSQL.append(col_ParentId.name).append("=?");
		
		selSQL.append(" AND ");
		selSQL.append(col_TempId.name).append("=?");
		return selSQL.toString();
	}
	
	/**
	 * Slot order is newId, then 0 for TempId, then jobId and tempId for the WHERE clause.
	 */
	public static Vector getPreparePBTIdsUpdateBinders(long tempId, String newId, long jobId){
		Vector binders = new Vector();
	
		binders.addElement(new Binder(1, newId, 1));
		binders.addElement(new Binder(2, 0, 0));
		binders.addElement(Binder.fromLong(3, jobId));
		
		binders.addElement(Binder.fromLong(4, tempId));
		return binders;
	}
	
	
	/**
	 * sb is appended unchanged after IN, so it must already hold a parenthesised list such as
	 * "(4,9)". Only rows of parent type -3 are deleted.
	 */
	public static String getDeleteByQuipmentItemIdSQL(StringBuilder sb)
	{
		String sql = "DELETE FROM "
				  + DB_TABLE_NAME + " WHERE "
				  + col_ParentType.name + "=-3"
				  + " AND "
				  + col_ParentId.name + " IN " + sb;
		return sql; 
	}
	
	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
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
	 * Example: "Name" becomes "Name *" when required and stays "Name" otherwise.
	 */
	public String getFieldNameReq() {
		return fieldName+(isRequired()?" *":"");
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
	public void setRequiredProspect(boolean required) {
		this.RequiredProspect = required;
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
	 * "&" is replaced first; otherwise the "&" inside "&gt;" would be escaped again, turning "<"
	 * into "&amp;lt;". Empty or whitespace-only values come back unchanged.
	 */
	public String getValueXmlSafe(){
		String val = getValue();
		if(StringUtilis.strIsEmptyOrWhiteSpace(val))
			return val;
		val = val.replace("&", "&amp;");
		val = val.replace(">", "&gt;");
		val = val.replace("<", "&lt;");
		val = val.replace("\"", "&quot;");
		val = val.replace("'", "&apos;");
		return val;
	}
	/**
	 * Works like the instance method on any string. Example: a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;.
	 */
	public static String getValueXmlSafe(String val){
		if(StringUtilis.strIsEmptyOrWhiteSpace(val))
			return val;
		val = val.replace("&", "&amp;");
		val = val.replace(">", "&gt;");
		val = val.replace("<", "&lt;");
		val = val.replace("\"", "&quot;");
		val = val.replace("'", "&apos;");
		return val;
	}

	public void setValue(String value) {
		Value = value;
	}

	public long getParentId() {
		return _parentId;
	}

	/**
	 * Call this before inflateJSON, since the parent id decides which JSON key becomes the ID.
	 */
	public void setParentId(long parentId) {
		this._parentId = parentId;
	}
	
	/**
	 * Sets the parent id. When it is non-zero, the ID becomes the stored InternalFieldId and then
	 * QuestionId if that is non-empty, so QuestionId wins when both are present. Each child value
	 * then gets the job id and the final field ID, even when jobId is 0. _jobId is left unchanged.
	 */
	public void setJobIdIncludingChildren(long jobId) {
		this._parentId = jobId;
		
		if (jobId != 0)
		{
			if (StringHelper.isNotEmpty(this._completeBullshit))
				this.setID(_completeBullshit);

			if (StringHelper.isNotEmpty(this.getQuestionId()))
				this.setID(this.getQuestionId());
		}
		
		for(int i = 0; i < CustomFieldValues.size(); i++)
		{
			CustomFieldValue cfv = (CustomFieldValue)CustomFieldValues.get(i);
			cfv.setJobID(jobId);
			cfv.setFieldID(this.getID());
		}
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

	public String getHeader1() {
		return Header1;
	}
	public void setHeader1(String val) {
		Header1 = val;
	}

	public String getHeader2() {
		return Header2;
	}
	public void setHeader2(String val) {
		Header2 = val;
	}
	
	public long getTempId() {
		return TempId;
	}

	public void setTempId(long tempId) {
		TempId = tempId;
	}
	
	/**
	 * Changes only _jobId ("JobIdForReal"); neither the parent id nor the child values are
	 * touched.
	 */
	public void setJobIdForReal(long jobId)
	{
		this._jobId = jobId;
	}
	
	/**
	 * Subclass with no state of its own; each constructor forwards to CustomField, and the int
	 * parentId widens to long.
	 */
	public static class SB360CustomField extends CustomField
	{
		public SB360CustomField(){};
		public SB360CustomField(boolean fast){super(fast);};
		public SB360CustomField(ICursor cursor){super(cursor);};
		public SB360CustomField(JSONObject json, int parentId, int parentType) {super(json, parentId, parentType);}
		public SB360CustomField(JSONObject json){super(json);};
	}
	
	/**
	 * No setter exists; the value comes from the reader, JSON, cursor or copy.
	 */
	public int getDisplayOrder2() {
		return _displayOrder2;
	}
	
	/**
	 * Returns a new Vector with one copy per element, in iteration order. Each element must be a
	 * CustomField, or the cast throws.
	 */
	public static Vector copy(Vector v, int parentType, long parentId, long jobId) {
		Vector w = new Vector();
		Iterator i = v.iterator();
		while( i.hasNext() ) {
			CustomField e = (CustomField) i.next();
			w.add( e.copy(parentType, parentId, jobId) );
		}
		return w;
	}
	
	/**
	 * Copies the persisted fields but replaces parent type, parent id and job id with the
	 * arguments. Header1, Header2 and _completeBullshit are not copied and keep their "" defaults.
	 * The values list comes from CustomFieldValue.copy.
	 */
	private Object copy(int parentType, long parentId, long jobId) {
		CustomField el = new CustomField(true);

		el.ID = ID;
		el.dataTypeID = dataTypeID;
		el.displayOrder = displayOrder;
		el.fieldIndex = fieldIndex;
		el.fieldName = fieldName;
		el.Required = Required;
		el.RequiredProspect = RequiredProspect;
		el.ParentType = parentType;
		el.Category = Category;
		el.SystemType = SystemType;
		el.Value = Value;
		el._parentId = parentId;
		el.QuestionId = QuestionId;
		el.QuestionType = QuestionType;
		el.AttachedToId = AttachedToId;
		el.AttachedTo = AttachedTo;
		el.TempId = TempId;
		el._jobId = jobId;
		el._displayOrder2 = _displayOrder2;
		el.CustomFieldValues = CustomFieldValue.copy(CustomFieldValues);
		return el;
	}
	
	/**
	 * The body is empty, but the field initializers still run, so every field starts at its
	 * declared default.
	 */
	public CustomField(boolean fast) {
	}
	
	public String getDeleteSQL(){
		return "";
	}
}
