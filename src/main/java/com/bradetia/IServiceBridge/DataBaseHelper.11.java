package com.bradetia.IServiceBridge;
import com.bradetia.IServiceBridge.data.entity.CeoCustomerCustomFields;
import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.data.entity.EquipmentItemTemp;
import com.bradetia.IServiceBridge.data.entity.EquipmentStatus;
import com.bradetia.IServiceBridge.data.entity.FormsDataH;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.JobEquipment;
import com.bradetia.IServiceBridge.data.entity.Photo;
import com.bradetia.IServiceBridge.data.entity.TimeCardBlock;
import com.bradetia.IServiceBridge.data.entity.TimeCardBlockTemp;
import com.bradetia.IServiceBridge.data.entity.TimeCardDay;
import com.bradetia.IServiceBridge.data.entity.Upload;
import com.bradetia.IServiceBridge.data.object.CeoCustomerCustomFieldsWSParam;
import com.bradetia.IServiceBridge.data.object.EquipmentWSParam;
import com.bradetia.IServiceBridge.data.object.PhotosDBParam;
import com.bradetia.IServiceBridge.data.object.PhotosWSParam;
import com.bradetia.IServiceBridge.data.object.TimeCardsWSParam;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.SysLog;
import java.util.Vector;

public class DataBaseHelper {
	private GlobalController GC;
	
	public void saveTimeCardBlock(TimeCardBlock block, boolean saveOtherBlocks, boolean uploadFlag) {
		try {
			this.dbService().executePreparedSQL(TimeCardBlock.getPrepareUpdateSQL(), block.getPrepareUpdateStatementBinders());
		} catch (Exception ex) {
			logToDB("addTimeCardBlock,4", ex.getMessage(), 1);
		}
		SysLog.print("TCB::>> | saveTimeCardBlock | updated block operation  - #" +block.getTimeBlockId()+" empl #"+ block.getEmployeeId() + " Date: " + DateUtils.formatISO8601Date(block.getTimeBlockDate()));

        // A block that is still dirty 0 with a negative id has never been queued for the server,
        // so this save is its first add. Only then is a temp row linked to its local id, so a
        // later server id can be matched to it.
        if (block.getDirty() == 0 && block.getTimeBlockId() < 0)
        {
        	try
        	{
        		TimeCardBlockTemp tcbTemp = new TimeCardBlockTemp(-111L, block.getTimeBlockId());
        		this.dbService().executePreparedSQL(TimeCardBlockTemp.getPrepareInsertSQL(), tcbTemp.getPrepareInsertStatementBinders());
        	}
        	catch (Exception ex)
        	{
        		logToDB("addTimeCardBlock,1.2", ex.getMessage(), 1);
        	}
    		SysLog.print("TCB::>> | saveTimeCardBlock | Temp/ServerId link       - #" +block.getTimeBlockId()+" empl #"+ block.getEmployeeId() + " Date: " + DateUtils.formatISO8601Date(block.getTimeBlockDate()));
        }
        
		String servicePath = TimeCardsWSParam.postSaveTimeCardBlock(block);

		// op type 60 = add, 61 = update
		Upload up = new Upload(servicePath, 1, "", -1L, block.getDirty() == 0 && block.getTimeBlockId() < 0 ? 60 : 61, block.getTimeBlockId(), -1L, -1L, 123L);
        up.setExtraDate(block.getTimeBlockDate());
        up.setExtraInt(block.getEmployeeId());
        up.postType = 3;
        up.tcbNotes = block.getNotes();
		// Each step here has its own catch. A failed local update is only logged, and the upload
		// is still queued.
		executeUpload(up, uploadFlag);
		
		SysLog.print("TCB::>> | saveTimeCardBlock | operType=                    - " + (up.getOpType() == 60 ? "OperType.TCB_A" : "OperType.TCB_U") + " #" +block.getTimeBlockId()+" empl #"+ block.getEmployeeId() + " Date: " + DateUtils.formatISO8601Date(block.getTimeBlockDate()));
		
		// Bump the dirty counter in memory and in the database, so both agree that a server change
		// is pending.
		block.SetDirtyInc(1);
		try
		{
			this.dbService().executePlainSQL(TimeCardBlock.getDirtyIncUpdateSQL(1, block.getTimeBlockId()));
		}
		catch (Exception ex)
		{
			logToDB("removeTimeCardBlock,2.1 DirtyInc", ex.getMessage(), 1);
		}
		
		// The owning day is marked dirty too. If the day is not in memory, only its database row
		// is bumped.
		TimeCardDay tcDay = GC.findTimeCardDay(block.getTimeBlockDate(), block.getEmployeeId());
		if(tcDay != null)
		{
			tcDay.SetDirtyInc(1);
			SysLog.print("TCB::>> TCDay found!");
		} else SysLog.print("TCB::>> TCDay NOT FOUND!" );

		try
		{
			this.dbService().executePlainSQL(TimeCardDay.getDirtyIncUpdateSQL(1, block.getTimeBlockDate(), block.getEmployeeId()));
		}
		catch (Exception ex)
		{
			logToDB("removeTimeCardBlock,2.2 DirtyInc", ex.getMessage(), 1);
		}
		
		// When true, the remaining blocks of the same employee and date are saved after this one.
		if(saveOtherBlocks)
			saveAllBlocksExcept(block.getTimeBlockId(), block.getEmployeeId(), block.getTimeBlockDate());
		
	}
	
	/**
	 * Unlike saveTimeCardBlock, this inserts the row, takes no upload flag, and leaves dirty
	 * counters untouched. The insert and the upload share one try, so a failed insert queues
	 * nothing.
	 */
	public void saveTimeBlock360(TimeCardBlock block) {
		try {
			this.dbService().executePreparedSQL(TimeCardBlock.getPrepareInsertSQL(), block.getPrepareInsertStatementBinders());
	        
			String servicePath = TimeCardsWSParam.postSaveTimeCardBlock(block);

			Upload up = new Upload(servicePath, 1, "", -1L, block.getDirty() == 0 && block.getTimeBlockId() < 0 ? 60 : 61, block.getTimeBlockId(), -1L, -1L, 123L);
	        up.setExtraDate(block.getTimeBlockDate());
	        up.setExtraInt(block.getEmployeeId());
	        up.postType = 3;
	        up.tcbNotes = block.getNotes();
			executeUpload(up);
			
		} catch (Exception ex) {
			logToDB("addTimeCardBlock,4", ex.getMessage(), 1);
		}
	}
	
	public void removeTimeCardBlock(TimeCardBlock block) {
		try {
			this.dbService().executePlainSQL(block.getDeleteSQL());
		} catch (Exception ex) {
			logToDB("removeTimeCardBlock,1", ex.getMessage(), 1);
		}
		
		// The local row is always deleted. A server delete (62) is queued only if the block was
		// already queued (dirty above 0) or carries a positive id. A block that is new, never
		// saved and has a negative id existed only on the device.
		if(block.getDirty() > 0 || block.getTimeBlockId() > 0) 
        {
			block.SetDirtyInc(1);
			try
			{
				this.dbService().executePlainSQL(TimeCardBlock.getDirtyIncUpdateSQL(1, block.getTimeBlockId()));
			}
			catch (Exception ex)
			{
				logToDB("removeTimeCardBlock,2.1 DirtyInc", ex.getMessage(), 1);
			}
			
			TimeCardDay tcDay = GC.findTimeCardDay(block.getTimeBlockDate(), block.getEmployeeId());
			if(tcDay != null)
			{
				tcDay.SetDirtyInc(1);
				SysLog.print("TCB::>> TCDay found!");
			} else SysLog.print("TCB::>> TCDay NOT FOUND!" );

			try
			{
				this.dbService().executePlainSQL(TimeCardDay.getDirtyIncUpdateSQL(1, block.getTimeBlockDate(), block.getEmployeeId()));
			}
			catch (Exception ex)
			{
				logToDB("removeTimeCardBlock,2.2 DirtyInc", ex.getMessage(), 1);
			}
			
			String servicePath = TimeCardsWSParam.postDeleteTimeCardBlock(block);

			// op type 62 = delete
			Upload up = new Upload(servicePath, 1, "", -1L, 62, block.getTimeBlockId(), -1L, -1L, 123L);
            up.setExtraDate(block.getTimeBlockDate());
            up.setExtraInt(block.getEmployeeId());
			executeUpload(up);
			SysLog.print("TCB::>> | removeTimeCardBlock | removed block operatio - #" +block.getTimeBlockId()+" empl #"+ block.getEmployeeId() + " Date: " + DateUtils.formatISO8601Date(block.getTimeBlockDate()));
        }
		else SysLog.print("TCB::>> | removeTimeCardBlock | removed block (mem+db) - #" +block.getTimeBlockId()+" empl #"+ block.getEmployeeId() + " Date: " + DateUtils.formatISO8601Date(block.getTimeBlockDate()));
		
		// Runs on both branches, so the remaining blocks of that employee and date are saved even
		// when no server delete was queued.
		saveAllBlocksExcept(block.getTimeBlockId(), block.getEmployeeId(), block.getTimeBlockDate());
		
	}
    
    /**
     * Returns null if the query fails, so callers must check for null as well as for an empty
     * Vector.
     */
    public Vector getFormDataFromDB(){
    	Vector v = null;
		try
		{
			v = this.dbService().getEnitiesDB(FormsDataH.getSelectSQL(), FormsDataH.class, null);
		}
		catch (Exception ex)
		{
			logToDB("getFormDataFromDB", ex.getMessage(), 1);
		}
		return v;
    }

	public FormsDataH getCustomFormFromDB(String where, long formTypeId, String requestBy) {
		Vector v = null;
		try
		{
			v = this.dbService().getEnitiesDB(FormsDataH.getChildSelectSQL(where, formTypeId, requestBy), FormsDataH.class, null);
		}
		catch (Exception ex)
		{
			logToDB("getCustomFormFromDB", ex.getMessage(), 1);
		}
		
		FormsDataH fd = null;
        // Only the first matching row is used. Null is returned when nothing matches or the query
        // fails.
        if (v != null && v.size() > 0)
        {
            fd = (FormsDataH)v.get(0);
        }
        
        return fd;
	}
	
	public void saveEquipmentItem(EquipmentItem equipmentItem, Job job)
	{
		// Read once so that the temp link, the PBT JobEquipment row and the add/update op type all
		// follow the same decision.
		boolean isTotallyNew = equipmentItem.isTotallyNew();
		
		if (equipmentItem.isFieldsChanged() || isTotallyNew)
		{
			SysLog.print("EQ::>> | saveEquipmentItem | fields were changed!");
			try
	    	{
	    		this.dbService().saveEquipmentItem(equipmentItem, GC);
	    	}
			catch (Exception ex)
	    	{
	    		logToDB("saveEquipmentItem,1", ex.getMessage(), 1);
	    	}

			if(isTotallyNew)
	    	{
				try
                {
					EquipmentItemTemp eqItemTemp = new EquipmentItemTemp(-111L, equipmentItem.getOSEquipID());
					this.dbService().executePreparedSQL(EquipmentItemTemp.getPrepareInsertSQL(), eqItemTemp.getPrepareInsertStatementBinders());
                }
                catch (Exception ex)
                {
                	logToDB("saveEquipmentItem,1.2", ex.getMessage(), 1);
                	ex.printStackTrace();
                }
				SysLog.print("EQ::>> | saveEquipmentItem | Temp/ServerId link #" + equipmentItem.getOSEquipID());
				
				// The JobEquipment row is added to job.JobEquipments only after its insert
				// succeeds. A failure is printed and the upload below still runs.
				if (GC.IsBackendPBT())
		        {
					try{
		    			JobEquipment jobEquipment = new JobEquipment(equipmentItem.getJobId(), equipmentItem.getOSEquipID());
		    			this.dbService().executePreparedStatement(JobEquipment.getPrepareInsertSQL(), jobEquipment);
		    			
		    			job.JobEquipments.add(jobEquipment);
			    		SysLog.print("EQ::>> | PBT saveEquipmentItem | JobEquipment record created #" + equipmentItem.getOSEquipID());
		    		}
		    		catch (Exception e){
		    			SysLog.print("EQ::>> | PBT saveEquipmentItem | JobEquipment record error " + e.getMessage());
		    			e.printStackTrace();
		    		}
		        }
				
	    	}
			
			String service = EquipmentWSParam.postSaveItem(equipmentItem, GC);
			Upload up;
			String opTypeName;
			if(GC.IsBackendPBT())
			{
				// PBT uses op types 74/75 and keys the upload on the job. The last argument is 456
				// only while the job was created here and is not yet synced, and -1 otherwise.
				up = new Upload(service, 1, "", equipmentItem.getJobId(), isTotallyNew ? 74 : 75, equipmentItem.getOSEquipID(), job.getJobID(), job.getScheduleID(), job.isCreated() && !job.isSynced() ? 456L : -1L);
				up.setExtraInt(equipmentItem.getCustomerID());
				opTypeName = up.getOpType() == 74 ? "OperType.EQU_A_PBT" : "OperType.EQU_U_PBT";
			} else
			{
				// Non-PBT uploads use 70/71 and are keyed on the customer. Only SB360 also repeats
				// the customer id as the last argument.
				if(GC.IsBackendSB360())
				{
					up = new Upload(service, 1, "", equipmentItem.getCustomerID(), isTotallyNew ? 70 : 71, equipmentItem.getOSEquipID(), -1L, -1L, equipmentItem.getCustomerID());
				} else
					up = new Upload(service, 1, "", equipmentItem.getCustomerID(), isTotallyNew ? 70 : 71, equipmentItem.getOSEquipID(), -1L, -1L, -1L);
				
				up.postType = 7;
				up.setExtraString(equipmentItem.getNotes());
				up.setExtraInt(equipmentItem.getLocationID());
				opTypeName = up.getOpType() == 70 ? "OperType.EQU_A" : "OperType.EQU_U";
			}
			
			executeUpload(up);
			SysLog.print("EQ::>> | saveEquipmentItem | operType=                     " + opTypeName + " #" + equipmentItem.getOSEquipID());

			equipmentItem.SetDirtyUpdate(1);
			try
			{
				this.dbService().executePlainSQL(EquipmentItem.getDirtyUpdateSQL(1, equipmentItem.getOSEquipID()));
			}
			catch (Exception ex)
			{
				logToDB("saveEquipmentItem,2.1 DirtyInc", ex.getMessage(), 1);
			}
		}
		else
			SysLog.print("EQ::>> | saveEquipmentItem | fields NOT changed!");
		
		// Checked separately from the fields above. When both kinds changed, the item is saved
		// twice and two uploads are queued: the item save, then custom fields as op 73.
		if (equipmentItem.isExtraFieldsChanged())
		{
			SysLog.print("EQ::>> | saveEquipmentItem | custom fields were changed!");
			
	        try
	        {
	        	this.dbService().saveEquipmentItem(equipmentItem, GC);
	        }
	        catch (Exception ex)
	        {
	        	logToDB("saveEquipmentItem,3.0", ex.getMessage(), 1);
	        }
			
			try{
				equipmentItem.SetDirtyUpdate(1);
				try
				{
					this.dbService().executePlainSQL(EquipmentItem.getDirtyUpdateSQL(1, equipmentItem.getOSEquipID()));
				}
				catch (Exception ex)
				{
					logToDB("saveEquipmentItem,3.1 DirtyInc", ex.getMessage(), 1);
				}
				
				String path = EquipmentWSParam.postChangeEquipmentCustomFields(equipmentItem);

				Upload up = new Upload(path, 1, "", -1L, 73, equipmentItem.getOSEquipID(), -1L, -1L, -1L);
				up.postType = 6;

				up.Extra1 = equipmentItem.getExtra1();
				up.Extra2 = equipmentItem.getExtra2();
				up.Extra3 = equipmentItem.getExtra3();
				up.Extra4 = equipmentItem.getExtra4();
				up.Extra5 = equipmentItem.getExtra5();
				up.Extra6 = equipmentItem.getExtra6();
				up.Extra7 = equipmentItem.getExtra7();
				up.Extra8 = equipmentItem.getExtra8();
				up.Extra9 = equipmentItem.getExtra9();
				up.Extra10 = equipmentItem.getExtra10();
				up.Extra11 = equipmentItem.getExtra11();
				up.Extra12 = equipmentItem.getExtra12();
				up.Extra13 = equipmentItem.getExtra13();
				up.Extra14 = equipmentItem.getExtra14();
				up.Extra15 = equipmentItem.getExtra15();
				up.Extra16 = equipmentItem.getExtra16();
				up.Extra17 = equipmentItem.getExtra17();
				up.Extra18 = equipmentItem.getExtra18();
				up.Extra19 = equipmentItem.getExtra19();
				up.Extra20 = equipmentItem.getExtra20();
				up.Extra21 = equipmentItem.getExtra21();
				up.Extra22 = equipmentItem.getExtra22();
				up.Extra23 = equipmentItem.getExtra23();
				up.Extra24 = equipmentItem.getExtra24();
				up.Extra25 = equipmentItem.getExtra25();

		        executeUpload(up);

			} catch (Exception e) {
				logToDB("saveEquipmentItem Custom Fields", e.getMessage(), 1);
			}
		}
		else
			SysLog.print("EQ::>> | saveEquipmentItem | custom fields NOT changed!");
	
	}
	
	public void saveNewEquipmentStatus(String eqStatus){
		EquipmentStatus stat = new EquipmentStatus(true);

		// Status id 0 is set on the new row before insert. The status cache is refreshed only if
		// that insert succeeds.
		stat.setStatusID(0L);
		stat.setStatusName(eqStatus);
		try{
			this.dbService().executePreparedStatement(EquipmentStatus.getPrepareInsertSQL(), stat);
			GC.recash_EQSSCash();
		}
		catch (Exception ex)
		{
			SysLog.print("DID NOT SAVE NewEquipmentStatus "+ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	public void saveJobCustomerCustomFields(CeoCustomerCustomFields custCustomFields)
	{
		try {
			// The local update and the upload share one try. If the update fails, no op 9 upload
			// is queued.
			this.dbService().executePreparedSQL(CeoCustomerCustomFields.getPrepareExtraUpdateSQL(), custCustomFields.getPrepareExtraUpdateBinders());
			
			String path = CeoCustomerCustomFieldsWSParam.postChangeEquipmentCustomFields(custCustomFields);

			Upload up = new Upload(path, 1, "", custCustomFields.getCustomerID(),
					9, 0L, -1L, -1L, -1L);
			up.postType = 8;

			up.Extra1 = custCustomFields.getExtra1();
			up.Extra2 = custCustomFields.getExtra2();
			up.Extra3 = custCustomFields.getExtra3();
			up.Extra4 = custCustomFields.getExtra4();
			up.Extra5 = custCustomFields.getExtra5();
			up.Extra6 = custCustomFields.getExtra6();
			up.Extra7 = custCustomFields.getExtra7();
			up.Extra8 = custCustomFields.getExtra8();
			up.Extra9 = custCustomFields.getExtra9();
			up.Extra10 = custCustomFields.getExtra10();
			up.Extra11 = custCustomFields.getExtra11();
			up.Extra12 = custCustomFields.getExtra12();
			up.Extra13 = custCustomFields.getExtra13();
			up.Extra14 = custCustomFields.getExtra14();
			up.Extra15 = custCustomFields.getExtra15();
			up.Extra16 = custCustomFields.getExtra16();
			up.Extra17 = custCustomFields.getExtra17();
			up.Extra18 = custCustomFields.getExtra18();
			up.Extra19 = custCustomFields.getExtra19();
			up.Extra20 = custCustomFields.getExtra20();
			up.Extra21 = custCustomFields.getExtra21();
			up.Extra22 = custCustomFields.getExtra22();
			up.Extra23 = custCustomFields.getExtra23();
			up.Extra24 = custCustomFields.getExtra24();
			up.Extra25 = custCustomFields.getExtra25();

	        executeUpload(up);
		} catch (Exception e) {
			logToDB("saveJobCustomerCustomFields", e.getMessage(), 1);
		}
	}
	
	public Vector getPhotosFromDB(PhotosDBParam params) {
    	Vector v = null;
		try
		{
			v = this.dbService().getEnitiesDB(params.getSelectSQL(), Photo.class, null);
		}
		catch (Exception ex)
		{
			logToDB("getPhotosFromDB", ex.getMessage(), 1);
		}
		return v;
    }
	
	public boolean deletePhotoFromDB(PhotosDBParam params) {
    	try
		{
			// these photo types are only marked as deleted, the rest are removed
			if(params.getType() == 1 || params.getType() == 2 || params.getType() == 5 || params.getType() == 6 || params.getType() == 7)
			{ 
				this.dbService().executePlainSQL(Photo.getSetDeletedSQL(params.getName()));
			} else {
				this.dbService().executePlainSQL(params.getDeleteSQL());
			}
			this.dbService().executePlainSQL(Upload.getFileDeleteSQL(params.getName()));
			
			// type 3 is a signature
			if(params.getType() == 3)
			{
				Job j = GC.findJob(params.getJobID());
				if(j != null)
				{
					j.hasSignature = false;
				}
			}
			// Any failure returns false. Statements that already ran are not undone, so the photo
			// can be gone while its uploads remain.
			return true;
		}
		catch (Exception ex)
		{
			logToDB("deletePhotoFromDB", ex.getMessage(), 1);
		}
		return false;
    }
	
	public boolean savePhotoToDB(Photo mph){
		try
		{
			this.dbService().executePreparedSQL(Photo.getPrepareInsertSQL(), mph.getPrepareInsertStatementBinders());
			// hasSignature is set only after the insert succeeds, and only if the job is in
			// memory.
			if(mph.getType() == 3)
			{
				Job j = GC.findJob(mph.getJobID());
				if(j != null)
				{
					j.hasSignature = true;
				}
			}
			return true;
		}
		catch (Exception ex)
		{
			logToDB("savePhotoToDB", ex.getMessage(), 1);
		}
		return false;
	}
	
	public boolean uploadSavedPhoto(Photo mph, Job j, Long sourceJobId, String sourceFileName)
	{
		try{
        	PhotosWSParam wsParam = new PhotosWSParam(GC.getSBAPIURL());
        	
        	wsParam.setJobId(mph.getJobID());
			wsParam.setFileName(mph.getName());
			wsParam.setImageType(mph.getType());
			wsParam.setJobNumText(j != null ? j.getJobNumText() : "");
			wsParam.setWorkOrderNumber(j != null ? j.getWorkOrderNumber() : "");
			wsParam.setEstimateNr(j != null ? j.getEstimateNr() : "");
			wsParam._notes = mph.getNotes();
        	
        	if(sourceJobId != null)
			{
				wsParam.sourceJobId = sourceJobId;
				wsParam.sourceFileName = sourceFileName;
        	}
			
			// Upload kind 3 is used when a source job is given, with the source fields set above,
			// and kind 2 otherwise. A null job sends empty strings for its numbers.
			Upload up = new Upload(wsParam.postUploadPicture(), sourceJobId != null ? 3 : 2, wsParam.getFileName(), mph.getJobID(), 
					42, 0L, mph.getJobID(), -1L, j != null && j.isCreated() && !j.isSynced() ? 456L : -1L);
			executeUpload(up);
			
			return true;
        	} catch (Exception e) {
        		logToDB("uploadSavedPhoto", e.getMessage(), 1);
            	return false;
        	}
	}
	
	public boolean deleteSavedPhoto(Photo mph, Job j)
	{
		try{
        	PhotosWSParam wsParam = new PhotosWSParam(GC.getSBAPIURL());
        	wsParam.setJobId(mph.getJobID());
			wsParam.setFileName(mph.getName());
			wsParam.setImageType(mph.getType());
			wsParam.setJobNumText(j != null ? j.getJobNumText() : "");
			wsParam.setWorkOrderNumber(j != null ? j.getWorkOrderNumber() : "");
			wsParam.setEstimateNr(j != null ? j.getEstimateNr() : "");
        	
			// Unlike the other photo methods, j is dereferenced here without a check. A null j
			// ends in the catch and returns false with nothing queued.
			Upload up = new Upload(wsParam.postDeletePicture(), 1, wsParam.getFileName(), j.getJobID(), 
					43, 0L, mph.getJobID(), -1L, j.isCreated() && !j.isSynced() ? 456L : -1L);
			executeUpload(up);
			
			return true;
        	} catch (Exception e) {
        		logToDB("deleteSavedPhoto", e.getMessage(), 1);
            	return false;
        	}
	}
	
	public void updatePhotoNotes(Photo mph, Job j) {
		try {
			// A failed local notes update skips the upload. The notes travel in the upload's extra
			// string with postType 10.
			this.dbService().executePreparedSQL(mph.getPrepareNotesUpdateSQL(), mph.getPrepareNotesUpdateBinders());
			
			PhotosWSParam wsParam = new PhotosWSParam(GC.getSBAPIURL());
        	wsParam.setJobId(mph.getJobID());
			wsParam.setFileName(mph.getName());
			wsParam.setImageType(mph.getType());
			wsParam.setJobNumText(j != null ? j.getJobNumText() : "");
			wsParam.setWorkOrderNumber(j != null ? j.getWorkOrderNumber() : "");
			wsParam.setEstimateNr(j != null ? j.getEstimateNr() : "");
        	
			Upload up = new Upload(wsParam.postUpdatePictureNotes(), 1, wsParam.getFileName(), mph.getJobID(), 
					44, 0L, mph.getJobID(), -1L, j != null && j.isCreated() && !j.isSynced() ? 456L : -1L);
			up.postType = 10;
			up.setExtraString(mph.getNotes());
			executeUpload(up);
			
        } catch (Exception ex) {
        	logToDB("updatePhotoNotes", ex.getMessage(), 1);
        }
		
	}
}
