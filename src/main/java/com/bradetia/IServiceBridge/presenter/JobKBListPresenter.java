/*
 * Builds the knowledge-base item list for the job whose id is stored as the selected job, and
 * hands it to the view. The constructor calls onRestoreState. That call either starts a relogin
 * and sets reloginOn, which makes onRefresh do nothing, or loads jobID from GC. onRefresh looks up
 * the job on the database queue and gathers items through GetJobKbItems. It then renames items
 * from the job lines, the equipment and the location, and posts the title and list to the main
 * queue.
 */
package com.bradetia.IServiceBridge.presenter;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.JobLine;
import com.bradetia.IServiceBridge.data.entity.KBItem;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.data.object.KBItemsDBParam;
import com.bradetia.IServiceBridge.iview.IJobKBListView;
import com.bradetia.SysLog;

import java.util.Vector;

public class JobKBListPresenter implements IJobKBListView.IJobKBListPresenter{

	long jobID = 0;
	GlobalController GC;
	boolean reloginOn = false;

	
	private IJobKBListView view;
	private Job theJob;
	
	public JobKBListPresenter(IJobKBListView view, GlobalController GC){
       this.view = view;
       this.GC = GC;
       onRestoreState();
    }
	
	public void setCurrentJobID(long id){
		this.jobID = id;
		GC.putSelectedJobId(id);
	}

    /**
     * Collects items from four queries in order: items matched by the job's part ids, then items
     * for the customer, the equipment and the location. Results are appended without removing
     * duplicates. The id list starts with "-1" so it is never empty: parts 5 and 9 give "-1,5,9".
     * If a later query throws, the stack trace is printed and the items gathered so far are still
     * returned.
     */
    public static Vector GetJobKbItems(Job theJob, GlobalController GC){
        String in = "-1";
        for(int i=0;i<theJob.JobLineItems.size();i++){
            in+=","+theJob.JobLineItems.elementAt(i).getPartId();
        }
        Vector kbItems = GC.getDBHelper().getKBItemsFromDB(0, 0, in, false);

        try {
            //get kb items of the job's customer:
            Vector rez = GC.getDBHelper().dbService().getEnitiesDB(KBItem.getSelectByCustomerId(theJob.getCustomerID()), KBItem.class, null);
            for(KBItem kb : (Vector<KBItem>)rez){
                // Customer items are labelled with the company name, or with the customer name
                // when the company name is empty.
                kb.setItemName(theJob.getCompanyName().isEmpty() ? theJob.getCustomerName() : theJob.getCompanyName());
            }
            kbItems.addAll(rez);

            //kb items of the job's equipment:
            KBItemsDBParam par = new KBItemsDBParam();
            par.setId(theJob.getOSEquipID());
            par.setType(EnumSB.KBItemType.Equipment);

            rez = GC.getDBHelper().dbService().getEnitiesDB(par.getSelectSQL(), KBItem.class, null);
            kbItems.addAll(rez);

            //kb items of the job's location:
            par = new KBItemsDBParam();
            par.setId(theJob.getLocationId());
            par.setType(EnumSB.KBItemType.Location);

            rez = GC.getDBHelper().dbService().getEnitiesDB(par.getSelectSQL(), KBItem.class, null);
            kbItems.addAll(rez);

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return kbItems;
    }

	// ------------------- life cycle ----------------------------

	@Override
	public void onRefresh(){
        if(reloginOn) //in progress already...
            return;

		// A zero jobID means no job was selected, so the screen closes instead of loading.
		if(jobID==0){
			view.closeSelf();
			SysLog.print("JobKBListPresenter: jobID==0. Job not specified!");
			return;
		}

        // Clearing the list first keeps items from a previously shown job off screen while this
        // job loads.
        view.setList(null);
		view.hideProgress();

		view.showProgress();

        GC.getAppController().postDBRunnable(new Runnable() {
			@Override
			public void run() {
                theJob = GC.findJob(jobID);
                // If the job is no longer found, the view is hidden and closed on the main queue,
                // and no list is set.
                if(theJob==null){
                    GC.getAppController().postMainRunnable(new Runnable() {
                        @Override
                        public void run() {
                            view.hideProgress();
                            view.closeSelf();
                        }
                    });
                    SysLog.print("JobKBListPresenter: job not found for jobID=" + jobID);
                    return;
                }
                final Vector kbItems = GetJobKbItems(theJob, GC);

                //update kb items with the job line description:
                for(int i=0;i<theJob.JobLineItems.size();i++){
                    JobLine jl = theJob.JobLineItems.elementAt(i);
                    for(int x=0;x<kbItems.size();x++){
                        KBItem it = (KBItem)kbItems.elementAt(x);
                        if(it.getItemId()==jl.getPartId() && it.getItemType() == jl.getLineType()){
                            it.setItemName(jl.getDescriptionWithSerial());
                        }
                    }
                }

                //update kb items with equipment description:
                EquipmentItem equipItem =
                        GC.getDBHelper().dbService().getEntityDB(EquipmentItem.getSelectByIdSQL(theJob.getOSEquipID()), EquipmentItem.class);
                if(equipItem!=null){
                    for(int x=0;x<kbItems.size();x++){
                        KBItem it = (KBItem)kbItems.elementAt(x);
                        // Only items of type 100 whose id equals the equipment's id are renamed,
                        // using the equipment's toString.
                        if(it.getItemId()==equipItem.getOSEquipID() && it.getItemType() == 100L){
                            it.setItemName(equipItem.toString());
                        }
                    }
                }

                //update kb items with location name:
                for(int x=0;x<kbItems.size();x++){
                    KBItem it = (KBItem)kbItems.elementAt(x);
                    // Items of type 102 whose id equals the job's location id take the job's
                    // location name.
                    if(it.getItemId()==theJob.getLocationId() && it.getItemType() == 102L){
                        it.setItemName(theJob.getLocationName());
                    }
                }


				GC.getAppController().postMainRunnable(new Runnable() {
					@Override
					public void run() {
						view.hideProgress();
						view.setJobTitle(theJob);
						view.setList(kbItems);
					}
				});
			}
		});
		
	}
	
	@Override
	public void onRestoreState() {
		reloginOn = false;
		if(!GC.checkSession()){
			GC.relogin(-1, false);
            reloginOn = true;
			return;
		}

        jobID = GC.getSelectedJobId();
	}

	@Override
	public void onSaveState() {
		GC.saveLastState(GlobalController.STATE_JOB_KB_List);
	}

}
