/*
 * Turns the shared schedule form into a details-pane screen for one job. The job id is passed in
 * through the static NextJobId, which must be set just before the constructor runs. On submit, it
 * records the estimate as won through the DB helper, refreshes the job list, hides the keyboard
 * and pops the details fragment.
 */
package com.bradetia.ServiceBridge.estimate;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.bradetia.ServiceBridge.client.AppGlobal;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class JobScheduleEstimateWorkOrderFragment extends ScheduleEstimateWorkOrderFragment {
    /**
     * Handed over between the caller and the constructor; the constructor reads it and resets it
     * to 0, so a second construction without setting it again gets job id 0.
     */
    public static long NextJobId;
    public JobScheduleEstimateWorkOrderFragment() {
        super();
        // If the fragment also has arguments, the base class's onCreate overwrites this value with
        // ARG_JOB_ID.
        _jobId = NextJobId;
        NextJobId = 0;
        super.setListener(new ScheduleEstimateWorkOrderFragmentListener() {
            @Override
            public void onCancelClicked() {
                AppGlobal.getInstance().popDetailsFragment();
            }

            @Override
            public void onSubmitClicked(LocalDate date, LocalTime time, int durationSeconds, String summary, Long supervisedTeamId) {
                AppGlobal.getInstance().GC.getDBHelper().winEstimate(_jobId, date, time, durationSeconds, summary, supervisedTeamId);
                GC.refreshJobListView();
                ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(_summaryEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                AppGlobal.getInstance().popDetailsFragment();
            }
        });
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        AppGlobal.getInstance().setDetailBarState(1403);
        AppGlobal.getInstance().setDetailBarLable("Schedule Work Order");
    }
}
