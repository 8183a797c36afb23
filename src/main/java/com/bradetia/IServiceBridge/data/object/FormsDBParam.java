/*
 * Builds a SELECT over the FormJson table, always ordered by form name. A WHERE clause on form
 * type is added only after setType has been called, so the default -1 is never used as a filter;
 * setType(2) yields WHERE (<type column> =2).
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.data.entity.FormJson;

public class FormsDBParam {
    private int jobId = -1;
    boolean jobIdSet = false;
    
    private int type = -1;
    boolean typeSet = false;
 
    public String getSelectSQL() {
        String sql = "SELECT * FROM " + FormJson.DB_TABLE_NAME;
        
        String StrWhere = "";
        String StrOrder = "";
        
        if (typeSet){
            StrWhere = " WHERE " + "(" + FormJson.col_FormType.name + " =" + this.getType() + ")";
        }

        StrOrder = " ORDER BY " + FormJson.col_FormName;

        
        sql = sql + " " + StrWhere + " " + StrOrder;
        
        return sql;
    }
    
    public void setJobId(int _jobId) {
        this.jobId = _jobId;
        this.jobIdSet = true;
    }

    public int getJobId() {
        return jobId;
    }
    
    public void setType(int _type) {
        this.type = _type;
        this.typeSet = true;
    }
    
    public int getType(){
        return type;
    }  
    
}
