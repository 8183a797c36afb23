/*
 * Variant of the filter fragment for the IAView screen flow. On each resume it sets the list bar
 * state and the "Filter" label, hides the detail bar action, and installs a listener that pops the
 * details fragment on both save and cancel. Both action-button lists are reported as not shown.
 */
package com.bradetia.ServiceBridge.job.filter;

import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.screens.IAView;

public class JobFilterFragmentTM extends JobFilterFragment implements IAView.IActionButtonOwner
{
    @Override
    public synchronized void onResume()
    {
        super.onResume();
        AppGlobal.getInstance().setListBarState(1404);
        AppGlobal.getInstance().setListBarLable("Filter");
        AppGlobal.getInstance().hideDetailBarAction("JobFilterFragmentTM");

		// A new listener is set on every resume, replacing any set earlier, so saving or
		// cancelling always returns through popDetailsFragment.
		JobFilterFragment.JobFilterFragmentListener listener = new JobFilterFragmentListener()
		{
			@Override
			public void onSaveClicked()
			{
				AppGlobal.getInstance().popDetailsFragment();
			}

			@Override
			public void onCancelClicked()
			{
				AppGlobal.getInstance().popDetailsFragment();
			}
		};
		setListener(listener);
    }

    @Override
    public boolean canShowActionButtonList()
    {
        return false;
    }

    @Override
    public boolean canShowActionButtonDetail() {
        return false;
    }

    @Override
    public boolean onCancel() {
        return false;
    }
}
