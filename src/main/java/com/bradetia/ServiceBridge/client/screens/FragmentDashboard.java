/*
 * Builds the dashboard screen: one ListView whose rows are rebuilt from job counts, display flags
 * and global-controller state, with each row sending a tap to another screen or dialog. Data
 * arrives through the IDashBoardView callbacks (setJobTaskList, showProgress, setLastRefreshDate
 * and the rest). refreshList turns it into the dashboardData vector, which the inner adapter reads
 * row by row. onResume registers the status handlers, asks the presenter to refresh and starts a
 * one-second poll of pending uploads; onPause undoes all three. The timesheet clock-in row runs
 * its own per-second ticker, and finishing it leads through customer, time-code and tag dialogs to
 * finishTracking. In TM mode a chosen job is shown in the detail pane by reusing or creating a
 * detail fragment.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.IHandlers;
import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.Task;
import com.bradetia.IServiceBridge.data.entity.TimeCardCode;
import com.bradetia.IServiceBridge.data.entity.Upload;
import com.bradetia.IServiceBridge.data.object.DashBoardJob;
import com.bradetia.IServiceBridge.iview.IDashBoardView;
import com.bradetia.IServiceBridge.presenter.DashBoardPresenter;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.ServiceBridge.timesheets.TimeSheetEntryCode;
import com.bradetia.ServiceBridge.timesheets.TimeSheetEntryTag;
import com.bradetia.ServiceBridge.timesheets.TimeSheetService;
import com.bradetia.ServiceBridge.timesheets.TimeSheetsActivity;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.timetracker.TimeTracker;
import com.bradetia.sb.ui.activity.CustomersActivity;
import com.bradetia.sb.ui.activity.DailyRouteActivity;
import com.bradetia.sb.ui.activity.TaskActivity;
import com.bradetia.sb.ui.dialog.EditTextDialog;
import com.bradetia.sb.ui.fragment.CustomerSearchFragment;
import com.bradetia.sb.ui.fragment.customer.CustomerSearchDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;

public class FragmentDashboard extends BaseFragment implements IDashBoardView, IAView{

	/**
	 * Global controller taken from AppGlobal in onCreate; almost every method reads settings,
	 * caches or status from it, so nothing here works before onCreate has run.
	 */
	GlobalController GC;
	DashboardListAdapter adapter;
	TextView tvNoItems;
	TextView tvLastRefresh;
	ImageButton bt_refresh;
	Button bt_logout;
	ListView list;
	private DashBoardPresenter presenter;
	ProgressBar pb_dash;
	private Handler mHandler = new Handler();
	LinearLayout ll_sync_status;
	TextView tv_not_sync;
	TextView tv_sync_online;
	TextView tv_pskclc_status;
	/**
	 * The one ticker this fragment can still cancel. It is replaced whenever a new ticker is
	 * posted, and is set canceled and cleared when the tracker row is recycled, cancelled or
	 * finished.
	 */
	TickerUpdateRunnable _currentTicker;
	/**
	 * Bumped in onPause. timeElapsed captures the value before its background work and only
	 * reschedules itself if it is unchanged, so a poll already running when the fragment pauses
	 * stops after its current pass.
	 */
	private int mSyncRunGeneration = 0;
	
    /**
     * The options menu is enabled only outside TM mode. The adapter is built here from the
     * attached activity because its constructor decodes all row icons from the activity's
     * resources before any view exists.
     */
    @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         GC = AppGlobal.getInstance().GC;
         setHasOptionsMenu(!GC.TM());
         adapter = new DashboardListAdapter(getActivity());
         initializePresenter();
     }

	/**
	 * Looks ids up inside the inflated root, so it is only usable after onCreateView has assigned
	 * thisFragmentView; before that the field is null.
	 */
	protected View findViewById(int id){
		return thisFragmentView.findViewById(id);
	}

    ViewGroup theContainer;
     LayoutInflater theInflater;

	View thisFragmentView;
    @Override
     public View onCreateView(
             LayoutInflater inflater,
             ViewGroup container,
             Bundle savedInstanceState) {
        theInflater = inflater;
        theContainer = container;

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        thisFragmentView = theInflater.inflate(R.layout.dashboard, theContainer, false);
        
        // If inflation gives no view, the hosting activity is finished and the fragment returns no
        // UI.
        if (thisFragmentView == null){
        	closeSelf();
        	return  null;
        }
        
        
		initAndSetUI();
        return thisFragmentView;
     }

	/**
	 * Finds all views, attaches the click and recycler listeners, and ends with resetUI so the
	 * sync bar and the secondary sync status start hidden.
	 */
	public void initAndSetUI() {
		tvNoItems = (TextView)findViewById(R.id.tv_dashboard_no_items);
		tvLastRefresh = (TextView)findViewById(R.id.tv_dashboard_status);
		bt_refresh = (ImageButton)findViewById(R.id.bt_dash_refresh);
		
		bt_refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				presenter.onRefresh(true);
			}
		});
	
		bt_logout = (Button)findViewById(R.id.btn_logout);
		bt_logout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				presenter.onLogout();
			}
		});

		// The logout button is hidden whenever the AUTO_LOGIN_SHOW preference is true;
		// showProgress and hideProgress apply the same rule again after toggling the button's
		// enabled state.
		bt_logout.setVisibility(GC.getPrfBoolean("AUTO_LOGIN_SHOW", false)?View.GONE:View.VISIBLE);
		
		list = (ListView)findViewById(R.id.lv_dashboard);
		pb_dash = (ProgressBar)findViewById(R.id.pb_dashboard);
		// The spinner starts hidden; showProgress swaps it in for the refresh button and
		// hideProgress swaps it back.
		pb_dash.setVisibility(View.GONE);
		list.setAdapter(adapter);
		// The timesheet tracker row is the only row of view type 1, so its view is handed back for
		// reuse. When that view goes to the scrap heap its ticker is cancelled so it stops posting
		// updates. getView starts a new ticker if the row is bound again while tracking runs.
		list.setRecyclerListener(new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				if (view == _timeSheetTrackerView)
				{
					if (_currentTicker != null)
					{
						_currentTicker.canceled = true;
						_currentTicker = null;
					}
				}				
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Rows come from dashboardData through the adapter. Separator rows have no action
				// flag, so taps on them are ignored.
				DashboardListItem dli = (DashboardListItem) list.getItemAtPosition(position);
			   
				if(dli.separator)return;

				
				// refreshList sets at most one action flag per row, so this chain picks that row's
				// single action. Job count rows carry only jobItem and reach the last branch with
				// their status as jType.
				if (dli.isTCHistory)
					presenter.onGotoTCHistory();
				else if (dli.isTC)
					presenter.onGotoTC();
				else if (dli.isCF)
					presenter.onGotoCF();
				else if (dli.isSuperV)
					presenter.onGotoJob(9);
				else if (dli.isSalesRep)	
					presenter.onGotoJob( 13);
				else if (dli.isTeam)	
					showTeamInfo();
				else if(dli.isAbout)
					presenter.onShowSettings();
				else if (dli.isTimeInactive)
				{
					// The cached code vector is cloned so the dialog's positions keep matching
					// this list even if the cache changes while the dialog is open.
					final Vector<TimeCardCode> codes = (Vector<TimeCardCode>)GC.get_TimeCardCodesCash().clone();
					
					final List<String> codeNames = new ArrayList<>();
					for (TimeCardCode code : codes)
						codeNames.add(code.getCodeName());
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					// codeNames was built from codes in the same order, so the tapped position
					// "which" picks the matching code in both lists.
					builder.setItems(codeNames.toArray(new String[0]),  new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							TimeTracker.get().setTracking(codes.get(which).getTimeCodeId(), codeNames.get(which));
						}
						
					});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}	
				else if (dli.isTimeTrackerBlocked)
				{
					// These four job-view preferences are switched off before the in-progress job
					// opens.
					GlobalController.GCPublic().putPrfBoolean("VS_JOB_SHOW_NEW", false);
					GlobalController.GCPublic().putPrfBoolean("VS_JOB_SHOW_NEW_ESTIMATE", false);
					GlobalController.GCPublic().putPrfBoolean("VS_JOB_SHOW_SUPERVISOR", false);
					GlobalController.GCPublic().putPrfBoolean("VS_JOB_SHOW_REPRESENTED", false);
					// In TM mode the job opens in the detail pane. Otherwise it is stored as the
					// selected job, job views are refreshed, and showState(STATE_JOB_J) is called.
					if (GC.TM() )
						onJobSelected(dli.jobId);
					else
					{
						GlobalController.GCPublic().putSelectedJobId(dli.jobId);
						GlobalController.GCPublic().setSelectedJobIdFirstFormToday(false);
						AppGlobal.getInstance().controlJobViews();
						GlobalController.GCPublic().showState(GlobalController.STATE_JOB_J);
					}
				}
				else if (dli.isCustomers)
				{
					// Opens the customer list with no extras.
					Intent intent = new Intent(getActivity(), CustomersActivity.class);
					startActivity(intent);
				}
				else if (dli.isTaskTotal)
				{
					Intent intent = new Intent(getActivity(), TaskActivity.class);
					// Each task row opens the same TaskActivity; only the SQL and title extras
					// differ. For example, the Active Tasks row passes Task.getSelectActiveSQL()
					// with the title "Active Tasks".
					intent.putExtra("com.bradetia.sb.ui.activity.TaskActivity.EXTRA_SELECT_SQL", Task.getSelectNotNewSQL());
					intent.putExtra("com.bradetia.sb.ui.activity.TaskActivity.EXTRA_FILTER_TITLE", "Tasks Total");
					startActivity(intent);
				}
				else if (dli.isTaskActive)
				{
					Intent intent = new Intent(getActivity(), TaskActivity.class);
					intent.putExtra("com.bradetia.sb.ui.activity.TaskActivity.EXTRA_SELECT_SQL", Task.getSelectActiveSQL());
					intent.putExtra("com.bradetia.sb.ui.activity.TaskActivity.EXTRA_FILTER_TITLE", "Active Tasks");
					startActivity(intent);
				}
				else if (dli.isTaskCompleted)
				{
					Intent intent = new Intent(getActivity(), TaskActivity.class);
					intent.putExtra("com.bradetia.sb.ui.activity.TaskActivity.EXTRA_SELECT_SQL", Task.getSelectCompletedSQL());
					intent.putExtra("com.bradetia.sb.ui.activity.TaskActivity.EXTRA_FILTER_TITLE", "Completed Tasks");
					startActivity(intent);
				}
				else if (dli.isTaskNew)
				{
					Intent intent = new Intent(getActivity(), TaskActivity.class);
					intent.putExtra("com.bradetia.sb.ui.activity.TaskActivity.EXTRA_SELECT_SQL", Task.getSelectNotSyncedSQL());
					intent.putExtra("com.bradetia.sb.ui.activity.TaskActivity.EXTRA_FILTER_TITLE", "Draft Tasks");
					// Only the draft list is opened with adding and deleting enabled.
					intent.putExtra("com.bradetia.sb.ui.activity.TaskActivity.EXTRA_ENABLE_ADD", true);
					intent.putExtra("com.bradetia.sb.ui.activity.TaskActivity.EXTRA_ENABLE_DELETE", true);
					startActivity(intent);
				}
				else if (dli.isActiveTimeSheets)
				{
					Intent intent = new Intent(getActivity(), TimeSheetsActivity.class);
					startActivity(intent);
				}
				else if (dli.isArchivedTimeSheets)
				{
					// The archived list uses the same activity as the active list, with the
					// show-archived extra set to true.
					Intent intent = new Intent(getActivity(), TimeSheetsActivity.class);
					intent.putExtra("com.bradetia.ServiceBridge.timesheets.TimeSheetsActivity.EXTRA_KEY_SHOW_ARCHIVED", true);
					startActivity(intent);
				}
				else if (dli.isDailyRoute)
				{
					// Outside TM mode the route screen is only launched. In TM mode it is launched
					// for a result so that onActivityResult can open the job picked on the route
					// in the detail pane.
					if (!GC.TM())
						startActivity(getRouteIntent());
					else
						startActivityForResult(getRouteIntent(), ROUTE_REQUEST_CODE);
				}
				else
				{
					// Rows with no action flag and no jobItem, such as the active time tracker row
					// and the timesheet tracker row, do nothing when tapped here; they handle
					// their own buttons.
					if(!dli.jobItem)return;
					presenter.onGotoJob(dli.jType);
				}

				
				
			}
		});

		// Views of the sync status bar that timeElapsed and resetUI update.
		ll_sync_status = (LinearLayout) findViewById(R.id.ll_sync_status);
		tv_not_sync = (TextView) findViewById(R.id.tv_sync_not_ok);
		tv_sync_online = (TextView) findViewById(R.id.tv_sync_online);
		tv_pskclc_status = (TextView) findViewById(R.id.tv_pskclc_status);

		resetUI();
	}



	/**
	 * Puts the sync area back to its defaults: green background, zero pending uploads, "Online",
	 * bar hidden, secondary status hidden. An IllegalStateException from these calls is caught and
	 * ignored.
	 */
	public void resetUI() {
		try {
			tvNoItems.setVisibility(View.INVISIBLE);
			tvLastRefresh.setText("");

			ll_sync_status.setBackgroundResource(R.color.cl_sync_green);
			tv_not_sync.setText("0");
			tv_sync_online.setText("Online");
			ll_sync_status.setVisibility(View.GONE);
			tv_pskclc_status.setVisibility(View.GONE);
		}catch (IllegalStateException e){

		}
	}
	
	
	/**
	 * Handlers are registered before the refresh is requested, so status changes raised by that
	 * refresh already reach updateProgressLabel and updatePSKCLCStatus. The presenter restores its
	 * state before onRefresh(false) runs, and the sync poll starts at once with a delay of zero.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		try {
			// Each registration is wrapped in its own try block, so a failure in the first one
			// still lets the second handler be set; the error is only logged.
			GC.setJTRefreshStatusHandler(new IHandlers.JTRefreshStatusHandler() {
	
				@Override
				public void onChange() {
					updateProgressLabel();
				}
			});
		} catch (Exception e) {
			SysLog.print("OnResume->e="+e.getMessage());
		}
	
		try {
			GC.setPSKCLCRefreshStatusHandler(new IHandlers.PSKCLCRefreshStatusHandler() {
	
				@Override
				public void onChange() {
					updatePSKCLCStatus();
				}
			});
		} catch (Exception e) {
			SysLog.print("OnResume->e="+e.getMessage());
		}

        presenter.onRestoreState();
		
		presenter.onRefresh(false);
		mHandler.postDelayed(mUpdateTimeTask, 0);
		
		SysLog.print("FragmentDashboard >> onResume >> !!");
		AppGlobal.getInstance().setListBarState(GlobalController.STATE_DASHBOARD);
	}
	
	
	/**
	 * Both handlers are set to null so the controller stops calling back into this paused
	 * fragment. The presenter saves its state, and the sync poll is stopped before the fragment
	 * goes out of view.
	 */
	@Override
	public void onPause() {
		super.onPause();
		try {
			GC.setJTRefreshStatusHandler(null);
			GC.setPSKCLCRefreshStatusHandler(null);
		} catch (Exception e) {
			SysLog.print("OnResume->e="+e.getMessage());
		}

        presenter.onSaveState();
		
		// The generation bump stops a poll whose background pass is already running;
		// removeCallbacks below only drops a run that is still queued.
		mSyncRunGeneration++;
		mHandler.removeCallbacks(mUpdateTimeTask);
	}
	
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			timeElapsed();
		}
	};

	// Counts pending uploads in the background, updates the sync status bar and reschedules itself every second
	private void timeElapsed() {
		// The generation is read before the work leaves the main thread and is compared again on
		// the main thread after the count comes back.
		final int generation = mSyncRunGeneration;
		GC.getAppController().postHeavyRunnable(new Runnable() {
			@Override
			public void run() {
				// The pending-upload count is read from the database on the controller's
				// heavy-work thread, and only the finished number is passed to the main thread.
				final int pendingCount = GC.getDBHelper().dbService().getTableRecordCount(Upload.getPendingCountSQL());

				GC.getAppController().postMainRunnable(new Runnable() {
					@Override
					public void run() {
						try {
							if (GC.isOnline()) {
								// Online text gains " | Syncing" while the background sync runs,
								// for example "Online | Syncing".
								tv_sync_online.setText("Online" + (GC.isBGRunning() ? " | Syncing" : ""));
							} else {
								tv_sync_online.setText("Offline");
							}

							tv_not_sync.setText(pendingCount + "");

							// The bar is shown when anything is waiting to upload or the device is
							// offline. For example, 3 pending while online shows it in yellow, and
							// 0 pending while online hides it and turns it green. The visibility
							// checks keep the appear and disappear animations from replaying every
							// second.
							if (pendingCount > 0 || !GC.isOnline()) {
								if (ll_sync_status.getVisibility() != View.VISIBLE) {
									ll_sync_status.setBackgroundResource(R.color.cl_sync_yellow);
									CFUtils.appearAnim(ll_sync_status);
								}
							} else {
								if (ll_sync_status.getVisibility() != View.GONE) {
									CFUtils.disappearAnim(ll_sync_status);
									ll_sync_status.setBackgroundResource(R.color.cl_sync_green);
								}
							}
						} catch (Exception ex) {
						}

						// The next run is posted only after this update finishes on the main
						// thread, so runs follow one another one second apart. onPause removes the
						// queued run, and a run started before onPause does not post another.
						if (generation == mSyncRunGeneration)
							mHandler.postDelayed(mUpdateTimeTask, 1000);
					}
				});
			}
		});
	}
	
	
	
    /**
     * The presenter is given this view and the shared controller; it is created in onCreate,
     * before any view callback can arrive.
     */
    @Override
    public void initializePresenter() {
        presenter = new DashBoardPresenter(this, AppGlobal.getInstance().GC);
    }
	
	/**
	 * Chooses the label text from the controller's case and step strings. No case gives "Loading
	 * data..."; a case without a step, say "Jobs", gives "Updating: Jobs"; a step "Reading" with
	 * case "Jobs" gives "Reading: Jobs".
	 */
	private void updateProgressLabel(){
		String progressCaseLabel = GC.JTREADING_CASE();
		String progressStepLabel = GC.JTREADING_STEP();
		if (StringUtilis.strIsEmpty(progressCaseLabel))
			tvLastRefresh.setText("Loading data...");
		else
		{
			if (StringUtilis.strIsEmpty(progressStepLabel))
				tvLastRefresh.setText("Updating: " + progressCaseLabel);
			else
				tvLastRefresh.setText(progressStepLabel + ": " + progressCaseLabel);
		}
		
		// showProgress calls back into this method. It makes the spinner visible first, so the
		// second call sees it visible and does not call showProgress again.
		if (GC.JTREADING() && pb_dash.getVisibility() != View.VISIBLE)
			showProgress();
	}

	/**
	 * Same label rules as updateProgressLabel, but shown in the separate secondary status line,
	 * prefixed "Syncing: " when only a case is set. An empty case hides the line. The visibility
	 * is changed only when it differs.
	 */
	private void updatePSKCLCStatus(){
		String progressCaseLabel = GC.PSKCLCREADING_CASE();
		String progressStepLabel = GC.PSKCLCREADING_STEP();
		if (StringUtilis.strIsEmpty(progressCaseLabel))
		{
			if (tv_pskclc_status.getVisibility() != View.GONE)
				tv_pskclc_status.setVisibility(View.GONE);
		}
		else
		{
			if (StringUtilis.strIsEmpty(progressStepLabel))
				tv_pskclc_status.setText("Syncing: " + progressCaseLabel);
			else
				tv_pskclc_status.setText(progressStepLabel + ": " + progressCaseLabel);
			
			if (tv_pskclc_status.getVisibility() != View.VISIBLE)
				tv_pskclc_status.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Swaps the refresh button for the spinner, disables logout and refreshes the label. Any
	 * exception from the views is swallowed.
	 */
	@Override
	public void showProgress() {
		try {
			if(pb_dash.getVisibility()!=View.VISIBLE)pb_dash.setVisibility(View.VISIBLE);
			if(bt_refresh.getVisibility()!=View.GONE)bt_refresh.setVisibility(View.GONE);
			bt_logout.setEnabled(false);
			int showState = GC.getPrfBoolean("AUTO_LOGIN_SHOW", false)?View.GONE:View.VISIBLE;
			if(bt_logout.getVisibility()!=showState) bt_logout.setVisibility(showState);
			updateProgressLabel();
		} catch (Exception e) {
		}
		
	}

	/**
	 * Reverses showProgress: spinner hidden, refresh button back, logout enabled, and the logout
	 * visibility rule applied again.
	 */
	@Override
	public void hideProgress() {
		try {
			if(pb_dash.getVisibility()!=View.GONE)pb_dash.setVisibility(View.GONE);
			if(bt_refresh.getVisibility()!=View.VISIBLE)bt_refresh.setVisibility(View.VISIBLE);
			bt_logout.setEnabled(true);
			int showState = GC.getPrfBoolean("AUTO_LOGIN_SHOW", false)?View.GONE:View.VISIBLE;
			if(bt_logout.getVisibility()!=showState) bt_logout.setVisibility(showState);
		} catch (Exception e) {
		}
	}

	/**
	 * The message appears only when it is asked for and the list is empty. dashboardData is empty
	 * only before the first refreshList, because refreshList always ends with the ServiceBridge
	 * section and its About row.
	 */
	@Override
	public void showNoItemsMessage( boolean show ) {
		try {
			int currentCnt = dashboardData.size();
			tvNoItems.setVisibility((show && currentCnt==0)?View.VISIBLE:View.GONE);
		} catch (Exception e) {
		}
	}


	/**
	 * Does nothing; this screen shows no selected date.
	 */
	@Override
	public void setCurrentDate(Calendar selectedCal) {
		
	}
	
	/**
	 * A null date shows "never". A refresh earlier the same calendar day shows only a short time;
	 * any other day shows a medium date with a short time.
	 */
	@Override
	public void setLastRefreshDate(Calendar refreshDate) {
		if(refreshDate == null){
			tvLastRefresh.setText("Data synced: "+"never");
			return;
		}
		try {
			Calendar cal = Calendar.getInstance();
			String refreshText;
			if(DateUtils.CalDateEquals(cal, refreshDate)){
				refreshText = "Data synced: " + CFUtils.fClientDate(refreshDate, DateFormat.getTimeInstance(DateFormat.SHORT));
			}else{
				refreshText = "Data synced: " + CFUtils.fClientDate(refreshDate, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT));
			}
			
			tvLastRefresh.setText(refreshText);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Snapshot of the presenter's job counts and section flags; setJobTaskList writes them and
	 * refreshList reads them.
	 */
	private Vector<DashBoardJob> jobList = new Vector<>();
	private boolean ShowTC = false;
	private boolean ShowNJ = false;
	private boolean ShowNE = false;
	private boolean ShowCF = false;
	private boolean ShowSuperV = false;
	private boolean ShowSalesRep = false;
	private boolean ShowTeamInfo = false;


	/**
	 * Parameters are positional and their order differs from the field order below (showCF comes
	 * before showNE, showTeamInfo before showSalesRep), so callers must pass them in exactly this
	 * order. A null list becomes empty. A non-null list is cloned so later changes to the caller's
	 * vector do not alter the rows. Errors from refreshList are swallowed.
	 */
	@Override
	public void setJobTaskList(Vector _jobList, boolean showTc, boolean showNJ, boolean showCF, boolean showNE,boolean showSuperV,boolean showTeamInfo,boolean showSalesRep) {
		
		if(_jobList == null)jobList = new Vector();
		else
			jobList = (Vector<DashBoardJob>)_jobList.clone();
		ShowTC = showTc;
		ShowNJ = showNJ;
		ShowNE = showNE;
		ShowCF = showCF;
		ShowSuperV = showSuperV;
		ShowSalesRep = showSalesRep;
		ShowTeamInfo = showTeamInfo;
		
			try {
				refreshList();
			} catch (Exception e) {
			}
		
	}

	/**
	 * Finishes the host activity if the fragment is still attached; when detached it returns
	 * without doing anything.
	 */
	@Override
	public void closeSelf() {
		if(getActivity() == null)return;
		getActivity().finish();
	}
	
	/**
	 * The dialog cannot be dismissed by back or by tapping outside it. The positive button opens
	 * the app's store listing through an ACTION_VIEW intent, and the neutral button only closes
	 * the dialog.
	 */
	@Override
	public void showNewerVersionAvailable() {
		if(getActivity() == null)return;
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.SBAlertDialogTheme);
		builder
		.setTitle(R.string.app_update_dialog_title)
		.setMessage(R.string.app_update_dialog_message)
		.setCancelable(false)
		.setPositiveButton(R.string.app_update_dialog_positive_text,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {      
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("market://details?id=com.bradetia.ServiceBridgeSCEO"));
					startActivity(i);                    
					}
				})
				.setNeutralButton(R.string.app_update_dialog_negative_text, null);
		builder.show();
	}
	
	/**
	 * Reads rows straight from the outer dashboardData, so refreshList must finish rebuilding that
	 * vector before notifyDataSetChanged. All bitmap icons are decoded once in the constructor and
	 * shared by every row.
	 */
	private class DashboardListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		Activity _activity;

		public DashboardListAdapter(Activity activity) {
			mInflater = LayoutInflater.from(activity);
			_activity = activity;
			jIcon1 = BitmapFactory.decodeResource(this._activity.getResources(),R.drawable.icn_jobs_due);
			jIcon2 = BitmapFactory.decodeResource(this._activity.getResources(),R.drawable.icn_jobs_done);
			jIcon3 = BitmapFactory.decodeResource(this._activity.getResources(),R.drawable.icn_job_suspended);
			jIcon4 = BitmapFactory.decodeResource(this._activity.getResources(),R.drawable.icn_jobs_total);
			jIconCR = BitmapFactory.decodeResource(this._activity.getResources(), R.drawable.icn_job_create);
			
			tIcon1 = BitmapFactory.decodeResource(this._activity.getResources(), R.drawable.icn_task_due);
			tIcon2 = BitmapFactory.decodeResource(this._activity.getResources(), R.drawable.icn_task_completed);
			tIcon3 = BitmapFactory.decodeResource(this._activity.getResources(), R.drawable.icn_task_canceled);
			tIcon4 = BitmapFactory.decodeResource(this._activity.getResources(), R.drawable.icn_task_total);
			
			tIconTC = BitmapFactory.decodeResource(this._activity.getResources(), R.drawable.icn_time);
			tIconCF = BitmapFactory.decodeResource(this._activity.getResources(), R.drawable.icn_cf);
			tIconAbout = BitmapFactory.decodeResource(this._activity.getResources(), R.drawable.icn_info);
			tDailyRoute = BitmapFactory.decodeResource(this._activity.getResources(), R.drawable.daily_route);
		}

		public int getCount() {
			return dashboardData.size();
		}

		public Object getItem(int position) {
			return dashboardData.get(position);
		}

		/**
		 * The row position doubles as the item id; ids are not stable across refreshes.
		 */
		public long getItemId(int position) {
			return position;
		}

		private Bitmap jIcon1;
		private Bitmap jIcon2;
		private Bitmap jIcon3;
		private Bitmap jIcon4;
		private Bitmap jIconCR;
		
		private Bitmap tIcon1;
		private Bitmap tIcon2;
		private Bitmap tIcon3;
		private Bitmap tIcon4;
		private Bitmap tIconTC;
		private Bitmap tIconCF;
		private Bitmap tIconAbout;
		private Bitmap tDailyRoute;
		/**
		 * Type 0 is the recycled icon, text and arrow row, and type 1 is the timesheet tracker
		 * row.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			DashboardListItem dli = dashboardData.get(position);

			// These rows are inflated fresh on every getView. Returning IGNORE_ITEM_VIEW_TYPE
			// keeps the ListView from handing their views back as convertView for another row.
			if(dli.isTimeInactive
					|| dli.isTimeTrackerActive
					|| dli.isTimeTrackerBlocked
					|| dli.isActiveTimeSheets
					|| dli.isArchivedTimeSheets) {
				return Adapter.IGNORE_ITEM_VIEW_TYPE;
			}

			if (dli.isTimeSheetTimeTracker) {
				return 1;
			}

			return 0;
		}

		/**
		 * Checks the special row kinds in a fixed order, each returning its own view, before
		 * falling through to the shared view-holder layout for separators, counts and menu rows.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	
			
			ViewHolder holder;
			DashboardListItem dli = dashboardData.get(position);

			// The active timesheets row keeps the title from its layout; the archived row uses the
			// same layout with its title text replaced.
			if (dli.isActiveTimeSheets) {
				View row = mInflater.inflate(R.layout.list_item_dashboard_time_sheets, parent, false);

				return row;
			}

			if (dli.isArchivedTimeSheets) {
				View row = mInflater.inflate(R.layout.list_item_dashboard_time_sheets, parent, false);
				((TextView)row.findViewById(R.id.list_item_dashboard_time_sheet_title_text)).setText("Archived Timesheets");

				return row;
			}

			if (dli.isTimeSheetTimeTracker) {
				// Only tracker rows share view type 1, so a non-null convertView here is an
				// earlier tracker view. All listeners are set again on each bind and point at this
				// bind's views.
				final View timesheetView = (convertView != null) ? convertView : mInflater.inflate(R.layout.list_item_dashboard_time_sheet_entry_tracker, parent, false);

				final TimeSheetService timeSheetService = CoreApplication.get().requestService(TimeSheetService.class);

				final View clockInView = timesheetView;
				final View tickerLayout = timesheetView.findViewById(R.id.list_item_dashboard_time_sheet_time_tracker_ticker_layout);
				final TextView timeCodeText = (TextView)timesheetView.findViewById(R.id.list_item_dashboard_time_sheet_time_tracker_code_text);
				final TextView tickerText = (TextView)timesheetView.findViewById(R.id.list_item_dashboard_time_sheet_time_tracker_ticker_text);
				final TextView notesText = (TextView)timesheetView.findViewById(R.id.list_item_dashboard_time_sheet_time_tracker_notes_text);

				// Opens a text dialog prefilled with the stored notes when there are any. OK
				// stores the text in the service and shows it on the row.
				notesText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EditTextDialog.Builder builder = new EditTextDialog.Builder(getActivity());
						builder.setTitle("Edit Notes");

						String curNotes = timeSheetService.getTimeSheetTrackerNotes();
						if (StringHelper.isNotEmpty(curNotes)) {
							builder.setInitialText(curNotes);
						}

						builder.setNeutralButton(R.string.dlg_cancel, null);
						builder.setPositiveButton(R.string.dlg_ok, new EditTextDialog.OnPositiveButtonClickListener() {
							@Override
							public void onClicked(String text) {
								timeSheetService.setTimeSheetTrackerNotes(text);
								notesText.setText(text);
							}
						});

						EditTextDialog editTextDialog = builder.build();
						editTextDialog.show();
					}
				});

				View cancelButton = timesheetView.findViewById(R.id.list_item_dashboard_time_sheet_time_tracker_cancel_button);
				// Asks for confirmation first. Yes stops the ticker, cancels tracking in the
				// service and returns the row to its clickable clock-in look without the ticker or
				// time code.
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
						builder.setMessage("Cancel time tracking?");
						builder.setPositiveButton(R.string.dlg_yes, new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (_currentTicker != null)
								{
									_currentTicker.canceled = true;
									_currentTicker = null;
								}

								timeSheetService.cancelTracking();

								clockInView.setClickable(true);
								clockInView.setBackgroundResource(R.drawable.list_bg_nb);

								int listMarginsHalf = getResources().getDimensionPixelOffset(R.dimen.list_margins_half);
								clockInView.setPadding(listMarginsHalf, listMarginsHalf, listMarginsHalf, listMarginsHalf);

								tickerLayout.setVisibility(View.GONE);
								timeCodeText.setVisibility(View.GONE);
							}
						});
						builder.setNegativeButton(R.string.dlg_no, null);
						builder.show();
					}
				});

				final View finishButton = timesheetView.findViewById(R.id.list_item_dashboard_time_sheet_time_tracker_finish_button);
				// Finishing starts with a customer picker, limited by the time-logging filter
				// unless time may be logged for all customers. The customer then goes to the
				// time-code dialog if no code was chosen yet. Otherwise it goes to the tag dialog
				// when the service has tags, or straight to finishTracking with no tags.
				finishButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CustomerSearchDialog customerSearchDialog = new CustomerSearchDialog();
						customerSearchDialog.setNeutralButton("Cancel", null);
						customerSearchDialog.setTitle("Select Customer");
						customerSearchDialog.setTimeLoggingFilter(!GC.allowTimeLoggingForAllCustomers());

						// A Skip button is offered only when a customer is not required; it
						// follows the same path with customer id 0.
						if (!GC.timeSheetCustomerRequired())
						{
							customerSearchDialog.setPositiveButton("Skip", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (timeSheetService.getTimeSheetTrackerCodeId() == null) {
										showTimeCodeDialog(timeSheetService, clockInView, tickerLayout, timeCodeText, 0);
									} else {
										if (!timeSheetService.getEntryTags().isEmpty()) {
											showEntryTagsDialog(timeSheetService, clockInView, tickerLayout, timeCodeText, 0, timeSheetService.getTimeSheetTrackerCodeId());
										} else {
											finishTracking(timeSheetService, clockInView, tickerLayout, timeCodeText, 0, timeSheetService.getTimeSheetTrackerCodeId(), new long[0]);
										}
									}
								}
							});
						}
						customerSearchDialog.setListener(new CustomerSearchFragment.CustomerSearchFragmentListener() {
							@Override
							public void onCustomerSelected(CeoCustomer customer) {
								if (timeSheetService.getTimeSheetTrackerCodeId() == null) {
									showTimeCodeDialog(timeSheetService, clockInView, tickerLayout, timeCodeText, customer.getCustomerID());
								} else {
									if (!timeSheetService.getEntryTags().isEmpty()) {
										showEntryTagsDialog(timeSheetService, clockInView, tickerLayout, timeCodeText, customer.getCustomerID(), timeSheetService.getTimeSheetTrackerCodeId());
									} else {
										finishTracking(timeSheetService, clockInView, tickerLayout, timeCodeText, customer.getCustomerID(), timeSheetService.getTimeSheetTrackerCodeId(), new long[0]);
									}
								}
							}

							@Override
							public void onCustomerEdit(long customerId) {
							}
						});
						// The dialog cannot be cancelled by back or outside taps; it closes
						// through its own buttons.
						customerSearchDialog.setCancelable(false);
						customerSearchDialog.show(getChildFragmentManager(), "dialog");
					}
				});

				// Tapping the idle row starts tracking. Picking a code starts the entry with that
				// code; "Later" starts it with no code, so finishing will ask for one. Cancel
				// starts nothing.
				timesheetView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
						builder.setTitle("Select Time Code");

						final List<TimeSheetEntryCode> codes = timeSheetService.getEntryCodes();

						String[] codeNames = new String[codes.size()];
						for (int i = 0; i < codes.size(); ++i) {
							codeNames[i] = codes.get(i).Name.get();
						}

						builder.setSingleChoiceItems(codeNames, -1, new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The entry is started before the code id is stored. The ticker
								// text shows the elapsed time from the start time at once, and the
								// ticker takes over one second later.
								timeSheetService.startTimeSheetEntryTracking();
								timeSheetService.setTimeSheetTrackerCodeId(codes.get(which).Id.get());

								tickerLayout.setVisibility(View.VISIBLE);

								timeCodeText.setVisibility(View.VISIBLE);
								timeCodeText.setText(codes.get(which).Name.get());

								tickerText.setText(formatTimeSheetEntryTrackerTickerText(timeSheetService.getTrackerTimeSheetEntryStartDateTime()));

								String notes = timeSheetService.getTimeSheetTrackerNotes();
								notesText.setText(StringHelper.isNotEmpty(notes) ? notes : "Notes");
								notesText.invalidate();

								_currentTicker = new TickerUpdateRunnable(timesheetView, tickerText, timeSheetService, finishButton);
								timesheetView.postDelayed(_currentTicker, 1000);

								// While tracking, the row stops taking taps, switches to the
								// framed background and keeps its padding.
								timesheetView.setClickable(false);
								timesheetView.setBackgroundResource(R.drawable.container2sides);

								int listMarginsHalf = getResources().getDimensionPixelOffset(R.dimen.list_margins_half);
								timesheetView.setPadding(listMarginsHalf, listMarginsHalf, listMarginsHalf, listMarginsHalf);

								// Finish stays disabled until the ticker sees more than 59 seconds
								// of tracking.
								finishButton.setEnabled(false);

								dialog.dismiss();
							}
						});

						builder.setNeutralButton(R.string.dlg_cancel, null);
						builder.setPositiveButton("Later", new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The code id is cleared, so finishing later will go through
								// showTimeCodeDialog.
								timeSheetService.setTimeSheetTrackerCodeId(null);

								timeCodeText.setVisibility(View.GONE);

								timeSheetService.startTimeSheetEntryTracking();

								tickerLayout.setVisibility(View.VISIBLE);
								timeCodeText.setVisibility(View.GONE);

								tickerText.setText(formatTimeSheetEntryTrackerTickerText(timeSheetService.getTrackerTimeSheetEntryStartDateTime()));

								String notes = timeSheetService.getTimeSheetTrackerNotes();
								notesText.setText(StringHelper.isNotEmpty(notes) ? notes : "Notes");
								notesText.invalidate();

								_currentTicker = new TickerUpdateRunnable(timesheetView, tickerText, timeSheetService, finishButton);
								timesheetView.postDelayed(_currentTicker, 1000);

								timesheetView.setClickable(false);
								timesheetView.setBackgroundResource(R.drawable.container2sides);

								int listMarginsHalf = getResources().getDimensionPixelOffset(R.dimen.list_margins_half);
								timesheetView.setPadding(listMarginsHalf, listMarginsHalf, listMarginsHalf, listMarginsHalf);

								finishButton.setEnabled(false);
							}
						});
						builder.show();
					}
				});

				// Restores the row on bind from the service state: notes, elapsed time, code name
				// and the active or idle look, since the view may be fresh or reused.
				String notes = timeSheetService.getTimeSheetTrackerNotes();
				notesText.setText(StringHelper.isNotEmpty(notes) ? notes : "Notes");

				if (timeSheetService.isTimeSheetEntryStarted()) {
					LocalDateTime startDateTime = timeSheetService.getTrackerTimeSheetEntryStartDateTime();
					tickerText.setText(formatTimeSheetEntryTrackerTickerText(startDateTime));

					Long timeCodeId = timeSheetService.getTimeSheetTrackerCodeId();
					if (timeCodeId != null) {
						// The stored code id is matched to a code by id to show its name.
						for (TimeSheetEntryCode code : timeSheetService.getEntryCodes()) {
							if (code.Id.get() == timeCodeId.longValue()) {
								String displayName = code.Name.get();
								timeCodeText.setText(displayName);
								timeCodeText.setVisibility(View.VISIBLE);
								break;
							}
						}
					} else {
						timeCodeText.setVisibility(View.GONE);
					}

					// A new ticker is started for this bind, posting its first update one second
					// later.
					_currentTicker = new TickerUpdateRunnable(timesheetView, tickerText, timeSheetService, finishButton);
					timesheetView.postDelayed(_currentTicker, 1000);

					timesheetView.setClickable(false);
					timesheetView.setBackgroundResource(R.drawable.container2sides);

					int listMarginsHalf = getResources().getDimensionPixelOffset(R.dimen.list_margins_half);
					timesheetView.setPadding(listMarginsHalf, listMarginsHalf, listMarginsHalf, listMarginsHalf);

					// Finish is enabled only after more than 59 whole seconds. For example, a
					// start 45 seconds ago leaves it disabled, and 60 seconds enables it; the
					// ticker enables it later if needed.
					if (startDateTime != null && Seconds.secondsBetween(startDateTime, LocalDateTime.now()).getSeconds() > 59) {
						finishButton.setEnabled(true);
					} else {
						finishButton.setEnabled(false);
					}
				} else {
					// Idle look: no ticker or code, tappable, plain list background.
					tickerLayout.setVisibility(View.GONE);
					timeCodeText.setVisibility(View.GONE);

					timesheetView.setClickable(true);
					timesheetView.setBackgroundResource(R.drawable.list_bg_nb);

					int listMarginsHalf = getResources().getDimensionPixelOffset(R.dimen.list_margins_half);
					timesheetView.setPadding(listMarginsHalf, listMarginsHalf, listMarginsHalf, listMarginsHalf);
				}

				// Remembered so the recycler listener can tell when this particular view is
				// scrapped.
				_timeSheetTrackerView = timesheetView;

				return timesheetView;
			}

			// The old time tracker row is inflated fresh each time, showing the action name, notes
			// and the duration since the action started.
			if (dli.isTimeTrackerActive) {
				final TimeTracker tt = TimeTracker.get();

				View newView = mInflater.inflate(R.layout.list_item_dashboard_time_tracker_active, parent, false);
				((TextView) newView.findViewById(R.id.list_item_dashboard_action_text)).setText(tt.getActionName());
				((TextView) newView.findViewById(R.id.list_item_dashboard_action_note_text)).setText(tt.getActionNotes());
				newView.findViewById(R.id.list_item_dashboard_stop_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						TimeTracker.get().stopStracking();
					}
				});
				// Edits the action notes in a plain EditText dialog; OK writes them to the
				// tracker, Cancel dismisses it.
				newView.findViewById(R.id.list_item_dashboard_edit_notes_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AlertDialog.Builder alert = new AlertDialog.Builder(_activity);
						final EditText input = new EditText(_activity);

						input.setText(tt.getActionNotes());
						alert.setTitle("Action notes")
								.setView(input)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										String userInput = input.getText().toString();
										tt.setActionNotes(userInput);
									}
								})
								.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});

						AlertDialog alert1 = alert.create();
						alert1.show();
					}
				});
				Calendar tst = tt.getActionStart();
				Calendar cst = Calendar.getInstance();
				
				((TextView) newView.findViewById(R.id.list_item_dashboard_action_time_text))
						.setText(DateUtils.getDurationFromStart(tst, cst, 0, false));

				// Refresh the list once per second while the tracker is shown
				synchronized (this) {
					// _updateThread allows only one pending refresh thread. It is cleared on the
					// UI thread just before notifyDataSetChanged, so the next bind of this row
					// starts another one, which gives the one-second loop. The loop stops once
					// this row is no longer in the list.
					if (_updateThread == null) {
						Runnable r = new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(1000);
									_activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											_updateThread = null;
											notifyDataSetChanged();
										}
									});
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						};

						_updateThread = new Thread(r);
						_updateThread.start();
					}
				}

				return newView;
			}
			
			// An in-progress job row showing the client, summary and job number worked out in
			// refreshList.
			if (dli.isTimeTrackerBlocked) {
				View newView = mInflater.inflate(R.layout.job_list_item_dashboard, parent, false);
				
				((TextView) newView.findViewById(R.id.job_list_item_dashboard_client_text)).setText(dli.client);
				((TextView) newView.findViewById(R.id.job_list_item_dashboard_summary_text)).setText(dli.summary);
				((TextView) newView.findViewById(R.id.job_list_item_dashboard_job_number_text)).setText(dli.jobNumber);
				
				return newView;
			}
			
			// Standard view-holder reuse for type 0 rows: views are found once when the row is
			// first inflated and taken from the tag afterwards.
			if (convertView == null){
				convertView = mInflater.inflate(R.layout.list_item_icon_text_arrow, parent, false);
				holder = new ViewHolder();

				holder.text = (TextView) convertView.findViewById(R.id.list_item_text);
				holder.title = (TextView) convertView.findViewById(R.id.list_item_text_title);
				holder.no_title  = (TextView) convertView.findViewById(R.id.list_item_text_no_title);
				holder.icon = (ImageView) convertView	.findViewById(R.id.list_item_icon);
				holder.num = (TextView) convertView	.findViewById(R.id.list_item_num);
				holder.ll3 = (LinearLayout) convertView.findViewById(R.id.ll_list_item_3);
				holder.arrow = (ImageView) convertView.findViewById(R.id.imageView1);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// A separator with a blank title, such as the ones before the supervisor and daily
			// route rows, shows the untitled spacer variant instead of the title text.
			if(dli.separator){
				holder.ll3.setVisibility(View.GONE);
				holder.title.setVisibility(View.VISIBLE);
				holder.no_title.setVisibility(View.GONE);
				if(StringUtilis.strIsEmptyOrWhiteSpace(dli.title)){
					holder.title.setVisibility(View.GONE);
					holder.no_title.setVisibility(View.VISIBLE);
				}
				holder.title.setText(dli.title);
			}else if(dli.lastItem){
				holder.ll3.setVisibility(View.GONE);
				holder.title.setVisibility(View.GONE);
				holder.no_title.setVisibility(View.VISIBLE);
			}
			else{
				// A normal row shows its count and title. The icon is chosen from the action flags
				// first, then from jType for job rows or tType for others.
				holder.ll3.setVisibility(View.VISIBLE);
				holder.title.setVisibility(View.GONE);
				holder.no_title.setVisibility(View.GONE);
				holder.num.setText(dli.num);
				holder.text.setText(dli.title);
				
				if (dli.isTimeTrackerBlocked)
					holder.arrow.setVisibility(View.GONE);
				
				if(dli.isTC || dli.isTCHistory)	holder.icon.setImageBitmap(tIconTC);
				else if (dli.isCF) holder.icon.setImageBitmap(tIconCF);
				else if (dli.isAbout) holder.icon.setImageBitmap(tIconAbout);
				else if (dli.isSuperV) holder.icon.setImageBitmap(tIcon4);
				else if (dli.isSalesRep) holder.icon.setImageBitmap(tIcon4);
				else if (dli.isTeam) holder.icon.setImageBitmap(tIconAbout);
				else if (dli.isDailyRoute) holder.icon.setImageBitmap(tDailyRoute);
				else if(dli.isTimeInactive || dli.isTimeTrackerActive) 
					holder.icon.setImageBitmap(tIconTC);
				else
				{
					if(dli.isCustomers )
						holder.icon.setImageResource(R.drawable.icon_tab_customer);
					else if(dli.isTaskNew)
						holder.icon.setImageBitmap(jIconCR);
					else if(dli.isTaskTotal)
							holder.icon.setImageBitmap(tIcon4);
					else if(dli.isTaskActive)
							holder.icon.setImageBitmap(tIcon1);
					else if(dli.isTaskCompleted)
							holder.icon.setImageBitmap(tIcon2);
					else
					{
						// Job status icons: 1 and 10 share one icon, 4 and 8 share another, 5 and
						// 7 share the create icon; other statuses set no icon here.
						if(dli.jobItem){
							switch (dli.jType) {
							case 1:
							case 10:
								holder.icon.setImageBitmap(jIcon1);
								break;
							case 4:
								holder.icon.setImageBitmap(jIcon4);
								break;
							case 5:
								holder.icon.setImageBitmap(jIconCR);
								break;
							case 7:
								holder.icon.setImageBitmap(jIconCR);
								break;
							case 8:
								holder.icon.setImageBitmap(jIcon4);
								break;
							default:
								break;
							}
						}
		
						if(!dli.jobItem)
						switch (dli.tType) {
						case 1:
							holder.icon.setImageBitmap(tIcon1);
							break;
						case 2:
							holder.icon.setImageBitmap(tIcon2);
							break;
						case 3:
							holder.icon.setImageBitmap(tIcon3);
							break;
						case 4:
							holder.icon.setImageBitmap(tIcon4);
							break;
						default:
							break;
						}
					}
				}
			}
			return convertView;
		}
		
		class ViewHolder {
			TextView text;
			TextView title;
			TextView no_title;
			TextView num;
			public ImageView arrow;
			ImageView icon;
			LinearLayout ll3;
		}
		
		/**
		 * The pending one-second refresh thread of the time tracker row, or null when none is
		 * waiting.
		 */
		Thread _updateThread = null;
	}		


	/**
	 * Rows shared between refreshList, which clears and rebuilds the vector, and the adapter,
	 * which reads it by position.
	 */
	private Vector<DashboardListItem> dashboardData = new Vector<>();
	
	/**
	 * Rebuilds every row in a fixed section order: supervisor, sales rep, customers, jobs, daily
	 * route, tasks, time cards, timesheets, custom forms, team, then ServiceBridge with About.
	 * Each section opens with a separator row, and the adapter is notified only after the rebuild
	 * is complete.
	 */
	public void refreshList() {
		dashboardData.clear();
		
		if(ShowSuperV)
		{
			DashboardListItem dli = new DashboardListItem();
			dli.separator = true;
			dli.title = "";
			dashboardData.addElement(dli);	
			
			dli = new DashboardListItem();
			dli.isSuperV = true;
			dli.separator = false;
			dli.title = getString(R.string.dashboard_supervisor);
			dashboardData.addElement(dli);
		}
		
		if(ShowSalesRep)
		{
			DashboardListItem dli = new DashboardListItem();
			dli.separator = true;
			dli.title = "";
			dashboardData.addElement(dli);	
			
			dli = new DashboardListItem();
			dli.isSalesRep = true;
			dli.separator = false;
			dli.title = getString(R.string.dashboard_represented);
			dashboardData.addElement(dli);
		}
		
		
		if (GC.allowCustomersGroup()){
			DashboardListItem dli = new DashboardListItem();
			dli.separator = true;
			dli.title = "Customers";
			dashboardData.addElement(dli);	
			
			dli = new DashboardListItem();
			dli.title = "Customers";
			dli.isCustomers = true;
			dashboardData.addElement(dli);
		}
		
		
	
		// The Jobs header appears only when there is at least one job count.
		if (jobList.size() > 0){
			DashboardListItem dli = new DashboardListItem();
			dli.separator = true;
			dli.title = getString(R.string.dashboard_jobs);
			dashboardData.addElement(dli);	
		}
		
		for (int i = 0; i < jobList.size(); i++) {
			DashBoardJob dbj = jobList.get(i);
			
			DashboardListItem dli = new DashboardListItem();
			dli.jobItem = true;
			dli.separator = false;
			// The status is stored as jType, which both the icon switch and the tap handler use.
			dli.jType = dbj.getStatus();
			switch (dbj.getStatus()) {
			case 1:
				dli.title = getString(R.string.dashboard_jobs_due_today);
				dli.num = dbj.getCount()+"";
				break;
			case 4:		
				dli.title = getString(R.string.dashboard_work_orders);
				dli.num = dbj.getCount()+"";
				break;
			case 5:
				dli.title = getString(R.string.dashboard_work_order_drafts);
				dli.num = dbj.getCount()+"";
				break;
			case 7:		
				dli.title = getString(R.string.dashboard_estimate_drafts);
				dli.num = dbj.getCount()+"";
				break;
			case 8:		
				dli.title = getString(R.string.dashboard_estimates);
				dli.num = dbj.getCount()+"";
				break;
			case 10:
				dli.title = getString(R.string.dashboard_jobs_estimates_due_today);
				dli.num = dbj.getCount()+"";
				break;
			default:
				// A status missing from this switch still gets a row, titled "???" with no count.
				dli.title= "???";
				break;
			}
			
			// Status 5 rows appear only when ShowNJ is set and status 7 rows only when ShowNE is
			// set; every other status is always added. For statuses 1, 5 and 8 with ShowNJ false,
			// only the rows for 1 and 8 are added.
			if (dbj.getStatus() == 8)
				dashboardData.addElement(dli);
			else if (dbj.getStatus() ==  5)
				{if (ShowNJ) dashboardData.addElement(dli);}
			else if (dbj.getStatus() ==  7)
				{if (ShowNE) dashboardData.addElement(dli);}
			else
				dashboardData.addElement(dli);
		}
		
		// The daily route row needs both the DAILY_ROUTE preference and at least one job count.
		if (GC.getPrfBoolean("DAILY_ROUTE", false) && jobList.size() > 0){
			DashboardListItem dli = new DashboardListItem();
			dli.separator = true;
			dli.title = "";
			dashboardData.addElement(dli);
			
			dli = new DashboardListItem();
			dli.separator = false;
			dli.title = "Daily route";
			dli.isDailyRoute = true;
			
			dashboardData.addElement(dli);
		}
		
		// The section shows when tasks exist or task creation is allowed. The total row is always
		// included; the active and completed rows only when their lists are not empty.
		if (GC.getTasks().size() > 0 || GC.allowTaskCreation()){
			DashboardListItem dli = new DashboardListItem();
			dli.separator = true;
			dli.title = getString(R.string.dashboard_tasks);
			dashboardData.addElement(dli);	
			
			dli = new DashboardListItem();
			dli.title = getString(R.string.dashboard_tasks_total);
			dli.num = String.valueOf(GC.getTasksTotal().size());
			dli.isTaskTotal = true;
			dashboardData.addElement(dli);	
			
			List<Task> activeTasks = GC.getTasksActive();
			if (activeTasks.size() > 0)
			{
				dli = new DashboardListItem();
				dli.title = "Active Tasks";
				dli.num = String.valueOf(activeTasks.size());
				dli.isTaskActive = true;
				dashboardData.addElement(dli);	
				
			}
			
			List<Task> complTasks = GC.getTasksCompleted();
			if (complTasks.size() > 0)
			{
				dli = new DashboardListItem();
				dli.title = "Completed Tasks";
				dli.num = String.valueOf(complTasks.size());
				dli.isTaskCompleted = true;
				dashboardData.addElement(dli);	
			}
		}

		// This condition is part of the one above, so whenever this row is added the Tasks section
		// is present and the row closes it.
		if (GC.allowTaskCreation())
		{
			DashboardListItem dli = new DashboardListItem();
			dli.title = "Add New Task";
			dli.num = String.valueOf(GC.getTasksNew().size());
			dli.isTaskNew = true;
			dashboardData.addElement(dli);	
		}
		
		if (ShowTC){
			DashboardListItem dli = new DashboardListItem();
			dli.separator = true;
			dli.title = getString(R.string.dashboard_tc);
			dashboardData.addElement(dli);	
	
			// Only the SB360 backend gets the tracker rows. If TimeTracker is not tracking, cached
			// jobs are scanned and each job that passes the test gets its own in-progress row.
			if (GC.IsBackendSB360())	
			{
				boolean timeTracking = false;
				boolean dashCanStart = false;
				
				timeTracking = TimeTracker.get().isTracking();
				
				if (!timeTracking)
				{
					for (Job j : (Vector<Job>)GC.getJobsCash())
						if(j.getSubStatusIDStrict() == 4 && j.isMyJob() && (GC.allowAnyTimeJobs() || (j.getStartDateTime() != null && j.getStartTimeSeconds() != null)))
						{
							dli = new DashboardListItem();
							dli.isTimeTrackerBlocked = true;
							dli.title = "Job in progress";
							
							String jinfo = "";
							if (!StringUtilis.strIsEmptyOrWhiteSpace(j.getCompanyName()))
								jinfo += (StringUtilis.strIsEmptyOrWhiteSpace(jinfo) ? "" : ", ") + j.getCompanyName().trim();
							if (!StringUtilis.strIsEmptyOrWhiteSpace(j.getCustomerName()))
								jinfo += (StringUtilis.strIsEmptyOrWhiteSpace(jinfo) ? "" : ", ") + j.getCustomerName().trim();
							dli.client = jinfo;
							
							// Type prefix: a regular job with a batch id above 0 gives "V: ", any
							// other regular job gives "WO: ", an estimate gives "EST: ", and the
							// PBT backend drops the prefix and shows the order type instead of the
							// summary.
							String type = j.isRegular() ? (j.getBatchJobID() > 0 ? "V: " : "WO: ") : "";
							type = j.isEstimate() ? "EST: " : type;
							type = GC.IsBackendPBT() ? "" : type;
							
							dli.summary = type + (GC.IsBackendPBT() ? j.getOrderType() : j.getSummary());
							// "#" is added only when the number is not blank; estimates show their
							// estimate number instead.
							dli.jobNumber = (!StringUtilis.strIsEmptyOrWhiteSpace(j.getJobNumText()) ? "#" : "") + j.getJobNumText();
							if (j.isEstimate()) dli.jobNumber = (!StringUtilis.strIsEmptyOrWhiteSpace(j.getEstimateNr()) ? "#" : "") + j.getEstimateNr();
							
							dli.jobId = j.getJobID();
							dashboardData.addElement(dli);
							timeTracking = true;
							dashCanStart  = true;
						}
				}
				else
					timeTracking = true;
				
				// No tracking and no in-progress job gives a "Clock in" row. Tracking with no
				// in-progress job gives the active tracker row. Any in-progress job leaves out
				// both rows.
				if (!timeTracking && !dashCanStart)
				{
					//not tracking
					dli = new DashboardListItem();
					dli.isTimeInactive = true;
					dli.title = "Clock in";
					dashboardData.addElement(dli);
				}
				else if (!dashCanStart)
				{
					//tracking
					dli = new DashboardListItem();
					dli.isTimeTrackerActive = true;
					dashboardData.addElement(dli);
				} 
			}
			
			// The time card and history rows are in this section whenever ShowTC is set, whatever
			// the backend.
			dli = new DashboardListItem();
			dli.isTC = true;
			dli.separator = false;
			dli.title = getString(R.string.dashboard_tc);
			dashboardData.addElement(dli);
		
			dli= new DashboardListItem();
			dli.isTCHistory = true;
			dli.separator = false;
			dli.title = "Time Cards History";
			dashboardData.addElement(dli);
		}
		
		if (GC.isTimeSheetsEnabled()) {
			DashboardListItem dli = new DashboardListItem();
			dli.separator = true;
			dli.title = "Timesheets";
			dashboardData.addElement(dli);

			TimeSheetService timeSheetService = CoreApplication.get().requestService(TimeSheetService.class);
			// Either branch adds the same tracker row. getView ignores the title for tracker rows
			// and shows the service state instead.
			if (timeSheetService.isTimeSheetEntryStarted()) {
				dli = new DashboardListItem();
				dli.title = "";
				dli.isTimeSheetTimeTracker = true;
				dashboardData.addElement(dli);
			} else {
				dli = new DashboardListItem();
				dli.title = "Clock In";
				dli.isTimeSheetTimeTracker = true;
				dashboardData.addElement(dli);
			}

			dli = new DashboardListItem();
			dli.title = "Active Timesheets";
			dli.isActiveTimeSheets = true;
			dashboardData.addElement(dli);

			dli = new DashboardListItem();
			dli.title = "Archived Timesheets";
			dli.isArchivedTimeSheets = true;
			dashboardData.addElement(dli);
		}
		
		if (ShowCF){
			DashboardListItem dli = new DashboardListItem();
			dli.separator = true;
			dli.title = getString(R.string.dashboard_cf);
			dashboardData.addElement(dli);	

			dli = new DashboardListItem();
			dli.isCF = true;
			dli.separator = false;
			dli.title = getString(R.string.dashboard_cf);
			dashboardData.addElement(dli);
		}
		
		if (ShowTeamInfo){
			DashboardListItem dli = new DashboardListItem();
			dli.separator = true;
			dli.title = "Team";
			dashboardData.addElement(dli);	

			dli = new DashboardListItem();
			dli.isTeam = true;
			dli.separator = false;
			dli.title = "Team";
			dashboardData.addElement(dli);
		}
		
		// The closing section is added on every refresh, so the list has at least these two rows
		// afterwards.
		DashboardListItem dli = new DashboardListItem();
		dli.separator = true;
		dli.title = "ServiceBridge";
		dashboardData.addElement(dli);
		
		dli = new DashboardListItem();
		dli.isAbout = true;
		dli.separator = false;
		dli.title = getString(R.string.dashboard_about);
		dashboardData.addElement(dli);
		
		adapter.notifyDataSetChanged();
	}

	
	/**
	 * Row model for the dashboard list. Its boolean flags select both the layout in getView and
	 * the action in the tap handler, and the job fields are filled only for in-progress job rows.
	 */
	static class DashboardListItem{
		protected boolean isCustomers = false;
		String title ;
		String num ;
		boolean separator = false;
		boolean lastItem = false;
		
		boolean isTC = false;
		boolean isTCHistory = false;
		boolean isCF = false;
		boolean isSuperV = false;
		boolean isSalesRep = false;
		boolean isAbout = false;
		boolean isTeam = false;
		boolean isDailyRoute = false;
		
		public boolean isTimeInactive = false;
		public boolean isTimeTrackerActive = false;
		public boolean isTimeTrackerBlocked = false;
		public String client;
		public String summary;
		public String jobNumber;
		public long jobId;
		
		public boolean isTaskNew = false;
		public boolean isTaskTotal = false;
		public boolean isTaskActive = false;
		public boolean isTaskCompleted = false;

		public boolean isTimeSheetTimeTracker = false;
		public boolean isActiveTimeSheets = false;
		public boolean isArchivedTimeSheets = false;
		
		boolean jobItem;
		int jType;
		int tType;
	}
	
	private Intent getRouteIntent() {
		return new Intent(getActivity(), DailyRouteActivity.class);
	}
	
	@Override
 	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any result other than cancelled is taken as a pick from the route screen. A missing job
		// id extra gives -1, which is then passed on as the selected job.
		if (ROUTE_REQUEST_CODE == requestCode && resultCode != Activity.RESULT_CANCELED) {
			long jobId = data.getLongExtra("com.bradetia.sb.ui.activity.DailyRouteActivity.EXTRA_KEY_JOB_ID", -1);
			onJobSelected(jobId);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Request code tying the TM-mode route launch to its result in onActivityResult.
	 */
	private static final int ROUTE_REQUEST_CODE = 654;
	
 	/**
 	 * Stores the job as selected, then shows it in the detail pane. If a detail fragment of a
 	 * known kind is already there, it is pointed at the job and refreshed; otherwise a new
 	 * FragmentJobClient is shown. The detail bar state is set to match whichever fragment ends up
 	 * in the pane.
 	 */
 	public void onJobSelected(long jobId) {
		
		GC.putSelectedJobId(jobId);
     	
     	FragmentJob rFragment = null;
     	try {
     		// The cast sits inside the try block, so when the pane holds a different fragment type
     		// the ClassCastException is caught and rFragment stays null.
     		rFragment = (FragmentJob)getFragmentManager().findFragmentById(R.id.ll_detail_fragment_place);
     	}
     	catch(Exception e) {rFragment = null;}
     	
     	if (rFragment != null) {
     		// A job fragment of a section whose visibility flag is now off is not reused, so the
     		// checks below can replace it.
     		if (!GC.JobCustomFieldsVisibleNow && rFragment instanceof FragmentJobCustomFields)
     			rFragment = null;

     		if (!GC.JobSignatureVisibleNow && rFragment instanceof FragmentJobSignature)
     			rFragment = null;

     		if (!GC.JobDrawingVisibleNow && rFragment instanceof FragmentJobSketch)
     			rFragment = null;

     		if (!GC.JobGenDocVisibleNow && rFragment instanceof FragmentJobGenDoc)
     			rFragment = null;


     	}
     		
     	// With no reusable job fragment, each other detail fragment type is tried in turn. The
     	// first one found whose visibility flag is on is given the job id, refreshes, sets the bar
     	// state, and ends the method.
     	if (rFragment == null) {
     		FragmentEquipmentItemsList eqFragment = null;

     		try {
     			eqFragment = (FragmentEquipmentItemsList)getFragmentManager().findFragmentById(R.id.ll_detail_fragment_place);
     		}
     		catch(Exception e){eqFragment = null;}
     		
     		if (eqFragment != null && GC.JobEquipmentVisibleNow) {
				AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_EQ_LIST);

				eqFragment.presenter.setCurrentJobID(jobId);
				eqFragment.presenter.refreshByJob();
     			return;
     		}
     	}

     	if (rFragment == null) {
     		FragmentJobCustomerCustomFields eqFragment = null;

     		try {
     			eqFragment = (FragmentJobCustomerCustomFields)getFragmentManager().findFragmentById(R.id.ll_detail_fragment_place);
     		}
     		catch(Exception e){eqFragment = null;}
     		
     		if (eqFragment != null  && GC.JobCustomerCustomFieldsVisibleNow) {
				AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_JOB_CuCF);

				eqFragment.presenter.setCurrentJobID(jobId);
				eqFragment.presenter.onRefresh();
     			
     			return;
     		}
     	}
     	
     	if (rFragment == null) {
     		FragmentJobCustomerNotes eqFragment = null;

     		try {
     			eqFragment = (FragmentJobCustomerNotes)getFragmentManager().findFragmentById(R.id.ll_detail_fragment_place);
     		}
     		catch(Exception e){eqFragment = null;}
     		
     		if (eqFragment != null && GC.JobCustomerNotesVisibleNow) {
				AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_JOB_Cu_Notes);

				eqFragment.presenter.setCurrentJobID(jobId);
				eqFragment.presenter.onRefresh();
				
     			return;
     		}
     	}
     	
     	if (rFragment == null) {
     		FragmentJobLocationNotes eqFragment = null;

     		try {
     			eqFragment = (FragmentJobLocationNotes)getFragmentManager().findFragmentById(R.id.ll_detail_fragment_place);
     		}
     		catch(Exception e){eqFragment = null;}
     		
     		if (eqFragment != null && GC.JobLocationNotesVisibleNow) {
				AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_JOB_Loc_Notes);

				eqFragment.presenter.setCurrentJobID(jobId);
				eqFragment.presenter.onRefresh();
				
     			return;
     		}
     	}
    	
     	if (rFragment == null) {
     		FragmentJobKBList eqFragment = null;

     		try {
     			eqFragment = (FragmentJobKBList)getFragmentManager().findFragmentById(R.id.ll_detail_fragment_place);
     		}
     		catch(Exception e){eqFragment = null;}
     		
     		if (eqFragment != null && GC.JobKBVisibleNow) {
				AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_JOB_KB_List);

				eqFragment.presenter.setCurrentJobID(jobId);
				eqFragment.presenter.onRefresh();
				
     			return;
     		}
     	}
     	
		if (rFragment == null) {
			FragmentJobAttachments eqFragment = null;

			try {
				eqFragment = (FragmentJobAttachments)getFragmentManager().findFragmentById(R.id.ll_detail_fragment_place);
			}
			catch(Exception e){eqFragment = null;}

			// Unlike the types above, an attachments fragment is reused without a visibility flag
			// check.
			if (eqFragment != null) {
				AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_JOB_Attachments);

				eqFragment.presenter.setCurrentJobID(jobId);
				eqFragment.presenter.onRefresh();

				return;
			}
		}

     	// With the help guide on, only FragmentJobClient is reused, flagged as first time after
     	// resume; any other job fragment is replaced by a new one.
     	if (GC.HelpGuideEnabled()) {
     		if (rFragment instanceof FragmentJobClient)
     			rFragment.FirstTimeAfterResume = true;
     		else
     			rFragment = null;
     	}
     	
     	// A new fragment is put in the detail pane without its presenter being given the job id
     	// here, while a reused one gets the id and refreshes. Both paths end with the fragment
     	// registered in AppGlobal and the bar state taken from its presenter.
     	if (rFragment == null) {
     		rFragment = new FragmentJobClient();
     		
     		AppGlobal.getInstance().showDetailFragment(rFragment);
     	}
     	else {

     		rFragment.presenter.setCurrentJobID(jobId);
     		rFragment.presenter.onRefresh();
     	}
     	
     	AppGlobal.getInstance().setFragmentJob(rFragment);
     	AppGlobal.getInstance().setDetailBarState(rFragment.presenter.getInWhatState());
     }

	/**
	 * Shows the team name and members when a team is assigned to the device, otherwise only the
	 * employee name.
	 */
	private void showTeamInfo() {

		if(getActivity() == null)return;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		String message;
		
		if (GC.DeviceTeamAssigned())
		{
			message = "Team: "+GC.DeviceTeamName() + "\n";
			message += "Members: "+GC.DeviceTeamMembers();
		}
		else
			message = "Employee: "+GC.DeviceEmployeeName();

		builder
		.setTitle("Device assignment")
		.setMessage(message)
		.setPositiveButton(getString(R.string.dlg_ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.dismiss();
					}
				});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();

	}

	/**
	 * Step of the finish flow used when no time code is stored yet. Picking a code closes the
	 * dialog and goes on to the tag dialog when tags exist, or to finishTracking with no tags.
	 * Cancel leaves tracking running.
	 */
	private void showTimeCodeDialog(final TimeSheetService timeSheetService, final View clockInView, final View tickerLayout, final View timeCodeText, final long customerId) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

		builder.setTitle("Select Time Code");

		final List<TimeSheetEntryCode> codes = timeSheetService.getEntryCodes();

		String[] codeNames = new String[codes.size()];
		for (int i = 0; i < codes.size(); ++i) {
			codeNames[i] = codes.get(i).Name.get();
		}

		builder.setSingleChoiceItems(codeNames, -1, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				if (!timeSheetService.getEntryTags().isEmpty())
					showEntryTagsDialog(timeSheetService, clockInView, tickerLayout, timeCodeText, customerId, codes.get(which).Id.get());
				else
					finishTracking(timeSheetService, clockInView, tickerLayout, timeCodeText, customerId, codes.get(which).Id.get(), new long[0]);
			}
		});

		builder.setNeutralButton(R.string.dlg_cancel, null);

		builder.show();
	}
	
	/**
	 * Last optional step before finishing. Starts with nothing checked and keeps the checked tag
	 * ids in currentTagIdList in the order they were checked; OK passes them as an array to
	 * finishTracking and Cancel leaves tracking running.
	 */
	private void showEntryTagsDialog(final TimeSheetService timeSheetService, final View clockInView, final View tickerLayout, final View timeCodeText, final long customerId, final long timeCodeId) {

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
		builder.setTitle("Select Entry Tags");
		
		final List<TimeSheetEntryTag> tags = timeSheetService.getEntryTags();

		final String[] tagNames = new String[tags.size()];
		for (int i = 0; i < tags.size(); ++i) {
			tagNames[i] = tags.get(i).Name.get();
		}
		
		final List<Long> currentTagIdList = new ArrayList<Long>();
		builder.setMultiChoiceItems(tagNames, null, new DialogInterface.OnMultiChoiceClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		        	TimeSheetEntryTag curTag = tags.get(which);
		            // Checking never adds an id twice and unchecking removes the first matching
		            // id; for example, checking A, then B, then unchecking A leaves [B].
		            if (isChecked) {
		               for (int i=0; i<currentTagIdList.size(); i++) {
		            	 if(currentTagIdList.get(i).longValue() == curTag.Id.get()) return;
		               }
		               
		               currentTagIdList.add(curTag.Id.get());
		            } else {
		               for (int i=0; i<currentTagIdList.size(); i++) {
			            	 if(currentTagIdList.get(i).longValue() == curTag.Id.get()) {
			            		 currentTagIdList.remove(i);
			            		 break;
			            	 }
			               }
		            }
		           }
		       });

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				long curTagsIds[] = new long[currentTagIdList.size()];
				for (int i=0; i<currentTagIdList.size(); i++) {
					curTagsIds[i] = currentTagIdList.get(i).longValue();
				}
				
				finishTracking(timeSheetService, clockInView, tickerLayout, timeCodeText, customerId, timeCodeId, curTagsIds);
			}
		});
		
		builder.setNeutralButton("Cancel", null);
		
		builder.show();
		
	}

	/**
	 * Writes customer, code and tags to the service before finishing, because
	 * finishTimeSheetTracking uses those stored values. The ticker is stopped first, then the row
	 * is reset to the idle clock-in look.
	 */
	public void finishTracking(final TimeSheetService timeSheetService, final View clockInView, final View tickerLayout, final View timeCodeText, final long customerId, final long timeCodeId, final long[] curTagsIds) {
		timeSheetService.setTimeSheetTrackerCustomerId(customerId);
		timeSheetService.setTimeSheetTrackerCodeId(timeCodeId);
		List<Long> tagIdList = new ArrayList<Long>();
		for (long tagId : curTagsIds)
			tagIdList.add(tagId);
		timeSheetService.setTimeSheetTrackerTagIds(tagIdList);

		if (_currentTicker != null)
		{
			_currentTicker.canceled = true;
			_currentTicker = null;
		}
		TimeSheetService.TrackingFinishResult result = timeSheetService.finishTimeSheetTracking();

		clockInView.setClickable(true);
		clockInView.setBackgroundResource(R.drawable.list_bg_nb);

		int listMarginsHalf = getResources().getDimensionPixelOffset(R.dimen.list_margins_half);
		clockInView.setPadding(listMarginsHalf, listMarginsHalf, listMarginsHalf, listMarginsHalf);

		tickerLayout.setVisibility(View.GONE);
		timeCodeText.setVisibility(View.GONE);
		
		// One dialog covers both warnings, joined by a newline when both flags are set.
		if (result.HadFreezedTimeSheets || result.HadOverlappingEntries) {
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
			builder.setTitle("Attention");

			String message = "";
			if (result.HadFreezedTimeSheets) {
				message = "Timecards for tracked period which fall into submitted timesheets have not been created";
			}

			if (result.HadOverlappingEntries) {
				if (result.HadFreezedTimeSheets) {
					message += "\n";
				}

				message += "Some timesheets now have overlapping time cards which will need to be fixed before submitting them";
			}

			builder.setMessage(message);
			builder.setPositiveButton(R.string.dlg_ok, null);
			builder.show();
		}
	}

	/**
	 * Formats the time elapsed since start as hours, minutes and seconds. For example, 3725
	 * seconds gives hours 1, minutes (3725-3600)/60 = 2 and seconds 5, so "01:02:05". %02d is only
	 * a minimum width, so 100 hours or more prints three digits. A null start gives an empty
	 * string.
	 */
	private static String formatTimeSheetEntryTrackerTickerText(LocalDateTime startTime) {
		if (null == startTime) {
			return "";
		}
		Seconds diff = Seconds.secondsBetween(startTime, LocalDateTime.now());

		int hours = diff.getSeconds() / 3600;
		int minutes = (diff.getSeconds() - hours * 3600) / 60;
		int seconds = diff.getSeconds() - hours * 3600 - minutes * 60;

		return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
	}
	
	/**
	 * Updates the tracker text every second by posting itself back to the row view. The canceled
	 * flag is checked only when a run starts, and once set the runnable stops rescheduling itself.
	 */
	private class TickerUpdateRunnable implements Runnable {
		private View _view;
		private TextView _tickerText;
		private TimeSheetService _timeSheetService;
		private View _finishButton;

		public boolean canceled;
		
		public TickerUpdateRunnable(View view, TextView tickerText, TimeSheetService timeSheetService, View finishButton) {
			_view = view;
			_tickerText = tickerText;
			_timeSheetService = timeSheetService;
			_finishButton = finishButton;
		}
		
		@Override
		public void run() {
			if (!canceled)
			{
				LocalDateTime tst = _timeSheetService.getTrackerTimeSheetEntryStartDateTime();
				_tickerText.setText(formatTimeSheetEntryTrackerTickerText(tst));
				// Finish is only ever enabled here, never disabled, once more than 59 seconds have
				// passed since the stored start.
				if (!_finishButton.isEnabled() && tst != null && Seconds.secondsBetween(tst, LocalDateTime.now()).getSeconds() > 59)
				{
					_finishButton.setEnabled(true);
				}
				_view.postDelayed(this, 1000);
			}
		}
	}
	
	/**
	 * The tracker row view most recently bound by getView, compared by identity in the recycler
	 * listener.
	 */
	private View _timeSheetTrackerView;
}
