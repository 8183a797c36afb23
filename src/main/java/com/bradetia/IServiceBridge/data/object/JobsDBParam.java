/*
 * Builds the SQL that lists jobs, each joined with its payment row and its type-3 photo row.
 * Results can be filtered by optional start-date bounds, a sub-status list or a single job id, and
 * optionally ordered. Setters only store values; getSelectSQL assembles the query from whatever is
 * set when it is called.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.JobPayed;
import com.bradetia.IServiceBridge.data.entity.Photo;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;

import java.util.Calendar;

public class JobsDBParam {
    private Calendar startDate = null;
    private Calendar endDate = null;
    private String orderBy = null;
    private String jobsFilter = "";
    private int id = -1;
    /**
     * Set only by setId and never cleared, so once an id is given every later query selects that
     * job alone.
     */
    boolean idSet = false;
    

    public JobsDBParam() {
    }

    public String getSelectSQL() {

        // jpID is the payment row's job id, or -1 when the job has no payment row. hasSignature is
        // 1 when a type-3 photo row joins and 0 otherwise.
        String fields = "j.* , ("
                + "CASE WHEN p."+ JobPayed.col_jobID.name + " IS NULL THEN -1 "
                + "ELSE p."+ JobPayed.col_jobID.name + " END) as " 
                +Job.col_jpID.name
                +", ("+ "CASE WHEN s."+ Photo.col_name.name + " IS NULL THEN 0 "
                        + "ELSE 1 END) as " + Job.col_hasSignature.name + "";
    	String table = Job.DB_TABLE_NAME + " j "
    	+" LEFT JOIN "+ JobPayed.DB_TABLE_NAME + " p "+
    	" ON j."+ Job.col_jobID.name + " = p."+ JobPayed.col_jobID.name 
    	+" LEFT JOIN "+ Photo.DB_TABLE_NAME + " s " +
    	" ON j."+ Job.col_jobID.name + " = s."+ Photo.col_jobID.name +" AND s."+Photo.col_type.name+"=3" 
    	+" ";
    	String w = "";
        if (startDate != null) {
        	// Each filter opens the clause with WHERE when it comes first, and with AND otherwise.
        	// Both date bounds compare inclusively against the start-date column.
        	w += StringUtilis.strIsEmpty(w) ? " WHERE " : " AND ";
            w += Job.col_startDate.name  + ">='"+ DateUtils.formatISO8601Date(startDate)+"'";
        }
        if (endDate != null) {
        	w += StringUtilis.strIsEmpty(w) ? " WHERE " : " AND ";
            w += Job.col_startDate.name  +"<='"+ DateUtils.formatISO8601Date(endDate)+"'";
        }
        if (!StringUtilis.strIsEmpty(jobsFilter)) {
        	w += StringUtilis.strIsEmpty(w) ? " WHERE " : " AND ";
            // jobsFilter is pasted into the IN list as is, so it must already be a comma-separated
            // list of SQL values; for example "1,2" gives "IN (1,2)".
            w += Job.col_subStatusID.name +" IN ("+ jobsFilter +")";
        }
    	// An id replaces all date and status filters rather than adding to them.
    	w = idSet ? " WHERE (j."+ Job.col_jobID.name + " ="+ getId() +")"
    			: w; // by id
        return "SELECT "+fields +" FROM "+table+" " + " "+ w + " " +
        ( !StringUtilis.strIsEmpty(orderBy)   ?  " ORDER BY " + orderBy : "");
    }

    public Calendar getStartDate() {
		return startDate;
	}

	public void setStartDate(Calendar startDate) {
		this.startDate = startDate;
	}

	public Calendar getEndDate() {
		return endDate;
	}

	public void setEndDate(Calendar endDate) {
		this.endDate = endDate;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public String getJobsFilter() {
		return jobsFilter;
	}

	public void setJobsFilter(String jobsFilter) {
		this.jobsFilter = jobsFilter;
	}

	public void setId(int id) {
		this.id = id;
		this.idSet = true;
	}

	public int getId() {
		return id;
	}

    
}
