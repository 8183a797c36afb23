/*
 * Runs the signature screen of a job, doing database work through postDBRunnable and passing
 * results to the view through postMainRunnable. onGetSignature loads the first stored signature
 * photo and the signature name. onTakeNewSignature either asks to delete an existing signature or
 * walks a prompt chain of the no-products reminder and then the agreement text, ending at the
 * drawing screen. onSetSignature stores a new photo record in newSignature, and
 * onSignatureFileComplete later reads that same field, so it relies on onSetSignature having run
 * first.
 */
package com.bradetia.IServiceBridge.presenter;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.Photo;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.data.object.PhotosDBParam;
import com.bradetia.IServiceBridge.iview.IJobSignatureView;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.SysLog;

import java.util.Vector;

public class JobSignaturePresenter extends JobPresenter implements IJobSignatureView.IJobSignaturePresenter{
	/**
	 * Kept as the signature-specific interface so its own callbacks can be called; the superclass
	 * receives the same object.
	 */
	public IJobSignatureView view;	
	
	public JobSignaturePresenter(IJobSignatureView v, GlobalController GC){
		super(GC, v, JOB_SIGNATURE);
		view = v;
	}
	
	/**
	 * Written by the database runnable and read by the main-thread runnable that it posts
	 * afterwards.
	 */
	Vector photoList;
	/**
	 * Set by onSetSignature and read both by its save runnable and by onSignatureFileComplete.
	 */
	Photo newSignature = null;

	@Override
	public void onGetSignature() {
		// Without a job the view is cleared at once and no database lookup is posted.
		if(theJob==null){
			view.setSignatureData(null);
			view.setSignatureName("");
			return;
		}

		view.showProgress();
		
		GC.getAppController().postDBRunnable(new Runnable(){
			@Override
			public void run() {
				PhotosDBParam phDbp = new PhotosDBParam();
				phDbp.setJobID(theJob.getJobID());
				phDbp.setType(EnumSB.UploadPictureType.Signature);
				photoList = GC.getDBHelper().getPhotosFromDB(phDbp);				
				
				GC.getAppController().postMainRunnable(new Runnable(){
					@Override
					public void run() {
						if(view!=null){
							view.hideProgress();
							// Only the first matching photo is shown; a null or empty list shows
							// no signature.
							if (photoList != null && photoList.size() > 0) {
								view.setSignatureData((Photo) photoList.elementAt(0));
							} else {
								view.setSignatureData(null);
							}							
							view.setSignatureName(theJob.getSignatureName());
						}
					}
					
				});				
			}			
		});
		
	}

	@Override
	public void onTakeNewSignature() {
		if (theJob == null) {
			SysLog.print("JobSignaturePresenter.onTakeNewSignature-> theJob==null! Return");
			return;
		}
		// An existing signature must go through the delete confirmation first. Otherwise each
		// prompt that reports it was shown stops here, and its callback
		// (onNoProdServReminderContinue or onAgreementOk) resumes the chain.
		if (theJob.hasSignature) {
			view.confirmDeleteSignature();
		} else {			
			if (ShowNoProdServReminder()) {
				return;
			}
			if (ShowAgreementText()) {
				return;
			}
			view.onShowSignatureDrawingScreen();
		}
	}

	/**
	 * Returns true only when agreement text was shown. If a job is both regular and an estimate,
	 * the estimate text wins because it is read second. A disabled setting or blank text returns
	 * false.
	 */
	private boolean ShowAgreementText() {
		if (GC.AgreementOnSignatureEnabled()) {
			String text = "";
			if(theJob.isRegular()){
				text = GC.getPrfString("AGREEMENT_TEXT_WO", "");
			}
			if(theJob.isEstimate()){
				text = GC.getPrfString("AGREEMENT_TEXT_EST", "");				
			}
			
			if (!StringUtilis.strIsEmptyOrWhiteSpace(text)) {
				view.showAgreement(text);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onConfirmedDeleteSignature() {
		final Photo signature = getSignature();
		GC.getAppController().postDBRunnable(new Runnable() {
			@Override
			public void run() {
				PhotosDBParam phDbp = new PhotosDBParam();
		        phDbp.setJobID(theJob.getJobID());
		        phDbp.setType(EnumSB.UploadPictureType.Signature);
		        phDbp.setName(signature.getName());
		        // The row is matched by job ID, signature type and name. The stored name is then
		        // cleared in memory and in the database whether or not a row was removed; update
		        // errors are only printed.
		        final boolean deleted = GC.getDBHelper().deletePhotoFromDB(phDbp);
		        theJob.setSignatureName("");		        
		        try {
					GC.getDBHelper().dbService().executePreparedSQL(Job.getPrepareSignatureNameUpdateSQL(), theJob.getPrepareSignatureNameUpdateBinders());
				} catch (Exception e) {
					e.printStackTrace();		        
				}
		        		        
		        GC.getAppController().postMainRunnable(new Runnable(){

					@Override
					public void run() {
						// The deletion callback depends on the database result, but the name shown
						// is refreshed in every case.
						if (deleted) {
							view.onSignatureDeleted(signature.getName());
						}
						view.setSignatureName(theJob.getSignatureName());					
					}
		        	
		        });
			}			
		});
	}

	@Override
	public void onSetSignature() {
		newSignature = getSignature();
		GC.getAppController().postDBRunnable(new Runnable(){
			@Override
			public void run() {
				final boolean saved = GC.getDBHelper().savePhotoToDB(newSignature);
				GC.getAppController().postMainRunnable(new Runnable(){
					@Override
					public void run() {
						// A failed save sends nothing to the view.
						if (saved ) {
							view.onSignatureSaved(newSignature.getName());
						}	
					}
					
				});				
			}			
		});
		
	}

	private Photo getSignature() {
		// Callers that dereference the result need a job to be set.
		if(theJob==null){
			return null;
		}
		// photo type 3 is the signature
		return new Photo(theJob.getJobID(), EnumSB.UploadPictureType.Signature, 0);
	}

	@Override
	public void onSignatureFileComplete(boolean fileUploadOK,boolean SaveSignatureToDBoncomplete) {
		// Upload failed but the signature is kept: it is queued for later upload and shown, and
		// the customer name is requested only if ALLOW_SIGNATURE_NAME is true (default false).
		if(!fileUploadOK && SaveSignatureToDBoncomplete ){
			//Register for later upload and show the signature
			GC.getDBHelper().uploadSavedPhoto(newSignature, theJob, null, null);
			view.setSignatureData(newSignature);		
			if(GC.getPrfBoolean("ALLOW_SIGNATURE_NAME", false)){
				view.askCustomerName();
			}
			return;
		}
		// Upload failed and the signature is not kept: the row is deleted in the background.
		// Execution then reaches the else below, which shows a fresh signature photo until the
		// posted runnable clears it.
		if(!fileUploadOK && !SaveSignatureToDBoncomplete ){
			GC.getAppController().postDBRunnable(new Runnable(){
				@Override
				public void run() {					
					PhotosDBParam phDbp = new PhotosDBParam();
			        phDbp.setJobID(theJob.getJobID());
			        phDbp.setType(EnumSB.UploadPictureType.Signature);
			        phDbp.setName(newSignature.getName());
			        GC.getDBHelper().deletePhotoFromDB(phDbp);
					
					GC.getAppController().postMainRunnable(new Runnable(){

						@Override
						public void run() {
							view.setSignatureData(null);								
						}
						
					});
				}				
			});			
		}
		// After a good upload the view is cleared and the same prompt chain as onTakeNewSignature
		// leads to the drawing screen.
		if (fileUploadOK ) {
			view.setSignatureData(null);
			if (ShowNoProdServReminder()) {
				return;
			}
			if (ShowAgreementText()) {
				return;
			}
			view.onShowSignatureDrawingScreen();
		} else {
			view.setSignatureData(getSignature());
		}
	}

	private boolean ShowNoProdServReminder() {
		// The reminder appears only when the setting is on, a job exists, and OtherUtils.vempty
		// reports its line items empty.
		if (GC.DisplayNoProductsServicesReminder() && theJob != null && OtherUtils.vempty(theJob.JobLineItems)) {
			view.showNoProdServReminder();
			return true;
		}
		return false;
	}

	@Override
	public void onNoProdServReminderContinue() {
		if (ShowAgreementText()) {
			return;
		}
		view.onShowSignatureDrawingScreen();
	}

	@Override
	public void onAgreementOk() {
		view.onShowSignatureDrawingScreen();		
	}

	@Override
	public void onCustomerNameYes() {
		view.provideCustomerName();		
	}

	@Override
	public void onCustomerNameProvided(String customerName) {
		// An empty name is ignored, so the stored name stays as it was.
		if(StringUtilis.strIsEmpty(customerName)){
			return;
		}
		// The view updates immediately; the database write runs later on the database thread, and
		// any error is only printed.
		theJob.setSignatureName(customerName);
		view.setSignatureName(theJob.getSignatureName());
		
		//Save this in the DB
        GC.getAppController().postDBRunnable(new Runnable(){
					@Override
			public void run() {
				        try {
				        	GC.getDBHelper().dbService().executePreparedSQL(Job.getPrepareSignatureNameUpdateSQL(), theJob.getPrepareSignatureNameUpdateBinders());
				        } catch (Exception e) {
					e.printStackTrace();		        
				}
					 }			
		        });				
	}
}
