/*
 * Extends the job screen contract with photo handling: the view shows photos for a toggle id and
 * asks before deleting, and the nested presenter, which extends the job presenter, loads, saves,
 * comments on and deletes photos.
 */
package com.bradetia.IServiceBridge.iview;

import java.util.Vector;

public interface IJobPicsView extends IJobView {
	void setPhotosData(Vector photos);
	void setCurrentToggle(int toggleId);
	void onPhotoDeleted(String photoName);
	  void onPhotoSaved(String photpName);
	  void jumpToListBottom();
	  
	  /**
	   * Takes the photo name, the same String key that onWantsDeletePhoto and
	   * onConfirmedDeletePhoto take, so photos are identified by name rather than a numeric id.
	   */
	  void confirmPhotoDelete(String photoName);
	  // ====== Presenter ======== //
	  interface IJobPicsPresenter extends IJobView.IJobPresenter{
	    void setSavePhotos(int nextToggleId);
	    void onGetPhotos(int toggleId);
	    void onSaveComment(String photoId, String comment);
	    void onWantsDeletePhoto(String photoName);
	    void onConfirmedDeletePhoto(String photoName);
	    void onPhotoFileComplete(boolean canceled, boolean savePhoto);
	    void onAddPhoto();
	  }
}
