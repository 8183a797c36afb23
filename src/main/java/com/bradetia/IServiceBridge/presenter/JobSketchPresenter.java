/*
 * Reuses the photo presenter for sketches: it sets its own state ID, forces the Drawing picture
 * type on restore, and stops saving state from changing the shared photo filter preference.
 */
package com.bradetia.IServiceBridge.presenter;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.iview.IJobPicsView;

public class JobSketchPresenter extends JobPicsPresenter{
	
	IJobPicsView view;

	public JobSketchPresenter(IJobPicsView v,GlobalController GC){
		super(v,GC);
		meIsInState = JOB_SKETCH;
		view = v;		
		
	}
	
	@Override
	public void onRestoreState() {
		super.onRestoreState();
		showPicType = EnumSB.UploadPictureType.Drawing;
	}	

	@Override
	public void onSaveState() {
		// keep the photo filter unchanged by the sketch screen
		int JobPhotoLastFilter = GC.getPrfInteger("VS_JOB_PHOTO_FILTER_TYPE", 1);
		super.onSaveState();
		
		GC.putPrfInteger("VS_JOB_PHOTO_FILTER_TYPE", JobPhotoLastFilter);
		
	}

}
