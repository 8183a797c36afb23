/*
 * Lists jobs by id, one row per job, showing its number, customer name, optional route order
 * number and start date or time. The data runnable looks up each job into an array aligned by
 * index with the ids and order numbers, and binding reads both arrays at the row's position. When
 * actions are shown, the first row created checks once whether navigation and map intents resolve,
 * and caches the result for every row. The info button, or with actions hidden the whole row,
 * leads to infoAction, which either opens the job in place or returns it to the calling activity.
 */
package com.bradetia.sb.ui.fragment.routejobinfo;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.sb.helpers.IntentHelper;
import com.bradetia.sb.helpers.IntentHelper.ILocationAddress;
import com.bradetia.sb.ui.activity.DailyRouteActivity;
import com.bradetia.sb.ui.fragment.list.ListFragment;
import com.bradetia.sb.ui.fragment.list.ListFragmentViewHolder;
import com.google.android.gms.maps.model.LatLng;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.joda.time.DateTimeFieldType;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;

public class RouteJobInfoListFragment extends ListFragment<RouteJobInfoListFragment.RouteJobInfoViewHolder> {

    public final static String ARG_KEY_JOB_IDS = "com.bradetia.sb.ui.fragment.routejobinfo.RouteJobInfoListFragment.ARG_KEY_JOB_IDS";
    public final static String ARG_KEY_JOB_ORDER_NUMBERS = "com.bradetia.sb.ui.fragment.routejobinfo.RouteJobInfoListFragment.ARG_KEY_JOB_ORDER_NUMBERS";
    public final static String ARG_KEY_HIDE_ACTIONS = "com.bradetia.sb.ui.fragment.routejobinfo.RouteJobInfoListFragment.ARG_KEY_HIDE_ACTIONS";

    /**
     * Finds the row's views once per inflated row so binding can set them without further lookups;
     * reset has nothing to clear.
     */
    public static class RouteJobInfoViewHolder extends ListFragmentViewHolder
    {
        public TextView customerNameText;
        public TextView jobNumberText;
        public TextView jobOrderNumberText;
        public TextView jobDateTimeText;

        public View infoButton;
        public View navigateButton;
        public View mapButton;

        public RouteJobInfoViewHolder(View itemView) {
            super(itemView);

            customerNameText =  (TextView) itemView.findViewById(R.id.daily_route_job_info_list_item_customer_name_text);
            jobNumberText =  (TextView) itemView.findViewById(R.id.daily_route_job_info_list_item_job_number_text);
            jobOrderNumberText =  (TextView) itemView.findViewById(R.id.daily_route_job_info_list_item_job_order_number_text);
            jobDateTimeText = (TextView) itemView.findViewById(R.id.daily_route_job_info_list_item_job_date_time_text);

            infoButton =  itemView.findViewById(R.id.daily_route_job_info_list_item_info_button);
            navigateButton =  itemView.findViewById(R.id.daily_route_job_info_list_item_navigate_button);
            mapButton =  itemView.findViewById(R.id.daily_route_job_info_list_item_map_button);
        }

        @Override
        public void reset() {
        }
    }

    private long[] _jobIds;
    private int[] _jobOrderNumbers;
    private boolean _hideActions;

    /**
     * Filled by the data runnable; index i holds the job for _jobIds[i], and the same position
     * indexes _jobOrderNumbers.
     */
    private Job[] _jobs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args.containsKey(ARG_KEY_JOB_IDS))
            _jobIds = args.getLongArray(ARG_KEY_JOB_IDS);

        if (args.containsKey(ARG_KEY_JOB_ORDER_NUMBERS))
            _jobOrderNumbers = args.getIntArray(ARG_KEY_JOB_ORDER_NUMBERS);

        if (args.containsKey(ARG_KEY_HIDE_ACTIONS))
            _hideActions = args.getBoolean(ARG_KEY_HIDE_ACTIONS);
    }

    @Override
    public Runnable retrieveDataRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // Sized to the id count so positions stay aligned with _jobIds and
                // _jobOrderNumbers, which binding reads by the same index.
                _jobs = new Job[_jobIds.length];

                int i = 0;

                for (long jobId : _jobIds
                        ) {
                    _jobs[i] = GC.findJob(jobId, false);

                    i++;
                }
            }
        };
    }

    @Override
    public int getItemCount() {
        // _jobs is only assigned by the data runnable, so the count comes from the looked-up array
        // rather than from the ids.
        return _jobs.length;
    }

    @Override
    public RouteJobInfoViewHolder onCreateViewHolder(ViewGroup parent) {

        if (!_hideActions) {
            // The check runs once, for the first row created with actions shown; later rows reuse
            // the cached flags.
            if (!_intentsChecked) {
                // The check intents are built from an address with no location; only whether some
                // installed activity resolves them is used, not where they point.
                ILocationAddress fakeLocationAddress = new ILocationAddress() {
                    @Override
                    public String getAddress() {
                        return "fake";
                    }

                    @Override
                    public LatLng getLocation() {
                        return null;
                    }
                };

                PackageManager pm = getActivity().getPackageManager();

                Intent navigationIntent = IntentHelper.createNavigationIntentForLocationAddress(fakeLocationAddress);

                // If no navigation intent can be built, _navigationIntentSupported keeps its
                // default false and the navigate button is hidden.
                if (navigationIntent != null) {
                    _navigationIntentSupported = navigationIntent.resolveActivity(pm) != null;
                }

                Intent mapIntent1 = IntentHelper.createMapIntentForLocationAddress(fakeLocationAddress);
                _mapIntentSupported = mapIntent1.resolveActivity(pm) != null;

                _intentsChecked = true;
            }
        }

        View itemView =  getActivity().getLayoutInflater().inflate( R.layout.list_item_daily_route_job_info, parent, false );

        RouteJobInfoViewHolder holder = new RouteJobInfoViewHolder(itemView);

        // With actions hidden the whole actions layout goes, so the per-button visibility checks
        // below apply only when actions are shown.
        if (_hideActions)
            itemView.findViewById(R.id.daily_route_job_info_list_item_actions_layout).setVisibility(View.GONE);
        else{
            if (!_navigationIntentSupported)
                holder.navigateButton.setVisibility(View.GONE);

            if (!_mapIntentSupported)
                holder.mapButton.setVisibility(View.GONE);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RouteJobInfoViewHolder holder, int position) {
        Job job = _jobs[position];
        String jobNo = "";
        // Prefix rule: estimates get EST: and regular jobs get V: when the batch job id is
        // positive, else WO:, but there is no prefix at all when GC.IsBackendSB360() returns true.
        // For example, a regular job with batch id 5 and number text 1234 shows V: 1234.
        if (job.isEstimate()){
            jobNo = GC.IsBackendSB360()?"":"EST: ";
            jobNo += job.getEstimateNr();
        }
        else{
            jobNo = GC.IsBackendSB360()?"":job.isRegular()? (job.getBatchJobID() > 0 ? "V: " : "WO: ") : "";
            jobNo += job.getJobNumText();
        }
        holder.jobNumberText.setText(jobNo);

        // Company then customer name, each trimmed and skipped if empty or blank, joined by a
        // comma. Company A with customer B gives A, B, while customer B alone gives B.
        String customerName = "";

        if (!StringUtilis.strIsEmptyOrWhiteSpace(job.getCompanyName())) {
            customerName += StringUtilis.strIsEmptyOrWhiteSpace(customerName) ? "" : ", ";
            customerName += job.getCompanyName().trim();
        }

        if (!StringUtilis.strIsEmptyOrWhiteSpace(job.getCustomerName())) {
            customerName += StringUtilis.strIsEmptyOrWhiteSpace(customerName) ? "" : ", ";
            customerName += job.getCustomerName().trim();
        }

        holder.customerNameText.setText(customerName);

        // -1 marks a job with no order number, which hides the badge; order number 3 shows #3.
        if (_jobOrderNumbers[position] != -1) {
            holder.jobOrderNumberText.setText("#" + _jobOrderNumbers[position]);
            holder.jobOrderNumberText.setVisibility(View.VISIBLE);
        }
        else
            holder.jobOrderNumberText.setVisibility(View.GONE);

        // Three cases pick the text. With time only, the seconds-of-day value is formatted as a
        // short time, for example 30600 seconds as 8:30 in the locale's form. With date only, the
        // date is formatted. With both, date and time come from the start date-time and the
        // seconds value is not read. With neither, the text stays empty and the view is hidden.
        String dateTime = "";

        if (job.getStartDateTime() == null && job.getStartTimeSeconds() != null) {
            // The second-of-day field is set on midnight; Joda accepts only values from 0 to 86399
            // for that field.
            LocalTime time = LocalTime.MIDNIGHT.withField(DateTimeFieldType.secondOfDay(), (int) job.getStartTimeSeconds().longValue());
            dateTime = DateTimeFormat.shortTime().print(time);
        }

        if (job.getStartDateTime() != null && job.getStartTimeSeconds() == null) {
            Calendar startTime = job.getStartDateTime();
            dateTime = SimpleDateFormat.getDateInstance(DateFormat.SHORT).format(startTime.getTime());
        }

        if (job.getStartDateTime() != null && job.getStartTimeSeconds() != null) {
            Calendar startTime = job.getStartDateTime();
            dateTime = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(startTime.getTime());
        }

        if (!dateTime.isEmpty()) {
            holder.jobDateTimeText.setVisibility(View.VISIBLE);
            holder.jobDateTimeText.setText(dateTime);
        }
        else
            holder.jobDateTimeText.setVisibility(View.GONE);

        // Captured by the click listeners below, which run after binding has finished.
        final long jobId = job.getJobID();

        if (!_hideActions) {

            // Built once per bind and captured by both listeners, so each click builds its intent
            // from this job's address.
            final ILocationAddress locationAddress = ILocationAddress.fromJob(job);

            // Listeners are set only for supported buttons; unsupported ones were already hidden
            // when the row was created.
            if (_navigationIntentSupported)
                holder.navigateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent navigationIntent = IntentHelper.createNavigationIntentForLocationAddress(locationAddress);
                        startActivity(navigationIntent);
                    }
                });

            if (_mapIntentSupported)
                holder.mapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent mapIntent = IntentHelper.createMapIntentForLocationAddress(locationAddress);
                        startActivity(mapIntent);
                    }
                });

            holder.infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    infoAction(jobId);
                }
            });
        }
        else
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    infoAction(jobId);
                }
            });
    }

    private void infoAction(long jobId) {
        //go to job
        GlobalController.GCPublic().putPrfBoolean("VS_JOB_SHOW_NEW", false);
        GlobalController.GCPublic().putPrfBoolean("VS_JOB_SHOW_NEW_ESTIMATE", false);
        GlobalController.GCPublic().putPrfBoolean("VS_JOB_SHOW_SUPERVISOR", false);
        GlobalController.GCPublic().putPrfBoolean("VS_JOB_SHOW_REPRESENTED", false);

        // When TM() returns false, the job is opened here by selecting it and showing the job
        // state; otherwise the id is handed back to the calling activity, which is then finished.
        if (!GlobalController.GCPublic().TM()) {
            // set selected job id
            GlobalController.GCPublic().putSelectedJobId(jobId);
            GlobalController.GCPublic().setSelectedJobIdFirstFormToday(false);
            AppGlobal.getInstance().controlJobViews();
            // The flag is raised only for the duration of showState(STATE_JOB_J); keep the reset right
            // after that call.
            GlobalController.dontUpdateHistory = true;
            GlobalController.GCPublic().showState(GlobalController.STATE_JOB_J);
            GlobalController.dontUpdateHistory = false;
        } else {
            Bundle result = new Bundle();
            // The receiving activity must read this exact key, with ACTIVITY_RESULT_JOB_SELECTED.
            result.putLong("com.bradetia.sb.ui.activity.DailyRouteActivity.EXTRA_KEY_JOB_ID", jobId);
            Intent intent = new Intent();
            intent.putExtras(result);
            // The result is set before finish so that the caller receives it when this activity
            // closes.
            getActivity().setResult(DailyRouteActivity.ACTIVITY_RESULT_JOB_SELECTED, intent);
            getActivity().finish();
        }
    }

    @Override
    public String getNoItemsMessage() {
        return "";
    }


    /**
     * Filled lazily by the first onCreateViewHolder with actions shown and then shared by all
     * rows; both support flags stay false until then and are not rechecked afterwards.
     */
    boolean _intentsChecked;
    boolean _navigationIntentSupported;
    boolean _mapIntentSupported;
}
