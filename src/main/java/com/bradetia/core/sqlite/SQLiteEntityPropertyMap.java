/*
 * Describes how one entity type maps onto a SQLite table: indexed columns with names and types,
 * per-column literal values, and loading a cursor row into an entity.
 */
package com.bradetia.core.sqlite;

import android.database.Cursor;

import com.bradetia.core.entity.Entity;

public interface SQLiteEntityPropertyMap<T extends Entity>
{
	SQLiteProperty get( int propertyIndex );
	String getValue( int propertyIndex, T entity );
	String getUnescapedValue( int propertyIndex, T entity );
	int size();
	String getTableName();
	void mapCursorToEntity( Cursor cursor, T entity );
        SQLiteProperty getPrimaryIdProperty();
}
