/*
 * Maps TimeSheetEntry to rows of the TimeSheetEntry table through eight property indices: 0 Id, 1
 * LocalTimeSheetId, 2 StartDateTime, 3 EndDateTime, 4 CodeId, 5 TagIds, 6 Notes, 7 CustomerId. get
 * gives each column's name and type, getValue gives the matching SQL literal and getUnescapedValue
 * gives the raw text, so all three must keep the same index order. mapCursorToEntity reads a row
 * whose column 0 is LocalEntityId, which puts property i at cursor column i + 1.
 */
package com.bradetia.ServiceBridge.timesheets;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.bradetia.core.entity.LongProperty;
import com.bradetia.core.sqlite.SQLiteEntityPropertyMap;
import com.bradetia.core.sqlite.SQLiteProperty;
import com.bradetia.core.sqlite.SQLitePropertyType;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.json.JSONArray;

public class TimeSheetEntrySQLiteEntityPropertyMap implements SQLiteEntityPropertyMap<TimeSheetEntry>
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

		if( propertyIndex == 1 )
		{
			return new SQLiteProperty()
			{{
					Name = "LocalTimeSheetId";
					Type = SQLitePropertyType.INTEGER;
				}};
		}

		if( propertyIndex == 2 )
		{
			return new SQLiteProperty()
			{{
					Name = "StartDateTime";
					Type = SQLitePropertyType.INTEGER;
				}};
		}

		if( propertyIndex == 3 )
		{
			return new SQLiteProperty()
			{{
					Name = "EndDateTime";
					Type = SQLitePropertyType.INTEGER;
				}};
		}

		if( propertyIndex == 4 )
		{
			return new SQLiteProperty()
			{{
					Name = "CodeId";
					Type = SQLitePropertyType.INTEGER;
				}};
		}

		if( propertyIndex == 5 )
		{
			return new SQLiteProperty()
			{{
					Name = "TagIds";
					Type = SQLitePropertyType.TEXT;
				}};
		}

		if( propertyIndex == 6 )
		{
			return new SQLiteProperty()
			{{
					Name = "Notes";
					Type = SQLitePropertyType.TEXT;
				}};
		}

		// Any index other than 0 to 6 falls through to CustomerId, so index 7 and any out-of-range
		// index all name this column.
		return new SQLiteProperty()
		{{
				Name = "CustomerId";
				Type = SQLitePropertyType.INTEGER;
			}};
	}

	@Override
	public String getValue( int propertyIndex, TimeSheetEntry entity )
	{
		if( propertyIndex == 0 )
		{
			return String.valueOf( entity.Id.get() );
		}

		if( propertyIndex == 1 )
		{
			return String.valueOf( entity.LocalTimeSheetId.get() );
		}

		if( propertyIndex == 2 )
		{
			// Dates are stored as the LocalDateTime's text form, quoted by sqlEscapeString, and
			// mapCursorToEntity reads them back with LocalDateTime.parse.
			return DatabaseUtils.sqlEscapeString( entity.StartDateTime.get().toString() );
		}

		if( propertyIndex == 3 )
		{
			return DatabaseUtils.sqlEscapeString( entity.EndDateTime.get().toString() );
		}

		if( propertyIndex == 4 )
		{
			return String.valueOf( entity.CodeId.get() );
		}

		if( propertyIndex == 5 )
		{
			// Tag ids are stored as a JSON array; e.g. ids 3 and 7 give [3,7], which is then
			// quoted as '[3,7]'.
			JSONArray jsonTags = new JSONArray();
			for( LongProperty tagId : entity.TagIds.getValues() )
			{
				jsonTags.put( tagId.get() );
			}

			return DatabaseUtils.sqlEscapeString( jsonTags.toString() );
		}

		if( propertyIndex == 6 )
		{
			// An unset note becomes the bare SQL keyword null rather than quoted text; a set note
			// has embedded single quotes doubled, e.g. it's becomes 'it''s'.
			return entity.Notes.isSet() ? DatabaseUtils.sqlEscapeString( entity.Notes.get() ) : "null";
		}

		return String.valueOf( entity.CustomerId.get() );
	}

	@Override
	public void mapCursorToEntity( Cursor c, TimeSheetEntry entity )
	{
		// Cursor columns are one past the property indices because column 0 holds the local entity
		// id.
		entity.LocalEntityId.set( c.getLong( 0 ) );
		entity.Id.set( c.getLong( 1 ) );
		entity.LocalTimeSheetId.set( c.getLong( 2 ) );
		entity.StartDateTime.set( LocalDateTime.parse( c.getString( 3 ) ) );
		entity.EndDateTime.set( LocalDateTime.parse( c.getString( 4 ) ) );
		entity.CodeId.set( c.getLong( 5 ) );
		try
		{
			// A tag column that is not a valid JSON array is printed and skipped, leaving TagIds
			// as they were.
			JSONArray jsonTags = new JSONArray( c.getString( 6 ) );
			List<LongProperty> tagIds = new ArrayList<>();
			for( int index = 0; index < jsonTags.length(); ++index )
			{
				tagIds.add( LongProperty.withValue( jsonTags.getLong( index ) ) );
			}
			entity.TagIds.setValues( tagIds );
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		// A NULL notes column leaves Notes unset, matching how getValue writes an unset note.
		if( !c.isNull( 7 ) )
		{
			entity.Notes.set( c.getString( 7 ) );
		}
		entity.CustomerId.set( c.getLong( 8 ) );
	}

	@Override
	public SQLiteProperty getPrimaryIdProperty()
	{
		// The primary id is the Id property at index 0, not LocalEntityId.
		return get( 0 );
	}

	@Override
	public String getTableName()
	{
		return "TimeSheetEntry";
	}

	@Override
	public int size()
	{
		return 8;
	}

	@Override
	public String getUnescapedValue( int propertyIndex, TimeSheetEntry entity )
	{
		if( propertyIndex == 0 )
		{
			return String.valueOf( entity.Id.get() );
		}

		if( propertyIndex == 1 )
		{
			return String.valueOf( entity.LocalTimeSheetId.get() );
		}

		if( propertyIndex == 2 )
		{
			return entity.StartDateTime.get().toString();
		}

		if( propertyIndex == 3 )
		{
			return entity.EndDateTime.get().toString();
		}

		if( propertyIndex == 4 )
		{
			return String.valueOf( entity.CodeId.get() );
		}

		if( propertyIndex == 5 )
		{
			JSONArray jsonTags = new JSONArray();
			for( LongProperty tagId : entity.TagIds.getValues() )
			{
				jsonTags.put( tagId.get() );
			}

			return jsonTags.toString();
		}

		if( propertyIndex == 6 )
		{
			// Unlike getValue, an unset note gives an empty string here.
			return entity.Notes.isSet() ? entity.Notes.get() : "";
		}

		return String.valueOf( entity.CustomerId.get() );
	}
}
