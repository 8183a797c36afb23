/*
 * Edits a job's custom fields in two ways and saves them on the DB runnable queue. Edits by
 * position go into the job's extra field values and are saved through onSave only when the caller
 * asks and the job reports changed extra fields. Edits to a whole CustomField are stored on the
 * field at once and written for each backend flag that GC reports. Both paths use the job held by
 * the JobPresenter superclass, which gotoJob reloads.
 */
package com.bradetia.IServiceBridge.presenter;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.IServiceBridge.iview.ICustomFieldsOwner;
import com.bradetia.IServiceBridge.iview.IJobCustomFieldsView;
import com.bradetia.IServiceBridge.utils.StringUtilis;

public class JobCustomFieldsPresenter extends JobPresenter implements ICustomFieldsOwner,
        IJobCustomFieldsView.IJobCustomFieldsPresenter{

    IJobCustomFieldsView view;

    public JobCustomFieldsPresenter(IJobCustomFieldsView view, GlobalController GC) {
        super(GC, view, JOB_CUSTOM_FIELDS);
        this.view = view;
    }

    /**
     * SetDirtyExtra(1) runs on the calling thread before the write is queued.
     * initTempExtraFieldsValues runs on the DB thread only after saveJobCustomFields returns.
     */
    public void onSave() {
        if(theJob==null) return;
        if (theJob.isExtraFieldsChanged() != true) return;
        theJob.SetDirtyExtra(1);
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                GC.getDBHelper().saveJobCustomFields(theJob);
                theJob.initTempExtraFieldsValues();
            }
        });
    }

    @Override
    public void onCustomFieldChanged(int position, String newvalue, boolean shouldSave) {
        onChanged(position,newvalue, shouldSave);
    }

    @Override
    public void onCustomFieldChange2(CustomField cf, String value) {
        // Dont use this
    }

    // SB360
    @Override
    public void onCustomFieldChanged(final CustomField cf, String newvalue) {
        if(theJob==null) return;
        // An unchanged value returns early, so no write is queued. The new value is set on the
        // field before the write is queued.
        if (StringUtilis.strEqual(cf.getValue(),newvalue)) return;
        cf.setValue(newvalue);
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                // The two checks are independent. If both backend flags are true the field is
                // written twice; if neither is, nothing is written, though the field already holds
                // the new value.
                if(GC.IsBackendPBT()) {
                    GC.getDBHelper().savePBTCustomField(theJob, cf);
                }
                if(GC.IsBackendSB360()) {
                    GC.getDBHelper().saveSB360CustomField(theJob, cf);
                }
            }
        });
    }

    // NOT CF
    @Override
    public void onChanged(int position, String newvalue, boolean shouldSave){
        if(theJob==null) return;
        // A negative position skips the value update, but shouldSave can still trigger onSave.
        if(position>-1) theJob.setExtraFieldValue(position,newvalue);
        if(shouldSave) onSave();
    }

    @Override
    protected boolean gotoJob() {
        if(super.gotoJob()==false) return false;
        // Custom field changes but not saved will be lost
        // as GlobalController theJob object changes and custom field text views are lost.
        // TEMPORARY SOLUTION: Set default values for text views from Vector which is not changed.
        theJob.initTempExtraFieldsValues();
        return true;
    }


}
