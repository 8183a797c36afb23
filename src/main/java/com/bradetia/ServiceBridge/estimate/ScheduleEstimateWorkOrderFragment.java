/*
 * Shows a form for scheduling a job as a work order. It looks up the job by _jobId, prefills the
 * date, time, duration and summary from it, and on submit opens a confirmation dialog. The
 * dialog's options depend on whether the device may take the job itself and whether supervisor
 * team assignment is enabled. Whichever option is picked, the current input values go to the
 * listener's onSubmitClicked with a team id: the device team, null for sending to the office, or a
 * chosen supervised team. The owner must call setListener; while no listener is set, submit and
 * cancel do nothing.
 */
package com.bradetia.ServiceBridge.estimate;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.Team;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.widget.AnytimeAwareDateTimeInput;
import com.bradetia.ServiceBridge.widget.DurationInput;
import com.bradetia.SysLog;
import com.bradetia.sb.ui.fragment.StateFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class ScheduleEstimateWorkOrderFragment extends StateFragment
{
    /**
     * Key for the job id in the fragment arguments; onCreate reads it.
     */
    public static final String ARG_JOB_ID = "com.bradetia.ServiceBridge.estimate.ScheduleEstimateWorkOrderFragment.ScheduleEstimateWorkOrderFragment.ARG_JOB_ID";

    /**
     * Protected so a subclass can set it directly. onCreate replaces it whenever arguments are
     * present, and it becomes 0 if the key is missing from them.
     */
    protected long _jobId;
    /**
     * Stays null until the retrieve runnable has run or if no job is found. While it is null,
     * onContentViewCreated leaves the inputs at their defaults.
     */
    private Job _job;

    /**
     * Protected so a subclass can use its window token to hide the keyboard.
     */
    protected EditText _summaryEdit;

    private ScheduleEstimateWorkOrderFragmentListener _listener;

    /**
     * A null supervisedTeamId means the job is sent to the office without a team; any other value
     * is the team it is assigned to.
     */
    public interface ScheduleEstimateWorkOrderFragmentListener
    {
        void onCancelClicked();
        void onSubmitClicked(LocalDate date, LocalTime time, int durationSeconds, String summary, Long supervisedTeamId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Arguments are kept across recreation, so _jobId is read from them on every creation.
        if (args != null)
        {
            _jobId = args.getLong(ARG_JOB_ID);
        }
    }

    @Override
    public Runnable retrieveDataRunnable()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                // Looks the job up by the id set in onCreate or by a subclass.
                _job = AppGlobal.getInstance().GC.findJob(_jobId);
            }
        };
    }


    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_schedule_estimate_work_order, container, false);
        return view;
    }

    @Override
    public void onContentViewCreated(View contentView)
    {
        super.onContentViewCreated(contentView);
        final AnytimeAwareDateTimeInput dateTimeInput = (AnytimeAwareDateTimeInput) contentView.findViewById(R.id.schedule_estimate_work_order_fragment_date_time_input);
        final DurationInput durationInput = (DurationInput) contentView.findViewById(R.id.schedule_estimate_work_order_duration_input);
        _summaryEdit = (EditText) contentView.findViewById(R.id.schedule_estimate_work_order_fragment_summary_edit);

        if (_job != null)
        {
            LocalDate jobDate = null;
            LocalTime jobTime = null;
            if (_job.getStartDateTime() != null)
            {
                jobDate = LocalDate.fromCalendarFields(_job.getStartDateTime());
            }

            if (_job.getStartTimeSeconds() != null)
            {
                // The start time is stored as seconds after midnight, so 34200 becomes 09:30.
                jobTime = LocalTime.MIDNIGHT.plusSeconds(_job.getStartTimeSeconds());
            }

            // The inputs are set only when at least one part is known. If only the date is known,
            // the time is set to null, and the other way round.
            if (!(jobDate == null && jobTime == null))
            {
                dateTimeInput.setDate(jobDate);
                dateTimeInput.setTime(jobTime);
            }

            durationInput.setDurationSeconds(_job.getDuration());
            _summaryEdit.setText(_job.getSummary());
        }

        View submitButton = contentView.findViewById(R.id.schedule_estimate_work_order_fragment_submit_button);
        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The device can take the job itself only when it has a team but no sales rep.
                // Team assignment requires both the backend flag and the supervisor role.
                boolean assignableToMe = !GC.DeviceSalesRepAssigned() && GC.DeviceTeamAssigned();
                boolean assignableToTeam = GC.IsBackendSB360() && GC.SupervisorRoleEnabled();

                String dialogTitle;
                String dialogMessage = "";
                // If the device can take the job itself, the message is the assign text, a blank
                // line, and then the send-to-office text. If only team assignment is possible, the
                // message is just the send-to-office text. If neither is possible, a plain submit
                // title and message are used.
                if (assignableToMe || assignableToTeam)
                {
                    dialogTitle = getActivity().getString(R.string.schedule_estimate_wo_fragment_assign_dialog_title);
                    if (assignableToMe)
                    {
                        dialogMessage = getString(R.string.str_confirm_submit_job_assign) + "\n\n";
                    }

                    dialogMessage += getString(R.string.str_confirm_submit_job_send_to_office);
                }
                else
                {
                    dialogTitle = getActivity().getString(R.string.schedule_estimate_wo_fragment_submit_dialog_title);
                    dialogMessage = getString(R.string.str_confirm_submit_job_just);
                }

                // Each callback reads the date, time, duration and summary when the option is
                // chosen, not when the button was pressed, so the latest edits are sent.
                JobSubmitDialogListener dialogListener = new JobSubmitDialogListener()
                {
                    @Override
                    public void onAssignToMe()
                    {
                        SysLog.print(ScheduleEstimateWorkOrderFragment.this, "submitDialog::onAssignToMe()");
                        if (_listener != null)
                        {
                            // Assigning to the device means passing the device's own team as
                            // supervisedTeamId.
                            Long sgost = GC.getDeviceTeamId();
                            _listener.onSubmitClicked(dateTimeInput.getDate(), dateTimeInput.getTime(), durationInput.getDurationSeconds(), _summaryEdit.getText().toString(), sgost);
                        }
                    }

                    @Override
                    public void onSendToOffice()
                    {
                        SysLog.print(ScheduleEstimateWorkOrderFragment.this, "submitDialog::onSendToOffice()");
                        if (_listener != null)
                        {
                            _listener.onSubmitClicked(dateTimeInput.getDate(), dateTimeInput.getTime(), durationInput.getDurationSeconds(), _summaryEdit.getText().toString(), null);
                        }
                    }

                    @Override
                    public void onAssignToSupervisedTeam(long teamId)
                    {
                        SysLog.print(ScheduleEstimateWorkOrderFragment.this, "submitDialog::onAssignToSupervisedTeam()::teamId|" + teamId);
                        if (_listener != null)
                        {
                            _listener.onSubmitClicked(dateTimeInput.getDate(), dateTimeInput.getTime(), durationInput.getDurationSeconds(), _summaryEdit.getText().toString(), teamId);
                        }
                    }
                };
                AlertDialog dialog = createJobSubmitDialog(getActivity(), dialogTitle, dialogMessage, assignableToMe, assignableToTeam, dialogListener);
                dialog.show();
            }
        });

        View cancelButton = contentView.findViewById(R.id.schedule_estimate_work_order_fragment_cancel_button);
        // The cancel button is wrapped so that only its first tap reaches the listener; later taps
        // are only logged.
        cancelButton.setOnClickListener(new SingleClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (_listener != null)
                {
                    _listener.onCancelClicked();
                }
            }
        }, this, "cancel_button::onClick()"));
    }

    public void setListener(ScheduleEstimateWorkOrderFragmentListener listener)
    {
        _listener = listener;
    }

    // Alert Dialogs section - start
    private static AlertDialog createJobSubmitDialog(Activity callerActivity, final String title, final String message,
                                                     final boolean assignableToMe, final boolean assignableToTeam, final JobSubmitDialogListener listener)
    {
        final GlobalController GC = AppGlobal.getInstance().GC;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(callerActivity);
        alertDialogBuilder.setTitle(title);
        // A negative button with a null listener just closes the dialog.
        alertDialogBuilder.setNegativeButton(R.string.dlg_cancel, null);

        // These are parallel lists: the label at index i belongs to the action at index i, and the
        // list position of a click selects the action.
        final List<String> choices = new ArrayList<>();
        final List<Runnable> choiceActions = new ArrayList<>();

        // With assignment options, the dialog shows a message above a list of choices. Otherwise
        // it shows a plain message with a Submit button.
        if (assignableToMe || assignableToTeam)
        {
            final LayoutInflater inflater = callerActivity.getLayoutInflater();
            View contentView = inflater.inflate(R.layout.dialog_job_submit, null, false);

            TextView messageText = (TextView) contentView.findViewById(R.id.job_submit_dialog_message_text);
            messageText.setText(message);

            ListView choiceList = (ListView) contentView.findViewById(R.id.job_submit_dialog_choice_list);

            // Rows are added in a fixed order: assign to me, send to office, then teams by name.
            // With both flags set and teams "B" and "A", the rows are assign, review, "Assign to:
            // A" and "Assign to: B", and tapping position 2 assigns team A.
            if (assignableToMe)
            {
                choices.add(callerActivity.getString(R.string.str_confirm_submit_job_option_assign));
                choiceActions.add(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onAssignToMe();
                    }
                });
            }

            choices.add(callerActivity.getString(R.string.str_confirm_submit_job_option_review));
            choiceActions.add(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onSendToOffice();
                }
            });

            if (assignableToTeam)
            {
                // Sorting a copy leaves the controller's list in its own order.
                List<Team> teams = new ArrayList<>(GC.get_TeamsCashSupervisor());
                Collections.sort(teams, new Comparator<Team>()
                {
                    @Override
                    public int compare(Team lhs, Team rhs)
                    {
                        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
                        return lhs.getTeamName().compareTo(rhs.getTeamName());
                    }
                });
                for (final Team team : teams)
                {
                    choices.add("Assign to: " + team.getTeamName());
                    choiceActions.add(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            SysLog.print("DIALOG: JOB confirmSubmitJob supervisor: " + team.getTeamName());
                            listener.onAssignToSupervisedTeam(team.getTeamID());
                        }
                    });
                }
            }

            choiceList.setAdapter(new BaseAdapter()
            {
                @Override
                public View getView(int position, View view, ViewGroup parent)
                {
                    // A new row is inflated on each call. The text is set to black so it stays
                    // readable on the dialog background.
                    View item = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                    TextView text = (TextView) item.findViewById(android.R.id.text1);
                    text.setTextColor(Color.BLACK);
                    text.setText(choices.get(position));
                    return item;
                }

                @Override
                public int getCount()
                {
                    return choices.size();
                }

                @Override
                public Object getItem(int position)
                {
                    // The click listener uses the position rather than the item or id, so these
                    // return values are not used.
                    return null;
                }

                @Override
                public long getItemId(int position)
                {
                    return 0;
                }
            });
            choiceList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The list is read when the click happens, so it runs the wrapped action
                    // installed after the dialog is created.
                    choiceActions.get(position).run();
                }
            });
            alertDialogBuilder.setView(contentView);
        }
        else
        {
            alertDialogBuilder.setMessage(message);
            // On this path choiceActions stays empty, so the wrapping loop below does nothing and
            // the button closes the dialog itself.
            alertDialogBuilder.setPositiveButton(R.string.dlg_submit, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    listener.onSendToOffice();
                }
            });
        }
        final AlertDialog dialog = alertDialogBuilder.create();
        // Each action is wrapped only after create(), because the wrapper needs the dialog to
        // close it. The per-row flag makes a quick double tap on the same row submit only once.
        for (int index = 0; index < choiceActions.size(); ++index)
        {
            final Runnable currentAction = choiceActions.get(index);
            choiceActions.set(index, new Runnable()
            {
                private boolean _alreadyRun;

                @Override
                public void run()
                {
                    if (_alreadyRun)
                    {
                        return;
                    }

                    _alreadyRun = true;
                    // The dialog is closed before the action runs, because the action can pop the
                    // hosting fragment.
                    dialog.dismiss();
                    currentAction.run();
                }
            });
        }
        return dialog;
    }

    /**
     * Connects the three dialog outcomes to the fragment, which turns each one into an
     * onSubmitClicked call with the matching team id.
     */
    private interface JobSubmitDialogListener
    {
        void onAssignToMe();
        void onSendToOffice();
        void onAssignToSupervisedTeam(long teamId);
    }

    /**
     * Forwards only the first click to the wrapped listener. The flag is never reset, so the
     * button stays inactive for as long as this wrapper is attached.
     */
    private static class SingleClickListener implements View.OnClickListener
    {
        private final String _logTag;
        private final Object _logTagWho;
        private final View.OnClickListener _listener;
        private boolean _isListenerTriggered;

        public SingleClickListener(View.OnClickListener listener, Object logTagWho, String logTag)
        {
            _listener = listener;
            _logTag = logTag;
            _logTagWho = logTagWho;
        }

        @Override
        public void onClick(View v)
        {
            // Every click is logged with the flag, including the ignored ones.
            SysLog.print(_logTagWho, _logTag + "::_isListenerTriggered|" + _isListenerTriggered);
            if (_listener != null && !_isListenerTriggered)
            {
                _isListenerTriggered = true;
                _listener.onClick(v);
            }
        }
    }
    // Alert Dialogs section - end

    @Override
    public boolean isScrollable() {
        return true;
    }
}
