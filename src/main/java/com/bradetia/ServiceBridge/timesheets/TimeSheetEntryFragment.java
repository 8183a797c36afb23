/*
 * Shows one time sheet entry and lets the user edit its start and end times, customer, time code,
 * tags and notes, then passes the entry to a listener on save or cancel. A background runnable
 * fills the shared state: the entry loaded by its local id (or a blank one), code and tag lookup
 * tables, any copy kept across a state save, and the customer's name. onCreateContentView reads
 * that state without null checks, so the runnable must have finished before the view is built.
 * Each editor dialog writes straight into the shared entry and refreshes its own label.
 * onSaveInstanceState stores the entry and keeps only the returned storage id, which onCreate
 * reads back so the loader can recover the edited entry.
 */
package com.bradetia.ServiceBridge.timesheets;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.entity.SBSQLiteEntityManager;
import com.bradetia.ServiceBridge.helper.DateTimeHelper;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.entity.LongProperty;
import com.bradetia.core.entity.manager.SingleEntityQueryResultListener;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.dialog.EditTextDialog;
import com.bradetia.sb.ui.fragment.CustomerSearchFragment;
import com.bradetia.sb.ui.fragment.StateFragment;
import com.bradetia.sb.ui.fragment.customer.CustomerSearchDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Editing happens in place on _entry; nothing is written back to the service here, and saving is
 * left to the listener.
 */
public class TimeSheetEntryFragment extends StateFragment
{
    /**
     * Key for the entry's local id; without it _entryLocalId stays 0 and the loader asks the
     * service for entry 0, falling back to a new entry when that returns null.
     */
    public static final String ARG_TIME_SHEET_ENTRY_LOCAL_ID =
        "com.bradetia.ServiceBridge.timesheets.TimeSheetEntryFragment.ARG_TIME_SHEET_ENTRY_LOCAL_ID";
    /**
     * Key for the sheet's date, which the time pickers use as the day whenever the entry has no
     * start or end time yet.
     */
    public static final String ARG_TIME_SHEET_DATE =
        "com.bradetia.ServiceBridge.timesheets.TimeSheetEntryFragment.ARG_TIME_SHEET_DATE";
    /**
     * Only the presence of this key matters; the stored value is never read, so even a false value
     * turns editing off.
     */
    public static final String ARG_DISABLE_EDIT =
        "com.bradetia.ServiceBridge.timesheets.TimeSheetEntryFragment.ARG_DISABLE_EDIT";

    /**
     * Bundle key holding the storage id that SBSQLiteEntityManager.storeEntity returned for the
     * entry at the last state save.
     */
    private static final String KEY_STORED_ENTRY_ID =
        "com.bradetia.ServiceBridge.timesheets.TimeSheetEntryFragment.KEY_STORED_ENTRY_ID";

    /**
     * Code id to display name, used to label the entry's current code.
     */
    private Map<Long, String> _entryCodeIdToEntryCodeNameMap;
    /**
     * Tag id to display name, used by setTagsText for sorting and joining; every tag id on the
     * entry needs an entry here.
     */
    private Map<Long, String> _entryTagToEntryTagNameMap;

    /**
     * Positions in these lists are the positions shown in the choice dialogs, so a clicked index
     * maps straight back to a code or tag.
     */
    private List<TimeSheetEntryCode> _entryCodes;
    private List<TimeSheetEntryTag> _entryTags;

    /**
     * The entry being edited, shared by every dialog callback and handed as is to the listener on
     * save.
     */
    private TimeSheetEntry _entry;

    private LocalDate _timeSheetDate;

    private long _entryLocalId;
    /**
     * Non-zero only after a state restore, and then it makes the loader replace _entry with the
     * stored copy.
     */
    private long _entityStorageId;
    /**
     * Filled by the loader when the entry has a customer; stays empty if the lookup fails or finds
     * nothing.
     */
    private String _customerName = "";

    private TimeSheetEntryFragmentListener _listener;

    /**
     * When true, no editors are wired and the action buttons are hidden.
     */
    private boolean _disableEdit;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // onCreate only reads arguments and saved state; loading happens in retrieveDataRunnable.
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null)
        {
            if (arguments.containsKey(ARG_TIME_SHEET_ENTRY_LOCAL_ID))
            {
                _entryLocalId = arguments.getLong(ARG_TIME_SHEET_ENTRY_LOCAL_ID);
            }

            if (arguments.containsKey(ARG_TIME_SHEET_DATE))
            {
                // The argument must be stored as a Serializable LocalDate for this cast to
                // succeed.
                _timeSheetDate = (LocalDate)arguments.getSerializable(ARG_TIME_SHEET_DATE);
            }

            if (arguments.containsKey(ARG_DISABLE_EDIT))
            {
                _disableEdit = true;
            }
        }

        // A fresh fragment has no saved state, so _entityStorageId stays 0 and the loader keeps
        // the service's copy of the entry.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_STORED_ENTRY_ID))
        {
            _entityStorageId = savedInstanceState.getLong(KEY_STORED_ENTRY_ID);
        }
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container)
    {
        // _entry and both lookup tables must already be set by retrieveDataRunnable, since the
        // lines below dereference them directly.
        View rootView = inflater.inflate(R.layout.fragment_time_sheet_entry, container, false);

        final TextView startDateTimeText = (TextView)rootView.findViewById(R.id.time_sheet_entry_fragment_start_time_text);
        final TextView endDateTimeText = (TextView)rootView.findViewById(R.id.time_sheet_entry_fragment_end_time_text);
        final TextView codeText = (TextView)rootView.findViewById(R.id.time_sheet_entry_fragment_code_text);
        final TextView tagsText = (TextView)rootView.findViewById(R.id.time_sheet_entry_fragment_tags_text);
        final TextView notesText = (TextView)rootView.findViewById(R.id.time_sheet_entry_fragment_notes_text);
        final TextView customerText = (TextView)rootView.findViewById(R.id.time_sheet_entry_fragment_customer_text);

        // Each field follows the same pattern: format the value when it is set, otherwise show
        // "<None>".
        if (_entry.StartDateTime.isSet())
        {
            startDateTimeText.setText(DateTimeHelper.formatTime(getActivity(), _entry.StartDateTime.get()));
        }
        else
        {
            startDateTimeText.setText("<None>");
        }

        if (_entry.EndDateTime.isSet())
        {
            endDateTimeText.setText(DateTimeHelper.formatTime(getActivity(), _entry.EndDateTime.get()));
        }
        else
        {
            endDateTimeText.setText("<None>");
        }

        if (_entry.CustomerId.isSet())
        {
            // The label uses the name found by the loader, so a set customer whose record could
            // not be read shows empty text.
            customerText.setText(_customerName);
        }
        else
        {
            customerText.setText("<None>");
        }

        if (_entry.CodeId.isSet())
        {
            // The name comes from the map loaded with the codes; an id missing from it yields a
            // null label.
            codeText.setText(_entryCodeIdToEntryCodeNameMap.get(_entry.CodeId.get()));
        }
        else
        {
            codeText.setText("<None>");
        }

        // The loader always gives a new entry an empty tag list, so getValues() is expected to be
        // non-null here.
        if (_entry.TagIds.getValues().size() > 0)
        {
            setTagsText(tagsText);
        }
        else
        {
            tagsText.setText("<None>");
        }

        if (_entry.Notes.isSet())
        {
            notesText.setText(_entry.Notes.get());
        }
        else
        {
            notesText.setText("<None>");
        }

        // Every editor is wired only when editing is allowed; otherwise the action buttons are
        // hidden below and the fields stay inert.
        if (!_disableEdit)
        {
            // Customer picker: a search dialog fragment whose selection is applied immediately,
            // with no separate confirm step.
            rootView.findViewById(R.id.time_sheet_entry_fragment_customer_layout).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CustomerSearchDialog dialog = new CustomerSearchDialog();
                    dialog.setTitle("Select Customer");
                    dialog.setTimeLoggingFilter(!GC.allowTimeLoggingForAllCustomers());
                    dialog.setListener(new CustomerSearchFragment.CustomerSearchFragmentListener()
                    {
                        @Override
                        public void onCustomerSelected(CeoCustomer model)
                        {
                            // Both the entry and the label change as soon as a customer is picked.
                            _entry.CustomerId.set(model.getCustomerID());
                            customerText.setText(model.getCustomerFullName());
                        }

                        @Override
                        public void onCustomerEdit(long id)
                        {
                            // do nothing
                        }
                    });
                    dialog.setNeutralButton("Cancel", null);
                    // The Clear button is offered only when a customer is already set and
                    // GC.timeSheetCustomerRequired() returns false.
                    if (_entry.CustomerId.isSet() && !GC.timeSheetCustomerRequired())
                    {
                        dialog.setPositiveButton("Clear", new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Clearing writes 0 into CustomerId rather than leaving it unset,
                                // and shows "<None>".
                                _entry.CustomerId.set(0);
                                customerText.setText("<None>");
                            }
                        });
                    }
                    dialog.setCancelable(false);
                    // The "dialog" tag is what onPause looks up to remove this dialog when the
                    // fragment pauses.
                    dialog.show(getChildFragmentManager(), "dialog");
                }
            });

            // Code picker: a single-choice list built from _entryCodes in order, so a clicked
            // position maps back to the same code.
            rootView.findViewById(R.id.time_sheet_entry_fragment_code_layout).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AlertDialog.Builder builder =
                        new AlertDialog.Builder(getActivity());
                    builder.setTitle("Select Time Code");

                    String[] list = new String[_entryCodeIdToEntryCodeNameMap.values().size()];
                    // Stays -1, meaning no row preselected, when the entry has no code or its code
                    // id matches none of the loaded codes.
                    int index = -1;

                    int i = 0;
                    for(TimeSheetEntryCode entryCode : _entryCodes)
                    {
                        list[i] = entryCode.Name.get();

                        if (_entry != null)
                        {
                            if (_entry.CodeId.isSet())
                            {
                                // Example: codes with ids [4, 9, 12] and an entry code of 9
                                // preselect row 1.
                                if (entryCode.Id.get() == _entry.CodeId.get())
                                {
                                    index = i;
                                }
                            }
                        }

                        i++;
                    }

                    builder.setSingleChoiceItems(list, index, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // A tap applies the code at once and dismisses; there is no OK button,
                            // and Cancel leaves the entry's code as it was.
                            codeText.setText(_entryCodes.get(i).Name.get());
                            _entry.CodeId.set(_entryCodes.get(i).Id.get());

                            dialogInterface.dismiss();
                        }
                    });

                    builder.setNeutralButton(R.string.dlg_cancel, null);

                    builder.show();
                }
            });

            // Tag picker: a multi-choice list whose ticks edit a working copy until OK is pressed.
            rootView.findViewById(R.id.time_sheet_entry_fragment_tags_layout).setOnClickListener(new View.OnClickListener()
            {
                // The working list is copied from the entry on each click, so each opening of the
                // dialog starts from the entry's current tags.
                private List<LongProperty> _currentTagIdList;

                @Override
                public void onClick(View view)
                {
                    _currentTagIdList = new ArrayList<>(_entry.TagIds.getValues());
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Select Entry Tags");

                    // Rows follow _entryTags order, so dialog position i is tag i.
                    String[] list = new String[_entryTags.size()];
                    boolean[] checkedItems = new boolean[_entryTags.size()];

                    for (int i = 0; i < _entryTags.size(); i++)
                    {
                        list[i] = _entryTags.get(i).Name.get();
                    }

                    // Pre-ticks each tag whose id is already on the entry; for tags with ids [5,
                    // 7] and entry tag ids [7], checkedItems becomes [false, true].
                    for (int i = 0; i < _entryTags.size(); i++)
                    {
                        for (int j = 0; j < _entry.TagIds.getValues().size(); j++)
                        {
                            if (_entry.TagIds.getValues().get(j).get() == _entryTags.get(i).Id.get())
                            {
                                checkedItems[i] = true;
                                break;
                            }
                        }
                    }

                    // Toggles change only _currentTagIdList, so dismissing with Cancel leaves the
                    // entry's tags untouched.
                    builder.setMultiChoiceItems(list, checkedItems, new DialogInterface.OnMultiChoiceClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i, boolean b)
                        {
                            TimeSheetEntryTag tagItem = _entryTags.get(i);

                            // add to list
                            if (b)
                            {
                                // Adding scans the whole working list first so an id is never
                                // added twice.
                                boolean foundInList = false;

                                for (int j = 0; j < _currentTagIdList.size(); j++)
                                {
                                    if (_currentTagIdList.get(j).get() == tagItem.Id.get())
                                    {
                                        foundInList = true;
                                    }
                                }

                                if (!foundInList)
                                {
                                    _currentTagIdList.add(LongProperty.withValue(tagItem.Id.get()));
                                }
                            }
                            // remove from list
                            else
                            {
                                // Removal drops only the first matching id and stops, which is
                                // enough because adding never duplicates.
                                for (int j = 0; j < _currentTagIdList.size(); j++)
                                {
                                    if (_currentTagIdList.get(j).get() == tagItem.Id.get())
                                    {
                                        _currentTagIdList.remove(j);
                                        break;
                                    }
                                }
                            }
                        }
                    });

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // OK replaces the entry's tag list with the working copy and redraws
                            // the label, which becomes "<None>" if every tag was unticked.
                            _entry.TagIds.setValues(_currentTagIdList);
                            setTagsText(tagsText);
                        }
                    });

                    // An empty handler; the button just dismisses, and the working copy is
                    // discarded on the next click.
                    builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {

                        }
                    });

                    builder.show();
                }
            });

            // Notes editor: a text dialog seeded with the current notes.
            rootView.findViewById(R.id.time_sheet_entry_fragment_notes_layout).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    EditTextDialog.Builder builder = new EditTextDialog.Builder(getActivity());
                    builder.setTitle("Edit Notes");
                    builder.setInitialText(_entry != null ? _entry.Notes.get() : "");
                    builder.setPositiveButton(R.string.dlg_ok, new EditTextDialog.OnPositiveButtonClickListener()
                    {
                        @Override
                        public void onClicked(String newText)
                        {
                            // The label falls back to "<None>" when the helper reports the text
                            // empty, but the entry still stores newText exactly as given.
                            if (StringHelper.isNotEmpty(newText))
                            {
                                notesText.setText(newText);
                            }
                            else
                            {
                                notesText.setText("<None>");
                            }

                            _entry.Notes.set(newText);
                        }
                    });
                    builder.setNeutralButton(R.string.dlg_cancel, null);
                    EditTextDialog dialog = builder.build();
                    dialog.show();
                }
            });

            // Start-time picker: only hour and minute are chosen; the day comes from the existing
            // start time or the sheet date.
            rootView.findViewById(R.id.time_sheet_entry_start_date_time_layout).setOnClickListener(new View.OnClickListener()
            {
                // Set on each click to the day the picker opened for, so the new start time keeps
                // that day.
                private int _selectedYear;
                private int _selectedMonth;
                private int _selectedDay;

                @Override
                public void onClick(View v)
                {
                    // With no start time yet, the sheet date is used, so ARG_TIME_SHEET_DATE must
                    // be supplied for entries without a start.
                    final LocalDate date;
                    if (_entry.StartDateTime.isSet())
                    {
                        date = _entry.StartDateTime.get().toLocalDate();
                    }
                    else
                    {
                        date = _timeSheetDate;
                    }

                    final LocalTime time;
                    if (_entry.StartDateTime.isSet())
                    {
                        time = _entry.StartDateTime.get().toLocalTime();
                    }
                    else
                    {
                        // The default is the current time cut to whole minutes.
                        time = LocalTime.now().withSecondOfMinute(0).withMillisOfSecond(0);
                    }

                    _selectedYear = date.getYear();
                    _selectedMonth = date.getMonthOfYear();
                    _selectedDay = date.getDayOfMonth();

                    TimePickerDialog dialog = new TimePickerDialog(getActivity(),
                                                                   new TimePickerDialog.OnTimeSetListener()
                                                                   {
                                                                       @Override
                                                                       public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                                                                       {
                                                                           // Builds the base date and time, re-applies the
                                                                           // saved day, then takes hour and minute from the
                                                                           // picker; seconds and millis come from the old time,
                                                                           // so a start of 09:15:30 changed to 10:05 becomes
                                                                           // 10:05:30 on the same day.
                                                                           _entry.StartDateTime.set(
                                                                               date.toLocalDateTime(time)
                                                                                   .withYear(_selectedYear)
                                                                                   .withMonthOfYear(_selectedMonth)
                                                                                   .withDayOfMonth(_selectedDay)
                                                                                   .withHourOfDay(hourOfDay)
                                                                                   .withMinuteOfHour(minute));

                                                                           startDateTimeText.setText(DateTimeHelper.formatTime(
                                                                               TimeSheetEntryFragment.this.getActivity(),
                                                                               _entry.StartDateTime.get()));
                                                                       }
                                                                   },
                                                                   time.getHourOfDay(),
                                                                   time.getMinuteOfHour(),
                                                                   DateFormat.is24HourFormat(getContext()));

                    dialog.setTitle("Start Time");
                    // the dialog itself handles the positive button so the time set listener is called
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                     getString(R.string.dlg_ok),
                                     dialog);
                    // A null listener makes Cancel only dismiss, so the start time is unchanged.
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                     getString(R.string.dlg_cancel),
                                     (DialogInterface.OnClickListener)null);
                    // Not cancelable, so the dialog closes only through its OK or Cancel buttons.
                    dialog.setCancelable(false);
                    dialog.show();
                }
            });

            // End-time picker, working like the start picker but with its own defaults.
            rootView.findViewById(R.id.time_sheet_entry_end_date_time_layout).setOnClickListener(new View.OnClickListener()
            {
                private int _selectedYear;
                private int _selectedMonth;
                private int _selectedDay;

                @Override
                public void onClick(View v)
                {
                    final LocalDate date;

                    // The day comes from the existing end time or the sheet date; it does not
                    // follow a start time set on another day.
                    if (_entry.EndDateTime.isSet())
                    {
                        date = _entry.EndDateTime.get().toLocalDate();
                    }
                    else
                    {
                        date = _timeSheetDate;
                    }

                    final LocalTime time;
                    if (_entry.EndDateTime.isSet())
                    {
                        time = _entry.EndDateTime.get().toLocalTime();
                    }
                    else if (_entry.StartDateTime.isSet())
                    {
                        // With only a start time set, the picker opens one minute later, so 09:15
                        // opens at 09:16; LocalTime wraps past midnight, so a 23:59 start opens at
                        // 00:00 on the same date.
                        time = _entry.StartDateTime.get().toLocalTime().plusMinutes(1);
                    }
                    else
                    {
                        time = LocalTime.now().withSecondOfMinute(0).withMillisOfSecond(0);
                    }

                    _selectedYear = date.getYear();
                    _selectedMonth = date.getMonthOfYear();
                    _selectedDay = date.getDayOfMonth();

                    TimePickerDialog dialog = new TimePickerDialog(getActivity(),
                                                                   new TimePickerDialog.OnTimeSetListener()
                                                                   {

                                                                       @Override
                                                                       public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                                                                       {
                                                                           // Same composition as the start time: the saved day
                                                                           // plus the picked hour and minute, keeping the old
                                                                           // seconds and millis.
                                                                           _entry.EndDateTime.set(date.toLocalDateTime(time)
                                                                                   .withYear(_selectedYear)
                                                                                   .withMonthOfYear(_selectedMonth)
                                                                                   .withDayOfMonth(_selectedDay)
                                                                                   .withHourOfDay(hourOfDay)
                                                                                   .withMinuteOfHour(minute));

                                                                           endDateTimeText.setText(DateTimeHelper.formatTime(
                                                                               TimeSheetEntryFragment.this.getActivity(),
                                                                               _entry.EndDateTime.get()));
                                                                       }
                                                                   },
                                                                   time.getHourOfDay(),
                                                                   time.getMinuteOfHour(),
                                                                   DateFormat.is24HourFormat(getContext()));

                    dialog.setTitle("End Time");
                    // the dialog itself handles the positive button so the time set listener is called
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                     getString(R.string.dlg_ok),
                                     dialog);
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                     getString(R.string.dlg_cancel),
                                     (DialogInterface.OnClickListener)null);
                    dialog.setCancelable(false);
                    dialog.show();
                }
            });

            rootView.findViewById(R.id.time_sheet_entry_fragment_cancel_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Without a listener the Cancel button does nothing.
                    if (_listener != null)
                    {
                        _listener.onCancelClicked();
                    }
                }
            });

            rootView.findViewById(R.id.time_sheet_entry_fragment_save_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Logs the click with this fragment's class name and identity hash.
                    SysLog.print(getClass().getSimpleName() + "@" + hashCode() + "::save_button::onClick()");
                    if (_listener != null)
                    {
                        // The live entry is passed exactly as edited; nothing in this fragment
                        // checks fields such as end after start.
                        _listener.onSaveClicked(_entry);
                    }
                }
            });
        }
        else
        {
            // In read-only mode the Save and Cancel buttons are hidden together with their layout.
            rootView.findViewById(R.id.time_sheet_entry_fragment_action_layout).setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public Runnable retrieveDataRunnable()
    {
        // Looper.prepare below throws if the thread already has a looper, so this runnable is
        // expected to run on a worker thread without one.
        return new Runnable()
        {
            @Override
            public void run()
            {
                TimeSheetService timeSheetService = CoreApplication.get().requestService(TimeSheetService.class);

                _entry = timeSheetService.getEntry(_entryLocalId);

                // A missing entry is replaced by a blank one with an empty tag list, so later size
                // checks on TagIds have a list to read.
                if (_entry == null)
                {
                    _entry = new TimeSheetEntry();
                    _entry.TagIds.setValues(new ArrayList<LongProperty>());
                }

                // Both maps are rebuilt on each run, so names reflect the service at load time.
                _entryCodeIdToEntryCodeNameMap = new HashMap<>();
                for(TimeSheetEntryCode entryCode : timeSheetService.getEntryCodes())
                {
                    _entryCodeIdToEntryCodeNameMap.put(entryCode.Id.get(), entryCode.Name.get());
                }

                _entryTagToEntryTagNameMap = new HashMap<>();
                for (TimeSheetEntryTag entryTag : timeSheetService.getEntryTags())
                {
                    _entryTagToEntryTagNameMap.put(entryTag.Id.get(), entryTag.Name.get());
                }

                // The lists are fetched again to give the dialogs their row order.
                _entryCodes = timeSheetService.getEntryCodes();
                _entryTags = timeSheetService.getEntryTags();

                // After a state restore, the stored copy replaces the service's entry so edits
                // made before the restore are kept.
                if (_entityStorageId != 0)
                {
                    // wait on this thread until the stored entry has been recovered
                    Looper.prepare();

                    // The callback sets _entry and quits the looper of the thread it runs on;
                    // Looper.loop() below returns only once this thread's looper is quit.
                    CoreApplication.get().requestService(SBSQLiteEntityManager.class)
                            .recoverEntity(_entityStorageId, new SingleEntityQueryResultListener<TimeSheetEntry>()
                            {
                                @Override
                                public void onQueryCompleted(TimeSheetEntry entity)
                                {
                                    _entry = entity;
                                    Looper.myLooper().quit();
                                }
                            });

                    // Blocks this thread until the loop is quit, so the customer lookup below sees
                    // the recovered entry.
                    Looper.loop();
                }

                // Reads the customer's full name for the label; any exception is printed and
                // swallowed, leaving _customerName empty.
                if (_entry.CustomerId.isSet())
                {
                    try
                    {
                        CeoCustomer ceoCustomer = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(
                                CeoCustomer.getSelectSql(_entry.CustomerId.get()), CeoCustomer.class);

                        if (ceoCustomer != null)
                        {
                            _customerName = ceoCustomer.getCustomerFullName();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Returning true marks this content as scrollable to StateFragment.
     */
    @Override
    public boolean isScrollable()
    {
        return true;
    }

    @Override
    public void onPause()
    {
        // Removes the customer search dialog, the only fragment tagged "dialog"; the alert and
        // time dialogs are not fragments and are untouched.
        super.onPause();

        Fragment dialog = getChildFragmentManager().findFragmentByTag("dialog");
        if (dialog != null)
        {
            getChildFragmentManager().beginTransaction().remove(dialog).commit();
            // Runs the removal at once instead of leaving it queued until later.
            getChildFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Sorts a copy of the tag ids by name, ignoring case, and joins the names with ", "; ids 3
     * "beta" and 1 "Alpha" give "Alpha, beta". Each id must have a name in the map for the
     * comparison to work.
     */
    private void setTagsText(TextView tagsText)
    {
        String tagListTxt;
        if (_entry.TagIds.getValues().size() > 0)
        {
            // Sorting a copy leaves the entry's own tag order unchanged.
            List<LongProperty> copyTagIds = new ArrayList<>(_entry.TagIds.getValues());

            Collections.sort(copyTagIds, new Comparator<LongProperty>()
            {
                @Override
                public int compare(LongProperty tag1, LongProperty tag2)
                {
                    return _entryTagToEntryTagNameMap.get(tag1.get()).compareToIgnoreCase(_entryTagToEntryTagNameMap.get(tag2.get()));
                }
            });

            // The first name starts the text so the separator goes only between names.
            tagListTxt = _entryTagToEntryTagNameMap.get(copyTagIds.get(0).get());
            if (copyTagIds.size() > 1)
            {
                for (int i = 1; i < copyTagIds.size(); i++)
                {
                    tagListTxt += ", " + _entryTagToEntryTagNameMap.get(copyTagIds.get(i).get());
                }
            }
        }
        else
        {
            tagListTxt = "<None>";
        }
        tagsText.setText(tagListTxt);
    }

    /**
     * May stay null; the Save and Cancel handlers check for that.
     */
    public void setListener(TimeSheetEntryFragmentListener listener)
    {
        _listener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Each state save stores the whole entry and keeps only the returned id, which onCreate
        // reads back and the loader uses to recover it.
        outState.putLong(KEY_STORED_ENTRY_ID, CoreApplication.get().requestService(SBSQLiteEntityManager.class).storeEntity(_entry));
    }

    /**
     * Callbacks for the two action buttons; both run only when editing is enabled.
     */
    public interface TimeSheetEntryFragmentListener
    {
        void onSaveClicked(TimeSheetEntry entry);
        void onCancelClicked();
    }
}
