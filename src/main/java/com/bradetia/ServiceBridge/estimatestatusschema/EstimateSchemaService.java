/*
 * Keeps the current status-to-rule-set map. It loads the last saved copy during setup and replaces
 * it whenever the periodic schema request succeeds. setup must run first, since it assigns
 * _storage, which onRetrieveResult writes through. Until data is loaded or fetched, the empty map
 * makes every lookup return the default rule set.
 */
package com.bradetia.ServiceBridge.estimatestatusschema;

import com.bradetia.ServiceBridge.storage.KeyValueStorage;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.applciation.Service;
import com.bradetia.core.network.PeriodicSyncService;

public class EstimateSchemaService implements Service {
	private static final String STORAGE_ID = "EstimateSchemaService";

	private static final String STORAGE_KEY_RULE_SET_MAP = "EstimateSchemaRuleSetMap";

	/**
	 * Starts empty so lookups before setup, or before any saved or fetched data, fall back to
	 * DEFAULT_RULESET.
	 */
	private EstimateSchemaRuleSetMap _statusToRuleSetMap = EstimateSchemaRuleSetMap.empty();
	private KeyValueStorage _storage;

	@Override
	public void setup() {
		_storage = CoreApplication.get().getKeyValueStorage(STORAGE_ID);
		if (_storage.contains(STORAGE_KEY_RULE_SET_MAP)) {
			_statusToRuleSetMap = EstimateSchemaRuleSetMap.fromString(_storage.getString(STORAGE_KEY_RULE_SET_MAP, ""));
		}

		// The same request instance is used for registration and for the listener, which ties the
		// listener to that request.
		RetrieveEstimateStatusSchemaRequest request = new RetrieveEstimateStatusSchemaRequest();
		CoreApplication.get().requestService(PeriodicSyncService.class).
				addPeriodicRequest(request, RetrieveEstimateStatusSchemaRequest.RetrieveEstimateStatusSchemaResponse.class);
		CoreApplication.get().requestService(PeriodicSyncService.class).
				addPeriodicRequestResultListenerForRequest(request, response -> onRetrieveResult((RetrieveEstimateStatusSchemaRequest.RetrieveEstimateStatusSchemaResponse) response));
	}

	public EstimateSchemaRuleSet getRuleSetByStatus(@EstimateStatus.EstimateStatusDef int status) {
		// Undefined is rejected with an exception rather than mapped to the default rule set.
		if (status == EstimateStatus.Undefined) {
			throw new IllegalArgumentException("Undefined status should never be used");
		}

		EstimateSchemaRuleSet ruleSet = _statusToRuleSetMap.getForStatus(status);

		return ruleSet != null ? ruleSet : EstimateSchemaRuleSet.DEFAULT_RULESET;
	}

	private void onRetrieveResult(RetrieveEstimateStatusSchemaRequest.RetrieveEstimateStatusSchemaResponse response) {
		// The map is replaced only when both the network call and the API report success;
		// otherwise the previous map is kept. The saved string is the toString format that
		// fromString reads at the next setup.
		if (response.isNetworkSuccess() && response.isApiSuccess()) {
			_statusToRuleSetMap = response.getRuleSetMap();
			_storage.beginTransaction().putString(STORAGE_KEY_RULE_SET_MAP, _statusToRuleSetMap.toString()).commitTransaction();
		}
	}

}
