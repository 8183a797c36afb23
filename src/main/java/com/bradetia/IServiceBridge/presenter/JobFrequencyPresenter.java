/*
 * Loads the selected job for the job frequency screen off the main thread and saves it as a new
 * job on submit. The constructor calls onRestoreState, which either starts a relogin and sets
 * reloginOn, so that onRefresh does nothing, or records the selected job id. onRefresh clears
 * theJob and looks it up on the DB queue. If the job is not found and the new-job flow is active,
 * it falls back to GC.tempCreatedJob; if theJob is still null on the main thread, the view is
 * closed. onSubmit saves on the DB queue and then notifies and closes the view on the main thread.
 */
package com.bradetia.IServiceBridge.presenter;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.iview.IJobFrequencyView;
import com.bradetia.SysLog;

public class JobFrequencyPresenter implements IJobFrequencyView.IJobFrequencyPresenter {

    private IJobFrequencyView view;
    GlobalController GC;

    //The following are the job that is currently selected
    Job theJob;
    /**
     * Stays -1 until onRestoreState reads the selected id, and remains -1 when a relogin starts
     * instead.
     */
    long jobID= -1;

    boolean reloginOn = false;

    public JobFrequencyPresenter(IJobFrequencyView view, GlobalController gc) {

        this.view = view;
        GC = gc;
        onRestoreState();

    }

    @Override
    public void onSaveNot() {
        if(theJob==null) return;
    }

    @Override
    public void onSubmit() {
        if(theJob==null) return;
        view.showSaveProgress();
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {

                GC.getDBHelper().saveNewJob(theJob);

                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        view.notifySaved();
                        view.closeSelf();
                    }
                });
            }
        });
    }

    @Override
    public void onRefresh() {

        if(reloginOn) {
            //Relogin is in progress
            return;
        }

        // Cleared first, so onSubmit returns without saving while the lookup is pending.
        theJob=null;

        view.showProgress();

        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    theJob = GC.findJob(jobID);
                } catch (Exception e) {
                    SysLog.print("JobPaymentPresenter.onRefresh cought error! " + e.getMessage());
                }
                // What if it could not be found in the database?
                if (theJob == null && JobPresenter.FromNewJobCame(GC)) {
                    theJob=GC.tempCreatedJob;
                }

                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {

                        view.hideProgress();

                        if(theJob==null) {
                            view.closeSelf();
                            return;
                        }

                        view.setJobData(theJob);


                    }
                });
            }
        });
    }

    @Override
    public void onRestoreState() {

        reloginOn=false;


        if(GC.checkSession()==false) {
            GC.relogin(-1,false);
            reloginOn = true;
            return;
        }
        jobID = GC.getSelectedJobId();
    }

    @Override
    public void onSaveState() {

        // This controller tells GlobalController to save last state.
        GC.saveLastState(GlobalController.STATE_JOB_FREQUENCY);
    }
}
