/*
 * Time sheet record holding server id, employee, date range and status, each in a property object;
 * RetrieveTimeSheetsResponse fills them from the server data.
 */
package com.bradetia.ServiceBridge.timesheets;

import com.bradetia.core.entity.DateTimeProperty;
import com.bradetia.core.entity.Entity;
import com.bradetia.core.entity.EnumProperty;
import com.bradetia.core.entity.LongProperty;

public class TimeSheet extends Entity {

    public final LongProperty Id = new LongProperty();
    public final LongProperty EmployeeId = new LongProperty();
    public final DateTimeProperty StartDateTime = new DateTimeProperty();
    public final DateTimeProperty EndDateTime = new DateTimeProperty();
    public final EnumProperty<Status> Status = new EnumProperty<>();
}
