/*
 * Adapts the IWebService calls onto AndroidWebService, creating a fresh AndroidWebService for each
 * request and repackaging the WSResult it returns. On success, each method builds a new WSResult
 * from the response string alone. On failure, each copies the error message; the plain GET also
 * copies the error code, and the string and empty POSTs also copy the network-error flag.
 * downloadFile resolves an output file through AppGlobal, downloads into it, and returns the
 * resulting path or an empty string.
 */
package com.bradetia.ServiceBridge.client.service;

import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.IServiceBridge.WSResult;
import com.bradetia.IServiceBridge.data.entity.Upload;
import com.bradetia.IServiceBridge.data.object.IPostRequest;
import com.bradetia.IServiceBridge.iservice.IWebService;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.SysLog;

import java.io.File;
import java.util.Map;

public class WebService implements IWebService {

	@Override
	public WSResult reqSendAPIRequest(String url){
		// A new instance is made for each call, so this class keeps nothing from earlier requests.
		AndroidWebService androidWSDLManger = new AndroidWebService();
		WSResult result = androidWSDLManger.doGETRequest(url);
		if(result.isSuccess()){
			return new WSResult(result.getDataStr()); 			
		} else {
			return new WSResult(false, result.getErrorMessage(), result.getErrorCode()); //pass on the error code
		}
	}
	
	@Override
	public WSResult reqSendAPIPost(String url,String param){
		AndroidWebService androidWSDLManger = new AndroidWebService();
		WSResult result = androidWSDLManger.doPOSRequest(url, param);
		if(result.isSuccess()){
			return new WSResult(result.getDataStr()); 			
		} else {
			WSResult r =  new WSResult(false, result.getErrorMessage());
			// Only this overload and reqSendAPIEmptyPost carry the network-error flag over, so
			// callers of these two can check isNetworkError on the result.
			if(result.isNetworkError)
				r.isNetworkError = true; 
			return r;
		}
	}
	
	@Override
	public WSResult reqSendAPIEmptyPost(String url){
		AndroidWebService androidWSDLManger = new AndroidWebService();
		WSResult result = androidWSDLManger.doEmptyPOSRequest(url);
		if(result.isSuccess()){
			return new WSResult(result.getDataStr()); 			
		} else {
			WSResult r =  new WSResult(false, result.getErrorMessage());
			if(result.isNetworkError)
				r.isNetworkError = true; 
			return r;
		}
	}

	@Override
	public WSResult reqSendAPIPost(String url,Upload u){
		AndroidWebService androidWSDLManger = new AndroidWebService();
		WSResult result = androidWSDLManger.doFormPOSTRequest(url, u);
		if(result.isSuccess()){
			return new WSResult(result.getDataStr()); 			
		} else {
			// Only the message is kept here; the error code and network-error flag of the
			// underlying result are dropped.
			return new WSResult(false, result.getErrorMessage());
		}
	}

	@Override
	public <T extends WSParam & IPostRequest> WSResult reqSendAPIPost(T param) {
		AndroidWebService androidWSDLManger = new AndroidWebService();
		WSResult result = androidWSDLManger.doPOSTRequest(param);
		if (result.isSuccess()) {
			return new WSResult(result.getDataStr());
		} else {
			return new WSResult(false, result.getErrorMessage());
		}
	}

	@Override
	public WSResult reqSendAPIPost(String url,Map<String, String> params){
		AndroidWebService androidWSDLManger = new AndroidWebService();
		WSResult result = androidWSDLManger.doPOSTRequest(url, params);
		if(result.isSuccess()){
			return new WSResult(result.getDataStr()); 			
		} else {
			return new WSResult(false, result.getErrorMessage());			
		}
	}
	
	@Override
	public WSResult reqSendAPIPostXML(String url,Upload u){
		AndroidWebService androidWSDLManger = new AndroidWebService();
		WSResult result = androidWSDLManger.doFormPOSTRequest(url, u);
		if(result.isSuccess()){
			// This makes the same request as reqSendAPIPost(url, Upload); the only difference is
			// the extra true passed to the WSResult constructor.
			return new WSResult(result.getDataStr(), true); 			
		} else {
			return new WSResult(false, result.getErrorMessage());			
		}
	}


	@Override
	public String downloadFile(String url, String outputFilePath) {
		AndroidWebService androidWSDLManger = new AndroidWebService();

		String previewFile = "";
		// The given path is resolved through AppGlobal.getSharedFile, and its absolute path
		// becomes the download target.
		File dir = AppGlobal.getInstance().getSharedFile(outputFilePath);
		previewFile = dir.getAbsolutePath();
		
		if(StringUtilis.strIsEmpty(previewFile)){
		  	return "";	
		}
		
		boolean fileDownloaded = false;
	    try {
	    	SysLog.print("File download started from: "+url);
        	// fileDownloaded is set only if this call returns without throwing.
        	androidWSDLManger.DownloadFromUrl(url,previewFile);
        	fileDownloaded=true;
        	SysLog.print("File download finished  to: "+previewFile);
	    
	    } catch (Exception e) {
        	SysLog.print("File Download Exception:"+e.getMessage());	    	
	    } catch (Error e) {
        	SysLog.print("File Download Error:"+e.getMessage());
	    }	
		
		// Every failure yields an empty string, so callers test the result for emptiness instead
		// of catching exceptions.
		if (fileDownloaded==false) {
		    previewFile = "";
		}
		
		return previewFile;
	}	
	
}
