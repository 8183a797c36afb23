/*
 * Maps TimeSheetEntryTag to the TimeSheetTag table through two properties, 0 Id and 1 Name. get
 * and getValue treat any index other than 0 as Name. mapCursorToEntity expects column 0 to hold
 * the local entity id, so Id and Name are read from columns 1 and 2.
 */
package com.bradetia.ServiceBridge.timesheets;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.bradetia.core.sqlite.SQLiteEntityPropertyMap;
import com.bradetia.core.sqlite.SQLiteProperty;
import com.bradetia.core.sqlite.SQLitePropertyType;

public class TimeSheetEntryTagSQLiteEntityPropertyMap implements SQLiteEntityPropertyMap<TimeSheetEntryTag>
{
	@Override
	public SQLiteProperty get( int propertyIndex )
	{
		if( propertyIndex == 0 )
		{
			return new SQLiteProperty()
			{{
					Name = "Id";
					Type = SQLitePropertyType.INTEGER;
				}};
		}

		return new SQLiteProperty()
		{{
				Name = "Name";
				Type = SQLitePropertyType.TEXT;
			}};
	}

	@Override
	public String getValue( int propertyIndex, TimeSheetEntryTag entity )
	{
		if( propertyIndex == 0 )
		{
			return String.valueOf( entity.Id.get() );
		}

		// The name goes through String.valueOf and is then quoted by sqlEscapeString, which
		// doubles any embedded single quote.
		return DatabaseUtils.sqlEscapeString( String.valueOf( entity.Name.get() ) );
	}

	@Override
	public void mapCursorToEntity( Cursor c, TimeSheetEntryTag entity )
	{
		entity.LocalEntityId.set( c.getLong( 0 ) );
		entity.Id.set( c.getLong( 1 ) );
		entity.Name.set( c.getString( 2 ) );
	}

	@Override
	public SQLiteProperty getPrimaryIdProperty()
	{
		// Id at index 0 serves as the primary id, not LocalEntityId.
		return get( 0 );
	}

	@Override
	public String getTableName()
	{
		return "TimeSheetTag";
	}

	@Override
	public int size()
	{
		return 2;
	}

	@Override
	public String getUnescapedValue( int propertyIndex, TimeSheetEntryTag entity )
	{
		return null;
	}
}
