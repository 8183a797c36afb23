/*
 * Builds the SQL that loads kit instances with the description, name, number and lock-items
 * columns of their kit, optionally limited to one job.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.data.entity.Kit;
import com.bradetia.IServiceBridge.data.entity.KitInstance;

public class KitInstanceDBParam {
    private long jobID = -1;
    boolean jobIDSet = false;

    public String getSelectSQL() {

        String fields = " KI.*, K."+KitInstance.col_KitDescription.name + ",K."+KitInstance.col_KitName.name
                        +",K."+KitInstance.col_KitNumber.name
                        +",K."+KitInstance.col_LockItems.name
                        +" ";
        // The LEFT JOIN keeps instances whose kit row is missing, with NULL in the kit columns.
        String table = KitInstance.DB_TABLE_NAME + " KI "
                +" " +
                 " LEFT JOIN " + Kit.DB_TABLE_NAME + " K " +
                    " ON K." + Kit.col_KitID.name + "=KI." + KitInstance.col_KitID.name
        +" ";
        // Without setJobID there is no WHERE clause, so every kit instance is returned.
        String w = jobIDSet ? " WHERE (" + KitInstance.col_JobID.name + " = " + getJobID() + ")"
                : ""; // by id

        return "SELECT " + fields + " FROM " + table + " " + " " + w + " " ;
    }

    public void setJobID(long jobID) {
        this.jobID = jobID;
        jobIDSet = true;
    }

    public long getJobID() {
        return jobID;
    }
}
