/*
 * Pages in generated documents for the current job's location, ten at a time, from the web service
 * into a cache held by GC, and shows that cache in the view. The page counter lives in the
 * preference PRF_VS_GD_LIST_FILTER_PAGE, so it outlasts this presenter. The job list resets it to
 * 0 whenever a job is opened or created, and gotoJob treats a stored 0 as the cue to load the
 * first page. Fetching runs on the web-service queue, and view updates are posted back to the main
 * queue.
 */
package com.bradetia.IServiceBridge.presenter;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.iview.IJobGenDocView;
import com.bradetia.SysLog;

import java.util.Vector;

public class JobGenDocPresenter extends JobPresenter implements IJobGenDocView.IJobGenDocPresenter{

    IJobGenDocView view;
    Vector genDocsList;

	
	public JobGenDocPresenter(IJobGenDocView view, GlobalController GC){
		super(GC, view, JOB_GENDOC);
		this.view = view;
		genDocsList = new Vector();
	}

    @Override
    public void getNextJobLocationGenDocsPage(boolean inBackground){

        if(reloginOn)
            return;

        // The stored page is clamped to at least 0, forced to 0 for a background call, then
        // incremented: stored 2 requests page 3, and a background call always requests page 1.
        int page = GC.getPrfInteger("PRF_VS_GD_LIST_FILTER_PAGE", 0);
        if(page<0)
            page = 0;

        if(inBackground)
            page = 0;

        page++;

        GC.putPrfInteger("PRF_VS_GD_LIST_FILTER_PAGE", page);

        // On the first page the cached documents are shown at once, flagged false, before the
        // fetch finishes.
        if(page==1){
            view.setGenDocList(GC.getJobLocationGenDocsCache(), false);
        }

        view.showProgress();

        final int requestedPage = page;

        GC.getAppController().postWSRunnable(new Runnable() {
            @Override
            public void run() {

                // Uses the page chosen when this call was made, so a later call that runs before
                // this one does not change which page is fetched.
                int currentPage = requestedPage;

                // With no job loaded, -1 is sent as the location id.
                Vector docs = GC.getWSP().readJobLocationGenDocs(GC, theJob == null ? -1L : theJob.getLocationId(), currentPage, 10);
                GC.addToJobLocationGenDocsCache(docs);
                GC.getAppController().SortGenDocsByDate(GC.getJobLocationGenDocsCache());

                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        view.setGenDocList(GC.getJobLocationGenDocsCache(), true);
                    }
                });
            }
        });

    }

    @Override
    public void onRefresh(){
        view.setGenDocList(GC.getJobLocationGenDocsCache(), false);
        super.onRefresh();
    }

    @Override
    protected boolean gotoJob(){
        boolean result = super.gotoJob(true);
        if(result){
            int page = GC.getPrfInteger("PRF_VS_GD_LIST_FILTER_PAGE", 0);
            if(page==0)
                getNextJobLocationGenDocsPage(false);
        }
        else{
            SysLog.print(">>>>>>>>>>>>>>>>>>> JobGenDocPresenter. gotoJob returned false!");
        }
        return result;
    }

}
