/*
 * Holds a time sheet tag's Id and its Name, which the entry list uses to turn tag ids into labels.
 */
package com.bradetia.ServiceBridge.timesheets;

import com.bradetia.core.entity.Entity;
import com.bradetia.core.entity.LongProperty;
import com.bradetia.core.entity.StringProperty;

public class TimeSheetEntryTag extends Entity
{
	public final LongProperty Id = new LongProperty();
	public final StringProperty Name = new StringProperty();
}
