/*
 * Lists a job's attachments by wrapping each JobAttachment in a KBItem and handing the result to a
 * KBListViewAdapter, which takes over the ListView once adoptListView is called. The presenter
 * drives the screen through the view interface: setJobTitle, showProgress and hideProgress,
 * setList, and closeSelf, which closes the host activity. onCreate must come before onCreateView,
 * because it builds the adapter and presenter; onResume restores and refreshes the presenter, and
 * onPause saves its state.
 */
package com.bradetia.ServiceBridge.client.screens;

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
import com.bradetia.IServiceBridge.data.entity.JobAttachment;
import com.bradetia.IServiceBridge.data.entity.KBItem;
import com.bradetia.IServiceBridge.iview.IJobAttachmentsView;
import com.bradetia.IServiceBridge.presenter.JobAttachmentsPresenter;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;

import java.util.Vector;

public class FragmentJobAttachments extends BaseFragment implements IJobAttachmentsView, IAView {
    GlobalController GC;
    LayoutInflater theInflater;
    ViewGroup theContainer;

    ProgressBar pb_job;
    ListView list;

    TextView tv_num;
    LinearLayout l_job_list_top;

    public JobAttachmentsPresenter presenter;

    KBListViewAdapter adapter;

    View thisFragmentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GC = AppGlobal.getInstance().GC;
        // Adapter is created before any view exists; initAndSetUI later binds it to the ListView.
        adapter = new KBListViewAdapter(getActivity(), false);
        initializePresenter();
    }

    /**
     * Only valid after onCreateView has stored the inflated view.
     */
    protected View findViewById(int id) {
        return thisFragmentView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        theInflater = inflater;
        theContainer = container;

        thisFragmentView = theInflater.inflate(R.layout.job_attachments, theContainer, false);
        // If inflation yields nothing, the host activity is closed when still attached and no view
        // is returned.
        if (thisFragmentView == null) {
            if (getActivity() == null) {
                return null;
            }
            getActivity().finish();
            return null;
        }

        initAndSetUI();
        return thisFragmentView;
    }

    @Override
    public void initAndSetUI() {
        l_job_list_top = (LinearLayout)findViewById(R.id.ll_job_top_bar);
        // Top bar is hidden in TM mode, where the shared detail bar label is used instead.
        l_job_list_top.setVisibility(GC.TM() ? View.GONE : View.VISIBLE);
        l_job_list_top.setBackgroundResource(R.drawable.top_bar_bg);

        tv_num = (TextView)findViewById(R.id.tv_job_number);
        pb_job = (ProgressBar)findViewById(R.id.pb_job_top);
        pb_job.setVisibility(View.INVISIBLE);

        list = (ListView)findViewById(R.id.lv_job_attachments);
        // The adapter attaches itself to the list rather than being set through setAdapter here.
        adapter.adoptListView(list);

        resetUI();
    }

    @Override
    public void resetUI() {
        try {
            tv_num.setText("");
            if (GC.TM())
                AppGlobal.getInstance().setDetailBarLable("");

        }
        catch (IllegalStateException ilex) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onRestoreState();
        // State is restored before refresh so the refresh works from the restored state.
        presenter.onRefresh();

        //set buttonset
        AppGlobal.getInstance().setDetailBarState(549);
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.onSaveState();
    }

    @Override
    public void initializePresenter() {
        presenter = new JobAttachmentsPresenter(this, AppGlobal.getInstance().GC);
    }

    //*** IJobAttachmentsView implementation
    @Override
    public void showProgress() {
        pb_job.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        pb_job.setVisibility(View.GONE);
    }

    @Override
    public void setJobTitle(final Job job) {
        // Same job title helper as the equipment list, with an extra "Attachments" label.
        FragmentJob.setTitleBarJobLabel(tv_num, job, GC, "Attachments");
    }

    @Override
    public void closeSelf() {
        // No-op when detached, since there is no activity to finish.
        if (getActivity() == null)
            return;

        getActivity().finish();
    }

    @Override
    public void setList(Vector jobAttachments) {
        // Null becomes an empty list; otherwise a shallow clone keeps the presenter's vector out
        // of the loop below.
        if (jobAttachments == null) {
            jobAttachments = new Vector<>();
        }
        else {
            jobAttachments = (Vector<JobAttachment>) jobAttachments.clone();
        }

        Vector<KBItem> KBItemList = new Vector<KBItem>();
        // One KBItem per attachment, in the same order.
        for (JobAttachment jobAtt: (Vector<JobAttachment>)jobAttachments) {
            KBItemList.add(new KBItem(jobAtt));
        }

        adapter.refreshList(KBItemList);
    }

}
