/*
 * Builds and drives a master/detail task screen, with a task list as master and a tabbed task view
 * as details. The constructor pushes the list state. It may first create and save a blank task,
 * then open it in details. The action methods offer an add button over the list, and undo/save
 * buttons while a notes tab holds an edited note. bindFragment wires list clicks, deletes, tab
 * switches and load results back into the state stacks. Whenever an edited note would be left
 * behind, a save-or-discard dialog comes first. Every stack change is wrapped in
 * beginTransaction/commitTransaction.
 */
package com.bradetia.sb.ui.state;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.Task;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.sb.ui.fragment.StateFragment;
import com.bradetia.sb.ui.fragment.TabFragment;
import com.bradetia.sb.ui.fragment.task.TaskListFragment;
import com.bradetia.sb.ui.fragment.task.TaskNotesFragment;
import com.bradetia.sb.ui.fragment.task.TaskTabFragment;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ParcelCreator")
public class TaskState extends State {
	/**
	 * Given to the list fragment as its query. It is also compared with
	 * Task.getSelectNotSyncedSQL() to decide whether a blank task is created on construction.
	 */
	private String _selectSQL = null;
	/**
	 * Used as the master title only while the task list is the top master state.
	 */
	private String _filterTitle = "";
	/**
	 * Set only by the five-argument constructor or readFromParcel, and read only when master
	 * actions are built.
	 */
	private boolean _addNewTaskEnabled = false;
	private boolean _isDeleteEnabled;
	/**
	 * Null means no preselected row, and then no selected-id argument is put in the list bundle.
	 */
	private Long _selectedTaskId = null;
	
	/**
	 * Leaves every field at its default and pushes no fragment state, unlike the other
	 * constructors.
	 */
	public TaskState() { 
		super();
	}
	
	public TaskState(String selectSQL, String filterTitle, boolean addNewTaskEnabled, Long selectedTaskId, boolean isDeleteEnabled) {
		// Runs the four-argument constructor first, so task creation and state pushes finish
		// before the add flag is set; the flag is only read later by getMasterFragmentActions.
		this(selectSQL, filterTitle, selectedTaskId, isDeleteEnabled);
		_addNewTaskEnabled = addNewTaskEnabled;
	}

    /**
     * Static and shared by all instances. If it is non-null when the four-argument constructor
     * runs, a details state for that id is pushed and the field is reset to null.
     */
    public static Long taskIdToOpen;
	
	public TaskState(String selectSQL, String filterTitle, Long selectedTaskId, boolean isDeleteEnabled) {
		super();
		_selectSQL = selectSQL;
		_filterTitle = filterTitle;
        _selectedTaskId = selectedTaskId;
        _isDeleteEnabled = isDeleteEnabled;

        GlobalController gc = AppGlobal.getInstance().GC;

        // Creates a task only when the query is exactly the not-synced one and the controller
        // holds zero new tasks. For example, opening that filter with no new tasks yields one
        // fresh task, selected in the list and opened in details.
        if (gc.getTasksNew().size() == 0 && Task.getSelectNotSyncedSQL().equals(_selectSQL)) {
            Task task = null;
            try {
                // The backend is SB360 when IsBackendSB360() is true, otherwise CEO.
                task = Task.create(gc.IsBackendSB360() ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO, gc);
                AppGlobal.getInstance().GC.getDBHelper().dbService().saveTask(task);
                AppGlobal.getInstance().GC.refreshTasks();

                _selectedTaskId = task.getId();
                // taskIdToOpen is set here and cleared below in the same constructor, so a task created
                // here is opened in details straight away.
                taskIdToOpen = task.getId();
            } catch (Exception e) {
                // The failure is only printed. If it happens before the assignments above, the
                // selected id keeps the constructor argument and no created task is opened.
                e.printStackTrace();
            }
        }

		/**
		 * init Master state
		 */
		Bundle taskListArgs = new Bundle();
		// The list fragment reads its query, delete flag and optional selected id from these keys.
		taskListArgs.putString("com.bradetia.sb.ui.fragment.task.TaskListFragment.ARG_KEY_SELECT_SQL", _selectSQL);
		taskListArgs.putBoolean("com.bradetia.sb.ui.fragment.task.TaskListFragment.ARG_KEY_ENABLE_DELETE", isDeleteEnabled);
		if (_selectedTaskId != null) {
			taskListArgs.putLong("com.bradetia.sb.ui.fragment.task.TaskListFragment.ARG_KEY_SELECTED_TASK_ID", _selectedTaskId);	
		}
		// Pushed before any details state, so the list sits at the bottom of the master history.
		FragmentState masterState = new FragmentState(TaskListFragment.class, null, taskListArgs);
		pushMasterState(masterState);

        if (taskIdToOpen != null) {
            /**
             * show the task to open
             */
            Bundle taskTabBundle = new Bundle();
            taskTabBundle.putLong("com.bradetia.sb.ui.fragment.task.TaskTabFragment.ARG_TASK_ID", taskIdToOpen);
            FragmentState detailsState = new FragmentState(TaskTabFragment.class, null, taskTabBundle);
            pushDetailsState(detailsState);

            taskIdToOpen = null;
        }
	}

    @Override
	public String getMasterFragmentTitle() {
		FragmentState fragmentState = getTopMasterState();
		// The filter title shows while the list is on top, and "Task" shows for any other master
		// fragment.
		if (fragmentState.getFragmentClass().equals(TaskListFragment.class)) {
			return _filterTitle;	
		}
		return "Task";
	}

	public String getMasterFragmentSubtitle() {
		return null;
	}
	
	@Override
	public String getDetailFragmentTitle() {
		
		// Returns null with no details state, and "" for a details fragment that is not exactly
		// TaskTabFragment. For a task tab it returns the non-empty task number, else "Task".
		FragmentState fragmentState = getTopDetailState();
		if (fragmentState != null) {
			if (fragmentState.getFragmentClass().equals(TaskTabFragment.class)) {
				String taskNumber = null;
				TaskTabFragment taskTabFragment = (TaskTabFragment)getFragmentForState(fragmentState);
				if (taskTabFragment != null) {
					taskNumber = taskTabFragment.getTaskNumber();
					if (taskNumber != null && taskNumber.length() > 0) return taskNumber;
				}
				return "Task";
			}
			return "";
		}
		return null;
	}

	@Override
	public String getDetailFragmentSubtitle() {
		return null;
	}
	
	@Override
	public List<FragmentBaseAction> getTopFragmentActions() {
		// Details actions take priority whenever any details state exists, even when that method
		// returns null.
		int detailHistorySize = getDetailHistorySize();
		if (detailHistorySize > 0) {
			return getDetailFragmentActions();
		}
		return getMasterFragmentActions();
	}
	
	@Override
	public List<FragmentBaseAction> getMasterFragmentActions() {
		
		int masterHistorySize = getMasterHistorySize();
		if (masterHistorySize > 0) {

			final FragmentState masterState = getTopMasterState();
			Class<? extends StateFragment> fragmentClass = masterState.getFragmentClass();
			
			// Any other case falls through to the null at the end, so no master actions are shown.
			if (_addNewTaskEnabled && fragmentClass.equals(TaskListFragment.class)) {
				List<FragmentBaseAction> actions = new ArrayList<FragmentBaseAction>();

				FragmentSimpleAction addNewAction = new FragmentSimpleAction();
				addNewAction.listener = new FragmentSimpleAction.OnFragmentSimpleActionClickedListener() {
					@Override
					public void onClicked() {
						GlobalController gc = AppGlobal.getInstance().GC;
                        // Task.create sits outside the try, so an exception there leaves the click
                        // handler. Save or refresh failures are printed and return before any
                        // navigation.
                        final Task task = Task.create(gc.IsBackendSB360() ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO, AppGlobal.getInstance().GC);
                        try {
                            AppGlobal.getInstance().GC.getDBHelper().dbService().saveTask(task);
                            AppGlobal.getInstance().GC.refreshTasks();

                            // The list selection and reload are posted to the main runnable only
                            // when gc.TM() is true. The details are opened either way.
                            if (gc.TM()) {
                                gc.getAppController().postMainRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        TaskListFragment taskListFragment = (TaskListFragment) getFragmentForState(masterState);
                                        taskListFragment.setSelectedTaskId(task.getId());
                                        TaskListFragment.reloadData();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }

						// Details are cleared before the push, so the new task's tab becomes the
						// only details state.
						beginTransaction();
						clearDetails();
						Bundle tabBundle  = new Bundle();
						tabBundle.putLong("com.bradetia.sb.ui.fragment.task.TaskTabFragment.ARG_TASK_ID", task.getId());
						FragmentState tabState = new FragmentState(TaskTabFragment.class, null, tabBundle);
						pushDetailsState(tabState);
						commitTransaction();
					}
				};
				addNewAction.iconRecouceId = R.drawable.icon_action_add_white;

				actions.add(addNewAction);
				return actions;
			}
		}
		return null;
	}
	
	@Override
	public List<FragmentBaseAction> getDetailFragmentActions() {
		
		int detailHistorySize = getDetailHistorySize();
		if (detailHistorySize > 0) {
			
			final FragmentState detailState = getTopDetailState();
			Class<? extends StateFragment> fragmentClass = detailState.getFragmentClass();
			
			StateFragment fragment = getFragmentForState(detailState);
			// Undo and save appear only when all of these hold: the top details fragment is
			// exactly TaskTabFragment, its data is loaded, its current tab is TaskNotesFragment,
			// the notes are loaded and the note is edited. Every other case returns null.
			if (fragment != null && fragment.isDataLoaded() && fragment.getClass().equals(TaskTabFragment.class)) {
				TaskTabFragment taskTabFragment = (TaskTabFragment)fragment;
				Fragment currentTabFragment = taskTabFragment.getCurrentTabFragment();
				
				if (currentTabFragment.getClass().equals(TaskNotesFragment.class)) {
					final TaskNotesFragment taskNotesFragment = (TaskNotesFragment)currentTabFragment;
					if (taskNotesFragment.isDataLoaded()) {
						if (taskNotesFragment.isCurrentNoteEdited()) {
						
							List<FragmentBaseAction> actions = new ArrayList<FragmentBaseAction>();
							
							FragmentSimpleAction undoAction = new FragmentSimpleAction();
							undoAction.listener = new FragmentSimpleAction.OnFragmentSimpleActionClickedListener() {
								@Override
								public void onClicked() {
									taskNotesFragment.undoCurrentNote();
								}
							};
							undoAction.iconRecouceId = R.drawable.action_undo;
						
							FragmentSimpleAction saveAction = new FragmentSimpleAction();
							saveAction.listener = new FragmentSimpleAction.OnFragmentSimpleActionClickedListener() {
								@Override
								public void onClicked() {
									// Every save path in this class runs the same three steps:
									// setNotes from getCurrentNote, then undoCurrentNote, then
									// saveTaskNotes on getTask. Keep them in step when changing
									// one.
									taskNotesFragment.setNotes(taskNotesFragment.getCurrentNote());
									taskNotesFragment.undoCurrentNote();
									Task task = taskNotesFragment.getTask();
									AppGlobal.getInstance().GC.getDBHelper().saveTaskNotes(task);
								}
							};
							saveAction.iconRecouceId = R.drawable.icon_action_accept_white;
						
							actions.add(undoAction);
							actions.add(saveAction);
							
							return actions;
						}
					}
				}
			}
		}
		return null;
	}
	
	@Override
	public void bindFragment(StateFragment fragment, final boolean isMaster) {
		// The list match uses exact class equality. The tab check below uses isAssignableFrom, so
		// subclasses of TaskTabFragment also get the tab listeners.
		if (fragment.getClass().equals(TaskListFragment.class)) {
			final TaskListFragment taskListFragment = (TaskListFragment)fragment;
			taskListFragment.setListener(new TaskListFragment.TaskListFragmentListener() {
				@Override
				public boolean onTaskClicked(final long taskId) {
					StateFragment fragment = getFragmentForState(getTopDetailState());
					TaskNotesFragment taskNotesFragment = null;
					TaskTabFragment taskTabFragment = null;
					Fragment currentTabFragment = null;
					
					boolean isIdentifiedNotesEdited = false;
					// instanceof is false for a null fragment, so with no task tab shown the click
					// takes the direct branch.
					if (fragment instanceof TaskTabFragment) {
						taskTabFragment = (TaskTabFragment)fragment;
						currentTabFragment = taskTabFragment.getCurrentTabFragment();
						if (currentTabFragment instanceof TaskNotesFragment) {
							taskNotesFragment = (TaskNotesFragment)currentTabFragment;
							if (taskNotesFragment.isCurrentNoteEdited()) {
								isIdentifiedNotesEdited = true;
							}
						}
					}
					
					if (isIdentifiedNotesEdited) {
						final TaskNotesFragment fTaskNotesFragment = (TaskNotesFragment)currentTabFragment;
						// The first runnable saves the note and then opens the clicked task; the
						// second opens it without saving. Either one updates the list selection
						// itself.
						_listener.showDialog("Notes Not Saved", "Save edited notes?", new Runnable() {
							@Override
							public void run() {
								fTaskNotesFragment.setNotes(fTaskNotesFragment.getCurrentNote());
								fTaskNotesFragment.undoCurrentNote();
								Task task = fTaskNotesFragment.getTask();
								AppGlobal.getInstance().GC.getDBHelper().saveTaskNotes(task);
								taskListFragment.setSelectedTaskId(taskId);
								beginTransaction();
								Bundle tabBundle = new Bundle();
								tabBundle.putLong("com.bradetia.sb.ui.fragment.task.TaskTabFragment.ARG_TASK_ID", taskId);
								clearDetails();
								FragmentState detailsState = new FragmentState(TaskTabFragment.class, null, tabBundle);
								pushDetailsState(detailsState);
								commitTransaction();
							}
						}, new Runnable() {
							@Override
							public void run() {
								taskListFragment.setSelectedTaskId(taskId);
								beginTransaction();
								Bundle tabBundle = new Bundle();
								tabBundle.putLong("com.bradetia.sb.ui.fragment.task.TaskTabFragment.ARG_TASK_ID", taskId);
								clearDetails();
								FragmentState detailsState = new FragmentState(TaskTabFragment.class, null, tabBundle);
								pushDetailsState(detailsState);
								commitTransaction();
							}
						});
						// Returns false at once, before the user chooses. The direct branch below
						// returns true.
						return false;
					}
					else {
						beginTransaction();
						Bundle taskTabBundle = new Bundle();
						taskTabBundle.putLong("com.bradetia.sb.ui.fragment.task.TaskTabFragment.ARG_TASK_ID", taskId);
						// Clearing details before the push replaces any open task with the clicked
						// one instead of stacking it.
						clearDetails();
						FragmentState detailsState = new FragmentState(TaskTabFragment.class, null, taskTabBundle);
						pushDetailsState(detailsState);
						commitTransaction();
						return true;
					}
				}
				@Override
				public void onTaskDelete(long taskId) {
					try {
						// The row is deleted and the list reloaded first. A details state is
						// popped only if it shows the deleted task.
						AppGlobal.getInstance().GC.getDBHelper().dbService().executePlainSQL(Task.getDeleteSQLById(taskId));
						taskListFragment.reload();
						FragmentState detailsState = getTopDetailState();
						if (detailsState != null) {
							Bundle args = detailsState.getFragmentArguments();
							// A missing id argument reads as 0, so a details state without that
							// key matches only a task id of 0.
							if (args.getLong("com.bradetia.sb.ui.fragment.task.TaskTabFragment.ARG_TASK_ID", 0) == taskId) {
								beginTransaction();
								popDetail();
								commitTransaction();
							}
						}
					} catch (Exception e) {
						// Rethrown so the list tells the user the task was not deleted.
						throw new RuntimeException(e);
					}
				}
			});
		}

		if (TaskTabFragment.class.isAssignableFrom(fragment.getClass())) {
			final TaskTabFragment taskTabFragment = (TaskTabFragment)fragment;
			taskTabFragment.setTabFragmentListener(new TabFragment.TabFragmentListener() {
				@Override
				public void onTabChanged() {
					// Actions and title are refreshed because undo/save and the task number depend
					// on the current tab.
					notifyActionsChanged();
					notifyTitleChanged();
				}
			});
			taskTabFragment.setListener(new TaskTabFragment.TaskTabFragmentListener() {
				@Override
				public void onChange() {
					notifyActionsChanged();
					notifyTitleChanged();
				}

				@Override
				public void onNavigateFromUnsavedNotes(final int nextTabIndex) {
					// Accepting saves the note and then switches to nextTabIndex; declining
					// discards the edit with undoCurrentNote and then switches.
					_listener.showDialog("Notes Not Saved", "Save edited notes?", new Runnable() {
						@Override
						public void run() {
							TaskNotesFragment fTaskNotesFragment = ((TaskNotesFragment)taskTabFragment.getCurrentTabFragment());
							fTaskNotesFragment.setNotes(fTaskNotesFragment.getCurrentNote());
							fTaskNotesFragment.undoCurrentNote();
							Task task = fTaskNotesFragment.getTask();
							AppGlobal.getInstance().GC.getDBHelper().saveTaskNotes(task);
							taskTabFragment.goToTab(nextTabIndex);
						}
					}, new Runnable() {
						@Override
						public void run() {
							((TaskNotesFragment)taskTabFragment.getCurrentTabFragment()).undoCurrentNote();
							taskTabFragment.goToTab(nextTabIndex);
						}
					});
				}
			});
		}
		
		// Every bound fragment gets this listener. A finished load refreshes the actions, since
		// they check isDataLoaded. A failed load pops the stack chosen by isMaster.
		fragment.setStateFragmentLsitener(new StateFragment.StateFragmentListener() {
			@Override
			public void onDataLoaded() {
				notifyActionsChanged();
			}
			@Override
			public void onDataLoadFailure() {
				beginTransaction();
				if (isMaster)
					popMaster();
				else
					popDetail();
				commitTransaction();
			}
		});
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
        // Order is super's data, filter title, query, add flag, presence byte, optional id, delete
        // flag. readFromParcel must read in exactly this order.
        super.writeToParcel(out, flags);
        out.writeString(_filterTitle);
        out.writeString(_selectSQL);
		out.writeByte(_addNewTaskEnabled ? (byte)1 : 0);
        // The presence byte lets a null Long round-trip. An id of 42 writes 1 then 42; null writes
        // only 0.
        out.writeByte((byte) (_selectedTaskId != null ? 1 : 0));
		if (_selectedTaskId != null) {
			out.writeLong(_selectedTaskId);
		}
		out.writeByte(_isDeleteEnabled ? (byte)1 : 0);
    }
	
	@Override
	public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        _filterTitle = in.readString();
        _selectSQL = in.readString();
		_addNewTaskEnabled = in.readByte() != 0;
		// A 0 byte means no long follows, so the next byte read is the delete flag.
		boolean selectedTaskPresent = in.readByte() != 0;
		if (selectedTaskPresent) {
			_selectedTaskId = in.readLong();	
		}
		_isDeleteEnabled = in.readByte() != 0;
	}

	@Override
	public boolean onBackPressed() {
		// Details are unwound before master, one state per press.
		int detailHistorySize = getDetailHistorySize();
		if (detailHistorySize > 0) {
			
			// Stays false only when an edited note opens the dialog. Both dialog runnables pop the
			// details themselves, and the press is still reported as handled.
			boolean allowGoBack = false;
			
			FragmentState detailState = getTopDetailState();
			Class<? extends StateFragment> fragmentClass = detailState.getFragmentClass();
			
			StateFragment fragment = getFragmentForState(detailState);
			if (fragment != null && fragment.isDataLoaded() && fragment.getClass().equals(TaskTabFragment.class)) {
				TaskTabFragment taskTabFragment = (TaskTabFragment)fragment;
				Fragment currentTabFragment = taskTabFragment.getCurrentTabFragment();
				
				if (currentTabFragment.getClass().equals(TaskNotesFragment.class)) {
					final TaskNotesFragment taskNotesFragment = (TaskNotesFragment)currentTabFragment;
					if (taskNotesFragment.isDataLoaded()) {
						if (taskNotesFragment.isCurrentNoteEdited()) {
						
							_listener.showDialog("Notes Not Saved", "Save edited notes?", new Runnable() {
								@Override
								public void run() {
									taskNotesFragment.setNotes(taskNotesFragment.getCurrentNote());
									taskNotesFragment.undoCurrentNote();
									Task task = taskNotesFragment.getTask();
									AppGlobal.getInstance().GC.getDBHelper().saveTaskNotes(task);
									beginTransaction();
									popDetail();
									commitTransaction();
								}
							}, new Runnable() {
								@Override
								public void run() {
									beginTransaction();
									popDetail();
									commitTransaction();
								}
							});
						}
						else allowGoBack = true;
					} 
					else allowGoBack = true;
				} 
				else allowGoBack = true;
			}
			else allowGoBack = true;
			
			if (allowGoBack) {
				beginTransaction();
				popDetail();
				commitTransaction();
			}
			return true;
		}
		else if (getMasterHistorySize() > 1) {
			beginTransaction();
			popMaster();
			commitTransaction();	
			return true;
		}
		return false;
	}
}
