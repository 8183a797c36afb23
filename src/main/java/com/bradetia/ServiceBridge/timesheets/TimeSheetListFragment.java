/*
 * Shows a list of time sheets, either archived or active depending on a fragment argument, with
 * each row's entry count and hours logged. retrieveDataRunnable builds a runnable that loads the
 * sheets and every entry from TimeSheetService, tallies per-sheet entry counts and summed
 * durations into two maps keyed by local sheet id, and picks the index of the first sheet starting
 * today. onContentViewCreated hands the loaded list to the base list, scrolls to that index and
 * registers a change listener; reload removes that listener before calling the base reload. Row
 * clicks and long-press actions are forwarded to a TimeSheetListFragmentListener set by the host.
 */
package com.bradetia.ServiceBridge.timesheets;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.helper.DateTimeHelper;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.ui.listfragment.ListFragment;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.Interval;
import org.joda.time.LocalDate;

public class TimeSheetListFragment extends ListFragment<TimeSheet> {

    /**
     * Only the presence of this key is checked in onCreate; any value, including false, selects
     * archived sheets.
     */
    public static final String ARG_KEY_SHOW_ARCHIVED = "com.bradetia.ServiceBridge.timesheets.TimeSheetListFragment.ARG_KEY_SHOW_ARCHIVED";
    private TimeSheetListFragmentListener _listener;
    private boolean _showArchived;
    private int _indexToJumpTo;
    /**
     * Keyed by the entry's LocalTimeSheetId, which onBindViewHolder matches against each sheet's
     * LocalEntityId.
     */
    private Map<Long, Integer> _timeSheetIdToEntryCountMap;
    private Map<Long, Long> _timeSheetIdToDurationMap; //In seconds
    private List<TimeSheet> _timeSheets;

    /**
     * Service notifications are posted to the UI thread so that reload, which leads to list and
     * view updates, runs there whatever thread the service calls back on.
     */
    private Runnable _changeListener = new Runnable() {

        @Override
        public void run() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reload();
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, or without this key, _showArchived keeps its default false and active
        // sheets are shown.
        if (getArguments() != null && getArguments().containsKey(ARG_KEY_SHOW_ARCHIVED)) {
            _showArchived = true;
        }
    }

    long start=0;

    @Override
    public Runnable retrieveDataRunnable() {

        start = System.currentTimeMillis();

        return new Runnable() {

            @Override
            public void run() {

                // Fresh maps on each run so counts and durations from an earlier load do not add
                // onto the new ones.
                _timeSheetIdToEntryCountMap = new HashMap<Long, Integer>();
                _timeSheetIdToDurationMap = new HashMap<Long, Long>();
                TimeSheetService timeSheetService = CoreApplication.get().requestService(TimeSheetService.class);
                if (_showArchived) {
                    _timeSheets = timeSheetService.getArchivedTimeSheets();
                } else {
                    _timeSheets = timeSheetService.getActiveTimeSheets();
                }

                // Every entry returned by getTimeSheetEntries is tallied, whether or not its sheet
                // is in _timeSheets; binding only looks up ids of listed sheets.
                for (TimeSheetEntry timeSheetEntry : timeSheetService.getTimeSheetEntries()) {
                    // Joda's Interval throws IllegalArgumentException when the end is before the
                    // start, so such entries are skipped.
                    if (timeSheetEntry.EndDateTime.get().toDateTime().isBefore(timeSheetEntry.StartDateTime.get().toDateTime())) {
                        continue;
                    }
                    Interval entryInterval = new Interval(timeSheetEntry.StartDateTime.get().toDateTime(), timeSheetEntry.EndDateTime.get().toDateTime());
                    // Adds this entry's whole seconds to the sheet's total, starting a new total
                    // on first sight; e.g. a 9:00–10:30 entry adds 5400, and a second 30-minute
                    // entry for the same sheet brings it to 7200.
                    _timeSheetIdToDurationMap.put(timeSheetEntry.LocalTimeSheetId.get(), _timeSheetIdToDurationMap.containsKey(timeSheetEntry.LocalTimeSheetId.get()) ? (_timeSheetIdToDurationMap.get(timeSheetEntry.LocalTimeSheetId.get()) + entryInterval.toDuration().getStandardSeconds()) : entryInterval.toDuration().getStandardSeconds());
                    // Counts entries per sheet, starting at 1 for the first one seen; skipped
                    // entries with end before start are not counted.
                    _timeSheetIdToEntryCountMap.put(timeSheetEntry.LocalTimeSheetId.get(), _timeSheetIdToEntryCountMap.containsKey(timeSheetEntry.LocalTimeSheetId.get()) ? (1 + _timeSheetIdToEntryCountMap.get(timeSheetEntry.LocalTimeSheetId.get())) : 1);
                }

                LocalDate todaysDate = LocalDate.now();

                // Targets the first sheet that starts today. If no sheet does, _indexToJumpTo
                // is 0.
                _indexToJumpTo = 0;
                for (int i = 0; i < _timeSheets.size(); i++) {

                    // Compares only the date part of the sheet's start with today's local date, so
                    // any start time during today matches.
                    if (todaysDate.equals(_timeSheets.get(i).StartDateTime.get().toLocalDate())) {

                        _indexToJumpTo = i;
                        break;
                    }
                }
            }
        };
    }

    @Override
    public void onContentViewCreated(View view) {
        // Uses the list and maps filled by the retrieval runnable; onBindViewHolder reads them by
        // position and sheet id.
        setListItems(_timeSheets);
        jumpToItem(_indexToJumpTo);
        // Registered here and removed in reload and onDestroyView, so a service change triggers
        // one reload while the view exists.
        CoreApplication.get().requestService(TimeSheetService.class).addChangeListener(_changeListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches item views itself.
        View itemView = getActivity().getLayoutInflater().inflate(R.layout.list_item_time_sheet, parent, false);
        TimeSheetViewHolder viewHolder = new TimeSheetViewHolder(itemView);
        viewHolder._timeFrameText = (TextView) itemView.findViewById(R.id.time_sheet_list_item_time_frame_text);
        viewHolder._entryCountText = (TextView) itemView.findViewById(R.id.time_sheet_list_item_entry_count_text);
        viewHolder._hoursLoggedText = (TextView) itemView.findViewById(R.id.time_sheet_list_item_hours_logged_text);
        return viewHolder;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // The cast holds because every holder comes from onCreateViewHolder above.
        TimeSheetViewHolder castedViewHolder = (TimeSheetViewHolder) viewHolder;
        TimeSheet timeSheet = _timeSheets.get(position);
        castedViewHolder._timeFrameText.setText(DateTimeHelper.formatDate(getActivity(), timeSheet.StartDateTime.get()));
        // Sheets with no counted entries show "0".
        String entriesCountText = _timeSheetIdToEntryCountMap.containsKey(timeSheet.LocalEntityId.get()) ? String.valueOf(_timeSheetIdToEntryCountMap.get(timeSheet.LocalEntityId.get())) : "0";
        castedViewHolder._entryCountText.setText(entriesCountText);
        // Total seconds become hours with two decimals; e.g. 5400 s gives "1.50 h", 1000 s gives
        // "0.28 h", and an exact tie such as 450 s (0.125) rounds down to "0.12 h" under
        // HALF_DOWN.
        String hoursCountText = BigDecimal.valueOf((_timeSheetIdToDurationMap.containsKey(timeSheet.LocalEntityId.get()) ? _timeSheetIdToDurationMap.get(timeSheet.LocalEntityId.get()) : 0) / 3600.0).setScale(2, RoundingMode.HALF_DOWN).toString() + " h";
        castedViewHolder._hoursLoggedText.setText(hoursCountText);
        // The id is captured in a final local because the listeners below run after this bind call
        // returns.
        final long timeSheetId = timeSheet.LocalEntityId.get();

        // Listeners are set on every bind since recycled holders show different sheets.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {

                if (_listener != null) {
                    _listener.onTimeSheetClicked(timeSheetId);
                }
            }
        });

        // The long-press menu with Submit and Delete is offered only for active sheets.
        if (!_showArchived) {

            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Select Action")
                            .setItems(new String[]{"Submit", "Delete"}, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // With no listener set, choosing a menu item does nothing.
                                    if (_listener != null) {
                                        if (i == 0) {
                                            _listener.onTimeSheetSubmit(timeSheetId);
                                        } else {
                                            new AlertDialog.Builder(getActivity())
                                                    .setTitle("Delete timesheet?")
                                                    .setPositiveButton(R.string.dlg_yes, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            // Deletion is requested only after the user taps
                                                            // Yes; No just closes the dialog.
                                                            _listener.onDeleteTimeSheet(timeSheetId);
                                                        }
                                                    })
                                                    .setNegativeButton(R.string.dlg_no, null)
                                                    .show();
                                        }
                                    }
                                }
                            })
                            .setNeutralButton("Cancel", null)
                            .show();

                    // Returning true consumes the long press so the ordinary click is not also
                    // delivered.
                    return true;
                }
            });
        }
    }

    /**
     * May be left unset; clicks and menu choices are then ignored.
     */
    public void setListener(TimeSheetListFragmentListener listener) {
        _listener = listener;
    }

    @Override
    public void reload() {
        // Removed before reloading so that the listener added again in onContentViewCreated does
        // not stay registered alongside the old one.
        CoreApplication.get().requestService(TimeSheetService.class).removeChangeListener(_changeListener);
        super.reload();
    }

    @Override
    public synchronized void onDestroyView() {
        super.onDestroyView();
        // Stops the service calling back into a fragment whose view has been destroyed.
        CoreApplication.get().requestService(TimeSheetService.class).removeChangeListener(_changeListener);
    }

    /**
     * Each callback receives the sheet's LocalEntityId.
     */
    public interface TimeSheetListFragmentListener {

        void onTimeSheetClicked(long timeSheetId);

        void onTimeSheetSubmit(long timeSheetId);

        void onDeleteTimeSheet(long timeSheetId);
    }

    /**
     * The text fields are filled in by onCreateViewHolder, not by this constructor.
     */
    public static class TimeSheetViewHolder extends RecyclerView.ViewHolder {

        public TextView _timeFrameText;
        public TextView _entryCountText;
        public TextView _hoursLoggedText;

        public TimeSheetViewHolder(View itemView) {
            super(itemView);
        }
    }
}
