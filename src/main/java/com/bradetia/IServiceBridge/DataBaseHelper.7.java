package com.bradetia.IServiceBridge;

import com.bradetia.DebugVars;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.IServiceBridge.data.entity.CustomerCustomField;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.LocationContact;
import com.bradetia.IServiceBridge.data.entity.Task;
import com.bradetia.IServiceBridge.data.entity.TaskAssignee;
import com.bradetia.IServiceBridge.data.entity.TaskTaskAssignee;
import com.bradetia.IServiceBridge.data.entity.TaskToCustomerLink;
import com.bradetia.IServiceBridge.data.entity.TaskToJobLink;
import com.bradetia.IServiceBridge.data.entity.Upload;
import com.bradetia.IServiceBridge.data.object.CeoContactWSParam;
import com.bradetia.IServiceBridge.data.object.JobsWSParam;
import com.bradetia.IServiceBridge.data.object.TasksWSParam;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.SysLog;
import java.util.Vector;

/**
 * Queues local edits of jobs, tasks, contacts and custom fields for upload. Each saver writes the
 * local database first and then queues an Upload built from the same entity. Failures are caught
 * inside each method and only logged or printed, so callers never see them.
 */
public class DataBaseHelper  {
    private GlobalController GC;

    /**
     * Each job saver uses the same order. It updates the column, marks the job dirty in memory and
     * in the database, then queues the upload. If a step throws, the later steps are skipped.
     */
    public void saveJobDuration(final Job job) {
        try {
            dbService().executePreparedSQL(job.getPrepareDurationUpdateSQL(), job.getPrepareDurationUpdateBinders());
            job.SetDirtyJob(1);
            dbService().executePlainSQL(Job.getDirtyJobUpdateSQL(1,job.getJobID()));
            String input=JobsWSParam.postUpdateDuration(job);
            executeUpload(new Upload(input, 1, "", job.getJobID(), 601, 0, job.getJobID(), -1, -1));

        } catch (Exception e) {
            logToDB("saveJobDuration", e.getMessage(),1);
        }
    }

    public void saveJobStartDateTime(final Job job) {
        try {
            dbService().executePreparedSQL(job.getPrepareStartDateTimeUpdateSQL(), job.getPrepareStartDateTimeUpdateBinders());
            job.SetDirtyJob(1);
            dbService().executePlainSQL(Job.getDirtyJobUpdateSQL(1, job.getJobID()));
            String input = JobsWSParam.postUpdateStartTime(job);
            executeUpload(new Upload(input, 1, "", job.getJobID(), 603, 0, job
                    .getJobID(), -1, -1));
            // Among the job savers, only the start time change rebuilds notifications, after the
            // new time is stored and queued.
            GC.getAppController().recreatenotifications();
        } catch (Exception e) {
            logToDB("saveJobStartTime", e.getMessage(),1);
        }
    }

    public void saveJobSummary(final Job job) {
        try{
            dbService().executePreparedSQL(job.getPrepareSummaryUpdateSQL(), job.getPrepareSummaryUpdateBinders());
            job.SetDirtyJob(1);
            dbService().executePlainSQL(Job.getDirtyJobUpdateSQL(1, job.getJobID()));
            String input = JobsWSParam.postUpdateSubject(job);
            executeUpload(new Upload(input, 1, "", job.getJobID(), 604, 0, job
                    .getJobID(), -1, -1));

        } catch (Exception e) {
            logToDB("saveJobSummary", e.getMessage(),1);
        }
    }

    public void saveJobPriceLevel(final Job job) {
        try {
            dbService().executePreparedSQL(job.getPreparePriceLevelUpdateSQL(), job.getPreparePriceLevelUpdateBinders());
            job.SetDirtyJob(1);
            dbService().executePlainSQL(Job.getDirtyJobUpdateSQL(1, job.getJobID()));
            String input = JobsWSParam.postUpdateJobPriceLevel(job);
             Upload job1;

            // Unlike the other job savers, this upload carries the schedule id. The last argument
            // is 456 only for a job created and not yet synced, and -1 otherwise.
            job1 = new Upload(input, 1, "", job.getJobID(), 602, 0,
            		job
                    .getJobID(), job.getScheduleID(), 
                    (job.isCreated() && !job.isSynced())?456L:-1L);

            executeUpload(job1);

        } catch (Exception e) {
            logToDB("saveJobPriceLevel", e.getMessage(),1);
        }
    }

    /**
    *
    * Modify task status
    * @param task
    */
    public void saveTaskStatus(final Task task) {
        try {
            dbService().executePreparedSQL(task.getPrepareStatusUpdateSQL(), task.getPrepareStatusUpdateBinders());
            // Tasks with a negative id are changed only locally and no upload is queued.
            if (task.getId() >= 0) {
                String input = TasksWSParam.postChangeTaskStatus(task);
                this.executeUpload(new Upload(input, 1, "", task.getId(), 10, 0, -1, -1, -1));
            }
        } catch (Exception e) {
            logToDB("saveTaskStatus", e.getMessage(),1);
        }
    }

    /**
     *
     * Modify task due date
     * @param task
     */

    public void saveTaskDueDate(final Task task) {
        try{
            dbService().executePreparedSQL(task.getPrepareDueDateUpdateSQL(), task.getPrepareDueDateUpdateBinders());


            if (task.getId()>= 0) {

                String input = TasksWSParam.postTaskDueDateTimeChange(task);
                executeUpload(new Upload(input, 1, "", task.getId(), 10, 0, -1, -1, -1));
            }

        } catch (Exception e) {
            logToDB("saveTaskDueDate", e.getMessage(),1);
        }
    }

    public void saveTaskDueTime(final Task task) {
        try{
            dbService().executePreparedSQL(task.getPrepareDueTimeUpdateSQL(), task.getPrepareDueTimeUpdateBinders());
            if (task.getId() >= 0) {
                String input = TasksWSParam.postTaskDueDateTimeChange(task);
                executeUpload(new Upload(input, 1, "", task.getId(), 10, 0, -1, -1, -1));
            }
        } catch (Exception e) {
            logToDB("saveTaskDueTime", e.getMessage(),1);
        }
    }

    public void saveTaskDuration(final Task task) {
        try{
            dbService().executePreparedSQL(task.getPrepareDurationUpdateSQL(), task.getPrepareDurationUpdateBinders());
            if (task.getId() >= 0) {
                String input = TasksWSParam.postTaskDueDateTimeChange(task);
                executeUpload(new Upload(input, 1, "", task.getId(), 10, 0, -1, -1, -1));
            }
        } catch (Exception e) {
            logToDB("saveTaskDuration", e.getMessage(),1);
        }
    }

    /**
     * Priority is saved locally only; no upload is queued.
     */
    public void saveTaskPriority(final Task task) {
        try{
            dbService().executePreparedSQL(task.getPreparePriorityUpdateSQL(), task.getPreparePriorityUpdateBinders());
        } catch (Exception e) {
            logToDB("saveTaskPriority", e.getMessage(),1);
        }
    }

    public void removeTaskAssignee(final Task task, final TaskAssignee a) {
        try {
            TaskTaskAssignee asToRemove = new TaskTaskAssignee(true);
            asToRemove.setTaskId(task.getId());
            asToRemove.setTaskAssigneeType( a.getType());
            asToRemove.setTaskAssigneeId(a.getId());

            // The local assignee row is deleted even for a task with a negative id. Only the
            // upload depends on the id.
            dbService().executePlainSQL(TaskTaskAssignee.getDeleteSQL(asToRemove));

            if (task.getId()>= 0) {

                String input = TasksWSParam.postRemoveTaskAssignee( task, a);
                executeUpload(new Upload(input, 1, "", task.getId(), 10, 0, -1, -1, -1));
            }

        } catch (Exception e) {
            logToDB("removeTaskAssignee", e.getMessage(),1);
        }
    }


    public void removeTaskLinkedCustomer(final Task task, final TaskToCustomerLink c) {
        try{
            dbService().executePlainSQL(TaskToCustomerLink.getDeleteSQL(c));
        } catch (Exception e) {
            logToDB("removeTaskLinkedCustomer", e.getMessage(),1);
        }
    }
    public void removeTaskLinkedJob(final Task task, final TaskToJobLink j) {
        try{
            dbService().executePlainSQL(TaskToJobLink.getDeleteSQL(j));
        } catch (Exception e) {
            logToDB("removeTaskLinkedJob", e.getMessage(),1);
        }
    }



    /**
     * submit the prebuilt task
     * @param task
     */
    public void submitTask(final Task task) {
        try {
        	// The sync status update runs before the create upload is queued. The task id is
        	// passed both as the entity id and as the last argument.
        	dbService().executePlainSQL(Task.getUpdateSyncStatusSQL(task.getId()));
           
            String input = TasksWSParam.postCreateTask(task);
            this.executeUpload(new Upload(input, 1, "", task.getId(), 25, 0, -1, -1, task.getId()));

        } catch (Exception e) {
            // Failures here are only printed, not written to the log table.
            e.printStackTrace();
        }
    }

    public void saveTaskSummary(final Task task) {
        try{
            dbService().executePreparedSQL(task.getPrepareSummaryUpdateSQL(), task.getPrepareSummaryUpdateBinders());

            // Summary and its edited-by-user flag are written by two separate statements. If the
            // second throws, the first stays.
            dbService().executePreparedSQL(task.getPrepareSummaryEditedByUserUpdateSQL(), task.getPrepareSummaryEditedByUserUpdateBinders());

            if (task.getId() >= 0) {
                String input = TasksWSParam.postChangeTaskSummary(task);
                executeUpload(new Upload(input, 1, "", task.getId(), 11, 0, -1, -1, -1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Location, location plus summary, and contact are saved locally only.
     */
    public void saveTaskLocation(final Task task) {
        try{
            dbService().executePreparedSQL(task.getPrepareLocationUpdateSQL(), task.getPrepareLocationUpdateBinders());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void saveTaskLocationAndSummary(final Task task) {
        try{
            dbService().executePreparedSQL(task.getPrepareLocationAndSummaryUpdateSQL(), task.getPrepareLocationAndSummaryUpdateBinders());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveTaskContact(final Task task) {
        try {
            dbService().executePreparedSQL(task.getPrepareContactUpdateSQL(), task.getPrepareContactUpdateBinders());
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    public void saveTaskSubstatus(final Task task) {
        try {
            dbService().executePreparedSQL(task.getPrepareSubstatusUpdateSQL(), task.getPrepareSubstatusUpdateBinders());

            if (task.getId()>= 0) {

                String input = TasksWSParam.postChangeTaskSubstatus(task);
                executeUpload(new Upload(input, 1, "", task.getId(), 10 , 0, -1, -1, -1));
            }
        } catch (Exception e) {
            logToDB("saveTaskSubstatus", e.getMessage(),1);
        }
    }

    /**
     * 
     * @param task
     */
    public void saveTaskNotes(final Task task) {
    	try {
    		dbService().executePreparedSQL(task.getPrepareNotesUpdateSQL(), task.getPrepareNotesUpdateBinders());
    		
    		// Notes are uploaded only once the task's sync status is Synced; a negative id alone
    		// does not decide it here. The notes text also travels on the upload itself.
    		if (task.getSyncStatus() == IEntity.SyncStatus.Synced) {
    			String input = TasksWSParam.postUpdateTaskNotes(task);
    			Upload upload = new Upload(input, 1, "", task.getId(), 20, 0, -1, -1, -1);
    			upload.postType = 2;
    			upload.taskNotes = task.getNotes();
    			executeUpload(upload);
    		}
    	}catch (Exception e) {
            logToDB("saveTaskNotes", e.getMessage(),1);
        }
    }

    public void addTaskAssignee(final Task task, final TaskAssignee a) {
        try {

            TaskTaskAssignee taToAdd = new TaskTaskAssignee(true);
            taToAdd.setTaskId(task.getId());
            taToAdd.setTaskAssigneeType( a.getType());
            taToAdd.setTaskAssigneeId(a.getId());


            dbService().executePlainSQL(TaskTaskAssignee.getAddSQL(taToAdd)); //append a task-assignee record
        } catch (Exception e) {
            logToDB("createNewTask", e.getMessage(),1);
        }
    }



    public void sendWorkOrder(final Job job, String email, Vector contacts) {
    	try{
    	
    		// The job's own contact email is changed only when a non-empty email was given.
    		if (!StringUtilis.strIsEmpty(email)) {
                changeContactEmailWherePossible(job.getContactId(), email);
            }

            // With no contacts the contact list stays an empty string, not an empty <ro></ro>
            // element.
            String sContactsEmailXml="";
            if(!OtherUtils.vempty(contacts)) {

                sContactsEmailXml = "<ro>";

                for (int i=0; i<contacts.size(); i++) {
                    LocationContact c= (LocationContact) contacts.elementAt(i);
                    if(c.selected) {
                        if(i>0) {
                            sContactsEmailXml += "<re>";
                            sContactsEmailXml += " <id>"+c.getContactID()+"</id>";
                            sContactsEmailXml += " <eml>"+c.getEmailXmlSafe()+"</eml>";
                            sContactsEmailXml += " <upd>"+ "false" +"</upd>";
                            sContactsEmailXml += "</re>";

                            // A contact email change is saved and uploaded on its own. A failure
                            // here is only printed, so the work order is still sent.
                            if (c.update) {
                                try {
                                    changeContactEmailWherePossible(c.getContactID(), c.getEmail());
                                    dbService().executePreparedSQL(LocationContact.getPrepareEmailUpdateSQL(), c.getPrepareEmailUpdateBinders());
                                    String input = CeoContactWSParam.posUpdateContactEmail(c.getContactID(), c.getEmail());
                                    Upload upload = new Upload(input, 1, "", c.getContactID(), 45, 0, job
                                            .getJobID(), job.getScheduleID(), -1);
                                    executeUpload(upload);
                                } catch (Exception e) {
                                    SysLog.print("SendWorkOrder contact update failed: " + e.getMessage());
                                }
                            }
                        }
                    }
                }
                sContactsEmailXml += "</ro>";
            }


            // The work order upload is queued before the refresh of the same job.
            String input = JobsWSParam.postSendWorkOrder(job, email, false, sContactsEmailXml, false);
            executeUpload(new Upload(input, 1, "", -1, 40, 0, job
                    .getJobID(), -1, -1));
            
            input = JobsWSParam.postRefreshJob(job);
            executeUpload(new Upload(input, 1, "", -1, 113, 0, job
                    .getJobID(), -1, -1));
            
    	} catch (Exception e) {
            logToDB("sendWorkOrder", e.getMessage(),1);
        }
    }

    public void saveJobCustomFields(Job job) {
        try{
            dbService().executePreparedSQL(Job.getPrepareExtraUpdateSQL(), job.getPrepareExtraUpdateBinders());

            String input = JobsWSParam.postChangeJobCustomFields(job);
            Upload upload;
            // The upload carries all 25 extra values next to the built input, under post type 4.
            upload = new Upload(input, 1, "", job.getJobID(), 8, 0, job
                    .getJobID(), -1, 
                    (job.isCreated() && !job.isSynced())?456L:-1L);
            upload.postType=4;
            upload.Extra1 = job.getExtra1();
            upload.Extra2 = job.getExtra2();
            upload.Extra3 = job.getExtra3();
            upload.Extra4 = job.getExtra4();
            upload.Extra5 = job.getExtra5();

            upload.Extra6 = job.getExtra6();
            upload.Extra7 = job.getExtra7();
            upload.Extra8 = job.getExtra8();
            upload.Extra9 = job.getExtra9();
            upload.Extra10 = job.getExtra10();

            upload.Extra11 = job.getExtra11();
            upload.Extra12 = job.getExtra12();
            upload.Extra13 = job.getExtra13();
            upload.Extra14 = job.getExtra14();
            upload.Extra15 = job.getExtra15();

            upload.Extra16 = job.getExtra16();
            upload.Extra17 = job.getExtra17();
            upload.Extra18 = job.getExtra18();
            upload.Extra19 = job.getExtra19();
            upload.Extra20 = job.getExtra20();

            upload.Extra21 = job.getExtra21();
            upload.Extra22 = job.getExtra22();
            upload.Extra23 = job.getExtra23();
            upload.Extra24 = job.getExtra24();
            upload.Extra25 = job.getExtra25();

            executeUpload(upload);
        }
        catch (Exception e) {
            logToDB("saveJobCustomFields", e.getMessage(),1);
        }
    }


    /**
     *
     * @param job job the custom field belongs to
     * @param field field which has just been changed
     */
    public void savePBTCustomField(Job job, CustomField field) {
        // Custom field upload type: 8001 when the field has no ID but already holds a temp id,
        // 8000 otherwise.
        String input;
        int uploadType;
        //A customer custom field is stored separately for each job of the customer,
        //in the database and in Job.CustomFields; those copies are updated below.

        try{
            if (StringUtilis.strIsEmptyOrWhiteSpace(field.getID())) {
                //get unused tempId
                if(field.getTempId() != 0) {
                    uploadType = 8001;
                }
                else {
                    int fieldIdx = -1;
                    try {
                        // A new temp id is negative and depends on the count of this job's
                        // negative-id fields. With 2 such fields, fieldIdx is -(2+1) = -3. If the
                        // count query throws, fieldIdx stays -1 and the save goes on.
                        fieldIdx = (dbService().getTableRecordCount(CustomField.getMinusIDCount(job.getJobID()))+1) * -1;
                    } catch (Exception e) {
                        logToDB("savePBTCustomField,"+0, e.getMessage(),1);
                    }
                    // The temp id must be set before the update below, so that its binders carry
                    // it. Example: with fieldIdx -3 and getTimeAsInt() returning 1000, the temp id
                    // is -1003.
                    field.setTempId(fieldIdx-DateUtils.getTimeAsInt());
                    uploadType = 8000;
                }
            } else {
                uploadType = 8000;
            }

            dbService().executePreparedSQL(CustomField.getPreparePBTUpdateSQL(), field.getPreparePBTUpdateBinders());

            
	    	if (DebugVars.isStaging()) {
	    		SysLog.print("savePBTCustomField id=" + field.getID() + " tempid=" + field.getTempId() + " value=" + field.getValue() 
	        			+ " Category=" + field.getCategory() + " QuestionId=" + field.getQuestionId() + " QuestionType=" + field.getQuestionType() + " ParentType=" + field.getParentType() + " AttachedTo=" + field.getAttachedTo());
	    	}
            
            
            // AttachedTo 5 copies the new ID, temp id and value into every matching
            // CustomerCustomField row of this customer. It does the same for the matching
            // CustomField rows of the customer's jobs.
            if(field.getAttachedTo() == 5) {
                Vector<com.bradetia.IServiceBridge.data.entity.CustomerCustomField> ccusFields = GC.getDBHelper().dbService().getEnitiesDB(CustomerCustomField.getSelectByCustomerIdSQL(job.getCustomerID()), CustomerCustomField.class, null);
                for(int j=0; j<ccusFields.size(); j++){
                    CustomerCustomField ccf = ccusFields.elementAt(j);

                    if (ccf.isCustomFieldForThisCustomerCustomField(field)) {
                        ccf.setID(field.getID());
                        ccf.setTempId(field.getTempId());
                        ccf.setValue(field.getValue());

                        dbService().executePreparedSQL(CustomerCustomField.getPrepareUpdateValueSQL(), ccf.getPrepareUpdateValueBinders());
                                
                       
	    		    	if (DebugVars.isStaging()) {
	    		    		SysLog.print("savePBTCustomField - updated customer custom field: id=" + ccf.getID() + " tempid=" + ccf.getTempId() + " value=" + ccf.getValue());
	    		    	}
                                    
                    }
                }

                //get all matching custom fields from other jobs, this job too
                Vector<CustomField> CFields = GC.getDBHelper().dbService().getEnitiesDB(field.getSelectOtherJobsCustomerCFsSQL(job), CustomField.class, null);
                for(int j=0; j<CFields.size(); j++){
                    CustomField c = CFields.elementAt(j);
                    c.setID(field.getID());
                    c.setTempId(field.getTempId());
                    c.setValue(field.getValue());

                    dbService().executePreparedSQL(CustomField.getPreparePBTUpdateSQL(), c.getPreparePBTUpdateBinders());
                    
    		    	if (DebugVars.isStaging()) {
    		    		SysLog.print("savePBTCustomField - updated customer custom field in DB:  jobid="+c.getParentId()+" id=" + c.getID() + " tempid=" + c.getTempId() + " value=" + c.getValue());
    		    	}
    		    	
                    // Jobs not held in memory return null and are skipped; only their database
                    // rows were updated above.
                    Job jj = GC.findJob(c.getParentId());

                    if (jj != null){
                        if (!OtherUtils.vempty(jj.CustomFields)) {
                            for (int k = 0; k < jj.CustomFields.size(); k++) {
                                CustomField cc = (CustomField) jj.CustomFields.elementAt(k);
                                // In-memory copies are matched by isCustomFieldTheSame on
                                // AttachedTo 5 fields. Database rows are matched by the select
                                // above, so the two matches can differ.
                                if (cc.getAttachedTo()==5 && cc.isCustomFieldTheSame(field)) {
                                    cc.setID(field.getID());
                                    cc.setTempId(field.getTempId());
                                    cc.setValue(field.getValue());
                                    
                                    if (DebugVars.isStaging()) {
        				    			SysLog.print("savePBTCustomField - updated customer custom field in memory:  jobid="+cc.getParentId()+" id=" + cc.getID() + " tempid=" + cc.getTempId() + " value=" + cc.getValue());
        				    		}
                                }
                            }
                        }
                    }
                }

            }

	    		// The upload is queued for every AttachedTo value. If anything above throws,
	    		// nothing is queued, but database writes already done stay.
	    		input=JobsWSParam.postChangeJobCustomFields(job);
				Upload upload;
				upload = new Upload(input, 1, "", job.getJobID(), uploadType, 0, job.getJobID(), -1, 
	                    (job.isCreated() && !job.isSynced())?456L:-1L);
				upload.postType=4;
				upload.setExtraInt(field.getAttachedTo());
				upload.Extra1 = field.getAttachedToId();
				// Besides the whole-job input, the extra string holds only this field's question
				// id, internal id, value, attachment and temp id.
				upload.setExtraString(   "<e>" +
				"<f><q>" + field.getQuestionId() + "</q>"  //question id
				+JobsWSParam.getPBTCustomFieldInternalIdXmlParam( field.getID() +   "" )+
				"<v>" +field.getValueXmlSafe() + "</v>"+
				JobsWSParam.getPBTAttachedToXmlParam(field.getAttachedTo()) +
				JobsWSParam.getPBTAttachedToIdXmlParam("" + field.getAttachedToId()) +     //Depending on "AttachedTo"
				JobsWSParam.getPBTCustomFieldTempIdXmlParam("" + field.getTempId()) + "</f></e>"
		    );

		executeUpload(upload);


        } catch (Exception e) {

            logToDB("savePBTCustomField", e.getMessage(), 1);

            e.printStackTrace();
        }
    }



    ///Saves an SB360 custom field in the DB and in Job.CustomFields, then queues its upload
    public void saveSB360CustomField(Job job, CustomField field) {
        String input = "";

        try {
            // When the job has no CustomFields list, only the database is updated. Otherwise the
            // field replaces the entry with the same ID or is appended.
            if(job.CustomFields != null) {
                boolean b = false;
                for (int i =0;i<job.CustomFields.size();i++) {
                    CustomField fld = (CustomField) job.CustomFields.elementAt(i);
                    if (fld.getID().equals(field.getID())) {
                        job.CustomFields.set(i,field); //Replace existing CF by a new one
                        b = true;
                        break;
                    }
                }
                if(!b) {
                    job.CustomFields.add(field);
                }
            }
            // The database write runs after the in-memory list change. If it throws, the list
            // keeps the new field and nothing is queued.
            dbService().executePreparedSQL(CustomField.getPrepareSB360UpdateSQL(), field.getPrepareSB360UpdateBinders(-1) );
            if(DebugVars.isStaging()) {SysLog.print("saveSb360CustomField id="+field.getID()+" jobid="+field.getParentId()+ " value="+field.getValue());}

            input = JobsWSParam.postChangeJobCustomFields(job);
            Upload upload;
            upload = new Upload(input, 1, "", job.getJobID(), 8002, 0,
                    job.getJobID(), -1, (job.isCreated() && !job.isSynced())?456L:-1L);
            upload.postType=1004;
            // Only this field's id, parent job id and value go into the extra string.
            upload.setExtraString( "<e><f><i>"+field.getID()+"</i>"+
                    JobsWSParam.getPBTAttachedToIdXmlParam( "" + field.getParentId()) +"<v>"+field.getValueXmlSafe()+"</v>"+
                    "<t>"+"2"+ "</t></f></e>"
            );
            executeUpload(upload);
        } catch (Exception e) {
            logToDB("saveSb360CustomField", e.getMessage(),1);
            e.printStackTrace();
        }
    }
}
