/*
 * Shows the knowledge-base entries for a job, with its own top bar holding a title and a progress
 * indicator. The adapter is built once in onCreate and adopted by each newly inflated ListView. On
 * resume the presenter restores its state and refreshes, which feeds back through setJobTitle and
 * setList. On pause it saves its state. GC.TM() hides the top bar and routes the label to the
 * app's detail bar.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.iview.IJobKBListView;
import com.bradetia.IServiceBridge.presenter.JobKBListPresenter;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;

import java.util.Vector;

public class FragmentJobKBList extends BaseFragment implements IJobKBListView, IAView {

	public JobKBListPresenter presenter;
	ListView list;
	KBListViewAdapter adapter;
    GlobalController GC;

    ViewGroup theContainer;
	LayoutInflater theInflater;
	View thisFragmentView;

    LinearLayout l_job_list_top;
    TextView tv_num;
    ProgressBar pb_job;

	public FragmentJobKBList() { }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        GC=AppGlobal.getInstance().GC;

        // Built once per fragment instance, so its data survives view recreation.
        adapter=new KBListViewAdapter(getActivity(), true);

        initializePresenter();
	}

    protected View findViewById(int id) {
        return thisFragmentView.findViewById(id);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        theInflater=inflater;
        theContainer=container;
        thisFragmentView=theInflater.inflate(R.layout.job_kb_list, theContainer, false);
		// When inflation fails, the hosting activity is finished if one is attached.
		if(thisFragmentView==null)
		{	Activity act = getActivity();
			if(act!=null)
				act.finish();
			return null;
		}
		initAndSetUI();
		return thisFragmentView;
	}
	
	public void initAndSetUI() {
        l_job_list_top=(LinearLayout) findViewById(R.id.ll_job_top_bar);
        l_job_list_top.setVisibility(GC.TM()?View.GONE:View.VISIBLE);
        l_job_list_top.setBackgroundResource(R.drawable.top_bar_bg);
		tv_num=(TextView) findViewById(R.id.tv_job_number);
        pb_job=(ProgressBar) findViewById(R.id.pb_job_top);
        pb_job.setVisibility(View.INVISIBLE);
		list = (ListView)findViewById(R.id.lv_job_kb_list);
		// Runs on every new view, binding the existing adapter to the fresh ListView.
		adapter.adoptListView(list);
        resetUI();
	 }
  

	public void resetUI() {
		// IllegalStateException is ignored, so a reset never aborts its caller.
		try {
			tv_num.setText("");
            if(GC.TM())	AppGlobal.getInstance().setDetailBarLable("");
        } catch (IllegalStateException e) {}

	}

	@Override
	public void onResume() {
		super.onResume();
        presenter.onRestoreState();
        presenter.onRefresh();
        AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_JOB_KB_List);
	}

    @Override
    public void onPause() {
        // Here super.onPause runs before onSaveState.
        super.onPause();
        presenter.onSaveState();
    }

    @Override
    public void initializePresenter() {
        presenter=new JobKBListPresenter(this, AppGlobal.getInstance().GC);
    }

    @Override
    public void showProgress()
	{  pb_job.setVisibility(View.VISIBLE);
	}
    @Override
    public void hideProgress()
	{	pb_job.setVisibility(View.GONE);
	}

    @Override
    public void setJobTitle(Job currentJob) {
        // The "Knowledge Base" text is passed to the shared FragmentJob helper along with the job
        // and GC.
        FragmentJob.setTitleBarJobLabel(tv_num, currentJob, GC, "Knowledge Base");
    }

    @Override
    public void setList(Vector list) {
        // A null list becomes an empty vector; otherwise a shallow clone goes to the adapter, so
        // it never shares the caller's vector.
        Vector _list = list==null ? new Vector() : (Vector) list.clone();
        adapter.refreshList(_list);
    }

    @Override
    public void closeSelf()
	{	Activity act = getActivity();
		if ( act == null)
		{	return;
		}
		act.finish();
	}
}
