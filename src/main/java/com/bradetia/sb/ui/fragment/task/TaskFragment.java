/*
 * Shows one task and lets the user edit it, saving each changed field as soon as it changes.
 * retrieveDataRunnable fills the shared fields: the status map, the four assignee pick lists, the
 * job map, the past-due customer set and _task itself. onCreateContentView reads all of them, so
 * it needs that runnable to have run first. It binds every control to _task and wires listeners
 * that change one field of _task, save that field through GC.getDBHelper() and refresh the shown
 * text. Tasks whose sync status is not Created become mostly read-only. The static Instance lets
 * updateId move the fragment to a new task id and reload it.
 */
package com.bradetia.sb.ui.fragment.task;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSResult;
import com.bradetia.IServiceBridge.data.IEntity.SyncStatus;
import com.bradetia.IServiceBridge.data.entity.CeoContact;
import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.Employee;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.Task;
import com.bradetia.IServiceBridge.data.entity.TaskAssignee;
import com.bradetia.IServiceBridge.data.entity.TaskAssignee.TaskAssigneeType;
import com.bradetia.IServiceBridge.data.entity.TaskStatus;
import com.bradetia.IServiceBridge.data.entity.TaskSubstatus;
import com.bradetia.IServiceBridge.data.entity.TaskToCustomerLink;
import com.bradetia.IServiceBridge.data.entity.TaskToJobLink;
import com.bradetia.IServiceBridge.data.object.JobsWSParam;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.job.EmployeeInfoListDialog;
import com.bradetia.apt.ui.fragment.DateTimePickerFragment.Mode;
import com.bradetia.apt.ui.fragment.dialog.DateTimePickerDialogFragment;
import com.bradetia.apt.ui.fragment.dialog.DateTimePickerDialogFragment.ButtonActionType;
import com.bradetia.apt.ui.fragment.dialog.DateTimePickerDialogFragment.OnButtonClickedListener;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.helpers.WidgetHelper;
import com.bradetia.sb.ui.activity.CustomersActivity;
import com.bradetia.sb.ui.dialog.EditTextDialog;
import com.bradetia.sb.ui.dialog.EditTextDialog.OnPositiveButtonClickListener;
import com.bradetia.sb.ui.dialog.EditTextDialog.TextValidator;
import com.bradetia.sb.ui.fragment.CustomerSearchFragment.CustomerSearchFragmentListener;
import com.bradetia.sb.ui.fragment.JobListFragment.JobListFragmentListener;
import com.bradetia.sb.ui.fragment.SBSpinnerAdapter;
import com.bradetia.sb.ui.fragment.StateFragment;
import com.bradetia.sb.ui.fragment.contact.ContactListDialog;
import com.bradetia.sb.ui.fragment.contact.ContactListDialog.ContactListDialogListener;
import com.bradetia.sb.ui.fragment.customer.CustomerSearchDialog;
import com.bradetia.sb.ui.fragment.job.JobListDialog;
import com.bradetia.sb.ui.fragment.location.LocationListDialog;
import com.bradetia.sb.ui.fragment.location.LocationListDialog.LocationListDialogListener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

public class TaskFragment extends StateFragment
{
	/**
	 * Bundle key for the task id, read as a long in onCreate.
	 */
	public static final String ARG_TASK_ID = "com.bradetia.sb.ui.fragment.task.TaskFragment.ARG_TASK_ID";
	/**
	 * Set in onCreate and onResume and cleared in onPause. It holds only the most recent such
	 * fragment, so updateId reaches at most one TaskFragment.
	 */
	private static TaskFragment Instance = null;
	
	/**
	 * Status id to status, replaced wholesale in the runnable. It supplies the status spinner
	 * items and, by id lookup, each status's substatus list.
	 */
	private Map<Long, TaskStatus> _statusIdToStatusMap = new HashMap<Long, TaskStatus>();
	/**
	 * Ids of linked customers flagged past due. It stays empty while the past-due policy is 2. It
	 * is read when customer rows are tagged and when the submit button checks the first linked
	 * customer.
	 */
	private Set<Long> _pastDueCustomerIdSet = new HashSet<Long>();
	/**
	 * Candidate lists, one per assignee type, filled by the runnable. Employees go in only when
	 * the employee cache has an active entry. showAddAssigneeDialog offers each list minus the
	 * current assignees. For Created tasks an empty list hides the whole group.
	 */
	List<TaskAssignee> _employees = new ArrayList<TaskAssignee>();
	List<TaskAssignee> _logins = new ArrayList<TaskAssignee>();
	List<TaskAssignee> _teams = new ArrayList<TaskAssignee>();
	List<TaskAssignee> _userGroups = new ArrayList<TaskAssignee>();
	/**
	 * Job objects for linked job ids. They come from the jobs cache, then from
	 * GlobalController.JobIdToTaskJobMap, then from a web fetch in addJobLinkView. addJobLinkView
	 * fetches any id that is missing here.
	 */
	private Map<Long, Job> _jobIdToJobMap = new HashMap<Long, Job>();
	
	/**
	 * Starts as the argument value, possibly remapped through OldIdToNewIdMap, and is changed
	 * again by changeId. It stays null when no argument was given.
	 */
	private Long _taskId = null;
	/**
	 * The task entity being edited. Every listener changes this object in place before saving it.
	 */
	private Task _task = null;
	
	/**
	 * Kept so that onPause can dismiss a date picker that is still open.
	 */
	private DateTimePickerDialogFragment _dueDatePickerDialog = null;
	private DateTimePickerDialogFragment _dueTimePickerDialog = null;
	
	/**
	 * True from onPause until onResume. The background job fetch checks it before and after its
	 * network call and again before touching views.
	 */
	private boolean _isDestroyed = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The static Instance is set in onCreate and onResume and cleared in onPause, so updateId
		// reaches a fragment only while it is not paused.
		TaskFragment.Instance = this;
		
		// When no arguments were supplied, _taskId stays null.
		Bundle args = getArguments();
		
		if (args != null)
		{
			if (args.containsKey(ARG_TASK_ID))
				_taskId = args.getLong(ARG_TASK_ID);
		}
		
		// The stored id may have been replaced by a newer one. For example, arguments holding 5
		// and a map entry 5→42 make the fragment load task 42.
		if (TaskTabFragment.OldIdToNewIdMap.containsKey(_taskId))
			_taskId = TaskTabFragment.OldIdToNewIdMap.get(_taskId);
	}
	
	/**
	 * Builds the loading step. It only assigns fields and never touches views. Some failures are
	 * caught: the assignee query prints its stack trace, and the customer query swallows its
	 * exception, so the lists keep whatever was added before the failure.
	 */
	@Override
	public Runnable retrieveDataRunnable()
	{
		Runnable runabble = new Runnable()
		{
			@Override
			public void run()
			{
				_statusIdToStatusMap = GC.getTaskStatusMap();
				
				
				try {
					// Loads every assignee in one query and sorts it by type into the four lists.
					// Assignees of any other type are dropped.
					Vector<TaskAssignee> assignees = (Vector<TaskAssignee>) GC.getDBHelper().dbService().getEnitiesDB(TaskAssignee.getSelectSQL(), TaskAssignee.class, null);
					
					for (TaskAssignee assignee : assignees)
					{
						// Employees must be found in the employee cache and be active. Logins,
						// teams and user groups are added without checks.
						if (assignee.getType() == TaskAssigneeType.Employee)
						{
							Employee employee = GC.getEmployeeCash(assignee.getId());
							
							if (employee != null && employee.isActive())
								_employees.add(assignee);
						}
						else if (assignee.getType() == TaskAssigneeType.Login)
						{
							_logins.add(assignee);
						}
						else if (assignee.getType() == TaskAssigneeType.Team)
						{
							_teams.add(assignee);
						}
						else if (assignee.getType() == TaskAssigneeType.UserGroup)
						{
							_userGroups.add(assignee);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Linear search that stops at the first task whose id matches _taskId. If none
				// matches, _task keeps its previous value.
				for (Task task : GC.getTasks())
				{
					if (task.getId() == _taskId)
					{
						_task = task;
						break;
					}
				}
				
				// Resolves linked jobs in two passes. Example: links to jobs 10, 11 and 12; the
				// cache holds 10 and the global map holds 12. The map ends with 10 and 12, and job
				// 11 is fetched later when its row is built.
				if (_task.getJobLinks().size() > 0)
				{
					List<Long> notFoundJobIds = new ArrayList<Long>();
					
					for (TaskToJobLink link : _task.getJobLinks())
						notFoundJobIds.add(link.getJobId());
					
					for (Job job : (Vector<Job>) GC.getJobsCash())
					{
						if (notFoundJobIds.contains(job.getJobID()))
							_jobIdToJobMap.put(job.getJobID(), job);
					}
					
					// Keeps only the ids the jobs cache did not supply, so the global map is
					// consulted just for those.
					notFoundJobIds.removeAll(_jobIdToJobMap.keySet());
					
					if (notFoundJobIds.size() > 0)
					{
						for (Long jobId : notFoundJobIds)
						{
							if (GlobalController.JobIdToTaskJobMap.containsKey(jobId))
								_jobIdToJobMap.put(jobId, GlobalController.JobIdToTaskJobMap.get(jobId));
						}
					}
				}
				
				// Gathers linked customer ids in link order and loads those customers in one
				// select. Each one marked past due is added to the set. When the policy is 2 the
				// query is skipped entirely.
				try{
					if (_task.getCustomerLinks().size() > 0)
					{
						long[] customerIds = new long[_task.getCustomerLinks().size()];
						for (int i = 0; i < _task.getCustomerLinks().size(); i++)
							customerIds[i] = _task.getCustomerLinks().get(i).getCustomerId();
						
						if(GC.getPastDuePolicy() != 2)
							for (CeoCustomer customer : GC.getDBHelper().dbService().getEnityList(CeoCustomer.class, CeoCustomer.getSelectByIds(customerIds)))
							{
								if (customer.isPastDue())
									_pastDueCustomerIdSet.add(customer.getCustomerID());
							}
					}
				}
				catch(Exception err){
					
				}
			}
		};
		
		return runabble;
	}
	
	/**
	 * Builds the view from the loaded state. The first part wires each editor. The block after the
	 * submit button then hides or disables controls by sync status and backend. That block runs
	 * last, so its visibility settings override anything set earlier in this method.
	 */
	@Override
	public View onCreateContentView(LayoutInflater inflater,
			final ViewGroup container)
	{
		final View rootView = inflater.inflate(R.layout.fragment_task, container, false);
		
		
		//init statuses
		final TextView dueDateText = (TextView)rootView.findViewById(R.id.task_fragment_due_date_text);
		final TextView dueTimeText = (TextView)rootView.findViewById(R.id.task_fragment_due_time_text);
		
		// The spinner order is whatever order the map's values() returns, not sorted by id.
		List<TaskStatus> statuses = new ArrayList<TaskStatus>();
		
		for (TaskStatus status : _statusIdToStatusMap.values())
			statuses.add(status);
		
		// SB360 hides the substatus row. Every other backend hides the linked location and contact
		// groups instead, and the end of this method repeats that choice.
		if(GC.IsBackendSB360())
			rootView.findViewById(R.id.task_fragment_substatus_layout).setVisibility(View.GONE);
		else{
			rootView.findViewById(R.id.task_fragment_linked_location_group).setVisibility(View.GONE);
			rootView.findViewById(R.id.task_fragment_linked_contact_group).setVisibility(View.GONE);
		}
		
		// Requires the task's status id to be present in the map, since its substatus list is read
		// directly.
		List<TaskSubstatus> substatuses = _statusIdToStatusMap.get(_task.getStatusId()).getSubstatuses();
		
		SBSpinnerAdapter substatusAdapter = new SBSpinnerAdapter(getActivity().getLayoutInflater())
		{
			@Override
			public String getTitleForItem(Object item)
			{
				return ((TaskSubstatus)item).getName();
			}
			@Override
			public long getIdForItem(Object item)
			{
				return ((TaskSubstatus)item).getId();
			}
		};
		
		substatusAdapter.setData(substatuses);
		final Spinner substatusSpinner = (Spinner)rootView.findViewById(R.id.task_fragment_substatus_spinner);
		substatusSpinner.setAdapter(substatusAdapter);
		// The item is preselected before the listener is attached. Android may still report the
		// initial selection once the view is laid out, and the id check in the listener turns that
		// report into a no-op.
		WidgetHelper.selectSpinnerItemById(substatusSpinner, _task.getSubstatusId());
		substatusSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, final long id)
			{
				// Equal ids mean nothing changed, so nothing is saved.
				if (_task.getSubstatusId() == id) 
					return;
				
				_task.setSubstatusId(id);
				GC.getDBHelper().saveTaskSubstatus(_task);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
		
		SBSpinnerAdapter adapter = new SBSpinnerAdapter(getActivity().getLayoutInflater())
		{
			@Override
			public String getTitleForItem(Object item)
			{
				return ((TaskStatus)item).getName();
			}
			@Override
			public long getIdForItem(Object item)
			{
				return ((TaskStatus)item).getId();
			}
		};
		
		adapter.setData(statuses);
		final Spinner statusSpinner = (Spinner)rootView.findViewById(R.id.task_fragment_status_spinner);
		statusSpinner.setAdapter(adapter);
		WidgetHelper.selectSpinnerItemById(statusSpinner, _task.getStatusId());
		statusSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long id)
			{
				// Same guard as for substatus: an unchanged status is not saved again.
				if (_task.getStatusId() == id) 
					return;
				
				_task.setStatusId(id);
				GC.getDBHelper().saveTaskStatus(_task);
				
				// After a status change the substatus spinner gets a fresh adapter with the new
				// status's substatuses. The task's substatus id is not touched here; any change to
				// it is saved through the substatus listener.
				List<TaskSubstatus> substatuses = _statusIdToStatusMap.get(id).getSubstatuses();
				
				SBSpinnerAdapter substatusAdapter = new SBSpinnerAdapter(getActivity().getLayoutInflater())
				{
					@Override
					public String getTitleForItem(Object item)
					{
						return ((TaskSubstatus)item).getName();
					}
					@Override
					public long getIdForItem(Object item)
					{
						return ((TaskSubstatus)item).getId();
					}
				};
				
				substatusAdapter.setData(substatuses);
				substatusSpinner.setAdapter(substatusAdapter);
				
				// The task list reload is posted only when GC.TM() is true and the task is already
				// Synced.
				if(GC.TM()){
					if(_task.getSyncStatus() == SyncStatus.Synced){
						GC.getAppController().postMainRunnable(new Runnable()
						{
							@Override
							public void run()
							{
								TaskListFragment.reloadData();
							}
						});
					}
				}
				
				return;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
		
		//init DueDate field
		
		View dueDateLayout = rootView.findViewById(R.id.task_fragment_due_date_layout);
		// Opens a date-only picker that starts on the task's due date, or on the current date when
		// the task has none.
		dueDateLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				_dueDatePickerDialog = new DateTimePickerDialogFragment();
				_dueDatePickerDialog.setMode(Mode.Date);
				_dueDatePickerDialog.setTimeTabText("Set Due Date");
				_dueDatePickerDialog.setShowDateTimeLabel(false);
				
				LocalDate taskDate = _task.getDueDate();
				
				if (taskDate != null)
				{
					Calendar cal = Calendar.getInstance();
					// LocalDate.toDate gives local midnight of that date, which becomes the
					// picker's start value.
					cal.setTimeInMillis(taskDate.toDate().getTime());
					_dueDatePickerDialog.setDateTime(cal);
				}
				else
				{
					_dueDatePickerDialog.setDateTime(Calendar.getInstance());
				}
				
				_dueDatePickerDialog.setOnButtonClickedListener(new OnButtonClickedListener()
				{
					@Override
					public void onClicked(DateTimePickerDialogFragment sender, ButtonActionType buttonType)
					{
						if (buttonType == ButtonActionType.Negative)
						{
							sender.dismiss();
						}
						else
						{
							// Converting the picked Calendar to a LocalDate drops its time part.
							// equals(null) is false, so when the task has no due date any picked
							// date is saved.
							LocalDate newDate = new LocalDate(sender.getDateTime());
							
							if (!newDate.equals(_task.getDueDate()))
							{
								_task.setDueDate(new LocalDate(newDate));
								GC.getDBHelper().saveTaskDueDate(_task);
								
								String dueDate = (_task.getDueDate() != null ? _task.getDueDate().toString(
										DateTimeFormat.fullDate()) : "<None>");
								
								dueDateText.setText(dueDate);
							}
							
							// This reload is posted on every confirm when GC.TM() is true, even if
							// the date was unchanged.
							if(GC.TM()){
								GC.getAppController().postMainRunnable(new Runnable()
								{
									@Override
									public void run()
									{
										TaskListFragment.reloadData();
									}
								});
							}
							
							sender.dismiss();
						}
					}
				});
				
				_dueDatePickerDialog.show(getChildFragmentManager(), "asd");
			}
		});

		View dueDateClearButton = rootView.findViewById(R.id.task_fragment_due_date_clear_button);
		dueDateClearButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clearing saves a null due date. No list reload is posted here.
				_task.setDueDate(null);
				GC.getDBHelper().saveTaskDueDate(_task);
				dueDateText.setText("<None>");
			}
		});
		
		// Duration is shown in hours with two decimals, rounded HALF_DOWN. For example, 5,400,000
		// ms is 1.5 and shows as "1.50 h"; 1,000,000 ms is 0.2777… and shows as "0.28 h".
		String duration = "<None>";
		
		if (_task.getDuration() != null)
		{
			duration = BigDecimal.valueOf(_task.getDuration().getMillis() / (double)(60 * 60 * 1000)).setScale(2, RoundingMode.HALF_DOWN).toString() + " h";
		}
		
		final TextView durationText = (TextView)rootView.findViewById(R.id.task_fragment_duration_text);
		durationText.setText(duration);
		
		View durtaionClearButton = rootView.findViewById(R.id.task_fragment_duration_clear_button);
		durtaionClearButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// On the CEO backend, clearing the duration also clears the due time. Together
				// with the due-time clear and the two pickers, this keeps both values set or both
				// empty on that backend.
				_task.setDuration(null);
				GC.getDBHelper().saveTaskDuration(_task);
				durationText.setText("<None>");
				
				if(GC.IsBackendServiceCEO()){
					_task.setDueTime(null);
					GC.getDBHelper().saveTaskDueTime(_task);
					dueTimeText.setText("<None>");
				}
			}
		});
		
		//init DueTime field
		
		View dueTimeLayout = rootView.findViewById(R.id.task_fragment_due_time_layout);
		dueTimeLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens a time-only picker. It uses the device's 12/24-hour setting and starts at
				// the task's due time on today's date, or at the current time.
				_dueTimePickerDialog = new DateTimePickerDialogFragment();
				_dueTimePickerDialog.setMode(Mode.Time);
				_dueTimePickerDialog.setTimeTabText("Set Due Time");
				_dueTimePickerDialog.setShowDateTimeLabel(false);
				
				_dueTimePickerDialog.set24hTimeFormat(DateFormat.is24HourFormat(getActivity()));
				
				LocalTime taskTime = _task.getDueTime();
				
				if (taskTime != null)
				{
					Calendar cal = Calendar.getInstance();
					
					// Only hour and minute are copied, so the seconds of the current time remain
					// until the result is trimmed after picking.
					cal.set(Calendar.HOUR_OF_DAY, taskTime.getHourOfDay());
					cal.set(Calendar.MINUTE, taskTime.getMinuteOfHour());
					
					_dueTimePickerDialog.setDateTime(cal);
				}
				else
				{
					_dueTimePickerDialog.setDateTime(Calendar.getInstance());
				}
				
				_dueTimePickerDialog.setOnButtonClickedListener(new OnButtonClickedListener()
				{
					@Override
					public void onClicked(DateTimePickerDialogFragment sender, ButtonActionType buttonType)
					{
						if (buttonType == ButtonActionType.Negative)
						{
							sender.dismiss();
						}
						else
						{
							// Seconds and millis are zeroed so that equals compares only hour and
							// minute. For example, a picked 14:05:37 is stored as 14:05.
							LocalTime newTime = new LocalTime(sender.getDateTime()).withSecondOfMinute(0).withMillisOfSecond(0);
							
							if (!newTime.equals(_task.getDueTime()))
							{
								_task.setDueTime(newTime);
								GC.getDBHelper().saveTaskDueTime(_task);
								
								// On CEO, giving a due time to a task with no duration sets the
								// duration to zero, which shows as "0.00 h".
								if(GC.IsBackendServiceCEO()){
									if(_task.getDuration() == null){
										_task.setDuration(Duration.ZERO);
										GC.getDBHelper().saveTaskDuration(_task);
										
										String duration = "<None>";
										if (_task.getDuration() != null)
										{
											duration = BigDecimal.valueOf(_task.getDuration().getMillis() / (double)(60 * 60 * 1000)).setScale(2, RoundingMode.HALF_DOWN).toString() + " h";
										}
										durationText.setText(duration);
									}
								}
								
								String dueTime = "<None>";
								
								if (_task.getDueTime() != null)
								{
									// The pattern "h:mm a" turns 14:05 into "2:05 PM" in an
									// English locale.
									DateTimeFormatter formatter = DateTimeFormat.forPattern("h:mm a");
									dueTime = _task.getDueTime().toString(formatter);
								}
								
								dueTimeText.setText(dueTime);
							}
							
							if(GC.TM()){
								GC.getAppController().postMainRunnable(new Runnable()
								{
									@Override
									public void run()
									{
										TaskListFragment.reloadData();
									}
								});
							}
							
							sender.dismiss();
						}
					}
				});
				
				_dueTimePickerDialog.show(getChildFragmentManager(), "asd");
			}
		});
		
		View dueTimeClearButton = rootView.findViewById(R.id.task_fragment_due_time_clear_button);
		dueTimeClearButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The mirror of the duration clear: on CEO, removing the due time also removes the
				// duration.
				_task.setDueTime(null);
				GC.getDBHelper().saveTaskDueTime(_task);
				dueTimeText.setText("<None>");

				if(GC.IsBackendServiceCEO()){
					_task.setDuration(null);
					GC.getDBHelper().saveTaskDuration(_task);
					durationText.setText("<None>");
				}
			}
		});
		
		
		
		dueDateText.setText(_task.getDueDate() != null ? _task.getDueDate().toString(DateTimeFormat.fullDate()) : "<None>");
		
		String dueTime = "<None>";
		
		if (_task.getDueTime() != null)
		{
			DateTimeFormatter formatter = DateTimeFormat.forPattern("h:mm a");
			dueTime = _task.getDueTime().toString(formatter);
		}
		
		dueTimeText.setText(dueTime);
		
		//end Due Time/Date
		
		
		final TextView summaryText = (TextView)rootView.findViewById(R.id.task_fragment_summary_text);
		summaryText.setText(_task.getSummary());
		
		View summaryLayout = rootView.findViewById(R.id.task_fragment_summary_layout);
		summaryLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				EditTextDialog.Builder builder = new EditTextDialog.Builder(getActivity());
				builder.setTitle("Summary");
				
				// A summary equal to "New Task" is not offered for editing, so the dialog opens
				// empty.
				if (!_task.getSummary().equals("New Task"))
					builder.setInitialText(_task.getSummary());
				
				builder.setTextValidator(new TextValidator()
				{
					
					@Override
					public boolean isValid(String text)
					{
						
						// The summary length limit is 300 characters on SB360 and 100 on any other
						// backend. Longer text fails validation and shows the character-limit
						// message.
						if(GC.IsBackendSB360())
							return text.length() <= 300;
						
						return text.length() <= 100;
					}
				}, R.string.custom_fields_fragment_value_edit_dialog_character_limit_validation_label);
				
				builder.setPositiveButton(R.string.str_save, new OnPositiveButtonClickListener()
				{
					@Override
					public void onClicked(String text)
					{
						// Marks the summary as edited by the user before saving it, then refreshes
						// the text from _task.
						_task.setSummary(text);
						_task.setSummaryEditedByUser(true);
						GC.getDBHelper().saveTaskSummary(_task);
						summaryText.setText(_task.getSummary());
						
						if(GC.TM()){
							GC.getAppController().postMainRunnable(new Runnable()
							{
								@Override
								public void run()
								{
									TaskListFragment.reloadData();
								}
							});
						}
					}
				});
				
				builder.setNegativeButton(R.string.dlg_cancel, null);
				
				builder.build().show();
			}
		});
		
		TextView originatorText = (TextView)rootView.findViewById(R.id.task_fragment_originator_text);
		originatorText.setText(_task.getOriginator());
		
		View durationLayout = rootView.findViewById(R.id.task_fragment_duration_layout);
		// The duration is edited as a 24-hour clock time whose hour and minute are the duration's
		// hours and minutes. The picker starts at midnight today plus the current duration, or at
		// 00:00 when there is none.
		durationLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DateTimePickerDialogFragment dialog = new DateTimePickerDialogFragment();
				dialog.setMode(Mode.Time);
				dialog.set24hTimeFormat(true);
				dialog.setShowDateTimeLabel(false);
				dialog.setTimeTabText("Set Duration");
				
				Calendar cal = Calendar.getInstance();
				
				if (_task.getDuration() == null)
				{
					// Hour and minute are set to zero, so the picker starts at 00:00. Seconds are
					// ignored because only hour and minute are read back.
					LocalTime currentTime = new LocalTime()
						.withHourOfDay(0)
						.withMinuteOfHour(0);
					cal.setTimeInMillis(currentTime.toDateTimeToday().getMillis());
				}
				else
				{
					cal.setTimeInMillis(LocalTime.MIDNIGHT.toDateTimeToday().getMillis() + _task.getDuration().getMillis());
				}
				
				dialog.setDateTime(cal);
				
				dialog.setOnButtonClickedListener(new OnButtonClickedListener()
				{
					@Override
					public void onClicked(DateTimePickerDialogFragment sender, ButtonActionType buttonType)
					{
						if (buttonType == ButtonActionType.Positive)
						{
							Calendar dateTime = sender.getDateTime();
							
							// Converts the picked hour and minute to millis. Example: 01:30 gives
							// 3,600,000 + 1,800,000 = 5,400,000 ms, which shows as "1.50 h".
							// Results range from 0 up to 23 h 59 min, which fits in int
							// arithmetic.
							long durationMillis = dateTime.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 +
								dateTime.get(Calendar.MINUTE) * 60 * 1000;
							
							_task.setDuration(Duration.ZERO.plus(durationMillis));
							
							String duration = BigDecimal.valueOf(_task.getDuration().getMillis() / (double)(60 * 60 * 1000)).setScale(2, RoundingMode.HALF_DOWN).toString() + " h";
							
							durationText.setText(duration);
							
							GC.getDBHelper().saveTaskDuration(_task);
							
							// On CEO, a duration without a due time fills in the current time,
							// with seconds and millis zeroed.
							if(GC.IsBackendServiceCEO()){
								if(_task.getDueTime() == null){
									_task.setDueTime(LocalTime.now().withSecondOfMinute(0).withMillisOfSecond(0));
									GC.getDBHelper().saveTaskDueTime(_task);
									
									String dueTime = "<None>";
									DateTimeFormatter formatter = DateTimeFormat.forPattern("h:mm a");
									dueTime = _task.getDueTime().toString(formatter);
									dueTimeText.setText(dueTime);
								}
							}
						}
						// Both buttons close the dialog; only Positive changes the task.
						sender.dismiss();
					}
				});
				
				dialog.show(getChildFragmentManager(), null);
			}
		});
		
		// The priority adapter gets the CEO variant when that backend is active, and the SB360
		// variant otherwise.
		TaskPriorityAdapter priorityAdapter = new TaskPriorityAdapter(getActivity().getLayoutInflater(), (GC.IsBackendServiceCEO() ? StateFragment.Backend.CEO : StateFragment.Backend.SB360));
		
		Spinner prioritySpinner = (Spinner)rootView.findViewById(R.id.task_fragment_prioroty_spinner);
		prioritySpinner.setAdapter(priorityAdapter);
		WidgetHelper.selectSpinnerItemById(prioritySpinner, _task.getPriorityId());
		prioritySpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long id) 
			{
				// An unchanged priority is not saved again.
				if (id == _task.getPriorityId())
					return;
				
				_task.setPriorityId(id);
				GC.getDBHelper().saveTaskPriority(_task);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) 
			{
			}
		});
		
		// Each of the four assignee sections works the same way. Current assignees of that type
		// are listed as rows. The add button opens a pick list of candidates not yet assigned, and
		// removing a row shows the add button again.
		final View addEmployeeButton = rootView.findViewById(R.id.task_fragment_add_employee_button);
		final LinearLayout employeesLayout = (LinearLayout)rootView.findViewById(R.id.task_fragment_assigned_employees_layout);
		
		for (TaskAssignee assignee : _task.getAssignees(TaskAssigneeType.Employee))
			addAssigneeToLayout(employeesLayout, assignee, addEmployeeButton);
		
		addEmployeeButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				showAddAssigneeDialog("Assign Employee", _task.getAssignees(TaskAssigneeType.Employee), _employees, employeesLayout, addEmployeeButton);
			}
		});
		
		final LinearLayout loginsLayout = (LinearLayout)rootView.findViewById(R.id.task_fragment_assigned_logins_layout);
		final View addLoginButton = rootView.findViewById(R.id.task_fragment_add_login_button);
		
		for (TaskAssignee assignee : _task.getAssignees(TaskAssigneeType.Login))
			addAssigneeToLayout(loginsLayout, assignee, addLoginButton);
		
		addLoginButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				showAddAssigneeDialog("Assign Login", _task.getAssignees(TaskAssigneeType.Login), _logins, loginsLayout, addLoginButton);
			}
		});
		
		final LinearLayout teamsLayout = (LinearLayout)rootView.findViewById(R.id.task_fragment_assigned_teams_layout);
		final View addTeamButton = rootView.findViewById(R.id.task_fragment_add_team_button);
		
		for (TaskAssignee assignee : _task.getAssignees(TaskAssigneeType.Team))
			addAssigneeToLayout(teamsLayout, assignee, addTeamButton);
		
		addTeamButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				showAddAssigneeDialog("Assign Team", _task.getAssignees(TaskAssigneeType.Team), _teams, teamsLayout, addTeamButton);
			}
		});
		
		final LinearLayout userGroupsLayout = (LinearLayout)rootView.findViewById(R.id.task_fragment_assigned_user_groups_layout);
		final View addGroupButton = rootView.findViewById(R.id.task_fragment_add_group_button);
		
		for (TaskAssignee assignee : _task.getAssignees(TaskAssigneeType.UserGroup))
			addAssigneeToLayout(userGroupsLayout, assignee, addGroupButton);
		
		addGroupButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				showAddAssigneeDialog("Assign Group", _task.getAssignees(TaskAssigneeType.UserGroup), _userGroups, userGroupsLayout, addGroupButton);
			}
		});
		
		//job links
		
		final View linkJobButton = rootView.findViewById(R.id.task_fragment_link_job_button);
		final LinearLayout linkedJobsLayout = (LinearLayout)rootView.findViewById(R.id.task_fragment_linked_jobs_layout);
		
		// With no insert position each job row is appended. Jobs not yet in _jobIdToJobMap first
		// appear as a loading row.
		for (TaskToJobLink link : _task.getJobLinks())
			addJobLinkView(linkedJobsLayout, link, linkJobButton, null);
		
		// Both groups are captured so that customer rows can hide them when their customer is
		// removed.
		View linkedLocationsGroup = rootView.findViewById(R.id.task_fragment_linked_location_group);
		View linkedContactsGroup = rootView.findViewById(R.id.task_fragment_linked_contact_group);
		//link customer
		final View linkCustomerButton = rootView.findViewById(R.id.task_fragment_link_customer_button);
		final LinearLayout linkedCustomersLayout = (LinearLayout)rootView.findViewById(R.id.task_fragment_linked_customers_layout);
		
		for (TaskToCustomerLink link : _task.getCustomerLinks())
			addCustomerLinkView(linkedCustomersLayout, link, linkCustomerButton, linkedLocationsGroup, linkedContactsGroup);
		
		View linkLocationButton = rootView.findViewById(R.id.task_fragment_link_location_button);
		final LinearLayout linkedLocationsLayout = (LinearLayout)rootView.findViewById(R.id.task_fragment_linked_location_layout);
		
		View linkContactButton = rootView.findViewById(R.id.task_fragment_link_contact_button);
		final LinearLayout linkedContactsLayout = (LinearLayout)rootView.findViewById(R.id.task_fragment_linked_contact_layout);
		
		// A new link is built before the duplicate check. A customer already linked is not added
		// again, but the SB360 block below still runs.
		OnClickListener customerClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CustomerSearchDialog dialog = new CustomerSearchDialog();
				dialog.setListener(new CustomerSearchFragmentListener()
				{
					@Override
					public void onCustomerEdit(long arg0)
					{
					}
					
					@Override
					public void onCustomerSelected(CeoCustomer customer)
					{
						final TaskToCustomerLink link = new TaskToCustomerLink(true);
						link.setTaskId(_task.getId());
						link.setCustomerId(customer.getCustomerID());
						link.setCustomerDescription(customer.getCustomerFullName());
						
						boolean found = false;
						
						for (TaskToCustomerLink _link : _task.getCustomerLinks())
						{
							if (customer.getCustomerID() == _link.getCustomerId())
							{
								found = true;
								break;
							}
						}
						
						if (!found)
						{
							_task.addCustomerLink(link);
							GC.getDBHelper().dbService().linkCustomerToTask(link);
							
							// Uses the same policy rule as the runnable, so a customer linked now
							// is tagged like one loaded with the task. It must be added before
							// addCustomerLinkView, which reads the set.
							if (GC.getPastDuePolicy() != 2 && customer.isPastDue())
								_pastDueCustomerIdSet.add(customer.getCustomerID());
							
							
							addCustomerLinkView(linkedCustomersLayout, link, linkCustomerButton, linkedLocationsGroup, linkedContactsGroup);
						}
						
						// On SB360 a task holds one customer. The link button is hidden, and the
						// location and contact lists are rebuilt from that customer's first
						// location and that location's first contact.
						if(GC.IsBackendSB360()){
							linkCustomerButton.setVisibility(View.GONE);
							linkedLocationsGroup.setVisibility(View.VISIBLE);
							linkedContactsGroup.setVisibility(View.VISIBLE);
							linkedLocationsLayout.removeAllViews();
							linkedContactsLayout.removeAllViews();	
							
							if(customer.Locations.size() > 0){
								CeoLocation location = (CeoLocation) customer.Locations.get(0);
								addLocationView(linkedLocationsLayout, location.getLocationID(), location.getLocationName(), linkLocationButton);
								_task.setLocationId(location.getLocationID());
								
								// This save may change the summary, so the summary text is read
								// back from _task afterwards.
								GC.getDBHelper().saveTaskLocationAndSummary(_task);
								
								summaryText.setText(_task.getSummary());
								
								if(location.Contacts.size() > 0){
									CeoContact contact = location.Contacts.get(0);
									addContactView(linkedContactsLayout, contact.getContactID(),contact.getContactName(), linkContactButton);
									_task.setContactId(contact.getContactID());
									
									GC.getDBHelper().saveTaskContact(_task);
								}
							}
						}
					}
				});
				dialog.show(getChildFragmentManager(), "dialog");
			}
		};
		
		linkCustomerButton.setOnClickListener(customerClickListener);
		
		//link Job
		
		linkJobButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// On SB360 with a customer already linked, the job list is filtered to that first
				// customer. Otherwise the filter value is 0.
				long customerId = 0;
				if(GC.IsBackendSB360() && _task.getCustomerLinks().size() > 0){
					customerId = _task.getCustomerLinks().get(0).getCustomerId();
				}
				
				Bundle args = new Bundle();
				args.putLong("com.bradetia.sb.ui.fragment.job.JobListDialog.ARG_KEY_FILTER_CUSTOMER_ID", customerId);
				
				JobListDialog dialog = new JobListDialog();
				dialog.setArguments(args);
				dialog.setListener(new JobListFragmentListener()
				{
					@Override
					public void onJobClick(Job job)
					{
						TaskToJobLink link = new TaskToJobLink(true);
						link.setTaskId(_task.getId());
						link.setJobId(job.getJobID());
						link.setJobDescription(job.getSummary());
						
						// Duplicates are detected by job id. A job that is already linked adds
						// nothing.
						boolean found = false;
						
						for (TaskToJobLink _link : _task.getJobLinks())
						{
							if (job.getJobID() == _link.getJobId())
							{
								found = true;
								break;
							}
						}
						
						if (!found)
						{
							_task.addJobLink(link);
							GC.getDBHelper().dbService().linkJobToTask(link);
							
							// The job is stored in the map before addJobLinkView runs, so that
							// call builds the full row at once instead of fetching.
							_jobIdToJobMap.put(job.getJobID(), job);
							
							addJobLinkView(linkedJobsLayout, link, linkJobButton, null);
							
							// On SB360 a task holds one job. Linking a job to a task with no
							// customer also links the job's customer. Its description is the
							// company name, a space, and the customer name.
							if(GC.IsBackendSB360()){
								linkJobButton.setVisibility(View.GONE);
								
								if(_task.getCustomerLinks().size() == 0){
									TaskToCustomerLink customerLink = new TaskToCustomerLink(true);
									customerLink.setTaskId(_task.getId());
									customerLink.setCustomerId(job.getCustomerID());
									customerLink.setCustomerDescription(job.getCompanyName() + " " + job.getCustomerName());
									
									_task.addCustomerLink(customerLink);
									GC.getDBHelper().dbService().linkCustomerToTask(customerLink);
									addCustomerLinkView(linkedCustomersLayout, customerLink, linkCustomerButton, linkedLocationsGroup, linkedContactsGroup);
									linkCustomerButton.setVisibility(View.GONE);
								}
							}
						}	
					}
				});
				dialog.show(getChildFragmentManager(), "dialog");
			}
		});
		
		linkLocationButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Lists locations of the first linked customer. The group holding this button is
				// hidden whenever no customer is linked through this screen.
				LocationListDialog.create(getActivity(), _task.getCustomerLinks().get(0).getCustomerId(), new LocationListDialogListener()
				{
					@Override
					public void onLocationSelected(long locationId, String locationName)
					{
						_task.setLocationId(locationId);
						GC.getDBHelper().saveTaskLocationAndSummary(_task);
						
						summaryText.setText(_task.getSummary());
						
						addLocationView(linkedLocationsLayout, locationId, locationName, linkLocationButton);
					}
				}).show();
			}
		});
		
		// The saved location id is resolved from the database. A row appears only when the
		// location is found.
		if(_task.getLocationId() != null){
			CeoLocation location = GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectById(_task.getLocationId()), CeoLocation.class);
			
			if(location != null)
				addLocationView(linkedLocationsLayout, _task.getLocationId(), location.getLocationName(), linkLocationButton);
		}
		
		linkContactButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Lists contacts of the first linked customer, the same way the location button
				// does.
				ContactListDialog.create(getActivity(), _task.getCustomerLinks().get(0).getCustomerId(), new ContactListDialogListener()
				{
					@Override
					public void onContactSelected(long contactId, String contactName)
					{
						_task.setContactId(contactId);
						GC.getDBHelper().saveTaskContact(_task);
						addContactView(linkedContactsLayout, contactId,contactName, linkContactButton);
					}
				}).show();
			}
		});
		
		// The saved contact id is resolved the same way; a contact that is not found shows no row.
		if(_task.getContactId() != null){
			CeoContact contact = GC.getDBHelper().dbService().getEntityDB(CeoContact.getSelectSQLById(_task.getContactId()), CeoContact.class);
			
			if(contact != null)
				addContactView(linkedContactsLayout, _task.getContactId(), contact.getContactName(), linkContactButton);
		}
		
		final View submitButton = rootView.findViewById(R.id.task_fragment_submit_button);
		submitButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				
				// A blank summary blocks submission with a message.
				if(StringHelper.isEmptyOrWhiteSpace(_task.getSummary())){
					new AlertDialog.Builder(getActivity())
					.setMessage("Task summary is required")
					.setPositiveButton("Ok", null)
					.show();
					return;
				}
				
				// Only the first linked customer is checked. With policy 1 the refusal message
				// offers only Cancel. Any other policy except 2 shows a warning whose Ok still
				// submits. Policy 2 never checks and submits at once.
				if (GC.getPastDuePolicy() != 2 && _task.getCustomerLinks().size() > 0 && _pastDueCustomerIdSet.contains(_task.getCustomerLinks().get(0).getCustomerId()))
				{
					boolean positiveButton = true;
					int messageId = R.string.customer_past_due_warning;
					
					if (GC.getPastDuePolicy() == 1)
					{
						messageId = R.string.customer_past_due_refuse;
						positiveButton = false;
					}
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
						.setMessage(messageId)
						.setNegativeButton("Cancel", null);
					
					if (positiveButton)
					{
						builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								submitTask();
							}
						});
					}
					
					builder.show();
				}
				else
				{
					submitTask();
				}
			}
		});
		
		// Any status other than Created makes the view read-only. Editors are disabled, add
		// buttons, arrows and clear buttons are hidden, and groups with nothing linked or assigned
		// disappear.
		if (_task.getSyncStatus() != SyncStatus.Created)
		{
			statusSpinner.setEnabled(false);
			substatusSpinner.setEnabled(false);
			
			submitButton.setVisibility(View.GONE);
			
			dueDateLayout.setEnabled(false);
			dueTimeLayout.setEnabled(false);
			summaryLayout.setEnabled(false);
			durationLayout.setEnabled(false);
			
			prioritySpinner.setEnabled(false);
			addEmployeeButton.setVisibility(View.GONE);
			addLoginButton.setVisibility(View.GONE);
			addTeamButton.setVisibility(View.GONE);
			addGroupButton.setVisibility(View.GONE);
			linkJobButton.setVisibility(View.GONE);
			linkCustomerButton.setVisibility(View.GONE);
			
			rootView.findViewById(R.id.task_fragment_due_date_arrow).setVisibility(View.GONE);
			rootView.findViewById(R.id.task_fragment_due_time_arrow).setVisibility(View.GONE);
			rootView.findViewById(R.id.task_fragment_summary_arrow).setVisibility(View.GONE);
			rootView.findViewById(R.id.task_fragment_duration_arrow).setVisibility(View.GONE);
			
			if (_task.getAssignees(TaskAssigneeType.Employee).size() == 0)
				rootView.findViewById(R.id.task_fragment_assigned_employee_group).setVisibility(View.GONE);
			
			if (_task.getAssignees(TaskAssigneeType.Login).size() == 0)
				rootView.findViewById(R.id.task_fragment_assigned_login_group).setVisibility(View.GONE);
			
			if (_task.getAssignees(TaskAssigneeType.Team).size() == 0)
				rootView.findViewById(R.id.task_fragment_assigned_team_group).setVisibility(View.GONE);
			
			if (_task.getAssignees(TaskAssigneeType.UserGroup).size() == 0)
				rootView.findViewById(R.id.task_fragment_assigned_group_group).setVisibility(View.GONE);
			
			if (_task.getCustomerLinks().size() == 0)
				rootView.findViewById(R.id.task_fragment_linked_customer_group).setVisibility(View.GONE);
			
			if (_task.getJobLinks().size() == 0)
				rootView.findViewById(R.id.task_fragment_linked_jobs_group).setVisibility(View.GONE);
			
			if(_task.getLocationId() == null)
				linkedLocationsGroup.setVisibility(View.GONE);
			
			if(_task.getContactId() == null)
				linkedContactsGroup.setVisibility(View.GONE);
			
			dueTimeClearButton.setVisibility(View.GONE);
			durtaionClearButton.setVisibility(View.GONE);
			linkLocationButton.setVisibility(View.GONE);
			linkContactButton.setVisibility(View.GONE);
		}else{
			// A Created task with no linked customer has nothing to pick locations or contacts
			// from, so both groups start hidden.
			if(_task.getCustomerLinks().isEmpty()){
				linkedLocationsGroup.setVisibility(View.GONE);
				linkedContactsGroup.setVisibility(View.GONE);
			}
		}
	
		// Combined with the next block, the due date clear button stays visible only for a Created
		// task on a backend that is neither CEO nor SB360. The due time and duration clear buttons
		// stay visible only for Created tasks not on SB360.
		if(_task.getSyncStatus() != SyncStatus.Created || GC.IsBackendServiceCEO())
			dueDateClearButton.setVisibility(View.GONE);
		
		if(_task.getSyncStatus() != SyncStatus.Created || GC.IsBackendSB360()){
			dueDateClearButton.setVisibility(View.GONE);
			dueTimeClearButton.setVisibility(View.GONE);
			durtaionClearButton.setVisibility(View.GONE);
		}
		
		if(_task.getSyncStatus() != SyncStatus.Synced)
			rootView.findViewById(R.id.task_fragment_originator_layout).setVisibility(View.GONE);
		
		// Re-enables the status spinners that the read-only block disabled, so a Synced task's
		// status and substatus can still be changed.
		if(_task.getSyncStatus() == SyncStatus.Synced){
			statusSpinner.setEnabled(true);
			substatusSpinner.setEnabled(true);
		}


		// For Created tasks, a whole assignee group is hidden when its candidate list is empty,
		// since nothing could be assigned.
		if(_task.getSyncStatus() == SyncStatus.Created){
			if (_employees.size() == 0)
				rootView.findViewById(R.id.task_fragment_assigned_employee_group).setVisibility(View.GONE);
			
			if (_logins.size() == 0)
				rootView.findViewById(R.id.task_fragment_assigned_login_group).setVisibility(View.GONE);
			
			if (_teams.size() == 0)
				rootView.findViewById(R.id.task_fragment_assigned_team_group).setVisibility(View.GONE);
			
			if (_userGroups.size() == 0)
				rootView.findViewById(R.id.task_fragment_assigned_group_group).setVisibility(View.GONE);
		}
		
		// SB360 allows one job and one customer, so each link button hides once its link exists.
		// Other backends always hide the location and contact groups.
		if(GC.IsBackendSB360()){
			if(_task.getJobLinks().size() > 0)
				linkJobButton.setVisibility(View.GONE);
			
			if(_task.getCustomerLinks().size() > 0)
				linkCustomerButton.setVisibility(View.GONE);
		}else{
			linkedLocationsGroup.setVisibility(View.GONE);
			linkedContactsGroup.setVisibility(View.GONE);
		}
		
		return rootView;
	}
	
	@Override
	public void onPause()
	{
		// Set first, so that a job fetch still in flight skips its work and view updates from this
		// point on.
		_isDestroyed = true;
		
		// The customer and job dialogs are shown under the "dialog" tag.
		// executePendingTransactions makes the removal take effect now rather than later.
		Fragment oldDialog = getChildFragmentManager().findFragmentByTag("dialog");
			
		if (oldDialog != null)
		{
			getChildFragmentManager().beginTransaction().remove(oldDialog).commit();
			getChildFragmentManager().executePendingTransactions();
		}
		
		super.onPause();
		
		TaskFragment.Instance = null;
					
		// Only the due date picker is dismissed here.
		if (_dueDatePickerDialog != null)
		{
			_dueDatePickerDialog.dismiss();
			_dueDatePickerDialog = null;
		}
	}
	
	/**
	 * Clears the flag and restores Instance, so updateId can reach this fragment again.
	 */
	@Override
	synchronized
	public void onResume()
	{
		_isDestroyed = false;
		
		super.onResume();
		
		TaskFragment.Instance = this;
	}
	
	/**
	 * Inflates one assignee row. A click shows employee details only for Employee rows, when
	 * coworker viewing is allowed and the employee is in the cache. The remove button shows only
	 * for Created tasks.
	 */
	private void addAssigneeToLayout(final ViewGroup parent, final TaskAssignee assignee, final View hideView)
	{
		final View view = getActivity().getLayoutInflater().inflate(R.layout.list_item_task_assignee, parent, false);
		
		if(assignee.getType() == TaskAssigneeType.Employee && GC.AllowViewCoworkers()){
			final Employee employee = GC.getEmployeeCash(assignee.getId());
			
			if(employee != null){
				view.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						List<Employee> employees = new ArrayList<Employee>();
						employees.add(employee);
						EmployeeInfoListDialog.create(getActivity(), employees, "Employee info").show();
					}
				});
			}
		}
		
		((TextView)view.findViewById(R.id.task_assignee_list_item_title_text)).setText(assignee.getName());
		
		View removeButton = view.findViewById(R.id.task_assignee_list_item_remove_button);
		removeButton.setVisibility(_task.getSyncStatus() == SyncStatus.Created ? View.VISIBLE : View.GONE);
		removeButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Removing an assignee updates the view, the task and the database. The add button
				// is then shown again because at least one candidate is free.
				parent.removeView(view);
				
				_task.removeAssignee(assignee);
				GC.getDBHelper().removeTaskAssignee(_task, assignee);
				hideView.setVisibility(View.VISIBLE);
			}
		});
		
		parent.addView(view);
	}
	
	/**
	 * Inflates one customer row. A click opens the customers screen at the customer's first
	 * location, but only when customer viewing is allowed and that customer has at least one
	 * location.
	 */
	private void addCustomerLinkView(final ViewGroup parent, final TaskToCustomerLink link, final View linkCustomerButton,
									 final View linkedLocationsGroup, final View linkedContactsGroup)
	{	
		final View view = getActivity().getLayoutInflater().inflate(R.layout.list_item_task_assignee, parent, false);
		
		if(GC.allowCustomersGroup()){
			view.setOnClickListener(new OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					CeoCustomer customer = GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSql(link.getCustomerId()), CeoCustomer.class);
					
					if(customer != null){
						
						List<CeoLocation> customerLocations = new ArrayList<CeoLocation>();
						
						try {
							// If this query throws, the list stays empty and no screen is opened.
							customerLocations = GC.getDBHelper().dbService().getEnityList(CeoLocation.class, CeoLocation.getSelectByCustomerEntityId(customer.getDBEntityId()));
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						if(customerLocations.size() > 0)
						{
							Intent intent = new Intent(getActivity(), CustomersActivity.class);
							intent.putExtra("com.bradetia.sb.ui.activity.CustomersActivity.EXTRA_CUSTOMER_ENTITY_ID",  customer.getDBEntityId());
							intent.putExtra("com.bradetia.sb.ui.activity.CustomersActivity.EXTRA_CUSTOMER_LOCATION_ENTITY_ID",  customerLocations.get(0).getDBEntityId());
							startActivity(intent);
						}
					}
				}
			});
		}
		
		((TextView)view.findViewById(R.id.task_assignee_list_item_title_text)).setText(link.getCustomerDescription());
		
		View removeButton = view.findViewById(R.id.task_assignee_list_item_remove_button);
		removeButton.setVisibility(_task.getSyncStatus() == SyncStatus.Created ? View.VISIBLE : View.GONE);
		removeButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Removing the customer also resets the dependent UI. The location and contact
				// groups hide, and their add buttons are made visible for the next time the groups
				// appear.
				parent.removeView(view);
				
				_task.removeCustomerLink(link);
				GC.getDBHelper().removeTaskLinkedCustomer(_task, link);
				
				linkCustomerButton.setVisibility(View.VISIBLE);
				linkedLocationsGroup.setVisibility(View.GONE);
				linkedLocationsGroup.findViewById(R.id.task_fragment_link_location_button).setVisibility(View.VISIBLE);
				linkedContactsGroup.setVisibility(View.GONE);
				linkedContactsGroup.findViewById(R.id.task_fragment_link_contact_button).setVisibility(View.VISIBLE);
				
				// On SB360 the location and contact belong to the removed customer, so both ids
				// are cleared and saved.
				if(GC.IsBackendSB360()){
					_task.setLocationId(null);
					_task.setContactId(null);
					
					GC.getDBHelper().saveTaskLocation(_task);
					GC.getDBHelper().saveTaskContact(_task);
				}
			}
		});
		
		// Past-due customers get the tag on their row.
		if (_pastDueCustomerIdSet.contains(link.getCustomerId()))
			view.findViewById(R.id.task_assignee_list_item_tag).setVisibility(View.VISIBLE);
		
		parent.addView(view);
	}
	/**
	 * Builds a full job row when the job is in _jobIdToJobMap. Otherwise it starts a fetch, and on
	 * success calls itself again, now finding the job in the map.
	 */
	@SuppressLint("NewApi")
	private void addJobLinkView(final ViewGroup parent, final TaskToJobLink link, final View linkJobButton, final Integer insertPosition)
	{
		Job job = _jobIdToJobMap.get(link.getJobId());
		
		if (job == null)
		{
			// show a loading row while the job is fetched, then replace it at the same position
			final View spinner = getActivity().getLayoutInflater().inflate(R.layout.list_item_spinner, parent, false);
			parent.addView(spinner);
			// When the fetch finishes, the loading row's current position is looked up again and
			// the row is replaced there with the real job row.
			
			AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
			{
				@Override
				protected Boolean doInBackground(Void... args)
				{
					if (_isDestroyed)
						return false;
					
					// Requests the job by id, parses the result data into a Job marked IsHistory,
					// and stores it in both maps. The global map lets a later load find it without
					// fetching again.
					JobsWSParam params = new JobsWSParam(GC.getSBAPIURL());
					String retrieveJobJson = params.postGetJob(link.getJobId());
					
					try
					{
						WSResult result = GC.getWSP().sendAPIRequest(retrieveJobJson, null);
						
						if (_isDestroyed)
							return false;
						
						Job job = new Job(true);
						job.inflateJSON((JSONObject)result.getData());
						job.IsHistory = true;
						GlobalController.JobIdToTaskJobMap.put(job.getJobID(),job);
						_jobIdToJobMap.put(job.getJobID(), job);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						return false;
					}
					
					return true;
				}
				@Override
				protected void onPostExecute(Boolean success)
				{
					// On failure the loading row stays in place.
					if (success)
					{
						if (_isDestroyed)
							return;
						
						final int currentIndex = parent.indexOfChild(spinner);
						parent.removeViewAt(currentIndex);
						addJobLinkView(parent, link, linkJobButton, currentIndex);
					}
				}
			};
			task.execute();
			
			
			return;
		}
		
		final View view = getActivity().getLayoutInflater().inflate(R.layout.list_item_job, parent, false);
		
		view.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Records the selected job and resets the job-view preference flags before
				// switching screens.
				GC.putSelectedJobId(link.getJobId());
				GC.setSelectedJobIdFirstFormToday(false);
				
				GC.putPrfBoolean("VS_JOB_SHOW_NEW", false);
				GC.putPrfBoolean("VS_JOB_SHOW_NEW_ESTIMATE", false);
				GC.putPrfBoolean("VS_JOB_SHOW_SUPERVISOR", false);
				GC.putPrfBoolean("VS_JOB_SHOW_REPRESENTED", false);
				GC.setCurrentJobHistory(false);
				
				// When GC.TM() is false, dontUpdateHistory is raised only around the job-view
				// switch and lowered right after. Otherwise the job id is handed over through
				// jobIdToOpen and the activity is closed.
				if(!GC.TM()){
					GlobalController.dontUpdateHistory = true;
					AppGlobal.getInstance().controlJobViews();
					GC.tempCreatedJob = null;
					GlobalController.GCPublic().showState(GlobalController.STATE_JOB_J);
					GlobalController.dontUpdateHistory = false;
				}else{
					GlobalController.jobIdToOpen = link.getJobId();
					getActivity().finish();
				}
			}
		});
		
		// Regular jobs are prefixed "V: " when their batch job id is above 0 and "WO: " otherwise.
		// Estimates get "EST: ", which overrides the other prefixes. Jobs that are neither get no
		// prefix.
		String statusPrefix = "";
		
		if(job.isRegular()){
			if(job.getBatchJobID()>0)
				statusPrefix = "V: ";
			else
				statusPrefix = "WO: ";
		}
		
		if(job.isEstimate())
			statusPrefix = "EST: ";
		
		((TextView)view.findViewById(R.id.job_list_item_summary_text)).setText(statusPrefix + job.getSummary());
		
		// Joins the trimmed company and customer names with ", " and skips blank parts. Example:
		// "Alpha Ltd " and " Beta" give "Alpha Ltd, Beta".
		String customerText = "";
		
		if (!StringUtilis.strIsEmptyOrWhiteSpace(job.getCompanyName()))
			customerText += (StringUtilis.strIsEmptyOrWhiteSpace(customerText) ? "" : ", ") + job.getCompanyName().trim();
		
		if (!StringUtilis.strIsEmptyOrWhiteSpace(job.getCustomerName()))
			customerText += (StringUtilis.strIsEmptyOrWhiteSpace(customerText) ? "" : ", ") + job.getCustomerName().trim();
		((TextView)view.findViewById(R.id.job_list_item_customer_text)).setText(customerText);
		((TextView)view.findViewById(R.id.job_list_item_substatus_text)).setText(job.getSubStatusName());
		((TextView)view.findViewById(R.id.job_list_item_number_text)).setText("#" + (job.isEstimate() ? job.getEstimateNr() : job.getJobNumText()));
		
		// Hides the time, duration and divider parts of the shared job row layout.
		view.findViewById(R.id.job_list_item_duration_total_layout).setVisibility(View.GONE);
		view.findViewById(R.id.job_list_item_time_layout).setVisibility(View.GONE);
		view.findViewById(R.id.job_list_item_time_layout_divider).setVisibility(View.GONE);
		view.findViewById(R.id.job_list_item_divider_top).setVisibility(View.GONE);
		view.findViewById(R.id.job_list_item_divider_bottom).setVisibility(View.GONE);
		View removeButton = view.findViewById(R.id.job_list_item_remove_button);
		removeButton.setVisibility(_task.getSyncStatus() == SyncStatus.Created ? View.VISIBLE : View.GONE);
		removeButton.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				parent.removeView(view);
				
				_task.removeJobLink(link);
				GC.getDBHelper().removeTaskLinkedJob(_task, link);
				linkJobButton.setVisibility(View.VISIBLE);
			}
		});
		
		if (insertPosition == null)
			parent.addView(view);
		else
			parent.addView(view, insertPosition);
	}
	
	/**
	 * Candidates are fullAssignees minus those whose ids are already assigned. With no candidates
	 * left, the call returns without showing anything.
	 */
	private void showAddAssigneeDialog(String dialogTitle, List<TaskAssignee> currentAssignees, List<TaskAssignee> fullAssignees, 
				final ViewGroup parent, final View hideView)
	{
		List<Long> ids = new ArrayList<Long>();
		
		for (TaskAssignee assignee : currentAssignees)
		{
			ids.add(assignee.getId());
		}
		
		final List<TaskAssignee> assignees = new ArrayList<TaskAssignee>();
		
		for (TaskAssignee assignee : fullAssignees)
		{
			if (!ids.contains(assignee.getId()))
				assignees.add(assignee);
		}
		
		if (assignees.size() == 0)
			return;
		
		String[] items = new String[assignees.size()];
		
		for (int i = 0; i < items.length; i++)
			items[i] = assignees.get(i).getName();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(dialogTitle);
		
		builder.setItems(items, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				TaskAssignee assignee = assignees.get(which);
				_task.addAssignee(assignee);
				GC.getDBHelper().addTaskAssignee(_task, assignee);
				addAssigneeToLayout(parent, assignee, hideView);
				
				// The candidate list is rebuilt on every open, so a size of 1 means the pick just
				// made used the last free candidate, and the add button is hidden.
				if (assignees.size() == 1) 
					hideView.setVisibility(View.GONE);
				
				dialog.dismiss();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Adds the single location row and hides its add button, so at most one location is shown.
	 * Removing it clears and saves the location id, then shows the add button again.
	 */
	private void addLocationView(final LinearLayout parent, final long locationId, final String locationName, final View addView)
	{
		final View view = getActivity().getLayoutInflater().inflate(R.layout.list_item_task_assignee, parent, false);
		((TextView)view.findViewById(R.id.task_assignee_list_item_title_text)).setText(locationName);
		
		View removeButton = view.findViewById(R.id.task_assignee_list_item_remove_button);
		removeButton.setVisibility(_task.getSyncStatus() == SyncStatus.Created ? View.VISIBLE : View.GONE);
		removeButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{	
				_task.setLocationId(null);
				GC.getDBHelper().saveTaskLocation(_task);
					
				parent.removeView(view);
				
				addView.setVisibility(View.VISIBLE);
			}
		});
		
		parent.addView(view);
		addView.setVisibility(View.GONE);
	}
	
	/**
	 * Same as the location row, but for the contact id.
	 */
	private void addContactView(final LinearLayout parent, final long contactId, final String contactName, final View addView)
	{
		final View view = getActivity().getLayoutInflater().inflate(R.layout.list_item_task_assignee, parent, false);
		((TextView)view.findViewById(R.id.task_assignee_list_item_title_text)).setText(contactName);
		
		View removeButton = view.findViewById(R.id.task_assignee_list_item_remove_button);
		removeButton.setVisibility(_task.getSyncStatus() == SyncStatus.Created ? View.VISIBLE : View.GONE);
		removeButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				_task.setContactId(null);
				GC.getDBHelper().saveTaskContact(_task);
					
				parent.removeView(view);
				
				addView.setVisibility(View.VISIBLE);
			}
		});
		
		parent.addView(view);
		addView.setVisibility(View.GONE);
	}
	
	public String getNumber()
	{
		// Returns null until the runnable has found the task.
		if (_task != null)
			return _task.getNumber();
		else
			return null;
	}
	
	private void submitTask()
	{
		// Marks the task submitted and saves it. reload() then rebuilds the fragment's state, and
		// the task list is refreshed directly.
		_task.setSyncStatus(SyncStatus.Submited);
		GC.getDBHelper().submitTask(_task);
		reload();
		
		TaskListFragment.reloadData();
	}
	
	private void changeId(final long newId, final long oldId)
	{
		// Only a fragment showing oldId switches to newId; any other id leaves it unchanged.
		if (_taskId == oldId)
		{
			_taskId = newId;
			
			// The reload is posted to the UI thread, so changeId can be called from a background
			// thread.
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					TaskFragment.this.reload();
				}
			});
			
		}
	}
	
	public static void updateId(long newId, long oldId)
	{
		// Does nothing while no TaskFragment is registered, for example after onPause.
		if (TaskFragment.Instance != null)
			TaskFragment.Instance.changeId(newId, oldId);
	}
	
	@Override
	public boolean isScrollable()
	{
		return false;
	}
}
