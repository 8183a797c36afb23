/*
 * Builds the POST URLs for uploading a photo, deleting it and updating its notes. All three send
 * the same block: file name, image type, job id, work order number, job number text and estimate
 * number, with the text values URL-encoded. Only the upload uses getMethod() and adds the notes
 * and the fields of an earlier photo; the other two name their methods directly.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.IServiceBridge.utils.URLUTF8Encoder;

public class PhotosWSParam extends WSParam {

    private int imageType;
    private long jobId;
    private String fileName;    
    private String JobNumText;
    private String EstimateNr;
    /**
     * Sent under the job number key from JobsWSParam, not under its own name.
     */
    private String WorkOrderNumber;
    /**
     * Starts as an empty string, so the upload sends an empty Notes value when none was set.
     */
    public String _notes = "";

    /**
     * When not null, the upload adds OldJobId and OldFileName; sourceFileName is sent only under
     * this condition and is not encoded.
     */
    public Long sourceJobId;
    public String sourceFileName;

    public PhotosWSParam(String ServerUrl) {
        super(ServerUrl, "UploadPicture");
    }

    public String postUploadPicture() {
        // Example: sourceJobId 7 and sourceFileName a.jpg end the URL with
        // "&OldJobId=7&OldFileName=a.jpg" after the newUUID() result.
        String rez = getUrlPOST() + "?Method=" + getMethod() + "&Version=" + version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv="
                + GlobalController.GCPublic().getAppController().getAppVersion() +
                "&SessionKey=XXX" +
                "&FileName=" + URLUTF8Encoder.encode(getFileName()) +
                "&ImageType=" + getImageType() +
                JobsWSParam.strJobId + getJobId() +
                JobsWSParam.strJobNumber + URLUTF8Encoder.encode(getWorkOrderNumber()) +
                JobsWSParam.strJobNumText + URLUTF8Encoder.encode(getJobNumText()) +
                JobsWSParam.strEstimateNr + URLUTF8Encoder.encode(getEstimateNr()) +
                "&Notes=" + URLUTF8Encoder.encode(_notes) +
                newUUID() +
                (sourceJobId != null ? "&OldJobId=" + sourceJobId : "") +
                (sourceJobId != null ? "&OldFileName=" + sourceFileName : "");        

        return rez;
    }


    public String postDeletePicture() {
        // Same identifying block as the upload, but without notes or the earlier-photo fields.
        String rez = getUrlPOST() + "?Method=DeletePicture&Version=" + version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv="
                + GlobalController.GCPublic().getAppController().getAppVersion() +
                "&SessionKey=XXX" +
                "&FileName=" + URLUTF8Encoder.encode(getFileName()) +
                "&ImageType=" + getImageType() +
                JobsWSParam.strJobId + getJobId() +
                JobsWSParam.strJobNumber + URLUTF8Encoder.encode(getWorkOrderNumber()) +
                JobsWSParam.strJobNumText + URLUTF8Encoder.encode(getJobNumText()) +
                JobsWSParam.strEstimateNr + URLUTF8Encoder.encode(getEstimateNr()) +
                newUUID();

        return rez;
    }

    public String postUpdatePictureNotes() {
        // Sends the same identifying block as the delete, under the method name
        // UpdatePictureNotes.
        String rez = getUrlPOST() + "?Method=UpdatePictureNotes&Version=" + version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv="
                + GlobalController.GCPublic().getAppController().getAppVersion() +
                "&SessionKey=XXX" +
                "&FileName=" + URLUTF8Encoder.encode(getFileName()) +
                "&ImageType=" + getImageType() +
                JobsWSParam.strJobId + getJobId() +
                JobsWSParam.strJobNumber + URLUTF8Encoder.encode(getWorkOrderNumber()) +
                JobsWSParam.strJobNumText + URLUTF8Encoder.encode(getJobNumText()) +
                JobsWSParam.strEstimateNr + URLUTF8Encoder.encode(getEstimateNr()) +                
                newUUID();

        return rez;
    }

    public void setImageType(int imageType) {
        this.imageType = imageType;
    }

    public int getImageType() {
        return imageType;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
    }

    public long getJobId() {
        return jobId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getJobNumText() {
        return JobNumText;
    }

    public void setJobNumText(String jobNumText) {
        this.JobNumText = jobNumText;
    }

    public String getEstimateNr() {
        return EstimateNr;
    }

    public void setEstimateNr(String estimateNr) {
        this.EstimateNr = estimateNr;
    }

    public String getWorkOrderNumber() {
        return WorkOrderNumber;
    }

    public void setWorkOrderNumber(String workOrderNumber) {
        this.WorkOrderNumber = workOrderNumber;
    }

}
