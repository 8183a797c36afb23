/*
 * Maps one customer record between a local SQL table, cursor rows and JSON objects, and builds the
 * SQL text that reads, writes, searches and clears that table. Each column has a static Endesc
 * holding its cursor index, name and SQL type text. The schema, insert, update and cursor-reading
 * code all walk the same seventeen columns in the same order, so a column added in one of them
 * must be added in all. An instance is filled from a cursor row or from JSON, and insert and
 * update statements are then bound from its getters and private fields. Display helpers join
 * company, first and last names into one line of text.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntityUD;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.sb.helpers.JSONHelper;
import com.bradetia.sb.helpers.StringHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class CeoCustomer extends IEntityUD {

	/**
	 * Values for CustTypeID; that field defaults to 1, Individual.
	 */
	public static final long Individual = 1;
	public static final long Corporate = 2;

	public static final int Warn = 0;
	public static final int Refuse = 1;
	public static final int Hide = 2;

	/**
	 * Source-retention markers with no members; they disappear after compilation and only document
	 * which constants a value is meant to take.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface CustomerType {
	}

	@Retention(RetentionPolicy.SOURCE)
	public @interface PastDuePolicy {
	}

	/**
	 * Every SQL builder here reads this mutable public static, so changing it redirects all
	 * generated statements.
	 */
	public static String DB_TABLE_NAME = "CeoCustomer";
	private long CustomerID = 0;

	/**
	 * The idx in each Endesc must match the column's position in DB_TABLE_SCHEMA, because
	 * inflateFromCursor reads columns by that index.
	 */
	public static Endesc col_CustomerID = new Endesc(0, "CustomerID", "INTEGER");
	private String FirstName;
	public static Endesc col_FirstName = new Endesc(1, "FirstName", "TEXT");
	private String LastName;
	public static Endesc col_LastName = new Endesc(2, "LastName", "TEXT");
	private String CompanyName;
	public static Endesc col_CompanyName = new Endesc(3, "CompanyName", "TEXT");
	private String MarketingCode;
	public static Endesc col_MarketingCode = new Endesc(4, "MarketingCode", "TEXT");
	private long CustTypeID = 1; // 1 Individual, 2 Corporate
	public static Endesc col_CustTypeID = new Endesc(5, "CustTypeID", "INTEGER");
	private long CustSubTypeID = 0;
	public static Endesc col_CustSubTypeID = new Endesc(6, "CustSubTypeID", "INTEGER");
	private long MarketingCodeId = 0;
	public static Endesc col_MarketingCodeId = new Endesc(7, "MarketingCodeId", "INTEGER");
	/**
	 * Stored as INTEGER 1 or 0, not as a boolean column.
	 */
	private boolean TPBPayer = false;
	public static Endesc col_TPBPayer = new Endesc(8, "TPBPayer", "INTEGER");
	private long _profileId = 0;
	public static Endesc col_ProfileId = new Endesc(9, "ProfileId", "INTEGER");
	private boolean _isPastDue;
	/**
	 * The past-due flag is kept in a column named OverdueInvoiceCount and read back with
	 * getBoolean2.
	 */
	public static Endesc col_IsPastDue = new Endesc(10, "OverdueInvoiceCount", "INTEGER");
	/**
	 * Held as a list but stored in one TEXT column as JSON array text, e.g. ["a","b"]; an empty
	 * list is stored as [].
	 */
	private List<String> _authNetCustomerProfileIds = new ArrayList<>();
	public static Endesc col_AuthNetCustomerProfileId = new Endesc(11, "AuthNetCustomerProfileId", "TEXT");

	private boolean _isTaxable = false;
	public static Endesc col_IsTaxable = new Endesc(12, "IsTaxable", "INTEGER");

	private long _defaultTaxId = 0;
	public static Endesc col_DefaultTaxId = new Endesc(13, "DefaultTaxId", "INTEGER");

	private long _priceGroupId;
	public static Endesc col_PriceGroupId = new Endesc(14, "PriceGroupId", "INTEGER");

	private boolean _allowTimeLogging;
	public static Endesc col_AllowTimeLogging = new Endesc(15, "AllowTimeLogging", "INTEGER");

	private boolean _isNationalAccount;
	public static Endesc col_IsNationalAccount = new Endesc(16, "IsNationalAccount", "INTEGER");

	/**
	 * IF NOT EXISTS lets repeated calls succeed once the table is there; columns appear in index
	 * order 0 to 16, each name in single quotes.
	 */
	public static String DB_TABLE_SCHEMA() {
		return "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' ( " + "'" + col_CustomerID.name
				+ "' " + col_CustomerID.attr + "," + "'" + col_FirstName.name + "' " + col_FirstName.attr + "," + "'"
				+ col_LastName.name + "' " + col_LastName.attr + "," + "'" + col_CompanyName.name + "' "
				+ col_CompanyName.attr + "," + "'" + col_MarketingCode.name + "' "
				+ col_MarketingCode.attr + "," + "'" + col_CustTypeID.name + "' " + col_CustTypeID.attr + "," + "'"
				+ col_CustSubTypeID.name + "' " + col_CustSubTypeID.attr + "," + "'"
				+ col_MarketingCodeId.name + "' " + col_MarketingCodeId.attr + "," + "'" + col_TPBPayer.name
				+ "' " + col_TPBPayer.attr + "," + "'" + col_ProfileId.name + "' " + col_ProfileId.attr + "," + "'"
				+ col_IsPastDue.name + "' " + col_IsPastDue.attr + "," + "'"
				+ col_AuthNetCustomerProfileId.name + "' " + col_AuthNetCustomerProfileId.attr + ","
				+ "'" + col_IsTaxable.name + "' " + col_IsTaxable.attr + ","
				+ "'" + col_DefaultTaxId.name + "' " + col_DefaultTaxId.attr + ","
				+ "'" + col_PriceGroupId.name + "' " + col_PriceGroupId.attr + ","
				+ "'" + col_AllowTimeLogging.name + "' " + col_AllowTimeLogging.attr + ","
				+ "'" + col_IsNationalAccount.name + "' " + col_IsNationalAccount.attr
				+ " )";
	}

	public CeoCustomer(ICursor c) {
		inflateFromCursor(c);
	}

	public CeoCustomer(JSONObject json) {
		inflateJSON(json);
	}

	/**
	 * The argument is not read; every field keeps its declared default (CustomerID 0, CustTypeID
	 * 1, empty id list).
	 */
	public CeoCustomer(boolean ignore) {

	}

	/**
	 * True only when the id is not positive and the record is not in edit mode; CustomerID 0 or -1
	 * with isInEditMode false both count as new.
	 */
	public boolean isTotalyNewForSaving() {
		return getCustomerID() <= 0 && isInEditMode == false;
	}

	public CeoLocation firstSeachLocation = null;


	@Override
	public long GetId() {
		return getCustomerID();
	}

	@Override
	public String GetDeleteSQL() {
		// The id is appended as a number, so every row with that CustomerID is removed.
		String strDELSQL = "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_CustomerID.name + "=" + getCustomerID();
		return strDELSQL;
	}

	@Override
	public String GetSelectIdsSQL(String strSepIds) {
		String strIdsSQL = "SELECT " + col_CustomerID.name + " FROM " + DB_TABLE_NAME
				+ " WHERE " + col_CustomerID.name + " IN (" + strSepIds + ")";
		return strIdsSQL;
	}

	/**
	 * entityId, lastChangeMs and lastChangeType are set only from JSON (EntityId, LastChangeMS,
	 * LastChangeType) and are not among the table columns.
	 */
	private long entityId = 0;

	@Override
	public long getEntityId() {
		return entityId;
	}

	public void setEntityId(long id) {
		entityId = id;
	}

	private long lastChangeMs = 0;

	@Override
	public long getLastChangeMs() {
		return lastChangeMs;
	}

	public void setLastChangeMs(long mss) {
		lastChangeMs = mss;
	}

	private String lastChangeType = "";

	@Override
	public String getLastChangeType() {
		return lastChangeType;
	}

	public void setLastChangeType(String ltype) {
		lastChangeType = ltype;
	}

	@Override
	public String GetPrepareInsertSQL() {
		return getPrepareInsertSQL();
	}

	/**
	 * Column names and the seventeen placeholders must stay in the order that bindInsertStatement
	 * uses for indexes 1 to 17.
	 */
	public static String getPrepareInsertSQL() {
		return "INSERT INTO " + DB_TABLE_NAME + "(" + col_CustomerID.name + "," + col_FirstName.name + ","
				+ col_LastName.name + "," + col_CompanyName.name + "," + col_MarketingCode.name + ","
				+ col_CustTypeID.name + "," + col_CustSubTypeID.name + ","
				+ col_MarketingCodeId.name + "," + col_TPBPayer.name + ","
				+ col_ProfileId.name + "," + col_IsPastDue.name + ","
				+ col_AuthNetCustomerProfileId.name + ","
				+ col_IsTaxable.name + ","
				+ col_DefaultTaxId.name + ","
				+ col_PriceGroupId.name + ","
				+ col_AllowTimeLogging.name + ","
				+ col_IsNationalAccount.name
				+ ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	}

	@Override
	public void bindInsertStatement(IStatement statement) {
		// The first exception is printed and swallowed, so the parameters after it are not bound
		// by this call and the caller gets no error.
		try {

			statement.bindLong(1, getCustomerID());
			statement.bind(2, getFirstName());
			statement.bind(3, getLastName());
			statement.bind(4, getCompanyName());
			statement.bind(5, getMarketingCode());
			statement.bindLong(6, getCustTypeID());
			statement.bindLong(7, getCustSubTypeID());
			statement.bindLong(8, getMarketingCodeId());
			// TPBPayer and IsTaxable are bound as 1L or 0L through bind, while the other flags go
			// through bindBoolean.
			statement.bind(9, isTPBPayer() ? 1L : 0L);
			statement.bindLong(10, getProfileId());
			statement.bindBoolean(11, _isPastDue);
			// The id list is written as its JSON text, which inflateFromCursor parses back into a
			// list.
			statement.bind(12, new JSONArray(getAuthNetCustomerProfileIds()).toString());
			statement.bind(13, isTaxable() ? 1L : 0L);
			statement.bindLong(14, _defaultTaxId);
			statement.bindLong(15, _priceGroupId);
			statement.bindBoolean(16, _allowTimeLogging);
			statement.bindBoolean(17, _isNationalAccount);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public String GetPrepareUpdateSQL() {
		// CustomerID is kept out of SET and used only in WHERE, so the seventeenth placeholder is
		// the id of the row to change.
		String strUpdSQL = "UPDATE " + DB_TABLE_NAME + " " + "SET "
				+ " " + col_FirstName.name + "=?" + ","
				+ col_LastName.name + "=?" + ","
				+ col_CompanyName.name + "=?" + ","
				+ col_MarketingCode.name + "=?" + ","
				+ col_CustTypeID.name + "=?" + ","
				+ col_CustSubTypeID.name + "=?" + ","
				+ col_MarketingCodeId.name + "=?" + ","
				+ col_TPBPayer.name + "=?" + ","
				+ col_ProfileId.name + "=?" + ","
				+ col_IsPastDue.name + "=?" + ","
				+ col_AuthNetCustomerProfileId.name + "=?" + ","
				+ col_IsTaxable.name + "=?" + ","
				+ col_DefaultTaxId.name + "=?" + ","
				+ col_PriceGroupId.name + "=?" + ","
				+ col_AllowTimeLogging.name + "=?" + ","
				+ col_IsNationalAccount.name + "=?"

				+ " WHERE " + col_CustomerID.name + "=" + "?"
				+ "";

		return strUpdSQL;
	}

	@Override
	public void BindUpdateStatement(IStatement statement, IEntityUD iobj) {
		try {

			CeoCustomer custObj = (CeoCustomer) iobj;
			statement.bind(1, custObj.getFirstName());
			statement.bind(2, custObj.getLastName());
			statement.bind(3, custObj.getCompanyName());
			statement.bind(4, custObj.getMarketingCode());
			statement.bindLong(5, custObj.getCustTypeID());
			statement.bindLong(6, custObj.getCustSubTypeID());
			statement.bindLong(7, custObj.getMarketingCodeId());
			statement.bind(8, custObj.isTPBPayer() ? 1L : 0L);
			statement.bindLong(9, custObj.getProfileId());
			statement.bindBoolean(10, custObj._isPastDue);
			// Parameters 11 to 16 come from custObj as well.
			statement.bind(11, new JSONArray(custObj.getAuthNetCustomerProfileIds()).toString());
			statement.bind(12, custObj.isTaxable() ? 1L : 0L);
			statement.bindLong(13, custObj._defaultTaxId);
			statement.bindLong(14, custObj._priceGroupId);
			statement.bindBoolean(15, custObj._allowTimeLogging);
			statement.bindBoolean(16, custObj._isNationalAccount);

			// Index 17 is the WHERE placeholder that follows the sixteen SET columns.
			statement.bindLong(17, custObj.getCustomerID());

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void inflateFromCursor(ICursor c) {
		// The superclass reads first; this class then reads its own columns by the Endesc indexes.
		super.inflateFromCursor(c);
		try {

			setCustomerID(c.getLong(col_CustomerID.idx));
			setFirstName(c.getString(col_FirstName.idx));
			setLastName(c.getString(col_LastName.idx));
			setCompanyName(c.getString(col_CompanyName.idx));
			setMarketingCode(c.getString(col_MarketingCode.idx));
			setCustTypeID(c.getLong(col_CustTypeID.idx));
			setCustSubTypeID(c.getLong(col_CustSubTypeID.idx));
			setMarketingCodeId(c.getLong(col_MarketingCodeId.idx));
			// Only exactly 1 counts as true here, while IsTaxable below accepts any positive
			// value, e.g. a stored 2 gives TPBPayer false but IsTaxable true.
			setTPBPayer(c.getInteger(col_TPBPayer.idx) == 1 ? true : false);
			setProfileId(c.getLong(col_ProfileId.idx));
			_isPastDue = c.getBoolean2(col_IsPastDue.idx);

			List<String> ids = new ArrayList<>();
			// Text that is not a JSON array throws here and skips every later column, so taxable,
			// tax id, price group, time logging and national account keep their previous values.
			JSONArray idsJson = new JSONArray(c.getString(col_AuthNetCustomerProfileId.idx));
			for (int i = 0; i < idsJson.length(); i++) {
				ids.add(idsJson.getString(i));
			}
			setAuthNetCustomerProfileIds(ids);

			setTaxable(c.getInteger(col_IsTaxable.idx) > 0 ? true : false);
			_defaultTaxId = c.getLong(col_DefaultTaxId.idx);
			_priceGroupId = c.getLong(col_PriceGroupId.idx);
			_allowTimeLogging = c.getBoolean2(col_AllowTimeLogging.idx);
			_isNationalAccount = c.getBoolean2(col_IsNationalAccount.idx);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void inflateJSON(JSONObject json) {
		// Both key spellings are tried, with -1 passed as the fallback, a value
		// isTotalyNewForSaving treats as new.
		setCustomerID(JSONHelper.getOptionalLongValue(json,
				new String[]{"CustomerID", "CustomerId"}, -1));
		setFirstName(JSONHelper.getOptionalStringValue(json, "FirstName"));
		setLastName(JSONHelper.getOptionalStringValue(json, "LastName"));
		setCompanyName(JSONHelper.getOptionalStringValue(json, "CompanyName"));
		setMarketingCode(JSONHelper.getOptionalStringValue(json, "MarketingCode"));
		setCustTypeID(JSONHelper.getOptionalLongValue(json,
				new String[]{"CustTypeID", "CustTypeId"}, 0));
		// These keys are read only in their "Id" spelling, unlike CustomerID and CustTypeID above.
		setCustSubTypeID(json.optLong("CustSubTypeId", 0));
		setMarketingCodeId(json.optLong("MarketingCodeId", 0));
		setTPBPayer(json.optBoolean("TPBPayer"));

		setEntityId(json.optLong("EntityId", 0));
		setLastChangeMs(json.optLong("LastChangeMS", 0));
		// "I" is passed as the fallback change type.
		setLastChangeType(JSONHelper.getOptionalStringValue(json, "LastChangeType", "I"));

		// Locations and CustomFields are appended to, not replaced, so inflating twice into one
		// instance doubles their entries; elements that are not JSON objects are skipped.
		JSONArray jarr1 = json.optJSONArray("Locations");
		if (jarr1 != null) {
			for (int i = 0; i < jarr1.length(); i++) {
				JSONObject locObj1 = jarr1.optJSONObject(i);
				if (locObj1 != null) {
					CeoLocation loc = new CeoLocation(locObj1);
					Locations.add(loc);
				}
			}
		}

		JSONArray jarr = json.optJSONArray("CustomFields");
		if (jarr != null) {
			for (int i = 0; i < jarr.length(); i++) {
				JSONObject obj1 = jarr.optJSONObject(i);
				if (obj1 != null) {
					// Each custom field gets the customer id set at the top, which is why the id
					// must be read before this loop.
					CustomFields.addElement(new CustomerCustomField(obj1, getCustomerID()));
				}
			}
		}

		setProfileId(json.optLong("ProfileId", 0));
		_isPastDue = json.optBoolean("IsPastDue");
		// getString throws on an element that is not a string; the new list is then never assigned
		// and the previous one stays.
		try {
			List<String> ids = new ArrayList<>();
			JSONArray idsJson = json.optJSONArray("AuthNetCustomerProfileIds");
			if (idsJson != null) {
				for (int i = 0; i < idsJson.length(); i++) {
					ids.add(idsJson.getString(i));
				}
			}
			setAuthNetCustomerProfileIds(ids);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setTaxable(json.optBoolean("IsTaxable", false));
		_defaultTaxId = json.optLong("DefaultTaxId", 0);
		// The JSON key is PricingGroupId while the column is PriceGroupId; optLong gives 0 when
		// the key is absent.
		_priceGroupId = json.optLong("PricingGroupId");
		_allowTimeLogging = json.optBoolean("AllowTimeLogging");
		_isNationalAccount = json.optBoolean("IsNationalAccount");
	}

	/**
	 * Sets only the core identity fields for a new record and stores the display name in
	 * CompanyName; the profile, past-due, id list, tax, price group and flag fields keep their
	 * current values.
	 */
	public void createNew(long custID, String firstName, String lastName, String customerDisplayName, long custType, long custSubTypeID) {
		setCustomerID(custID);
		setFirstName(firstName);
		setLastName(lastName);
		setCompanyName(customerDisplayName);
		setMarketingCode("");
		setCustTypeID(custType);
		setCustSubTypeID(custSubTypeID);
		setMarketingCodeId(0);
		setTPBPayer(false);
	}

	public static String getClearAuthNetIds() {
		// Writes the empty JSON array on every row, which inflateFromCursor parses into an empty
		// list.
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_AuthNetCustomerProfileId.name + "='[]'";
	}

	public static String getClearSQL() {
		return "DELETE FROM " + DB_TABLE_NAME;
	}

	public String getDeleteSQL() {
		return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_CustomerID.name + " = " + getCustomerID();
	}

	/**
	 * Rewrites CustomerID from custId to newId on every matching row, with no check for a row that
	 * already has newId.
	 */
	public static String getUpdateCustomerId(long custId, long newId) {
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_CustomerID.name + "=" + newId + " WHERE " + col_CustomerID.name + "=" + custId;
	}

	public static String getSelectSql(long custId) {
		// rowid is added after the table's own columns, so it lands at index 17 and leaves the
		// Endesc indexes 0 to 16 valid.
		return "SELECT *,rowid FROM " + DB_TABLE_NAME
				+ " WHERE " + col_CustomerID.name + "=" + custId;
	}

	/**
	 * rowId is compared with SQLite's implicit rowid column.
	 */
	public static String getSelectSqlByEntityId(long rowId) {
		return "SELECT * FROM " + DB_TABLE_NAME
				+ " WHERE rowid=" + rowId;
	}

	public static String getSearchSelectSql(String value) {
		return getSearchSelectSql(value, false);
	}

	/**
	 * Matches value as a substring of FirstName, LastName or CompanyName; the value "..." instead
	 * selects every row with a positive CustomerID. With isTimeLogging set, only rows with
	 * AllowTimeLogging=1 remain in either case.
	 */
	public static String getSearchSelectSql(String value, boolean isTimeLogging) {
		String strSQL = "SELECT *, rowid" + " FROM " + DB_TABLE_NAME;

		// escape double quotes so the value stays inside the quoted LIKE pattern
		String escapedValue = value == null ? null : value.replace("\"", "\"\"");

		String strWhere = " WHERE (" + col_FirstName.name + " LIKE \"%" + escapedValue + "%\"" + "  OR " + col_LastName.name + " LIKE \"%" + escapedValue + "%\"" + "  OR " + col_CompanyName.name + " LIKE \"%" + escapedValue + "%\"" + ")" + (isTimeLogging ? (" AND " + col_AllowTimeLogging.name + "=1") : "");

		if (value.equals("...")) {
			strWhere = " WHERE " + col_CustomerID.name + ">0" + (isTimeLogging ? (" AND " + col_AllowTimeLogging.name + "=1") : "");
		}

		// Descending CustTypeID puts type 2 (Corporate) before type 1 (Individual); each group is
		// then sorted by company and first name.
		String strOrder = " ORDER BY " + col_CustTypeID.name + " DESC, " + col_CompanyName.name + ", " + col_FirstName.name;
		strSQL = strSQL + strWhere + strOrder;
		return strSQL;
	}

	public static String getCountByDisplayNameSQL(String name, long currCustomerId) {
		// escape single quotes so the name stays inside the quoted LIKE pattern
		String escapedName = name == null ? null : name.replace("'", "''");

		// With no wildcards added, LIKE compares the whole FirstName, and SQLite's LIKE ignores
		// ASCII case, so "ann" matches "Ann"; % and _ inside name still act as wildcards.
		// Excluding currCustomerId means the record being checked does not count itself.
		return "SELECT COUNT(*) FROM " + DB_TABLE_NAME
				+ " WHERE " + col_FirstName.name + " LIKE '" + escapedName + "' AND " + col_CustomerID.name + "<>" + currCustomerId;
	}

	public static String getUpdateAuthNetCustomerProfileId(long custId, List<String> profileIds) {
		// escape single quotes so the JSON text stays inside the quoted literal
		String escapedIds = new JSONArray(profileIds).toString().replace("'", "''");

		return "UPDATE " + DB_TABLE_NAME + " SET " + col_AuthNetCustomerProfileId.name
				+ "='" + escapedIds
				+ "' WHERE " + col_CustomerID.name + "=" + custId;
	}

	/**
	 * An empty array gives a query over the whole table with no WHERE; otherwise ids are joined
	 * with commas, e.g. {4,9} gives IN(4,9).
	 */
	public static String getSelectByIds(long[] customerIds) {
		String strSQL = "SELECT * FROM " + DB_TABLE_NAME;
		if (customerIds.length > 0) {
			strSQL += (" WHERE " + col_CustomerID.name + " IN(");
			strSQL += customerIds[0];
			for (int i = 1; i < customerIds.length; i++) {
				strSQL += "," + customerIds[i];
			}
			strSQL += ")";
		}
		return strSQL;
	}

	public long getCustomerID() {
		return CustomerID;
	}

	public void setCustomerID(long customerID) {
		CustomerID = customerID;
	}

	/**
	 * Joins first and last name with one space and drops blank parts, e.g. "Ann" and "" give
	 * "Ann"; both blank give "".
	 */
	public String getCustomerName() {
		String strFullCustomerName = "";

		String strFirstName = this.getFirstName();
		boolean fHasFirstName = (!StringHelper.isEmptyOrWhiteSpace(strFirstName));

		String strLastName = this.getLastName();

		if (fHasFirstName) {
			strFullCustomerName = strFirstName;
		}

		if (!StringHelper.isEmptyOrWhiteSpace(strLastName)) {
			if (fHasFirstName) {
				strFullCustomerName += " ";
			}
			strFullCustomerName += strLastName;
		}

		return strFullCustomerName;
	}

	public String getCompanyName() {
		return CompanyName;
	}

	public void setCompanyName(String companyName) {
		CompanyName = companyName;
	}

	public String getMarketingCode() {
		return MarketingCode;
	}

	public void setMarketingCode(String marketingCode) {
		MarketingCode = marketingCode;
	}

	public long getCustTypeID() {
		return CustTypeID;
	}

	public void setCustTypeID(long custTypeID) {
		CustTypeID = custTypeID;
	}

	public String getFirstName() {
		return FirstName;
	}

	public void setFirstName(String firstName) {
		FirstName = firstName;
	}

	public String getLastName() {
		return LastName;
	}

	public void setLastName(String lastName) {
		LastName = lastName;
	}

	/**
	 * Puts the company first, then ", " and the person's name, e.g. "Acme, Ann Lee"; a part on its
	 * own comes back without the separator.
	 */
	public String getCustomerFullName() {
		String strFullCustomerName = "";

		String strCompanyName = this.getCompanyName();
		boolean fHasCompanyName = (!StringHelper.isEmptyOrWhiteSpace(strCompanyName));

		String strCustomerName = this.getCustomerName();

		if (fHasCompanyName) {
			strFullCustomerName = strCompanyName;
		}

		if (!StringHelper.isEmptyOrWhiteSpace(strCustomerName)) {
			if (fHasCompanyName) {
				strFullCustomerName += ", ";
			}
			strFullCustomerName += strCustomerName;
		}

		return strFullCustomerName;
	}

	public long getMarketingCodeId() {
		return MarketingCodeId;
	}

	public void setMarketingCodeId(long marketingCodeId) {
		MarketingCodeId = marketingCodeId;
	}

	public boolean isTPBPayer() {
		return TPBPayer;
	}

	public void setTPBPayer(boolean TPBPayer) {
		this.TPBPayer = TPBPayer;
	}

	public long getCustSubTypeID() {
		return CustSubTypeID;
	}

	public void setCustSubTypeID(long custSubTypeID) {
		this.CustSubTypeID = custSubTypeID;
	}

	/**
	 * Sets the sub-type id together with its display name, which setCustSubTypeID alone leaves
	 * unchanged.
	 */
	public void setCustSubTypeIDAndName(long id, String name) {
		CustSubTypeID = id;
		SubTypeName = name;
	}

	public String SubTypeName = "";

	/**
	 * Raw Vector of CustomerCustomField entries appended by inflateJSON; the SQL in this class
	 * does not store them.
	 */
	public Vector CustomFields = new Vector();

	/**
	 * Read by isTotalyNewForSaving; defaults to false.
	 */
	public boolean isInEditMode;

	public long getProfileId() {
		return _profileId;
	}

	public void setProfileId(long profileId) {
		_profileId = profileId;
	}

	public List<String> getAuthNetCustomerProfileIds() {
		return _authNetCustomerProfileIds;
	}

	/**
	 * Keeps the caller's list reference, so later changes to that list show through the getter.
	 */
	public void setAuthNetCustomerProfileIds(List<String> authNetCustomerProfileIds) {
		_authNetCustomerProfileIds = authNetCustomerProfileIds;
	}

	public void setTaxable(boolean isTaxable) {
		_isTaxable = isTaxable;
	}

	public boolean isTaxable() {
		return _isTaxable;
	}

	public void setDefaultTaxId(long taxId) {
		_defaultTaxId = taxId;
	}

	public long getDefaultTaxId() {
		return _defaultTaxId;
	}

	public void setPriceGroupId(long priceGroupId) {
		_priceGroupId = priceGroupId;
	}

	public long getPriceGroupId() {
		return _priceGroupId;
	}

	public boolean isPastDue() {
		return _isPastDue;
	}

	public boolean isNationalAccount() {
		return _isNationalAccount;
	}

	/**
	 * Raw Vector of CeoLocation objects appended by inflateJSON; the SQL in this class does not
	 * store them.
	 */
	public Vector Locations = new Vector();

	/**
	 * Puts company and name on separate lines, each trimmed, e.g. company "Acme " and name "Ann
	 * Lee" give "Acme\nAnn Lee"; customer must not be null.
	 */
	public static String getCustomerDisplayText(CeoCustomer customer) {

		// Determine the display text
		String strDisplayText = "";

		// Check for the company name first
		if (!StringUtilis.strIsEmptyOrWhiteSpace(customer.getCompanyName())) {
			// strDisplayText is still empty at this point, so no newline is added before the
			// company name.
			strDisplayText += StringUtilis.strIsEmptyOrWhiteSpace(strDisplayText) ? "" : "\n";
			strDisplayText += customer.getCompanyName().trim();
		}

		// Check for the customer name
		if (!StringUtilis.strIsEmptyOrWhiteSpace(customer.getCustomerName())) {
			// A newline goes in only when the company name was already written, so a record with
			// just a name yields one line.
			strDisplayText += StringUtilis.strIsEmptyOrWhiteSpace(strDisplayText) ? "" : "\n";
			strDisplayText += customer.getCustomerName().trim();
		}

		// Return the result
		return strDisplayText;
	}
}
