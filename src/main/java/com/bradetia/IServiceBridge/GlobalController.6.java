package com.bradetia.IServiceBridge;

import com.bradetia.DebugVars;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.TimeCardBlock;
import com.bradetia.IServiceBridge.data.entity.TimeCardDay;
import com.bradetia.IServiceBridge.data.object.SystemWSParam;
import com.bradetia.IServiceBridge.iview.ILoginView;
import com.bradetia.IServiceBridge.presenter.CustomFormListPresenter;
import com.bradetia.IServiceBridge.presenter.CustomFormPresenter;
import com.bradetia.IServiceBridge.presenter.DashBoardPresenter;
import com.bradetia.IServiceBridge.presenter.EquipmentItemPresenter;
import com.bradetia.IServiceBridge.presenter.EquipmentItemsListPresenter;
import com.bradetia.IServiceBridge.presenter.JobListPresenter;
import com.bradetia.IServiceBridge.presenter.JobPaymentPresenter;
import com.bradetia.IServiceBridge.presenter.JobPresenter;
import com.bradetia.IServiceBridge.presenter.TCBlocksPresenter;
import com.bradetia.IServiceBridge.presenter.TCPresenter;
import com.bradetia.IServiceBridge.presenter.WebServicePresenter;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.cloudmessaging.CloudMessagingService;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;
import java.util.Calendar;
import java.util.Vector;

public class GlobalController {
	
	Vector registeredViews=new Vector();
	
	public Vector jobListCache=new Vector();
	public Vector tcListWork=new Vector();
	public Vector tcDListWork=new Vector();
	public static boolean dontUpdateHistory=false;
	
	/**
	 * Replaces the cached Job with a fresh copy from findJob, then asks jobPresenter to reload. An
	 * open estimate, supervisor, sales-rep or notes edit returns before both steps, so unsaved
	 * edits are not overwritten. A jobID of 0 or less, or a null cache, does nothing.
	 */
	public void refreshJobInMemory(long jobID){
	if (jobListCache!=null&&jobID>0){
		for (int i=0;i<jobListCache.size();i++){
			Job ji=(Job) jobListCache.elementAt(i);
		if (ji.getJobID()==jobID){
			//ok it's here
			if (ji.inEstimateEditMode||ji.inSupervisorEditMode||ji.inSalesRepNormalEditMode){
				SysLog.print("GC=> refreshJobInMemory job.inEstimateEditMode=true or job.inSupervisorEditMode=true return");
				return;//in edit mode can't refresh now  
			}
			//check also if in Notes edit
			if (ji.inNotesEditMode){
				SysLog.print("GC=> refreshJobInMemory job.inNotesEditMode=true return");
				return;
			}
			Job newJI=findJob(jobID);
			// If findJob returns null, the stale entry stays in the cache.
			if (newJI!=null){
				jobListCache.setElementAt(newJI, i);
			}
			// Pushes i past the end so the loop stops after the first match.
			i=jobListCache.size()+1;//quit
			}
		}
		
	//check if need to refresh anything
	if (jobPresenter==null){
		SysLog.print("GC=> refreshJobInMemory jobPresenter==null return");
		return;
	}
	try{
		SysLog.print("GC=> refreshJobInMemory");
	jobPresenter.initiateScreenDataRefresh();
	}catch (Exception e) {
	
	}
	}//jobListCache
	}
	
	public void refreshJobView(){
		if (jobPresenter!=null){
			jobPresenter.forceJobRefresh();
		}
		if (eiListPresenter!=null){
			eiListPresenter.forceJobRefresh();
		}
		
	}
	
	public void refreshDashboardData(){
		if (dashbPresenter!=null){
			dashbPresenter.onRefreshInUIThread(true);
		}
		
	}
	public void refreshDashboardList(){
		if (dashbPresenter!=null){
			dashbPresenter.refreshList();
		}
		
	}
	
	/**
	 * Posts to the main thread, so it can be called from any worker. One try covers all three
	 * presenters, so an exception from an earlier one skips the later ones.
	 */
	public void refreshJTScreenAfterUpdates(final boolean magic){
		getAppController().postMainRunnable(new Runnable() {		
			public void run() {
				try{
				if (dashbPresenter!=null){
					dashbPresenter.onRefresh(false,magic);
				}
				if (jobPresenter!=null){
					jobPresenter.initiateScreenDataRefresh();
				}
				if (jobLisPresenter!=null){
					jobLisPresenter.onRefresh(false);
				}
				}catch (Exception e) {
				}
			}
		});
		
	}
	
	public void refreshJobListView(){
		SysLog.print(":: GC.refreshJobListView jobLisPresenter="+jobLisPresenter); 
		if (jobLisPresenter!=null){
			jobLisPresenter.refreshList();
		}
		//force Dashb refresh
		if (dashbPresenter!=null){
			dashbPresenter.onRefreshInUIThread(false);
		}
		
	}
	
	
	/**
	 * Posted to the main thread like refreshJTScreenAfterUpdates. An exception in tcPresenter
	 * skips the blocks refresh.
	 */
	public void refreshTCScreenAfterUpdates(){
		getAppController().postMainRunnable(new Runnable() {
			public void run() {
				try{
				if (tcPresenter!=null){
					tcPresenter.onRefresh(false,false);
				}
				if (tcBlocksPresenter!=null){
					tcBlocksPresenter.onRefresh();
				}
				}catch (Exception e) {
				}
			}
		});
		
	}
	
	/**
	 * Matches a cached block by either ID, so an entry still holding its old ID is found after the
	 * block gets a new one. The replacement is always looked up by tbId. The day part runs even
	 * when no block matched and when tcBlocksPresenter is null.
	 */
	public void refreshTCInMemory(long tbId,long oldTimeBlockID, Calendar timeCardDate,long employeeId){
	if (tcListWork!=null){
		for (int i=0;i<tcListWork.size();i++){
			TimeCardBlock tcb=(TimeCardBlock) tcListWork.elementAt(i);
		if (tcb.getTimeBlockId()==oldTimeBlockID||tcb.getTimeBlockId()==tbId){
			//ok it's here
			TimeCardBlock newTCB=findTimeCardBlock(tbId);
			if (newTCB!=null){
				tcListWork.setElementAt(newTCB, i);
				SysLog.print("GC=> refreshTCInMemory TimeCardBlock found. replaced in tcListWork");
			}
			
			// Pushes i past the end so only the first match is replaced.
			i=tcListWork.size()+1;//quit
			}
		}
		
	//check if need to refresh anything
	if (tcBlocksPresenter==null){
		SysLog.print("GC=> refreshTCInMemory tcBlocksPresenter==null return");
	}else{
	try{
		SysLog.print("GC=> refreshTCInMemory tcBlocksPresenter");
		tcBlocksPresenter.initiateScreenDataRefresh();
	}catch (Exception e) {
		
	}
	}
	}
	
	if (tcDListWork!=null){
		//check also if Time Card Day Updated
		if (timeCardDate!=null){
		for (int i=0;i<tcDListWork.size();i++){
			TimeCardDay tcd=(TimeCardDay) tcDListWork.elementAt(i);
		// Calendar.compareTo compares the full instant, so the cached day must match timeCardDate
		// down to the millisecond, not just the same date.
		if (tcd.getTimeCardDate().compareTo(timeCardDate)==0&&tcd.getEmployeeId()==employeeId){
			//ok it's here
			TimeCardDay newTCD=findTimeCardDay(timeCardDate, employeeId);
			if (newTCD!=null){
				tcDListWork.setElementAt(newTCD, i);
				SysLog.print("GC=> refreshTCInMemory TimeCardDay found. replaced in tcDListWork");
			}
			
			i=tcDListWork.size()+1;//quit
			}
		}
		
	//check if need to refresh anything
	if (tcPresenter==null){
		SysLog.print("GC=> refreshTCInMemory tcPresenter==null return");
		return;
	}
	try{
		SysLog.print("GC=> refreshTCInMemory tcPresenter");
	tcPresenter.initiateScreenDataRefresh();
	}catch (Exception e) {
		
	}
	
	
		}
	}//time card day updated
		
	}
	
	
	public void refreshCFListView(){
		SysLog.print(":: GC.refreshCFListView CFListTPresenter="+CFListTPresenter); 
		if (CFListTPresenter!=null){
			CFListTPresenter.refreshList();
		}
	}

	public void refreshCFView(){
		SysLog.print(":: GC.refreshCFView CFPresenter="+CFPresenter); 
		if (CFPresenter!=null){
			CFPresenter.initiateScreenDataRefresh();
			}
	}
	
	public void refreshEquipmentInMemory(){
		SysLog.print(":: GC.refreshEquipmentInMemory eiListPresenter="+eiListPresenter); 
		if (eiListPresenter!=null){
			eiListPresenter.refreshList();
		}
		SysLog.print(":: GC.refreshEquipmentInMemory eiPresenter="+eiPresenter); 
		if (eiPresenter!=null){
			eiPresenter.onRefreshCurrent();
		}
	}
	
	
	
	IHandlers.InternetStatusHandler isH;

	public void setInternetStatusHandler(IHandlers.InternetStatusHandler h) {
		isH=h;
	}
	
	public void setWasRelogin(){
		LoginShowON=false;
	}
	private boolean LoginShowON=false;
	/**
	 * LoginShowON stops a burst of session failures from queuing several relogin screens. It stays
	 * true until setWasRelogin clears it.
	 */
	public void invokeRelogin(){
		if (!LoginShowON){
			LoginShowON=true;
			appController.postMainRunnable(new Runnable() {
				public void run() {
					relogin(-1, false);
				}
			});
		}
	}
	
	

	private boolean OnLine=false;
	private boolean APICallError=false;
	private boolean BGRunning=false;
	
	public void setOnline(boolean on){
			setOnline(on, true);
	}
	
	/**
	 * Wakes the background service and notifies isH only on a switch to online, or while online
	 * with APICallError set. A switch to offline changes the flag silently. With wakeup false,
	 * only isH is notified.
	 */
	public void setOnline(boolean on, boolean wakeup){
		boolean wasON=OnLine;
		OnLine=on;
		if (OnLine&&(wasON!=OnLine||APICallError)){
			if (wakeup){
			BGUpdater.getInstance().clearDelayed();
			getAppController().wakeUpBgService("From GlobalController.setOnline");
			}
			//notify isH if set
			isHOnChange();
		}
		
	}
	
	public void setAPICallError(boolean val){
		boolean wasERR=APICallError;
		APICallError=val;
		if (wasERR!=APICallError){
			isHOnChange();
		}
	}
	
	/**
	 * Notifies isH on every call, even if the value did not change.
	 */
	public void setBGRunning(boolean val){
		BGRunning=val;
		isHOnChange();
	}
	
	/**
	 * The handler is read when the runnable runs, so one set or cleared in between is used as of
	 * that moment.
	 */
	private void isHOnChange(){
		//notify isH if set
		appController.postMainRunnable(new Runnable() {
			public void run() {
				if (isH!=null){
					isH.onChange();
				}
			}
		});
	}
	
	public boolean isOnline(){
		return OnLine;
	}
	
	public boolean isOnlineNoErrors(){
		return (OnLine&&!APICallError);
	}
	
	public boolean isBGRunning(){
		return BGRunning;
	}
	
	

	

	private WebServicePresenter wsPresenter;
	
	private DataBaseHelper dbHelper;
	
	private DashBoardPresenter dashbPresenter;

	private JobListPresenter jobLisPresenter;
	private JobPresenter jobPresenter;
	private JobPaymentPresenter PaymentPresenter;
	private TCPresenter tcPresenter;
	private TCBlocksPresenter tcBlocksPresenter;
	private CustomFormPresenter CFPresenter;

	private CustomFormListPresenter CFListTPresenter;

	private EquipmentItemsListPresenter eiListPresenter;
	private EquipmentItemPresenter eiPresenter;

	public static GlobalController _psgc;
	
	/**
	 * Creates the instance on first call. initGCPublic must run before anything uses getDevice()
	 * or getAppController(), since both start out null.
	 */
	public static GlobalController GCPublic(){
		if (_psgc==null)
		  _psgc=new GlobalController();
		
		return _psgc;
	}
	
	public static void initGCPublic(IDevice device,IAppController controller){
		GlobalController gc=GCPublic();
		gc.device=device;
		gc.appController=controller;
	}
	
	
	
	private IDevice device;
	public IDevice getDevice(){
		return device;
	}
	
	private IAppController appController;
	public IAppController getAppController(){
		return appController;
	}

	public WebServicePresenter getWSP(){
		return wsPresenter;
	}
	
	public DataBaseHelper getDBHelper(){
		return dbHelper;
	}
	
	/**
	 * The database must open on the DB thread before any preference-driven routing. If it fails to
	 * open, the app-stop screen is shown.
	 */
	public void onStart(){
		SysLog.print("GC.onStart()");
		
		//put in prf AUTO_LOGIN true
		putPrfBoolean("AUTO_LOGIN", true);
		
		appController.postDBRunnable(new Runnable() {
			public void run() {
				//we need to open DB first
				if (dbHelper.createOrOpenDatabase()){
				
				boolean DEVICE_NOT_ACTIVATED=getPrfBoolean("DEVICE_NOT_ACTIVATED", true);
				String LASTDevID=getPrfString("LAST_DEVICE_ID", "~!@");
				// Activation is checked again when the device was never activated or its ID
				// differs from the one saved at the last successful check.
				if (DEVICE_NOT_ACTIVATED||!(StringUtilis.strEqual(LASTDevID, getDevice().getDeviceID(thiss())))){
					checkActive();
				}else{ //go last
					recacheLists();
					goToLastState((ILoginView)null, false);
					//send RegID as application starts
					appController.postWSRunnable(new Runnable() {		
						public void run() {
							CoreApplication.get().requestService(CloudMessagingService.class).registerWithBackend();
							
						}
					});
				}
				}else{
					//problem here with app Storage
					appController.postMainRunnable(rappStop);
				}
			}
		});
		
	}

	Runnable rappStop= new Runnable() {
		public void run() {
			showState(66);
		}
	};
	Runnable rappinactive= new Runnable() {
		public void run() {
			showState(77);
		}
	};
	
	/**
	 * PURGE_DB is set even if closeDB throws. PURGE_UPLOADS_DB is set only after the close
	 * succeeds. Any exception gives false.
	 */
	public boolean purgeDatabaseNow(){
		putPrfBoolean("PURGE_DB", true);
		try{
		getDBHelper().dbService().closeDB();
		putPrfBoolean("PURGE_UPLOADS_DB", true);
		getDBHelper().createOrOpenDatabase();
		return true;
		}catch (Exception e) {
			SysLog.print("GC=>  purgeDatabaseNow error:"+e.getMessage());
			return false;
		}
	}
	
	/**
	 * Makes a blocking web call, so it is run from the DB thread in onStart. Only a result of 1
	 * counts as active. Any other result is stored and shows the inactive screen, and so does an
	 * exception.
	 */
	private void checkActive(){
		SystemWSParam systemWSParam=new SystemWSParam(getSBAPIURL(), getDevice().getDeviceID(this));
		try {
			int ia=wsPresenter.isDeviceActive(systemWSParam);
			if (ia!=1){
				SysLog.print("LOGIN-> checkActive. result="+ia+". Will open InActive screen.");
				putPrfInteger("DEVICE_ACTIVE_CHECK_STATUS", ia);//put the check result
				appController.postMainRunnable(rappinactive);
			}else{
				//activ
				putPrfBoolean("DEVICE_NOT_ACTIVATED", false);
				putPrfString("LAST_DEVICE_ID", getDevice().getDeviceID(this));
				goToLastState((ILoginView)null, false);
			}
			} catch (Exception e) {
				dbHelper.logToDB("LoginPresenter.checkActive", e.getMessage(), 1);
				//open Inactive screen
				appController.postMainRunnable(rappinactive);
				
			}
	}
	
	/**
	 * Runs on the heavy worker and only with a valid session. The success date is stored only when
	 * the read returns true. Screens are refreshed either way.
	 */
	public void PSK_ZP_CLC_Refresh(final boolean askForMaxDate){
		appController.postHeavyRunnable(new Runnable() {
			public void run() {
				if (checkSession()){
					SysLog.print("GC=> calling dbHelper.readProdsAndServsFromWeb in Heavy Worker!");
					JTREADING(true);
					if (dbHelper.readProdsServsKitsZPCLCFromWeb(askForMaxDate, false, false, false)){
						putPrfDate("JT_LAST_REFRESH_SUCCESS_DATE", Calendar.getInstance());
					}
					JTREADING(false);
					//refresh Job and Dashboard in UI thread
					refreshJTScreenAfterUpdates(false);
				}
			}
		});
		
	}
	
	/**
	 * With LB true, only the session refresh runs: the last state is not shown and the background
	 * service is not started.
	 */
	public void goToLastState(final ILoginView view, final boolean LB){
		appController.postMainRunnable(new Runnable() {				
			public void run() {
				if (view!=null){
					view.closeSelf();
				}
				if (!LB){
					showState(getLastState());				
				}
				if (checkSession()){
					BGUpdater.getInstance().refreshJobsAndTasksAndSettings(thiss(),true);
				}
				if (!LB)
					appController.startBgService();
			}
		});//post

		
	}
	
	
	/////////////// BackStack functions  ////////////////////
	
	public void showState(int view){
		showState(view, 0);
	}
	
	/**
	 * 66 and 77 skip the session check and are not saved or registered. 0 or less means 100, and
	 * 100 becomes the dashboard (200) when a session exists. Any other view without a session goes
	 * to relogin and returns before anything is saved. Unknown views log out.
	 */
	public void showState(int view,int param){    
		if (view==66){
			appController.showAppStopView(this);
			return;
		}
		if (view==77){
			appController.showDeviceNotActiveView(this);
			return;
		}
		if (view<=0){
			view=100;
		}
		if ((view==100)){
			if (checkSession()){
				view=200;
			}
		}else{
		if (!checkSession()){
			relogin(view, true);
			return;
		}
		}
		
		// Saved and registered before the switch, so the requested view is what gets restored
		// later, even if showing it fails.
		saveLastState(view);
		registerState(view);
		//put in Prf also which is last Login Date
		this.putPrfDate("LOGIN_LAST_DATE",Calendar.getInstance());
		switch (view){
		case 100:
			logout();
			break;
		case 200:
			appController.showDashboardView(this);
			break;
		case 300:
			//see if if were in dash
			if (!TM()){
				if (!isStateRegistered(200)){
					registerState(200);
					appController.showDashboardView(this);
				}
			}
			appController.showJobListView(this,false);
			break;
		case 301:
			//see if if were in dash & Job Search and show them also
			if (!TM()){
				if (!isStateRegistered(200)){
					registerState(200);
					appController.showDashboardView(this);
				}
				if (!isStateRegistered(300)){
					registerState(300);
					appController.showJobListView(this,false);
				}
				if (!isStateRegistered(500)){
					registerState(500);
					appController.showJobView(this,500);
				}
			}
			appController.showJobListView(this,true);
			break;
		case 500:
		case 510:
		case 520:
		case 530:
		case 535:
		case 540:
		case 541:
		case 545:
		case 546:
		case 547:
		case 548:
		case 549:
		case 551:
		case 1400:
		case 1401:
		case 1402:
			//see if we were in dash & JOB
			if (!TM()){
				// With dontUpdateHistory set, the dashboard and job list are not rebuilt, but the
				// job view 500 still is.
				if (!isStateRegistered(200)&&!dontUpdateHistory){
					registerState(200);
					appController.showDashboardView(this);
				}
				if (!isStateRegistered(300)&&!dontUpdateHistory){
					registerState(300);
					appController.showJobListView(this,false);
				}
				// For 500 itself, the shown view is the job view, so it is not pushed twice.
				if (view!=500)
				if (!isStateRegistered(500)){
					registerState(500);
					appController.showJobView(this,500);
				}
			}
			appController.showJobView(this,view);
			break;
		case 550:
			//see if we were in dash & JOB & Payments
			if (!TM()){
				if (!isStateRegistered(200)){
					registerState(200);
					appController.showDashboardView(this);
				}
				if (!isStateRegistered(300)){
					registerState(300);
					appController.showJobListView(this,false);
				}
				if (!isStateRegistered(500)){
					registerState(500);
					appController.showJobView(this,500);
				}
			}
			appController.showJobPaymentList(this);
			break;
		case 555:
			//see if we were in dash & JOB & Payments & Payment List
			if (!TM()){
				if (!isStateRegistered(200)){
					registerState(200);
					appController.showDashboardView(this);
				}
				if (!isStateRegistered(300)){
					registerState(300);
					appController.showJobListView(this,false);
				}
				if (!isStateRegistered(500)){
					registerState(500);
					appController.showJobView(this,500);
				}
				if (!isStateRegistered(550)){
					registerState(550);
					appController.showJobPaymentList(this);
				}
			}
			appController.showJobPayment(this);
			break;
		case 570:
			//see if we were in dash & JOB
			if (!TM()){
				if (!isStateRegistered(200)){
					registerState(200);
					appController.showDashboardView(this);
				}
				if (!isStateRegistered(300)){
					registerState(300);
					appController.showJobListView(this,false);
				}
				if (!isStateRegistered(500)){
					registerState(500);
					appController.showJobView(this,500);
				}
			}
			appController.showJobSelectPS(this);
			break;
		case 580:
			//see if we were in dash & JOB & JOB PS
			if (!TM()){
				if (!isStateRegistered(200)){
					registerState(200);
					appController.showDashboardView(this);
				}
				if (!isStateRegistered(300)){
					registerState(300);
					appController.showJobListView(this,false);
				}
				if (!isStateRegistered(500)){
					registerState(500);
					appController.showJobView(this,500);
				}
				// The select screen 570 is put under the insert screen only when
				// VS_JOB_PS_NEW_RECORD is true.
				if (getPrfBoolean("VS_JOB_PS_NEW_RECORD",false))
					if (!isStateRegistered(570)){
						registerState(570);
						appController.showJobSelectPS(this);
					}
				}
			appController.showJobInsertPS(this);
			break;
		// No parent is rebuilt for the time card root.
		case 700:
			appController.showTCView(this,700);
			break;
		case 710:
			//check if TC
			if (!TM()){
				if (!isStateRegistered(700)){
					registerState(700);
					appController.showTCView(this,700);
				}
			}
			appController.showTCView(this,710);
			break;
		case 720:
			//check if TC & TC Detail list
			if (!TM()){
				if (!isStateRegistered(700)){
					registerState(700);
					appController.showTCView(this,700);
				}
				if (!isStateRegistered(710)){
					registerState(710);
					appController.showTCView(this,710);
				}
			}
			appController.showTCView(this,720);
			break;
		case 800:
			appController.showJobSelectCustomer(this);
			break;
		case 900:
			appController.showCustomFormsList(this,param);
			break;
		case 910:
			appController.showCustomForm(this,param);
			break;
		case 911:
			appController.showCustomFormChild(this);
			break;
		case 920:
			appController.showCustomFormSummary(this);
			break;
		case 999:
			appController.showEquipmentList(this);
			break;
		case 1000:
			appController.showEquipmentItem(this);
			break;
		case 1001:
			appController.showEquipmentSearch(this);
			break;
		case 1100:
			appController.showJobFrequency(this);
			break;
		case 1200:
			appController.showSupervisorSettings(this);
			break;
		case 1201:
			appController.showSalesRepSettings(this);
			break;
			
		case 1403:
			appController.showWonEstimateWorkOrderSchedule(this);
			break;	
		
		default:
			logout();
		}//switch
	}
	
	private void registerState(int view){
		// Adds on every call, so repeated visits leave duplicates. isStateRegistered matches by
		// value through Integer.equals.
		registeredViews.addElement(new Integer(view));
	}
	
	private boolean isStateRegistered(int view){
			return (registeredViews.indexOf(new Integer(view))>-1);
	}
	
	private void clearRegistered(){
		registeredViews.removeAllElements();
	}
	
	
	/////////////////////////////////////////////////////////
	
	public void afterPaymentRecorder(){
		// Nothing happens when no payment screen is registered. The message is logged only in
		// staging.
		if (PaymentPresenter!=null)
			(PaymentPresenter).afterPaymentRecorded(true,null, false, false);
		else{
			if (DebugVars.isStaging()){
				SysLog.print("GC=> AfterPaymentRecorder PaymentPresenter=null");
			}
		}
	}
	
	
}
