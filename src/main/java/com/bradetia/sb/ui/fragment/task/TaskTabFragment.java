/*
 * Hosts one task in two tabs, a task detail tab and a notes tab, and gives both the same task id
 * in their arguments. It passes the children's data-loaded, load-failure and note-change events on
 * to its listener. It also blocks tab switching away from notes that still have unsaved edits.
 * OldIdToNewIdMap and the static updateId let a task id be replaced by a new one: updateId
 * rewrites the tab arguments here and forwards the change to TaskFragment and TaskNotesFragment.
 */
package com.bradetia.sb.ui.fragment.task;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.bradetia.ServiceBridge.R;
import com.bradetia.sb.ui.fragment.IconTabControlFragment;
import com.bradetia.sb.ui.fragment.NotesFragment;
import com.bradetia.sb.ui.fragment.StateFragment;
import com.bradetia.sb.ui.fragment.TabFragment;

import java.util.HashMap;
import java.util.Map;

public class TaskTabFragment extends TabFragment{

    public static final String ARG_TASK_ID = "com.bradetia.sb.ui.fragment.task.TaskTabFragment.ARG_TASK_ID";
    /**
     * Maps an old task id to its new one; this fragment and TaskNotesFragment read it when they
     * are created.
     */
    public static Map<Long, Long> OldIdToNewIdMap = new HashMap<Long, Long>();

    private static TaskTabFragment Instance = null;

    private Long _taskId = null;
    private TabInfo _taskTabInfo;
    private TabInfo _noteTabInfo;

    private TaskTabFragmentListener _listener = null;

    public TaskTabFragment(){
        super(R.layout.fragment_tab_bottom_control, IconTabControlFragment.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        Instance = this;

        Bundle args = getArguments();

        // The arguments are read only while _taskId is unset, so an id already set on this
        // instance is kept.
        if(args != null && _taskId == null){
            if(args.containsKey(ARG_TASK_ID)){
                _taskId = args.getLong(ARG_TASK_ID);
            }
        }

        if(OldIdToNewIdMap.containsKey(_taskId)){
            _taskId = OldIdToNewIdMap.get(_taskId);
        }

        // The tabs are registered before super.onCreate runs; when the id is null, each bundle is
        // left without it.
        Bundle taskBundle = new Bundle();
        if(_taskId != null){
            taskBundle.putLong("com.bradetia.sb.ui.fragment.task.TaskFragment.ARG_TASK_ID", _taskId);
        }
        _taskTabInfo = addTab("Task", TaskFragment.class, taskBundle, R.drawable.icon_tab_general);

        Bundle notesBundle = new Bundle();
        if(_taskId != null){
            notesBundle.putLong(TaskNotesFragment.ARG_TASK_ID, _taskId);
        }
        _noteTabInfo = addTab("Notes", TaskNotesFragment.class, notesBundle, R.drawable.icon_tab_notes);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onShowFragment(Fragment fragment){
        super.onShowFragment(fragment);
        // Note changes reported by the notes tab count as a change for the listener.
        if(fragment.getClass().equals(TaskNotesFragment.class)){
            TaskNotesFragment nf = (TaskNotesFragment)fragment;
            nf.setListener(new NotesFragment.NotesFragmentListener() {
                @Override
                public void onNoteChange(boolean changedOrAdded) {
                    notifyChanged();
                }
            });
        }

        // Every tab fragment is cast to StateFragment, so each tab class must extend it.
        StateFragment sf = (StateFragment)fragment;
        sf.setStateFragmentLsitener(new StateFragment.StateFragmentListener() {
            @Override
            public void onDataLoaded() {
                notifyChanged();
            }

            @Override
            public void onDataLoadFailure() {
                notifyDataLoadFailure();
            }
        });
    }

    public void setListener(TaskTabFragmentListener listener){
        _listener = listener;
    }

    private void notifyChanged(){
        if(_listener != null){
            _listener.onChange();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        Instance = this;
    }

    @Override
    public void onPause(){
        super.onPause();
        Instance = null;
    }

    public String getTaskNumber(){
        Fragment fr = getCurrentTabFragment();
        if(fr instanceof TaskFragment){
            return ((TaskFragment)fr).getNumber();
        }
        // Any tab that is not a TaskFragment is taken to be the notes tab.
        return ((TaskNotesFragment)fr).getNumber();
    }

    public interface TaskTabFragmentListener{
        void onChange();
        void onNavigateFromUnsavedNotes(int tabIndex);
    }

    @Override
    public boolean onBeforeGoToTab(int tabIndex){
        Fragment fr = getCurrentTabFragment();
        if(fr instanceof TaskNotesFragment){
            // Leaving the notes tab with unsaved edits is refused, and the listener receives the
            // requested tab index instead; with no edits the switch goes ahead.
            boolean notesEdited = ((TaskNotesFragment) fr).isCurrentNoteEdited();
            if(notesEdited && _listener != null){
                _listener.onNavigateFromUnsavedNotes(tabIndex);
            }
            return !notesEdited;
        }
        return true;
    }

    private void changeId(long taskId, long id) {
        // Only a matching old id is replaced; the new argument bundles give the new id to tab
        // fragments created afterwards.
        if(_taskId == id){
            _taskId = taskId;

            Bundle taskBundle = new Bundle();
            taskBundle.putLong("com.bradetia.sb.ui.fragment.task.TaskFragment.ARG_TASK_ID", taskId);
            _taskTabInfo.fragmentArguments = taskBundle;

            Bundle notesBundle = new Bundle();
            notesBundle.putLong(TaskNotesFragment.ARG_TASK_ID, _taskId);
            _noteTabInfo.fragmentArguments = notesBundle;
        }
    }

    /**
     * taskId is the new id and id is the old one. Child fragments are updated only while this
     * fragment is between onCreate or onResume and onPause.
     */
    public static void updateId(long taskId, long id){
        if (Instance != null){
            Instance.changeId(taskId, id);
            TaskFragment.updateId(taskId, id);
            TaskNotesFragment.updateId(taskId, id);
        }
    }
}
