/*
 * Drives the job list screen in two modes. One is a dated, filtered list built from the local job
 * cache. The other, chosen by setIsHistoryList, is a paged history list for one location fetched
 * from the web service. Filter, date and history page are kept in preferences: onRestoreState
 * reads them and registers this presenter with GC, and onSaveState writes them back and
 * unregisters it. Database work goes to the DB queue and view updates to the main queue. Selecting
 * or creating a job stores mode flags and resets the generated-docs paging before switching to the
 * job state.
 */
package com.bradetia.IServiceBridge.presenter;

import com.bradetia.DebugVars;
import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.iview.IJobListView;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.SysLog;

import java.util.Calendar;
import java.util.Vector;

public class JobListPresenter implements IJobListView.IJobListPresenter{
	
    /**
     * Day shown in the filtered mode; the prev and next actions move it one day, and a refresh
     * from the top resets it to now.
     */
    Calendar currentDate = Calendar.getInstance();

    GlobalController GC;
    /**
     * Set when leaving to open or create a job, so that onSaveState keeps the history pages;
     * onRestoreState clears it.
     */
    private boolean closingToOpenJob = false;
    private int filter;
    private boolean isJobHistoryKind = false;
    private long jobHistoryLocId = 0;
    boolean reloginOn = false;

    private IJobListView view;
	
	public JobListPresenter(IJobListView view, GlobalController GC){
		this.view = view;
        this.GC = GC;
        onRestoreState();
	}

    public void setIsHistoryList(){
        this.isJobHistoryKind = true;
    }

    @Override
    public void getNextJobHistoryPage(boolean inBackground){


        if(reloginOn)
            return;

        // Same paging rule as the generated-docs list: the stored page is clamped to at least 0,
        // reset to 0 for a background call, then incremented, so the first call after a reset
        // requests page 1.
        int page = GC.getPrfInteger("PRF_VS_JT_LIST_FILTER_PAGE", 0);
        if(page<0)
            page = 0;

        if(inBackground)
            page = 0;

        page++;

        GC.putPrfInteger("PRF_VS_JT_LIST_FILTER_PAGE", page);
        final int requestedPage = page;

        // History mode hides all four bars.
        view.showBars(false, false, false, false);

        if(page==1){
            // Page 1 shows the cached history at once, flagged false, before the fetch returns.
            view.setJobList(GC.getJobsHistoryCache(), false);
        }

        view.showProgress();

        GC.getAppController().postWSRunnable(new Runnable() {
            @Override
            public void run() {

                // Uses the page chosen by this call, so a newer call cannot change which page this
                // fetch gets.
                int currentPage = requestedPage;

                // Ten jobs per page for jobHistoryLocId are appended to the shared cache, which is
                // then re-sorted newest first so later pages merge in order.
                Vector jobs = GC.getWSP().readHisoryJobs(GC, jobHistoryLocId, currentPage, 10);
                GC.addJobsToHistoryCache(jobs);
                GC.getAppController().SortJobsByDateDesc(GC.getJobsHistoryCache());

                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        view.setJobList(GC.getJobsHistoryCache(), true);
                    }
                });
            }
        });

    }
	
	@Override
	public void onRefresh(boolean fromTop){

        if(reloginOn)
            return;

        // History mode ignores fromTop and the date and loads the next history page instead.
        if(isJobHistoryKind){
            getNextJobHistoryPage(false);
            return;
        }

		if(fromTop){
            currentDate = Calendar.getInstance();
        }
		
		view.setCurrentDate(currentDate);

        // True for any filter outside the listed ones; DueToday and EstDueToday count as listed
        // only while work-day hours are enabled, so DueToday with them disabled gives true.
        final boolean isFalseFilter = filter != EnumSB.JobsFilter.WorkOrders && filter != EnumSB.JobsFilter.Estimates && filter != EnumSB.JobsFilter.WorkOrderDrafts && filter != EnumSB.JobsFilter.EstimateDrafts && filter != EnumSB.JobsFilter.Supervisor && filter != EnumSB.JobsFilter.SalesRepresentedJob &&
                !(filter == EnumSB.JobsFilter.DueToday && GC.isWorkDayHoursEnabled()) && !(filter == EnumSB.JobsFilter.EstDueToday && GC.isWorkDayHoursEnabled());
        // True only for the two draft filters.
        final boolean periodRight = filter == EnumSB.JobsFilter.WorkOrderDrafts || filter == EnumSB.JobsFilter.EstimateDrafts;
        boolean showIpk = GC.DisplayJobDurationAndPrice() && filter == EnumSB.JobsFilter.DueToday;
        boolean showIpkEstimate = GC.DisplayJobDurationAndPrice() && filter == EnumSB.JobsFilter.WorkOrders;

        view.showBars(isFalseFilter, periodRight, showIpk, showIpkEstimate );

        // Adding is blocked only for a sales-rep device allowed one new estimate while on
        // EstimateDrafts; ControlAddNewButtonAndSetData can block it again after the list loads.
        boolean allowAddNewJob = !( GC.DeviceSalesRepAssigned() && GC.AllowOnlyOneNewEstimate() && filter == EnumSB.JobsFilter.EstimateDrafts );
        view.AllowToAddNewJob(allowAddNewJob);


        view.setJobList(null, false);
		view.showProgress();
		
		GC.getAppController().postDBRunnable(new Runnable() {
			@Override
			public void run() {
				// Fills GC.jobListCache for the current date and filter, which the main-queue step
				// then displays.
				GC.filterCashJobs(currentDate, filter);
				
				GC.getAppController().postMainRunnable(new Runnable() {
					@Override
					public void run() {

                        ControlAddNewButtonAndSetData();

                        // One-shot flag: if a draft filter produced an empty list, a new job is
                        // started, and the flag is cleared afterwards whether or not it fired.
                        if ( GC.getPrfBoolean("VS_JT_FROM_LIST_TO_ADD_NEW", false) ){

                            if(filter==EnumSB.JobsFilter.WorkOrderDrafts && OtherUtils.vempty(GC.jobListCache)){
                                onNewJob();
                            }

                            if(filter==EnumSB.JobsFilter.EstimateDrafts && OtherUtils.vempty(GC.jobListCache)){
                                onNewJob();
                            }

                        }

                        GC.putPrfBoolean("VS_JT_FROM_LIST_TO_ADD_NEW", false);

                    }



				});
			}
		});
		
	}

    @Override
    public void refreshList(){

        // A history list is not rebuilt from the filtered local cache.
        if(isJobHistoryKind)
            return;

        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                GC.filterCashJobs(currentDate, filter);

                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        ControlAddNewButtonAndSetData();
                    }
                });
            }
        });

    }

    /**
     * Hides the add button when the sales-rep rule finds an unsubmitted estimate, then shows
     * GC.jobListCache.
     */
    private void ControlAddNewButtonAndSetData(){
        boolean dontShowplus = NotSubmitedEstimateExistsForSalesRepRole();
        view.AllowToAddNewJob(!dontShowplus);
        view.setJobList(GC.jobListCache, true);
    }

	@Override
	public void onGotoPrev() {
        //one day back
        currentDate.add(Calendar.DATE, -1);
		// Passing false keeps the shifted date instead of resetting it to now; Calendar.add
		// carries across month and year boundaries.
		onRefresh(false);
	}

	@Override
	public void onGotoNext() {
        //one day forward
        currentDate.add(Calendar.DATE, 1);
		onRefresh(false);
	}
	
	@Override
	public void onJobSelected(final long jobID, boolean firstFormToday) {

        closingToOpenJob = true;

        // onSaveState unregisters this presenter, so it is registered again right after, with
        // closingToOpenJob already set to keep the history pages.
        onSaveState();
        GC.setJobListPresenter(this, "onJobSelected");

        // With TM() true, the filtered list drops the history paging and cache here, because
        // onRestoreState does so only when TM() is false.
        if(!isJobHistoryKind && GC.TM()){
            GC.putPrfInteger("PRF_VS_JT_LIST_FILTER_PAGE", 0);
            GC.clearJobsHistoryCache();
        }

        GC.setCurrentJobHistory(isJobHistoryKind);
        GC.tempCreatedJob = null;
        // Flags follow the filter: both draft filters set VS_JOB_SHOW_NEW, and only EstimateDrafts
        // also sets VS_JOB_SHOW_NEW_ESTIMATE.
        GC.putPrfBoolean("VS_JOB_SHOW_NEW", filter == EnumSB.JobsFilter.WorkOrderDrafts || filter == EnumSB.JobsFilter.EstimateDrafts);
        GC.putPrfBoolean("VS_JOB_SHOW_NEW_ESTIMATE", filter == EnumSB.JobsFilter.EstimateDrafts);
        GC.putPrfBoolean("VS_JOB_SHOW_SUPERVISOR", filter == EnumSB.JobsFilter.Supervisor);
        GC.putPrfBoolean("VS_JOB_SHOW_REPRESENTED", filter == EnumSB.JobsFilter.SalesRepresentedJob);

        GC.putSelectedJobId(jobID);
        GC.setSelectedJobIdFirstFormToday(firstFormToday);

        // The selected job's equipment id, or -1 when the job is not found, is stored on the DB
        // queue, so it can be written after the state switch below.
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                Job j = GC.findJob(jobID);
                if(j!=null)
                    GC.putPrfLong("VS_JOB_SELECTED_EQID", j.getOSEquipID());
                else
                    GC.putPrfLong("VS_JOB_SELECTED_EQID", -1);
            }
        });

        // A stored 0 makes the generated-docs presenter's gotoJob load its first page.
        GC.putPrfInteger("PRF_VS_GD_LIST_FILTER_PAGE", 0);
        GC.clearJobLocationGenDocsCache();

        // Only when TM() is false does this presenter switch to the job state itself.
        if(!GC.TM()){
            view.callControlJobViews();
            GC.showState(GlobalController.STATE_JOB_J);
        }


	}

    private boolean NotSubmitedEstimateExistsForSalesRepRole(){

        boolean dontShowplus = false;

        // The check runs only for a sales-rep device allowed one new estimate, on EstimateDrafts,
        // with a non-empty cache. It returns true if any cached job is unsubmitted: submitted,
        // unsubmitted, submitted gives true.
        boolean areJobsForSalesrep = GC.DeviceSalesRepAssigned() && GC.AllowOnlyOneNewEstimate() && filter==EnumSB.JobsFilter.EstimateDrafts && !OtherUtils.vempty(GC.jobListCache);

        if(areJobsForSalesrep){
            dontShowplus = false;
            for(int i=0;i<GC.jobListCache.size();i++){
                Job j = (Job)GC.jobListCache.elementAt(i);
                dontShowplus = dontShowplus || (!j.isSubmited());
            }
        }

        return dontShowplus;
    }

	@Override
	public void onNewJob() {

        // Creation is refused without notice while an unsubmitted estimate exists under the
        // sales-rep rule.
        if(filter == EnumSB.JobsFilter.EstimateDrafts && NotSubmitedEstimateExistsForSalesRepRole())
            return;

        closingToOpenJob = true;
        GC.setJobListPresenter(this, "onNewJob");
		
        // The blank job is held in GC.tempCreatedJob, and selected job id 0 marks the selection as
        // new.
        GC.tempCreatedJob = new Job(true);
        GC.tempCreatedJob.initiateBlank(filter);
        GC.putPrfBoolean("VS_JOB_SHOW_NEW", true);
        GC.putPrfBoolean("VS_JOB_SHOW_NEW_ESTIMATE", filter == EnumSB.JobsFilter.EstimateDrafts);
        GC.putPrfBoolean("VS_JOB_SHOW_SUPERVISOR", false);
        GC.putPrfBoolean("VS_JOB_SHOW_REPRESENTED", false);

        GC.putSelectedJobId(0);

        GC.putPrfInteger("PRF_VS_GD_LIST_FILTER_PAGE", 0);
        GC.clearJobLocationGenDocsCache();

        if(!GC.TM()){
            view.callControlJobViews();
            GC.showState(GlobalController.STATE_JOB_J);
        }

	}

    @Override
    public void onShowSupervisorSettings() {
        GC.getAppController().showSupervisorSettings(GC);
    }

    public void onShowSalesRepSettings() {
        GC.getAppController().showSalesRepSettings(GC);
    }

	
	@Override
	public void onShowJobListFilter() {
        view.showJobsFilter();
	}

    public void onShowEstimatesListFilter(){
        view.onShowEstimatesListFilter();
    }
	
	
	@Override
	public void deleteJob(final long jobId) {
		

		
		// Computed before the delete so that it reflects whether the removed job is the one on
		// display.
		final boolean deletedCurrentJob = (GC.getSelectedJobId() ==  jobId && GC.SomeJobViewIsDisplayed());
		
		GC.getAppController().postDBRunnable(new Runnable() {
			
			@Override
			public void run() {
				GC.getDBHelper().deleteJob(jobId);
				
				GC.getAppController().postMainRunnable(new Runnable() {
					
					@Override
					public void run() {
						onRefresh(false);
						
					    // With TM() true and the displayed job deleted, the view is asked to show
					    // a new job in its place.
					    if(GC.TM() && deletedCurrentJob){

                                if(DebugVars.isStaging())
                                    SysLog.print("Show new job!");

                                view.OnNewJob();
						}
                        else{
                                if(DebugVars.isStaging())
                                    SysLog.print("DO NOT Show new job!");
                        }

					}
				});
			}
		});
		
	}
	
	/**
	 * Any value that isJobsFilterValid rejects falls back to WorkOrders.
	 */
	public static int correctFilter(int value){
		if(!EnumSB.isJobsFilterValid(value))
			return EnumSB.JobsFilter.WorkOrders;
		else
			return value;
	}

    @Override
    public void onRestoreState() {
    	closingToOpenJob = false;
        reloginOn = false;
    	
        if(!GC.checkSession()){
            GC.relogin(-1, false);
            reloginOn = true;
            return;
        }

        // The raw value is kept so the Supervisor check below tests what was stored rather than
        // the corrected filter.
        final int savedFilter = GC.getPrfInteger("VS_JT_LIST_FILTER", -1);
        setFilter(correctFilter(savedFilter));


        // With Supervisor saved and no substatus list stored ("x" being the default read here), a
        // default list of ids 1, 4, 2, 3 and -1 is written, each wrapped by dressIdTag.
        if(savedFilter == EnumSB.JobsFilter.Supervisor && StringUtilis.strEqual("x", GC.getPrfString("SUPERVISOR_ROLE_SUBSTATUSES", "x"))){
            String defaultSubstatuses =
                    StringUtilis.dressIdTag(1)+
                    StringUtilis.dressIdTag(4)+
                    StringUtilis.dressIdTag(2)+
                    StringUtilis.dressIdTag(3)+
                    StringUtilis.dressIdTag(-1);
            GC.putPrfString("SUPERVISOR_ROLE_SUBSTATUSES", defaultSubstatuses);
        }

    	// The saved date defaults to now.
    	currentDate = GC.getPrfDate("VS_JT_LIST_DATE", Calendar.getInstance());


        // In the filtered mode with TM() false, history paging and cache are reset on every
        // restore.
        if(!isJobHistoryKind && !GC.TM()){
            GC.putPrfInteger("PRF_VS_JT_LIST_FILTER_PAGE", 0);
            GC.clearJobsHistoryCache();
        }

        if(isJobHistoryKind){
            jobHistoryLocId = GC.getPrfLong("PRF_VS_JT_LIST_FILTER_LOC_ID", 0);
        }

        GC.setJobListPresenter(this, "onRestoreState");
    }

    @Override
    public void onSaveState() {
        GC.saveLastState(GlobalController.STATE_JOB_LIST);
        GC.putPrfInteger("VS_JT_LIST_FILTER", filter);
        GC.putPrfDate("VS_JT_LIST_DATE", currentDate);
        GC.setJobListPresenter(null, "onSaveState");

        // Leaving history mode other than to open a job drops its pages and cache, unless TM() is
        // true.
        if(isJobHistoryKind && !GC.TM() && !closingToOpenJob){
            GC.putPrfInteger("PRF_VS_JT_LIST_FILTER_PAGE", 0);
            GC.clearJobsHistoryCache();
        }
    }
    
    public void restoreJobListPresenter(){
        GC.setJobListPresenter(this, "restoreJobListPresenter");
    }


    private void setFilter(int f){
    	// Correcting here as well means that any caller's value leaves the stored filter and the
    	// view's title in agreement.
    	filter = correctFilter(f);
    	view.setFilterTitle(filter);
    }
}
