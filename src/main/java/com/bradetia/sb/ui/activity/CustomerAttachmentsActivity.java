/*
 * Opens the customer attachments screen as a StateActivity that starts from a new
 * CustomerAttachmentsState and, after the superclass onCreate, registers itself with AppGlobal as
 * context.
 */
package com.bradetia.sb.ui.activity;

import android.os.Bundle;

import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.sb.ui.state.CustomerAttachmentsState;
import com.bradetia.sb.ui.state.State;

public class CustomerAttachmentsActivity extends StateActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobal.getInstance().setContextNotNull(this);
    }

    @Override
    public State getInitialState() {
        return new CustomerAttachmentsState();
    }
}
