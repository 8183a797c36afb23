/*
 * Describes one row of the QuestionAssociation table, which ties a question category and question
 * type to a parent given by an id and a parent type code. The static Endesc fields supply each
 * column's name, SQL type and cursor position, and the schema, insert, select and delete builders
 * all read from them. An instance is filled from a cursor row through inflateFromCursor or from
 * JSON through inflateJSON. It is written by preparing GetPrepareInsertSQL and then calling
 * bindInsertStatement.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.sb.helpers.JSONHelper;

import org.json.JSONObject;

public class QuestionAssociation extends IEntity {

	/**
	 * Parent type codes stored in the ParentType column and passed to getClearSQLByParentType,
	 * getDeleteByParent and getSelectByParent.
	 */
	public class QuestionAssociationParent{
		
		public final static int OrderType = 1;
		public final static int JobType = 2;
		public final static int Product = 3;				
		
	}

	public static String DB_TABLE_NAME = "QuestionAssociation";
	
	/**
	 * Lists the columns in the order of their Endesc indexes 0 to 3, which is the order
	 * inflateFromCursor expects when rows are read with SELECT *.
	 */
	public static String DB_TABLE_SCHEMA(){		
		
		return "CREATE TABLE IF NOT EXISTS '"+DB_TABLE_NAME+"' ( "+
				" '"+col_ParentId.name+"' "+col_ParentId.attr+
				",'"+col_ParentType.name+"' "+col_ParentType.attr+
				",'"+col_Category.name+"' "+col_Category.attr+
				",'"+col_QuestionType.name+"' "+col_QuestionType.attr+
				" )";
		
	}	
	
	
	
	public static Endesc col_ParentId = new Endesc(0, "ParentId", "INTEGER");
	public static Endesc col_ParentType = new Endesc(1, "ParentType", "INTEGER");
	public static Endesc col_Category = new Endesc(2, "Category", "TEXT");
	public static Endesc col_QuestionType = new Endesc(3, "QuestionType", "INTEGER");
	
	private long ParentId;

	private String Category;

	private int QuestionType;
	
	private int ParentType;	

	
	@Override
	public String GetPrepareInsertSQL(){
		
		return getPrepareInsertSQL();
		
	}
	
	
	public static String getPrepareInsertSQL(){
		
		String sql = "INSERT INTO "+DB_TABLE_NAME+"("+
				col_ParentId.name+","+
				col_ParentType.name+","+
				col_Category.name+","+
				col_QuestionType.name+")"+
				" VALUES (?,?,?,?)";
		
	
		return sql;
		
	}
	
	@Override
	public void bindInsertStatement(IStatement stmt){
		
		// Binds ParentId, ParentType, Category and QuestionType at positions 1 to 4, in the order
		// of the insert column list; an exception from any bind is printed and not rethrown.
		try {

			// ParentId
			stmt.bindLong(1, getParentId());

			// ParentType
			stmt.bind(2, getParentType());

			// Category
			stmt.bind(3, getCategory());

			// QuestionType
			stmt.bind(4, getQuestionType());


		} catch (Exception e) {

			e.printStackTrace();

		}
		
	}
	
	
	
	
	@Override
	public void inflateFromCursor(ICursor cur) {
		
		try {
			
			setParentId(cur.getLong(col_ParentId.idx));
			setParentType(cur.getInteger(col_ParentType.idx));
			setCategory(cur.getString(col_Category.idx));
			setQuestionType(cur.getInteger(col_QuestionType.idx));

		} catch (Exception e) {
			
			e.printStackTrace();
			
		}
		
	}
	
	@Override
	public void inflateJSON(JSONObject json_obj) {
		
		// Only category and question type come from JSON; a missing QuestionType reads as 0
		// through optInt, and the parent id and type keep whatever they held.
		setCategory(JSONHelper.getOptionalStringValue(json_obj, "Category"));
		setQuestionType(json_obj.optInt("QuestionType"));
				
	}
	

	public QuestionAssociation(ICursor cur){
		
		inflateFromCursor(cur);
		
	}
	
	public QuestionAssociation(JSONObject json_obj){
		
		inflateJSON(json_obj);
		
	}
	
	/**
	 * inflateJSON never sets the parent fields, so on this path these arguments are their only
	 * source.
	 */
	public QuestionAssociation(JSONObject json_obj, long _parentId, int _parentType){
		
		this.setParentId(_parentId);
		this.setParentType(_parentType);
		
		inflateJSON(json_obj);
		
	}
	
	
	/**
	 * Leaves every field at its Java default: parent id, parent type and question type 0, category
	 * null.
	 */
	public QuestionAssociation(boolean for_list){
		
		
	}
	
	public String getDeleteSQL(){
		
		return "";
		
	}
		
	public static String getClearSQLByParentType(int parentType){
		
		return "DELETE FROM "+DB_TABLE_NAME+" WHERE "+col_ParentType.name+"="+parentType;		
		
	}
	
	
	/**
	 * Values are concatenated into the text; for parentId 42 and parentType 2 the result is DELETE
	 * FROM QuestionAssociation WHERE ParentType=2 AND ParentId=42.
	 */
	public static String getDeleteByParent(long parentId, int parentType){
		
		return "DELETE FROM "+DB_TABLE_NAME+" WHERE "+col_ParentType.name+"="+parentType+" AND "+col_ParentId.name+"="+parentId;
		
	}
		
	
	public static String getCountSQL(){
		
		// Counts all rows and returns the count under the column alias qq.
		return "SELECT COUNT(*) as qq FROM "+DB_TABLE_NAME;
		
	}
	
	public static String getSelectByParent(long parentId, int parentType){
		
		return "SELECT * FROM "+DB_TABLE_NAME+" WHERE "+col_ParentType.name+"="+parentType+" AND "+col_ParentId.name+"="+parentId;		
		
	}
	
	

	public long getParentId() {
		return ParentId;
	}

	public void setParentId(long parentId) {
		ParentId = parentId;
	}

	public void setCategory(String category) {
		Category = category;
	}

	public String getCategory() {
		return Category;
	}

	public void setQuestionType(int questionType) {
		QuestionType = questionType;
	}

	public int getQuestionType() {
		return QuestionType;
	}

	public int getParentType() {
		return ParentType;
	}

	public void setParentType(int parentType) {
		ParentType = parentType;
	}
	
}
