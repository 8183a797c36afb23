/*
 * Shows the daily route as a StateActivity starting from a DailyRouteState, always reporting
 * non-tablet mode, and defines a result code and an extra key for a selected job.
 */
package com.bradetia.sb.ui.activity;

import com.bradetia.sb.ui.state.DailyRouteState;
import com.bradetia.sb.ui.state.State;

public class DailyRouteActivity extends StateActivity
{
    public static final int ACTIVITY_RESULT_JOB_SELECTED = 2;

    public static final String EXTRA_KEY_JOB_ID = "com.bradetia.sb.ui.activity.DailyRouteActivity.EXTRA_KEY_JOB_ID";

    @Override
    public boolean isInTabletMode()
    {
        return false;
    }

    @Override
    public State getInitialState()
    {
        return new DailyRouteState();
    }
}
