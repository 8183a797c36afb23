/*
 * Manages a job's photo list: it filters the job's photos by type, adds new photo records, deletes
 * them, saves their notes and finishes uploads once a picture file is done. theJob, GC and
 * reloginOn come from JobPresenter. Two type values are kept: showPicType picks which photos
 * appear, while the savePicType preference gives the type that new photos get and that deletes
 * search. photoList holds only the shown type, so list edits on delete are skipped when the two
 * types differ. Database work runs in runnables on the DB queue, and its results reach the view
 * through main runnables.
 */
package com.bradetia.IServiceBridge.presenter;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.Photo;
import com.bradetia.IServiceBridge.data.object.PhotosDBParam;
import com.bradetia.IServiceBridge.iview.IJobPicsView;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.SysLog;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

public class JobPicsPresenter extends JobPresenter implements IJobPicsView.IJobPicsPresenter {

    /**
     * The photo type currently shown; restored from VS_JOB_PHOTO_FILTER_TYPE and changed by
     * onGetPhotos.
     */
    int showPicType = 1;
    /**
     * Photos of the shown type in display order; replaced by onGetPhotos and also edited from DB
     * runnables.
     */
    Vector photoList = new Vector();
    /**
     * The photo created by the last onAddPhotoBlocking call, which onPhotoFileComplete later
     * uploads or removes.
     */
    public Photo newPhoto = null;

    IJobPicsView view;

    /**
     * Read and written only through the synchronized accessors at the end of the class.
     */
    private boolean _isImageProcessing = false;

    /**
     * Cached copy of the save type; getSavePicType reads the preference instead, defaulting to 1.
     */
    private int savePicType = 1;

    public JobPicsPresenter(IJobPicsView view, GlobalController GC) {
        super(GC, view, JOB_PICS);
        this.view = view;
    }

    /**
     * Shows the current filter toggle before running the inherited refresh; skipped while a
     * relogin is pending.
     */
    @Override
    public void onRefresh() {
        if (reloginOn) return;
        view.setCurrentToggle(showPicType);
        super.onRefresh();
    }

    @Override
    public void setSavePhotos(int type) {
        savePicType = type;
        GC.putPrfInteger("savePicType", savePicType);
    }

    public int getSavePicType() {
        return GC.getPrfInteger("savePicType", 1);
    }

    /**
     * Rebuilds photoList from theJob.Photos on the DB thread, keeping undeleted photos of the
     * given type, then hands the list to the view. With no job loaded, it sends null and skips the
     * DB step.
     */
    @Override
    public void onGetPhotos(int showPhotoType) {
        SysLog.print("onGetPhotos type=" + showPhotoType);
        showPicType = showPhotoType;
        if (theJob == null) {
            onSetPhotoData(null);
            return;
        }
        view.showProgress();
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                photoList = new Vector();
                for (Photo ph : theJob.Photos) {
                    if (!ph.isDeleted() && ph.getType() == showPicType) {
                        photoList.add(ph);
                    }
                }
                // Sort by order in group, then by creation time
                Collections.sort(photoList, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        Photo p1 = (Photo) o1;
                        Photo p2 = (Photo) o2;
                        // For example, photos with (order 0, created 5), (order 0, created 2) and
                        // (order 1, created 1) sort as created 2, created 5, then the order-1
                        // photo; new photos use Integer.MAX_VALUE, so they sort last.
                        int orderCompare = Integer.compare(p1.getOrderInGroup(), p2.getOrderInGroup());
                        if (orderCompare == 0) {
                            return Long.compare(p1.getCreatedOn(), p2.getCreatedOn());
                        } else {
                            return orderCompare;
                        }
                    }
                });
                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        view.hideProgress();
                        onSetPhotoData(photoList);
                    }
                });
            }
        });
    }

    public void onSetPhotoData(Vector photoData) {
        view.setPhotosData(photoData);
    }

    @Override
    public void onWantsDeletePhoto(String photoName) {
        view.confirmPhotoDelete(photoName);
    }

    /**
     * Deletes the DB record for the save type, then the saved photo and its list entry; the view
     * is told only when the DB delete returned true.
     */
    @Override
    public void onConfirmedDeletePhoto(String photoName) {
        final String name = photoName;
        GC.getAppController().postDBRunnable(new Runnable() {
            // Kept as a field of the runnable so the nested main runnable can read it.
            boolean result;

            @Override
            public void run() {
                if (theJob == null) return;
                PhotosDBParam param = new PhotosDBParam();
                param.setJobID(theJob.getJobID());
                param.setType(getSavePicType());
                param.setName(name);
                result = GC.getDBHelper().deletePhotoFromDB(param);

                if (result) {
                    // Remove the saved photo and drop it from the list
                    Photo photo = getPhotoToDelete(name);
                    if (photo != null) {
                        GC.getDBHelper().deleteSavedPhoto(photo, theJob);
                    }
                    removeDeletedPhoto(name);
                }

                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (result) {
                            view.onPhotoDeleted(name);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onAddPhoto() {
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                onAddPhotoBlocking(true);
            }
        });
    }

    /**
     * Creates a photo record of the save type for the current job, saves it to the DB and returns
     * its name, or an empty string when no job is loaded. It calls the DB directly, so onAddPhoto
     * runs it on the DB thread.
     */
    public String onAddPhotoBlocking(boolean showProgress) {
        if (theJob == null) return "";
        PhotosDBParam param = new PhotosDBParam();
        param.setJobID(theJob.getJobID());
        param.setType(getSavePicType());
        Vector v = GC.getDBHelper().getPhotosFromDB(param);
        int lineNumber = 0;
        if (v != null) {
            lineNumber = v.size();
        }

        newPhoto = new Photo(theJob.getJobID(), getSavePicType(), lineNumber);
        // The maximum order puts the new photo after all others when onGetPhotos sorts the list.
        newPhoto.setOrderInGroup(Integer.MAX_VALUE);
        newPhoto.setCreatedOn(new Date().getTime());
        theJob.Photos.add(newPhoto);
        // Added to photoList even when the shown type differs from the save type.
        photoList.add(newPhoto);

        final boolean result = GC.getDBHelper().savePhotoToDB(newPhoto);

        // The flag only decides whether the view is told about the save; no progress UI is shown
        // here.
        if (showProgress) {
            GC.getAppController().postMainRunnable(new Runnable() {
                @Override
                public void run() {

                    if (result) {
                        view.onPhotoSaved(newPhoto.getName());
                    }
                }
            });
        }

        return newPhoto.getName();
    }

    /**
     * Restores the base state first, then the photo filter, defaulting to type 1.
     */
    @Override
    public void onRestoreState() {
        super.onRestoreState();
        showPicType = GC.getPrfInteger("VS_JOB_PHOTO_FILTER_TYPE", 1);
    }

    @Override
    public void onSaveState() {
        super.onSaveState();
        GC.putPrfInteger("VS_JOB_PHOTO_FILTER_TYPE", showPicType);
    }

    /**
     * Returns null unless the shown type matches the save type, since photoList holds only the
     * shown type; otherwise it finds the entry by job ID and name.
     */
    private Photo getPhotoToDelete(String photoName) {
        if (photoList == null || theJob == null) {
            return null;
        }
        if (showPicType != getSavePicType()) {
            return null;
        }
        for (int i = 0; i < photoList.size(); i++) {
            Photo photo = (Photo) photoList.elementAt(i);
            if (photo.getJobID() == theJob.getJobID() && StringUtilis.strEqual(photo.getName(), photoName)) {
                return photo;
            }
        }
        return null;
    }

    /**
     * Uses the same guards as getPhotoToDelete; removes the first match and marks it deleted, a
     * flag that onGetPhotos checks when rebuilding the list.
     */
    private void removeDeletedPhoto(String photoName) {
        if (photoList == null || theJob == null) {
            return;
        }
        if (showPicType != getSavePicType()) {
            return;
        }
        for (int i = 0; i < photoList.size(); i++) {
            Photo photo = (Photo) photoList.elementAt(i);
            if (photo.getJobID() == theJob.getJobID() && StringUtilis.strEqual(photo.getName(), photoName)) {
                photoList.removeElementAt(i);
                photo.setDeleted(true);
                break;
            }
        }
    }

    /**
     * Appends only under the same job and type guards as the delete helpers.
     */
    private void addSavedPhoto(Photo photo) {
        if (photoList == null || theJob == null) {
            return;
        }
        if (showPicType != getSavePicType()) {
            return;
        }
        SysLog.print("addSavedPhoto name=" + photo.getName());
        photoList.addElement(photo);
    }

    /**
     * Finishes work on newPhoto once its picture file is done. If not done, it clears the
     * processing flag and redisplays. If done and connected, it uploads unless the file exists
     * with length 0. If done and not connected, it deletes the new photo's DB record on the DB
     * thread and drops it from the list.
     */
    @Override
    public void onPhotoFileComplete(final boolean isDone, final boolean isConnected) {
        if (!isDone) {
            setImageProcessing(false);
            view.setPhotosData(photoList);
            return;
        }

        if (isDone && isConnected) {
            if (newPhoto != null && newPhoto.getName() != null && newPhoto.getName().length() > 0) {
                File uploadFile = AppGlobal.getInstance().getPictureFile(newPhoto.getName());
                // A zero-length file is logged and not uploaded, but its record stays in the list.
                if (uploadFile != null && uploadFile.exists() && uploadFile.length() == 0) {
                    SysLog.print("Tried to create upload file with lenght 0", false, true);
                    setImageProcessing(false);
                    view.setPhotosData(photoList);
                    view.jumpToListBottom();
                    return;
                }
            }
            // Runs on the calling thread; this branch posts nothing.
            GC.getDBHelper().uploadSavedPhoto(newPhoto, theJob, null, null);
            setImageProcessing(false);
            view.setPhotosData(photoList);
            view.jumpToListBottom();
        } else if (isDone && !isConnected) {
            GC.getAppController().postDBRunnable(new Runnable() {
                boolean result;

                @Override
                public void run() {
                    PhotosDBParam param = new PhotosDBParam();
                    param.setJobID(theJob.getJobID());
                    param.setType(getSavePicType());
                    param.setName(newPhoto.getName());
                    result = GC.getDBHelper().deletePhotoFromDB(param);

                    if (result) {
                        removeDeletedPhoto(newPhoto.getName());
                    }

                    GC.getAppController().postMainRunnable(new Runnable() {
                        @Override
                        public void run() {
                            setImageProcessing(false);
                            view.setPhotosData(photoList);
                        }
                    });
                }
            });
        }
    }

    /**
     * Sets the notes in memory at once, writes them on the DB thread, then reloads the shown list;
     * only the first photo with that name is changed.
     */
    @Override
    public void onSaveComment(String name, String newNotes) {
        SysLog.print("onSaveComment name=" + name);
        for (final Photo ph : theJob.Photos) {
            if (ph.getName().equals(name)) {
                final Photo photo = ph;
                photo.setNotes(newNotes);
                GC.getAppController().postDBRunnable(new Runnable() {
                    @Override
                    public void run() {
                        GC.getDBHelper().updatePhotoNotes(photo, theJob);
                        GC.getAppController().postMainRunnable(new Runnable() {
                            @Override
                            public void run() {
                                onGetPhotos(showPicType);
                            }
                        });
                    }
                });
                break;
            }
        }
    }

    /**
     * Synchronized so that a flag set from one thread is seen by another.
     */
    public synchronized boolean isImageProcessing() {
        return _isImageProcessing;
    }

    public synchronized void setImageProcessing(boolean savingFlag) {
        _isImageProcessing = savingFlag;
    }

}
