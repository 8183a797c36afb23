/*
 * Opens the location attachments screen by supplying a fresh LocationAttachmentsState as this
 * activity's starting state.
 */
package com.bradetia.ServiceBridge.location;

import com.bradetia.sb.ui.activity.StateActivity;
import com.bradetia.sb.ui.state.State;

public class LocationAttachmentsActivity extends StateActivity {
    @Override
    public State getInitialState() {
        return new LocationAttachmentsState();
    }
}
