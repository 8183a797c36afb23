/*
 * Maps a three-column table of (type, TrueID, TempID) rows. It builds the CREATE TABLE, INSERT,
 * DELETE and UPDATE SQL from the static Endesc column descriptors. Inserts are bound either
 * directly to an IStatement or as a Vector of Binder objects, and rows are read back by the
 * descriptors' indices. The descriptor order, the insert column list and the bind positions 1 to 3
 * must stay aligned.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Binder;
import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;

import java.util.Vector;

import org.json.JSONObject;

public class CLCTemp extends IEntity {
	public static String DB_TABLE_NAME = "CLCTemp";

	/**
	 * inflateFromCursor reads each column at its idx, so the cursor must return the columns in
	 * this order.
	 */
	public static Endesc col_type = new Endesc(0,"type","INTEGER");
	public static Endesc col_TrueID = new Endesc(1,"TrueID","INTEGER");
	public static Endesc col_TempID = new Endesc(2,"TempID", "INTEGER");

	/**
	 * The result is CREATE TABLE IF NOT EXISTS 'CLCTemp' (  'type' INTEGER,'TrueID'
	 * INTEGER,'TempID' INTEGER ).
	 */
	public static String DB_TABLE_SCHEMA() {
		String retval = "CREATE TABLE IF NOT EXISTS '"+DB_TABLE_NAME+"'"
				+ " (  "
				+ "'"+col_type.name+"' "+col_type.attr+","
				+ "'"+col_TrueID.name+"' "+col_TrueID.attr+","
				+ "'"+col_TempID.name+"' "+col_TempID.attr
				+ " )";
		return retval;
	}
	
	private int type = 0;
	
	public CLCTemp(int ptype,long TrueID, long TempID){
		this.type = ptype;
		this.TrueID = TrueID;
		this.TempID = TempID;
	}
	
	public CLCTemp(ICursor c) {
		super();
		this.inflateFromCursor(c);
	}

	public CLCTemp(JSONObject o) {
		super();
		this.inflateJSON(o);
	}

	// Creates an empty entity; the flag is not used.
	public CLCTemp(boolean empty) {
	}

	@Override
	public void inflateJSON(JSONObject jsonObject) {
		
	}

	@Override
	public String GetPrepareInsertSQL() {
		return CLCTemp.getPrepareInsertSQL();
	}

	public static String getPrepareInsertSQL() {
		String retval = "INSERT INTO "+DB_TABLE_NAME+"("
				+col_type.name+","
				+col_TrueID.name+","
				+col_TempID.name
				+")"
				+" VALUES (?,?,?)";
		return retval;
	}
	
	@Override
	public void bindInsertStatement(IStatement st) {

		// Positions 1 to 3 follow the column list in getPrepareInsertSQL. If a bind fails, the
		// trace is printed and the statement stays partly bound.
		try {
			st.bind(1, this.getType());
			st.bindLong(2, this.getTrueID());
			st.bindLong(3, this.getTempID());
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Uses the same positions as bindInsertStatement but as deferred Binder objects. type goes
	 * through the _int constructor, and the ids go through fromLong so that they carry Long
	 * values.
	 */
	public Vector getPrepareInsertStatementBinders()
	{
		Vector binders = new Vector();
		
		binders.addElement(new Binder(1,this.getType(),Binder.BindValueTypes._int));
		binders.addElement(Binder.fromLong(2, this.getTrueID()));
		binders.addElement(Binder.fromLong(3,this.getTempID()));
		
		return binders;
	}

	@Override
	public void inflateFromCursor(ICursor cursor)
	{
		// If a read fails, the trace is printed, and fields read before the failure keep their new
		// values.
		try{
			this.setType(cursor.getInteger(col_type.idx));
			this.setTrueID(cursor.getLong(col_TrueID.idx));
			this.setTempID(cursor.getLong(col_TempID.idx));
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The values are written into the SQL text, and a row is deleted only when all three match.
	 * For example, type 2, TrueID 10 and TempID 7 give DELETE FROM CLCTemp WHERE type = 2 AND
	 * TrueID = 10 AND TempID = 7.
	 */
	public String getDeleteSQL() {

		String retval = "DELETE FROM "+DB_TABLE_NAME+" WHERE "
				+col_type.name+" = "+this.getType()
				+" AND "+col_TrueID.name + " = "+this.getTrueID()
				+" AND "+col_TempID.name + " = " + this.getTempID();
		return retval;
	}
	
	/**
	 * Sets TrueID on every row with this type and TempID. For example, (1, 7, 42) gives UPDATE
	 * CLCTemp SET TrueID = 42 WHERE type = 1 AND TempID = 7.
	 */
	public static String getTempIDUpdateSQL(int ptype,long TempID,long NewTrueID){
		String retval = "UPDATE "+ DB_TABLE_NAME +" SET "+ col_TrueID.name+" = "+ NewTrueID+" WHERE "+col_type.name+" = "+ptype+" AND "+col_TempID.name+" = "+TempID;
		return retval;
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	private long TrueID = 0L;
	public long getTrueID() {
		return TrueID;
	}

	public void setTrueID(long trueID) {
		TrueID = trueID;
	}

	private long TempID = 0L;
	public long getTempID() {
		return TempID;
	}

	public void setTempID(long tempID) {
		TempID = tempID;
	}
}
