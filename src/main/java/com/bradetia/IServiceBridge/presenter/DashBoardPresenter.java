/*
 * Drives the dashboard screen: it refreshes the job and task list and routes the user to jobs,
 * time cards, custom forms, settings or logout. A refresh sets the dates and progress on the
 * calling thread, does the database work on the DB thread, then posts the list, flags and progress
 * state back to the main thread. Navigation methods store filter and state values in preferences
 * before calling showState, so the next screen can read them. The presenter registers with
 * GlobalController on construction and restore and unregisters in onSaveState.
 */
package com.bradetia.IServiceBridge.presenter;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.Upload;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.iview.IDashBoardView;
import com.bradetia.ServiceBridge.cloudmessaging.CloudMessagingService;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;

import java.util.Calendar;
import java.util.Vector;

public class DashBoardPresenter implements IDashBoardView.IDashboardPresenter {
    
    private IDashBoardView view;
    GlobalController GC;
    boolean reloginOn = false;

    public DashBoardPresenter(IDashBoardView ivw, GlobalController gc) {
        this.view = ivw;
        this.GC = gc;
        onRestoreState();
        this.GC.setDashBoardPresenter(this);
    }

    /**
     * Posts onRefresh to the main thread, since onRefresh touches the view before its own DB work
     * is posted.
     */
    public void onRefreshInUIThread(final boolean userRequested) {
        this.GC.getAppController().postMainRunnable(new Runnable() {
            @Override
            public void run() {
                onRefresh(userRequested);
            }
        });
    }

    /**
     * With fromCache true, reuses the cached dashboard jobs without touching dates, progress,
     * preferences or uploads; only the list and the no-items message are updated on the main
     * thread.
     */
    public void onRefresh(boolean userRequested, boolean fromCache) {
        if (fromCache) {
            final Vector fJobs = this.GC.GetDashboardJobsCash();
            final boolean noJobs = (fJobs == null ? 0 : fJobs.size()) == 0;
            final boolean showCF = this.GC.ShowFormsOnDashboard();
            this.GC.refreshTasks();
            final boolean showNo = noJobs;
            this.GC.getAppController().postMainRunnable(new Runnable() {
                @Override
                public void run() {
                    view.setJobTaskList(fJobs, GC.TimeCardsEnabled(), GC.AllowNewJob(), showCF, GC.allowNewEstimate(), GC.SupervisorRoleEnabled(), GC.AllowViewCoworkers() && !GC.DeviceSalesRepAssigned(),GC.DeviceSalesRepAssigned());
                    view.showNoItemsMessage(showNo);
                }

            });
        } else {
            onRefresh(userRequested);
        }
    }

    @Override
    public void onRefresh(boolean userRequested) {
        if (reloginOn) {
            return;
        }
        view.setCurrentDate(Calendar.getInstance());
        view.setLastRefreshDate(this.GC.getPrfDate("JT_LAST_REFRESH_SUCCESS_DATE", null));
        view.showProgress();

        // Only the first refresh after the flag is set shows an empty list with the permission
        // flags and forms hidden, before any data loads.
        if (GC.firstDashboardRefresh) {
            GC.firstDashboardRefresh = false;
            view.setJobTaskList(null, GC.TimeCardsEnabled(), GC.AllowNewJob(), false, GC.allowNewEstimate(), GC.SupervisorRoleEnabled(),GC.AllowViewCoworkers() && !GC.DeviceSalesRepAssigned(),GC.DeviceSalesRepAssigned());
        }

        SysLog.print("Dashboard onRefresh(" + userRequested + ")");
        // After a database purge the list is cleared with every option off and the refresh is
        // forced to count as user requested, so the web read below runs; the flag is then cleared
        // whether or not it was set.
        if (this.GC.getPrfBoolean("PURGED_DB", false)) {
            SysLog.print("Dashboard PURGED_DB. Clear View");
            view.setJobTaskList(null, false, false, false, false, false,false, false);
            userRequested = true;
        }
        this.GC.putPrfBoolean("PURGED_DB", false);

        // The web read starts here, before the DB runnable is posted.
        if (userRequested) {
            this.GC.getDBHelper().readJobsTasksSettingsFromWeb(true);
        }

        final boolean userRequestedFinal = userRequested;

        this.GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                if (userRequestedFinal) {

                    // Resets upload retry counts and wakes the background service; a failure is
                    // only printed and the refresh goes on.
                    try {
                        GC.getDBHelper().dbService().executePlainSQL(Upload.getResetRetryCount());
                        GC.getAppController().wakeUpBgService("from DashBoardPresenter");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // The time card cache is only cleared when no time card screen is active.
                if (GC.isTCScreenActive()) {
                    SysLog.print("Some TC Screen is active. TC Cache will not be cleared");
                } else {
                    GC.cleanTCCash();
                }

                final Vector fJobs = GC.GetDashboardJobsCash();
                final boolean noJobs = (fJobs == null ? 0 : fJobs.size()) == 0;
                final boolean showCF = GC.ShowFormsOnDashboard();
                GC.refreshTasks();
                final boolean showNo = noJobs;
                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        view.setLastRefreshDate(GC.getPrfDate("JT_LAST_REFRESH_SUCCESS_DATE", null));
                        view.setJobTaskList(fJobs, GC.TimeCardsEnabled(), GC.AllowNewJob(), showCF, GC.allowNewEstimate(), GC.SupervisorRoleEnabled(),GC.AllowViewCoworkers() && !GC.DeviceSalesRepAssigned(),GC.DeviceSalesRepAssigned());
                        view.showNoItemsMessage(showNo);
                        view.hideProgress();

                        // Progress is shown again while JTREADING is true, so the spinner stays up
                        // after this refresh ends.
                        if (GC.JTREADING()) {
                            view.showProgress();
                        }

                        // Old files are deleted only when the last clear date is not young enough
                        // for the limit of 30, and that date is then reset to now.
                        if (!GC.isDateYoungEnough("LAST_OLD_FILES_CLEAR", 30)) {
                            GC.getAppController().deleteOldSBFiles();
                            GC.putPrfDate("LAST_OLD_FILES_CLEAR", Calendar.getInstance());
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onGotoJob(int status) {
        // Stores the filter and today's date for the job list; both draft filters set
        // VS_JT_FROM_LIST_TO_ADD_NEW true, and every other status sets it false.
        this.GC.putPrfInteger("VS_JT_LIST_FILTER", status);
        this.GC.putPrfDate("VS_JT_LIST_DATE", Calendar.getInstance());
        if (status == EnumSB.JobsFilter.WorkOrderDrafts || status == EnumSB.JobsFilter.EstimateDrafts) {
            this.GC.putPrfBoolean("VS_JT_FROM_LIST_TO_ADD_NEW", true);
        } else {
            this.GC.putPrfBoolean("VS_JT_FROM_LIST_TO_ADD_NEW", false);
        }
        this.GC.showState(GlobalController.STATE_JOB_LIST);
    }

    @Override
    public void onGotoTC() {
        // Clears history mode and any chosen period before the state change; with custom periods
        // allowed, TCLastGuid is cleared after showState.
        this.GC.showTCHistory = false;
        this.GC.tcPeriodFrom = null;
        this.GC.tcPeriodTo = null;
        this.GC.showState(GlobalController.STATE_TC);

        if (this.GC.allowCustomTimeCardsPeriod()) {
            this.GC.putPrfString("TCLastGuid", "");
        }
    }

    public void onGotoTCHistory() {
        // Same as onGotoTC but in history mode, and TCLastGuid is left unchanged.
        this.GC.showTCHistory = true;
        this.GC.tcPeriodFrom = null;
        this.GC.tcPeriodTo = null;
        this.GC.showState(GlobalController.STATE_TC);
    }

    @Override
    public void onGotoCF() {
        this.GC.showState(GlobalController.STATE_CUSTOM_FORMS_LIST, EnumSB.FormTypes.Dashboard);
    }

    @Override
    public void onRestoreState() {
        reloginOn = false;
        // Registers before the session check, so the presenter stays registered even when a
        // relogin starts.
        this.GC.setDashBoardPresenter(this);
        if (!this.GC.checkSession()) {
            this.GC.relogin(-1, false);
            reloginOn = true;
            return;
        }
    }

    @Override
    public void onSaveState() {
        // Unregisters so GlobalController no longer holds this presenter, and records the
        // dashboard as the last state.
        this.GC.setDashBoardPresenter(null);
        this.GC.saveLastState(GlobalController.STATE_DASHBOARD);
    }

    @Override
    public void onLogout() {
        // Closes the view before logging out, then stops cloud messages through the application's
        // service lookup.
        this.view.closeSelf();
        this.GC.logout();
        CoreApplication.get().requestService(CloudMessagingService.class).stopCloudMessages();
    }

    @Override
    public void onShowSettings() {
        GC.getAppController().showSettingsView(this.GC);
    }

    public void refreshList() {
        // Only delegates to the view; no data is reloaded here.
        view.refreshList();
    }
}
