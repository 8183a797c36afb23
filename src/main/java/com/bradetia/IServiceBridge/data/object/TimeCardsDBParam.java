/*
 * Builds the SQL text that reads stored time-card blocks whose block date lies in an inclusive
 * range, giving each row a time code name and role name. The instance holds no state, so one
 * object can build queries for any number of ranges through getSelectSQL.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.data.entity.TimeCardBlock;
import com.bradetia.IServiceBridge.data.entity.TimeCardCode;
import com.bradetia.IServiceBridge.data.entity.TimeCardRole;
import com.bradetia.IServiceBridge.utils.DateUtils;

import java.util.Calendar;

public class TimeCardsDBParam{
    
    public TimeCardsDBParam() {
        super();
    }
    
    /**
     * The LEFT JOINs match on both the id and the employee id, so a code or role row belonging to
     * another employee is never used. A block with no match still appears, with NULL joined
     * columns, which is what sends the CASE to the block's own stored name.
     */
    public String getSelectSQL(Calendar startDate, Calendar endDate)
    {
        // Prefer the joined code/role names, falling back to the names stored on the block
        String selectQuery = "SELECT TB.* " + 
                ",CASE WHEN TC." + TimeCardCode.col_CodeName.name + " IS NULL " +
                " THEN TB." + TimeCardBlock.col_TimeCodeName.name +
                " ELSE TC." + TimeCardCode.col_CodeName.name + 
                " END " + 
                " as " + TimeCardBlock.col_TimeCodeName.name +
                " ,CASE WHEN TR." + TimeCardRole.col_SubType.name + " IS NULL " +
                " THEN TB." + TimeCardBlock.col_RoleName.name +
                " ELSE TR." + TimeCardRole.col_SubType.name + 
                " END " + 
                " as " + TimeCardBlock.col_RoleName.name +
                
                " FROM " + TimeCardBlock.DB_TABLE_NAME + " as TB" + 
                " LEFT JOIN " + TimeCardCode.DB_TABLE_NAME + " as TC  ON TC." + TimeCardCode.col_TimeCodeId.name + "=TB." + TimeCardBlock.col_TimeCodeId.name + 
                " AND TC." + TimeCardCode.col_EmployeeId.name + "=TB." + TimeCardBlock.col_EmployeeId.name +
                " LEFT JOIN " + TimeCardRole.DB_TABLE_NAME + " as TR  ON TR." + TimeCardRole.col_SubTypeId.name + "=TB." + TimeCardBlock.col_SubTypeId.name + 
                " AND TR." + TimeCardRole.col_EmployeeId.name + "=TB." + TimeCardBlock.col_EmployeeId.name +
                "";
        //Add conditions for date
        String whereClause = 
                " WHERE TB." + TimeCardBlock.col_TimeBlockDate.name + ">='" + DateUtils.formatISO8601Date(startDate) + "' " +
                "   AND TB." + TimeCardBlock.col_TimeBlockDate.name + "<='" + DateUtils.formatISO8601Date(endDate) + "' " + 
                "";
        
        
        // The WHERE clause must follow the joins. Both bounds are inclusive and are compared as
        // ISO 8601 text produced by DateUtils, so passing the same day as start and end selects
        // that single day.
        selectQuery += " " + whereClause + " ";
        return selectQuery;
    }

}
