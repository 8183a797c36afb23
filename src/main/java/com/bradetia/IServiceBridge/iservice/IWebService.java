package com.bradetia.IServiceBridge.iservice;

import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.IServiceBridge.WSResult;
import com.bradetia.IServiceBridge.data.entity.Upload;
import com.bradetia.IServiceBridge.data.object.IPostRequest;

import java.util.Map;

/**
 * Low-level HTTP calls that each return a WSResult. No method here declares a checked exception,
 * so callers compile without a try block. The generic reqSendAPIPost requires an argument that is
 * both a WSParam and an IPostRequest, and it takes no URL parameter. downloadFile returns the file
 * content as a String, not a path.
 */
public interface IWebService {

    /**
     * Makes a POST REST service call with entity system param
     * @param sEntitySysParam : the system param entity to Post
     * @param <T> : the type will extend WSParam and implement IPostRequest
     * @return WSResult
     */
    <T extends WSParam & IPostRequest> WSResult reqSendAPIPost(T sEntitySysParam);

    /**
     * Makes a POST REST service call
     * @param sUrl : Url to call
     * @param sEntitySysParam : the system param entity to Post
     * @return WSResult
     */
    WSResult reqSendAPIPost(String sUrl, Upload sEntitySysParam);

    /**
     * Makes a POST REST service call with XML input
     * @param sUrl : Url to call
     * @param sEntitySysParam : the system param entity to Post
     * @return WSResult
     */
    WSResult reqSendAPIPostXML(String sUrl, Upload sEntitySysParam);

    /**
     * Makes a post REST service call
     * @param sUrl : Url to call
     * @param sTextToSend : text to Post
     * @return WSResult
     */
    WSResult reqSendAPIPost(String sUrl, String sTextToSend);

    /**
     * Makes a post REST service call
     * @param sUrl : Url to call
     * @return WSResult
     */
    WSResult reqSendAPIEmptyPost(String sUrl);

    /**
     * Makes a post REST service call
     * @param sUrl : Url to call
     * @return WSResult
     */
    WSResult reqSendAPIPost(String sUrl, Map<String,String> parameters);

    /**
     * Makes a REST service call
     * @param sUrl : Url to call
     * @return WSResult
     */
    WSResult reqSendAPIRequest(String sUrl);

    /**
     * Downloads a file to target local path
     * @param sUrl URL to download
     * @param sFile FileInfo to save
     * @return String file content
     */
    String downloadFile(String sUrl, String sFile);

}
