/*
 * Hosts the time sheet screen as a StateActivity, registering itself with AppGlobal on creation
 * and starting in a TimeSheetsState whose archived flag comes from the launching intent.
 */
package com.bradetia.ServiceBridge.timesheets;

import android.os.Bundle;

import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.sb.ui.activity.StateActivity;
import com.bradetia.sb.ui.state.State;

public class TimeSheetsActivity extends StateActivity {

    public static final String EXTRA_KEY_SHOW_ARCHIVED = "com.bradetia.ServiceBridge.timesheets.TimeSheetsActivity.EXTRA_KEY_SHOW_ARCHIVED";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobal.getInstance().setContextNotNull(this);
    }

    @Override
    public State getInitialState() {

        // Only the extra's presence counts, its value is ignored; a missing intent or extra shows
        // active sheets.
        boolean showArchived = getIntent() != null && getIntent().hasExtra(EXTRA_KEY_SHOW_ARCHIVED);
        return new TimeSheetsState(showArchived);
    }
}
