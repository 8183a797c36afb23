/*
 * Builds the SQL that selects every attachment row of one job, with the job id inlined as a
 * number.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.data.entity.JobAttachment;

public class JobAttachmentDBParam {
	/**
	 * Stays -1 until setJobId is called, and that -1 then appears in the WHERE clause.
	 */
	private long JobId = -1;
	
	public String getSelectSQL() {
		String w = " WHERE ("+ JobAttachment.col_JobId.name + " = " + getJobId()+")";
		return "SELECT * FROM "+ JobAttachment.DB_TABLE_NAME + " "+(w.length() == 0 ? "WHERE 1=2" : w)+" ";
	}

	public void setJobId(long jobId) {
		JobId = jobId;
	}

	public long getJobId() {
		return JobId;
	}

	
}
