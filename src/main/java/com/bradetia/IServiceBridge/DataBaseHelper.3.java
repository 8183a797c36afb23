package com.bradetia.IServiceBridge;

import com.bradetia.IServiceBridge.data.entity.CeoCustomerCustomFields;
import com.bradetia.IServiceBridge.data.entity.CeoCustomerNotes;
import com.bradetia.IServiceBridge.data.entity.CeoLocationNotes;
import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.IServiceBridge.data.entity.EquipmentHistory;
import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.data.entity.Upload;
import com.bradetia.IServiceBridge.data.object.JobsDBParam;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class DataBaseHelper {

	private boolean connected = false;

	private GlobalController GC;

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Single upload, always wakes the background service once the insert is done.
	 */
	public void executeUpload(final Upload upload){
		executeUpload(upload, true);
	}

	/**
	 * Runs later on the DB runnable, not on the caller's thread. An exception on any insert skips
	 * the rest of the list and the wake-up, and is only logged. An empty list inserts nothing but
	 * still wakes the background service when asked.
	 */
	public void executeUploads(final List<Upload> uploads, final boolean wakeUpBg){
		
		GC.getAppController().postDBRunnable(new Runnable() {			 
			@Override
			public void run() {
				try {
					for(Upload upload : uploads){
						dbService().executePreparedSQL(
							Upload.getPrepareInsertSQL(), 
							upload.getPrepareInsertStatementBinders());
					}

					if(wakeUpBg)
						GC.getAppController().wakeUpBgService("from databaseHelper.executeUpload");
				} catch (Exception e) {
					logToDB("executeUpload", e.getMessage(), 1);
				}
			}
		});
	}

	private void executeUpload(final Upload upload, final boolean wakeUpBg) {
		
		List<Upload> uploads = new ArrayList<Upload>();
		uploads.add(upload);
		
		executeUploads(uploads, wakeUpBg);

	}

	public void executeNewJobUpload(final Upload upload, final long oldJobId) {
		
		GC.getAppController().postDBRunnable(new Runnable() {			 
			@Override
			public void run() {
				try {
					
					// The update runs first. If it throws, the pending uploads keep oldJobId and
					// the service is not woken.
					dbService().executePreparedSQL(
					Upload.getPrepareUpdateSQL(), 
					upload.getPrepareUpdateStatementBinders());

					// update job fk(s) in all pending uploads

					dbService().executePlainSQL(
						Upload.proceedNewJobPendingUpload(oldJobId));

					GC.getAppController().wakeUpBgService("from databaseHelper.executeNewJobUpload");
					
				} catch (Exception e) {
					logToDB("executeNewJobUpload", e.getMessage(), 1);
				}
			}
		});
	}

	/**
	 * Returns null when the query throws, so callers must handle null.
	 */
	public Vector getJobsFromDB() {

		Vector rez = null;
		try {
			rez = dbService().getJobs(new JobsDBParam().getSelectSQL());
		} catch (Exception e) {
			logToDB("getJobsFromDB", e.getMessage(), 1);
		}
		return rez;
	}

    public Vector getEquipmentItemsFromDB(long jobId, long estId) {

        Vector rez = null;

        try {
            rez = dbService().getEnitiesDB(
                    EquipmentItem.getSelectAllSQL(jobId, estId), EquipmentItem.class, null);

            // One query per item for custom fields of type -3 and one for history. A failure
            // partway returns rez with only some items filled in.
            for (EquipmentItem item : (Vector<EquipmentItem>) rez) {

                item.customFields = dbService().getEnitiesDB(
                        CustomField.getSelectByTypeAndJobIdSQL(-3, item.GetId()),
                        CustomField.class, null);
                
                item.history = dbService().getEnitiesDB(
                        EquipmentHistory.getByEquipmentIdSql(item.GetId()),
                        EquipmentHistory.class, null);

            }

        } catch (Exception e) {
            logToDB("getEquipmentItemsFromDB", e.getMessage(), 1);
        }

        return rez;
    }

    public Vector getEquipmentItemsFromDB(long jobId) {

        Vector rez = null;

        try {
            rez = dbService().getEnitiesDB(
                    EquipmentItem.getSelectAllSQL(jobId), EquipmentItem.class, null);

            // Only custom fields are loaded here; history is left as getEnitiesDB built it.
            for (EquipmentItem item : (Vector<EquipmentItem>) rez) {

                item.customFields = dbService().getEnitiesDB(
                        CustomField.getSelectByTypeAndJobIdSQL(-3, item.GetId()),
                        CustomField.class, null);

            }

        } catch (Exception e) {
            logToDB("getEquipmentItemsFromDB", e.getMessage(), 1);
        }

        return rez;
    }

    public EquipmentItem findEquipmentItem(long invItemId) {

        Vector rez = null;

        try {
            rez = dbService().getEnitiesDB(
                    EquipmentItem.getSelectByIdSQL(invItemId), EquipmentItem.class, null);

            for (EquipmentItem item : (Vector<EquipmentItem>) rez) {

                item.customFields = dbService().getEnitiesDB(
                        CustomField.getSelectByTypeAndJobIdSQL(-3, item.GetId()),
                        CustomField.class, null);

            }

            // An empty result throws here, is caught and logged, and the method returns null.
            // Custom fields are loaded for every row, but only the first row is returned.
            return (EquipmentItem)rez.elementAt(0);

        } catch (Exception e) {
            logToDB("getEquipmentItemsFromDB", e.getMessage(), 1);
        }

        return null;
    }

    public Vector getCustomerCFFromDB() {
        Vector rez = null;
        try {
            rez = dbService().getEnitiesDB(
                CeoCustomerCustomFields.getSelectAllSQL(),
                CeoCustomerCustomFields.class, null);

        } catch (Exception e) {
            logToDB("getCustomerCFFromDB", e.getMessage(), 1);
        }
        return rez;
    }

	public Vector getCustomerNotesFromDB() {
        Vector rez = null;
        try {
            rez = dbService().getEnitiesDB(
                    CeoCustomerNotes.getSelectAllSQL(),
                    CeoCustomerNotes.class, null);

        } catch (Exception e) {
            logToDB("getCustomerNotesFromDB", e.getMessage(), 1);
        }
        return rez;
    }

	public Vector getLocationNotesFromDB() {
		Vector rez = null;
		try {
			rez = dbService().getEnitiesDB(
					CeoLocationNotes.getSelectAllSQL(),
					CeoLocationNotes.class, null);

		} catch (Exception e) {
			logToDB("getLocationNotesFromDB", e.getMessage(), 1);
		}
		return rez;
	}

	public void readJobsTasksSettingsFromWeb(final boolean forced) {

		GC.getAppController().postDBRunnable(new Runnable() {

			@Override
			public void run() {
				// Both caches are read inside the DB runnable, when it runs, not when this method
				// is called. The web-service work then runs on the WS runnable with those vectors.
				final Vector jobsCreatedCache = GC.GetJobsCreatedCash();
				final Vector jobsCreatedEstCache = GC.GetJobsCreatedEstCash();

				GC.getAppController().postWSRunnable(new Runnable() {
					@Override
					public void run() {
						readJobsTasksSettingsFromWebWS(forced, jobsCreatedCache, jobsCreatedEstCache);
					}
				});
			}
		});

	}
	
}
