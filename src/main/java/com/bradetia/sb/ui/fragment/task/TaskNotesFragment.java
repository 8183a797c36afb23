/*
 * Shows and edits the notes of one task as a single "Notes" category in the shared notes screen.
 * The task id comes from the arguments and may be replaced through
 * TaskTabFragment.OldIdToNewIdMap; retrieveDataRunnable then finds the task with that id. The
 * other overrides read that task's notes, note availability and sync status. The static Instance
 * is set in onCreate and onResume and cleared in onPause, and it lets updateId switch the id and
 * reload.
 */
package com.bradetia.sb.ui.fragment.task;

import android.os.Bundle;

import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.data.entity.IEntityNotes;
import com.bradetia.IServiceBridge.data.entity.Task;
import com.bradetia.sb.ui.fragment.NotesFragment;

import java.util.List;

public class TaskNotesFragment extends NotesFragment{

    public static final String ARG_TASK_ID = "com.bradetia.sb.ui.fragment.task.TaskNotesFragment.ARG_TASK_ID";

    private static TaskNotesFragment Instance = null;

    private Long _taskId = null;
    private Task _task = null;

    public TaskNotesFragment(){
        super();
        hideCategoryView();
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Instance = this;

        Bundle args = getArguments();
        if(args != null && args.containsKey(ARG_TASK_ID)){
            _taskId = args.getLong(ARG_TASK_ID);
        }
        // An old id that has a recorded new id is swapped out before any lookup.
        if(TaskTabFragment.OldIdToNewIdMap.containsKey(_taskId)){
            _taskId = TaskTabFragment.OldIdToNewIdMap.get(_taskId);
        }
    }

    @Override
    public Runnable retrieveDataRunnable() {
        Runnable ret = new Runnable(){
            @Override
            public void run() {
                List<Task> lst = GC.getTasks();
                for(Task t : lst){
                    // Unboxes _taskId, so a task id must have been passed. If no task matches,
                    // _task stays null and the notes show as not available.
                    if(t.getId() == _taskId){
                        _task = t;
                        break;
                    }
                }
            }
        };
        return ret;
    }

    @Override
    public void onAddCategories() {
        // There is only one category, so the getters below ignore the categoryId they are given.
        addCategory("Notes");
    }

    @Override
    public String getCategoryNotes(long categoryId) {
        return _task != null ? _task.getNotes() : null;
    }

    @Override
    public boolean isNoteAvailable(long categoryId) {
        return _task != null && _task.areNotesAvailable();
    }

    @Override
    public IEntityNotes getNotes(){
        // No notes entity, note template or template info is offered for tasks.
        return null;
    }

    @Override
    public String getNoteTemplate(long categoryId){
        return  null;
    }

    @Override
    public List<NoteTemplateInfo> getTemplateInfos(){
        return null;
    }

    public void setNotes(String text){
        // The task must already be loaded; the text is written to the task object only.
        _task.setNotes(text);
    }

    public Task getTask(){
        return _task;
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

    @Override
    public boolean isEditable(){
        // A task whose sync status is Submited is read-only; the task must already be loaded.
        if(_task.getSyncStatus() == IEntity.SyncStatus.Submited){
            return false;
        }
        return true;
    }

    public String getNumber() {
        if (_task != null){
            return _task.getNumber();
        } else {
            return null;
        }
    }

    private void changeId(long taskId, long id) {
        // Runs only when this fragment shows the old id; the reload runs on the UI thread
        // whichever thread calls updateId.
        if(_taskId == id){
            _taskId = taskId;
            getActivity().runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    reload();
                }
            });
        }
    }

    public static void updateId(long taskId, long id){
        if(Instance != null){
            Instance.changeId(taskId, id);
        }
    }
}
