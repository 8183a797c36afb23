/*
 * Shows a team member's time card days as a list, with refresh, submit, print preview, a date
 * range and signature capture, and serves as the view for a TCPresenter. onCreate sets up the
 * period calendars, the dialogs and the presenter. onCreateView inflates the layout and wires the
 * widgets. onResume asks the presenter to restore and reload, then starts a 500 ms polling loop
 * (timeElapsed) that copies the global reading flag into widget states. View callbacks such as
 * setTimeCardDaysList copy the days into theList and rebuild the static thelistData, which the
 * nested adapter draws; GC holds state shared with other screens, such as the period calendars and
 * popup flags.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.IHandlers;
import com.bradetia.IServiceBridge.data.entity.EmployeeMyTeam;
import com.bradetia.IServiceBridge.data.entity.TimeCardDay;
import com.bradetia.IServiceBridge.iview.ITCView;
import com.bradetia.IServiceBridge.presenter.TCPresenter;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

public class FragmentTC extends Fragment implements ITCView, IAView, SpinnerSelector.ISpinnerUser{

	/**
	 * Static, so every instance of this fragment shares one row list. refreshList rebuilds it from
	 * theList, the adapter reads it, and the item click handler indexes into it, treating
	 * positions past its size as the footer.
	 */
	private static Vector<ViewListItem> thelistData = new Vector<ViewListItem>();
	GlobalController GC;
	ViewListAdapter adapter;
	/**
	 * Progress bar to show loading time cards
	 */
	ProgressBar pb_tc;

	/**
	 * Progress bar to show loading time cards
	 */
	ProgressBar 	pbLoading;
	/**
	 * indicator that app is offline
	 */
	LinearLayout 	llOffline;
	/**
	 * indicator that there are time cards waiting for sync
	 */
	LinearLayout 	llSync;
	/**
	 * dialog that get visible when user preses submit
	 */
	ProgressDialog dlg;
	/**
	 * dialog that is used when user needs to be blocked for some operation that needs to be
	 * finished before he uses app again.
	 */
	ProgressDialog dlgD;
	/**
	 * shows last time of refresh
	 */
	TextView tvLastRefresh;
	/**
	 * shows sync percentage value
	 */
	TextView tv_sync_status;
	/**
	 * refresh time cards
	 */
	ImageButton bt_refresh;
	/**
	 * submit time cards
	 */
	Button btSubmit;
	/**
	 * preview time cards
	 */
	Button bt_preview;
	/**
	 * spinner used to show employees
	 */
	Spinner spin;
	/**
	 * spinner helper
	 */
	SpinnerSelector sSelector;
	/**
	 * listView holding elements for time card days
	 */
	ListView list;
	/**
	 * Built in onCreate by initializePresenter; every button, spinner and lifecycle action is
	 * passed on to it.
	 */
	TCPresenter presenter;
	LayoutInflater theInflater;
	ViewGroup theContainer;
	View thisFragmentView;

	/**
	 * Date range controls, visible only when history or a custom period is allowed (see resetUI).
	 */
	private View _dateRangeView = null;
	private Button _dateRangeFromButton = null;
	private Button _dateRangeToButton = null;

	/**
	 * The selected period. It is set from adjustTCPeriod in onCreate, edited by the date pickers
	 * and returned live by getDateFrom and getDateTo.
	 */
	private Calendar _startCal = null;
	private Calendar _endCal = null;

	/**
	 * Last value from setSyncPercentage; checkOffline shows it as "N%", or blank when it is zero.
	 */
	private int syncPerc = 0;
	
	private Handler mHandler = new Handler();
	/**
	 * Reposted by timeElapsed every 500 ms while the fragment is resumed; onPause removes it.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			timeElapsed();
		}
	};	

	/**
	 * reading state of time cards at the previous tick
	 */
	boolean prevTCReading = false;

	/**
	 * Remembered visibility of pbLoading, kept by showProgress and hideProgress so timeElapsed can
	 * restore it after a reading ends.
	 */
	int pbLoadingtVisibility = View.GONE;

	/**
	 * list of time cards days
	 */
	private Vector theList = new Vector();

	/**
	 * Result of moving the signature file; written on the background runnable and read by the
	 * main-thread runnable posted after it.
	 */
	boolean saved = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// GC must be set before the adapter gets it and before the calendars are adjusted below.
		GC = AppGlobal.getInstance().GC;
		adapter = new ViewListAdapter(getActivity());
		adapter.setGC(GC);
		
		_startCal = Calendar.getInstance();
		_endCal = Calendar.getInstance();

		// Both calendars start at the current time and are passed to adjustTCPeriod before their
		// values are copied into the global period below.
		GC.getDBHelper().adjustTCPeriod(_startCal, _endCal);
		
		// tcPeriodFrom and tcPeriodTo are created only under this condition. The date pickers
		// write into them, and the date range view is visible only under the same condition in
		// resetUI.
		if (GC.showTCHistory || GC.allowCustomTimeCardsPeriod()) {
			
			GC.tcPeriodFrom = Calendar.getInstance();
			GC.tcPeriodFrom.setTimeInMillis(_startCal.getTimeInMillis());
			int migHour = GC.tcPeriodFrom.get(Calendar.MINUTE);
			
			GC.tcPeriodTo = Calendar.getInstance();
			GC.tcPeriodTo.setTimeInMillis(_endCal.getTimeInMillis());
			migHour = GC.tcPeriodTo.get(Calendar.MINUTE);
		}

		// The options menu is offered only when GC.TM() is false.
		setHasOptionsMenu(!GC.TM());

		dlg = new ProgressDialog(getActivity());
		dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dlg.setMessage(
				getString(R.string.str_wait_processing)
				);
		dlg.setIndeterminate(true);
		dlg.setCancelable(false);

		// Blocking dialog that the presenter shows through showDownloadProgress and hides through
		// hideDownloadProgress.
		dlgD = new ProgressDialog(getActivity());
		dlgD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dlgD.setMessage("Opening...");
		dlgD.setIndeterminate(true);
		dlgD.setCancelable(false);

		// Runs last in onCreate; onResume and every click handler rely on presenter being set.
		initializePresenter();
	}

	/**
	 * Works only after onCreateView has assigned thisFragmentView.
	 */
	protected View findViewById(int id) {
		return thisFragmentView.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		theInflater = inflater;
		theContainer = container;
		// attachToRoot is false; the container only supplies layout parameters, and the fragment
		// manager attaches the view.
		thisFragmentView = theInflater.inflate(R.layout.tc, theContainer, false);
		// If inflation gives no view, the host activity is finished and no view is returned.
		if (null==thisFragmentView){
			closeSelf();
			return null;
		}
		initAndSetUI();
		return thisFragmentView;
	}
	
	// Shows the time blocks detail fragment, or refreshes it for the selected day
	private void onTCDaySelected(Calendar selDate) {
		FragmentTCBlocks tb = null;
		try{
			// Any exception, including a failed cast, is treated as there being no detail
			// fragment, so a new one is created.
			tb = (FragmentTCBlocks)getFragmentManager().findFragmentById(R.id.ll_detail_fragment_place);
		}
		catch (Exception e) {
		}
		
		if (null==tb)
		{
			// init
			tb = new FragmentTCBlocks();
			// A new detail fragment is shown without being given the date; only an existing one is
			// moved to selDate and refreshed.
			AppGlobal.getInstance().showDetailFragment(tb);
		}
		else{
			// refresh
			tb.presenter.setCurrentDate(selDate);
			tb.presenter.onRefresh();
		}
		
	}

	@Override
	public void initAndSetUI() {
		pbLoading = (ProgressBar)findViewById(R.id.pb_tc_db);
		pbLoading.setVisibility(View.GONE);
		llOffline = (LinearLayout)findViewById(R.id.ll_offline);
		llOffline.setVisibility(View.GONE);
		llSync = (LinearLayout)findViewById(R.id.ll_sync);
		llSync.setVisibility(View.GONE);

		pb_tc = (ProgressBar)findViewById(R.id.pb_tc);
		pb_tc.setVisibility(View.GONE);
		tv_sync_status = (TextView) findViewById(R.id.tv_sync_status);
		tv_sync_status.setText("");

		tvLastRefresh = (TextView) findViewById(R.id.tv_tc_last_update);
		bt_refresh = (ImageButton)findViewById(R.id.bt_tc_refresh);
		bt_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// bt_preview exists only when history is off, so this check also keeps it from
				// being null. A refresh hides the preview and clears the stored "TCLastGuid"
				// preference.
				if (!GC.showTCHistory) {
					bt_preview.setVisibility(View.GONE);
					GC.putPrfString("TCLastGuid", "");
				}
				presenter.onRefresh(true, true);
			}
		});

		spin = (Spinner) findViewById(R.id.sp_tc_employee);
		// Fills the employee spinner asynchronously; sSelector stays null until the posted
		// main-thread runnable runs.
		refreshEmplList();
		
		list = (ListView)findViewById(R.id.lv_tc_day_list);
		// The footer with submit and preview is added only when history is off; otherwise btSubmit
		// and bt_preview stay null, and each use of them checks the same flag.
		if (!GC.showTCHistory){
			View f = theInflater.inflate(R.layout.tc_footer, null, false);
			list.addFooterView(f, null, true);
			btSubmit = (Button) f.findViewById(R.id.bt_tc_submit);
			btSubmit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					presenter.onSubmitTC();
				}
			});

			bt_preview = (Button) f.findViewById(R.id.bt_tc_print);

			bt_preview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					presenter.onOpenPrintPreview();
				}
			});

			bt_preview.setVisibility(View.GONE);
		}

		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// the footer row has no list item
				final ViewListItem vli = position < thelistData.size() ? thelistData.elementAt(position) : null;
				if (null!=vli)
				{
					// Taps are ignored while time cards are being read. In TM mode, the tapped day
					// is also shown in the detail fragment.
					if (!GC.TCREADING()){
						presenter.onOpenDay(vli.TimeBlockDate);
						
						if (GC.TM())
						{
							onTCDaySelected(vli.TimeBlockDate);
						}
						
					}
				}
			}
		});
		// Assumes the host is a BaseScreen and registers a handler there, so that connectivity
		// changes re-run checkOffline.
		if (null!=getActivity())
		{
			((BaseScreen)getActivity()).myISHandler = new IHandlers.InternetStatusHandler() {	
					@Override
					public void onChange() {
						checkOffline();
					}
				};
		}			

		// Set date range
		_dateRangeView = findViewById(R.id.time_cards_fragment_date_range);
		_dateRangeFromButton = (Button)findViewById(R.id.time_cards_fragment_range_from_button);
		_dateRangeFromButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Get date picker
				DatePickerDialog dpd = new DatePickerDialog(
					getActivity(),
					new DatePickerDialog.OnDateSetListener(){
						@Override
						public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonthOfYear, int selectedDayOfMonth) {
							// Only the date fields change; the time of day set by adjustTCPeriod
							// is kept. The result is copied into tcPeriodFrom, which onCreate
							// creates only under the condition that also makes this button
							// visible.
							_startCal.set(Calendar.YEAR, selectedYear);
							_startCal.set(Calendar.MONTH, selectedMonthOfYear);
							_startCal.set(Calendar.DAY_OF_MONTH, selectedDayOfMonth);
							selectedYear = 	_startCal.get(Calendar.YEAR);
							GC.tcPeriodFrom.setTimeInMillis(_startCal.getTimeInMillis());
							selectedYear = GC.tcPeriodFrom.get(Calendar.YEAR);
							// Redraws the button labels from the updated calendars.
							resetUI();
						}
					},
					_startCal.get(Calendar.YEAR), 
					_startCal.get(Calendar.MONTH), 
					_startCal.get(Calendar.DAY_OF_MONTH)
				);
				// Show date picker
				dpd.show();
			}
		});

		_dateRangeToButton = (Button)findViewById(R.id.time_cards_fragment_range_to_button);
		_dateRangeToButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Get date picker
				DatePickerDialog dpd = new DatePickerDialog(
					getActivity(),
					new DatePickerDialog.OnDateSetListener(){
						@Override
						public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonthOfYear, int selectedDayOfMonth) {
							// As with the start date, the time of day in _endCal is kept and the
							// result is copied into tcPeriodTo.
							_endCal.set(Calendar.YEAR, selectedYear);
							_endCal.set(Calendar.MONTH, selectedMonthOfYear);
							_endCal.set(Calendar.DAY_OF_MONTH, selectedDayOfMonth);
							GC.tcPeriodTo.setTimeInMillis(_endCal.getTimeInMillis());
							selectedYear = GC.tcPeriodTo.get(Calendar.YEAR);
							resetUI();
						}
					},
					_endCal.get(Calendar.YEAR), 
					_endCal.get(Calendar.MONTH), 
					_endCal.get(Calendar.DAY_OF_MONTH)
				);
				// Show date picker
				dpd.show();
			}
		});

		resetUI();
	}

	/**
	 * Hides both banners, then sums getDirty() over the days. For example, dirty counts 0, 2, 0
	 * give 2: the offline banner appears if the app is not online without errors and no background
	 * run is active, and the sync banner appears if either is true. A total of 0 leaves both
	 * banners hidden.
	 */
	private void checkOffline() {
		llOffline.setVisibility(View.GONE);
		llSync.setVisibility(View.GONE);
		tv_sync_status.setText(Integer.toString(syncPerc) + "%");
		if (syncPerc==0) tv_sync_status.setText("");
		if (null!=theList) {
			int ds = 0;
			for (int i=0;i<theList.size();i++){
				TimeCardDay tcd = (TimeCardDay)theList.elementAt(i);
				ds += tcd.getDirty();
			}
			if (ds>0) {
				if (!AppGlobal.getInstance().GC.isOnlineNoErrors())
					if (!AppGlobal.getInstance().GC.isBGRunning()){
						llOffline.setVisibility(View.VISIBLE);
				}
				if (AppGlobal.getInstance().GC.isOnlineNoErrors() || AppGlobal.getInstance().GC.isBGRunning())
					llSync.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Builds spinner entries from the team member cache on the DB thread, then on the main thread
	 * creates or reinitialises the SpinnerSelector. It preselects the stored
	 * "TC_ACTIVE_EMPLOYEE_ID", using -1 when none is stored.
	 */
	private void refreshEmplList() {
		
		GC.getAppController().postDBRunnable(new Runnable(){
			@Override
			public void run() {
				final Vector dataSources = new Vector();
		
				for (int i=0;i<GC.get_TeamMembersCash().size();i++){
					EmployeeMyTeam empl=(EmployeeMyTeam)GC.get_TeamMembersCash().elementAt(i);
					SpinnerSelector.SpinnerDataSource ds = new SpinnerSelector.SpinnerDataSource(empl.getEmployeeID(), empl.getEmployeeName());
					dataSources.add(ds);
				}
				
				GC.getAppController().postMainRunnable(new Runnable(){
					@Override
					public void run() {
						if (null==sSelector) sSelector = new SpinnerSelector(spin, dataSources, thiss(), 1);
						else sSelector.reinit(spin, dataSources, thiss(), 1);
						
						sSelector.compile(GC.getPrfLong("TC_ACTIVE_EMPLOYEE_ID", -1L));
					}
				});
			}	
		});
	}
	/**
	 * Re-evaluates the banners, blanks the last refresh text and relabels the range buttons in
	 * medium date format.
	 */
	@Override
	public void resetUI() {
		checkOffline();
		tvLastRefresh.setText("");

		// Set date range
		_dateRangeView.setVisibility(GC.showTCHistory || GC.allowCustomTimeCardsPeriod() ? View.VISIBLE : View.GONE);
		_dateRangeFromButton.setText(
			CFUtils.fClientDate(_startCal, DateFormat.getDateInstance(DateFormat.MEDIUM))
		);
		_dateRangeToButton.setText(
			CFUtils.fClientDate(_endCal, DateFormat.getDateInstance(DateFormat.MEDIUM))
		);
	}

	@Override
	public void onResume() {
		super.onResume();
		SysLog.print("::TC:: GC.TM_POPUP_OPENED_4L=" + GC.TM_POPUP_OPENED_4L);
		// pleaseTakeSignature sets this flag in TM mode; on return from the signature screen, only
		// the list is redrawn instead of restoring state and reloading. The flag is cleared
		// afterwards, so the next resume reloads.
		if (!GC.TM_POPUP_OPENED_4L) {
			presenter.onRestoreState();
			presenter.onRefresh(false, true);
		} else {
			refreshList();
		}
		GC.TM_POPUP_OPENED_4L = false;
		// Starts the polling loop with no delay.
		mHandler.postDelayed(mUpdateTimeTask, 0);
		
		AppGlobal.getInstance().setListBarState(GlobalController.STATE_TC);
	}

	@Override
	public void onPause() {
		super.onPause();
		// State is saved and polling stopped, so timeElapsed does not keep touching views while
		// paused.
		presenter.onSaveState();
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	/**
	 * Polls the global reading flag. For example, a change from reading to not reading redraws the
	 * list and reloads the employees; a change from not reading to reading only redraws the list.
	 */
	private void timeElapsed() {

		spin.setClickable(!GC.TCREADING());
		spin.setEnabled(!GC.TCREADING());

		// Submit is enabled only when no reading is in progress, there are days and there are
		// employees.
		if (!GC.showTCHistory)
			btSubmit.setEnabled(
				!GC.TCREADING()
				&& 
				!OtherUtils.vempty(theList)
				&&
				!OtherUtils.vempty(sSelector.dataSource)
			);

		if (GC.TCREADING()){
			bt_refresh.setVisibility(View.GONE);
			pb_tc.setVisibility(View.VISIBLE);
			tvLastRefresh.setText("Updating...");
			pbLoading.setVisibility(View.GONE);
		}

		if (!GC.TCREADING()) {
			pb_tc.setVisibility(View.GONE);
			bt_refresh.setVisibility(View.VISIBLE);
			bt_refresh.setEnabled(GC.isOnline());
			pbLoading.setVisibility(pbLoadingtVisibility);
			}

		if (prevTCReading != GC.TCREADING()) refreshList();
		
		if (prevTCReading && !GC.TCREADING()) refreshEmplList();

		// Each tick sets the offline banner from isOnline alone, replacing within 500 ms whatever
		// checkOffline chose.
		llOffline.setVisibility(GC.isOnline()?View.GONE:View.VISIBLE);

		// Kept for edge detection on the next tick.
		prevTCReading = GC.TCREADING();

		mHandler.postDelayed(mUpdateTimeTask, 500);
	}

	@Override
	public void initializePresenter() {
		presenter = new TCPresenter(this, AppGlobal.getInstance().GC);
	}

	@Override
	public void showProgress() {
		pbLoading.setVisibility(View.VISIBLE);
		// Stored so timeElapsed restores the same visibility once a reading ends.
		pbLoadingtVisibility = pbLoading.getVisibility();
	}

	@Override
	public void hideProgress() {
		pbLoading.setVisibility(View.GONE);
		pbLoadingtVisibility = pbLoading.getVisibility();
	}

	@Override
	public void onSelected(long id, String name, int position) {
		// Only the employee id is passed on; name and position are dropped.
		presenter.onEmployeeSelected(id);
	}

	@Override
	public void setTimeCardDaysList(
		Vector theList, 
		String fileName) {
		// A null list is treated as empty, so the preview state and banners are still updated and
		// the list is cleared.
		if (null==theList) { 
			theList = new Vector(); 
		}

		// A shallow Vector copy, so later adds or removes on the caller's vector do not change the
		// shown days.
		this.theList = (Vector) theList.clone();
		if (!GC.showTCHistory){
			// Preview is shown only when print preview is enabled and fileName is not blank.
			if (GC.DocsPrintPreviewEnabled()){
				if (StringUtilis.strIsEmptyOrWhiteSpace(fileName))
					bt_preview.setVisibility(View.GONE);
				else 
					bt_preview.setVisibility(View.VISIBLE);
			}
			else bt_preview.setVisibility(View.GONE);
		}

		checkOffline();
		refreshList();
	}

	@Override
	public void closeSelf() {
		if (null==getActivity()) return;
		getActivity().finish();
	}

	@Override
	public void setSyncPercentage(int perc) {
		// Stored for checkOffline, which shows the value; the list is then redrawn.
		syncPerc = perc;
		
		checkOffline();
		refreshList();
	}

	@Override
	public void setLastRefreshDate(final Calendar lastRefreshDate) {

		try{
			// A refresh made today shows only a short time; any other day shows a medium date with
			// a short time. An IllegalStateException leaves the label unchanged.
			String tvstr = DateUtils.CalDateEquals(Calendar.getInstance(), lastRefreshDate)?
					"Data synced: "+CFUtils.fClientDate(lastRefreshDate, DateFormat.getTimeInstance(DateFormat.SHORT))
					:
					"Data synced: "+CFUtils.fClientDate(lastRefreshDate, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT));

			tvLastRefresh.setText(tvstr);
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * Rebuilds the shared rows from theList: weekday name ("EEEE" in the default locale), medium
	 * date ("" if formatting gives null), first and last flags, and a calendar for the day, used
	 * on click.
	 */
	private void refreshList() { 
		thelistData.clear();

		for (int i=0;i<theList.size();i++){
			TimeCardDay tcd = (TimeCardDay)theList.get(i);
			ViewListItem vli = new ViewListItem();
			vli.wday = new SimpleDateFormat("EEEE").format(tcd.getTimeCardDate().getTime());
			vli.date = CFUtils.fClientDate(tcd.getTimeCardDate(), DateFormat.getDateInstance(DateFormat.MEDIUM));
			if (null==vli.date) vli.date = "";
			vli.first = i==0;
			vli.last = (i==(theList.size()-1));
			
			vli.TimeBlockDate = DateUtils.produceNewCal(tcd.getTimeCardDate());
			
			thelistData.addElement(vli);

		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 999 is the request code used by pleaseTakeSignature. RESULT_OK saves the signature
		// through the presenter; each known error code shows its own message, and each toast
		// branch returns if there is no activity.
		if (requestCode==999)
		{
			if (resultCode==Activity.RESULT_OK){
				presenter.onSaveSignatureToDB();
			}
			if (resultCode==FragmentJobSignature.RES_ERR){
				if (null==getActivity()) return;
				Toast.makeText(getActivity(), getString(R.string.str_not_saved), Toast.LENGTH_LONG).show();
			}
			if (resultCode==FragmentJobSignature.RES_MEMORY){
				if (null==getActivity()) return;
				Toast.makeText(getActivity(), "Could not complete operation. Not enough free memory!", Toast.LENGTH_LONG).show();
			}
			if (resultCode==FragmentJobSignature.RES_EXECPTION){
				if (null==getActivity()) return;
				Toast.makeText(getActivity(), "Sorry. Could not complete operation!", Toast.LENGTH_LONG).show();
			}
			if (resultCode==FragmentJobSignature.RES_NOT_AVAILABLE){
				showNoExternalStorage();
			}
		}
	}

	@Override
	public void onSignatureSavedToDB(final String file_name) {
		// Moves the temporary "jbSigTmp.jpg" picture to file_name on the background runnable, then
		// reports whether the move succeeded to the presenter on the main thread.
		AppGlobal.getInstance().postHBRunnable(new Runnable(){
			@Override
			public void run() {
				saved = false;
				if (AppGlobal.getInstance().moveFile(
					AppGlobal.getInstance().getPictureFile("jbSigTmp.jpg"), 
					AppGlobal.getInstance().getPictureFile(file_name))){

					saved = true;

				}

				AppGlobal.getInstance().GC.getAppController().postMainRunnable(new Runnable(){

					@Override
					public void run() {
						presenter.onSignatureFileSaved(saved);
					}});
			}
		});
	}

	/**
	 * user has no external memory for saving data. Show this.
	 */
	private void showNoExternalStorage(){
		if (null==getActivity()) return;
		Toast.makeText(getActivity(), "External storage for image data is not available or readonly. Action canceled.", Toast.LENGTH_LONG).show();
	}

	@Override
	public void pleaseTakeSignature() {
		// In TM mode, both popup flags are set so that onResume redraws only the list instead of
		// reloading.
		if (GC.TM()) {
			AppGlobal.getInstance().GC.TM_POPUP_OPENED_4L = true;
			AppGlobal.getInstance().GC.TM_POPUP_OPENED_4D = true;
		}
		// The result comes back to onActivityResult with request code 999.
		startActivityForResult(new Intent(CoreApplication.get(), JobDrawSignatureView.class), 999);
	}

	@Override
	public void showSignatureNotSaved() {
		if (null==getActivity()) return;
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setMessage("SIGNATURE WAS NOT SAVED. PLEASE TRY AGAIN!")
		.setCancelable(false)
		.setPositiveButton(getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int id) {
				d.cancel();
			}
		});

		AlertDialog a = b.create();
		a.show();
	}

	@Override
	public void showTCSubmited() {
		if (null==getActivity()) return;
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setMessage("Time Card report was successfully sent.")
		.setTitle("Success!")
		.setCancelable(false)
		.setPositiveButton(getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int id) {
				d.cancel();
			}
		});
		AlertDialog a = b.create();
		a.show();
	}

	@Override
	public void showSubmitProgress() {
		// Shown by the presenter during submit; non-cancelable, so it stays until
		// hideSubmitProgress.
		if (null!=dlg)
			dlg.show();
	}

	@Override
	public void hideSubmitProgress() {
		if (null != dlg)
			dlg.dismiss();
	}
	
	@Override
	public void showDownloadProgress() {
		if (null!=dlgD)
			dlgD.show();
	}

	@Override
	public void hideDownloadProgress() {
		if (null != dlgD)
			dlgD.dismiss();			
	}

	@Override
	public void showReSubmit() {
		if (null==getActivity()) return;
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setMessage("Do you want to send the time card report again?")
		.setTitle("Resubmit")
		.setCancelable(false)
		.setPositiveButton(getString(R.string.dlg_send), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int id) {
				// Confirmation goes to the presenter; cancel only closes the dialog.
				presenter.onResubmitConfirmed();
			}
		}).setNegativeButton(getString(R.string.dlg_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int id) {
				d.cancel();
			}
		});
		AlertDialog a = b.create();
		a.show();
	}

	/**
	 * Posts a long toast on the main thread, so it can be called from any thread.
	 */
	public void testShowMsg(final String msg) {
		GC.getAppController().postMainRunnable(new Runnable(){
			@Override
			public void run() {
				Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
			}});
	}

	@Override
	public Calendar getDateFrom() {
		// Returns the live calendar, so a change made by the caller also changes the selected
		// period.
		return _startCal;
	}

	@Override
	public Calendar getDateTo() {
		return _endCal;
	}
	
	/**
	 * Returns this as an ISpinnerUser for the anonymous runnable in refreshEmplList, where this
	 * means the Runnable.
	 */
	public SpinnerSelector.ISpinnerUser thiss() {
		return this;
	}	
	
	
	/**
	 * Static nested adapter over the static thelistData; it needs GC to disable rows during
	 * reading and to choose backgrounds in history mode.
	 */
	private static class ViewListAdapter extends BaseAdapter {
		private GlobalController GC;
		private LayoutInflater mInflater;
		public ViewListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		public void setGC(GlobalController gc) {
			GC = gc;
		}

		@Override
		public int getCount() {
			return thelistData.size();
		}

		@Override
		public Object getItem(int position) {
			return thelistData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows can't be tapped while reading; without a GC, they are always enabled.
			if (null!=GC)
				return !GC.TCREADING();
			else return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.tc_list_item, null);
				holder = new ViewHolder();
				holder.wday = (TextView) convertView.findViewById(R.id.tc_list_wday);
				holder.date = (TextView) convertView.findViewById(R.id.tc_list_date);
				holder.ll3= (LinearLayout) convertView.findViewById(R.id.ll_tc_list_item);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ViewListItem vl = thelistData.get(position);
			holder.wday.setText(vl.wday);
			holder.date.setText(vl.date);
			// Background choice: a single row in history mode, being both first and last, gets
			// list_bg. Otherwise the first row gets the top background, the last row in history
			// mode gets the bottom one, and every other row gets list_bg_nb. When history is off,
			// the footer follows the last day row, and that row keeps the middle background.
			if (vl.first&&(position==(getCount()-1))&&GC.showTCHistory) holder.ll3.setBackgroundResource(R.drawable.list_bg);
			else
				if (vl.first) holder.ll3.setBackgroundResource(R.drawable.list_bg_top);
				else
					if (position==(getCount()-1)&&(GC.showTCHistory)) holder.ll3.setBackgroundResource(R.drawable.list_bg_bottom);
					else
						holder.ll3.setBackgroundResource(R.drawable.list_bg_nb);
			return convertView;
		}

		/**
		 * Caches view lookups on each recycled row view.
		 */
		static class ViewHolder {
			TextView wday;
			TextView date;
			LinearLayout ll3; 
		}
	}
	
	/**
	 * One row: weekday text, date text, position flags and the calendar handed to the presenter on
	 * click.
	 */
	static class ViewListItem{
		String wday;
		String date;
		boolean first;
		boolean last;
		
		Calendar TimeBlockDate;
	}
	
}
