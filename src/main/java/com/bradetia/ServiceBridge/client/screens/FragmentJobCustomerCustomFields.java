/*
 * Shows the customer custom fields for the current job, under a header built from the company and
 * customer names. On resume the presenter restores its state, refreshes and pushes data back
 * through setCFList and setCustomerCFItem. On pause it is sent a final change notice and saves its
 * state. GC.TM() picks the layout mode: when it is true, the in-fragment top bar is hidden, the
 * header goes to the app's detail bar, and closeSelf goes back to a detail view instead of
 * finishing the activity.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.CeoCustomerCustomFields;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.iview.ICeoCustomerCFView;
import com.bradetia.IServiceBridge.presenter.CeoCustomerCFPresenter;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;

import java.util.Vector;

public class FragmentJobCustomerCustomFields extends BaseFragment implements ICeoCustomerCFView, IAView, IAView.IActionButtonOwner {

	CeoCustomerCFPresenter presenter;
    Vector CFList = new Vector();

    CustomFieldsForm cFieldsForm = null;

    GlobalController GC;
 	/**
 	 * The inflater and view are captured in onCreateView and reused later when setCustomerCFItem
 	 * first builds the form.
 	 */
 	ViewGroup theContainer;
	LayoutInflater theInflater;
	View thisFragmentView;
    ProgressDialog dlg;

    LinearLayout l_job_list_top;
    TextView tv_num;
    ProgressBar pb_job;

	
	public FragmentJobCustomerCustomFields()
	{	super();
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        GC=AppGlobal.getInstance().GC;
        dlg = new ProgressDialog(getActivity());
        dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dlg.setMessage(getString(R.string.str_wait_saving));
        dlg.setIndeterminate(true);
        dlg.setCancelable(false);
        initializePresenter();
	}

	/**
	 * Looks up views in the inflated fragment view, so it only works after onCreateView has set
	 * thisFragmentView.
	 */
	protected View findViewById(int id) {
		return thisFragmentView.findViewById(id);
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		theInflater=inflater;
		theContainer=container;
		thisFragmentView=theInflater.inflate(R.layout.job_customer_custom_fields, theContainer, false);
		// The form is bound to the previous view's container, so it is discarded and rebuilt for
		// the new view.
		cFieldsForm = null;
		// If inflation fails, the hosting activity is finished directly, when one is attached.
		if(thisFragmentView==null)
		{	if(getActivity()!=null)
				getActivity().finish();
			return null;
		}
		initAndSetUI();
		return thisFragmentView;
	}
	
	public void initAndSetUI() {
        l_job_list_top=(LinearLayout) findViewById(R.id.ll_job_top_bar);
        // In TM mode the header text goes to the app's detail bar instead (see resetUI and
        // setCustomerCFItem).
        l_job_list_top.setVisibility(GC.TM()?View.GONE:View.VISIBLE);
        l_job_list_top.setBackgroundResource(R.drawable.top_bar_bg);
        tv_num=(TextView) findViewById(R.id.tv_job_number);
        pb_job=(ProgressBar) findViewById(R.id.pb_job_top);
        // INVISIBLE keeps the bar's space in the layout, so showing progress later does not shift
        // the header.
        pb_job.setVisibility(View.INVISIBLE);
		resetUI();
	 }

	public void resetUI() {
        // Any IllegalStateException from these UI updates is ignored, so a reset never aborts its
        // caller.
        try {
            tv_num.setText("");
            if(GC.TM()) AppGlobal.getInstance().setDetailBarLable("");
        } catch (IllegalStateException e) {}
    }

	@Override
	public void onResume() {		
		super.onResume();
        // State is restored before the refresh, so the refresh starts from the restored presenter
        // state.
        presenter.onRestoreState();
        presenter.onRefresh();
        AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_JOB_CuCF);

    }

    @Override
    public void onPause() {
        getView().clearFocus();
        // Called before onSaveState and super.onPause; getView() must still be non-null here.
        presenter.onCustomFieldChanged(-1, "", true);
        presenter.onSaveState();
        super.onPause();
    }

    @Override
    public void initializePresenter() {
        presenter=new CeoCustomerCFPresenter(this, AppGlobal.getInstance().GC);
    }

    @Override
    public void setCFList(Vector _CFList)
    {	CFList = _CFList;
    }

    CeoCustomerCustomFields currentItem;
    boolean itemEditable = false;
    @Override
    public void setCustomerCFItem(CeoCustomerCustomFields _item, Job currentJob, boolean editable) {
        // A null item clears an existing form but leaves currentItem, the editable flag and the
        // header unchanged.
        if(_item== null) {
            if(cFieldsForm != null) cFieldsForm.clearForm();
            return;
        }
        currentItem = _item;
        itemEditable = editable;
        try {
            // Company and customer names are trimmed and joined with ", ". For example, "X " and "
            // Y" give "X, Y", a blank company gives "Y", and if both are blank the fixed fallback
            // title is used.
            String customerHeaderStr = currentJob.getCompanyName().trim();

            if(!StringUtilis.strIsEmptyOrWhiteSpace(currentJob.getCustomerName()))
                customerHeaderStr = customerHeaderStr + (StringUtilis.strIsEmptyOrWhiteSpace(customerHeaderStr) ? "" : ", ")
                        + currentJob.getCustomerName().trim();

            if(StringUtilis.strIsEmptyOrWhiteSpace(customerHeaderStr))
                customerHeaderStr = "Customer Custom Fields";

            tv_num.setText(customerHeaderStr);
            if(GC.TM())
                AppGlobal.getInstance().setDetailBarLable(customerHeaderStr);
        } catch (IllegalStateException e) {}

        // Looked up on every call, but only used when the form is first created.
        final LinearLayout ll_container=(LinearLayout)this.findViewById(R.id.ll_custom_fields_container);
        // The form is created once per fragment view and stays bound to that view's container.
        if (cFieldsForm == null) cFieldsForm= new CustomFieldsForm(presenter, ll_container, theInflater, getActivity());
        cFieldsForm.setCFList(CFList);
        cFieldsForm.setNoItemsMessage(getString(R.string.customer_custom_fields_fragment_no_items_text));
        cFieldsForm.displayCustomFields(currentItem, itemEditable);

        // Posting defers the scroll until after the new field rows are laid out; an immediate
        // fullScroll would measure the old content.
        final ScrollView scv = (ScrollView) findViewById(R.id.sv_cucf);
        scv.post(new Runnable() {
            public void run() {
                scv.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    @Override
    public void closeSelf() {
        // In TM mode this navigates back to a detail view; otherwise it finishes the activity, and
        // does nothing if the fragment is detached.
        if(GC.TM()) AppGlobal.getInstance().backToSomeDetailView();
        else {
            if(getActivity() == null) return;
            getActivity().finish();
        }
    }
    @Override
    public void showProgress()
    {  try {
            pb_job.setVisibility(View.VISIBLE);
       } catch (IllegalStateException e) {}
    }
    @Override
    public void hideProgress()
    {	 try {
            pb_job.setVisibility(View.INVISIBLE);
       } catch (IllegalStateException e) {}
    }
    /**
     * These three return false, so no detail or list action buttons are offered.
     */
    @Override
    public boolean canShowActionButtonDetail()
    {   return false;
    }
    @Override
    public boolean canShowActionButtonList()
    {   return false;
    }
    @Override
    public boolean onCancel()
    {   return false;
    }
}
