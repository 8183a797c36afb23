/*
 * Holds a title and value pair, filled directly or from the first two columns of a cursor row. Its
 * insert SQL is null, its insert binding does nothing, and JSON input is ignored.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;

import org.json.JSONObject;

public class CustomFormSummary extends IEntity{

	private String title;
	private String value;

	public CustomFormSummary(String _title, String _value) {
		setTitle(_title);
		setValue(_value);
	}
	public CustomFormSummary(ICursor m_cursor) {
		inflateFromCursor(m_cursor);
	}
	@Override
	public String GetPrepareInsertSQL() {
		return null;
	}

	@Override
	public void bindInsertStatement(IStatement insertStmt) {

	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public void inflateJSON(JSONObject json_obj) {

	}

	@Override
	public void inflateFromCursor(ICursor m_cursor) {
		// Column 0 becomes the title and column 1 the value. Any exception is printed and
		// swallowed, leaving the fields as they were.
		try {
			setTitle(m_cursor.getString(0));
			setValue(m_cursor.getString(1));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
