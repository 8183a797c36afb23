/*
 * Builds SQL statement strings and ContentValues for one entity table from a
 * SQLiteEntityPropertyMap, which must be set with setPropertyMap before any build call. Statements
 * are plain string concatenation: table name, column names and values from the map go straight
 * into the text, so getValue must already return valid SQL literals. Rows are addressed by rowid,
 * which the LocalEntityId INTEGER PRIMARY KEY column aliases in SQLite.
 */
package com.bradetia.core.sqlite;

import android.content.ContentValues;

import com.bradetia.core.entity.Entity;

public class SQLiteQueryBuilder<T extends Entity>
{
	private SQLiteEntityPropertyMap<T> _propertyMap;

	public SQLiteQueryBuilder<T> setPropertyMap( SQLiteEntityPropertyMap<T> propertyMap )
	{
		_propertyMap = propertyMap;
		return this;
	}

	public String buildCreateTableQuery()
	{
		// Example: table Orders with properties Id INTEGER and Title TEXT gives CREATE TABLE IF
		// NOT EXISTS Orders (LocalEntityId INTEGER PRIMARY KEY AUTOINCREMENT, Id INTEGER, Title
		// TEXT); the enum constant's name supplies the type word.
		String createTableQuery = "CREATE TABLE IF NOT EXISTS " + _propertyMap.getTableName() + " (";
                createTableQuery += "LocalEntityId INTEGER PRIMARY KEY AUTOINCREMENT";
		if ( _propertyMap.size() > 0 )
		{
			for ( int i = 0; i < _propertyMap.size(); i++ )
			{
				createTableQuery += ", ";
				SQLiteProperty property = _propertyMap.get( i );
				SQLitePropertyType sqLitePropertyType = property.Type;
				createTableQuery += property.Name + " " + sqLitePropertyType;
			}
		}
		createTableQuery += ")";
		return createTableQuery;
	}

	public String buildInsertQuery( T entity )
	{
		String insertQuery = "INSERT INTO " + _propertyMap.getTableName() + "(";
		// Index 0 is read before any size check, so the map needs at least one property; names and
		// values are then both emitted in index order, which keeps them aligned.
		insertQuery += _propertyMap.get( 0 ).Name;
		if ( _propertyMap.size() > 1 )
		{
			for ( int i = 1; i < _propertyMap.size(); i++ )
			{
				insertQuery += ", ";
				insertQuery += _propertyMap.get( i ).Name;
			}
		}
		insertQuery += ") VALUES(";
		insertQuery += _propertyMap.getValue( 0, entity );
		if ( _propertyMap.size() > 1 )
		{
			for ( int i = 1; i < _propertyMap.size(); i++ )
			{
				insertQuery += ", ";
				insertQuery += _propertyMap.getValue( i, entity );
			}
		}
		insertQuery += ")";
		return insertQuery;
	}

	public String buildUpdateQuery( T entity )
	{
		String updateQuery = "UPDATE " + _propertyMap.getTableName() + " SET ";
		updateQuery += _propertyMap.get( 0 ).Name;
		updateQuery += "=";
		updateQuery += _propertyMap.getValue( 0, entity );
		if ( _propertyMap.size() > 1 )
		{
			for ( int i = 1; i < _propertyMap.size(); i++ )
			{
				updateQuery += ",";
				updateQuery += _propertyMap.get( i ).Name;
				updateQuery += "=";
				updateQuery += _propertyMap.getValue( i, entity );
			}
		}
		// Because rowid is the LocalEntityId column, only the row this entity was stored in is
		// updated.
		updateQuery += " WHERE " + "rowid" + "=" + entity.LocalEntityId.get();
		return updateQuery;
	}

	public String buildDeleteQuery()
	{
		// With no WHERE clause this empties the whole table.
		String deleteQuery = "DELETE FROM " + _propertyMap.getTableName();
		return deleteQuery;
	}

	public String buildDeleteByLocalEntityIdQuery( long localEntityId )
	{
		String deleteQuery = "DELETE FROM " + _propertyMap.getTableName() + " WHERE " + "rowid" + "=" + localEntityId;
		return deleteQuery;
	}

	public String buildSelectQuery()
	{
		String selectQuery = "SELECT * FROM " + _propertyMap.getTableName();
		return selectQuery;
	}

	public ContentValues buildContentValues( T entity )
	{
		ContentValues values = new ContentValues( _propertyMap.size() );
		for ( int i = 0; i < _propertyMap.size(); i++ )
		{
			// The unescaped values are used because ContentValues carry raw values rather than SQL
			// text; each is stored as a String.
			values.put( _propertyMap.get( i ).Name, _propertyMap.getUnescapedValue( i, entity ) );
		}

		return values;
	}

	public String buildSelectByPrimaryIdQuery( long primaryId )
	{
		// Matches on the entity's own primary id column rather than rowid, and adds rowid as an
		// extra result column.
		String selectQuery = "SELECT *, " + "rowid" + " FROM " + _propertyMap.getTableName() + " WHERE " + _propertyMap.getPrimaryIdProperty().Name + "=" + primaryId;
		return selectQuery;
	}

        public String buildIdUpdate( long localEntityId, long Id )
        {
            SQLiteProperty idProperty = _propertyMap.getPrimaryIdProperty();
            String updateIdQuery = "UPDATE " + _propertyMap.getTableName() + " SET " + idProperty.Name + "=" + Id + " WHERE " + "rowid" + "=" + localEntityId;
            return updateIdQuery;
        }
}
