/*
 * Shows a scrollable list of tasks grouped under date headers, lets the user select a task by
 * tapping it and, when enabled, delete one by long-pressing it. retrieveDataRunnable rebuilds
 * _taskListItems from the query in _selectSQL, and TaskListAdapter renders that same list, so the
 * data and the adapter share one state. onCreate takes the query, the selection and the delete
 * flag from the arguments. onCreateContentView then builds the RecyclerView and either scrolls to
 * the selected task or restores a saved scroll state. Taps and delete choices go to the
 * TaskListFragmentListener, and the static _instance lets reloadData() refresh the fragment that
 * is currently resumed.
 */
package com.bradetia.sb.ui.fragment.task;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bradetia.IServiceBridge.data.entity.Task;
import com.bradetia.ServiceBridge.R;
import com.bradetia.apt.ui.widget.CheckableLinearLayout;
import com.bradetia.sb.ui.fragment.StateFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;

public class TaskListFragment extends StateFragment {

    public static final String ARG_KEY_SELECT_SQL = "com.bradetia.sb.ui.fragment.task.TaskListFragment.ARG_KEY_SELECT_SQL";
    public static final String ARG_KEY_SELECTED_TASK_ID = "com.bradetia.sb.ui.fragment.task.TaskListFragment.ARG_KEY_SELECTED_TASK_ID";
    public static final String ARG_KEY_ENABLE_DELETE = "com.bradetia.sb.ui.fragment.task.TaskListFragment.ARG_KEY_ENABLE_DELETE";
    private static final String KEY_SELECTED_TASK_ID = "com.bradetia.sb.ui.fragment.task.TaskListFragment.KEY_SELECTED_TASK_ID";
    /**
     * Set in onCreate and onResume and cleared in onPause, so reloadData() reaches only a
     * fragment that is not paused.
     */
    public static TaskListFragment _instance = null;

    /**
     * Flat list of rows: a header row has HeaderTitle set and Task null, while a task row has Task
     * set and HeaderTitle null.
     */
    private List<TaskListItem> _taskListItems = new ArrayList<TaskListItem>();
    private String _selectSQL = null;
    private TaskListFragmentListener _listener = null;
    private Long _selectedTaskId = null;
    private boolean _isDeleteEnabled;

    private TaskListAdapter _adapter = null;
    private RecyclerView _list = null;

    // Saved layout manager state, used to restore the scroll position
    private Parcelable _layoutManagerState = null;

    @Override
    public void onCreate(Bundle savedInstanceState){
        _instance = this;
        super.onCreate(savedInstanceState);
        _selectSQL = getArguments().getString(ARG_KEY_SELECT_SQL);
        // Bundle.getLong yields 0 when the argument is absent, so after this line _selectedTaskId
        // is never null; an id of 0 matches no task unless some task has id 0.
        _selectedTaskId = getArguments().getLong(ARG_KEY_SELECTED_TASK_ID);
        _isDeleteEnabled = getArguments().getBoolean(ARG_KEY_ENABLE_DELETE, false);

        if(savedInstanceState != null){
            if(savedInstanceState.containsKey(KEY_SELECTED_TASK_ID)){
                // A selection saved by onSaveInstanceState replaces the one from the arguments.
                _selectedTaskId = savedInstanceState.getLong(KEY_SELECTED_TASK_ID);
            }

            // Taken from the saved state only when no scroll state is held yet; "bla" is the key
            // onSaveInstanceState writes.
            if(_layoutManagerState == null && savedInstanceState.containsKey("bla")){
                _layoutManagerState = savedInstanceState.getParcelable("bla");
            }
        }
    }
    @Override
    public Runnable retrieveDataRunnable() {
        Runnable ret = new Runnable(){
            @Override
            public void run() {
                // If the query throws, the exception is printed and the rows below are rebuilt
                // from this empty list.
                List<Task> tasks = Collections.emptyList();
                try {
                    tasks = GC.getDBHelper().dbService().getEnityList(Task.class, _selectSQL);
                }catch(Exception e){
                    e.printStackTrace();
                }

                // The rows are rebuilt in place in the list the adapter reads, so the adapter
                // picks up the new contents without being replaced.
                _taskListItems.clear();
                String lastDateTitle = null;
                for(Task task : tasks){
                    LocalDate itemDate = task.getDueDate();
                    String dateTitle = null;
                    if(itemDate == null){
                        dateTitle = "Due Anytime";
                    }else{
                        // Joda-Time full-style date text, which depends on the locale.
                        dateTitle = itemDate.toString(DateTimeFormat.fullDate());
                    }

                    // A header is added each time the date title differs from the previous task's,
                    // so only consecutive tasks share a header. For due dates A, A, none, B the
                    // rows are header A, task, task, header "Due Anytime", task, header B, task,
                    // in the order the query returns the tasks.
                    if(!dateTitle.equals(lastDateTitle)){
                        TaskListItem item = new TaskListItem();
                        item.HeaderTitle = dateTitle;
                        _taskListItems.add(item);
                        lastDateTitle = dateTitle;
                    }

                    TaskListItem taskItem = new TaskListItem();
                    taskItem.Task = task;
                    _taskListItems.add(taskItem);
                }
            }
        };
        return ret;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        _list = (RecyclerView)inflater.inflate(R.layout.fragment_job_list, container, false);
        // The RecyclerView does not save its own state; the scroll position is kept in
        // _layoutManagerState instead and applied below.
        _list.setSaveEnabled(false);

        RecyclerView.LayoutManager _layoutManager = new LinearLayoutManager(getActivity());
        _list.setLayoutManager(_layoutManager);

        _adapter = new TaskListAdapter();
        _list.setAdapter(_adapter);

        _list.addOnItemTouchListener(new RecyclerView.OnItemTouchListener(){
            // Because onSingleTapUp returns true, onTouchEvent reports true only for the up event
            // that ends a single tap, so scrolls and long presses do not select a row.
            private GestureDetector _gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener(){
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) { }

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                View childView = rv.findChildViewUnder(e.getX(), e.getY());
                if(childView != null && _gestureDetector.onTouchEvent(e)) {
                    int itemPositoin = rv.getChildAdapterPosition(childView);
                    // Header rows cannot be selected.
                    if( _taskListItems.get(itemPositoin).HeaderTitle != null){
                        return false;
                    }

                    Task task = _taskListItems.get(itemPositoin).Task;
                    // The listener can refuse the selection by returning false; with no listener
                    // every tap selects. notifyDataSetChanged re-binds all rows so the checked
                    // state moves to the new task.
                    if(notifyTaskClicked(task.getId())){
                        _selectedTaskId = task.getId();
                        _adapter.notifyDataSetChanged();
                    }
                }
                // Always false: the touch is never intercepted, so the rows still receive it, long
                // presses for delete included.
                return false;
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
        });

        // A non-empty list always starts with a header, so a task is never at position 0 and 0
        // means the selected task was not found. For rows [header, task 42] with selected id 42,
        // getPositionById returns 1 and the list scrolls there; otherwise the saved scroll state
        // is applied.
        int itemPosition =0;
        if (_selectedTaskId != null){
            itemPosition = _adapter.getPositionById(_selectedTaskId);
        }
        if(itemPosition != 0){
            _list.getLayoutManager().scrollToPosition(itemPosition);
        } else {
            _layoutManager.onRestoreInstanceState(_layoutManagerState);
        }

        return _list;
    }

    public void setListener(TaskListFragmentListener listener){
        _listener = listener;
    }

    /**
     * Returns whether the tap should change the selection, which is true when no listener is set.
     */
    private boolean notifyTaskClicked(long taskId){
        if(_listener != null){
            return _listener.onTaskClicked(taskId);
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // The scroll state is saved only together with a selected id, which is non-null once
        // onCreate has run, and only after the list view exists.
        if(_selectedTaskId != null){
            outState.putLong(KEY_SELECTED_TASK_ID,_selectedTaskId);
            if (_list != null){
                outState.putParcelable("bla", _list.getLayoutManager().onSaveInstanceState());
            }
        }

    }

    /**
     * onTaskClicked returns whether the tapped task becomes the selected one; onTaskDelete
     * receives the id of the task the user chose to delete.
     */
    public interface TaskListFragmentListener{
        boolean onTaskClicked(long taskId);
        void onTaskDelete(long taskId);
    }

    private static class TaskListItem{
        public String HeaderTitle = null;
        public Task Task = null;
    }

    private class TaskListAdapter extends RecyclerView.Adapter<TaskHolder>{

        /**
         * Scans the task rows in order and skips headers; returns 0 when no task has the id, and
         * callers read 0 as not found.
         */
        public int getPositionById(long id){
            for(int i=0; i<_taskListItems.size(); ++i){
                if(_taskListItems.get(i).HeaderTitle == null && _taskListItems.get(i).Task.getId() == id){
                    return i;
                }
            }
            return 0;
        }

        @Override
        public int getItemViewType(int position){
            // View type 0 is a task row and 1 is a header row; onCreateViewHolder inflates the
            // layout that matches each type.
            if(_taskListItems.get(position).HeaderTitle == null){
                return 0;
            }
            return 1;
        }

        @Override
        public int getItemCount() {
            return _taskListItems.size();
        }

        @Override
        public void onBindViewHolder(TaskHolder holder, int position) {

            TaskListItem taskListItem = _taskListItems.get(position);
            if(taskListItem.HeaderTitle == null){
                Task task = taskListItem.Task;

                holder.TaskSummaryText.setText(task.getSummary());
                holder.TaskOriginatorText.setText(task.getOriginator());

                LocalTime dueTime = task.getDueTime();
                if(dueTime != null){
                    holder.TaskDueTimeText.setText(dueTime.toString(DateTimeFormat.shortTime()));
                }else{
                    holder.TaskDueTimeText.setText("");
                }

                // '#' + String concatenates, so number "17" shows as "#17" and an empty number
                // shows nothing; getNumber must not return null here.
                holder.TaskNumberText.setText(task.getNumber().length() > 0 ? '#' + task.getNumber() : "");

                ((CheckableLinearLayout)holder.itemView).setChecked(GC.TM() && _selectedTaskId != null && task.getId() == _selectedTaskId);

                // The long-click listener is set on each bind because holders are reused across
                // rows. The id is captured at bind time, so the dialog deletes the task this row
                // showed when it was bound.
                if (_isDeleteEnabled) {
                    final long taskId = taskListItem.Task.getId();
                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Choose Action");
                            builder.setItems(new String[]{"Delete"}, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int item) {
                                    // Any exception thrown by the delete listener is reported
                                    // to the user here.
                                    try {
                                        notifyOnDelete(taskId);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(getActivity(), "Could not delete task", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            builder.show();
                            return true;
                        }
                    });

                }
            }else{
                holder.HeaderTitle.setText(taskListItem.HeaderTitle);
            }
        }

        @Override
        public TaskHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            //viewType - type of returned item (TaskItem, HeaderItem)
            if(viewType == 0){
                // Task rows fill the four task text fields, while header rows use the inflated
                // view itself as the title, so that view must be a TextView.
                View v = TaskListFragment.this.getActivity().getLayoutInflater().inflate(R.layout.list_item_task, parent, false);
                TaskHolder cvh = new TaskHolder(v);
                cvh.TaskSummaryText = (TextView)v.findViewById(R.id.task_list_item_summary_text);
                cvh.TaskDueTimeText = (TextView)v.findViewById(R.id.task_list_item_due_time_text);
                cvh.TaskOriginatorText = (TextView)v.findViewById(R.id.task_list_item_originator_text);
                cvh.TaskNumberText = (TextView)v.findViewById(R.id.task_list_item_number_text);
                return cvh;
            }else{
                View v = TaskListFragment.this.getActivity().getLayoutInflater().inflate(R.layout.list_item_header, parent, false);
                TaskHolder ch = new TaskHolder(v);
                ch.HeaderTitle = (TextView)v;
                return ch;
            }
        }
    }

    /**
     * One holder class serves both row types; the fields a row's type does not use stay null.
     */
    private class TaskHolder extends RecyclerView.ViewHolder {
        public TextView HeaderTitle = null;
        public TextView TaskSummaryText = null;
        public TextView TaskDueTimeText = null;
        public TextView TaskOriginatorText = null;
        public TextView TaskNumberText = null;

        public TaskHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Deleting is left to the listener: nothing happens without one, and the list is not reloaded
     * here.
     */
    private void notifyOnDelete(long taskId){
        if(_listener != null){
            _listener.onTaskDelete(taskId);
        }
    }

    @Override
    public void reload(){
        // Keeps the current scroll state so onCreateContentView can restore it when no selected
        // task is found; _list is used directly, so the content view must already exist.
        _layoutManagerState = _list.getLayoutManager().onSaveInstanceState();
        super.reload();
    }

    /**
     * Does nothing when no instance is created and not paused.
     */
    public static void reloadData(){
        if(_instance == null){
            return;
        }

        _instance.reload();
    }

    @Override
    public void onResume(){
        super.onResume();
        _instance = this;
    }

    @Override
    public void onPause(){
        _instance = null;
        super.onPause();
    }

    @Override
    public boolean isScrollable() {
        return true;
    }

    public void setSelectedTaskId(long selectedTaskId)
    {
        // Re-binds the rows so the checked row follows the new id; before the view exists, only
        // the field changes.
        _selectedTaskId = selectedTaskId;
        if(_adapter != null){
            _adapter.notifyDataSetChanged();
        }
    }
}
