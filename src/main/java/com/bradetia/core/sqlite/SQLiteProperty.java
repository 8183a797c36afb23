/*
 * Holds one column's name and SQLite type, read when queries are built.
 */
package com.bradetia.core.sqlite;

public class SQLiteProperty
{
	public String Name;
	public SQLitePropertyType Type;
}
