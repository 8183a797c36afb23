/*
 * Maps estimate status codes to rule sets and persists the whole map as a JSON array string.
 * toString writes one object per entry using the KEY_JSON_* names, and fromString reads that same
 * format back, so the two must change together. These keys differ from the server keys read by
 * EstimateSchemaRuleSet.fromJsonReader. Instances come only from empty() or fromString and are
 * filled through addRuleSet inside the package.
 */
package com.bradetia.ServiceBridge.estimatestatusschema;

import android.support.v4.util.SparseArrayCompat;

import org.json.JSONArray;
import org.json.JSONObject;

public class EstimateSchemaRuleSetMap {
	/**
	 * SparseArrayCompat keeps its int keys sorted, so toString emits entries in ascending status
	 * order.
	 */
	private SparseArrayCompat<EstimateSchemaRuleSet> _statusToRuleSetMap;

	private static final String KEY_JSON_STATUS = "Status";
	private static final String KEY_JSON_IS_GENERAL_INFO_LOCKED = "IsGeneralInfoLocked";
	private static final String KEY_JSON_IS_PRODUCTT_AND_SERVICES_LOCKED = "IsProductAndServicesLocked";
	private static final String KEY_JSON_IS_CUSTOM_FIELDS_LOCKED = "IsCustomFieldsLocked";
	private static final String KEY_JSON_IS_PICTURES_AND_SKETCHES_LOCKED = "IsPicturesAndSketchesLocked";
	private static final String KEY_JSON_IS_TODOS_LOCKED = "IsToDosLocked";
	private static final String KEY_JSON_IS_PAYMENTS_LOCKED = "IsPaymentsLocked";
	private static final String KEY_JSON_ALLOW_EMAIL_CUSTOMER = "AllowEmailCustomer";
	private static final String KEY_JSON_ALLOW_VIEW_PDF = "AllowViewPdf";
	private static final String KEY_JSON_ALLOW_REOPEN = "AllowReopen";
	private static final String KEY_JSON_REOPEN_TO_STATUS = "ReopenToStatus";

	private EstimateSchemaRuleSetMap() {
		_statusToRuleSetMap = new SparseArrayCompat<>();
	}

	/**
	 * Returns null when the status has no entry; callers supply their own fallback.
	 */
	public EstimateSchemaRuleSet getForStatus(@EstimateStatus.EstimateStatusDef int status) {
		return _statusToRuleSetMap.get(status);
	}

	void addRuleSet(@EstimateStatus.EstimateStatusDef int status, EstimateSchemaRuleSet ruleSet) {
		// put replaces any existing entry, so for a duplicate status the last rule set wins.
		_statusToRuleSetMap.put(status, ruleSet);
	}

	@Override
	public String toString() {
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < _statusToRuleSetMap.size(); i++) {
			// The try is per entry, so an entry that fails to serialize is dropped while the
			// others are still written.
			try {
				JSONObject object = new JSONObject();
				object.put(KEY_JSON_STATUS, _statusToRuleSetMap.keyAt(i));
				object.put(KEY_JSON_IS_GENERAL_INFO_LOCKED, _statusToRuleSetMap.valueAt(i).isGeneralInfoLocked());
				object.put(KEY_JSON_IS_PRODUCTT_AND_SERVICES_LOCKED, _statusToRuleSetMap.valueAt(i).isProductsAndServicesLocked());
				object.put(KEY_JSON_IS_CUSTOM_FIELDS_LOCKED, _statusToRuleSetMap.valueAt(i).isCustomFieldsLocked());
				object.put(KEY_JSON_IS_PICTURES_AND_SKETCHES_LOCKED, _statusToRuleSetMap.valueAt(i).isPicturesAndSketchesLocked());
				object.put(KEY_JSON_IS_TODOS_LOCKED, _statusToRuleSetMap.valueAt(i).isToDosLocked());
				object.put(KEY_JSON_IS_PAYMENTS_LOCKED, _statusToRuleSetMap.valueAt(i).isPaymentsLocked());
				object.put(KEY_JSON_ALLOW_EMAIL_CUSTOMER, _statusToRuleSetMap.valueAt(i).isCustomerEmailAllowed());
				object.put(KEY_JSON_ALLOW_VIEW_PDF, _statusToRuleSetMap.valueAt(i).isViewPdfAllowed());
				boolean isReopenAllowed = _statusToRuleSetMap.valueAt(i).isReopenAllowed();
				object.put(KEY_JSON_ALLOW_REOPEN, isReopenAllowed);
				// The target is written only when reopening is allowed; fromString's optInt then
				// reads the absent key as 0, which is Undefined.
				if (isReopenAllowed) {
					object.put(KEY_JSON_REOPEN_TO_STATUS, _statusToRuleSetMap.valueAt(i).getReopenStatus());
				}

				jsonArray.put(object);
			} catch (Exception exc) {
			}
		}

		return jsonArray.toString();
	}

	static EstimateSchemaRuleSetMap empty() {
		return new EstimateSchemaRuleSetMap();
	}

	static EstimateSchemaRuleSetMap fromString(String setString) {
		// Starts empty and keeps whatever was added before a failure. Example: in a three-element
		// array whose second object lacks IsToDosLocked, only the first entry survives.
		EstimateSchemaRuleSetMap map = empty();

		try {
			JSONArray jsonArray = new JSONArray(setString);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				// getInt and getBoolean throw on a missing or mistyped key, which ends the loop;
				// optInt returns 0 when the key is absent.
				map.addRuleSet(object.getInt(KEY_JSON_STATUS), new EstimateSchemaRuleSet(object.getBoolean(KEY_JSON_IS_GENERAL_INFO_LOCKED),
						object.getBoolean(KEY_JSON_IS_PRODUCTT_AND_SERVICES_LOCKED),
						object.getBoolean(KEY_JSON_IS_CUSTOM_FIELDS_LOCKED),
						object.getBoolean(KEY_JSON_IS_PICTURES_AND_SKETCHES_LOCKED),
						object.getBoolean(KEY_JSON_IS_TODOS_LOCKED),
						object.getBoolean(KEY_JSON_IS_PAYMENTS_LOCKED),
						object.getBoolean(KEY_JSON_ALLOW_EMAIL_CUSTOMER),
						object.getBoolean(KEY_JSON_ALLOW_VIEW_PDF),
						object.getBoolean(KEY_JSON_ALLOW_REOPEN),
						object.optInt(KEY_JSON_REOPEN_TO_STATUS)));
			}
		} catch (Exception exc) {
		}

		return map;
	}
}
