/*
 * Lists custom forms for either a job or the dashboard, chosen by myType, using form vectors
 * cached in GC. onRefresh clears the matching cache, loads the job for the job type, refills the
 * cache with filterCashForms and redraws on the main runnable. setCustomFormList looks up each
 * form's title value in one query and asks allowAddNew whether new forms may be added. Opening a
 * form stores its hid and fid in preferences, creating the form record first when needed, and then
 * switches to the custom form state. Deletion waits for view confirmation, then removes the form
 * from the caches, the database and its signature files.
 */
package com.bradetia.IServiceBridge.presenter;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.IntStringObj;
import com.bradetia.IServiceBridge.data.entity.FormJson;
import com.bradetia.IServiceBridge.data.entity.FormsDataD;
import com.bradetia.IServiceBridge.data.entity.FormsDataH;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.iview.ICustomFormListView;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.estimatestatusschema.EstimateStatusSchemaHelper;
import com.bradetia.SysLog;
import com.bradetia.sb.helpers.StringHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CustomFormListPresenter implements ICustomFormListView.ICustomFormListPresenter{
    /**
     * Compared with EnumSB.FormTypes.Job and Dashboard; setType must run before onRefresh.
     */
    int myType=0;
    long jobID=-1;
    Vector formsListDB=null;
    boolean reloginOn = false;
    private ICustomFormListView view;
    GlobalController GC;
    /**
     * Loaded only for the job type; while null, adding is refused for jobs and the job texts shown
     * are empty.
     */
    Job job;
    public CustomFormListPresenter(ICustomFormListView view, GlobalController GC) {
        this.view = view;
        this.GC=GC;
        onRestoreState();
    }

    public void setType(int newType) {
        myType=newType;
    }
    @Override
    public void onRefresh() {
        if(reloginOn) {
            return;
        }
        if(myType==EnumSB.FormTypes.Job && (jobID<0)) {
            view.closeSelf();
            SysLog.print("JobTaskListPresenter: jobID<0. Job not specified!");
            return;
        }
        // Clearing before setCustomFormList means the view shows an empty list until the database
        // runnable refills the cache.
        if(myType==EnumSB.FormTypes.Job) GC.clearCollection(GC.formsCacheJob);
        if(myType==EnumSB.FormTypes.Dashboard) GC.clearCollection(GC.formsCacheDashboard);
        view.showProgress();
        setCustomFormList();
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                if(myType==EnumSB.FormTypes.Job) {
                    // If findJob throws, the blank Job stays; if it returns null, job becomes
                    // null.
                    job=new Job(false);
                    try {
                        job=GC.findJob(jobID);
                    } catch (Exception e) {
                        SysLog.print("Retrieve tasks, get job: "+e.getMessage());
                    }
                }
                GC.filterCashForms(myType, jobID);
                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        setCustomFormList();
                        view.hideProgress();
                    }
                });
            }
        });
    }
    /**
     * Unlike onRefresh, it keeps the cache, does not reload the job and does not show progress.
     */
    public void refreshList() {
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                GC.filterCashForms(myType, jobID);
                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        setCustomFormList();
                        view.hideProgress();
                    }
                });
            }
        });
    }
    /**
     * Dashboard always allows adding. A job allows it for an assigned sales rep on an open or
     * active job; otherwise it needs In Progress, or Assigned with assigned-job editing enabled,
     * and not history. E.g. Assigned with editing disabled gives false. For a saved SB360
     * estimate, the schema helper's result replaces all of that.
     */
    private boolean allowAddNew() {
        boolean allow=false;
        if(myType==EnumSB.FormTypes.Dashboard) allow=true;
        if(myType==EnumSB.FormTypes.Job && job!=null) {
            if(GC.DeviceSalesRepAssigned() && job.isOpenEstimateOrRegularActiveOrPending()) {
                allow=true;
            } else {
                boolean invalidFlag1 = job.getSubStatusID()==EnumSB.JobTaskStatuses.JobSubStatus_InProgress;
                boolean invalidFlag2 = job.getSubStatusID()==EnumSB.JobTaskStatuses.JobSubStatus_Assigned;
                if((invalidFlag1 || (invalidFlag2 && !GC.assignedJobEditingDisabled())) && !job.IsHistory) allow=true;
                else allow=false;
            }
            //Estimate
            if(job.isEstimate() && job.getJobID()>0) {
                if(GC.IsBackendSB360()) {
                    if(JobPresenter.FromSupervisorListCame(GC)) {
                        allow=EstimateStatusSchemaHelper.isSupervisorEstimateGeneralInfoEditable(job);
                    } else {
                        allow=EstimateStatusSchemaHelper.isRegularEstimateGeneralInfoEditable(job);
                    }
                }
            }
        }
        return allow;
    }
    private void setCustomFormList() {
        Vector fromCashV = myType==EnumSB.FormTypes.Job ? GC.formsCacheJob : GC.formsCacheDashboard;
        // Replaced, never written into, when titles are found; it stays empty when there are no
        // forms, no title fields, no rows or an exception.
        Map<Long, String> formTitles = Collections.emptyMap();
        if(fromCashV.size() > 0) {
            try {
                // Maps header id to title field id, only for forms that name a title field.
                Map<Long, String> titleFields = new HashMap<>();
                for (int i = 0; i < fromCashV.size(); i++) {
                    FormsDataH fdh = (FormsDataH) fromCashV.get(i);
                    if (StringHelper.isNotEmpty(fdh.getTitleFieldId())){
                        titleFields.put(fdh.getHID(), fdh.getTitleFieldId());
                    }
                }
                if(titleFields.size() > 0) {
                    // One query covers all headers; each header takes the first returned row whose
                    // IntVal equals its id.
                    String sql = FormsDataD.getFormHeaderIdAndTitleFieldValues(titleFields);
                    Vector<IntStringObj> values = GC.getDBHelper().dbService().getIntStringObjList(sql);
                    if (values.size() > 0) {
                        formTitles = new HashMap<>();
                        for (Map.Entry<Long,String> titleField : titleFields.entrySet()) {
                            for (IntStringObj o : values) {
                                // The Long key is unboxed, so the ids are compared as numbers.
                                if (o.IntVal == titleField.getKey()) {
                                    formTitles.put(titleField.getKey(), o.StrVal);
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }

        view.setCustomFormList(fromCashV, formTitles, allowAddNew(), job!=null ? job.getJobNumText() : "", job!=null ? job.getEstimateNr() : "");
    }
    @Override
    public void onRestoreState() {
        reloginOn=false;
        if (!GC.checkSession()) {
            GC.relogin(-1, false);
            reloginOn=true;
            return;
        }
        // Read from GC so the list follows whichever job was selected last.
        jobID = GC.getSelectedJobId();
        GC.setCustomFormListPresenter(this);
    }
    @Override
    public void onSaveState() {
        GC.setCustomFormListPresenter(null);
    }
    @Override
    public void onOpenForm(final long hid, final String fid, final boolean createNew) {
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                // A hid of 0 also creates a new form; if no JSON exists for fid, no preferences
                // are written, but the form state is still shown.
                if(createNew || hid==0) {
                    FormJson json=GC.GetFormJson(fid);
                    if(json!=null) {
                        FormsDataH obj = new FormsDataH(true);
                        obj.setEngineVersion(GC.getCustomFormEngineVersion());
                        obj.initiateNew();
                        obj.setJson(json.getFormJson());
                        int type=obj.JsonType();
                        String name=obj.JsonName();
                        obj.setFID(fid);
                        obj.setName(name);
                        obj.setType(type);
                        obj.setTitleFieldId(obj.getJsonTitleFieldId());
                        obj.addMinSections();
                        // Only type 1 forms are linked to the current job id.
                        if(type==1)  obj.setJobID(jobID);
                        try {
                            GC.getDBHelper().dbService().saveFormDataH(obj, false);
                            // The new header is added to the form cache only if findForm misses
                            // it; save errors are swallowed and the preferences are still written.
                            FormsDataH h=GC.findForm(obj.getHID());
                            if(h==null) GC.getFormsCash().addElement(obj);
                        } catch (final Exception ignored) {
                        }
                        // Stored before the main runnable switches to STATE_CUSTOM_FORM.
                        GC.putPrfLong("VS_CUSTOM_FORMS_HID", obj.getHID());
                        GC.putPrfString("VS_CUSTOM_FORMS_FID", obj.getFID());
                    }
                } else {
                    GC.putPrfLong("VS_CUSTOM_FORMS_HID", hid);
                    GC.putPrfString("VS_CUSTOM_FORMS_FID", fid);
                }
                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        GC.showState(GlobalController.STATE_CUSTOM_FORM, myType);
                    }
                });
            }
        });
    }

    @Override
    public void onDelete(final long hid) {
        // Only asks the view to confirm; removal happens in onConfirmedDelete.
        view.confirmDelete(hid);
    }

    @Override
    public void onConfirmedDelete(final long hid) {
        view.showProgress();
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                // The cache entries are removed only when found, but the database deletes run in
                // any case.
                FormsDataH h=GC.findForm(hid);
                if(h!=null) {
                    if(myType==EnumSB.FormTypes.Job) GC.formsCacheJob.remove(h);
                    if(myType==EnumSB.FormTypes.Dashboard) GC.formsCacheDashboard.remove(h);
                    GC.getFormsCash().remove(h);
                }
                GC.getDBHelper().dbService().deleteFormDataH(hid, GC);
                try {
                    // Signature rows are read before deleteFormDataD removes the detail rows for
                    // hid; each field value is passed to deleteFile, and failures are ignored.
                    List<FormsDataD> signatures = GC.getDBHelper().dbService().getEnityList(FormsDataD.class, FormsDataD.getSelectSignatures(hid));
                    for (FormsDataD signature : signatures) {
                        AppGlobal.getInstance().deleteFile(signature.getFieldValue());
                    }
                } catch (Exception ignored) {}
                GC.getDBHelper().dbService().deleteFormDataD(hid, GC);
                // Refilters the cache before the list is redrawn on the main runnable.
                GC.filterCashForms(myType, jobID);
                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        setCustomFormList();
                        view.hideProgress();
                    }
                });
            }
        });
    }
}
