/*
 * Shows a job list inside a dialog. The dialog's view is a bare FrameLayout with a fixed id, and
 * on every resume a fresh JobListFragment is created and placed into it through the child fragment
 * manager. An optional customer id, read from the dialog arguments in onCreate, is passed on to
 * that fragment as its filter. A job click goes to the listener set through setListener, if there
 * is one, and the dialog then dismisses itself.
 */
package com.bradetia.sb.ui.fragment.job;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.ServiceBridge.R;
import com.bradetia.sb.ui.fragment.FragmentFactory;
import com.bradetia.sb.ui.fragment.JobListFragment;

public class JobListDialog extends AppCompatDialogFragment {
    public static final String ARG_KEY_FILTER_CUSTOMER_ID = "com.bradetia.sb.ui.fragment.job.JobListDialog.ARG_KEY_FILTER_CUSTOMER_ID";
    /**
     * Zero means no customer filter, and onResume then passes null arguments to the inner
     * fragment.
     */
    private long _filterCustomerId = 0;
    private JobListFragment.JobListFragmentListener _listener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null) {
            if(args.containsKey(ARG_KEY_FILTER_CUSTOMER_ID)) {
                _filterCustomerId = args.getLong(ARG_KEY_FILTER_CUSTOMER_ID);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(getActivity());
        // onResume places the inner fragment by this id, so the container must carry it before
        // then.
        view.setId(R.id.job_list_dialog_fragment_fragment_spot);
        getDialog().setTitle("Jobs");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle args = null;
        if(_filterCustomerId != 0) {
            args = new Bundle();
            // The inner fragment reads its own key, which is a different string from this dialog's
            // ARG_KEY_FILTER_CUSTOMER_ID.
            args.putLong("com.bradetia.sb.ui.fragment.JobListFragment.ARG_KEY_FILTER_CUSTOMER_ID", _filterCustomerId);
        }
        final JobListFragment frag = FragmentFactory.get().create(JobListFragment.class, null, args);
        frag.setListener(new JobListFragment.JobListFragmentListener() {
            @Override
            public void onJobClick(Job inJob) {
                if(_listener != null) {
                    _listener.onJobClick(inJob);
                }

                // The dialog dismisses even when no listener is set, so a job click always closes
                // it.
                JobListDialog.this.dismiss();
            }
        });

        FragmentManager manager = JobListDialog.this.getChildFragmentManager();
        // Using replace rather than add keeps a single inner fragment in the container, even
        // though a new one is built on each resume.
        manager.beginTransaction().replace(R.id.job_list_dialog_fragment_fragment_spot, frag).commit();
    }

    public void setListener(JobListFragment.JobListFragmentListener inListener) {
        _listener = inListener;
    }
}
