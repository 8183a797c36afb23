/*
 * Builds SELECT and DELETE statements for the photo table from an optional job id and type, plus a
 * name for deletes. Each criterion that was set adds one condition: the first opens the WHERE
 * clause and the rest join it with AND.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.data.entity.Photo;
import com.bradetia.IServiceBridge.utils.StringUtilis;

public class PhotosDBParam {
	private long jobID = -1;
	private String name;
	boolean idSet = false;
	private int type = -1;
	boolean typeSet = false;
	
	/**
	 * The name is not used here. Example: setJobID(12) and setType(2) give a WHERE with the job
	 * condition, then AND with the type condition.
	 */
	public String getSelectSQL()
	{
		String rez = "SELECT * FROM " + Photo.DB_TABLE_NAME;
		String where = "";		
		if (idSet)
		{
			where += (where.length() > 0) ? " AND " : " WHERE "; 
			where += " (" + Photo.col_jobID.name + " =" + getJobID() + ")";
		}
		if (typeSet)
		{
			where += (where.length() > 0) ? " AND " : " WHERE "; 
			where += " (" + Photo.col_type.name + " =" + getType() + ")";
		}		
		String shortRez = rez + " " + where + " ";		
		return shortRez;
	}

	/**
	 * With no criterion set, the statement has no WHERE clause and so covers every row of the
	 * table.
	 */
	public String getDeleteSQL()
	{
		String rez = "DELETE FROM " + Photo.DB_TABLE_NAME;
		String where = "";		
		if (idSet)
		{
			where += (where.length() > 0) ? " AND " : " WHERE ";
			where += " (" + Photo.col_jobID.name + " =" + getJobID() + ")";
		}
		if (typeSet)
		{
			where += (where.length() > 0) ? " AND " : " WHERE ";
			where += " (" + Photo.col_type.name + " =" + getType() + ")";
		}

		if (!StringUtilis.strIsEmpty(getName()))
		{
			where += (where.length() > 0) ? " AND " : " WHERE ";
			// double quotes are doubled so the name stays inside the SQL literal
			where += " (" + Photo.col_name.name + " =\"" + getName().replace("\"", "\"\"") + "\")";
		}

		String shortRez = rez + " " + where;
		return shortRez;
	}

	public long getJobID() {
		return jobID;
	}

	public void setJobID(long jobID) {
		this.jobID = jobID;
		idSet = true;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
		typeSet = true;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return this.name;
	}
}
