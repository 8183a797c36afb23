/*
 * Opens the location custom fields screen by supplying a fresh LocationCustomFieldsState as this
 * activity's starting state.
 */
package com.bradetia.ServiceBridge.location;

import com.bradetia.sb.ui.activity.StateActivity;
import com.bradetia.sb.ui.state.State;

public class LocationCustomFieldsActivity extends StateActivity {
    @Override
    public State getInitialState() {
        return new LocationCustomFieldsState();
    }
}
