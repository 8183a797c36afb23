/*
 * Edits one service schedule's fields in a form, keeping each field as a working copy separate
 * from the schedule until getServiceSchedule writes them back. onCreate fills the copies from
 * saved state, or else from _serviceSchedule. onCreateView binds the copies to text fields and
 * picker dialogs, and each edit updates its copy and reports to the listener. isChanged compares
 * the copies with the schedule, and onSaveInstanceState stores them so that onCreate can restore
 * them after recreation. _serviceSchedule has to be assigned before onCreate runs.
 */
package com.bradetia.ServiceBridge.equipment.serviceschedule.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.equipment.serviceschedule.entity.ServiceSchedule;
import com.bradetia.ServiceBridge.helper.DateTimeHelper;
import com.bradetia.core.ui.CoreDatePickerDialog;
import com.bradetia.core.ui.CoreTimePickerDialog;
import com.bradetia.sb.ui.fragment.StateFragment;

import org.joda.time.DateTimeFieldType;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class ServiceScheduleFragment extends StateFragment {

    /**
     * Bundle keys for the working copies, used in pairs by onSaveInstanceState and onCreate; the
     * class-qualified names set them apart within the Bundle that super.onSaveInstanceState also
     * writes into.
     */
    private static final String KEY_FREQUENCY = "com.bradetia.ServiceBridge.equipment.serviceschedule.fragment.ServiceScheduleFragment.KEY_FREQUENCY";
    private static final String KEY_THRESHOLD = "com.bradetia.ServiceBridge.equipment.serviceschedule.fragment.ServiceScheduleFragment.KEY_THRESHOLD";
    private static final String KEY_TARGET_DATE = "com.bradetia.ServiceBridge.equipment.serviceschedule.fragment.ServiceScheduleFragment.KEY_TARGET_DATE";
    private static final String KEY_TARGET_TIME = "com.bradetia.ServiceBridge.equipment.serviceschedule.fragment.ServiceScheduleFragment.KEY_TARGET_TIME";
    private static final String KEY_ESTIMATED_DURATION = "com.bradetia.ServiceBridge.equipment.serviceschedule.fragment.ServiceScheduleFragment.KEY_ESTIMATED_DURATION";
    private static final String KEY_EARLIEST_ARRIVAL = "com.bradetia.ServiceBridge.equipment.serviceschedule.fragment.ServiceScheduleFragment.KEY_EARLIEST_ARRIVAL";
    private static final String KEY_LATEST_DEPARTURE = "com.bradetia.ServiceBridge.equipment.serviceschedule.fragment.ServiceScheduleFragment.KEY_LATEST_DEPARTURE";
    private static final String KEY_NOTES = "com.bradetia.ServiceBridge.equipment.serviceschedule.fragment.ServiceScheduleFragment.KEY_NOTES";

    /**
     * The schedule being edited; onCreate reads it, so it must be assigned before the fragment is
     * created, and getServiceSchedule writes the edits back into this same object.
     */
    public ServiceSchedule _serviceSchedule;
    /**
     * Working copies of the schedule's fields; numbers are kept as the raw typed text, so partly
     * typed or invalid input survives until getServiceSchedule parses it, while dates and times
     * are Joda values where null means no value set.
     */
    private String _editedFrequency;
    private String _editedThreshold;
    private LocalDate _editedTargetDate;
    private LocalTime _editedTargetTime;
    private String _editedEstimatedDuration;
    private LocalTime _editedEarliestArrival;
    private LocalTime _editedLatestDeparture;
    private String _editedNotes;
    /**
     * Told after each edit; it may be null, and notifyChange skips the call in that case.
     */
    private ServiceScheduleFragmentListener _listener;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A key exists only if onSaveInstanceState found that copy non-null, so each copy is read
        // only when its key is present.
        if (savedInstanceState != null) {

            if (savedInstanceState.containsKey(KEY_FREQUENCY)) {
                _editedFrequency = savedInstanceState.getString(KEY_FREQUENCY);
            }

            if (savedInstanceState.containsKey(KEY_THRESHOLD)) {
                _editedThreshold = savedInstanceState.getString(KEY_THRESHOLD);
            }

            if (savedInstanceState.containsKey(KEY_TARGET_DATE)) {
                // Dates were stored as LocalDate's ISO text and are parsed back here.
                _editedTargetDate = LocalDate.parse(savedInstanceState.getString(KEY_TARGET_DATE));
            }

            if (savedInstanceState.containsKey(KEY_TARGET_TIME)) {
                // Times were stored as seconds of the day; for example, 08:30 was saved as 30600,
                // and MIDNIGHT plus 30600 seconds gives 08:30 back.
                _editedTargetTime = LocalTime.MIDNIGHT.plusSeconds(savedInstanceState.getInt(KEY_TARGET_TIME, 0));
            }

            if (savedInstanceState.containsKey(KEY_ESTIMATED_DURATION)) {
                _editedEstimatedDuration = savedInstanceState.getString(KEY_ESTIMATED_DURATION);
            }

            if (savedInstanceState.containsKey(KEY_EARLIEST_ARRIVAL)) {
                _editedEarliestArrival = LocalTime.MIDNIGHT.plusSeconds(savedInstanceState.getInt(KEY_EARLIEST_ARRIVAL, 0));
            }

            if (savedInstanceState.containsKey(KEY_LATEST_DEPARTURE)) {
                _editedLatestDeparture = LocalTime.MIDNIGHT.plusSeconds(savedInstanceState.getInt(KEY_LATEST_DEPARTURE, 0));
            }

            if (savedInstanceState.containsKey(KEY_NOTES)) {
                _editedNotes = savedInstanceState.getString(KEY_NOTES);
            }
        }

        // Any copy still null after the restore, on first creation or for a key never written,
        // falls back to the schedule's current value; numbers become text here, so a frequency of
        // 7 becomes "7".
        if (_editedFrequency == null) {
            _editedFrequency = String.valueOf(_serviceSchedule.getFrequency());
        }

        if (_editedThreshold == null) {
            _editedThreshold = String.valueOf(_serviceSchedule.getThreshold());
        }

        if (_editedTargetDate == null) {
            _editedTargetDate = _serviceSchedule.getTargetDate();
        }

        if (_editedTargetTime == null) {
            _editedTargetTime = _serviceSchedule.getTargetTime();
        }

        if (_editedEstimatedDuration == null) {
            _editedEstimatedDuration = String.valueOf(_serviceSchedule.getEstimatedDuration());
        }

        if (_editedEarliestArrival == null) {
            _editedEarliestArrival = _serviceSchedule.getEarliestArrival();
        }

        if (_editedLatestDeparture == null) {
            _editedLatestDeparture = _serviceSchedule.getLatestDeparture();
        }

        if (_editedNotes == null) {
            _editedNotes = _serviceSchedule.getSchedulingNotes();
        }
    }

    @Override
    public boolean isScrollable() {
        return false;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_equipment_item_service_schedule, container, false);

        EditText frequencyText = (EditText) view.findViewById(R.id.equipment_item_service_schedule_fragment_frequency_text);
        // Each field shows its working copy rather than the schedule, so text restored in onCreate
        // reappears after recreation.
        frequencyText.setText(String.valueOf(_editedFrequency));
        // Typed text goes straight into the copy on each change without parsing; parsing happens
        // only in getServiceSchedule.
        frequencyText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(String s) {
                _editedFrequency = s;
                _listener.onChange();
            }
        });

        final TextView thresholdText = (TextView) view.findViewById(R.id.equipment_item_service_schedule_fragment_threshold_text);
        thresholdText.setText(String.valueOf(_editedThreshold));
        thresholdText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(String s) {
                _editedThreshold = s;
                _listener.onChange();
            }
        });

        final TextView targetDateText = (TextView) view.findViewById(R.id.equipment_item_service_schedule_fragment_target_date_text);
        targetDateText.setText(DateTimeHelper.formatDate(getActivity(), _editedTargetDate));

        View targetDateButton = view.findViewById(R.id.equipment_item_service_schedule_fragment_target_date_button);
        // A locked target date keeps its text visible but disables the button, so the picker
        // cannot be opened to change it.
        targetDateButton.setEnabled(!_serviceSchedule.isTargetDateLocked());
        targetDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no target date yet, the picker opens on today.
                LocalDate initialDate = _editedTargetDate != null ? _editedTargetDate : LocalDate.now();

                CoreDatePickerDialog datePickerDialog = new CoreDatePickerDialog(getActivity(), new CoreDatePickerDialog.CoreDatePickerDialogListener() {
                    @Override
                    public void onDateSet(LocalDate date) {
                        // The picked date becomes the copy, and the label is redrawn from that
                        // copy, so the label and the copy stay in step.
                        _editedTargetDate = date;
                        targetDateText.setText(DateTimeHelper.formatDate(getActivity(), _editedTargetDate));

                        notifyChange();
                    }
                }, initialDate);
                datePickerDialog.setTitle("Target Date");
                datePickerDialog.show();
            }
        });

        final TextView targetTimeText = (TextView) view.findViewById(R.id.equipment_item_service_schedule_fragment_target_time_text);
        targetTimeText.setText(DateTimeHelper.formatTime(getActivity(), _editedTargetTime));
        view.findViewById(R.id.equipment_item_service_schedule_fragment_target_time_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a target time, the picker starts at 00:00; only hours and minutes are
                // passed, so seconds are not edited here.
                LocalTime initialTime = _editedTargetTime != null ? _editedTargetTime : LocalTime.MIDNIGHT;

                CoreTimePickerDialog timePickerDialog = new CoreTimePickerDialog(getActivity(), new CoreTimePickerDialog.CoreOnTimeSetListener() {
                    @Override
                    public void onTimeSet(int hourOfDay, int minute) {
                        // new LocalTime(hour, minute) drops any seconds the previous value had.
                        _editedTargetTime = new LocalTime(hourOfDay, minute);
                        targetTimeText.setText(DateTimeHelper.formatTime(getActivity(), _editedTargetTime));

                        notifyChange();
                    }
                }, initialTime.getHourOfDay(), initialTime.getMinuteOfHour());
                timePickerDialog.setTitle("Target Time");
                timePickerDialog.show();
            }
        });

        final TextView estimatedDurationText = (TextView) view.findViewById(R.id.equipment_item_service_schedule_fragment_estimated_duration_text);
        // The duration copy holds seconds as text, so it is parsed to an int before formatting.
        estimatedDurationText.setText(DateTimeHelper.formatDuration(Integer.valueOf(_editedEstimatedDuration)));
        view.findViewById(R.id.equipment_item_service_schedule_fragment_estimated_duration_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The duration is shown in a time picker as a time after midnight, so 5400 seconds
                // opens as 01:30; Joda LocalTime wraps past midnight, so 90000 seconds would open
                // as 01:00, and text that does not parse opens at 00:00.
                LocalTime initialTime = LocalTime.MIDNIGHT;
                try {
                    initialTime = LocalTime.MIDNIGHT.plusSeconds(Integer.valueOf(_editedEstimatedDuration));
                } catch (Exception e) {
                    // ignore
                }

                CoreTimePickerDialog timePickerDialog = new CoreTimePickerDialog(getActivity(), new CoreTimePickerDialog.CoreOnTimeSetListener() {
                    @Override
                    public void onTimeSet(int hourOfDay, int minute) {
                        // Converts the picked hours and minutes back to seconds; for example, 1
                        // hour 30 minutes gives 3600 + 1800 = 5400.
                        int seconds = hourOfDay * 3600 + minute * 60;
                        _editedEstimatedDuration = String.valueOf(seconds);
                        estimatedDurationText.setText(DateTimeHelper.formatDuration(seconds));

                        notifyChange();
                    }
                }, initialTime.getHourOfDay(), initialTime.getMinuteOfHour(), true);
                timePickerDialog.setTitle("Estimated Duration");
                timePickerDialog.show();
            }
        });

        final TextView earliestArrivalText = (TextView) view.findViewById(R.id.equipment_item_service_schedule_fragment_earliest_arrival_text);
        earliestArrivalText.setText(DateTimeHelper.formatTime(getActivity(), _editedEarliestArrival));
        view.findViewById(R.id.equipment_item_service_schedule_fragment_earliest_arrival_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalTime initialTime = _editedEarliestArrival != null ? _editedEarliestArrival : LocalTime.MIDNIGHT;

                CoreTimePickerDialog timePickerDialog = new CoreTimePickerDialog(getActivity(), new CoreTimePickerDialog.CoreOnTimeSetListener() {
                    @Override
                    public void onTimeSet(int hourOfDay, int minute) {
                        _editedEarliestArrival = new LocalTime(hourOfDay, minute);
                        earliestArrivalText.setText(DateTimeHelper.formatTime(getActivity(), _editedEarliestArrival));

                        notifyChange();
                    }
                }, initialTime.getHourOfDay(), initialTime.getMinuteOfHour());
                timePickerDialog.setTitle("Earliest Arrival");
                // Clear sets the copy to null and blanks the label, which is how an arrival time
                // is removed; the target time picker has no such option.
                timePickerDialog.setNeutralButton("Clear", new Runnable() {
                    @Override
                    public void run() {
                        _editedEarliestArrival = null;
                        earliestArrivalText.setText("");

                        notifyChange();
                    }
                });
                timePickerDialog.show();
            }
        });

        final TextView latestDepartureText = (TextView) view.findViewById(R.id.equipment_item_service_schedule_fragment_latest_departure_text);
        latestDepartureText.setText(DateTimeHelper.formatTime(getActivity(), _editedLatestDeparture));
        view.findViewById(R.id.equipment_item_service_schedule_fragment_latest_departure_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalTime initialTime = _editedLatestDeparture != null ? _editedLatestDeparture : LocalTime.MIDNIGHT;

                CoreTimePickerDialog timePickerDialog = new CoreTimePickerDialog(getActivity(), new CoreTimePickerDialog.CoreOnTimeSetListener() {
                    @Override
                    public void onTimeSet(int hourOfDay, int minute) {
                        // Departure follows the same pattern as arrival, including a Clear button
                        // that stores null.
                        _editedLatestDeparture = new LocalTime(hourOfDay, minute);
                        latestDepartureText.setText(DateTimeHelper.formatTime(getActivity(), _editedLatestDeparture));

                        notifyChange();
                    }
                }, initialTime.getHourOfDay(), initialTime.getMinuteOfHour());
                timePickerDialog.setTitle("Latest Departure");
                timePickerDialog.setNeutralButton("Clear", new Runnable() {
                    @Override
                    public void run() {
                        _editedLatestDeparture = null;
                        latestDepartureText.setText("");

                        notifyChange();
                    }
                });
                timePickerDialog.show();
            }
        });

        TextView notesText = (TextView) view.findViewById(R.id.equipment_item_service_schedule_fragment_notes_text);
        // Notes go through notifyChange, which skips the call when no listener is set.
        notesText.setText(_editedNotes);
        notesText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(String s) {
                _editedNotes = s;
                notifyChange();
            }
        });

        return view;
    }

    /**
     * Returns true as soon as any copy differs from the schedule; numbers are compared as text, so
     * typing "07" for a frequency of 7 counts as changed even though it parses to the same number.
     */
    public boolean isChanged() {
        try {
            return !(_editedFrequency.equals(String.valueOf(_serviceSchedule.getFrequency()))
                    && _editedThreshold.equals(String.valueOf(_serviceSchedule.getThreshold()))
                    && datesEqual(_editedTargetDate, _serviceSchedule.getTargetDate())
                    && timeEqual(_editedTargetTime, _serviceSchedule.getTargetTime())
                    && _editedEstimatedDuration.equals(String.valueOf(_serviceSchedule.getEstimatedDuration()))
                    && timeEqual(_editedEarliestArrival, _serviceSchedule.getEarliestArrival())
                    && timeEqual(_editedLatestDeparture, _serviceSchedule.getLatestDeparture())
                    && TextUtils.equals(_editedNotes, _serviceSchedule.getSchedulingNotes()));
        } catch (Exception e) {
            // Any exception here, for example a null edited string, counts as changed.
            return true;
        }
    }

    /**
     * Parses the text copies, writes every copy into _serviceSchedule and returns that same
     * object, so the schedule is changed even if the caller ignores the result; after this call,
     * isChanged is false until the next edit, unless a number's text differs from its parsed form,
     * such as "07" or "abc".
     */
    public ServiceSchedule getServiceSchedule() {
        // Unparseable input falls back to 0 for frequency and duration, -1 for threshold
        int frequency = 0;
        int threshold = -1;
        int estimatedDuration = 0;
        // Each number is parsed on its own, so one that fails to parse keeps its fallback without
        // affecting the others.
        try {
            // Integer.valueOf throws on null, empty or non-numeric text, and on values beyond int
            // range such as "3000000000".
            frequency = Integer.valueOf(_editedFrequency);
        } catch (Exception e) {
        }
        try {
            threshold = Integer.valueOf(_editedThreshold);
        } catch (Exception e) {
        }
        try {
            estimatedDuration = Integer.valueOf(_editedEstimatedDuration);
        } catch (Exception e) {
        }

        _serviceSchedule.setFrequency(frequency);
        _serviceSchedule.setThreshold(threshold);
        // Dates and times are passed as they are, including null, so a cleared arrival or
        // departure is also cleared on the schedule.
        _serviceSchedule.setTargetDate(_editedTargetDate);
        _serviceSchedule.setTargetTime(_editedTargetTime);
        _serviceSchedule.setEstimatedDuration(estimatedDuration);
        _serviceSchedule.setEarliestArrival(_editedEarliestArrival);
        _serviceSchedule.setLatestDeparture(_editedLatestDeparture);
        _serviceSchedule.setSchedulingNotes(_editedNotes);

        return _serviceSchedule;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only non-null copies are written, and times are written as seconds of the day (17:45 as
        // 63900), so onCreate can tell an absent key from a stored value.
        if (_editedFrequency != null) {
            outState.putString(KEY_FREQUENCY, _editedFrequency);
        }
        if (_editedThreshold != null) {
            outState.putString(KEY_THRESHOLD, _editedThreshold);
        }
        if (_editedTargetDate != null) {
            outState.putString(KEY_TARGET_DATE, _editedTargetDate.toString());
        }
        if (_editedTargetTime != null) {
            outState.putInt(KEY_TARGET_TIME, _editedTargetTime.get(DateTimeFieldType.secondOfDay()));
        }
        if (_editedEstimatedDuration != null) {
            outState.putString(KEY_ESTIMATED_DURATION, _editedEstimatedDuration);
        }
        if (_editedEarliestArrival != null) {
            outState.putInt(KEY_EARLIEST_ARRIVAL, _editedEarliestArrival.get(DateTimeFieldType.secondOfDay()));
        }
        if (_editedLatestDeparture != null) {
            outState.putInt(KEY_LATEST_DEPARTURE, _editedLatestDeparture.get(DateTimeFieldType.secondOfDay()));
        }
        if (_editedNotes != null) {
            outState.putString(KEY_NOTES, _editedNotes);
        }
    }

    public void setListener(ServiceScheduleFragmentListener listener) {
        _listener = listener;
    }

    /**
     * The one null-guarded path for telling the listener about an edit.
     */
    private void notifyChange() {
        if (_listener != null) {
            _listener.onChange();
        }
    }

    /**
     * Null-safe equality: two nulls match, a single null never matches, and otherwise
     * LocalDate.equals decides.
     */
    private static boolean datesEqual(LocalDate a, LocalDate b) {
        if (a == null && b == null) {
            return true;
        } else if (a == null && b != null) {
            return false;
        } else if (a != null && b == null) {
            return false;
        } else {
            return a.equals(b);
        }
    }

    /**
     * Same rule as datesEqual, applied to times; a time with seconds, such as 08:30:15, does not
     * equal 08:30.
     */
    private static boolean timeEqual(LocalTime a, LocalTime b) {
        if (a == null && b == null) {
            return true;
        } else if (a == null && b != null) {
            return false;
        } else if (a != null && b == null) {
            return false;
        } else {
            return a.equals(b);
        }
    }

    /**
     * Reduces TextWatcher to one callback that receives the final text: only afterTextChanged
     * acts, and it passes the whole field content as a String. The String overload of
     * onTextChanged is separate from TextWatcher's four-argument method, which stays empty.
     */
    private static abstract class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            onTextChanged(s.toString());
        }

        public abstract void onTextChanged(String s);
    }

    /**
     * Implemented by the host to hear about every edit; onChange carries no detail, while
     * isChanged and getServiceSchedule give the current state.
     */
    public interface ServiceScheduleFragmentListener {
        void onChange();
    }
}
