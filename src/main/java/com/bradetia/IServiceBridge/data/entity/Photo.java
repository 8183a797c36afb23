/*
 * Models a job picture in the local "Photo2" table and moves it between SQL storage and
 * web-service JSON. A photo is read from a cursor by column position, or from a JSON object or
 * streaming reader. Both JSON paths mark it as online. It is written either by binding an
 * IStatement directly or as a vector of Binders, both numbered to match the placeholders of
 * getPrepareInsertSQL. Static helpers build the selects, updates and deletes. These are keyed by
 * job id, by picture type, or by file name, which serves as the row key for deletes and for the
 * synced and deleted flags.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Binder;
import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.core.entity.Entity2;
import com.bradetia.sb.helpers.JSONHelper;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.util.Calendar;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONObject;

public class Photo extends IEntity implements Entity2 {
	
	/**
	 * Prefix for the generated file names of job pictures. Type 4 builds its name with its own
	 * prefix instead.
	 */
	static final String _PREFIX = "JobPic"; 
	public static String DB_TABLE_NAME = "Photo2";
	
	public static Endesc col_jobID = new Endesc(0, "jobID", "INTEGER");
	public static Endesc col_name = new Endesc(1, "name", "TEXT");
	public static Endesc col_type = new Endesc(2, "type", "INTEGER");
	public static Endesc col_notes = new Endesc(3, "notes", "TEXT");
	public static Endesc col_isOnline = new Endesc(4, "isOnline", "INTEGER");
	public static Endesc col_url = new Endesc(5, "url", "TEXT");
	public static Endesc col_isSynced = new Endesc(6, "isSynced", "INTEGER");
	public static Endesc col_isDeleted = new Endesc(7, "isDeleted", "INTEGER");
	public static Endesc col_orderInGroup = new Endesc(8, "orderInGroup", "INTEGER");
	/**
	 * Holds epoch milliseconds, which is why it is an INTEGER and not a DATE column.
	 */
	public static Endesc col_createdOn = new Endesc(9, "createdOn", "INTEGER");
	
	
	public static String DB_TABLE_SCHEMA() {
		 String sql = "CREATE TABLE IF NOT EXISTS '"+ DB_TABLE_NAME + "' ( "
				            	+ "'" + col_jobID.name + "' " + col_jobID.attr+","
				            	+ "'" + col_name.name + "' " +  col_name.attr+","
				            	+ "'" + col_type.name + "' " +  col_type.attr+","
				            	+ "'" + col_notes.name + "' " + col_notes.attr+","
				            	+ "'" + col_isOnline.name + "' " + col_isOnline.attr+","
				            	+ "'" + col_url.name + "' " + col_url.attr+","
				            	+ "'" + col_isSynced.name + "' " + col_isSynced.attr+","
				            	+ "'" + col_isDeleted.name + "' " + col_isDeleted.attr+","
				            	+ "'" + col_orderInGroup.name + "' " + col_orderInGroup.attr+","
				            	+ "'" + col_createdOn.name + "' " + col_createdOn.attr
				            	+ " )";
		return sql;
	}

	private long jobID;
	private String name = "";
	//1- before, 2- after, 3- sb
	private int type;
	private String notes = "";
	
	/**
	 * The four flags are persisted as INTEGER columns through bindBoolean and read back with
	 * getBoolean2.
	 */
	private boolean _isOnline = false;
	private String _url = null;
	private boolean _isSynced = false;
	private boolean _isDeleted = false;
	
	private int _orderInGroup;
	
	/**
	 * Milliseconds since the epoch. It stays 0 until it is set or parsed from CreatedOn.
	 */
	private long _createdOn;
	
	public Photo(){}
	
	/**
	 * Builds a unique file name from the type: for example, jobID 42, type 1 and seq 3 give
	 * JobPic_B_42_3_<random UUID>.jpg. Types 2, 5, 6 and 7 differ only in the letter. Any type
	 * outside 1 to 7 keeps the empty default name.
	 */
	public Photo(long jobID, int type, int seq) {
		setJobID(jobID);
		this.type = type;
		if (type == 1)
			setName(_PREFIX+"_B_"+jobID+"_"+seq+"_"+UUID.randomUUID().toString()+".jpg");
		if (type == 2)
			setName(_PREFIX+"_A_"+jobID+"_"+seq+"_"+UUID.randomUUID().toString()+".jpg");
		if (type == 5)
			setName(_PREFIX+"_P_"+jobID+"_"+seq+"_"+UUID.randomUUID().toString()+".jpg");
		if (type == 6)
			setName(_PREFIX+"_R_"+jobID+"_"+seq+"_"+UUID.randomUUID().toString()+".jpg");
		if (type == 7)
			setName(_PREFIX+"_D_"+jobID+"_"+seq+"_"+UUID.randomUUID().toString()+".jpg");
		
		
		// Type 3 has no UUID, so the same job and sequence always produce the same .sb name, for
		// example JobPic_S_42_3.sb.
		if (type == 3)
			setName(_PREFIX+"_S_"+jobID+"_"+seq+".sb");
		
		// Type 4 uses the TCS_ prefix and embeds the current time formatted by DateUtils.Cal2Str2
		// before the sequence and UUID.
		if (type == 4)
		   setName("TCS_"+jobID+"_"+DateUtils.Cal2Str2(Calendar.getInstance())+"_"+seq+"_"+UUID.randomUUID().toString()+".sb");
	}
	
	public Photo(boolean emtyObject) {
	}

	public Photo(final ICursor cursor) {
		inflateFromCursor(cursor);
	}
	
	public Photo(JSONObject json)
	{
		inflateJSON(json);
	}

	@Override
	public String GetPrepareInsertSQL() {
		return getPrepareInsertSQL();
		
	}
	
	public static String getPrepareInsertSQL() {
		String sql = "INSERT INTO " + DB_TABLE_NAME + "("
		                +col_jobID.name+","
						+col_name.name+","
						+col_type.name+","
						+col_notes.name+","
						+col_isOnline.name+","
						+col_url.name+","
						+col_isSynced.name+","
						+col_isDeleted.name+","
						+col_orderInGroup.name+","
						+col_createdOn.name
						+") VALUES (?,?,?,?,?,?,?,?,?,?)";
		return sql;
	}
	
	/**
	 * Parameters are 1-based and must follow the column order of getPrepareInsertSQL. Any
	 * exception is printed and swallowed, so binding stops at the failing index and the caller is
	 * not told.
	 */
	@Override
	public void bindInsertStatement(final IStatement stmt) {
		try {
			stmt.bindLong(1, getJobID());
			stmt.bind(2, getName());
			stmt.bind(3, getType());
			stmt.bind(4, getNotes());
			stmt.bindBoolean(5, this._isOnline);
			// A missing URL is stored as SQL NULL, which inflateFromCursor checks for, rather than
			// as a string.
			if (this._url != null)
			    stmt.bind(6, this._url);
			else 
				stmt.bindNull(6);
			stmt.bindBoolean(7,this._isSynced);
			stmt.bindBoolean(8,this._isDeleted);
			stmt.bindInteger(9, this._orderInGroup);
			stmt.bindLong(10, this._createdOn);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Produces the same ten values as bindInsertStatement, in the same order, as Binder objects
	 * that can be applied to a statement later. The URL again falls back to a null binder.
	 */
	public Vector getPrepareInsertStatementBinders() {
		Vector binders = new Vector();
		binders.addElement(Binder.fromLong(1, getJobID()));
		binders.addElement(new Binder(2, getName(), 1));
		binders.addElement(new Binder(3, getType(), 0));
		binders.addElement(new Binder(4, getNotes(), 1));
		binders.addElement(Binder.fromBoolean(5, this._isOnline));
		if (this._url != null)
		    binders.addElement(new Binder(6, this._url, 1));
		else 
		    binders.addElement(Binder.fromNull(6));
		
		binders.addElement(Binder.fromBoolean(7,this._isSynced));
		binders.addElement(Binder.fromBoolean(8,this._isDeleted));
		binders.addElement(Binder.fromInteger(9, this._orderInGroup));
		binders.addElement(Binder.fromLong(10, this._createdOn));
		return binders;
	}

	/**
	 * Reads by each descriptor's position, so the cursor's columns must be in DB_TABLE_SCHEMA
	 * order, as with getSelectSQL. An exception part way through is printed and leaves the
	 * remaining fields unchanged.
	 */
	@Override
	public void inflateFromCursor(final ICursor cursor) {
		try {
			setJobID(cursor.getLong(col_jobID.idx));
			setName(cursor.getString(col_name.idx));
			setType(cursor.getInteger(col_type.idx));
			setNotes(cursor.getString(col_notes.idx));
			
			this._isOnline = cursor.getBoolean2(col_isOnline.idx);
			// When the column is NULL, _url is not assigned and keeps whatever it held before.
			if (!cursor.isNull(col_url.idx))
				this._url = cursor.getString(col_url.idx);
			 
			this._isSynced = cursor.getBoolean2(col_isSynced.idx);
			
			this._isDeleted = cursor.getBoolean2(col_isDeleted.idx);
			
			this._orderInGroup = cursor.getInteger(col_orderInGroup.idx);
			this._createdOn = cursor.getLong(col_createdOn.idx);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Streams one JSON object and sets the online flag before reading. Unknown keys are skipped,
	 * so new server fields do not break parsing.
	 */
	@Override
	public void inflateFromReader(JsonReader reader) throws Exception {
		setOnline(true);
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			
			// Null values are consumed before the name is matched, so a JSON null leaves the
			// current field value in place instead of throwing on nextString or nextLong.
			if (reader.peek() == JsonToken.NULL) {
				reader.skipValue();
			} else if (name.equals("JobId")) {
				this.setJobID(reader.nextLong());	
			} else if (name.equals("OriginalFileName")) {
				this.setName(reader.nextString());
			} else if (name.equals("PictureType")) {
				this.setType(reader.nextInt());
			} else if (name.equals("Notes")) {
				this.setNotes(reader.nextString());
			} else if (name.equals("Link")) {
				this.setURL(reader.nextString());
			} else if (name.equals("Order")) {
				this._orderInGroup = reader.nextInt();
			} else if (name.equals("CreatedOn")) {
				// A CreatedOn value that fails to parse is swallowed and _createdOn keeps its
				// previous value. The value has already been consumed, so the loop stays aligned.
				try {
				  java.util.Calendar createdOn = DateUtils.parseMSEvilDate(reader.nextString());
				  this._createdOn = createdOn.getTimeInMillis();
				}catch(Exception dE) {
					
				}
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}
	
	
	/**
	 * Absent keys fall back to defaults, such as 0 for JobId, PictureType and Order, and null for
	 * Link. Any exception while parsing CreatedOn is swallowed, leaving _createdOn unchanged, and
	 * the photo is still marked online.
	 */
	@Override
	public void inflateJSON(JSONObject json) {
		setJobID(json.optLong("JobId"));
		setName(JSONHelper.getOptionalStringValue(json, "OriginalFileName"));
		setType(json.optInt("PictureType"));
		setNotes(JSONHelper.getOptionalStringValue(json, "Notes"));
		setURL(JSONHelper.getOptionalStringValue(json, "Link", null));
		
		
		this._orderInGroup = json.optInt("Order");
		try {
		String createdOnStr = json.optString("CreatedOn", "");
		java.util.Calendar createdOn = DateUtils.parseMSEvilDate(createdOnStr);
		
		this._createdOn = createdOn.getTimeInMillis();
		
		} catch(Exception dE){}
		
		setOnline(true);
	}

	/**
	 * The job id is concatenated as a number, and only types 1, 2, 5, 6 and 7 are returned; types
	 * 3 and 4 are left out.
	 */
	public static String getSelectJobPhotos(long jobID)	{
		return "select * from "+DB_TABLE_NAME+" where "+col_jobID.name+"="+jobID+" and ("+col_type.name+"=1 or "+col_type.name+"=2 or "+col_type.name+"=6 or "+col_type.name+"=5 or "+col_type.name+"=7)"; 
	}
	
	/**
	 * Placeholder order is notes, then job id, then name, which getPrepareNotesUpdateBinders
	 * follows.
	 */
	public String getPrepareNotesUpdateSQL() {
		return "UPDATE " + DB_TABLE_NAME + " SET "
			          		+ col_notes.name + " = ? "
			          		+" WHERE " + col_jobID.name + " = ? AND "
			          		+col_name.name+" = ?";
		}

	public Vector getPrepareNotesUpdateBinders() {
		Vector binders = new Vector();
		binders
		  .addElement(new Binder(1, getNotes(),
				1));
		
		binders.addElement(Binder.fromLong(2, getJobID()));
		binders.addElement(new Binder(3, getName(),1));
		
				
		return binders;
    }
	
	// Doubles single quotes so a name can be placed inside an SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Matches on name alone, so every row with that file name is deleted whatever its job id. A
	 * name such as O'Neil becomes 'O''Neil' inside the literal.
	 */
	public String getDeleteSQL() {
		String sql = "DELETE FROM "+DB_TABLE_NAME+" WHERE "+col_name.name+"='"+escapeSql(getName())+"'";
		return sql;
	}
	
	public static String getDeleteSQL(String name)
	{
		return "DELETE FROM "+DB_TABLE_NAME+" WHERE "+col_name.name+"='"+escapeSql(name)+"'";
	}
	
	/**
	 * Deletes the same five picture types that getSelectJobPhotos returns, leaving type 3 and type
	 * 4 rows for the job.
	 */
	public static String getJobsPhotosDeleteSQL(long jobId)
	{
		return "DELETE FROM "+DB_TABLE_NAME+" WHERE "+col_jobID.name+"="+jobId+" AND ("+col_type.name+"=2 OR "+col_type.name+"=1 OR "+col_type.name+"=5 OR "+col_type.name+"=6 OR "+col_type.name+"=7)";
	}

    public static String getSelectSQL() {
        String sql = "SELECT * FROM " + DB_TABLE_NAME;
        return sql;
    }

	public static String getCountSQL() {
		String sql = "SELECT Count(*) FROM "+DB_TABLE_NAME;
		return sql;
	}

    public static String getClearSQL() {
        String sql = "DELETE FROM " + DB_TABLE_NAME;
        return sql;
    }
    
    /**
     * The left join keeps photos whose job id has no matching Job row, which shows up as a NULL j
     * side. Type 4 pictures are never returned.
     */
    public static String getJobsImagesCleanSQL() {
    	String sql = " SELECT p.* FROM "
            	 +DB_TABLE_NAME+" p LEFT JOIN "+Job.DB_TABLE_NAME+" j ON j."+Job.col_jobID.name+" = p."+col_jobID.name
                 +" WHERE (j."+Job.col_jobID.name+" IS NULL) AND p."+col_type.name+"!=4";
    	
      return sql;
   }
    
    /**
     * Re-points every photo of the old job to the new id, whatever its type.
     */
    public static String getJobIdUpdateSQL(long newJob, long oldJobID){
    	String sql = "UPDATE " + DB_TABLE_NAME + " SET " + col_jobID.name + " = "+newJob+" WHERE " + col_jobID.name + " = "+oldJobID;
    	return sql;
    }
    
    
    /**
     * Unlike getJobIdUpdateSQL, this moves only types 1, 2, 5, 6 and 7; type 3 and 4 rows stay on
     * the estimate id.
     */
    public static String getMovePicsFromEstimateToJobSQL(long estimatejobid,long jobID)
    {
    	return "UPDATE " + DB_TABLE_NAME + " SET " + col_jobID.name + " = "+jobID+" WHERE " + col_jobID.name + " = "+estimatejobid+" AND "+col_type.name+" IN (1,2,5,6,7)";
   }

	/**
	 * These three updates set a flag by file name, so every row sharing the name is changed.
	 */
	public static String getSetSyncedSQL(String name) {
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_isSynced.name + "=1 WHERE "+col_name.name+"='"+escapeSql(name)+"'"; 
	}
	
	public static String getSetNotSyncedSQL(String name) {
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_isSynced.name + "=0 WHERE "+col_name.name+"='"+escapeSql(name)+"'"; 
	}
	
	public static String getSetDeletedSQL(String name) {
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_isDeleted.name + "=1 WHERE "+col_name.name+"='"+escapeSql(name)+"'"; 
	}
	
	/**
	 * Copies type, order and creation time from the server copy. Notes are copied only when
	 * updateNotes is true. Name, job id, URL and the local flags are left as they were.
	 */
	public void updateFromWebPhoto(Photo webPhoto, boolean updateNotes) {
	   if (updateNotes)
	     this.setNotes(webPhoto.getNotes());
	   
	   this.setType(webPhoto.getType());
	   this._orderInGroup = webPhoto._orderInGroup;
	   this._createdOn = webPhoto._createdOn;
	}

	public long getJobID() {
		return jobID;
	}

	public void setJobID(long jobID) {
		this.jobID = jobID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}
	
	public String getURL() {
		return _url;
	}
    
	public void setURL(String v) {
		_url = v;
	}
	
    public void setOnline(boolean v) {
    	_isOnline = v;
    }
    
	public boolean isOnline(){
		return _isOnline;
	}
	
	public void setSynced(boolean v) {
		_isSynced = v;
	}
	
	public boolean isSynced(){
		return _isSynced;
	}
	
	public void setDeleted(boolean v) {
		_isDeleted = v;
	}
	
	public boolean isDeleted(){
		return _isDeleted;
	}


	
	public void setOrderInGroup(int v) {
		_orderInGroup = v;
	}
	
	public int getOrderInGroup(){
		return _orderInGroup;
	}

	public void setCreatedOn(long date) {
		 _createdOn = date;
	}

	public long getCreatedOn() {
		return _createdOn;
	}
}
