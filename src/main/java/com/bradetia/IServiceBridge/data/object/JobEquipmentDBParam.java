/*
 * Builds the SQL that selects all equipment rows of one job. The job id defaults to -1 and is
 * inlined as a number, so setJobId must be called before getSelectSQL.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.data.entity.JobEquipment;

public class JobEquipmentDBParam {
    private long JobId = -1;

    public JobEquipmentDBParam() {
    }

    public String getSelectSQL() {
        String w = " WHERE ("+ JobEquipment.col_JobId.name + " = " + getJobId()+")";
        return "SELECT * FROM "+ JobEquipment.DB_TABLE_NAME + " "+(w.length() == 0 ? "WHERE 1=2" : w)+" ";
    }

    public void setJobId(long jobId) {
        JobId = jobId;
    }

    public long getJobId() {
        return JobId;
    }
}
