/*
 * Presenter behind a job's client screen: it turns view events into screen-state switches, edits
 * to the loaded job `theJob`, and database writes. Most edit handlers share one pattern. They
 * return when no job is loaded or the value is unchanged, then update `theJob` in memory. Next
 * they post the database write through `postDBRunnable`, and finally post a main runnable that
 * calls `onRefresh`. `onNewJob` builds a draft in `GC.tempCreatedJob`, optionally prefilled from
 * `theJob` and, with `copyAll`, saved together with copies of its kits and lines. `deleteJob` ends
 * by calling `onNewJob`, so deleting a job always leaves a blank draft on screen.
 */
package com.bradetia.IServiceBridge.presenter;

import android.os.AsyncTask;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.CeoNoteCodes;
import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.JobLine;
import com.bradetia.IServiceBridge.data.entity.KitInstance;
import com.bradetia.IServiceBridge.data.entity.ServiceLocation;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.data.object.ServiceLocationDBParam;
import com.bradetia.IServiceBridge.iview.IJobClientView;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.estimatestatusschema.EstimateSchemaService;
import com.bradetia.ServiceBridge.estimatestatusschema.EstimateStatus;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.fragment.customfields.CustomFieldsFragment;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class JobClientPresenter extends JobPresenter implements IJobClientView.IJobClienPresenter {

    /**
     * Values for the `type` argument of `onNewJob`. CurrentType makes a blank draft whose kind
     * follows `theJob`. NewProjecVisit makes a work-order draft prefilled from a project visit.
     * NewEstimate makes an estimate draft prefilled from the current job.
     */
    public class NewJobTypeToCreate {
        public static final int CurrentType = 0;
        public static final int NewProjecVisit = 1;
        public static final int NewEstimate = 2;
    }
    /**
     * Kept alongside the view handed to super so the client-specific `IJobClientView` methods can
     * be called without a cast.
     */
    private IJobClientView view;

    public JobClientPresenter(IJobClientView view, GlobalController controller) {
        super(controller, view, JOB_CLIENT);
        this.view = view;
    }

    @Override
    public void onMap() {
        // Does nothing without a loaded job, and shows the map only when `enabledMap` allows it,
        // the same rule that `setMap` uses in `beforeSettingJobData`.
        if (theJob == null) return;
        if (enabledMap()) {
            String address = theJob.getFullAddressOneLine();
            // The stored latitude and longitude are passed as they are. The captured location is
            // passed as two strings, each null when the job has no captured location, so `showMap`
            // receives nulls rather than a failure on a missing point.
            GC.getAppController().showMap(address, theJob.getLatitude(), theJob.getLongitude(), theJob.getCapturedLocation() == null ? null : String.valueOf(theJob.getCapturedLocation().latitude), theJob.getCapturedLocation() == null ? null :  String.valueOf(theJob.getCapturedLocation().longitude));
        }
    }

    @Override
    public void onJobForms() {
        GC.showState(GlobalController.STATE_CUSTOM_FORMS_LIST, EnumSB.FormTypes.Job);
    }

    @Override
    public void onJobCustomerCustomFields() {
        GC.showState(GlobalController.STATE_JOB_CuCF);
    }

    public void onJobLocationCF() {
        // A negative job id counts as editable without calling `isJobEditable`. On the SB360
        // backend, an estimate is editable in every case, overriding the result of that check.
        long jobId = theJob.getJobID();
        boolean isEditable = jobId < 0 || JobPresenter.isJobEditable(theJob, false, GC);
        if (GC.IsBackendSB360() && theJob.isEstimate())
            isEditable = true;
        // The editable flag is set before `showState`, so it is already in place when the location
        // custom-fields state is shown.
        CustomFieldsFragment.setNextEditable(isEditable);
        AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_JOB_LocCF);
        GC.showState(GlobalController.STATE_JOB_LocCF);
    }

    @Override
    public void onJobCustomerNotes() {
        GC.showState(GlobalController.STATE_JOB_Cu_Notes);
    }

    public void onJobCustomerAttachments() {
        GC.showState(GlobalController.STATE_JOB_Cu_Attachments);
    }

    public void onJobLocationAttachments() {
        GC.showState(GlobalController.STATE_JOB_Loc_Attachments);
    }

    @Override
    public void onJobLocationNotes() {
        GC.showState(GlobalController.STATE_JOB_Loc_Notes);
    }

    @Override
    public void onJobKB() {
        GC.showState(GlobalController.STATE_JOB_KB_List);
    }

    @Override
    public void onJobAttachments() {
        GC.showState(GlobalController.STATE_JOB_Attachments);
    }

    private boolean enabledMap() {
        if (GC.HelpGuideEnabled() && !GC.isSelectedJobIdFirstFormToday()) {
            return false;
        }

        return theJob != null && (!StringUtilis.strIsEmpty(theJob.getLatitude()) || !StringUtilis.strIsEmpty(theJob.getLongitude()) || !StringUtilis.strIsEmpty(theJob.getAddress1()));
    }

    @Override
    protected void beforeSettingJobData() {
        // The campaign row needs the SHOW_JOB_CAMPAIGN preference (default true) and a non-empty
        // campaign. Each `show*` call passes false when no job is loaded.
        view.showJobCampaign(GC.getPrfBoolean("SHOW_JOB_CAMPAIGN", true) && theJob != null && !StringUtilis.strIsEmpty(theJob.getCampaing()));
        view.showJobServCon(theJob != null && !StringUtilis.strIsEmpty(theJob.getServConSubject())) ;
        // New project visits are offered only for jobs with a batch job id above 0, the same
        // condition `onNewJob` checks before creating a visit.
        view.showNewJobVisit(GC.AllowNewProjectVisits_2_7() && theJob!= null && theJob.getBatchJobID() > 0);
        view.showJobEditor(GC.DisplayJobEditor() && theJob != null && !StringUtilis.strIsEmpty(theJob.getEditor()));
        // A new estimate can be started from either a regular job or an estimate, and never from
        // other job kinds.
        view.showAddNewEstimate(GC.AllowCreateEstimateFromJob() && theJob != null && (theJob.isRegular() || theJob.isEstimate()));

        if (GC.CeoTakeLossNotes() || GC.CeoTakeLossNotes()) {
            GC.getAppController().postDBRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Both reason lists are read in the DB runnable, selected by the type
                        // codes "EW" and "EX", and passed to `setReasons` as won and lost reasons.
                        // If either query throws, `setReasons` is not called.
                        final Vector wonReasons = GC.getDBHelper().dbService().getEnitiesDB(CeoNoteCodes.getSelectByTypeSQL("EW"), CeoNoteCodes.class, null);
                        final Vector lostReasons = GC.getDBHelper().dbService().getEnitiesDB(CeoNoteCodes.getSelectByTypeSQL("EX"), CeoNoteCodes.class, null);
                        GC.getAppController().postMainRunnable(new Runnable() {
                            @Override
                            public void run() {
                                view.setReasons(wonReasons, lostReasons);
                            }
                        });
                    } catch (Exception err) {
                    }
                }
            });
        }

        // Runs after the reason lookup is only posted, so the map flag is set before the reasons
        // arrive.
        view.setMap(enabledMap());
    }


    @Override
    public void onClientEmailChange(final String newEmail) {
        if (theJob == null) return;
        // `strEqual` comparison, so an unchanged address causes no database write and no refresh.
        if (StringUtilis.strEqual(theJob.getEmail(), newEmail)) return;

        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                // `changeClientEmail` runs in the DB runnable; `onRefresh` is posted to the main
                // runnable only after it returns, so the screen reloads with the saved email.
                GC.getDBHelper().changeClientEmail(theJob, newEmail);
                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        onRefresh();
                    }
                });
            }
        });
    }

    @Override
    public void onSelectFrequency() {
        if (theJob == null) return;
        // Frequency editing needs a job that reports `isCreated`, and the state is shown only
        // while `TM()` is false.
        if (!theJob.isCreated()) return;

        if (!GC.TM()) {
            GC.showState(GlobalController.STATE_JOB_FREQUENCY);
        }
    }

    @Override
    public void onOpenJobEstimatePrintPreview() {
        // Previews the parent estimate's document. The file is named from the job number, e.g. job
        // number text 1001 gives "Job 1001 estimate.pdf".
        SysLog.print("onOpenJobEstimatePrintPreview guid="+theJob.getParentEstimateDocGuid());
        onDocumentPreview(theJob.getParentEstimateDocGuid(), "Job "+theJob.getJobNumText()+" estimate.pdf");
    }

    public void onOpenDocPrintPreview() {
        SysLog.print("onOpenDocPrintPreview guid="+theJob.getWODocGuid());
        // On the SB360 backend the file name is keyed by job id. A regular job 1001 with id 55
        // gives "Job1001_55.pdf", and an estimate with number 7 gives "Est7_55.pdf". Any other job
        // keeps the work-order doc guid as the name.
        if(GC.IsBackendSB360()) {
            String docGuid = theJob.getWODocGuid();
            if(theJob.isRegular())
            {
                docGuid= "Job"+theJob.getJobNumText()+"_"+theJob.getJobID()+".pdf";
            }
            // The estimate check runs after the regular one, so if a job reported both, the "Est"
            // name would win.
            if(theJob.isEstimate())
            {
                docGuid= "Est"+theJob.getEstimateNr()+"_"+theJob.getJobID()+".pdf";
            }
            // Any shared file already stored under that name is deleted before the preview is
            // requested.
            AppGlobal.getInstance().deleteFile(AppGlobal.getInstance().getSharedFile(docGuid));
            onLatestDocumentPreview(theJob.getJobID(), docGuid);
            return;
        }
        // Other backends build the same names but embed the work-order doc guid instead of the job
        // id. `onDocumentPreview` is then keyed by that guid rather than by the job id.
        String docGuid = theJob.getWODocGuid();
        if(theJob.isRegular())
        {
            docGuid= "Job"+theJob.getJobNumText()+"_"+theJob.getWODocGuid()+".pdf";
        }
        if(theJob.isEstimate())
        {
            docGuid= "Est"+theJob.getEstimateNr()+"_"+theJob.getWODocGuid()+".pdf";
        }
        AppGlobal.getInstance().deleteFile(AppGlobal.getInstance().getSharedFile(docGuid));
        onDocumentPreview(theJob.getWODocGuid(), docGuid);
    }


    @Override
    public void onNewJob(int type, final boolean copyAll){
        if(theJob == null) {
            SysLog.print("onNewJobVisit: current job is null! return");
            return;
        }

        // Both visibility flags are reset on every call. The visit branch below clears the
        // supervisor flag again.
        GC.putPrfBoolean("VS_JOB_SHOW_SUPERVISOR", false);
        GC.putPrfBoolean("VS_JOB_SHOW_REPRESENTED", false);
        // 5 = regular job, 7 = estimate
        int jobType = theJob.isRegular() ? EnumSB.JobsFilter.WorkOrderDrafts : EnumSB.JobsFilter.EstimateDrafts;
        // A visit can only come from a job with a batch job id above 0, and it is always a
        // work-order draft. Without the project link nothing is created. CurrentType keeps the
        // job's kind: regular gives WorkOrderDrafts, anything else gives EstimateDrafts.
        if(type==NewJobTypeToCreate.NewProjecVisit) {
            if(theJob.getBatchJobID() <= 0) {
                SysLog.print("onNewJobVisit: current job is not a visit from project! return");
                return;
            }
            GC.putPrfBoolean("VS_JOB_SHOW_SUPERVISOR", false);
            jobType = EnumSB.JobsFilter.WorkOrderDrafts;
        }
        // NewEstimate forces an estimate draft even when the current job is regular.
        if(type==NewJobTypeToCreate.NewEstimate){
            jobType = EnumSB.JobsFilter.EstimateDrafts;
        }

        // The draft lives in `GC.tempCreatedJob`. Only visits and estimates are prefilled from
        // `theJob`; CurrentType leaves it blank.
        GC.tempCreatedJob = new Job(true);
        GC.tempCreatedJob.initiateBlank(jobType);
        if(type==NewJobTypeToCreate.NewProjecVisit || type==NewJobTypeToCreate.NewEstimate)
            GC.tempCreatedJob.prefillNewJobFromSource(theJob, type, copyAll);

        GC.putPrfBoolean("VS_JOB_SHOW_NEW", true);
        // True exactly when the draft's job type is EstimateDrafts.
        GC.putPrfBoolean("VS_JOB_SHOW_NEW_ESTIMATE", jobType == EnumSB.JobsFilter.EstimateDrafts);

        // The current job id is reset to 0 and the progress indicator is shown before the summary
        // template is fetched. Every path through the listener below hides that indicator.
        setCurrentJobID(0);
        view.showCopyProgress();
        // The summary template for the draft's location is computed by `SummaryTemplateCallable`
        // on `AsyncTask.THREAD_POOL_EXECUTOR`. The rest of the work runs in the completion
        // listener.
        Tasks.call(AsyncTask.THREAD_POOL_EXECUTOR, new Job.SummaryTemplateCallable(GC.tempCreatedJob.getLocationId()))
            .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    // The template replaces the summary only when the user has not edited it or it
                    // is blank. A non-empty template is stored with the edited flag set back to
                    // false, so a later template may replace it again.
                    if (!GC.tempCreatedJob.isSummaryEditedByUser() || StringHelper.isEmptyOrWhiteSpace(GC.tempCreatedJob.getSummary())) {
                        String summary = task.getResult();
                        if (StringHelper.isNotEmpty(summary)){
                            GC.tempCreatedJob.setSummary(summary);
                            GC.tempCreatedJob.setSummaryEditedByUser(false);
                        }
                    }

                    // Without `copyAll` the unsaved draft is simply shown. With `copyAll` the
                    // draft is saved and the job's kits and lines are copied inside a DB runnable
                    // before the refresh.
                    if(!copyAll) {
                        onRefresh();
                        view.hideCopyProgress();
                    } else {
                        GC.getAppController().postDBRunnable(new Runnable() {
                            @Override
                            public void run() {
                                // The draft's custom fields are saved first, only on the
                                // ServiceCEO backend, and their temporary extra values are then
                                // initialised.
                                if (GC.IsBackendServiceCEO()) {
                                    GC.getDBHelper().saveJobCustomFields(GC.tempCreatedJob);
                                    GC.tempCreatedJob.initTempExtraFieldsValues();
                                }

                                SysLog.print("Saving not saved new job before showing job data " + theJob.print());
                                // Kits and lines below read `tempCreatedJob.getJobID()` after this
                                // save, so the save must stay ahead of both loops.
                                GC.getDBHelper().saveNewJob(GC.tempCreatedJob);
                                GC.getDBHelper().saveJobNotes(GC.tempCreatedJob);
                                GC.tempCreatedJob.setTaxCalculationType(theJob.getTaxCalculationType());
                                // Maps each source kit instance id to the id of its copy. The kit
                                // loop fills it before the line loop reads it; for example, source
                                // kit 12 copied as 40 relinks a line with kit id 12 to 40.
                                Map<Long, Long> mapNewKitInstId = new HashMap<Long, Long>();
                                for(KitInstance tempKIns : theJob.KitInstances) {
                                    KitInstance kInstance = new KitInstance(false);
                                    kInstance.setJobID(GC.tempCreatedJob.getJobID());
                                    // Each kit copy starts with id -1. The id stored in the map is
                                    // read after `addKitInstance` returns.
                                    kInstance.setKitInstID(-1);
                                    kInstance.setKitID(tempKIns.getKitID());
                                    kInstance.setInvPrintMode(tempKIns.getInvPrintMode());
                                    kInstance.setKitName(tempKIns.getKitName());
                                    kInstance.setKitNumber(tempKIns.getKitNumber());
                                    kInstance.setQty(tempKIns.getQty());
                                    kInstance.setExplanation(tempKIns.getExplanation());
                                    GC.tempCreatedJob.KitInstances.addElement(kInstance);
                                    GC.getDBHelper().addKitInstance(kInstance, GC.tempCreatedJob,null, false, false);
                                    mapNewKitInstId.put(tempKIns.getKitInstID(), kInstance.getKitInstID());
                                }
                                for(JobLine tempJLine : theJob.JobLineItems) {
                                    JobLine tempLine = new JobLine(false);
                                    tempLine.setJobID(GC.tempCreatedJob.getJobID());
                                    tempLine.setPartId(tempJLine.getPartId());
                                    // Each line copy starts with id -1, and the job id is taken
                                    // from the saved draft. The price, tax, service-contract and
                                    // equipment fields are copied one by one from the source line.
                                    tempLine.setLineID(-1);
                                    tempLine.setLineType(tempJLine.getLineType());
                                    tempLine.setDescription(tempJLine.getDescription());
                                    tempLine.setExplanation(tempJLine.getExplanation());
                                    tempLine.setUseQty(tempJLine.getUseQty());
                                    tempLine.setSerialNumber(tempJLine.getSerialNumber());
                                    tempLine.setIsTaxable1(tempJLine.getIsTaxable1());
                                    tempLine.setIsTaxable2(tempJLine.getIsTaxable2());
                                    tempLine.setIsTaxable3(tempJLine.getIsTaxable3());
                                    tempLine.setTaxRate1(tempJLine.getTaxRate1());
                                    tempLine.setTaxRate2(tempJLine.getTaxRate2());
                                    tempLine.setTaxRate3(tempJLine.getTaxRate3());
                                    tempLine.setUnitId(tempJLine.getUnitId());
                                    tempLine.setChargeTypeId(tempJLine.getChargeTypeId());
                                    tempLine.setServConCovChrg(tempJLine.getServConCovChrg());
                                    tempLine.setServConCovQty(tempJLine.getServConCovQty());
                                    tempLine.setServConCovMatch(tempJLine.isServConCovMatch());
                                    tempLine.setServConLineId(tempJLine.getServConLineId());
                                    tempLine.setOSEquipmentId(tempJLine.getOSEquipmentId());
                                    tempLine.setOSEquipmentManufacturer(tempJLine.getOSEquipmentManufacturer());
                                    tempLine.setOSEquipmentModelNumber(tempJLine.getOSEquipmentModelNumber());
                                    tempLine.setOSEquipmentSerialNumber(tempJLine.getOSEquipmentSerialNumber());
                                    tempLine.setPrice(tempJLine.getPrice());
                                    tempLine.setExplanation(tempJLine.getExplanation());
                                    tempLine.setTaxIncludedInPrice(tempJLine.isTaxIncludedInPrice());
                                    tempLine.setTaxCodeId(tempJLine.getTaxCodeId());
                                    tempLine.setTaxRate(tempJLine.getTaxRate());
                                    tempLine.setQuantity(tempJLine.getQuantity());
                                    // Lines with kit instance id 0 belong to no kit and keep the
                                    // default link; other lines are relinked through
                                    // `mapNewKitInstId`.
                                    if(tempJLine.getKitInstId()!=0)
                                        tempLine.setKitInstId(mapNewKitInstId.get(tempJLine.getKitInstId()));
                                    tempLine.setKitLinkId(tempJLine.getKitLinkId());
                                    // Custom fields are copied with the line's id while it is
                                    // still -1. After `addJobLine` they are updated from the
                                    // source line and, on the ServiceCEO backend, saved.
                                    tempLine.CustomFields = CustomField.copy(tempJLine.CustomFields, EnumSB.CustomFieldsTypes.JobLine, tempLine.getLineID(), GC.tempCreatedJob.getJobID());
                                    GC.tempCreatedJob.JobLineItems.addElement(tempLine);
                                    GC.getDBHelper().addJobLine(tempLine, GC.tempCreatedJob, tempLine);
                                    tempLine.updateCustomFields(tempJLine);
                                    if (GC.IsBackendServiceCEO()) {
                                        GC.getDBHelper().saveJobLineCustomFields(tempLine, tempLine, GC.tempCreatedJob, true);
                                    }

                                }
                                // Picture copying is started from the DB runnable, after all kits
                                // and lines are copied and before the refresh is posted.
                                view.copyJobPictures();

                                GC.getAppController().postMainRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        onRefresh();
                                        view.hideCopyProgress();
                                    }
                                });
                            }
                        });
                    }
                }
            });
    }

    @Override
    public void deleteJob(){
        if(theJob == null) {
            SysLog.print("deleteJob: Current job is null. return");
            return;
        }

        // The deletion runs in the DB runnable. When `TM()` is true the job list is refreshed, and
        // then a blank CurrentType draft is opened without copying; its kind comes from `theJob`.
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                GC.getDBHelper().deleteJob(theJob.getJobID());
                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if(GC.TM())
                            GC.refreshJobListView();
                        onNewJob(NewJobTypeToCreate.CurrentType, false);
                    }
                });
            }
        });
    }

    @Override
    public void onEquipmentChange(final long newOSEquipId) {
        if (theJob == null)
            return;
        if (theJob.getOSEquipID() == newOSEquipId)
            return;

        // The id is stored immediately, while manufacturer, model and serial are filled later in
        // the DB runnable from the matching equipment item.
        theJob.setOSEquipID(newOSEquipId);
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                EquipmentItem osEquip = GC.getDBHelper().findEquipmentItem(newOSEquipId);
                if (osEquip != null) {
                    theJob.setOSManufac(osEquip.getManufac());
                    theJob.setOSModelNo(osEquip.getModelNo());
                    theJob.setOSSerialNumber(osEquip.getSerialNumber());
                } else {
                    theJob.setOSManufac("");
                    theJob.setOSModelNo("");
                    theJob.setOSSerialNumber("");
                }

                GC.getDBHelper().updateJobEquipment(theJob);
                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        onRefresh();
                    }
                });
            }
        });
    }

    @Override
    public void onDistrictChange(long locationId, String district) {
        if (theJob == null) return;
        // An unchanged district is ignored. A changed one is stored in memory only and then
        // overwritten from the service location below.
        if (StringUtilis.strEqual(theJob.getDistrict(), district))
            return;
        theJob.setDistrict(district);
        onJobDistrictRegionStoreChanged(locationId);
    }

    @Override
    public void onMarketingCampaignChange(long locationId, String marketingCompaing) {

    }

    @Override
    public void onRegionChange(long locationId, String region) {
        // Same flow as `onDistrictChange`, applied to the sales region.
        if(theJob==null) return;
        if(StringUtilis.strEqual(theJob.getSalesRegion(), region)) return;
        theJob.setSalesRegion(region);
        onJobDistrictRegionStoreChanged(locationId);
    }

    @Override
    public void onStoreChange(long locationId, String store){
        // Same flow as `onDistrictChange`, applied to the store.
        if(theJob==null) return;
        if(StringUtilis.strEqual(theJob.getStore(),store)) return;
        theJob.setStore(store);
        onJobDistrictRegionStoreChanged(locationId);
    }

    private void onJobDistrictRegionStoreChanged(final long locationId) {
        // A negative location id skips the lookup, leaving only the value the caller just set.
        // Nothing here saves to the database or calls `onRefresh`.
        if(locationId < 0 || theJob == null) return;
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    ServiceLocationDBParam dbParam = new ServiceLocationDBParam();
                    dbParam.setLocationId(locationId);
                    Vector entites = GC.getDBHelper().dbService().getEnitiesDB(dbParam.getSelectSQL(), ServiceLocation.class, null);
                    // `theJob` is checked again inside the runnable because it executes later. An
                    // empty result leaves the job unchanged. Only the first location row is used;
                    // it overwrites sales tax rate 1, district, region and store together.
                    if (OtherUtils.vempty(entites)|| theJob==null) return;
                    ServiceLocation loc = (ServiceLocation) entites.elementAt(0);
                    theJob.setTaxRate1(loc.getSalesTax());
                    theJob.setDistrict(loc.getDistrict());
                    theJob.setSalesRegion(loc.getRegion());
                    theJob.setStore(loc.getStore());

                    SysLog.print("onJobDistrictRegionStoreChanged found SalesTax: " + theJob.getTaxRate1());
                } catch (Exception err) {
                    // Lookup or mapping failures are logged with their stack trace, and the job
                    // keeps whatever values were already set.
                    SysLog.print("Failed in onJobDistrictRegionStoreChanged: " + err.getMessage());
                    err.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onChangeDuration(int newDuration) {
        if (theJob == null) return;
        // An unchanged duration is logged and skipped, so no save is made.
        if (theJob.getDuration() == newDuration) {
            SysLog.print("Change job duration: not changed, not sent to API");
            return;
        }
        theJob.setDuration(newDuration);

        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                GC.getDBHelper().saveJobDuration(theJob);
                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        onRefresh();
                    }
                });
            }
        });
    }

    @Override
    public void reopenEstimate() {
        // Looks up the rule set for the job's current estimate-schema status to get its reopen
        // status, then translates that status into job status and substatus names and ids.
        final int fromEstimate = EstimateStatus.fromEstimate(theJob);
        final EstimateSchemaService estimateService = CoreApplication.get().requestService(EstimateSchemaService.class);
        final int reopenEstimateStatus = estimateService.getRuleSetByStatus(fromEstimate).getReopenStatus();
        final String jobStatus = EstimateStatus.getJobStatusNameForEstimateSchemaStatus(reopenEstimateStatus);
        final int jobStatusId = EstimateStatus.getJobStatusIdForEstimateSchemaStatus(reopenEstimateStatus);
        final String jobSubStatus = EstimateStatus.getJobSubStatusNameForEstimateSchemaStatus(reopenEstimateStatus);
        final int jobSubStatusId = EstimateStatus.getJobSubStatusIdForEstimateSchemaStatus(reopenEstimateStatus);
        theJob.setStatusName(jobStatus);
        theJob.setStatusID(jobStatusId);
        theJob.setSubStatusName(jobSubStatus);
        theJob.setSubStatusID(jobSubStatusId);

        // Unlike the other handlers, the reopen is saved directly on the calling thread, before
        // the job counts are recounted, the job is reopened with `gotoJob` and the list is
        // refreshed.
        GC.getDBHelper().reopenEstimate(theJob);
        GC.recountJobs();
        gotoJob();
        GC.refreshJobListView();      //Update in job list new job status, substatus
    }

    /**
     * Saves the estimate substatus that the caller has already set on `theJob`, then refreshes the
     * screen.
     */
    public void saveJobSubStatus() {
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                GC.getDBHelper().saveEstimateSubStatus(theJob);
                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        onRefresh();
                    }
                });
            }
        });
    }

    public void onChangeStartDateTime(int year, int month, int day, int hour, int minute) {
        if (theJob == null)
            return;
        // The month is zero-based, as in `GregorianCalendar`, so month 0 is January. The call
        // returns when the new value equals the job's start in milliseconds.
        GregorianCalendar calendar = new GregorianCalendar(year, month, day, hour, minute);
        GregorianCalendar startDateTime = theJob.getStartDateTime();
        if (startDateTime.getTimeInMillis() == calendar.getTimeInMillis())
            return;
        // Date and time are set separately on the job. The job cache is updated on the main
        // runnable after the save, ahead of the refresh.
        theJob.setNewStartDate(year, month, day);
        theJob.setNewStartTime(hour, minute);

        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                GC.getDBHelper().saveJobStartDateTime(theJob);
                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        GC.updateJobCache(theJob);
                        onRefresh();
                    }
                });
            }
        });
    }

    public void onChangeSummary(String summary) {
        if (theJob == null)
            return;
        // An identical summary is ignored. A changed one is saved, then the cache is updated and
        // the screen refreshed, as in `onChangeStartDateTime`.
        if (StringUtilis.strEqual(theJob.getSummary(), summary))
            return;
        theJob.setSummary(summary);

        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                GC.getDBHelper().saveJobSummary(theJob);
                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        GC.updateJobCache(theJob);
                        onRefresh();
                    }
                });
            }
        });
    }

    @Override
    public void onJobSubmit() {
        // Submission is handled entirely by the view.
        view.onJobSubmited();
    }
}
