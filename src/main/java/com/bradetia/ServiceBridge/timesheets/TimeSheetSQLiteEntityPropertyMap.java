/*
 * Maps TimeSheet entities to and from rows of the "TimeSheet" SQLite table for the generic SQLite
 * layer. Properties are addressed by index 0 to 4 in the order Id, EmployeeId, StartDateTime,
 * EndDateTime, Status, and get, getValue, getUnescapedValue and size must all keep that order and
 * count. getValue renders values as SQL literals, getUnescapedValue as raw text with "null" for
 * unset fields, and mapCursorToEntity reads a row back. Cursor columns sit one higher than
 * property indices, because column 0 holds the local entity id, which is not among the five
 * properties.
 */
package com.bradetia.ServiceBridge.timesheets;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.bradetia.core.sqlite.SQLiteEntityPropertyMap;
import com.bradetia.core.sqlite.SQLiteProperty;
import com.bradetia.core.sqlite.SQLitePropertyType;

import org.joda.time.LocalDateTime;

public class TimeSheetSQLiteEntityPropertyMap implements SQLiteEntityPropertyMap<TimeSheet> {

    @Override
    public SQLiteProperty get(int index) {

        // Any index other than 0 to 3, including negative ones or values past 4, falls through to
        // the Status property.
        if (index == 0) {
            return new SQLiteProperty() {
                {
                    Name = "Id";
                    Type = SQLitePropertyType.INTEGER;
                }
            };
        } else if (index == 1) {
            return new SQLiteProperty() {
                {
                    Name = "EmployeeId";
                    Type = SQLitePropertyType.INTEGER;
                }
            };
        } else if (index == 2) {
            return new SQLiteProperty() {
                {
                    Name = "StartDateTime";
                    Type = SQLitePropertyType.INTEGER;
                }
            };
        } else if (index == 3) {
            return new SQLiteProperty() {
                {
                    Name = "EndDateTime";
                    Type = SQLitePropertyType.INTEGER;
                }
            };
        } else {
            return new SQLiteProperty() {
                {
                    Name = "Status";
                    Type = SQLitePropertyType.INTEGER;
                }
            };
        }
    }

    @Override
    public String getValue(int index, TimeSheet entity) {

        if (index == 0) {

            return String.valueOf(entity.Id.get());
        } else if (index == 1) {

            return String.valueOf(entity.EmployeeId.get());
        } else if (index == 2) {

            // The date is written as LocalDateTime.toString text and quoted by sqlEscapeString,
            // which wraps it in single quotes and doubles any inner quote; mapCursorToEntity
            // parses the same text back.
            return DatabaseUtils.sqlEscapeString(entity.StartDateTime.get().toString());
        } else if (index == 3) {

            return DatabaseUtils.sqlEscapeString(entity.EndDateTime.get().toString());
        } else {

            // Status is stored as its enum ordinal, so reordering the Status constants changes the
            // meaning of stored rows.
            return String.valueOf(entity.Status.get().ordinal());
        }
    }

    @Override
    public void mapCursorToEntity(Cursor cursor, TimeSheet entity) {
        // Column 0 is the local entity id; columns 1 to 5 hold properties 0 to 4.
        entity.LocalEntityId.set(cursor.getLong(0));
        entity.Id.set(cursor.getLong(1));
        entity.EmployeeId.set(cursor.getLong(2));
        entity.StartDateTime.set(LocalDateTime.parse(cursor.getString(3)));
        entity.EndDateTime.set(LocalDateTime.parse(cursor.getString(4)));
        // Reverses the ordinal mapping; a stored number outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        entity.Status.set(Status.values()[cursor.getInt(5)]);
    }

    @Override
    public String getUnescapedValue(int index, TimeSheet timeSheet) {
        if (index == 0) {
            // An unset field yields the text "null" rather than a Java null.
            return timeSheet.Id.isSet() ? String.valueOf(timeSheet.Id.get()) : "null";
        }
        if (index == 1) {
            return timeSheet.EmployeeId.isSet() ? String.valueOf(timeSheet.EmployeeId.get()) : "null";
        }
        if (index == 2) {
            return timeSheet.StartDateTime.isSet() ? timeSheet.StartDateTime.get().toString() : "null";
        }
        if (index == 3) {
            return timeSheet.EndDateTime.isSet() ? timeSheet.EndDateTime.get().toString() : "null";
        }

        return timeSheet.Status.isSet() ? String.valueOf(timeSheet.Status.get().ordinal()) : "null";
    }

    @Override
    public SQLiteProperty getPrimaryIdProperty() {
        // The primary id property is Id at index 0, not the local entity id read from cursor
        // column 0.
        return get(0);
    }

    @Override
    public int size() {
        // Must match the five property indices 0 to 4 handled above.
        return 5;
    }

    @Override
    public String getTableName() {
        return "TimeSheet";
    }
}
