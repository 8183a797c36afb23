/*
 * Maps a job attachment (job ID, file name, URL, description) between a database table, JSON read
 * either from an org.json object or from a Gson stream, and plain fields. Objects are filled from
 * JSON or a cursor, then stored by pairing getPrepareInsertSQL with bindInsertStatement, whose
 * four placeholders follow the column order. JSON never supplies the job ID, so callers pass it
 * through the constructor or setJobId. An instance can also serve as a list item labelled by its
 * file name, or as a separator flagged by _asSeparator.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.data.ISelectItem;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.core.entity.Entity2;
import com.bradetia.sb.helpers.JSONHelper;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import org.json.JSONObject;

public class JobAttachment extends IEntity implements ISelectItem, Entity2 {		
	public static String DB_TABLE_NAME = "JobAttachment";
	/**
	 * Each idx is the column's position in DB_TABLE_SCHEMA, so inflateFromCursor reads correctly
	 * only from a cursor whose columns come in table order, such as one from SELECT *.
	 */
	public static Endesc col_JobId = new Endesc(0,"JobId","INTEGER");
	public static Endesc col_FileName = new Endesc(1,"FileName","TEXT");
	public static Endesc col_URL = new Endesc(2,"URL","TEXT");
	public static Endesc col_description = new Endesc(3,"Description","TEXT");		
	
	private long JobId = 0;
	private String FileName = "";
	private String URL = "";
	private String _description = "";
	
	public static String DB_TABLE_SCHEMA() {
		
		return "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' ( " + 
														"'" + col_JobId.name + "' " + col_JobId.attr + "," +
														"'" + col_FileName.name + "' " + col_FileName.attr + "," +
														"'" + col_URL.name + "' " + col_URL.attr + "," +
														"'" + col_description.name + "' " + col_description.attr +
														" )";
	}
	public String _sepDate;
	public boolean _asSeparator = false;
	public JobAttachment() {
		
	}
	public JobAttachment(boolean _asSeparator){
		this._asSeparator = _asSeparator;
	}
	public JobAttachment(ICursor cursor) {
		this.inflateFromCursor(cursor);
	}
	/**
	 * The job ID is set first because inflateJSON reads only Name, Link and Description and leaves
	 * the job ID untouched.
	 */
	public JobAttachment(JSONObject j,long jobId){
		this.setJobId(jobId);
		inflateJSON(j);
	}
	@Override
	public String GetPrepareInsertSQL() {
		return JobAttachment.getPrepareInsertSQL();
	}
	
	public static String getPrepareInsertSQL() {
		String sql = "INSERT INTO " + DB_TABLE_NAME + " (" + 
				col_JobId.name + "," +
				col_FileName.name + "," +
				col_URL.name + ","+
				col_description.name  + 
				") VALUES (?,?,?,?)";
		
		return sql;
	}
	
	public void bindInsertStatement(IStatement stmt) {
		
		// Indexes are 1-based and match the four ? placeholders in column order; a bind failure is
		// printed and swallowed, which leaves the statement partly bound.
		try {
			stmt.bindLong(1, this.getJobId());
			stmt.bind(2, this.getFileName());
			stmt.bind(3, this.getURL());
			stmt.bind(4, _description);
		}
		catch(Exception e) {
			e.printStackTrace();
		}		
	}	
	@Override
	public void inflateFromCursor(ICursor cursor) 
	{		
		try {
			setJobId(cursor.getLong(JobAttachment.col_JobId.idx));
			setFileName(cursor.getString(JobAttachment.col_FileName.idx));
			setURL(cursor.getString(JobAttachment.col_URL.idx));
			_description = cursor.getString(JobAttachment.col_description.idx);
		}
		catch(Exception e) {
			e.printStackTrace();
		}		
	}
	@Override
	public void inflateFromReader(JsonReader reader) throws Exception
	{
		
	    reader.beginObject();
	    while (reader.hasNext()) {
	      String name = reader.nextName();
	      // Null values are skipped before dispatch because nextString would throw on a null
	      // token, so a null field keeps its current value.
	      if(reader.peek() == JsonToken.NULL){
      			reader.skipValue();
      			continue;
	      }
	      if (name.equals("Name")) {
        		  setFileName(reader.nextString());
	      }
	      else if (name.equals("Link")) {
        		  setURL(reader.nextString());
	      }
	      else if (name.equals("Description")) {
	    	  		_description = reader.nextString();
	      }
	      else {
	        // Unknown keys are skipped whole, nested values included, so the reader stays
	        // positioned on the next name.
	        reader.skipValue();
	      }
	    }
	    reader.endObject();
	}
	  @Override
	public void inflateJSON(JSONObject j)
	{
		  setFileName(JSONHelper.getOptionalStringValue(j, "Name"));
		  setURL(JSONHelper.getOptionalStringValue(j, "Link"));
		  if(!j.isNull("Description")) {
			  _description = j.optString("Description");
		  }
	}
	/**
	 * Deletes every attachment of this object's job, not only this row, since the table has no
	 * per-row key.
	 */
	public String getDeleteSQL() {
		return "DELETE FROM " + JobAttachment.DB_TABLE_NAME + " WHERE " + JobAttachment.col_JobId.name + "=" + this.getJobId();
	}
	/**
	 * The LEFT JOIN leaves the Job columns NULL where no job has this JobId, so the query returns
	 * orphaned attachments.
	 */
	public static String getCleanSQL() {
		return " SELECT p.* FROM " + JobAttachment.DB_TABLE_NAME + " p " +
	    			" LEFT JOIN " + Job.DB_TABLE_NAME + " j ON j." + Job.col_jobID.name + " = p." + col_JobId.name  +
	    			" WHERE (j." + Job.col_jobID.name + " IS NULL)";
	}

	public String getDisplayLabel() {
		return getFileName();
	}
	public long getJobId() {
		return JobId;
	}
	public void setJobId(long jobId) {
		JobId = jobId;
	}
	public String getFileName() {
		return FileName;
	}
	
	public void setFileName(String fileName) {
		FileName = fileName;
	}
	public String getURL() {
		return URL;
	}
	public void setURL(String uRL) {
		URL = uRL;
	}
	/**
	 * Picks the type from the URL suffix: "doc.pdf" gives 2, "a.png" gives 0, anything else 3;
	 * endsWith is case-sensitive, so "A.PDF" gives 3.
	 */
	public int getKBItemType()
	 {
		int type = 0;
		 if(URL.endsWith(".pdf"))
		 {
			 type = 2;
		 }
		 else if(URL.endsWith(".jpg") || URL.endsWith(".jpeg") || URL.endsWith(".png") || URL.endsWith(".bmp") || URL.endsWith(".gif"))
		 {
			 type = 0;
		 }
		 else 
		 {
			 type = 3;
		 }
		 
		return type;
	 }
	public String getDescription() {
		return _description;
	}
}
