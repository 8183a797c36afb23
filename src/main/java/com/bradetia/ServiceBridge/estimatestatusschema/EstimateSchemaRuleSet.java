/*
 * Holds the editing permissions that apply to an estimate in one status, and builds them from one
 * server JSON object. fromJsonReader streams the object with Gson's JsonReader and notes which
 * keys appeared. It returns the status paired with a rule set only when every required flag was
 * present, and null otherwise. All fields are final, so a rule set never changes after
 * construction. DEFAULT_RULESET is the fallback when no rule set is known for a status.
 */
package com.bradetia.ServiceBridge.estimatestatusschema;

import android.support.v4.util.Pair;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

public class EstimateSchemaRuleSet {
	/**
	 * Default: every section unlocked, customer email and PDF viewing allowed, reopening
	 * disallowed with an Undefined target.
	 */
	public static final EstimateSchemaRuleSet DEFAULT_RULESET = new EstimateSchemaRuleSet(false, false, false, false, false, false, true, true, false, EstimateStatus.Undefined);

	private final boolean _isGeneralInfoLocked;
	private final boolean _isProductsAndServicesLocked;
	private final boolean _isCustomFieldsLocked;
	private final boolean _isPicturesAndSketchesLocked;
	private final boolean _isToDosLocked;
	private final boolean _isPaymentsLocked;
	private final boolean _allowEmailCustomer;
	private final boolean _allowViewPdf;
	private final boolean _allowReopen;
	@EstimateStatus.EstimateStatusDef
	private final int _reopenToStatus;

	/**
	 * Package-private, so only this package creates rule sets, from the server stream or from the
	 * stored JSON string.
	 */
	EstimateSchemaRuleSet(boolean isGeneralInfoLocked, boolean isProductsAndServicesLocked,
						  boolean isCustomFieldsLocked, boolean isPicturesAndSketchesLocked,
						  boolean isToDosLocked, boolean isPaymentsLocked,
						  boolean allowEmailCustomer, boolean allowViewPdf, boolean allowReopen,
						  @EstimateStatus.EstimateStatusDef int reopenToStatus) {
		_isGeneralInfoLocked = isGeneralInfoLocked;
		_isProductsAndServicesLocked = isProductsAndServicesLocked;
		_isCustomFieldsLocked = isCustomFieldsLocked;
		_isPicturesAndSketchesLocked = isPicturesAndSketchesLocked;
		_isToDosLocked = isToDosLocked;
		_isPaymentsLocked = isPaymentsLocked;
		_allowEmailCustomer = allowEmailCustomer;
		_allowViewPdf = allowViewPdf;
		_allowReopen = allowReopen;
		_reopenToStatus = reopenToStatus;
	}

	public boolean isGeneralInfoLocked() {
		return _isGeneralInfoLocked;
	}

	public boolean isProductsAndServicesLocked() {
		return _isProductsAndServicesLocked;
	}

	public boolean isCustomFieldsLocked() {
		return _isCustomFieldsLocked;
	}

	public boolean isPicturesAndSketchesLocked() {
		return _isPicturesAndSketchesLocked;
	}

	public boolean isToDosLocked() {
		return _isToDosLocked;
	}

	public boolean isPaymentsLocked() {
		return _isPaymentsLocked;
	}

	public boolean isCustomerEmailAllowed() {
		return _allowEmailCustomer;
	}

	public boolean isViewPdfAllowed() {
		return _allowViewPdf;
	}

	public boolean isReopenAllowed() {
		return _allowReopen;
	}

	@EstimateStatus.EstimateStatusDef
	public int getReopenStatus() {
		return _reopenToStatus;
	}

	/**
	 * The reader must be positioned at the start of an object, and this consumes it through
	 * endObject. It returns null if a required key is missing or if anything throws. Throwing
	 * cases include malformed JSON or a string where nextBoolean expects a boolean. "Status" is
	 * optional, and an unrecognised name becomes Undefined.
	 */
	public static Pair<Integer, EstimateSchemaRuleSet> fromJsonReader(JsonReader reader) {
		try {
			reader.beginObject();

			// Presence is tracked apart from the value, because an absent flag and a false flag
			// would otherwise both read as false.
			boolean isGeneralInfoValid = false;
			boolean isPartsPValid = false;
			boolean isCustomFieldsValid = false;
			boolean isPhotosValid = false;
			boolean isToDosValid = false;
			boolean isPaymentsValid = false;
			boolean isEmailCustomerValid = false;
			boolean isReopenAllowedValid = false;
			boolean isReopenStatusValid = false;
			@EstimateStatus.EstimateStatusDef
			int estimateStatus = EstimateStatus.Undefined;
			boolean isGeneralInfoLocked = false;
			boolean isPartsLocked = false;
			boolean isPhotosLocked = false;
			boolean isToDosLocked = false;
			boolean isPaymentsLocked = false;
			boolean isCustomFieldsLocked = false;
			boolean isCustomerEmailAllowed = false;
			boolean isReopenAllowed = false;
			@EstimateStatus.EstimateStatusDef
			int reopenStatus = EstimateStatus.Undefined;

			while (reader.hasNext()) {
				String name = reader.nextName();

				switch (name) {
					case "Status":
						estimateStatus = EstimateStatus.fromName(reader.nextString());
						break;
					case "LockGeneralInformation":
						isGeneralInfoValid = true;
						isGeneralInfoLocked = reader.nextBoolean();
						break;
					case "LockParts":
						isPartsPValid = true;
						isPartsLocked = reader.nextBoolean();
						break;
					case "LockCustomFields":
						isCustomFieldsValid = true;
						isCustomFieldsLocked = reader.nextBoolean();
						break;
					case "LockPhotos":
						isPhotosValid = true;
						isPhotosLocked = reader.nextBoolean();
						break;
					case "LockTodos":
						isToDosValid = true;
						isToDosLocked = reader.nextBoolean();
						break;
					case "LockPayments":
						isPaymentsValid = true;
						isPaymentsLocked = reader.nextBoolean();
						break;
					case "AllowEmailCustomer":
						isEmailCustomerValid = true;
						isCustomerEmailAllowed = reader.nextBoolean();
						break;
					case "AllowReopen":
						isReopenAllowedValid = true;
						isReopenAllowed = reader.nextBoolean();
						break;
					case "ReopenToStatus":
						// A JSON null must be peeked first because nextString throws on it, and
						// skipValue then consumes that null so the reader moves on. Example:
						// "ReopenToStatus": null still yields a rule set when AllowReopen is
						// false, but gives null when AllowReopen is true.
						String reopenStatusName = reader.peek() == JsonToken.NULL ? null : reader.nextString();
						if (reopenStatusName != null) {
							isReopenStatusValid = true;
							reopenStatus = EstimateStatus.fromName(reopenStatusName);
						} else {
							reader.skipValue();
						}
						break;
					// Unrecognised keys are skipped, so extra fields from the server do not stop
					// parsing.
					default:
						reader.skipValue();
						break;
				}
			}

			reader.endObject();

			// A reopen target status is only required when reopening is allowed
			if (!isGeneralInfoValid || !isPartsPValid || !isCustomFieldsValid || !isPhotosValid || !isToDosValid
					|| !isPaymentsValid || !isEmailCustomerValid || !isReopenAllowedValid || (isReopenAllowed && !isReopenStatusValid)) {
				return null;
			} else {
				// The status is returned beside the rule set so the caller can key the rule set by
				// it.
				return Pair.create(estimateStatus, new EstimateSchemaRuleSet(isGeneralInfoLocked, isPartsLocked, isCustomFieldsLocked,
						isPhotosLocked, isToDosLocked, isPaymentsLocked,
						isCustomerEmailAllowed, isCustomerEmailAllowed, isReopenAllowed, reopenStatus));
			}

		} catch (Exception exc) {
			// Catches I/O and reader-state errors alike, so any failure looks the same to the
			// caller as missing data.
			return null;
		}
	}
}
