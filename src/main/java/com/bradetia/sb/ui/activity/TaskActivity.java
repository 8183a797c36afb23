/*
 * Shows a task list as a StateActivity whose TaskState is configured from intent extras: a select
 * SQL string, a filter title, add and delete flags and an optional preselected task id. On resume
 * the activity finishes itself while the global controller's TM() check holds and a job id is
 * waiting to be opened.
 */
package com.bradetia.sb.ui.activity;

import android.os.Bundle;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.sb.ui.state.State;
import com.bradetia.sb.ui.state.TaskState;

public class TaskActivity extends StateActivity {
    public static final String EXTRA_SELECT_SQL = "com.bradetia.sb.ui.activity.TaskActivity.EXTRA_SELECT_SQL";
    public static final String EXTRA_FILTER_TITLE = "com.bradetia.sb.ui.activity.TaskActivity.EXTRA_FILTER_TITLE";
    public static final String EXTRA_ENABLE_ADD = "com.bradetia.sb.ui.activity.TaskActivity.EXTRA_ENABLE_ADD";
    public static final String EXTRA_SELECTED_TASK_ID = "com.bradetia.sb.ui.activity.TaskActivity.EXTRA_SELECTED_TASK_ID";
    public static final String EXTRA_ENABLE_DELETE = "com.bradetia.sb.ui.activity.TaskActivity.EXTRA_ENABLE_DELETE";

    private String _selectSQL = null;
    private String _filterTitle = "";
    private boolean _enableAdd = false;
    /**
     * Stays null unless the intent holds the selected task id extra; a present extra is stored
     * even when its value is 0.
     */
    private Long _selectedTaskId = null;
    /**
     * Left false when the delete extra is absent.
     */
    private boolean _isDeleteEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        _selectSQL = getIntent().getStringExtra(EXTRA_SELECT_SQL);
        _filterTitle = getIntent().getStringExtra(EXTRA_FILTER_TITLE);
        _enableAdd = getIntent().getBooleanExtra(EXTRA_ENABLE_ADD, false);
        // getExtras() is dereferenced here, so the activity must be started with an intent that
        // carries extras.
        if (getIntent().getExtras().containsKey(EXTRA_SELECTED_TASK_ID)) {
            _selectedTaskId = getIntent().getLongExtra(EXTRA_SELECTED_TASK_ID, 0);
        }
        if (getIntent().getExtras().containsKey(EXTRA_ENABLE_DELETE)) {
            _isDeleteEnabled = getIntent().getBooleanExtra(EXTRA_ENABLE_DELETE, false);
        }
        // Runs after the fields are filled, because getInitialState reads them to build the
        // TaskState.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //a job is to be opened: finish activity when needed
        if (AppGlobal.getInstance().GC.TM() && GlobalController.jobIdToOpen != null) {
            finish();
        }
    }

    @Override
    public State getInitialState() {
        return new TaskState(_selectSQL, _filterTitle, _enableAdd, _selectedTaskId, _isDeleteEnabled);
    }
}
