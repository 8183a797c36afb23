/*
 * Opens the customer screen as a StateActivity that registers itself with AppGlobal as context on
 * create and starts from a CustomerSelection, preselecting a customer and location when the
 * launching intent carries them.
 */
package com.bradetia.sb.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.sb.ui.state.CustomerSelection;
import com.bradetia.sb.ui.state.State;

public class CustomersActivity extends StateActivity {
    /**
     * The constant EXTRA_CUSTOMER_ENTITY_ID
     */
    public static final String EXTRA_CUSTOMER_ENTITY_ID = "com.bradetia.sb.ui.activity.CustomersActivity.EXTRA_CUSTOMER_ENTITY_ID";


    /**
     * The constant EXTRA_CUSTOMER_LOCATION_ENTITY_ID
     */
    public static final String EXTRA_CUSTOMER_LOCATION_ENTITY_ID = "com.bradetia.sb.ui.activity.CustomersActivity.EXTRA_CUSTOMER_LOCATION_ENTITY_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobal.getInstance().setContextNotNull(this);
    }

    @Override
    public State getInitialState() {
        Intent intent = this.getIntent();
        if (intent.getExtras() != null &&
                intent.hasExtra(EXTRA_CUSTOMER_ENTITY_ID)) {
            // Both ids are read only when the customer id extra is present; a missing location id
            // falls back to 0, so an intent holding only customer id 42 gives
            // CustomerSelection(42, 0).
            return new CustomerSelection(intent.getLongExtra(EXTRA_CUSTOMER_ENTITY_ID, 0),
                    intent.getLongExtra(EXTRA_CUSTOMER_LOCATION_ENTITY_ID, 0));
        }

        // Without the customer id extra the empty selection is used, even if a location id was
        // sent.
        return new CustomerSelection();
    }

}
