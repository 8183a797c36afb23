/*
 * Sends a begin-payment request as a form POST and reports the new payment id to a listener.
 * Offline payments and the CEO backend skip the call and go straight to onSuccess with a null
 * response, so listeners must accept null. The real call blocks the calling thread and reads
 * Data.NewId from the JSON body. Any exception, including a missing key or an unreadable body, is
 * reported through onFailure.
 */
package com.bradetia.core.service;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.ServiceBridge.client.service.AndroidWebService;
import com.bradetia.sb.request.payment.BeginPaymentRequest;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.Instant;
import org.json.JSONObject;

public class NetworkRequestService
{
	public void make(BeginPaymentRequest request, boolean isOfflinePayment, NetworkRequestListener listener)
	{
		//1. If the request is made during an offline payment return fake response
		if (isOfflinePayment)
		{
			BeginPaymentResponse response = null;
			
			listener.onSuccess(response);
			
			return;
		}
		
		//2. If the request is a CEO request return fake response
		if (GlobalController.GCPublic().IsBackendServiceCEO())
		{
			BeginPaymentResponse response = null;
			
			listener.onSuccess(response);
			
			return;
		}
		
		//3. Otherwise send the actual request
		FormBody.Builder formBodyBuilder = new FormBody.Builder();
		
		// Every request parameter goes into the body; the URL carries only the method name and the
		// decorations.
		for (Map.Entry<String, String> requestRequestParameterEntry : request.getParameters().entrySet())
		{
			formBodyBuilder.add(requestRequestParameterEntry.getKey(), requestRequestParameterEntry.getValue());
		}
		
		Request.Builder builderRequest = new Request.Builder().url(GlobalController.GCPublic().getSBAPIURL() + "?method=" + request.getRequestName() + getDecorations()).post(formBodyBuilder.build());
		
		BeginPaymentResponse beginPaymentResponse = new BeginPaymentResponse();
		
		try (Response response = AndroidWebService.HttpClient.newCall(builderRequest.build()).execute())
		{
			JSONObject jsonResponse = new JSONObject(response.body().string());
			
			beginPaymentResponse.paymentId = jsonResponse.getJSONObject("Data").getLong("NewId");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			listener.onFailure();
			// Returning here keeps onSuccess from also running after a failure.
			return;
		}
		
		listener.onSuccess(beginPaymentResponse);
	}
	
	/**
	 * Builds the same query suffix as NetworkService.decorateUrl, but reads the session key from
	 * GlobalController.
	 */
	private String getDecorations()
	{
		StringBuilder decorators = new StringBuilder();
		
		decorators.append("&Version=4.0");
		decorators.append("&_cn=a");
		decorators.append("&_cv=1.0.8");
		decorators.append("&SessionKey=").append(GlobalController.GCPublic().getSessionKey());
		//Append _q last for cache busting
		decorators.append("&_q=").append(Instant.now().getMillis());
		
		return decorators.toString();
	}
	
	public interface NetworkRequestListener
	{
		void onSuccess(BeginPaymentResponse response);
		
		void onFailure();
	}
	
	/**
	 * Inner class, so each instance holds a reference to the NetworkRequestService that created
	 * it.
	 */
	public class BeginPaymentResponse
	{
		public long paymentId;
	}
}
