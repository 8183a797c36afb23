/*
 * Builds a SELECT over the third-party biller table, filtered by job id or line id.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.data.entity.ThirdPartyBiller;

public class ThirdPartyBillerDBParam {
	private long jobID = -1L;
	/**
	 * The flags record whether a setter ran, so the filter does not depend on the -1 default.
	 */
	boolean jobIDSet = false;
	private long lineID = -1L;
	boolean lineIDSet = false;
	

	public String getSelectSQL() {
		String link = "SELECT * FROM " + ThirdPartyBiller.DB_TABLE_NAME;
		String strWhere = "";

		if (jobIDSet) {
			strWhere = " WHERE (" + ThirdPartyBiller.col_jobID.name + " = "
					+ getJobID() + ")";
		}

		// This check runs after the job filter and replaces it, so when both ids are set only the
		// line id filters.
		if (lineIDSet) {
			strWhere = " WHERE (" + ThirdPartyBiller.col_jobLineID.name + " = "
					+ getLineID() + ")";
		}

		// With no filter set, WHERE 1=2 makes the query return no rows.
		link += " " + ((strWhere.length() == 0) ? "WHERE 1=2" : strWhere) + " ";

		return link;
	}

	public void setJobID(long jobID) {
		this.jobID = jobID;
		jobIDSet = true;
	}

	public long getJobID() {
		return jobID;
	}

	public void setLineID(long lineID) {
		this.lineID = lineID;
		lineIDSet = true;
	}

	public long getLineID() {
		return lineID;
	}
	
}
