/*
 * Shows the custom fields of the current job in a container and decides whether they can be
 * edited. onCreate builds a JobCustomFieldsPresenter and hands it to the FragmentJob base.
 * onCreateView inflates the layout and clears any previous form. When job data arrives after the
 * fragment has started, setJobData builds a CustomFieldsForm once and redisplays it with the
 * current CFList. onPause sends the presenter one last onChanged call before the base pause runs.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.arch.lifecycle.Lifecycle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.iview.IJobCustomFieldsView;
import com.bradetia.IServiceBridge.presenter.JobCustomFieldsPresenter;
import com.bradetia.IServiceBridge.presenter.JobPresenter;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.estimatestatusschema.EstimateStatusSchemaHelper;

import java.util.Vector;

public class FragmentJobCustomFields extends FragmentJob implements IJobCustomFieldsView, IAView {

	LinearLayout ll_container;
    JobCustomFieldsPresenter presenter;
    Vector CFList = new Vector();

    CustomFieldsForm cFieldsForm = null;

	public FragmentJobCustomFields()
	{	super();
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        initializePresenter();
	}

 
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Uses the inflater and container that super.onCreateView stored in inherited fields, so
		// that call must run first.
		thisFragmentView=theInflater.inflate(R.layout.job_custom_fields, theContainer, false);
		if(thisFragmentView==null)
		{	closeSelf();
			return null;
		}
		initAndSetUI();
		return thisFragmentView;
	}
	
	public void initAndSetUI() {
		ll_container=(LinearLayout)findViewById(R.id.ll_custom_fields_container);
		// A new view means a new container, so old rows are removed and the form reference is
		// dropped; setJobData then builds a form bound to this container instead of a detached
		// one.
		ll_container.removeAllViews();
		cFieldsForm = null;
		super.initAndSetUI();
		resetUI();

	 }

	public void resetUI()
	{   super.resetUI();

	}

    @Override
	public void onResume() {		
		super.onResume();
    }

    @Override
    public void onPause() {
        getView().clearFocus();
        hideKeyboard();
        // Runs after focus is cleared and before super.onPause, passing -1, an empty string and
        // true.
        presenter.onChanged(-1, "", true);
        super.onPause();

    }

    @Override
    public void initializePresenter() {
        presenter=new JobCustomFieldsPresenter(this, AppGlobal.getInstance().GC);
        // Registers the same presenter with the FragmentJob base so that both this class and the
        // base use one instance.
        super.setPresenter(presenter);
    }

    @Override
    public void setCFList(Vector _CFList)
    {	CFList = _CFList;
    }

    @Override
    public void setJobData(Job job) {
        // Data that arrives before STARTED is dropped, not stored, so the form only shows what a
        // later call supplies.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return;
        if (job==null) {
            closeSelf();
            return;
        }
        super.setJobData(job);
        // The form is built once per view, on the first accepted call. Later calls reuse it and only
        // redisplay it with the current CFList.
        if (cFieldsForm == null) cFieldsForm= new CustomFieldsForm(presenter, ll_container, theInflater, getActivity());
        cFieldsForm.setCFList(CFList);
        cFieldsForm.setNoItemsMessage(getString(R.string.job_custom_fields_fragment_no_items_text));
        // Editability starts from the inherited jobEditable flag. Only a saved, unsubmitted
        // estimate with a positive ID, on the SB360 backend and coming from the new-job flow, gets
        // its flag from the estimate status schema. That value can be stricter or looser than
        // jobEditable.
        boolean editable=jobEditable;
        if(job.isEstimate() && job.getJobID()>0 && GC.IsBackendSB360() && JobPresenter.FromNewJobCame(GC) && !job.notSavedYet && !job.isSubmited())
            editable=EstimateStatusSchemaHelper.isEstimateCustomFieldsEditable(job);
        cFieldsForm.displayCustomFields(job, editable);
    }

    private void hideKeyboard() {
    }
 }
