/*
 * Entry code as read by RetrieveTimeSheetEntryCodesResponse: server id, name and a sort order that
 * is 0 when the server omits it.
 */
package com.bradetia.ServiceBridge.timesheets;

import com.bradetia.core.entity.Entity;
import com.bradetia.core.entity.IntegerProperty;
import com.bradetia.core.entity.LongProperty;
import com.bradetia.core.entity.StringProperty;

public class TimeSheetEntryCode extends Entity {

    public final LongProperty Id = new LongProperty();
    public final StringProperty Name = new StringProperty();
    public final IntegerProperty Order = new IntegerProperty();
}
