/*
 * Drives a screen listing a job's attachments. Construction checks the session and either starts a
 * relogin or takes the selected job ID from the global controller. onRefresh clears the view,
 * loads the job on the DB thread and passes its title and attachments back on the main thread.
 */
package com.bradetia.IServiceBridge.presenter;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.iview.IJobAttachmentsView;
import com.bradetia.SysLog;

public class JobAttachmentsPresenter implements IJobAttachmentsView.IJobAttachmentsPresenter
{
    private IJobAttachmentsView view;
    GlobalController GC;
    long jobID=0;
    private Job theJob;
    /**
     * Set when the session check fails; while true, onRefresh does nothing until onRestoreState
     * finds a valid session.
     */
    boolean reloginOn=false;
    
    public JobAttachmentsPresenter(IJobAttachmentsView view, GlobalController globalController)
    {
        this.view = view;
        GC=globalController;
        onRestoreState();
    }
    public void setCurrentJobID(long id)
    {
        jobID=id;
        GC.putSelectedJobId(jobID);
    }
    @Override
    public void onRefresh() 
    {
        if (reloginOn) return;
        view.setList(null);
        view.hideProgress();
        // Zero means no job is selected, so the title is cleared and nothing is loaded.
        if (jobID==0)
        {
            view.setJobTitle(null);
            SysLog.print("JobAttachmentsPresenter: jobID==0. Job not specified!");
            return;
        }
        view.showProgress();
        // Load the job on the DB thread, then update the view on the main thread
        GC.getAppController().postDBRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                // theJob is written on the DB thread and read only in the main-thread runnable
                // posted after it.
                theJob = GC.findJob(jobID);
                GC.getAppController().postMainRunnable(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        view.hideProgress();
                        view.setJobTitle(theJob);
                        // A job that is not found leaves the title and list empty.
                        view.setList(theJob == null ? null : theJob.JobAttachments);
                    }
                });
            }
        });
        
    }

    @Override
    public void onRestoreState()
    {
        reloginOn=false;
        if (!GC.checkSession())
        {
            // jobID keeps its previous value here, which is 0 during construction.
            GC.relogin(-1, false);
            reloginOn=true;
            return;
        }
        jobID=GC.getSelectedJobId();
    }
    @Override
    public void onSaveState()
    {        
        // Only the active screen is recorded; the job ID is stored by setCurrentJobID.
        GC.saveLastState(GlobalController.STATE_JOB_Attachments);
    }
}
