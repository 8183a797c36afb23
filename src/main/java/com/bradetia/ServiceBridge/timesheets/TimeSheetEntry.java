/*
 * One entry in a time sheet, holding its dates, code, tags, notes and customer, plus a check that
 * reports which required field is missing or wrong. checkValidity tests in a fixed order and
 * returns the first failure, so an entry with no dates and no code reports only
 * StartDateTimeNotSet.
 */
package com.bradetia.ServiceBridge.timesheets;

import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.core.entity.DateTimeProperty;
import com.bradetia.core.entity.Entity;
import com.bradetia.core.entity.ListProperty;
import com.bradetia.core.entity.LongProperty;
import com.bradetia.core.entity.StringProperty;

public class TimeSheetEntry extends Entity {

    public final LongProperty Id = new LongProperty();
    /**
     * The parent sheet's local rowid, not its server id; SaveTimeSheetEntryRequest resolves it to
     * the server id through TimeSheetService.
     */
    public final LongProperty LocalTimeSheetId = new LongProperty();
    public final DateTimeProperty StartDateTime = new DateTimeProperty();
    public final DateTimeProperty EndDateTime = new DateTimeProperty();
    public final LongProperty CodeId = new LongProperty();
    public final ListProperty<LongProperty> TagIds = new ListProperty<>();
    public final StringProperty Notes = new StringProperty();

    public final LongProperty CustomerId = new LongProperty();

    @Override
    public EntityValidityResponse checkValidity() {

        if (!StartDateTime.isSet()) {
            return TimeSheetEntryValidityResponse.StartDateTimeNotSet;
        }
        if (!EndDateTime.isSet()) {
            return TimeSheetEntryValidityResponse.EndDateTimeNotSet;
        }

        // Equal times also fail: a 09:00 start with a 09:00 end returns
        // EndDateTimeMustBeGreaterThanStartDateTime.
        if (StartDateTime.get().compareTo(EndDateTime.get()) >= 0) {
            return TimeSheetEntryValidityResponse.EndDateTimeMustBeGreaterThanStartDateTime;
        }

        // The customer is required only when timeSheetCustomerRequired is on; that flag is read
        // only when no customer is set.
        if (!CustomerId.isSet() && AppGlobal.getInstance().GC.timeSheetCustomerRequired()) {
            return TimeSheetEntryValidityResponse.CustomerNotSet;
        }

        if (!CodeId.isSet()) {
            return TimeSheetEntryValidityResponse.TimeCodeNotSet;
        }

        return TimeSheetEntryValidityResponse.Valid;
    }

    /**
     * Each failure is one shared instance, so results can be compared with ==; the package-private
     * constructor stops other packages from creating more.
     */
    public static class TimeSheetEntryValidityResponse extends EntityValidityResponse {
        public final static TimeSheetEntryValidityResponse StartDateTimeNotSet = new TimeSheetEntryValidityResponse();
        public final static TimeSheetEntryValidityResponse EndDateTimeNotSet = new TimeSheetEntryValidityResponse();
        public final static TimeSheetEntryValidityResponse EndDateTimeMustBeGreaterThanStartDateTime = new TimeSheetEntryValidityResponse();
        public final static TimeSheetEntryValidityResponse TimeCodeNotSet = new TimeSheetEntryValidityResponse();
        public final static TimeSheetEntryValidityResponse CustomerNotSet = new TimeSheetEntryValidityResponse();

        TimeSheetEntryValidityResponse() {}
    }
}
