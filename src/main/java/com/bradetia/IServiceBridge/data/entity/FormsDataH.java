/*
 * Maps one form record to and from the FormsDataH table. It keeps that record's form definition as
 * JSON text and answers queries on it. Static methods build the schema, insert, update, delete and
 * cleanup SQL, and the binders fill positional parameters from each Endesc index plus one;
 * inflateFromCursor reads columns back by the same index. The Json string is parsed on demand into
 * a cached JSONObject and a JsonField tree. Repeatable sections are copied or removed by editing
 * the raw text between marker objects, after which both caches are dropped and rebuilt. Validation
 * and XML output read the FormsDataD values held in fields, so that vector must be filled before
 * formIsValid or formXmlData is called.
 */
package com.bradetia.IServiceBridge.data.entity;

import static com.bradetia.IServiceBridge.utils.StringUtilis.strEqual;
import static com.bradetia.sb.helpers.JSONHelper.getOptionalStringValue;

import com.bradetia.IServiceBridge.data.Binder;
import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.SysLog;
import com.bradetia.sb.helpers.JSONHelper;
import com.bradetia.sb.helpers.StringHelper;

import java.util.Calendar;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormsDataH extends IEntity {
	

	public static String DB_TABLE_NAME = "FormsDataH";
	
	/**
	 * Each idx is both the zero-based cursor column read by inflateFromCursor and, plus one, the
	 * placeholder position in the insert SQL, so the table must be created with the columns in
	 * this order (as DB_TABLE_SCHEMA does) for SELECT * to line up.
	 */
	public static Endesc col_HID = new Endesc(0, "HID",  "INTEGER");
	public static Endesc col_FID = new Endesc(1,  "FID", "TEXT");
	public static Endesc col_jobID = new Endesc(2, "jobID", "INTEGER");
	public static Endesc col_teamID = new Endesc(3, "teamID", "INTEGER");
	public static Endesc col_employeeID = new Endesc(4, "employeeID", "INTEGER");
	public static Endesc col_fdate1 = new Endesc(5, "fdate1", "DATE");
	public static Endesc col_fdate2 = new Endesc(6, "fdate2", "DATE");
	public static Endesc col_xmlData = new Endesc(7, "xmlData", "TEXT");
	public static Endesc col_createdOn = new Endesc(8, "createdOn", "DATE");
	public static Endesc col_type = new Endesc(9, "type", "INTEGER");
	public static Endesc col_submited = new Endesc(10, "submited", "INTEGER");
	public static Endesc col_synced = new Endesc(11, "synced", "INTEGER");
	public static Endesc col_Name = new Endesc(12, "Name", "TEXT");
	public static Endesc col_Guid = new Endesc(13, "GuidStr", "TEXT");
	public static Endesc col_Json = new Endesc(14, "Json", "TEXT");
	public static Endesc col_ParentHID = new Endesc(15, "ParentHID", "INTEGER");
	public static Endesc col_FieldID = new Endesc(16, "FieldID", "TEXT");
	public static Endesc col_IsVisible = new Endesc(17, "IsVisible", "INTEGER");
	public static Endesc col_TitleFieldId = new Endesc(18, "TitleFieldId", "TEXT");
	public static Endesc col_IsDefaultValuesFilled = new Endesc(19, "IsDefaultValuesFilled", "INTEGER");
    public static Endesc col_engineVersion = new Endesc(20, "engineVersion", "INTEGER");

	private long HID = 0;
	private String FID;
	private long jobID = 0;
	private long teamID = 0;
	private long employeeID = 0;
	private Calendar fdate1;
	private Calendar fdate2;
	/**
	 * Holds the generated XML for the current field values; formXmlData overwrites it.
	 */
	private String xmlData = "";
	private Calendar createdOn;
	private int type = 0;
	private boolean submited = false;
	private boolean synced = false;
	private String Name = "";
	private String Guid = "";
	/**
	 * Raw form definition JSON; every section edit rewrites this text directly, and MyJson and
	 * FormField cache what was parsed from it.
	 */
	private String Json = "";
	/**
	 * Boxed so a top-level form can store SQL NULL; child forms point at their parent's HID here.
	 */
	private Long ParentHID = null;
	private String FieldID = null;
	private boolean IsVisible = true;
    private int _engineVersion;
	private String _titleFieldId = "";
	private boolean _isDefaultValuesFilled;

	// Helper fields
	public Vector fields = new Vector();
	/**
	 * Section markers are separate JSON objects that begin with a comma, so a copied span from
	 * start marker through end marker can be pasted straight into a JSON array.
	 */
	private static final String EndMarker = ",{\"SECTION_END\":\"";
	private static final String StartMarker = ",{\"SECTION_START\":\"";
	private static final String PlaceMarker = ",{\"SECTION_PLACE\":\"";
	private static final String CounterMacro = "%Counter%";
	private static final String MarkerEnd = "\"}";
    /**
     * Cached parse of the whole definition, built lazily by FormField and cleared after any edit
     * of Json.
     */
    private JsonField _formField;
    public String _sepDate;
	public Vector SimpleFields = new Vector();
	public Vector Sections = new Vector();
	public boolean _asSeparator = false;
	public boolean _currentSelected = false;
    /**
     * Cached JSONObject for Json; setJson does not clear it, so code that changes Json must set it
     * to null itself.
     */
    private JSONObject json = null;

	public static String DB_TABLE_SCHEMA() {
		// Column order here follows the idx values, which is what lets inflateFromCursor read
		// SELECT * results by idx.
		return "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' ( " +
				"'" + col_HID.name + "' " + col_HID.attr + "," +
				"'" + col_FID.name + "' " + col_FID.attr + "," +
				"'" + col_jobID.name + "' " + col_jobID.attr + "," +
				"'" + col_teamID.name + "' " + col_teamID.attr + "," +
				"'" + col_employeeID.name + "' " + col_employeeID.attr + "," +
				"'" + col_fdate1.name + "' " + col_fdate1.attr + "," +
				"'" + col_fdate2.name + "' " + col_fdate2.attr + "," +
				"'" + col_xmlData.name + "' " + col_xmlData.attr + "," +
				"'" + col_createdOn.name + "' " + col_createdOn.attr + "," +
				"'" + col_type.name + "' " + col_type.attr + "," +
				"'" + col_submited.name + "' " + col_submited.attr + "," +
				"'" + col_synced.name + "' " + col_synced.attr + "," +
				"'" + col_Name.name + "' " + col_Name.attr + "," +
				"'" + col_Guid.name + "' " + col_Guid.attr + "," +
				"'" + col_Json.name + "' " + col_Json.attr + "," +
				"'" + col_ParentHID.name + "' " + col_ParentHID.attr + "," +
				"'" + col_FieldID.name + "' " + col_FieldID.attr + "," +
				"'" + col_IsVisible.name + "' " + col_IsVisible.attr + "," +
				"'" + col_TitleFieldId.name + "' " + col_TitleFieldId.attr + "," +
				"'" + col_IsDefaultValuesFilled.name + "' " + col_IsDefaultValuesFilled.attr + "," +
				"'" + col_engineVersion.name + "' " + col_engineVersion.attr +
				" )";
	}
	
	/**
	 * Returns the first entry whose field id matches, or null when none does.
	 */
	public FormsDataD findField(String fieldId) {
		for (int i=0; i<fields.size(); i++) {
            FormsDataD d = (FormsDataD) fields.elementAt(i);
            if (StringUtilis.strEqual(d.getFieldId(), fieldId)) return d;
        }
		return null;
	}
	
	/**
	 * Removes only the first matching entry; later duplicates stay.
	 */
	public void removeField(String fieldId) {
		for (int i=0; i<fields.size(); i++) {
			FormsDataD d = (FormsDataD) fields.elementAt(i);
			if (StringUtilis.strEqual(d.getFieldId(), fieldId)) {
				fields.remove(d);
				return;
			}
		}
	}

	public static final String PDF_SUFFIX = "PDF_PREVIEW_";

	/**
	 * Filled by formIsValid with the id of the first required field found empty in depth-first
	 * order, or left empty when the form passes.
	 */
	public String firstNotValidFieldId = "";
	
	public FormsDataH(ICursor cursor) {
		inflateFromCursor(cursor);
	}
	
	public FormsDataH(boolean wantSQL) {
	}
	
    public FormsDataH(JSONObject js) {
        // inflateJSON has an empty body, so an entity built this way keeps every default value.
        inflateJSON(js);
    }
    
    @Override
    public void inflateJSON(JSONObject js) {
    }
	
	@Override
	public String GetPrepareInsertSQL() {
		return getPrepareInsertSQL();
	}

	public static String getPrepareInsertSQL () {
		// Lists all 21 columns in idx order with 21 placeholders, which is why the binders can use
		// idx + 1 as the position.
		return
		"INSERT INTO " + DB_TABLE_NAME + "("+
		  col_HID.name + ","+  
		  col_FID.name + ","+  
		  col_jobID.name + ","+
		  col_teamID.name + ","+
		  col_employeeID.name + ","+
		  col_fdate1.name + ","+
		  col_fdate2.name + ","+
		  col_xmlData.name + ","+
		  col_createdOn.name + ","+
		  col_type.name + ","+
		  col_submited.name + ","+
		  col_synced.name + ","+
		  col_Name.name + "," +
		  col_Guid.name + "," +
		  col_Json.name + "," +
		  col_ParentHID.name + "," +
		  col_FieldID.name + "," +
		  col_IsVisible.name + "," +
		  col_TitleFieldId.name + "," +
		  col_IsDefaultValuesFilled.name + "," +
          col_engineVersion.name +
		  ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	}

	@Override
	public void bindInsertStatement(IStatement stmt) {
		try {
			// Every position is idx + 1 to match the column list in getPrepareInsertSQL; any
			// exception is printed and not rethrown, so binding stops at the failing column.
			stmt.bindLong(col_HID.idx + 1, getHID());  
			stmt.bind(col_FID.idx + 1 , getFID());
			stmt.bindLong(col_jobID.idx + 1, getJobID());
			stmt.bindLong(col_teamID.idx + 1, getTeamID());
			stmt.bindLong(col_employeeID.idx + 1 , getEmployeeID());
			stmt.bind(col_fdate1.idx + 1, DateUtils.formatISO8601Date(getFdate1()) );
			stmt.bind(col_fdate2.idx + 1, DateUtils.formatISO8601Date(getFdate2()) );
			stmt.bind(col_xmlData.idx + 1 , getXmlData());
			// The stored createdOn value is ignored; the row always records the insert time, which
			// getCleanSQL later compares against.
			stmt.bind(col_createdOn.idx + 1,  DateUtils.formatISO8601Date(Calendar.getInstance()) );  // set always as now
			stmt.bind(col_type.idx + 1 , getType());
			stmt.bind(col_submited.idx + 1 , this.isSubmited()?1L:0L );
			stmt.bind(col_synced.idx + 1 , this.isSynced()?1L:0L );
			stmt.bind(col_Name.idx + 1 , this.getName() );
			stmt.bind(col_Guid.idx + 1 , this.getGuid() );
			stmt.bind(col_Json.idx + 1 , this.getJson() );
			// A null parent is bound as SQL NULL rather than unboxed, which would throw.
			if (this.getParentHID() == null)
				stmt.bindNull(col_ParentHID.idx + 1);
			else
			stmt.bindLong(col_ParentHID.idx + 1 , this.getParentHID() );
			stmt.bind(col_FieldID.idx + 1 , this.getFieldID() );
			stmt.bind(col_IsVisible.idx + 1 , this.isVisible()?1L:0L );
			stmt.bindString(col_TitleFieldId.idx + 1 , this._titleFieldId );
			stmt.bind(col_IsDefaultValuesFilled.idx + 1, this._isDefaultValuesFilled ? 1L : 0L);
            stmt.bind(col_engineVersion.idx + 1, this._engineVersion);
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
	}
	
	public Vector getPrepareInsertStatementBinders(){
		// Builds the same 21 values as bindInsertStatement as Binder objects; in this list the
		// third constructor argument is 1 for text values and 0 for numeric ones.
		Vector binders = new Vector();
		binders.addElement(  Binder.fromLong(col_HID.idx + 1, getHID())  ); 
		binders.addElement(  new Binder(col_FID.idx + 1, getFID(), 1)  );
		binders.addElement(   Binder.fromLong(col_jobID.idx + 1, getJobID())   );
		binders.addElement(   Binder.fromLong(col_teamID.idx + 1, getTeamID())   ); 
		binders.addElement(   Binder.fromLong(col_employeeID.idx + 1 , getEmployeeID())   ) ;
		binders.addElement(  new Binder(col_fdate1.idx + 1, DateUtils.formatISO8601Date(getFdate1()), 1)   );
		binders.addElement(  new Binder(col_fdate2.idx + 1, DateUtils.formatISO8601Date(getFdate2()), 1)   );
		binders.addElement(  new Binder(col_xmlData.idx + 1 , getXmlData(), 1)    );
		binders.addElement(  new Binder(col_createdOn.idx + 1,   DateUtils.formatISO8601Date(Calendar.getInstance()), 1)   ); // set always as now
		binders.addElement(  new Binder(col_type.idx + 1 , getType(), 0)    );
		binders.addElement(  new Binder(col_submited.idx + 1 , isSubmited() ? 1 : 0, 0)    );
		binders.addElement(  new Binder(col_synced.idx + 1 , isSynced() ? 1 : 0, 0)   );
		binders.addElement(  new Binder(col_Name.idx + 1 , getName(), 1)  );
		binders.addElement(  new Binder(col_Guid.idx + 1 , getGuid(), 1)  );
		binders.addElement(  new Binder(col_Json.idx + 1 , getJson(), 1)   );
		binders.addElement( Binder.fromLong(col_ParentHID.idx + 1 , getParentHID() )   );
		binders.addElement(  new Binder(col_FieldID.idx + 1 , getFieldID(), 1)  );
		binders.addElement(  new Binder(col_IsVisible.idx + 1 , isVisible() ? 1 : 0, 0)   );
		binders.addElement(  Binder.fromString(col_TitleFieldId.idx + 1 , _titleFieldId)     );
		binders.addElement(  new Binder( col_IsDefaultValuesFilled.idx + 1, this._isDefaultValuesFilled ? 1: 0, 0)   );
        binders.addElement(  Binder.fromInteger(col_engineVersion.idx + 1, _engineVersion)   );

		return binders;
	}

	public static String getPrepareUpdateSQL () {
		// Updates only the ten mutable columns; the HID is the eleventh placeholder in the WHERE
		// clause, and ids, dates other than fdate1, name, type and engine version are left
		// unchanged.
		return 
		"UPDATE " + DB_TABLE_NAME + " SET  " + 
		col_xmlData.name + "=?," + 
		col_submited.name + "=?," +
		col_synced.name + "=?," +
		col_Guid.name + "=?," +
		col_fdate1.name + "=?," + 
		col_Json.name + "=?," + 
		col_ParentHID.name + "=?," + 
		col_FieldID.name + "=?," + 
		col_IsVisible.name + "=?," +
		col_TitleFieldId.name + "=?" +
		" WHERE " + col_HID.name + "=?";
	}
	
	public static void bindUpdateStatement(IStatement stmt, FormsDataH  bind){
		try {
			// Positions 1 to 11 are hard-coded and must follow the SET order in
			// getPrepareUpdateSQL exactly.
			stmt.bind(1, bind.getXmlData() );
			stmt.bind(2, bind.isSubmited()?1L:0L );
			stmt.bind(3, bind.isSynced()?1L:0L);
			stmt.bind(4, bind.getGuid());
			stmt.bind(5, DateUtils.formatISO8601Date(bind.getFdate1()) );
			stmt.bind(6, bind.getJson() );
			if (bind.getParentHID() != null)
				stmt.bindLong(7, bind.getParentHID());
			else
				stmt.bindNull(7);
			stmt.bind(8, bind.getFieldID());
			stmt.bind(9, bind.isVisible() ? 1L : 0L);
            stmt.bindString(10, bind._titleFieldId);
			stmt.bindLong(11, bind.getHID());
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
	}
	
	
	
	public Vector getPrepareUpdateStatementBinders(){
		// Mirrors bindUpdateStatement as Binder objects with the same 1 to 11 positions.
		Vector binders = new Vector();
		binders.addElement( new Binder(1,  getXmlData(), 1)  );
		binders.addElement( new Binder(2, isSubmited() ? 1 : 0, 0)  );
		binders.addElement( new Binder(3 , isSynced() ? 1 : 0, 0)   );
		binders.addElement( new Binder(4 , getGuid(), 1)  );
		binders.addElement( new Binder(5,  DateUtils.formatISO8601Date(getFdate1()), 1)  );
		binders.addElement( new Binder(6,  getJson(), 1)   );
		binders.addElement( Binder.fromLong(7 , getParentHID() )  );
		binders.addElement( new Binder(8 , getFieldID(), 1 ));
		binders.addElement( new Binder(9 , isVisible() ? 1 : 0, 0)   );
        binders.addElement( Binder.fromString(10, _titleFieldId)   );
		binders.addElement( Binder.fromLong(11, getHID())  );
		return binders;		
	}
	
	@Override
	public void inflateFromCursor(ICursor cursor) {
		try {
				// Flags are stored as integers and only the value 1 reads back as true. If any
				// read throws, the fields after it keep their previous values.
				setHID(cursor.getLong(col_HID.idx));
				setFID(cursor.getString(col_FID.idx));
				setJobID(cursor.getLong(col_jobID.idx));
				setTeamID(cursor.getLong(col_teamID.idx));
				setEmployeeID(cursor.getLong(col_employeeID.idx));
				setFdate1(DateUtils.parseISO8601Date(cursor.getString(col_fdate1.idx)));
				setFdate2(DateUtils.parseISO8601Date(cursor.getString(col_fdate2.idx)));
				setXmlData(cursor.getString(col_xmlData.idx));
				setCreatedOn(DateUtils.parseISO8601Date(cursor.getString(col_createdOn.idx)));
				setType(cursor.getInteger(col_type.idx));
				setSubmited(cursor.getInteger(col_submited.idx) == 1 ? true : false);
				setSynced(cursor.getInteger(col_synced.idx) == 1 ? true : false);
				setName(cursor.getString(col_Name.idx));
				setGuid(cursor.getString(col_Guid.idx));
				setJson(cursor.getString(col_Json.idx));
				// getLongClass is used so a NULL parent comes back as a null Long instead of a
				// number.
				setParentHID(cursor.getLongClass(col_ParentHID.idx));
				setFieldID(cursor.getString(col_FieldID.idx));
				setVisible(cursor.getInteger(col_IsVisible.idx) == 1 ? true : false);
                _titleFieldId = cursor.getString(col_TitleFieldId.idx);
				_isDefaultValuesFilled = cursor.getInteger(col_IsDefaultValuesFilled.idx) == 1;
                _engineVersion =cursor.getInteger(col_engineVersion.idx);
				} catch (Exception ex) {
				ex.printStackTrace();
			}
	}
	
	public void initiateNew() {
		// A new record gets the negated value of DateUtils.getTimeAsInt() as its HID. getUpdateHId
		// and getUpdateParentHId can later swap that id on the row and on its children.
		setHID( DateUtils.getTimeAsInt() * (-1) );
		setFdate1( Calendar.getInstance() );
	}
	
	
	public static String getDeleteSQL(long HID) {
		// Deletes the row and its direct children; rows whose parent is one of those children are
		// not matched.
		return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_HID.name + " = " + HID + " OR " + col_ParentHID.name + " = " + HID;
	}
	
	
	public static String getCountSQL() {
		return "SELECT COUNT(*) as qq FROM " + DB_TABLE_NAME;
	}
	
	public static String getSelectSQL() {
		return "SELECT * FROM " + DB_TABLE_NAME;
	}
	
	public static String getSelectSQL(long HID) {
		return "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + col_HID.name + " = " + HID;
	}

	// doubles single quotes so a value can sit inside a SQL string literal
	private static String escapeSql(String value) {
		// Example: O'Brien becomes O''Brien; null stays null and is then concatenated as the text
		// null.
		return value == null ? null : value.replace("'", "''");
	}
	
	public static String getChildSelectSQL(String FID, long parentHID, String FieldId) {
		// Finds the child forms attached to one field of a parent form; both text values are
		// quote-escaped before being placed inside literals.
		return "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + 
					col_ParentHID.name + " = " + parentHID + 
					" AND " + col_FieldID.name + " = '" + escapeSql(FieldId) + "'" + 
					" AND " + col_FID.name + " = '" + escapeSql(FID) + "'";
	}

	public static String getUpdateHId ( long currentHID, long newHID, String guidStr, boolean toBeSyncedFlag) {
		// Replaces the record's HID and stores its guid and synced flag in one statement. Children
		// still refer to the old id until getUpdateParentHId is run with the same pair.
		return "UPDATE " + DB_TABLE_NAME + " SET " +  
				col_HID.name  + "=" + newHID + ","+ 
				col_Guid.name + "=" + "'" + escapeSql(guidStr) + "',"+ 
				col_synced.name + "=" + (toBeSyncedFlag?1:0) +
				" WHERE " + col_HID.name + "=" + currentHID;
	}

	public static String getUpdateParentHId(long currentParentHID,  long newParentHID) {
        return "UPDATE " + DB_TABLE_NAME + " SET " +
                col_ParentHID.name  + "=" + newParentHID +
                " WHERE " + col_ParentHID.name + "=" + currentParentHID;
    }


    public static String getCleanSQL() {
    	
    	// The cutoff is thirty days before now, formatted the same way as createdOn so the two
    	// ISO-8601 strings compare as text.
    	Calendar days30 = Calendar.getInstance(); 
    	days30.add(Calendar.DATE, -30);
    	days30.get(Calendar.YEAR);
    	    	
    	// Only selects candidates: synced rows whose positive jobID has no matching Job row, or
    	// that were created before the cutoff.
    	return 
    			" SELECT p.* FROM " + FormsDataH.DB_TABLE_NAME + " p" +
    			" LEFT JOIN " + Job.DB_TABLE_NAME +  " j ON j." + Job.col_jobID.name + " = p." + col_jobID.name + 
    			" WHERE p." + FormsDataH.col_synced.name + "=1 AND " +
    			" (" +
    				"       (j." + Job.col_jobID.name + " IS NULL AND p." + col_jobID.name + " > 0)" +
    				"        OR" +  
    				"        (p." + col_createdOn.name + "<'" + DateUtils.formatISO8601Date(days30) + "')" +
    			" )";
    }
    
    public static String getSetChildVisibleSQL(long parentHID, String fieldId, boolean val) {
    	// Shows or hides every child form attached to the given field of the parent in one
    	// statement.
    	return "UPDATE " + FormsDataH.DB_TABLE_NAME +  " SET " + col_IsVisible.name + " = " + (val?1:0) +
    			" WHERE " + col_ParentHID.name + " = " + parentHID +
    			" AND " + col_FieldID.name + " = '" + escapeSql(fieldId) + "'";
    }
    
    public static String getGetChildFormsSQL(long parentHID) {
    	return "SELECT * FROM " + FormsDataH.DB_TABLE_NAME + 
    			" WHERE " + col_ParentHID.name + " = " + parentHID;
    }

    public String getSetDefaultValuesFilledSql()
    {
        // Uses this instance's HID and updates only the database; the in-memory
        // _isDefaultValuesFilled flag is left as it is.
        return "UPDATE " +  FormsDataH.DB_TABLE_NAME + " SET " + col_IsDefaultValuesFilled.name + "=1 WHERE " + col_HID.name + "=" + HID;
    }

	public static String getUpdateSubmitedSQL(long HID) {
		return "UPDATE " + DB_TABLE_NAME +
				" SET " + col_submited.name + "=1" +
				" WHERE " + col_HID.name + "=" + HID;
	}
	public static String getUpdateSynced(long HID) {
		return "UPDATE " + DB_TABLE_NAME +
				" SET " + col_synced.name + "=1" +
				" WHERE " + col_HID.name + "=" + HID;
	}

	public String getFID() {
		return FID;
	}

	public void setFID(String fID) {
		FID = fID;
	}

    /*

     STRING MANIPULATION METHODS

     */

    private JSONObject MyJson() {
    	// A parse failure returns a fresh empty object without caching it, so each later call
    	// tries to parse again.
    	if (json==null)
    		try {
				json = new JSONObject(getJson());
			} catch (JSONException e) {
				e.printStackTrace();
				return new JSONObject();
			}
    	return json;
    }
    
    public String JsonId() {
        return JSONHelper.getOptionalStringValue(MyJson(), "Id");
    }

    public String JsonName() {
        return JSONHelper.getOptionalStringValue(MyJson() , "Name");
    }

    public int JsonType() {
        // The Type string is turned into an int by EnumSB.FormTypes.GetFormType.
        return EnumSB.FormTypes.GetFormType(JSONHelper.getOptionalStringValue(MyJson() ,"Type"));
    }

    public boolean JsonEmailOffice() {
        return MyJson().optBoolean("EmailOffice", false);
    }
    public boolean JsonEmailClient() {
        return MyJson().optBoolean("EmailClient", false);
    }

    /**
     * Returns an empty string when the lookup throws instead of passing the exception on.
     */
    public String getJsonTitleFieldId() {
        String fieldId = "";
        try {
            fieldId = JSONHelper.getOptionalStringValue(MyJson(), "TitleFieldId");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return fieldId;
    }

    /* A C T U A L   F I E L D   C O N T E N T */
    public JsonField FormField() {
        // The tree is built once and shared; insertNewSection, removeNewSection and
        // changeFieldRequirement drop it and rebuild it after changing Json.
        if (_formField==null) {
            _formField = new JsonField(MyJson());
        }
        return _formField;
    }

    /**
     * One node of the definition tree; a non-static inner class, so its section-count methods read
     * the enclosing form's current tree.
     */
    public class JsonField {
        public String Id = "";
        public String Name = "";
        public String Type = "";
        public String SubName = "";
        public String Value = "";
        public String DefaultValue = "";
        public String Target = "";
        /**
         * Empty arrays by default so callers can loop without null checks when the key is absent.
         */
        public String[] FieldsToHideIds = {};
        public String[] ControlledFields = {};
        public String[] RequiredFormsIds = {};
        public String Prompt = "";
        public String AgreementTitle = "";
        public String Agreement = "";
        public int MinCount = 0;
        public int MaxCount = 0;
        public String FontType = "";
        public String FontColor = "";
        public String InputMask = "";
        public String MinValue = "";
        public String MaxValue = "";
        public String Function = "";
        public boolean Countable = false;
        /**
         * Child JsonField nodes, in the order of the Fields array in the source JSON.
         */
        public Vector Fields = new Vector();
        public boolean isHidden = false;
        public String[] RequiredFields = {};
        public JSONObject source;
        public boolean Required;
        public boolean AllowNewItem;
        public boolean Scannable;
        public String ScanRegEx;
        public boolean OverrideFieldRequirement;

        public JsonField() {
        }

        public String getNameSQLSafe() {
            // Example: O'Neil "A" becomes O''Neil \"A\", doubling single quotes and
            // backslash-escaping double quotes.
            return Name.replace("'", "''")
                    .replace("\"", "\\\"");
        }

        public java.lang.String NameReq() {
            // Prefixes an asterisk only when Required is true, e.g. Name "Date" gives "*Date".
            return (Required ? "*" : "") + Name;
        }

        public JsonField(JSONObject js)  {
            source = js;
            // All reads share one try, so an exception stops parsing and the keys read after it
            // keep their defaults.
            try {

                Id = getOptionalStringValue(js, "Id");
                Name = getOptionalStringValue(js, "Name");
                Type = getOptionalStringValue(js, "Type");
                Required = js.optBoolean("Required");
                SubName = getOptionalStringValue(js, "SubName");
                Value = getOptionalStringValue(js, "Value");
                DefaultValue = getOptionalStringValue(js, "DefaultValue");
                Target = getOptionalStringValue(js, "Target");
                Prompt = getOptionalStringValue(js, "Prompt");
                AgreementTitle = getOptionalStringValue(js, "AgreementTitle");
                Agreement = getOptionalStringValue(js, "Agreement");
                MinCount = js.optInt("MinCount", 0);
                MaxCount = js.optInt("MaxCount", 0);
                FontType = getOptionalStringValue(js, "FontType");
                FontColor = getOptionalStringValue(js, "FontColor");
                InputMask = getOptionalStringValue(js, "InputMask");
                MinValue = getOptionalStringValue(js, "MinValue");
                MaxValue = getOptionalStringValue(js, "MaxValue");
                AllowNewItem = js.optBoolean("AllowNewItem");
                Function = getOptionalStringValue(js, "Function");
                Countable = js.optBoolean("Countable");
                Scannable = js.optBoolean("Scannable");
                // Unlike the other strings, a missing ScannedValueRegexp leaves null, not an empty
                // string.
                ScanRegEx = js.optString("ScannedValueRegexp", null);
                OverrideFieldRequirement = js.optBoolean("OverrideFieldRequirement");

                JSONArray requiredArray = js.optJSONArray("RequiredFields");
                if (requiredArray != null && requiredArray.length() > 0) {
                    RequiredFields = new String[requiredArray.length()];
                    for (int rIdx = 0; rIdx < requiredArray.length(); rIdx++) {
                        // Each entry must be an object with an "Id"; getJSONObject or getString
                        // throwing here aborts the rest of the constructor.
                        RequiredFields[rIdx] = requiredArray.getJSONObject(rIdx).getString("Id");
                    }
                }

                JSONArray hideFieldArray = js.optJSONArray("HideFields");
                int hideCount = hideFieldArray == null ? 0 : hideFieldArray.length();
                if (hideCount > 0) {
                    FieldsToHideIds = new String[hideCount];
                    for (int hIdx = 0; hIdx<hideCount; hIdx++) {
                        FieldsToHideIds[hIdx] = hideFieldArray.getJSONObject(hIdx).getString("Id");
                    }
                }

                JSONArray controlFieldArray = js.optJSONArray("ControlFields");
                int ctrlCount = controlFieldArray == null ? 0 : controlFieldArray.length();
                if (ctrlCount > 0) {
                    ControlledFields = new String[ctrlCount];
                    for (int idx = 0; idx<ctrlCount; idx++) {
                        ControlledFields[idx] = controlFieldArray.getJSONObject(idx).getString("Id");
                    }
                }


                JSONArray requiredFormsArray = js.optJSONArray("RequiredForms");
                int formsCount = requiredFormsArray == null ? 0 : requiredFormsArray.length();
                if (formsCount > 0) {
                    RequiredFormsIds = new String[formsCount];
                    for (int idx = 0; idx<formsCount; idx++) {
                        RequiredFormsIds[idx] = requiredFormsArray.getJSONObject(idx).getString("Id");
                    }
                }



                // Builds the subtree recursively; entries that are not objects are skipped rather
                // than failing.
                JSONArray fields = js.optJSONArray("Fields");
                if (fields!=null) {
                    for (int i=0; i < fields.length(); i++) {
                        JSONObject ifieldJS = fields.optJSONObject(i);
                        if (ifieldJS!=null) {
                            JsonField f = new JsonField(ifieldJS);
                            Fields.addElement(f);
                        }
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public boolean displayAddMoreSection() {
            // Example: MaxCount 3 with two copies already present gives 2 < 3, so another may be
            // added; MaxCount 0 means no limit.
            if (MaxCount<1) return true; // not limited sections count
            int sectCount = countSections(Id, FormField());
            SysLog.print("displayAddMoreSection for " + Id + " count=" + sectCount);
            return (sectCount < MaxCount);
        }

        public boolean displayRemoveSection() {
            if (MinCount<1) return true; // not restricted sections count
            // Id here may be a copy such as S1.002, so it is reduced to the part before the first
            // dot before counting copies of that section.
            int sectCount = countSections(getOriginalId(Id), FormField());
            SysLog.print("displayRemoveSection for " + Id + " count=" + sectCount);
            return (sectCount > MinCount);
        }


        /* markers for graphic display fields */
        public boolean GoodToDisplay() {
            // Deletable and added sections are matched by prefix because their Type carries a
            // ".(sectionId)" suffix added by insertNewSection.
            return strEqual(Type, "Section") ||
                    Type.startsWith("DeletableSection") ||
                    Type.startsWith("AddedSection") ||
                    strEqual(Type, "RepeatableSection") ||
                    strEqual(Type, "Group") ||
                    strEqual(Type, "Label") ||
                    strEqual(Type, "List") ||
                    strEqual(Type, "ListJobLocation") ||
                    strEqual(Type, "ListJobAddress") ||
                    strEqual(Type, "Boolean") ||
                    strEqual(Type, "DateTime") ||
                    strEqual(Type, "Date") ||
                    strEqual(Type, "Time") ||
                    strEqual(Type, "Signature") ||
                    strEqual(Type, "SignaturePrompt") ||
                    strEqual(Type, "Drawing") ||
                    strEqual(Type, "Text") ||
                    strEqual(Type, "LongText") ||
                    strEqual(Type, "Number") ||
                    strEqual(Type, "Decimal") ||
                    strEqual(Type, "Currency")
                ;
        }

    }

    public JsonField NewField() {
        // Returns a node with every default value and no source JSON.
        return new JsonField();
    }

	public void addMinSections() {
        // Walks the whole tree and inserts MinCount copies of each RepeatableSection.
        addSections(FormField());
    }

    private void addSections (JsonField formField) {
        // The loop walks the tree passed in; insertNewSection replaces the cached tree but not
        // this one, so the newly added copies are not visited.
        for(int i=0; i<formField.Fields.size(); i++) {
            JsonField field = (JsonField) formField.Fields.elementAt(i);
            if (field.Type.equals("RepeatableSection")) {
                for (int j = 0; j < field.MinCount; j++) {
                    String sectionId = field.Id;
                    SysLog.print("Adding section to meet MinCount: " + sectionId);
                    insertNewSection(sectionId);
                }
            }
            // Recursion also enters a RepeatableSection's own children, so nested repeatable
            // sections get their minimum copies too.
            addSections(field);
        }
    }

	
	/*

    SECTION MANAGEMENT	
	 	 
	 */
	
	private int countSections(String sectionID, JsonField field) {
		// Counts descendants whose Type starts with DeletableSection or AddedSection and whose Id
		// contains sectionID as a substring, searching the whole subtree including matched nodes.
		int count = 0;
		for (int i = 0; i < field.Fields.size(); i++) {
            JsonField childField = (JsonField) field.Fields.elementAt(i);
            if (childField !=null ) if (! StringUtilis.strIsEmptyOrWhiteSpace(childField.Type))
                    if (
                    (childField.Type.startsWith("DeletableSection") ||
                    (childField.Type.startsWith("AddedSection"))) &&
                            (childField.Id.contains(sectionID)) ) count++;

            count += countSections(sectionID, childField);

        }
		return count;
	}
	
	/**
	 * returns new section id
	 */
	public String insertNewSection(String sectionId) {
		
		// Picks the first free copy number: if S1.001 already appears in the JSON text, idx 2
		// gives S1.002. The loop always ends, because some number is eventually absent.
		String tmpJson = getJson();
        String newSectionId = sectionId + ".001";
        boolean found = false;
        int idx = 0;
        while (!found) {
            idx++;
            String sectionIdx = sectionId + "." + StringUtilis.padLeftZero(idx+"",3);
            if (tmpJson.indexOf(sectionIdx) < 0 ) {
                found = true;
                newSectionId = sectionIdx;
            }
        }

        SysLog.print("newSectionId=" + newSectionId);

		// The template is the text from the SECTION_START marker of the original section through
		// its SECTION_END marker; the end marker must follow the start marker.
		String startMarker = StartMarker + sectionId + MarkerEnd;
		String endMarker = EndMarker + sectionId + MarkerEnd;
		String placeMarker = PlaceMarker + sectionId + MarkerEnd;
		
		int sStart = tmpJson.indexOf(startMarker);
		// With no start marker nothing changes and the caller gets an empty string instead of an
		// id.
		if ( sStart < 0 ) return "";
		int sEnd = tmpJson.indexOf(endMarker) + endMarker.length();		
		String sTemplate = tmpJson.substring(sStart, sEnd);

		String section = sTemplate;
		
		
		// Done before the new copy is pasted in, so earlier copies become AddedSection and only
		// the newest copy keeps the DeletableSection type.
		tmpJson = StringUtilis.replaceAll(
				tmpJson,
				"DeletableSection" + getDeleteSuffix(sectionId),
				"AddedSection" + getDeleteSuffix(sectionId)
				);
		
		// Replacing the place marker with the copy followed by the marker keeps the marker in
		// place for the next insert. In the copy, every Id and Target gains the new id as a
		// prefix, whatever the spacing around the colon. For sectionId S1 and new id S1.002, Id
		// "X" becomes "S1.002.X", and an Id starting with "S1" has the repeated part removed. The
		// markers are renamed, the type becomes DeletableSection.(S1), and %Counter% becomes the
		// copy number.
		tmpJson = tmpJson.replace(
			placeMarker,
			new StringBuilder()
			.append( 
				StringUtilis.replaceAll(
					StringUtilis.replaceAll(
					StringUtilis.replaceAll(
					StringUtilis.replaceAll(
					StringUtilis.replaceAll(
					StringUtilis.replaceAll(
					StringUtilis.replaceAll(
					StringUtilis.replaceAll(
					StringUtilis.replaceAll(
					StringUtilis.replaceAll(
					StringUtilis.replaceAll(
					StringUtilis.replaceAll(
					StringUtilis.replaceAll(""+section,	
					"\"Id\":\"", "\"Id\":\"" + newSectionId + "."),
					"\"Id\" :\"", "\"Id\":\"" + newSectionId + "."),
					"\"Id\": \"", "\"Id\":\"" + newSectionId + "."),
					"\"Id\" : \"", "\"Id\":\"" + newSectionId + "."),
					"\"Target\":\"", "\"Target\":\"" + newSectionId + "."),
					"\"Target\" :\"", "\"Target\":\"" + newSectionId + "."),
					"\"Target\": \"", "\"Target\":\"" + newSectionId + "."),
					"\"Target\" : \"", "\"Target\":\"" + newSectionId + "."),
					"\"Id\":\"" + newSectionId + "." + sectionId, "\"Id\":\"" + newSectionId),
					"\"SECTION_START\":\"" + sectionId, "\"SECTION_START\":\"" + newSectionId),
					"\"SECTION_END\":\"" + sectionId, "\"SECTION_END\":\"" + newSectionId),
					"RepeatableSection", "DeletableSection" + getDeleteSuffix(sectionId)),
					CounterMacro, idx+"")
				
			 )
			 .append(placeMarker)
			.toString()
		);
		
		
		// setJson does not touch the caches, so both are cleared here and the tree is rebuilt at
		// once from the new text.
		setJson(tmpJson);
		json = null;
		_formField = null;
		FormField();
		
		return newSectionId;
	}
	
	private String getDeleteSuffix(String sectionId) {
		// Example: S1 gives ".(S1)", the suffix that ties deletable and added section types to
		// their template.
		return "." + "(" + sectionId + ")";
	}

	
	private String getOriginalId(String sectionId) {
		// Ids without a dot are already original ids; otherwise the first element of
		// StringUtilis.split on "." is used.
		if (sectionId.indexOf(".")<0) return sectionId;
        else return StringUtilis.split(sectionId, ".")[0];
	}
	
	public Vector getAllSectionInstances(String sectionId) {
		
		String origId = getOriginalId(sectionId);
		Vector sectionIds = new Vector();
		
		String tmpJson  = getJson();
		boolean found = true;
		int idx = 0;
		// Probes .001, .002 and so on in the JSON text and stops at the first number that is
		// missing, so with .001 and .003 present only .001 is returned.
		while (found) {
			idx++;
			String sectionIdx = origId + "." + StringUtilis.padLeftZero(idx+"",3);
			int pos = tmpJson.indexOf(sectionIdx);
			if (pos>-1) sectionIds.add(sectionIdx); 
			else found = false;
		}
		
		return sectionIds;
	}

	public void removeNewSection(String sectionId) {
		String tmpJson = getJson();
		String origId = getOriginalId(sectionId);
		
		// sectionId here is a copy id such as S1.002, whose markers were renamed by
		// insertNewSection.
		String startMarker = StartMarker + sectionId + MarkerEnd;
		String endMarker = EndMarker + sectionId + MarkerEnd;
		
		int sStart = tmpJson.indexOf(startMarker);
		if ( sStart < 0 ) return;
		int sEnd = tmpJson.indexOf(endMarker) + endMarker.length();		
		String section = tmpJson.substring(sStart, sEnd);
		
		// Removes the copy's text from its start marker through its end marker, leading comma
		// included.
		tmpJson = tmpJson.replace(section, "");
		
		String endSectionMarker = "AddedSection" + getDeleteSuffix(origId);
		// The last AddedSection copy of the same original becomes DeletableSection again, so the
		// previous copy can be removed next.
		int idx = tmpJson.lastIndexOf(endSectionMarker);
		if (idx>0) {
			StringBuilder sb = new StringBuilder(tmpJson);
			sb.replace(idx, idx+endSectionMarker.length(), "DeletableSection" + getDeleteSuffix(origId));
			tmpJson = sb.toString();
		}
		
		setJson(tmpJson);
		json = null;
		_formField = null;
		FormField();
		
	}


	public void changeFieldRequirement (final String[] ids, final String [] requireds) {
		// Parses Json afresh rather than using the cache; when parsing fails the definition is
		// left unchanged.
		final String jsonString = getJson();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsonString);
			changeFieldRequirement(jsonObject,ids,requireds);
			setJson(jsonObject.toString());
			json = null;
			_formField = null;
			FormField();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each node whose Id is in ids gets Required set to whether that Id is also in requireds;
	 * nodes not listed keep their current value. Child Fields are handled recursively.
	 */
	private void changeFieldRequirement(JSONObject jo, final String[] ids, final String [] requireds) {
		String elementId = "";
		try {
			elementId = jo.optString("Id");
			if (StringHelper.isNotEmpty(elementId)) {
				if (contains(ids,elementId)) jo.put("Required",contains(requireds,elementId));
			}
			if (jo.has("Fields"))
			{
				JSONArray ja = jo.getJSONArray("Fields");
				for (int i=0; i<ja.length(); i++)
					changeFieldRequirement(ja.getJSONObject(i),ids,requireds);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Linear search with String.equals that stops at the first match.
	 */
	private boolean contains(String[] requireds,String elementId) {
		boolean res = false;
		int i=0;
		while (!res && i<requireds.length)
			res = (requireds[i++].equals(elementId));
		return res;
	}
	
	public boolean formIsValid() {
		firstNotValidFieldId = "";
	    // A submitted form always passes and leaves firstNotValidFieldId empty.
	    if (this.isSubmited()) return true;
	    
	    if (validateJsonField(FormField())) return true;
	    return false;
	}
	
	private boolean validateJsonField(JsonField jsonField) {
		// A hidden node passes along with its whole subtree.
		if (jsonField.isHidden) return true;
		if (jsonField.Required) {
			// Values come from fields; a required id with no entry there reads as "" and so fails.
			if (StringUtilis.strIsEmptyOrWhiteSpace(getFieldValue(jsonField.Id))) {
				if (StringUtilis.strIsEmptyOrWhiteSpace(firstNotValidFieldId)) {
					firstNotValidFieldId = jsonField.Id;
				}
				return false;
			}
		}
		
		// if is not empty - go deeper if more fields
        if (jsonField.Fields!= null  && !strEqual(jsonField.Type, "RepeatableSection")) { // for each go deep
            for (int i=0; i<jsonField.Fields.size(); i++) if (!validateJsonField((JsonField) jsonField.Fields.elementAt(i))) return false;
        }
        return true; // all children are OK
	}
	
	/**
	 * Holds one consecutive run of fields that share a section id.
	 */
	class Section {
		public String SectionId = "";
		public Vector sectionFields = new Vector();
		
		Section (String sectionId) {
			SectionId = sectionId;
		}
	}
	

	
	/* all form fields */
	public void formXmlData() {
	
		Sections = new Vector();
		SimpleFields = new Vector();
		// Engine version 2 is passed to getFieldValueXmlSafe as its flag.
		boolean xmlSafe = getEngineVersion()==2;
		// split all fields by sections
		// fill sections
		// xml data do for section and every field
		String currSectionId = "{}"; // not possible to le it empty
		Section currSection = null;
		
		if (fields!=null) {
			for (int i=0; i < fields.size(); i++) {
				FormsDataD f = (FormsDataD) fields.elementAt(i);
				if (!f.isSectionField())  { // not section field
					SimpleFields.add(f);
					continue;
				}
				String SectId = f.getSectionId();
				// Groups only adjacent fields, so fields of one section split by another section's
				// fields end up in two Section entries.
				if (!strEqual(currSectionId, SectId)) {
					currSection = new Section(SectId);
					Sections.add(currSection);
					currSectionId = SectId;
				}
				if (currSection!=null)
					currSection.sectionFields.add(f);
			}
		}
		 
	// Sections are written before simple fields; the opening tag has no newline after it, while
	// the closing tag does.
	String data = "<fields>";
	if (Sections != null) {
		for (int i=0; i < Sections.size(); i++) {
			Section section = (Section) Sections.elementAt(i);
			data += "\t<section>\n";
			data += "\t\t<Id>"+ section.SectionId + "</Id>\n";
			data += "\t\t<fields>\n";
			for (int j = 0; j < section.sectionFields.size(); j++) {
				FormsDataD field = (FormsDataD) section.sectionFields.elementAt(j);
				data += "\t\t\t<field>\n";
				data += "\t\t\t\t<Id>"+ field.getSectionFieldId() +"</Id>\n";
				data += "\t\t\t\t<Value>"+ field.getFieldValueXmlSafe(xmlSafe) +"</Value>\n";
				data += "\t\t\t\t<Type>"+ field.getFieldType() +"</Type>\n";
				data += "\t\t\t</field>\n";
			}
			data += "\t\t</fields>\n";
			data += "\t</section>\n";
		}
	}
	if (SimpleFields != null) {
		for (int k = 0; k < SimpleFields.size(); k++) {
			FormsDataD field = (FormsDataD) SimpleFields.elementAt(k);
			data += "\t<field>\n";
			data += "\t\t<Id>"+ field.getFieldId() + "</Id>\n";
			data += "\t\t<Value>"+ field.getFieldValueXmlSafe(xmlSafe) +"</Value>\n";
			data += "\t\t<Type>"+ field.getFieldType() +"</Type>\n";

			data += "\t</field>\n";
		}
	}

	data += "</fields>\n";
	
	setXmlData(data);
	
	}
	
	/**
	 * Sets only the first entry with the id; an id not in fields adds nothing.
	 */
	public void setFieldValue(String id, String value) {
		if (fields==null) return;
		for (int i=0; i<fields.size(); i++) {
			FormsDataD d = (FormsDataD) fields.elementAt(i);
			if (d.getFieldId().equals(id)) {
				d.setFieldValue(value);
				return;
			}
		}
	}
	
	public String getFieldValue(String id) {
		if (fields==null) return "";
		for (int i=0; i<fields.size(); i++) {
			FormsDataD d = (FormsDataD) fields.elementAt(i);
			if (d.getFieldId().equals(id)) {
				return d.getFieldValue();
			}
		}
		return "";
	}

	/**
	 * True when an entry with the id exists, even if its value is empty.
	 */
	public boolean isFieldSet(String id) {
		if (fields==null) return false;
		for (int i=0; i<fields.size(); i++) {
			FormsDataD d = (FormsDataD) fields.elementAt(i);
			if (d.getFieldId().equals(id)) {
				return true;
			}
		}
		return false;
	}

	public boolean getFieldBoolValue(String id) {
		try {
			// Boolean.parseBoolean does not throw and is true only for "true" in any letter case.
			return Boolean.parseBoolean(getFieldValue(id));
		} catch (Exception e) {
			return false;
		}
	}

	public double getFieldDoubleValue(String id) {
		try {
			// Empty or non-numeric text gives 0.
			return Double.parseDouble(getFieldValue(id));
		} catch (Exception e) {
			return 0;
		}
	}

	public long getFieldIntValue(String id) {
		try {
			// Decimal text such as "12.5" fails Long.parseLong and so gives 0.
			return Long.parseLong(getFieldValue(id));
		} catch (Exception e) {
			return 0;
		}
	}
	
	public Calendar getFieldDateValue(String id) {
		try {
			// Returns null when DateUtils.parseISO8601Date throws.
			return DateUtils.parseISO8601Date(getFieldValue(id));
		} catch (Exception e) {
			return null;
		}
	}
	
	/* p u b l i c 	 g e t t e r s     s e t t e r s */
	
	
	public boolean isFormReadyPrintPreview() {
		// Requires the record to be submitted and synced and to have a guid that is not blank.
		return (this.isSubmited() && this.isSynced() && !StringUtilis.strIsEmptyOrWhiteSpace(this.getGuid()));
	}

	public long getHID() {
		return HID;
	}

	public void setHID(long hID) {
		HID = hID;
	}

	public long getJobID() {
		return jobID;
	}

	public void setJobID(long jobID) {
		this.jobID = jobID;
	}

	public long getTeamID() {
		return teamID;
	}

	public void setTeamID(long teamID) {
		this.teamID = teamID;
	}

	public long getEmployeeID() {
		return employeeID;
	}

	public void setEmployeeID(long employeeID) {
		this.employeeID = employeeID;
	}

	public Calendar getFdate1() {
		return fdate1;
	}

	public void setFdate1(Calendar fdate1) {
		this.fdate1 = fdate1;
	}

	public Calendar getFdate2() {
		return fdate2;
	}

	public void setFdate2(Calendar fdate2) {
		this.fdate2 = fdate2;
	}

	public String getXmlData() {
		return xmlData;
	}

	public void setXmlData(String xmlData) {
		this.xmlData = xmlData;
	}

	public Calendar getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Calendar createdOn) {
		this.createdOn = createdOn;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isSubmited() {
		return submited;
	}

	public void setSubmited(boolean submited) {
		this.submited = submited;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getGuid() {
		return Guid;
	}

	public void setGuid(String guid) {
		Guid = guid;
	}

	public boolean isSynced() {
		return synced;
	}

	public void setSynced(boolean synced) {
		this.synced = synced;
	}

	public String getJson() {
		return Json;
	}

	public void setJson(String json) {
		Json = json;
	}

	public Long getParentHID() {
		return ParentHID;
	}

	public void setParentHID(Long parentHID) {
		ParentHID = parentHID;
	}

	public String getFieldID() {
		return FieldID;
	}

	public void setFieldID(String parentFieldID) {
		FieldID = parentFieldID;
	}

	public boolean isVisible() {
		return IsVisible;
	}

	public void setVisible(boolean isVisible) {
		IsVisible = isVisible;
	} 
	
	public static String setHiddenSQL(long HID) {
		// Hides only the row with this HID; its child forms are not changed.
		return  "UPDATE " + DB_TABLE_NAME + " SET " + col_IsVisible.name + " = " + 0 +
				" WHERE " + col_HID.name + " = " + HID;
	}

    public void setTitleFieldId(String fieldId) {
        this._titleFieldId = fieldId;
    }

    public String getTitleFieldId() {
        return _titleFieldId;
    }

	public void setDefaultValuesFilled(boolean val) {
		this._isDefaultValuesFilled = val;
	}

	public boolean isDefaultValuesFilled() {
		return this._isDefaultValuesFilled;
	}

    public void setEngineVersion(int engineVersion) {
        _engineVersion = engineVersion;
    }

    public int getEngineVersion() {
        return _engineVersion;
    }
}
