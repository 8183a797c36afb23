package com.bradetia.IServiceBridge;
import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.JobLine;
import com.bradetia.IServiceBridge.data.entity.JobLineTemp;
import com.bradetia.IServiceBridge.data.entity.Kit;
import com.bradetia.IServiceBridge.data.entity.KitInstance;
import com.bradetia.IServiceBridge.data.entity.KitInstanceTemp;
import com.bradetia.IServiceBridge.data.entity.Product;
import com.bradetia.IServiceBridge.data.entity.Service;
import com.bradetia.IServiceBridge.data.entity.TimeCardBlock;
import com.bradetia.IServiceBridge.data.entity.Upload;
import com.bradetia.IServiceBridge.data.object.JobsWSParam;
import com.bradetia.IServiceBridge.data.object.KitsWSParam;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.SysLog;
import com.bradetia.sb.helpers.IntegerHelper;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Writes job line, kit and time card changes to the local db, adjusts the job's dirty count and
 * queues uploads. Each db step's failure is logged and the remaining steps still run.
 */
public class DataBaseHelper {

    private GlobalController GC;

    public void addJobLine(JobLine jobLine, Job jobObject, JobLine forscheduleLine) {
        boolean processedOffline = (jobObject.getJobID() < 0);

        AdjustJobLineServContProps(jobLine, jobObject);

        int tempJobLineId = -1;

        try {
            int cntJobLines = dbService().getTableRecordCount(JobLine.getMinusIDCount(jobLine.getJobID())) + 1;
            tempJobLineId = cntJobLines * -1;
        } catch (Exception e) {
            logToDB("addJobLine,0", e.getMessage(), 1);
        }
        // The new id is minus one more than the count of this job's negative-id lines, then
        // reduced by the time value. For example, two such lines give -3 before the time value is
        // subtracted. If the count fails, the offset stays -1.
        long newLineId = tempJobLineId - DateUtils.getTimeAsInt();
        jobLine.setLineID(newLineId);

        // The schedule line takes the same new id and its custom fields are reparented to it, so
        // the fields saved at the end attach to the inserted line.
        if (forscheduleLine != null) {
            forscheduleLine.setLineID(newLineId);
            for (CustomField field : (Vector<CustomField>) forscheduleLine.CustomFields)
                field.setParentId(newLineId);
        }

        try {
            // A failed insert is only logged, so the temp record, dirty count and upload below are
            // still written.
            dbService().executePreparedSQL(JobLine.getPrepareInsertSQL(), jobLine.getPrepareInsertStatementBinders());
        } catch (Exception e) {
            logToDB("addJobLine,1", e.getMessage(), 1);
        }

        calcJob(jobLine.getJobID());

        try {
            JobLineTemp jobLineTemp = new JobLineTemp(jobLine.getJobID(), -111L, jobLine.getLineID());
            dbService().executePreparedSQL(JobLineTemp.getPrepareInsertSQL(), jobLineTemp.getPrepareInsertStatementBinders());
        } catch (Exception e) {
            logToDB("addJobLine,1.2", e.getMessage(), 1);
        }

        try {   //update the dirty state on jobobject and db
            dbService().executePlainSQL(Job.getDirtyDetsUpdateSQL(1, jobLine.getJobID()));
            jobObject.SetDirtyDets(1);
        } catch (Exception e) {
            logToDB("addJobLine,2 DirtyDets", e.getMessage(), 1);
        }

        int operation = -1;
        Upload upload = null;
        boolean isCreatedOffline = jobObject.isCreated() && !jobObject.isSynced(); //Offline job
        String request;

        request = JobsWSParam.postAddJobLine(jobLine, newLineId, jobObject.getScheduleID(), processedOffline);

        operation = 4;
        upload = new Upload(request, 1, "", jobLine.getJobID(), operation, jobLine.getLineID(),
                jobObject.getJobID(), jobObject.getScheduleID(), isCreatedOffline ? 456L : -1L);

        executeUpload(upload);

        // The schedule line is passed as the source of the new field values and the inserted line
        // as the target. This is the reverse of the parameter names.
        if (forscheduleLine != null)
            saveJobLineCustomFields(forscheduleLine, jobLine, jobObject, false);

        SysLog.print("addJobLine. job dets dirty=: " + jobObject.getDirty_dets());
    }

    public void changeJobLine(JobLine jobLine, Job jobObject, JobLine forscheduleLine) {
        AdjustJobLineServContProps(jobLine, jobObject);
        try {
            dbService().executePreparedSQL(jobLine.getPrepareUpdateSQL(), jobLine.getPrepareUpdateBinders());
        } catch (Exception e) {
            logToDB("changeJobLine,1", e.getMessage(), 1);
        }

        calcJob(jobLine.getJobID());

        //for an offline job with a pending add upload, that upload's request is updated instead
        int operation =  -1;
        Upload upload = null;
        boolean isOffline = jobObject.getJobID() < 0;
        boolean found = false;
        // Only a job with a negative id can have a pending add upload to fold the change into. A
        // job id of zero or above always queues a separate change upload.
        if (isOffline) {
            upload = (Upload) dbService().getEntityDB(Upload.getJobLineAddForJob(jobObject.getJobID(), jobLine.getLineID()), Upload.class);

            if (upload != null) found = true;
        }
        String request;
        // Rewriting the pending add request means the server gets a single add carrying the
        // current values. The dirty count is not raised here because no new upload is queued.
        if (found) {
            request = JobsWSParam.postAddJobLine(jobLine, jobLine.getLineID(), jobObject.getScheduleID(), true);
            upload.setRequest(request);
            try {
                dbService().executePreparedSQL(Upload.getPrepareUpdateRequest(), upload.getPrepareUpdateRequestStatementBinders());
            } catch (Exception e) {
                logToDB("addJobLine,2 DirtyDets", e.getMessage(), 1);
            }
        } else {
            try {   //update the dirty state on jobobject and db
                dbService().executePlainSQL(Job.getDirtyDetsUpdateSQL(1, jobLine.getJobID()));
                jobObject.SetDirtyDets(1);
            } catch (Exception e) {
                logToDB("addJobLine,2 DirtyDets", e.getMessage(), 1);
            }

            request = JobsWSParam.postChangeJobLine(jobLine, jobObject.getScheduleID());

            operation = 5;
            upload = new Upload(request, 1, "", jobLine.getJobID(), operation, jobLine.getLineID(),
                    jobObject.getJobID(), jobObject.getScheduleID(),
                    jobObject.isCreated() && !jobObject.isSynced() ? 456L : -1L);

            executeUpload(upload);
        }

        if (forscheduleLine != null)
            saveJobLineCustomFields(forscheduleLine, jobLine, jobObject, false);

        SysLog.print("changeJobLine. job dets dirty=: " + jobObject.getDirty_dets());
    }

    public void removeJobLine(JobLine jobLine, Job jobObject) {
        int operation =  -1;

        try {
            dbService().executePlainSQL(jobLine.getDeleteSQL());
            dbService().executePlainSQL(CustomField.getClearByTypeAndParentIdAndJobIdSQL(
                    8, jobLine.getLineID(), jobObject.getJobID()));
        } catch (Exception e) {
            logToDB("removeJobLine,1", e.getMessage(), 1);
        }

        calcJob(jobLine.getJobID());

        // Only a positive job id queues a remove upload. A job id of zero takes the branch below.
        if (jobObject.getJobID() > 0) {
            try {   //update the dirty state on jobobject and db
                dbService().executePlainSQL(Job.getDirtyDetsUpdateSQL(1, jobLine.getJobID()));
                jobObject.SetDirtyDets(1);
            } catch (Exception e) {
                logToDB("removeJobLine,2 DirtyDets", e.getMessage(), 1);
            }

            String request = JobsWSParam.postRemoveJobLine(jobLine, jobObject.getScheduleID());

            operation = 6;
            Upload upload = new Upload(request, 1, "", jobLine.getJobID(), operation, jobLine.getLineID(),
                    jobObject.getJobID(), jobObject.getScheduleID(), jobObject.isCreated() && !jobObject.isSynced() ? 456L : -1L);

            executeUpload(upload);
        } else {
            Upload joblineUploadAdd = (Upload) dbService().getEntityDB(Upload.getJobLineAddForJob(jobObject.getJobID(), jobLine.getLineID()), Upload.class);
            Vector joblineUploadUpd = null;
            try {
                joblineUploadUpd = dbService().getEnitiesDB(Upload.getJobLineCustomFieldUpdates(jobObject.getJobID(), jobLine.getLineID()), Upload.class, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // For an offline job, the pending add and its custom field updates are deleted instead
            // of sending a remove, and the dirty count drops once per deleted upload. With no
            // pending add, nothing is sent and the field updates stay queued.
            if (joblineUploadAdd != null) {
                try {
                    dbService().executePlainSQL(joblineUploadAdd.getDeleteSQL());
                    dbService().executePlainSQL(Job.getDirtyDetsUpdateSQL(-1, jobLine.getJobID()));
                    jobObject.SetDirtyDets(-1);

                    if (joblineUploadUpd != null) {
                        for (Object obj : joblineUploadUpd) {
                            try {
                                Upload uploadUpd = (Upload) obj;
                                dbService().executePlainSQL(uploadUpd.getDeleteSQL());
                                dbService().executePlainSQL(Job.getDirtyDetsUpdateSQL(-1, jobLine.getJobID()));
                                jobObject.SetDirtyDets(-1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    logToDB("removeJobLine,22 DirtyDets", e.getMessage(), 1);
                }
            }
        }

        SysLog.print("removeJobLine. job dets dirty=: " + jobObject.getDirty_dets());
    }

    /**
     * Saves job line custom fields for a scheduled job
     * @param newJobLine
     * @param forscheduleLine
     */
    public void saveJobLineCustomFields(JobLine newJobLine, JobLine forscheduleLine, Job jobObject, boolean setDirty) {
        try {
            // In this branch, local db failures are caught by the inner catch and the upload is
            // still queued. In the other branch, a failed extra-field update reaches the outer
            // catch and nothing is queued.
            if (GC.IsBackendSB360()) {
                String param;
                try {
                    //removing all custom fields from local db for this jobline
                    dbService().executePlainSQL(CustomField.getClearByTypeAndParentIdAndJobIdSQL(
                            8, forscheduleLine.getLineID(), jobObject.getJobID()));

                    IStatement statement = dbService().createStatement(CustomField.getPrepareInsertSQL());
                    statement.prepare();

                    //Inserting custom fields to db
                    for (CustomField field : (Vector<CustomField>) newJobLine.CustomFields) {
                        field.bindInsertStatement(statement);
                        statement.execute();
                        statement.reset();
                    }

                    // This branch raises the dirty count and queues an upload on every call,
                    // whatever setDirty says.
                    dbService().executePlainSQL(Job.getDirtyDetsUpdateSQL(1, jobObject.getJobID()));
                    if (jobObject != null) {
                        jobObject.SetDirtyDets(1);
                    }
                } catch (Exception e) {
                    logToDB("saveJobLineCustomFields DirtyDets", e.getMessage(), 1);
                }

                forscheduleLine.CustomFields = newJobLine.CustomFields;
                param = JobsWSParam.postChangeJobLineCustomFields(forscheduleLine.getLineID(), jobObject.getJobID(),
                        jobObject.getJobID() > 0 ? 0L : jobObject.getScheduleID());
                Upload upload = new Upload(param, 1, "", forscheduleLine.getJobID(), 8003,
                        forscheduleLine.getLineID(), jobObject.getJobID(), -1L, jobObject.isCreated() && !jobObject.isSynced() ?
                        456L : -1L);
                upload.postType = 1000;
                // The field values travel in the upload's extra string as this XML. Each value is
                // embedded between tags, which is why the XML-safe form is used.
                String xml = "<e>";
                for (CustomField field : (Vector<CustomField>) forscheduleLine.CustomFields) {
                    String f = "<f>";
                    f += "<i>" + field.getID() + "</i><v>" + field.getValueXmlSafe() + "</v><p>" +
                            forscheduleLine.getLineID() + "</p><t>7</t>";
                    f += "</f>";
                    xml += f;
                }
                xml += "</e>";
                upload.setExtraString(xml);
                executeUpload(upload);
                return;
            } else {
                String param;

                dbService().executePreparedSQL(JobLine.getPrepareExtraUpdateSQL(),newJobLine.getPrepareExtraUpdateBinders());

                forscheduleLine.updateCustomFields(newJobLine);

                // Without setDirty or a changed extra field nothing is queued, even though the
                // local row and the schedule line are already updated.
                if (setDirty || newJobLine.isExtraFieldsChanged()) {
                    try {
                        dbService().executePlainSQL(Job.getDirtyDetsUpdateSQL(1, jobObject.getJobID()));
                        if (jobObject != null) {
                            jobObject.SetDirtyDets(1);
                        }
                    } catch (Exception e) {
                        logToDB("saveJobLineCustomFields DirtyDets", e.getMessage(), 1);
                    }

                    param = JobsWSParam.postChangeJobLineCustomFields(newJobLine, jobObject);
                    Upload upload = new Upload(param, 1, "", jobObject.getJobID(), 500,
                            newJobLine.getLineID(), jobObject.getJobID(), jobObject.getScheduleID(), jobObject.isCreated() && !jobObject.isSynced() ?
                            456L : -1L);
                    // All 25 extra values are copied onto the upload alongside the request.
                    upload.postType = 13;
                    upload.Extra1 = newJobLine.getExtra1();
                    upload.Extra2 = newJobLine.getExtra2();
                    upload.Extra3 = newJobLine.getExtra3();
                    upload.Extra4 = newJobLine.getExtra4();
                    upload.Extra5 = newJobLine.getExtra5();
                    upload.Extra6 = newJobLine.getExtra6();
                    upload.Extra7 = newJobLine.getExtra7();
                    upload.Extra8 = newJobLine.getExtra8();
                    upload.Extra9 = newJobLine.getExtra9();
                    upload.Extra10 = newJobLine.getExtra10();
                    upload.Extra11 = newJobLine.getExtra11();
                    upload.Extra12 = newJobLine.getExtra12();
                    upload.Extra13 = newJobLine.getExtra13();
                    upload.Extra14 = newJobLine.getExtra14();
                    upload.Extra15 = newJobLine.getExtra15();
                    upload.Extra16 = newJobLine.getExtra16();
                    upload.Extra17 = newJobLine.getExtra17();
                    upload.Extra18 = newJobLine.getExtra18();
                    upload.Extra19 = newJobLine.getExtra19();
                    upload.Extra20 = newJobLine.getExtra20();
                    upload.Extra21 = newJobLine.getExtra21();
                    upload.Extra22 = newJobLine.getExtra22();
                    upload.Extra23 = newJobLine.getExtra23();
                    upload.Extra24 = newJobLine.getExtra24();
                    upload.Extra25 = newJobLine.getExtra25();
                    executeUpload(upload);
                }
            }

        } catch(Exception e) {
            logToDB("saveJobLineCustomFields", e.getMessage(), 1);
        }
    }

    public void addKitInstance(KitInstance kitInstance, Job jobObject, Kit pasteFromKitTemplate, boolean noTaxProducts, boolean noTaxServices) {
        boolean processedOffline = (jobObject.getJobID() < 0);

        int tempKitInstId = -1;

        try {
            int cntKitInsts = dbService().getTableRecordCount(KitInstance.getMinusIDCount(kitInstance.getJobID())) + 1;
            tempKitInstId = cntKitInsts * (-1);
        } catch (Exception e) {
            logToDB("addKitInstance,0", e.getMessage(), 1);
        }

        // This uses the same id scheme as addJobLine. For example, one existing negative-id kit
        // gives -2 before the time value is subtracted.
        kitInstance.setKitInstID(tempKitInstId - DateUtils.getTimeAsInt());

        try {
            dbService().executePreparedSQL(KitInstance.getPrepareInsertSQL(), kitInstance.getPrepareInsertStatementBinders());
        } catch (Exception e) {
            logToDB("addKitInstance,1", e.getMessage(), 1);
        }

        try {
            KitInstanceTemp kitInstanceTemp = new KitInstanceTemp(kitInstance.getJobID(), -111L, kitInstance.getKitInstID());
            dbService().executePreparedSQL(KitInstanceTemp.getPrepareInsertSQL(), kitInstanceTemp.getPrepareInsertStatementBinders());
        } catch (Exception e) {
            logToDB("addKitInstance,1.2", e.getMessage(), 1);
        }

        try {   //update the dirty state on jobobject and db
            dbService().executePlainSQL(Job.getDirtyDetsUpdateSQL(1, kitInstance.getJobID()));
            jobObject.SetDirtyDets(1);
        } catch (Exception e) {
            logToDB("addKitInstance,2 DirtyDets", e.getMessage(), 1);
        }

        boolean isCreatedOffline = jobObject.isCreated() && !jobObject.isSynced(); //Offline job
        String param = KitsWSParam.postSaveKitInstance(kitInstance, jobObject.getScheduleID(), processedOffline);

        // The kit's add upload is queued before any of its job lines are added, so the line
        // uploads always follow it in the queue.
        Upload upload = new Upload(param, 1, "", kitInstance.getJobID(), 50,
                kitInstance.getKitInstID(), jobObject.getJobID(), jobObject.getScheduleID(), isCreatedOffline ?
                456L : -1L);
        executeUpload(upload);

        if (pasteFromKitTemplate != null) {
            List<JobLine> kitInstJobLines = new ArrayList<JobLine>();
            Map<JobLine, Long> relativePositions = new HashMap<JobLine, Long>();

            if (pasteFromKitTemplate.KitProducts != null){
                for (int k=0; k<pasteFromKitTemplate.KitProducts.size(); k++){

                    Product aKitProduct = (Product) pasteFromKitTemplate.KitProducts.get(k);
                    JobLine aKitJobLine = aKitProduct.produceNewJoblineFromKitItem(jobObject, kitInstance, GC);

                    // Only the first tax rate is cleared.
                    if (noTaxProducts) { aKitJobLine.setTaxRate1(0d); }

                    kitInstJobLines.add(aKitJobLine);
                    relativePositions.put(aKitJobLine, aKitProduct.getKitLinkID());
                }
            }
            if (pasteFromKitTemplate.KitServices != null){
                for (int k = 0; k<pasteFromKitTemplate.KitServices.size(); k++){

                    Service aKitService = (Service) pasteFromKitTemplate.KitServices.get(k);
                    JobLine aKitJobLine = aKitService.produceNewJoblineFromKitItem(jobObject, kitInstance, GC);

                    if (noTaxServices) { aKitJobLine.setTaxRate1(0d); }

                    kitInstJobLines.add(aKitJobLine);
                    relativePositions.put(aKitJobLine, aKitService.getKitLinkID());
                }
            }

            // keep the kit items in their kit link order
            Collections.sort(kitInstJobLines, new Comparator<JobLine>() {
                @Override
                public int compare(JobLine line1, JobLine line2){
                    // Collections.sort is stable, so lines with equal kit link ids keep products
                    // ahead of services and keep their template order.
                    return IntegerHelper.compare(relativePositions.get(line1).longValue(), relativePositions.get(line2).longValue());
                }
            });


            for (JobLine aKitJobLine: kitInstJobLines){
                jobObject.JobLineItems.addElement(aKitJobLine);

                // Each kit line is appended to the job's in-memory list and passed as its own
                // schedule line, so its custom fields are reparented to the new line id.
                addJobLine(aKitJobLine, jobObject, aKitJobLine);
            }
        }

        SysLog.print("addKitInstance. job dets dirty=: "+jobObject.getDirty_dets());
    }

    public void changeKitInstance(KitInstance kitInstance, Job jobObject) {
        try {
            dbService().executePreparedSQL(kitInstance.getPrepareUpdateSQL(), kitInstance.getPrepareUpdateBinders());
        } catch (Exception e) {
            logToDB("changeKitInstance,1", e.getMessage(), 1);
        }

        double relativeQty = 1d;

        // A zero, NaN or infinite old quantity leaves the ratio at 1, so no lines are rescaled.
        if (!Double.isInfinite(kitInstance.oldQty) && !Double.isNaN(kitInstance.oldQty) && kitInstance.oldQty != 0){
            // For example, an old quantity of 2 and a new one of 3 give 1.5, so a kit line of 4
            // becomes 6.0. Flat-fee lines are set to 1 instead.
            relativeQty = kitInstance.getQty() / kitInstance.oldQty;
        }
        // This is stored after the ratio is taken, so the next change scales from the current
        // quantity rather than compounding on an older one.
        kitInstance.oldQty = kitInstance.getQty();

        boolean found = false;
        Upload upload = null;
        // As with job lines, only a negative job id can have a pending kit add upload to rewrite.
        if (jobObject.getJobID() < 0) {
            upload = (Upload) dbService().getEntityDB(Upload.getKitAddForJob(jobObject.getJobID(), kitInstance.getKitInstID()), Upload.class);

            if (upload != null) found = true;
        }
        String param;

        if (found) {
            param = KitsWSParam.postSaveKitInstance(kitInstance, jobObject.getScheduleID(), true);

            upload.setRequest(param);

            try {
                dbService().executePreparedSQL(Upload.getPrepareUpdateRequest(), upload.getPrepareUpdateRequestStatementBinders());
            } catch (Exception e) {
                logToDB("changeKitInstance,2 DirtyDets", e.getMessage(), 1);
            }
        } else {
            try {   //update the dirty state on jobobject and db
                dbService().executePlainSQL(Job.getDirtyDetsUpdateSQL(1, kitInstance.getJobID()));
                jobObject.SetDirtyDets(1);
            } catch (Exception e) {
                logToDB("changeKitInstance,2 DirtyDets", e.getMessage(), 1);
            }

            param = KitsWSParam.postSaveKitInstance(kitInstance, jobObject.getScheduleID(), false);

            upload = new Upload(param, 1, "", kitInstance.getJobID(), 51,
                    kitInstance.getKitInstID(), jobObject.getJobID(), jobObject.getScheduleID(),
                    jobObject.isCreated() && !jobObject.isSynced() ? 456L : -1L);
            executeUpload(upload);
        }
        // Rescaling runs after the kit's own upload is handled. Each changed line goes through
        // changeJobLine, which queues or folds its own upload.
        if (relativeQty != 1){
            for (int i= 0;i<jobObject.JobLineItems.size(); i++){
                JobLine aItem = (JobLine) jobObject.JobLineItems.elementAt(i);
                if (aItem.getKitInstId() == kitInstance.getKitInstID()){
                    if (aItem.isFlatFee())
                        aItem.setQuantity(new Double(1));
                    else
                        aItem.setQuantity(new Double(OtherUtils.round2(aItem.getQuantity() * relativeQty)));
                    changeJobLine(aItem, jobObject, null);
                }
            }
        }
        SysLog.print("changeKitInstance. job dets dirty=: "+jobObject.getDirty_dets());
    }

    public void removeKitInstance(KitInstance kitInstance, Job jobObject) {
        try {
            dbService().executePlainSQL(kitInstance.getDeleteSQL());
        } catch (Exception e) {
            logToDB("removeKitInstance,1", e.getMessage(), 1);
        }

        Upload kitUpload;
        // Only a positive job id queues a remove upload. A job id of zero takes the branch below.
        if (jobObject.getJobID() > 0) {
            try {   //update the dirty state on jobobject and db
                dbService().executePlainSQL(Job.getDirtyDetsUpdateSQL(1, kitInstance.getJobID()));
                jobObject.SetDirtyDets(1);
            } catch (Exception e) {
                logToDB("removeKitInstance,2 DirtyDets", e.getMessage(), 1);
            }

            String request = KitsWSParam.postRemoveKitInstance(kitInstance, jobObject.getScheduleID());

            kitUpload = new Upload(request, 1, "", kitInstance.getJobID(),
                    52, kitInstance.getKitInstID(), jobObject.getJobID(),
                    jobObject.getScheduleID(), jobObject.isCreated() && !jobObject.isSynced()
                    ? 456L : -1L);


            executeUpload(kitUpload);
        } else {
            Upload kitUpAdd = (Upload) dbService().getEntityDB(Upload.getKitAddForJob(jobObject.getJobID(),
                    kitInstance.getKitInstID()), Upload.class);
            // An offline kit with a pending add has that upload deleted instead of sending a
            // remove, and the dirty count drops by one.
            if (kitUpAdd != null) {
                try {
                    dbService().executePlainSQL(kitUpAdd.getDeleteSQL());
                    dbService().executePlainSQL(Job.getDirtyDetsUpdateSQL(-1, kitInstance.getJobID()));
                    jobObject.SetDirtyDets(-1);
                } catch (Exception e) {
                    logToDB("removeKitInstance,22 DirtyDets", e.getMessage(), 1);
                }
            }
        }

        int i = 0;
        // Removing an element shifts the later ones left, so after a match i is stepped back and
        // the same index is checked again. A plain for loop would skip the line that follows each
        // removed one.
        while(i<jobObject.JobLineItems.size()){
            JobLine aItem = (JobLine) jobObject.JobLineItems.elementAt(i);
            i++;
            if (aItem.getKitInstId() == kitInstance.getKitInstID()){
                // The line leaves the in-memory list before removeJobLine deletes it locally and
                // handles its uploads.
                jobObject.JobLineItems.removeElement(aItem);
                i--;
                if (i<0) i=0;
                removeJobLine(aItem, jobObject);
            }
        }

        SysLog.print("removeKitInstance. job dets dirty=: "+jobObject.getDirty_dets());
    }

    /**
     * Saves this employee's blocks that have a negative id and dirty 0 and fall between dateStart
     * and dateEnd inclusive. Calendar.compareTo compares instants, so the bounds include the time
     * of day. A null cache saves nothing.
     */
    public void saveAllNotSavedBlocks(long employeeId, Calendar dateStart, Calendar dateEnd) {

        Vector tcList = GC.getTCBlocksCash();
        if (tcList == null) return;
        boolean firstBlock = true;
        for (int i=0; i<tcList.size(); i++){
            TimeCardBlock aItem = (TimeCardBlock) tcList.elementAt(i);
            if ( aItem.getTimeBlockId() < 0 && aItem.getDirty() == 0 &&
                    aItem.getEmployeeId() == employeeId &&
                    aItem.getTimeBlockDate().compareTo(dateStart) >= 0 &&
                    aItem.getTimeBlockDate().compareTo(dateEnd) <= 0 ) {
                aItem.setGenLocal(false);
                // firstBlock is true only for the first block saved in this call.
                saveTimeCardBlock(aItem, false, firstBlock);
                firstBlock = false;
            }
        }
    }

    /**
     * This applies the same filter to the work list and skips exceptBlockId. Dates must equal
     * forDate to the millisecond, because Calendar.compareTo compares instants, not days.
     */
    private void saveAllBlocksExcept(long exceptBlockId, long employeeLogin, Calendar forDate) {
        if (GC.tcListWork == null) return;
        boolean firstBlock = true;
        for (int i=0; i<GC.tcListWork.size(); i++){
            TimeCardBlock aItem = (TimeCardBlock) GC.tcListWork.elementAt(i);
            if (aItem.getTimeBlockId() != exceptBlockId &&
                    aItem.getTimeBlockId() < 0 && aItem.getDirty() == 0 &&
                    aItem.getEmployeeId() == employeeLogin &&
                    aItem.getTimeBlockDate().compareTo(forDate) == 0 ) {
                saveTimeCardBlock(aItem, false, firstBlock);
                firstBlock = false;
            }
        }
    }

    /**
     * The block is treated as the first of a batch.
     */
    public void saveTimeCardBlock(TimeCardBlock tcBlock, boolean saveOffline) {
        saveTimeCardBlock(tcBlock, saveOffline, true);
    }
}
