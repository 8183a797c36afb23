/*
 * Shows the current user's jobs as a list grouped by day, and opens the job that is tapped.
 * onCreate reads the optional filters from the arguments. The runnable from retrieveDataRunnable
 * filters a sorted copy of the job cache and rebuilds _jobs as one flat sequence: each day-title
 * string is followed by that day's Job objects. JobAdapter renders the same sequence, drawing
 * String entries as headers and Job entries as rows. The touch listener maps a tap back to the
 * _jobs entry at that position, then either hands the job to the registered listener or selects it
 * globally and switches to the job view.
 */
package com.bradetia.sb.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.IAppController;
import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.CFUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Vector;

public class JobListFragment extends StateFragment {

    /**
     * Argument keys are read once in onCreate; when a key is absent its filter stays off (null or
     * false).
     */
    public final static String ARG_KEY_LOCATION_ENTITY_ID = "com.bradetia.sb.ui.fragment.JobListFragment.ARG_KEY_LOCATION_ENTITY_ID";
    public final static String ARG_KEY_FILTER_CUSTOMER_ID = "com.bradetia.sb.ui.fragment.JobListFragment.ARG_KEY_FILTER_CUSTOMER_ID";
	public final static String ARG_KEY_ESTIMATES_ONLY = "com.bradetia.sb.ui.fragment.JobListFragment.ARG_KEY_ESTIMATES_ONLY";

    /**
     * Callback that takes over job taps; when one is set, the built-in selection and navigation in
     * the touch listener are skipped.
     */
    public interface JobListFragmentListener {
        public void onJobClick(Job job);
    }

    /**
     * Mixed list of String day titles and Job entries in display order; adapter positions index it
     * directly, so headers and rows share one position space.
     */
    private Vector _jobs = new Vector();
    private JobAdapter _jobAdapter = new JobAdapter();
    /**
     * Null means no location filter; otherwise an entity id that is resolved to a CeoLocation on
     * each data load.
     */
    private Long _locationEntityId = null;
    private JobListFragmentListener _listener = null;
    /**
     * Null means jobs of every customer are listed.
     */
    private Long _filterCustomerId = null;
	/**
	 * When true only estimates are listed, otherwise only regular jobs.
	 */
	private boolean _estimatesOnly = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments returns null when the fragment was created without an arguments bundle, so
        // every key read is guarded.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ARG_KEY_LOCATION_ENTITY_ID)) {
                _locationEntityId = args.getLong(ARG_KEY_LOCATION_ENTITY_ID);
            }

            if (args.containsKey(ARG_KEY_FILTER_CUSTOMER_ID)) {
                _filterCustomerId = args.getLong(ARG_KEY_FILTER_CUSTOMER_ID);
            }
			
			if (args.containsKey(ARG_KEY_ESTIMATES_ONLY)) {
                _estimatesOnly = args.getBoolean(ARG_KEY_ESTIMATES_ONLY);
            }			
        }
    }

    @Override
    public Runnable retrieveDataRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                CeoLocation location = null;
                if (_locationEntityId != null) {
                    // Resolved again on each run; if the lookup yields null, the location filter
                    // below is not applied at all.
                    location = GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectByEntityId(_locationEntityId), CeoLocation.class);
                }

                // Works on a clone so that sorting and filtering leave the shared cache's order
                // alone; the date sort is what lets the grouping pass below open a new header only
                // when the day title changes.
                Vector jobs = (Vector) GC.getJobsCash().clone();
                IAppController appController = GC.getAppController();
                appController.SortJobsByDate(jobs, true);
                Vector resultJobs = new Vector();

                for (int i = 0; i < jobs.size(); i++) {
                    Job job = (Job) jobs.elementAt(i);
                    // The condition reduces to isCreated() && !isSynced(): jobs that are created
                    // but not yet synced are left out, and every other job passes this check.
                    if (job.isCreated() && (!job.isCreated() || !job.isSynced())) {
                        continue;
                    }

                    if (location != null && job.getLocationId() != location.getLocationID()) {
                        continue;
                    }

                    if (_filterCustomerId != null && job.getCustomerID() != _filterCustomerId) {
                        continue;
                    }

                    if (!job.isMyJob()) {
                        continue;
                    }

					// Estimate mode keeps only estimates, otherwise only regular jobs are kept, so
					// a job that is neither is never listed.
					if (_estimatesOnly ? !job.isEstimate() : !job.isRegular()) {
                        continue;
                    }

                    // Only sub-status codes 1 to 4 are listed; any other code drops the job.
                    long subStatusCode = job.getSubStatusID();
                    if (subStatusCode != 1 && subStatusCode != 3 && subStatusCode != 4 && subStatusCode != 2) {
                        continue;
                    }

                    resultJobs.add(job);
                }

                // _jobs is rebuilt from scratch on each run, and the adapter is notified only
                // after the whole list is filled.
                _jobs.clear();

                // Grouping pass: the first job always gets a header, then a new header is added
                // only when a job's day title differs from the previous one. Example: take sorted
                // jobs A and B on the same day, then C whose title comes back empty. _jobs becomes
                // [dayTitle, A, B, "Due Anytime", C].
                if (resultJobs.size() > 0) {
                    int i = 0;
                    Job job = (Job) resultJobs.elementAt(i);
                    Calendar jobCalendar = job.getStartDateTime();
                    // A job with no start time but a positive display order is filed under the
                    // current day.
                    if (jobCalendar == null && job.getDisplayOrder() > 0) {
                        jobCalendar = Calendar.getInstance();
                    }
                    String curDayTitle = CFUtils.formatForJobDayTitle(jobCalendar);
                    // An empty title is replaced so that such jobs still sit under a visible
                    // header.
                    if (curDayTitle.length() == 0) {
                        curDayTitle = "Due Anytime";
                    }
                    _jobs.add(curDayTitle);
                    _jobs.add(job);

                    i = 1;
                    while (i < resultJobs.size()) {
                        Job resultJob = (Job) resultJobs.elementAt(i);
                        Calendar resultJobCalendar = resultJob.getStartDateTime();
                        if (resultJobCalendar == null && resultJob.getDisplayOrder() > 0) {
                            resultJobCalendar = Calendar.getInstance();
                        }

                        String resultDayTitle = CFUtils.formatForJobDayTitle(resultJobCalendar);
                        if (resultDayTitle.length() == 0) {
                            resultDayTitle = "Due Anytime";
                        }
                        // Only adjacent titles are compared, so equal titles that are not next to
                        // each other in the sorted list would each get their own header.
                        if (!resultDayTitle.equals(curDayTitle)) {
                            curDayTitle = resultDayTitle;
                            _jobs.add(curDayTitle);
                        }
                        _jobs.add(resultJob);
                        i++;
                    }
                }

                _jobAdapter.notifyDataSetChanged();
            }
        };
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_job_list, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(_jobAdapter);
        // Taps are caught in the intercept callback, and it always returns false, so the
        // RecyclerView keeps receiving every event and scrolling still works.
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            // Because onSingleTapUp returns true, the detector's onTouchEvent reports true only
            // for the event that completes a single tap; that is how a tap is told apart from a
            // scroll or press.
            private GestureDetector _gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                View childView = rv.findChildViewUnder(e.getX(), e.getY());
                Job job = null;
                if (childView != null && _gestureDetector.onTouchEvent(e)) {
                    int position = rv.getChildPosition(childView);
                    // View type 0 is a day header; taps on headers are ignored.
                    boolean isHeader = rv.getAdapter().getItemViewType(position) == 0;
                    if (isHeader) {
                        return false;
                    }

                    // Adapter positions match _jobs indexes one to one, and headers were filtered
                    // out just above, so this entry is a Job.
                    job = (Job) _jobs.get(position);

                    // A registered listener replaces all of the handling below.
                    if (_listener != null) {
                        _listener.onJobClick(job);
                        return false;
                    }

                    // handle onClick event.
                    GC.putSelectedJobId(job.getJobID());
                    // The selected job id is stored on GC first; the new-job and supervisor
                    // preference flags and the job-history flag are then cleared before either
                    // branch below runs.
                    GC.setSelectedJobIdFirstFormToday(false);

                    GC.putPrfBoolean("VS_JOB_SHOW_NEW", false);
                    GC.putPrfBoolean("VS_JOB_SHOW_NEW_ESTIMATE", false);
                    GC.putPrfBoolean("VS_JOB_SHOW_SUPERVISOR", false);
                    GC.putPrfBoolean("VS_JOB_SHOW_REPRESENTED", false);
                    GC.setCurrentJobHistory(false);

                    // dontUpdateHistory is raised only around the in-place switch and lowered
                    // right after. Otherwise the job id is handed over through jobIdToOpen and the
                    // activity closes.
                    if (!GC.TM()) {
                        GlobalController.dontUpdateHistory = true;
                        AppGlobal.getInstance().controlJobViews();
                        GC.tempCreatedJob = null;
                        GlobalController.GCPublic().showState(GlobalController.STATE_JOB_J);
                        GlobalController.dontUpdateHistory = false;
                    } else {
                        GlobalController.jobIdToOpen = job.getJobID();
                        getActivity().finish();
                    }
                }
                // Also reached for touches that are not a completed tap or that land outside any
                // child view.
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
        return recyclerView;
    }

    /**
     * View type 0 is a String header and type 1 a Job row, decided by the runtime class of the
     * _jobs entry at that position.
     */
    private class JobAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            Object item = _jobs.get(position);
            if (item instanceof String) {
                return 0;
            }
            return 1;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
            int viewType = getItemViewType(position);
            if (viewType == 1) {
                Job job = (Job) _jobs.get(position);
                JobHolder holder = (JobHolder) viewHolder;

                // Company and customer names are trimmed and joined with ", ", and blank parts are
                // skipped: company " A " with customer "B" gives "A, B", and a blank company gives
                // just "B".
                String sCustomer = "";

                if (!StringUtilis.strIsEmptyOrWhiteSpace(job.getCompanyName())) {
                    sCustomer = sCustomer + (StringUtilis.strIsEmptyOrWhiteSpace(sCustomer) ? "" : ", ") + job.getCompanyName().trim();
                }

                if (!StringUtilis.strIsEmptyOrWhiteSpace(job.getCustomerName())) {
                    sCustomer = sCustomer + (StringUtilis.strIsEmptyOrWhiteSpace(sCustomer) ? "" : ", ") + job.getCustomerName().trim();
                }

                holder.customerText.setText(sCustomer);

                holder.substatusText.setText(job.getSubStatusName());

                // Both times are empty when the job has no start time; the end time is also empty
                // when start and arrival end are the same, so only one time shows.
                String sStartTime = job.getStartTimeSeconds() == null ? "" : CFUtils.fClientDate(job.calcJobStartDateTime(), DateFormat.getTimeInstance(DateFormat.SHORT));
                String sEndTime = job.getStartTimeSeconds() == null ? "" : job.startArrivalSame() ? "" : CFUtils.fClientDate(job.calcArrivalEndDateTime(), DateFormat.getTimeInstance(DateFormat.SHORT));

                holder.startTimeText.setText(sStartTime);
                holder.endTimeText.setText(sEndTime);

                // Prefix rules: regular jobs get "V: " when their batch id is positive and "WO: "
                // otherwise; estimates get "EST: " in place of any regular prefix; all other jobs
                // get none.
                String titleText = job.isRegular()
                        ? job.getBatchJobID() > 0 ? "V: " : "WO: "
                        : "";

                titleText = (job.isEstimate() ? "EST: " : titleText) + job.getSummary();

                holder.summaryText.setText(titleText);

                // Estimates show their estimate number and other jobs their job number text; "#"
                // is put in front only when that text is not blank.
                String numberText = job.isEstimate() ? (!StringUtilis.strIsEmptyOrWhiteSpace(job.getEstimateNr()) ? "#" : "") + job.getEstimateNr() : (!StringUtilis.strIsEmptyOrWhiteSpace(job.getJobNumText()) ? "#" : "") + job.getJobNumText();
                holder.numberText.setText(numberText);

                if (GC.DisplayJobDurationAndPrice()) {
                    holder.durationTotalLayout.setVisibility(View.VISIBLE);
                    // Duration is held in seconds and shown in hours with one or two decimals:
                    // 5400 gives "1.5h", 3600 gives "1.0h", 4000 gives "1.11h".
                    DecimalFormat df = new DecimalFormat("0.0#");
                    holder.durationText.setText("Duration: " + df.format(job.getDuration() / 3600.0) + "h");
                    // The HIDE_PRICES preference hides only the total; the duration stays visible.
                    if (!GC.getPrfBoolean("HIDE_PRICES", false)) {
                        holder.totalCostText.setVisibility(View.VISIBLE);
                        holder.totalCostText.setText("Total: " + CFUtils.fClientMoney(job.getGrandTotal()));
                    } else {
                        holder.totalCostText.setVisibility(View.GONE);
                    }
                } else {
                    holder.durationTotalLayout.setVisibility(View.GONE);
                }
            } else {
                Object item = _jobs.get(position);
                JobGroupHolder holder = (JobGroupHolder) viewHolder;
                holder.title.setText(item.toString());
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Job-row views are looked up once here and cached on the holder, so binding does no
            // view lookups.
            if (viewType == 1) {
                View itemView = getActivity().getLayoutInflater().inflate(R.layout.list_item_job, parent, false);
                JobHolder holder = new JobHolder(itemView);
                holder.customerText = (TextView) itemView.findViewById(R.id.job_list_item_customer_text);
                holder.substatusText = (TextView) itemView.findViewById(R.id.job_list_item_substatus_text);
                holder.startTimeText = (TextView) itemView.findViewById(R.id.job_list_item_job_start_time_text);
                holder.endTimeText = (TextView) itemView.findViewById(R.id.job_list_item_job_end_time_text);
                holder.summaryText = (TextView) itemView.findViewById(R.id.job_list_item_summary_text);
                holder.numberText = (TextView) itemView.findViewById(R.id.job_list_item_number_text);
                holder.durationText = (TextView) itemView.findViewById(R.id.job_list_item_duration_text);
                holder.totalCostText = (TextView) itemView.findViewById(R.id.job_list_item_total_cost_text);
                holder.durationTotalLayout = itemView.findViewById(R.id.job_list_item_duration_total_layout);
                return holder;
            }
            // The header layout's root view is itself the TextView, so it doubles as the title.
            View itemView = (TextView) getActivity().getLayoutInflater().inflate(R.layout.list_item_header, parent, false);
            JobGroupHolder holder = new JobGroupHolder(itemView);
            holder.title = (TextView) itemView;
            return holder;
        }

        @Override
        public int getItemCount() {
            return _jobs.size();
        }
    }

    private class JobHolder extends RecyclerView.ViewHolder {
        public TextView customerText = null;
        public TextView substatusText = null;
        public TextView startTimeText = null;
        public TextView endTimeText = null;
        public TextView summaryText = null;
        public TextView numberText = null;
        public TextView durationText = null;
        public TextView totalCostText = null;
        public View durationTotalLayout = null;

        public JobHolder(View itemView) {
            super(itemView);
        }
    }

    private class JobGroupHolder extends RecyclerView.ViewHolder {
        TextView title = null;

        public JobGroupHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Set before taps arrive to route them to the listener instead of the built-in selection and
     * activity switch.
     */
    public void setListener(JobListFragmentListener listener) {
        _listener = listener;
    }

	public boolean isShowingEstimates()	{
		return _estimatesOnly;
	}

    @Override
    public boolean isScrollable() {
        return true;
    }
}
