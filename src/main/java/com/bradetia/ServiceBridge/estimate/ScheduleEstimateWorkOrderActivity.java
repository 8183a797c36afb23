/*
 * Starts the schedule-work-order flow as a standalone activity. It reads the job id from the
 * launching intent and uses it to build the initial state.
 */
package com.bradetia.ServiceBridge.estimate;

import android.os.Bundle;

import com.bradetia.sb.ui.activity.StateActivity;
import com.bradetia.sb.ui.state.State;

public class ScheduleEstimateWorkOrderActivity extends StateActivity {
    public static final String EXTRA_JOB_ID = "com.bradetia.ServiceBridge.estimate.ScheduleEstimateWorkOrderActivity.EXTRA_JOB_ID";

    private long jobId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // Without extras, jobId stays 0.
        if (extras != null) {
            this.jobId = extras.getLong(EXTRA_JOB_ID);
        }
        // The id is read before super.onCreate, so it is already set if the base class asks for
        // getInitialState while it is being created.
        super.onCreate(savedInstanceState);
    }

    @Override
    public State getInitialState() {
        return new ScheduleEstimateWorkOrderState(jobId);
    }
}
