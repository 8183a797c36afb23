/*
 * Column types a property can declare; each name is written verbatim into CREATE TABLE text.
 */
package com.bradetia.core.sqlite;

public enum SQLitePropertyType
{
    INTEGER,
    TEXT
}
