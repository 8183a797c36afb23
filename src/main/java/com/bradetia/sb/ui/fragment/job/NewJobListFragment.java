/*
 * Renders a list of jobs in a RecyclerView, grouped under day headings. Callers hand items to
 * setItems, which sorts job items ahead of any other items, inserts a GroupTitleItem wherever a
 * job's day label changes, and keeps the list. notifyDataChanged then redraws through the adapter
 * created in onContentViewCreated. The adapter maps each Item's type id to a view type and binds
 * the preformatted strings that JobItem.fromJob builds from a Job. Tapping a job records it as the
 * selected job and then either shows the job state or finishes the activity, while tapping the
 * footer calls the overridable onLoadMoreClicked hook.
 */
package com.bradetia.sb.ui.fragment.job;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppController;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.sb.ui.fragment.StateFragment;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class NewJobListFragment extends StateFragment {

    /**
     * Each constant's id doubles as the RecyclerView view type, so the ids must stay distinct for
     * getItemViewType and onCreateViewHolder to round-trip.
     */
    public static enum ItemType {
        GroupTitle(0),
        Job(1),
        LoadMore(2);

        private int _id = 0;

        ItemType(int inId) {
            _id = inId;
        }

        public int getId() {
            return _id;
        }

        /**
         * Searches the constants in order; an id that matches none of them falls back to
         * GroupTitle rather than null.
         */
        public static ItemType fromId(int inId) {
            ItemType value = GroupTitle;
            for(ItemType type : ItemType.values()) {
                if(inId == type.getId()) {
                    value = type;
                    break;
                }
            }
            return value;
        }
    }

    /**
     * Base row type. Its type is fixed at construction and drives both the view type and the
     * binding branch.
     */
    public static class Item {
        private ItemType _type = null;

        public Item(ItemType inType) {
            _type = inType;
        }

        public ItemType getType() {
            return _type;
        }
    }

    /**
     * Holds display strings computed once in fromJob, so binding only sets text. It also keeps the
     * source Job, which grouping, sorting and click handling use.
     */
    public static class JobItem extends Item {
        public String _customer = "";
        public String _substatus = "";
        public String _startTime = "";
        public String _endTime = "";
        public String _summary = "";
        public String _jobNumber = null;
        public String _duration = null;
        public String _totalCost = null;
        public Job job = null;

        public JobItem() {
            super(ItemType.Job);
        }

        public static Item fromJob(Job inJob) {
            JobItem item = new JobItem();

            item.job = inJob;

            // Company name comes first and customer name second, each trimmed and joined by a
            // comma only when both are present. For example, company "Depot " and customer "Front
            // desk" give "Depot, Front desk", and a blank value is skipped.
            String customer = "";
            if(!StringUtilis.strIsEmptyOrWhiteSpace(inJob.getCompanyName())) {
                customer += (StringUtilis.strIsEmptyOrWhiteSpace(customer) ? "" : ", ") + inJob
                        .getCompanyName()
                        .trim();
            }

            if(!StringUtilis.strIsEmptyOrWhiteSpace(inJob.getCustomerName())) {
                customer += (StringUtilis.strIsEmptyOrWhiteSpace(customer) ? "" : ", ") + inJob
                        .getCustomerName()
                        .trim();
            }
            item._customer = customer;

            item._substatus = inJob.getSubStatusName();

            // Both times use the short time format. With no start time, both fields stay empty,
            // and the end time is also left empty when startArrivalSame returns true.
            String startTime = inJob.getStartTimeSeconds() == null ? "" : CFUtils.fClientDate(inJob.calcJobStartDateTime(), DateFormat.getTimeInstance(DateFormat.SHORT));
            String endTime = "";
            if(inJob.getStartTimeSeconds() == null) {
                endTime = "";
            } else if(inJob.startArrivalSame()) {
                endTime = "";
            } else {
                endTime = CFUtils.fClientDate(inJob.calcArrivalEndDateTime(), DateFormat.getTimeInstance(DateFormat.SHORT));
            }

            item._startTime = startTime;
            item._endTime = endTime;
            String summary = "";
            // Regular jobs get "V: " when their batch id is above zero and "WO: " otherwise. For
            // an estimate, "EST: " replaces that prefix instead of being added to it, so a job
            // that is both shows only "EST: ".
            if(inJob.isRegular()) {
                if(inJob.getBatchJobID() > 0) {
                    summary += "V: ";
                } else {
                    summary += "WO: ";
                }
            }
            if(inJob.isEstimate()) {
                summary = "EST: ";
            }
            summary += inJob.getSummary();
            item._summary = summary;
            String number = "";
            // Estimates show their estimate number and other jobs show their job number text, with
            // "#" added in front only when that text is not blank.
            if(inJob.isEstimate()) {
                number += (StringUtilis.strIsEmptyOrWhiteSpace(inJob.getEstimateNr()) ? "" : "#") + inJob
                        .getEstimateNr();
            } else {
                number += (StringUtilis.strIsEmptyOrWhiteSpace(inJob.getJobNumText()) ? "" : "#") + inJob
                        .getJobNumText();
            }
            item._jobNumber = number;
            // The duration is read in seconds and shown in hours with one or two decimals: 5400
            // gives "Duration: 1.5h", 4500 gives "1.25h" and 3600 gives "1.0h".
            item._duration = "Duration: " + new DecimalFormat("0.0#").format(inJob.getDuration() / 3600d) + "h";
            item._totalCost = "Total: " + CFUtils.fClientMoney(inJob.getGrandTotal());
            return item;
        }
    }

    /**
     * Day heading row; addDayGroups inserts one at the start of each run of equal day labels.
     */
    public static class GroupTitleItem extends Item {
        public String _title = "";

        public GroupTitleItem(String inTitle) {
            super(ItemType.GroupTitle);

            _title = inTitle;
        }
    }

    /**
     * Footer row with no data. Its view is a ViewSwitcher whose displayed child is set by a tap
     * and reset by binding.
     */
    public static class LoadMoreItem extends Item {
        public LoadMoreItem() {
            super(ItemType.LoadMore);
        }
    }

    /**
     * Shared with the adapter. setItems swaps this reference, and the adapter reads it on every
     * count, view-type and bind call.
     */
    private List<Item> _items = new ArrayList<>();
    private JobListAdapter _adapter = null;

    @Override
    public Runnable retrieveDataRunnable() {
        // When run, the runnable only blocks its thread for 3000 ms; an interrupt ends the wait
        // early and prints the stack trace.
        return new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch(InterruptedException exception) {
                    exception.printStackTrace();
                }
            }
        };
    }

    @Override
    public View onCreateContentView(LayoutInflater inInflater, ViewGroup inContainer) {
        // The inflated layout's root must be a RecyclerView, since it is cast here and again in
        // onContentViewCreated.
        RecyclerView list = (RecyclerView) inInflater.inflate(R.layout.fragment_job_list, inContainer, false);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        return list;
    }

    @Override
    public void onContentViewCreated(View inContentView) {
        super.onContentViewCreated(inContentView);

        RecyclerView list = (RecyclerView) inContentView;
        _adapter = new JobListAdapter();
        list.setAdapter(_adapter);
    }

    /**
     * The passed list is reordered and rewritten in place and then kept by reference, and nothing
     * is redrawn until notifyDataChanged is called. Sorting must come before grouping, because
     * headers are inserted only where consecutive jobs change day.
     */
    public void setItems(List<Item> inItems) {
        sortJobItems(inItems);
        addDayGroups(inItems);
        _items = inItems;
    }

    private void addDayGroups(List<Item> inItems) {
        List<Item> newItems = new ArrayList<>();
        if(inItems.size() > 0) {
            // Sorting puts jobs first, so a non-job first item means there are no jobs; the list
            // is then left exactly as passed.
            if(inItems
                    .get(0)
                    .getType() != ItemType.Job) {
                return;
            }
            JobItem firstItem = (JobItem) inItems.get(0);
            Job firstJob = firstItem.job;
            Calendar calJ = firstJob.getStartDateTime();
            // A job with no start date but a positive display order is grouped under today's
            // label, and a job whose label is still empty goes under "Due Anytime".
            if(calJ == null && firstJob.getDisplayOrder() > 0) {
                calJ = Calendar.getInstance();
            }
            String currentDayString = CFUtils.formatForJobDayTitle(calJ);
            if(currentDayString.length() == 0) {
                currentDayString = "Due Anytime";
            }

            // Headers open runs of equal day labels: jobs labelled A, A, B become header A, job,
            // job, header B, job. A day label that appeared in two separate runs would get two
            // headers.
            newItems.add(new GroupTitleItem(currentDayString));
            newItems.add(inItems.get(0));
            // The loop starts at index 1 because the first job and its header are already added.
            // Trailing non-job items are copied after the last job without a header.
            for(int i = 1; i < inItems.size(); i++) {
                if(inItems
                        .get(i)
                        .getType() == ItemType.Job) {
                    Job job = ((JobItem) inItems.get(i)).job;
                    Calendar cal = job.getStartDateTime();
                    if(cal == null && job.getDisplayOrder() > 0) {
                        cal = Calendar.getInstance();
                    }
                    String jobStartStr = CFUtils.formatForJobDayTitle(cal);
                    if(jobStartStr.length() == 0) {
                        jobStartStr = "Due Anytime";
                    }

                    if(!jobStartStr.equals(currentDayString)) {
                        currentDayString = jobStartStr;
                        newItems.add(new GroupTitleItem(currentDayString));
                    }
                }

                newItems.add(inItems.get(i));
            }
        }
        // For an empty input, newItems is empty too, so the list stays empty.
        inItems.clear();
        inItems.addAll(newItems);
    }

    private void sortJobItems(List<Item> inItems) {
        Collections.sort(inItems, new Comparator<Item>() {
            @Override
            public int compare(Item lhs, Item rhs) {
                // Non-job items compare equal to each other and sort after every job.
                // Collections.sort is stable, so they keep their relative order.
                if(lhs.getType() != ItemType.Job && rhs.getType() != ItemType.Job) {
                    return 0;
                }

                if(lhs.getType() != ItemType.Job) {
                    return 1;
                }

                if(rhs.getType() != ItemType.Job) {
                    return -1;
                }

                JobItem lhsI = (JobItem) lhs;
                JobItem rhsI = (JobItem) rhs;

                // Ties on date are broken in turn by display order (only when any-time jobs are
                // allowed), then by time, then by job id.
                int compareValue = AppController.compareJobDate(lhsI.job, rhsI.job, true);

                if(compareValue == 0) {
                    if(AppGlobal
                            .getInstance().GC.allowAnyTimeJobs()) {
                        compareValue = AppController.compareDisplayOrder(lhsI.job, rhsI.job);
                    }

                    if(compareValue == 0) {
                        // this is actually time compare
                        compareValue = AppController.jobTimeCompare(lhsI.job, rhsI.job);
                        if(compareValue == 0) {
                            compareValue = AppController.jobIdCompare(lhsI.job, rhsI.job);
                        }
                    }
                }

                return compareValue;
            }
        });
    }

    /**
     * Must only be called after onContentViewCreated, since _adapter is null until then.
     */
    public void notifyDataChanged() {
        _adapter.notifyDataSetChanged();
    }

    @Override
    public boolean isScrollable() {
        return true;
    }

    /**
     * Called after the footer switches to its second child; the body here is empty and subclasses
     * can override it to load more items.
     */
    public void onLoadMoreClicked() {

    }

    private class JobListAdapter extends RecyclerView.Adapter<JobListItemViewHolder> {

        @Override
        public int getItemCount() {
            return _items.size();
        }

        @Override
        public void onBindViewHolder(JobListItemViewHolder inHolder, final int inPosition) {
            // The item's type matches the view type that getItemViewType gave for the same
            // position, so each cast below lines up with the holder created for it.
            ItemType itemType = _items
                    .get(inPosition)
                    .getType();
            switch(itemType) {
                case GroupTitle:
                    GroupTitleItem groupItem = (GroupTitleItem) _items.get(inPosition);
                    JobListGroupTitleItemViewHolder holder = (JobListGroupTitleItemViewHolder) inHolder;
                    holder.titleText.setText(groupItem._title);
                    break;
                case Job:
                    final JobItem jobItem = (JobItem) _items.get(inPosition);
                    JobListJobItemViewHolder jobHolder = (JobListJobItemViewHolder) inHolder;
                    jobHolder.customerText.setText(jobItem._customer);
                    jobHolder.substatusText.setText(jobItem._substatus);
                    jobHolder.startTimeText.setText(jobItem._startTime);
                    jobHolder.endTimeText.setText(jobItem._endTime);
                    jobHolder.summaryText.setText(jobItem._summary);
                    jobHolder.numberText.setText(jobItem._jobNumber);
                    jobHolder.durationText.setText(jobItem._duration);
                    jobHolder.totalCostText.setText(jobItem._totalCost);

                    // Visibility is set in every branch because holders are recycled and may still
                    // carry an earlier job's state. When HIDE_PRICES is true, only the total is
                    // hidden and the duration stays visible.
                    if(GC.DisplayJobDurationAndPrice()) {
                        jobHolder.durationTotalLayout.setVisibility(View.VISIBLE);

                        if(GC.getPrfBoolean("HIDE_PRICES", false)) {
                            jobHolder.totalCostText.setVisibility(View.GONE);
                        } else {
                            jobHolder.totalCostText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        jobHolder.durationTotalLayout.setVisibility(View.GONE);
                    }
                    // A new listener is attached on each bind, so a click always refers to the job
                    // this recycled view now shows.
                    jobHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Job job = jobItem.job;
                            GC.putSelectedJobId(job.getJobID());
                            GC.setSelectedJobIdFirstFormToday(false);
                            GC.putPrfBoolean("VS_JOB_SHOW_NEW", false);
                            GC.putPrfBoolean("VS_JOB_SHOW_NEW_ESTIMATE", false);
                            GC.putPrfBoolean("VS_JOB_SHOW_SUPERVISOR", false);
                            GC.putPrfBoolean("VS_JOB_SHOW_REPRESENTED", false);

                            GC.setCurrentJobHistory(false);
                            // In the first path, dontUpdateHistory stays true only while the job
                            // views are refreshed and the state is shown. In the other path, the
                            // job id is left in jobIdToOpen and the activity is finished.
                            if(!GC.TM()) {
                                GlobalController.dontUpdateHistory = true;
                                AppGlobal
                                        .getInstance()
                                        .controlJobViews();
                                GC.tempCreatedJob = null;
                                GlobalController.GCPublic().showState(GlobalController.STATE_JOB_J);
                                GlobalController.dontUpdateHistory = false;
                            } else {
                                GlobalController.jobIdToOpen = job.getJobID();
                                getActivity().finish();
                            }
                        }
                    });
                    break;
                case LoadMore:
                    // A recycled footer may still show its second child from an earlier tap, so
                    // binding resets it to the first.
                    LoadMoreHolder loadMoreHolder = (LoadMoreHolder) inHolder;
                    loadMoreHolder.switcher.setDisplayedChild(0);
                    break;
            }
        }

        @Override
        public int getItemViewType(int inPosition) {
            // The enum id serves as the view type, and onCreateViewHolder turns it back into an
            // ItemType with fromId.
            return _items
                    .get(inPosition)
                    .getType()
                    .getId();
        }

        @Override
        public JobListItemViewHolder onCreateViewHolder(ViewGroup inParent, int inViewType) {
            JobListItemViewHolder viewHolder = null;

            ItemType itemType = ItemType.fromId(inViewType);
            switch(itemType) {
                case GroupTitle:
                    View groupView = getActivity()
                            .getLayoutInflater()
                            .inflate(R.layout.list_item_header, inParent, false);
                    viewHolder = new JobListGroupTitleItemViewHolder(groupView);
                    JobListGroupTitleItemViewHolder groupHolder = (JobListGroupTitleItemViewHolder) viewHolder;
                    // The header layout's root is itself the TextView, so no child lookup is
                    // needed.
                    groupHolder.titleText = (TextView) groupView;
                    break;
                case Job:
                    View jobView = getActivity()
                            .getLayoutInflater()
                            .inflate(R.layout.list_item_job, inParent, false);
                    viewHolder = new JobListJobItemViewHolder(jobView);
                    JobListJobItemViewHolder jobHolder = (JobListJobItemViewHolder) viewHolder;
                    jobHolder.customerText = (TextView) jobView.findViewById(R.id.job_list_item_customer_text);
                    jobHolder.substatusText = (TextView) jobView.findViewById(R.id.job_list_item_substatus_text);
                    jobHolder.startTimeText = (TextView) jobView.findViewById(R.id.job_list_item_job_start_time_text);
                    jobHolder.endTimeText = (TextView) jobView.findViewById(R.id.job_list_item_job_end_time_text);
                    jobHolder.summaryText = (TextView) jobView.findViewById(R.id.job_list_item_summary_text);
                    jobHolder.numberText = (TextView) jobView.findViewById(R.id.job_list_item_number_text);
                    jobHolder.durationText = (TextView) jobView.findViewById(R.id.job_list_item_duration_text);
                    jobHolder.totalCostText = (TextView) jobView.findViewById(R.id.job_list_item_total_cost_text);
                    jobHolder.durationTotalLayout = jobView.findViewById(R.id.job_list_item_duration_total_layout);
                    break;
                case LoadMore:
                    View footerView = getActivity()
                            .getLayoutInflater()
                            .inflate(R.layout.list_item_loader, inParent, false);
                    // A tap shows the footer's second child before calling the hook, and the view
                    // stays that way until the footer is bound again.
                    footerView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ViewSwitcher switcher = (ViewSwitcher) v;
                            switcher.setDisplayedChild(1);
                            onLoadMoreClicked();
                        }
                    });
                    viewHolder = new LoadMoreHolder(footerView);
                    LoadMoreHolder loadMoreHolder = (LoadMoreHolder) viewHolder;
                    // The loader layout's root must be a ViewSwitcher for this cast and the one in
                    // the click listener to hold.
                    loadMoreHolder.switcher = (ViewSwitcher) footerView;
                    break;
            }

            return viewHolder;
        }
    }

    /**
     * Common base that lets one adapter type hold header, job and footer holders. Each subclass
     * only carries the views that onCreateViewHolder looks up and binding fills.
     */
    private class JobListItemViewHolder extends RecyclerView.ViewHolder {
        public JobListItemViewHolder(View inView) {
            super(inView);
        }
    }

    private class JobListGroupTitleItemViewHolder extends JobListItemViewHolder {
        public TextView titleText = null;

        public JobListGroupTitleItemViewHolder(View inView) {
            super(inView);
        }
    }

    private class JobListJobItemViewHolder extends JobListItemViewHolder {
        public TextView customerText = null;
        public TextView substatusText = null;
        public TextView startTimeText = null;
        public TextView endTimeText = null;
        public TextView summaryText = null;
        public TextView numberText = null;
        public TextView durationText = null;
        public TextView totalCostText = null;
        public View durationTotalLayout = null;

        public JobListJobItemViewHolder(View inView) {
            super(inView);
        }
    }

    private class LoadMoreHolder extends JobListItemViewHolder {
        public ViewSwitcher switcher = null;

        public LoadMoreHolder(View inView) {
            super(inView);
        }
    }
}
