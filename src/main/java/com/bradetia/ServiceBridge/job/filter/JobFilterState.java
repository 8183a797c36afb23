/*
 * State for the standalone filter screen. The filter-type constructor pushes a JobFilterFragment
 * as master, with the setting prefix in its arguments. bindFragment then attaches a listener that
 * pops that master state inside a transaction when either Save or Cancel is clicked. No fragment
 * actions or subtitles are supplied, and the master title is "Filter".
 */
package com.bradetia.ServiceBridge.job.filter;

import android.os.Bundle;

import com.bradetia.sb.ui.fragment.StateFragment;
import com.bradetia.sb.ui.state.FragmentBaseAction;
import com.bradetia.sb.ui.state.FragmentState;
import com.bradetia.sb.ui.state.State;

import java.util.List;

public class JobFilterState extends State
{
    @Override
    public List<FragmentBaseAction> getTopFragmentActions()
    {
        return null;
    }

    @Override
    public List<FragmentBaseAction> getMasterFragmentActions()
    {
        return null;
    }

    @Override
    public List<FragmentBaseAction> getDetailFragmentActions()
    {
        return null;
    }

    @Override
    public String getMasterFragmentTitle()
    {
        return "Filter";
    }

    @Override
    public String getMasterFragmentSubtitle()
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
    public boolean onBackPressed()
    {
        return false;
    }

    public JobFilterState()
    {
    }
    public JobFilterState(String filterType)
    {
        Bundle b = new Bundle();
        // Only the exact string "WO" selects the work-order prefix. Any other value, such as
        // "ESTIMATE", selects the estimate prefix.
        if(filterType.equals("WO"))
            b.putString(JobFilterFragment.ARG_SETTING_PREFIX,JobFilterFragment.PREFIX_WORK_ORDER);
        else
            b.putString(JobFilterFragment.ARG_SETTING_PREFIX,JobFilterFragment.PREFIX_ESTIMATE);
        pushMasterState(new FragmentState(JobFilterFragment.class, null,b));
    }

    @Override
    public void bindFragment(StateFragment fragment, boolean master)
    {
        // The cast assumes every fragment bound by this state is a JobFilterFragment, which
        // matches the only fragment pushed by the constructor. Save and Cancel both pop the
        // master, so leaving looks the same either way, but only Save has persisted the settings.
        JobFilterFragment jobFilterFragment = (JobFilterFragment) fragment;

        JobFilterFragment.JobFilterFragmentListener listener = new JobFilterFragment.JobFilterFragmentListener()
        {
            @Override
            public void onSaveClicked()
            {
                beginTransaction();
                popMaster();
                commitTransaction();
            }

            @Override
            public void onCancelClicked()
            {
                beginTransaction();
                popMaster();
                commitTransaction();
            }
        };
        jobFilterFragment.setListener(listener);
    }
}
