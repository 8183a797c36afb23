package com.bradetia.IServiceBridge;
import com.bradetia.IServiceBridge.data.entity.EquipmentItemTemp;
import com.bradetia.IServiceBridge.data.entity.FormsDataD;
import com.bradetia.IServiceBridge.data.entity.FormsDataH;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.JobAttachment;
import com.bradetia.IServiceBridge.data.entity.JobEquipment;
import com.bradetia.IServiceBridge.data.entity.JobLineTemp;
import com.bradetia.IServiceBridge.data.entity.JobPayed;
import com.bradetia.IServiceBridge.data.entity.KitInstanceTemp;
import com.bradetia.IServiceBridge.data.entity.Photo;
import com.bradetia.IServiceBridge.data.entity.Tender;
import com.bradetia.IServiceBridge.data.entity.ThirdPartyBiller;
import com.bradetia.IServiceBridge.data.entity.TimeCardBlock;
import com.bradetia.IServiceBridge.data.entity.ToDo;
import com.bradetia.IServiceBridge.data.entity.Upload;
import com.bradetia.IServiceBridge.data.object.JobsWSParam;
import com.bradetia.IServiceBridge.data.object.SystemWSParam;
import com.bradetia.IServiceBridge.data.object.TimeCardsDBParam;
import com.bradetia.IServiceBridge.data.object.TimeCardsWSParam;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.SysLog;

import java.io.File;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class DataBaseHelper {
    private GlobalController GC;
    Vector TCWSList = null;

    /**
     * Reads only the first quantity jobs, so quantity must not exceed jobs.size(). locations_list
     * is changed in place and acts as the seen set across calls. Ids of 0 or below are skipped.
     * For example, "" with ids 5, 7, 5 returns ",5,7", always with a leading comma.
     */
    private String compileLocationsList(Vector jobs, Vector locations_list, String locations_list_comma, int quantity) {
        for (int i = 0; i < quantity; i++) {
            Job item = (Job) jobs.elementAt(i);
            long location_id = item.getLocationId();
            if (location_id > 0 && locations_list.indexOf(location_id) == -1) {
                locations_list.add(location_id);
                locations_list_comma += "," + location_id;
            }
        }
        return locations_list_comma;
    }

    /**
     * Same rules as compileLocationsList, applied to customer ids: only the first quantity jobs
     * are read, customers_list is changed in place, ids of 0 or below are skipped, and each new id
     * is appended after a comma.
     */
    private String compileCustomersList(Vector jobs, Vector customers_list, String customers_list_comma, int quantity) {
        for (int i = 0; i < quantity; i++) {
            Job item = (Job) jobs.elementAt(i);
            long customer_id = item.getCustomerID();
            if (customer_id > 0 && customers_list.indexOf(customer_id) == -1) {
                customers_list.add(customer_id);
                customers_list_comma += "," + customer_id;
            }
        }
        return customers_list_comma;
    }

    /**
     * The set removes duplicate ids and ids of 0 or below are dropped. An empty job list gives an
     * empty set.
     */
    private Set<Long> extractLocationIdsFromJobs(List<Job> jobs) {
        Set<Long> locationIds = new HashSet<>();
        for (final Job job : jobs) {
            long locationId = job.getLocationId();

            if (locationId > 0) {
                locationIds.add(locationId);
            }
        }
        return locationIds;
    }

    /**
     * If dbService().deleteJob throws, none of the cleanups run. Each clean method catches its own
     * errors, so one failing cleanup does not stop the ones after it.
     */
    public void deleteJob(long jobID) {
        try {
            dbService().deleteJob(jobID, GC);
            cleanJobPhotos();
            cleanPayed();
            cleanJLOffline();
            cleanTPB();
            cleanJobAttachments();
            cleanJobEquipments();
            cleanTenders();
            cleanKIOffline();
            // cleanCustomForms also runs cleanFormPhotos, between its header and detail deletes.
            cleanCustomForms();
            cleanEQOffline();
            {
                dbService().executePlainSQL(Upload.DeleteNewJobPendingUploads(jobID));
            }
        } catch (Exception e) {
            SysLog.print("Failed to delete job:" + e.getMessage());
        }
    }


    /**
     * Tasks are saved even when jobs_list is null or its save fails. The two blocks are
     * independent.
     */
    private void saveJobsAndTasks(Vector jobs_list, Vector tasks_list) {
        if (jobs_list != null) {
            try {
                dbService().saveJobs(jobs_list, GC, true);
                cleanJobPhotos();
                cleanPayed();
                cleanJLOffline();
                cleanTPB();
                cleanJobAttachments();
                cleanJobEquipments();
                cleanTenders();
                cleanKIOffline();
                cleanCustomForms();
                cleanEQOffline();
                cleanToDos();
            } catch (Exception e) {
                logToDB("saveJobsAndTasks", e.getMessage(), 1);
            }
        } else {
            SysLog.print("DBHelper=> saveJobsAndTasks::>> jobsList==null");
        }
        if (tasks_list != null) {
            try {
                dbService().saveTasks(tasks_list, GC, true);
            } catch (Exception e) {
                logToDB("saveJobsAndTasks", e.getMessage(), 1);
            }
        } else {
            SysLog.print("DBHelper=> saveJobsAndTasks::>> tasksList==null");
        }
    }

    private void saveJobLocationsContacts(Vector items_list) {
        if (items_list != null) {
            try {
                dbService().saveLocationContactItems(items_list, GC, true);
            } catch (Exception e) {
                logToDB("saveJobLocationsContacts", e.getMessage(), 1);
            }
        } else {
            SysLog.print("DBHelper=> saveCustomerCF::>> itemsList==null");
        }
    }

    public void saveCustomerCF(Vector items_list) {
        if (items_list != null) {
            try {
                dbService().saveCustomerCFItems(items_list, GC, true);
            } catch (Exception e) {
                logToDB("saveCustomerCF", e.getMessage(), 1);
            }
        } else {
            SysLog.print("DBHelper=> saveCustomerCF::>> itemsList==null");
        }
    }

    public void saveSB360CustomField(Vector items_list) {
        if (items_list != null) {
            try {
                dbService().saveCustomerSB360CFItems(items_list);
            } catch (Exception e) {
                logToDB("saveCustomerSB360CF", e.getMessage(), 1);
            }
        } else {
            SysLog.print("DBHelper=> saveCustomerSB360CF::>> itemsList==null");
        }
    }

    private void saveCustomerNotes(Vector items_list) {
        if (items_list != null) {
            try {
                dbService().saveCustomerNotesItems(items_list, GC, true);
            } catch (Exception e) {
                logToDB("saveCustomerNotes", e.getMessage(), 1);
            }
        } else {
            SysLog.print("DBHelper=> saveCustomerNotes::>> itemsList==null");
        }
    }

    private void saveLocationNotes(Vector items_list) {
        if (items_list != null) {
            try {
                dbService().saveLocationNotesItems(items_list, GC, true);
            } catch (Exception e) {
                logToDB("saveLocationNotes", e.getMessage(), 1);
            }
        } else {
            SysLog.print("DBHelper=> saveLocationNotes::>> itemsList==null");
        }
    }

    /**
     * Returns null when the query fails, so callers must tell null apart from an empty result.
     */
    public Vector getTimeCardsFromDB() {
        Calendar dStart = Calendar.getInstance();
        Calendar dEnd = Calendar.getInstance();
        adjustTCPeriod(dStart, dEnd);
        Vector dbList = null;
        try {
            String sqlq = new TimeCardsDBParam().getSelectSQL(dStart, dEnd);
            dbList = dbService().getEnitiesDB(sqlq, TimeCardBlock.class, null);
        } catch (Exception e) {
            dbList = null;
            logToDB("getTimeCardsFromDB", e.getMessage(), 1);
        }

        return dbList;
    }

    /**
     * Both calendars are overwritten in place. The custom range is used only when history or a
     * custom period is enabled and both bounds are set. Otherwise the default week is used.
     */
    public void adjustTCPeriod(Calendar dStart, Calendar dEnd) {
        if ((GC.showTCHistory || GC.allowCustomTimeCardsPeriod()) && GC.bullshitTCFrom != null && GC.bullshitTCTo != null) {
            dStart.setTimeInMillis(GC.bullshitTCFrom.getTimeInMillis());
            // The result is discarded. The get call only makes Calendar recompute its fields after
            // setTimeInMillis.
            dStart.get(Calendar.MINUTE);
            dEnd.setTimeInMillis(GC.bullshitTCTo.getTimeInMillis());
            dEnd.get(Calendar.MINUTE);
        } else {
            // Default period: the current week starting on Monday
            dStart.set(Calendar.HOUR_OF_DAY, 0);
            dStart.set(Calendar.MINUTE, 0);
            dStart.set(Calendar.SECOND, 0);
            dStart.set(Calendar.MILLISECOND, 0);
            // This forces the field recompute before DAY_OF_WEEK is read. From a Wednesday at
            // 14:30, dStart becomes Monday 00:00.
            dStart.get(Calendar.SECOND);
            // Steps back at most six days. On a Monday the loop does not run.
            while (dStart.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
                dStart.add(Calendar.DATE, -1);
            dEnd.setTime(dStart.getTime());
            dEnd.get(Calendar.SECOND);
            // dEnd is Sunday 00:00 of the same week, six days after dStart, not the end of Sunday.
            dEnd.add(Calendar.DATE, 6);
        }
    }

    public void refreshTimeCardsFromWeb(boolean force) {
        if (GC.TimeCardsEnabled()) {
            // Stops a second refresh from starting while one is in progress. The flag is cleared
            // only in saveTimeCards.
            if (GC.TCREADING()) {
                SysLog.print("DBHelper=> TC force=" + force + " Reading Time Cards: Already reading. Return");
                return;
            }
            if (!force) {
                Calendar currentTime = Calendar.getInstance();
                String strCurTime = DateUtils.Cal2Str(GC.getPrfDate("TC_LAST_REFRESH", currentTime));
                // The 15 is passed to GC.isDateYoungEnough, which defines its unit. force bypasses
                // this check.
                boolean recent = GC.isDateYoungEnough("TC_LAST_REFRESH", 15);
                if (recent) {
                    SysLog.print("DBHelper=> TC force=" + force + " Reading Time Cards: Last Refr Date (" + strCurTime + ") Young Enough. Return");
                    return;
                } else {
                    // A stale date falls through and the refresh continues.
                    SysLog.print("DBHelper=> TC force=" + force + " Reading Time Cards:Last Refr Date (" + strCurTime + ") IS NOT Young Enough. Return");
                }
            }
            // From here on, every path must reach saveTimeCards, or TCREADING stays true and later
            // refreshes return early.
            GC.TCREADING(true);
            SysLog.print("DBHelper=> TC force=" + force + " Refreshing Time Cards: retrieving started");
            GC.cleanTCCash();

            try {
                Calendar newTMTime = Calendar.getInstance();
                // TM_LAST_REFRESH and TCS_LAST_REFRESH are set a century back. Any young-enough
                // check on those keys then reports them as stale.
                newTMTime.add(Calendar.YEAR, -100);
                GC.putPrfDate("TM_LAST_REFRESH", newTMTime);
                GC.putPrfDate("TCS_LAST_REFRESH", newTMTime);
                //Read Settings
                SystemWSParam sysParam = new SystemWSParam(GC.getSBAPIURL(), "");
                // Errors in reading settings are only printed, so the time card fetch still runs.
                GC.getWSP().readTCSettings(sysParam, GC, false);
            } catch (Exception e) {
                e.printStackTrace();
            }


            TimeCardsWSParam wspobj = new TimeCardsWSParam(GC.getSBAPIURL());
            Calendar dStart = Calendar.getInstance();
            Calendar dEnd = Calendar.getInstance();
            adjustTCPeriod(dStart, dEnd);
            wspobj.setStartDate(dStart);
            wspobj.setEndDate(dEnd);

            try {
                TCWSList = GC.getWSP().getEntities(wspobj.getRequestParams(GC), GC, TimeCardBlock.class);
            } catch (Exception e) {
                // On failure the list is null, so saveTimeCards only logs and clears the flag.
                TCWSList = null;
                logToDB("readTimeCardsFromWeb,1", e.getMessage(), 1);
            }
            saveTimeCards(TCWSList);

            // TCWSList is nulled after the save so the field no longer holds the fetched list.
            GC.refreshTCScreenAfterUpdates();
            TCWSList = null;
            // Stamped even when the fetch failed. A non-forced call within the window then skips
            // the refresh.
            GC.putPrfDate("TC_LAST_REFRESH", Calendar.getInstance());
            GC.putPrfDate("TC_LAST_REFRESH_SHOW", Calendar.getInstance());
        }
    }

    private void saveTimeCards(Vector tcList) {
        if (tcList != null) {
            try {
                dbService().saveTimeCards(tcList, GC, true);
            } catch (Exception e) {
                logToDB("saveTimeCards", e.getMessage(), 1);
            }
        } else {
            SysLog.print("DBHelper=> saveTimeCards::>> tcList==null");
        }
        // Runs whether or not the list was null or saved, so the reading flag is always released
        // here.
        GC.TCREADING(false);
    }

    private void cleanJobPhotos() {
        int i;
        Vector dbList = null;
        Photo currentObj;
        try {
            dbList = dbService().getEnitiesDB(Photo.getJobsImagesCleanSQL(), Photo.class, null);
        } catch (Exception e) {
            logToDB("cleanJobPhotos 1", e.getMessage(), 1);
        }
        if (dbList != null) {
            for (i = 0; i < dbList.size(); i++) {
                currentObj = (Photo) dbList.elementAt(i);
                try {
                    // Online photos live under the online picture directory. Other photos are
                    // deleted by name alone.
                    if (currentObj.isOnline()) {
                        File file = AppGlobal.getInstance().getOnlinePictureDirectory();
                        // If there is no directory, no file is deleted, but the row below is still
                        // removed.
                        if (file != null) {
                            AppGlobal.getInstance().deleteFile(new File(file, currentObj.getName()));
                        }
                    } else {
                        AppGlobal.getInstance().deleteFile(currentObj.getName());
                    }
                } catch (Exception e) {
                }
                // File delete errors are swallowed above so the row delete is still attempted.
                try {
                    dbService().executePlainSQL(currentObj.getDeleteSQL());
                } catch (Exception e2) {
                    logToDB("cleanPhotos 2", e2.getMessage(), 1);
                }
            }
        }
        // The count is of rows found, not of successful deletions. The other clean methods follow
        // the same rule.
        SysLog.print(">>>Cleanup: cleanJobPhotos. Deleted unlinked items:" + ((dbList != null) ? dbList.size() : 0));
    }

    private void cleanToDos() {
        try {
            dbService().executePlainSQL(ToDo.getCleanSQL());
        } catch (Exception e2) {
            logToDB("Clean ToDo: ", e2.getMessage(), 1);
        }
        SysLog.print(">>>Cleanup: ToDo. ");
    }

    private void cleanPayed() {
        int i;
        Vector dbList = null;
        JobPayed currentObj;
        try {
            dbList = dbService().getEnitiesDB(JobPayed.getCleanSQL(), JobPayed.class, null);
        } catch (Exception e) {
            logToDB("cleanPayed 1", e.getMessage(), 1);
        }
        if (dbList != null) {
            for (i = 0; i < dbList.size(); i++) {
                currentObj = (JobPayed) dbList.elementAt(i);
                try {
                    dbService().executePlainSQL(currentObj.getDeleteSQL());
                } catch (Exception e2) {
                    logToDB("cleanPayed 2", e2.getMessage(), 1);
                }
            }
        }
        SysLog.print(">>>Cleanup: cleanPayed. Deleted unlinked items:" + ((dbList != null) ? dbList.size() : 0));
    }

    private void cleanJLOffline() {
        int i;
        Vector dbList = null;
        JobLineTemp currentObj;
        try {
            dbList = dbService().getEnitiesDB(JobLineTemp.getCleanSQL(), JobLineTemp.class, null);
        } catch (Exception e) {
            logToDB("cleanJLOffline 1", e.getMessage(), 1);
        }
        if (dbList != null) {
            for (i = 0; i < dbList.size(); i++) {
                currentObj = (JobLineTemp) dbList.elementAt(i);
                try {
                    dbService().executePlainSQL(currentObj.getDeleteSQL());
                } catch (Exception e2) {
                    logToDB("cleanJLOffline 2", e2.getMessage(), 1);
                }
            }
        }
        SysLog.print(">>>Cleanup: cleanJLOffline. Deleted unlinked items:" + ((dbList != null) ? dbList.size() : 0));
    }

    private void cleanTPB() {
        int i;
        Vector dbList = null;
        ThirdPartyBiller currentObj;
        try {
            dbList = dbService().getEnitiesDB(ThirdPartyBiller.getCleanSQL(), ThirdPartyBiller.class, null);
        } catch (Exception e) {
            logToDB("cleanTPB 1", e.getMessage(), 1);
        }
        if (dbList != null) {
            for (i = 0; i < dbList.size(); i++) {
                currentObj = (ThirdPartyBiller) dbList.elementAt(i);
                try {
                    dbService().executePlainSQL(currentObj.getDeleteSQL());
                } catch (Exception e2) {
                    logToDB("cleanTPB 2", e2.getMessage(), 1);
                }
            }
        }
        SysLog.print(">>>Cleanup: cleanTPB. Deleted unlinked items:" + ((dbList != null) ? dbList.size() : 0));
    }

    private void cleanJobAttachments() {
        int i;
        Vector dbList = null;
        JobAttachment currentObj;
        try {
            dbList = dbService().getEnitiesDB(JobAttachment.getCleanSQL(), JobAttachment.class, null);
        } catch (Exception e) {
            logToDB("cleanJobAttachments 1", e.getMessage(), 1);
        }
        if (dbList != null) {
            for (i = 0; i < dbList.size(); i++) {
                currentObj = (JobAttachment) dbList.elementAt(i);
                try {
                    dbService().executePlainSQL(currentObj.getDeleteSQL());
                } catch (Exception e2) {
                    logToDB("cleanJobAttachments 2", e2.getMessage(), 1);
                }
            }
        }
        SysLog.print(">>>Cleanup: cleanJobAttachments. Deleted unlinked items:" + ((dbList != null) ? dbList.size() : 0));
    }

    private void cleanJobEquipments() {
        int i;
        Vector dbList = null;
        JobEquipment currentObj;
        try {
            dbList = dbService().getEnitiesDB(JobEquipment.getCleanSQL(), JobEquipment.class, null);
        } catch (Exception e) {
            logToDB("cleanJobEquipments 1", e.getMessage(), 1);
        }
        if (dbList != null) {
            for (i = 0; i < dbList.size(); i++) {
                currentObj = (JobEquipment) dbList.elementAt(i);
                try {
                    dbService().executePlainSQL(currentObj.getDeleteSQL());
                } catch (Exception e2) {
                    logToDB("cleanJobEquipments 2", e2.getMessage(), 1);
                }
            }
        }
        SysLog.print(">>>Cleanup: cleanJobEquipments. Deleted unlinked items:" + ((dbList != null) ? dbList.size() : 0));
    }

    private void cleanTenders() {
        int i;
        Vector dbList = null;
        Tender currentObj;
        try {
            dbList = dbService().getEnitiesDB(Tender.getCleanSQL(), Tender.class, null);
        } catch (Exception e) {
            logToDB("cleanTender 1", e.getMessage(), 1);
        }
        if (dbList != null) {
            for (i = 0; i < dbList.size(); i++) {
                currentObj = (Tender) dbList.elementAt(i);
                try {
                    dbService().executePlainSQL(currentObj.getDeleteSQL());
                } catch (Exception e2) {
                    logToDB("cleanTender 2", e2.getMessage(), 1);
                }
            }
        }
        SysLog.print(">>>Cleanup: cleanTenders. Deleted unlinked items:" + ((dbList != null) ? dbList.size() : 0));
    }

    private void cleanKIOffline() {
        int i;
        Vector dbList = null;
        KitInstanceTemp currentObj;
        try {
            dbList = dbService().getEnitiesDB(KitInstanceTemp.getCleanSQL(), KitInstanceTemp.class, null);
        } catch (Exception e) {
            logToDB("cleanKIOffline 1", e.getMessage(), 1);
        }
        if (dbList != null) {
            for (i = 0; i < dbList.size(); i++) {
                currentObj = (KitInstanceTemp) dbList.elementAt(i);
                try {
                    dbService().executePlainSQL(currentObj.getDeleteSQL());
                } catch (Exception e2) {
                    logToDB("cleanKIOffline 2", e2.getMessage(), 1);
                }
            }
        }
        SysLog.print(">>>Cleanup: cleanKIOffline. Deleted unlinked items:" + ((dbList != null) ? dbList.size() : 0));
    }

    private void cleanEQOffline() {
        int i;
        Vector dbList = null;
        EquipmentItemTemp currentObj;
        try {
            dbList = dbService().getEnitiesDB(EquipmentItemTemp.getCleanSQL(), EquipmentItemTemp.class, null);
        } catch (Exception e) {
            logToDB("cleanEQOffline 1", e.getMessage(), 1);
        }
        if (dbList != null) {
            for (i = 0; i < dbList.size(); i++) {
                currentObj = (EquipmentItemTemp) dbList.elementAt(i);
                try {
                    dbService().executePlainSQL(currentObj.getDeleteSQL());
                } catch (Exception e2) {
                    logToDB("cleanEQOffline 2", e2.getMessage(), 1);
                }
            }
        }
        SysLog.print(">>>Cleanup: cleanEQOffline. Deleted unlinked items:" + ((dbList != null) ? dbList.size() : 0));
    }

    /**
     * Order matters: header rows first, then form photos, then detail rows.
     */
    private void cleanCustomForms() {
        int i, j;
        Vector dbList = null;
        FormsDataH currentObj;
        try {
            dbList = dbService().getEnitiesDB(FormsDataH.getCleanSQL(), FormsDataH.class, null);
        } catch (Exception e) {
            logToDB("cleanCustomForms 1", e.getMessage(), 1);
        }
        if (dbList != null) {
            for (i = 0; i < dbList.size(); i++) {
                currentObj = (FormsDataH) dbList.elementAt(i);
                SysLog.print(">>>Cleanup: cleanCustomForms. Delete FormsDataH Where Id=" + currentObj.getHID());
                try {
                    dbService().deleteFormDataH(currentObj.getHID(), GC);
                } catch (Exception e2) {
                    logToDB("cleanCustomForms 2", e2.getMessage(), 1);
                }
            }
        }
        // Must stay before the FormsDataD deletes. It reads FormsDataD rows to find the files to
        // delete, and those rows would be gone afterwards.
        cleanFormPhotos();
        if (dbList != null) {
            // Detail rows are deleted by the header ids collected above, even where the header
            // delete failed.
            for (j = 0; j < dbList.size(); j++) {
                currentObj = (FormsDataH) dbList.elementAt(j);
                SysLog.print(">>>Cleanup: cleanCustomForms. Delete FormsDataD Where HId=" + currentObj.getHID());
                try {
                    dbService().deleteFormDataD(currentObj.getHID(), GC);
                } catch (Exception e2) {
                    logToDB("cleanCustomForms 3", e2.getMessage(), 1);
                }
            }
        }
        SysLog.print(">>>Cleanup: cleanCustomForms. Deleted unlinked items:" + ((dbList != null) ? dbList.size() : 0));
    }

    private void cleanFormPhotos() {
        int i;
        Vector dbList = null;
        FormsDataD currentObj;
        try {
            dbList = dbService().getEnitiesDB(FormsDataD.getFormsImagesCleanSQL(), FormsDataD.class, null);
        } catch (Exception e) {
            logToDB("cleanFormPhotos 1", e.getMessage(), 1);
        }
        if (dbList != null) {
            for (i = 0; i < dbList.size(); i++) {
                currentObj = (FormsDataD) dbList.elementAt(i);
                // The row is deleted below whether or not the file was removed. deleted is only
                // logged.
                boolean deleted = GC.getAppController().deleteJobFile(currentObj.getFieldValue());
                SysLog.print(">>>Cleanup: cleanFormPhotos. file " + currentObj.getFieldValue() + " deleted=" + deleted);
                try {
                    dbService().executePlainSQL(currentObj.getDeleteSQL());
                    SysLog.print(">>>Cleanup: cleanFormPhotos. sql delete " + currentObj.getDeleteSQL());
                } catch (Exception e2) {
                    logToDB("cleanPhotos 2", e2.getMessage(), 1);
                }
            }
        }
        SysLog.print(">>>Cleanup: cleanFormPhotos. Deleted unlinked items:" + ((dbList != null) ? dbList.size() : 0));
    }

    public void saveNewJob(Job newJob) {
        Vector arrNewJobs;
        try {
            // A missing creation date defaults to now.
            if (newJob.getCreationDate() == null)
                newJob.setCreationDate(Calendar.getInstance());
            if (newJob.getStartDateTime() == null) {
                // The start time stays empty only for an SB360 backend that allows any-time jobs.
                // Otherwise it defaults to now.
                if (!GC.IsBackendSB360() || !GC.allowAnyTimeJobs())
                    newJob.setNewStartDateTime(Calendar.getInstance());
            }
            arrNewJobs = new Vector();
            arrNewJobs.add(newJob);
            dbService().saveJobs(arrNewJobs, GC, false);
            // Runs after saveJobs, so the update applies to the row just written.
            dbService().executePlainSQL(newJob.getUpdateLocalNewJobProperties());
            // The create request is queued only once. The flag is cleared right after, so saving
            // the same job again does not queue a second upload.
            if (newJob.notSavedYet) {
                String requestMessage = JobsWSParam.postCreateNewJob(newJob);
                Upload pu = new Upload(requestMessage, 1, "", newJob.getJobID(), 111, 0L, newJob.getJobID(), newJob.getScheduleID(), 456L);
                executeUpload(pu, false);
            }
            // If anything above throws, this line is skipped and notSavedYet stays true, so a
            // retry queues the upload again.
            newJob.notSavedYet = false;
            newJob.hasChanged(false, false, false, "SaveNewJob");
            if (GC.TM() && GC.DeviceSalesRepAssigned() && newJob.isEstimate()) {
                // The list refresh is posted through postMainRunnable instead of being called from
                // this thread.
                GC.getAppController().postMainRunnable( new Runnable() {
                    @Override
                    public void run() {
                        GC.refreshJobListView();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            logToDB("saveNewJob", e.getMessage(), 1);
        }
    }

}
