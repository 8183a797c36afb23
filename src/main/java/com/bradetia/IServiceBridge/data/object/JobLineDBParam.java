/*
 * Builds the SQL that loads the lines of one job together with the lock-items flag of the kit each
 * line belongs to.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.data.entity.JobLine;
import com.bradetia.IServiceBridge.data.entity.Kit;
import com.bradetia.IServiceBridge.data.entity.KitInstance;

public class JobLineDBParam {
    private long jobID = -1;

    public JobLineDBParam() {
    }

    public String getSelectSQL() {
    	String fieldLockItems = "K." + Kit.col_LockItems.name;
		// The CASE turns a NULL LockItems into 0, so lines with no kit, or whose kit row is
		// missing, report 0.
		String fields = " JL.*"
		+" ,(CASE WHEN " + fieldLockItems + " IS NULL THEN 0 ELSE " + fieldLockItems + " END) AS " +  JobLine.col_LockItems.name 
		+"";
		
		String table = JobLine.DB_TABLE_NAME + " as JL"
		+" " +
		" LEFT JOIN " + KitInstance.DB_TABLE_NAME + " KI " +
		" on KI." + KitInstance.col_KitInstID.name + "=JL." + JobLine.col_KitInstId.name

		+" LEFT JOIN " + Kit.DB_TABLE_NAME + " K " +
		" on KI." + KitInstance.col_KitID.name + "=K." + Kit.col_KitID.name
		+" ";
        
		// A line is kept when it belongs to the job and either has kit instance id 0 or its kit
		// instance is recorded on the same job. The job id is inlined twice.
		String w = " WHERE ("+ JobLine.col_jobID.name + " = " + getJobID() +" AND " +
				"(JL." + JobLine.col_KitInstId.name +" =0 OR KI."+KitInstance.col_JobID.name+ "="+getJobID()+")" +
		")";
		return "SELECT "+fields+ " FROM "+table+" "+w+" ";
    }

    public void setJobID(long jobID) {
        this.jobID = jobID;
    }

    public long getJobID() {
        return jobID;
    }
}
