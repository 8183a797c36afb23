/*
 * Hosts the schedule form as the master fragment and passes the job id to it through its
 * arguments. bindFragment connects the fragment's callbacks: a failed data load and cancel each
 * pop the master inside a transaction. Submit first records the estimate as won through the DB
 * helper with the state's own copy of the job id, then pops the master the same way. The job id is
 * written to the parcel after the base fields so it survives recreation.
 */
package com.bradetia.ServiceBridge.estimate;

import android.os.Bundle;
import android.os.Parcel;

import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.sb.ui.fragment.StateFragment;
import com.bradetia.sb.ui.state.FragmentBaseAction;
import com.bradetia.sb.ui.state.FragmentState;
import com.bradetia.sb.ui.state.State;

import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class ScheduleEstimateWorkOrderState extends State
{
    private long _jobId;

    /**
     * Leaves _jobId at 0 and pushes no fragment; readFromParcel then restores the id.
     */
    public ScheduleEstimateWorkOrderState()
    {
        // required default constructor for deserialization
    }
    public ScheduleEstimateWorkOrderState(long jobId)
    {
        _jobId = jobId;
        Bundle initFragmentArgs = new Bundle();
        initFragmentArgs.putLong(ScheduleEstimateWorkOrderFragment.ARG_JOB_ID, jobId);
        // The fragment gets the id through its arguments, while the state keeps its own copy for
        // winEstimate.
        pushMasterState(new FragmentState(ScheduleEstimateWorkOrderFragment.class, null, initFragmentArgs));
    }

    @Override
    public void bindFragment(StateFragment stateFragment, boolean restoreMode)
    {
        // If the job cannot be loaded, the form is closed instead of being shown empty.
        stateFragment.setStateFragmentLsitener(new StateFragment.StateFragmentListener()
        {
            @Override
            public void onDataLoaded()
            {
                // do nothing
            }

            @Override
            public void onDataLoadFailure()
            {
                // popMaster is always called between beginTransaction and commitTransaction, both
                // here and in the other callbacks.
                beginTransaction();
                popMaster();
                commitTransaction();
            }
        });
        ((ScheduleEstimateWorkOrderFragment)stateFragment).setListener(new ScheduleEstimateWorkOrderFragment.ScheduleEstimateWorkOrderFragmentListener()
        {
            @Override
            public void onCancelClicked()
            {
                beginTransaction();
                popMaster();
                commitTransaction();
            }

            @Override
            public void onSubmitClicked(LocalDate date, LocalTime time, int durationSeconds, String summary, Long supervisedTeamId)
            {
                // The estimate is recorded before the form is popped, with supervisedTeamId passed
                // on unchanged, including null.
                AppGlobal.getInstance().GC.getDBHelper().winEstimate(_jobId, date, time, durationSeconds, summary, supervisedTeamId);

                beginTransaction();
                popMaster();
                commitTransaction();
            }
        });
    }

    @Override
    public boolean onBackPressed()
    {
        return false;
    }

    @Override
    public String getMasterFragmentTitle()
    {
        return "Schedule Work Order";
    }

    @Override
    public String getMasterFragmentSubtitle()
    {
        return null;
    }

    @Override
    public List<FragmentBaseAction> getMasterFragmentActions()
    {
        return null;
    }

    @Override
    public String getDetailFragmentTitle()
    {
        return null;
    }

    @Override
    public String getDetailFragmentSubtitle()
    {
        return null;
    }

    @Override
    public List<FragmentBaseAction> getDetailFragmentActions()
    {
        return null;
    }

    @Override
    public List<FragmentBaseAction> getTopFragmentActions()
    {
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        // The read order must match the write order: base fields first, then the job id.
        dest.writeLong(_jobId);
    }

    @Override
    public void readFromParcel(Parcel in)
    {
        super.readFromParcel(in);
        _jobId = in.readLong();
    }
}
