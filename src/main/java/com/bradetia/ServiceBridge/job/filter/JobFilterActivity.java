/*
 * Hosts the job filter screen. It reads the filter type from the launching intent, with work
 * orders as the default, and hands it to a JobFilterState as the initial state.
 */
package com.bradetia.ServiceBridge.job.filter;

import android.content.Intent;
import android.os.Bundle;

import com.bradetia.sb.ui.activity.StateActivity;
import com.bradetia.sb.ui.state.State;

public class JobFilterActivity extends StateActivity
{
    public final static String EXTRA_FILTER_TYPE = "com.bradetia.ServiceBridge.job.filter.JobFilterActivity.EXTRA_FILTER_TYPE";
    public final static String FILTER_TYPE_WORK_ORDER = "WO";
    public final static String FILTER_TYPE_ESTIMATE = "ESTIMATE";
    private String _filterType = FILTER_TYPE_WORK_ORDER;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Intent intent = getIntent();
        // This is done before super.onCreate, so the field already holds the intent's value if the
        // base class asks for the initial state during its own onCreate.
        if(intent != null && intent.hasExtra(EXTRA_FILTER_TYPE))
            _filterType = intent.getStringExtra(EXTRA_FILTER_TYPE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public State getInitialState()
    {
        return new JobFilterState(_filterType);
    }
}
