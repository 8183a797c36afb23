/*
 * Builds query-string URLs for the forms web service: a retrieval request built from live
 * controller state, plus static save and picture-upload URLs built from a form header entity or
 * from picture arguments. Every URL carries the same leading parameters in the same order: Method,
 * Version, client platform name (_cn), app version (_cv), then SessionKey. The instance method
 * takes its base URL and session key from WSParam and GlobalController. The static builders read
 * only the platform and app version from GlobalController.GCPublic(), and both end with the result
 * of newUUID().
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.IServiceBridge.data.entity.FormsDataD;
import com.bradetia.IServiceBridge.data.entity.FormsDataH;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.IServiceBridge.utils.URLUTF8Encoder;

public class FormsWSParam extends WSParam
{
    public FormsWSParam(String urlGET)
    {
        super(urlGET, "RetrieveForms");
    }
    @Override
    public String getRequestParams(GlobalController GlobalController)
    {
        String res = getUrlGET() + "?" +
                "Method=" + getMethod() +
                "&Version=" + version() +
                "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
                "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
                "&SessionKey=" + GlobalController.getSessionKey();
        return res;
    }
    /**
     * Shared prefix for the form id parameter; postUploadFormPicture joins it directly after
     * SessionKey.
     */
    public static String  strHId = "&Id=";
    /**
     * Convenience overload that passes empty strings for job number and estimate to the full
     * overload below.
     */
    public static String postSaveForm(FormsDataH entity, boolean generate,
            boolean sendToOffice, boolean sendToClient )
    {
        String jobnum = "";
        String jobestimate = "";
        return postSaveForm(entity,generate,sendToOffice, sendToClient, jobnum,jobestimate);
    }
    public static String postSaveForm(FormsDataH entity, boolean generate,
                                      boolean sendToOffice, boolean sendToClient, String jobnum, String jobestimate )
    {
    // Form id, job number and estimate are URL-encoded; ids, booleans and dates are appended as
    // their string forms. ParentId is added only when getParentHID() is non-null; otherwise the
    // parameter is left out entirely.
    return "{{THEURL}}?Method=SaveForm" + "&Version=" + version()+
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName()+
            "&_cv="+ GlobalController.GCPublic().getAppController().getAppVersion()+
            "&SessionKey=XXX"+
            "&FormId="+ URLUTF8Encoder.encode( entity.getFID() )+
            "&Generate="+generate+
            "&SendToOffice="+sendToOffice+
            "&SendToClient="+sendToClient+
            "&JobId="+entity.getJobID()+
            "&TeamId="+entity.getTeamID()+
            "&EmployeeId="+entity.getEmployeeID()+
            "&FormDate="+DateUtils.formatISO8601Date(entity.getFdate1())+
            "&FormDate2="+DateUtils.formatISO8601Date(entity.getFdate2()) +
            JobsWSParam.strJobNumText+URLUTF8Encoder.encode(jobnum)+
            JobsWSParam.strEstimateNr+URLUTF8Encoder.encode(jobestimate) +
            "&TempId="+entity.getHID()+
            ( ((entity.getParentHID() != null)) ? ("&ParentId="+entity.getParentHID()) : "")+
            newUUID();
    }
    public static String postUploadFormPicture(long formID, String fieldID,  boolean generatePreview, String fileName, int imageType)
    {
        // a field id carrying a section id is split: the first two parts form the section id, the third is the field id
        String sectionID = "";
        // Example: a section-qualified id "s.1.f" splits into section "s.1" and field "f".
        // Whenever isFieldIdSectionId is true, the split must yield at least three parts.
        if (FormsDataD.isFieldIdSectionId(fieldID)) {
            String[] pfieldID = StringUtilis.split( fieldID, ".");
            sectionID = pfieldID[0] + "." + pfieldID[1];
            fieldID = pfieldID[2];
        }
     // SectionId is added only when a section part was found, so plain field ids go out without
     // it. FileName and FieldId are URL-encoded, while formID and imageType are numeric.
     return "{{THEURL}}?Method=UploadFormPicture" + "&Version=" + version()+
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName()+
            "&_cv="+ GlobalController.GCPublic().getAppController().getAppVersion()+
            "&SessionKey=XXX"+strHId+ formID +
            "&FieldId="+URLUTF8Encoder.encode(fieldID)+
            "&Generate="+generatePreview +
            "&FileName="+URLUTF8Encoder.encode(fileName) +
            "&ImageType="+imageType+
            (StringUtilis.strIsEmptyOrWhiteSpace(sectionID) ? "" : "&SectionId="+URLUTF8Encoder.encode(sectionID)) +
            newUUID();
    }
}
