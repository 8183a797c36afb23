package com.bradetia.IServiceBridge.iservice;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSResult;
import com.bradetia.IServiceBridge.data.entity.Upload;
import com.bradetia.IServiceBridge.data.object.SystemWSParam;

import java.util.Map;
import java.util.Vector;

/**
 * Higher-level counterpart of IWebService. Every method here declares Exception except
 * downloadFile. isDeviceActive returns three states: 0 inactive, 1 active, 2 error, so a caller
 * that only tests for nonzero would treat an error as active. readDeviceSettings returns true only
 * when execution finishes successfully. getEntities returns a raw Vector whose elements are of the
 * type passed as cls, so each element must be cast. getAppVersion returns void, so its outcome
 * cannot be read from a return value.
 */
public interface IWebServicePresenter {
    /**
     * Makes a post REST service call and return the inner object of result
     * @param sUrl : Url to call
     * @param sTextToSend : text to Post
     * @return resulted object
     */
    WSResult sendAPIPost(String sUrl, String sTextToSend) throws Exception;


    /**
     * Makes a post REST service call and return the inner object of result
     * @param sUrl : Url to call
     * @return resulted object
     */
    WSResult sendAPIEmptyPost(String sUrl) throws Exception;

    /**
     * Makes a POST REST service call with XML input
     * @param sUrl : Url to call
     * @param sEntitySysParam : the system param entity to Post
     * @return WSResult
     */
    WSResult sendAPIPostXML(final String sUrl, Upload sEntitySysParam) throws Exception;

    /**
     * Makes a POST REST service call and return the inner object of result
     * @param sUrl : Url to call
     * @param sEntitySysParam : the system param entity to Post
     * @return resulted object
     */
    WSResult sendAPIPost(String sUrl, Upload sEntitySysParam) throws Exception;

    /**
     * Makes a post REST service call and return the inner object of result
     * @param sUrl : Url to call
     * @return resulted object
     */
    WSResult sendAPIPost(String sUrl, Map<String,String> parameters) throws Exception;

    /**
     * Makes a REST service call
     * @param sUrl : Url to call
     * @return WSResult
     */
    WSResult sendAPIRequest(String sUrl,GlobalController gc)  throws Exception;

    /**
     * Downloads a File
     * @param sUrl : Url to download. Should contain the query string access transparent key access the file stream
     * @param sFile : the local FileInfo to save
     * @return File content
     */
    String downloadFile(String sUrl, String sFile);

    /**
     * Calls a service and returns a list of entities of the requested type.
     *
     * @param sUrl       URL used to call the service
     * @param glbControl Global controller
     * @param cls        type of the objects that the method must return
     * @return a list of objects of the type entitled by the parameter
     * @throws Exception If the service no receive correct parameters
     */
    Vector getEntities(String sUrl, GlobalController glbControl, Class cls) throws Exception;

    /**
     * Read the StandardSettings from the server
     *
     * @param sysParam contain the system param array necessary to process the service
     * @param gc       Global controller
     * @return If the execution finish ok (true), if not(false)
     */
    boolean readDeviceSettings(SystemWSParam sysParam, GlobalController gc) throws Exception;

    /**
     * Execute the logic necessary to determine if the device is active or not in asp.net server
     *
     * @param sysParam contain the system param array necessary to process the service
     * @return 0 if device is inactive, 1 if is active, 2 is an error ocurred
     */
    int isDeviceActive(SystemWSParam sysParam) throws Exception;

    /**
     * Retrieve the app version for the specified platform
     *
     * @param sysParam  contain the system param array necessary to process the service
     * @param golbParam Global controller
     */
    void getAppVersion(SystemWSParam sysParam, GlobalController golbParam) throws Exception;

}
