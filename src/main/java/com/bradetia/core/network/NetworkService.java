/*
 * Tracks device connectivity and performs blocking HTTP calls to the service API. setup reads the
 * current connection state, then subscribes to changes, and every change goes through
 * notifyNetwork, which updates the global online flag and then, under one lock, stores the last
 * state and informs registered listeners. makeRequest turns a NetworkRequest into a URL built from
 * its short parameters plus the decoration, adds large parameters as a POST form body, executes it
 * on the calling thread, and returns an instance of the requested response class filled by that
 * class's own parser.
 */
package com.bradetia.core.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.util.SimpleArrayMap;

import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.service.AndroidWebService;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.applciation.Service;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.Instant;

public class NetworkService implements Service
{
	/**
	 * Guards both the listener set and _connectivityLastState, so a newly added listener gets a
	 * state consistent with the notifications that follow.
	 */
	private final Object _connectivityLock = new Object();
	
	private ConnectivityManager _connectivityManager;
	
	private boolean _connectivityLastState;
	
	private Set<ConnectivityListener> _connectivityListeners = new HashSet<>();
	
	@Override
	public void setup()
	{
		_connectivityManager = (ConnectivityManager) CoreApplication.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if(_connectivityManager != null)
		{
			NetworkInfo activeNetwork = _connectivityManager.getActiveNetworkInfo();
			
			// Initial state before any callback: connected only when an active network exists and
			// reports itself connected.
			_connectivityLastState = activeNetwork != null && activeNetwork.isConnected();
			
			// From API level 24 the default network callback is used; older releases fall back to
			// the connectivity broadcast, and each receipt re-reads getActiveNetworkInfo.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				_connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback()
				{
					@Override
					public void onAvailable(Network network)
					{
						super.onAvailable(network);
						
						notifyNetwork(true);
					}
					
					@Override
					public void onLost(Network network)
					{
						super.onLost(network);
						
						notifyNetwork(false);
					}
				});
			}
			else
			{
				CoreApplication.get().registerReceiver(new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						NetworkInfo activeNetwork = _connectivityManager.getActiveNetworkInfo();
						
						boolean networkAvailable = activeNetwork != null && activeNetwork.isConnected();
						
						notifyNetwork(networkAvailable);
					}
				}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			}
		}
	}
	
	/**
	 * Blocks the calling thread until the call finishes. Example: name GetUser with parameters
	 * id=5 and q="a b" gives
	 * base?Method=GetUser&id=5&q=a%20b&Version=4.0&_cn=a&_cv=1.0.8&SessionKey=…&_q=<millis>; only
	 * the values pass through Uri.encode, while the keys and the name are appended as given.
	 */
	public <TT extends NetworkResponse, T extends NetworkRequest<TT>> TT makeRequest(T networkRequest, Class<? extends TT> networkResponseClass)
	{
		SimpleArrayMap<String, String> networkRequestParameters;
		SimpleArrayMap<String, String> largeNetworkRequestParameters;
		
		StringBuilder urlBuilder = new StringBuilder(AppGlobal.getInstance().GC.getSBAPIURL());
		urlBuilder.append("?Method=");
		urlBuilder.append(networkRequest.getName());
		
		//Prepare the parameters into the url since they are short (Order is respected)
		networkRequestParameters = networkRequest.getParameters();
		if(networkRequestParameters != null && !networkRequestParameters.isEmpty())
		{
			for(int mapIndex = 0; mapIndex < networkRequestParameters.size(); mapIndex++)
			{
				String key = networkRequestParameters.keyAt(mapIndex);
				String value = networkRequestParameters.valueAt(mapIndex);
				
				urlBuilder.append("&").append(key).append("=").append(Uri.encode(value));
			}
		}
		
		//Decorate url
		decorateUrl(urlBuilder);
		
		//Build the request (Pass long parameters in it's body)
		Request.Builder builder = new Request.Builder().url(urlBuilder.toString());
		largeNetworkRequestParameters = networkRequest.getLargeParameters();
		// A form body makes this a POST; with no large parameters the request stays a GET.
		if(largeNetworkRequestParameters != null && largeNetworkRequestParameters.size() > 0)
		{
			FormBody.Builder bodyBuilder = new FormBody.Builder();
			for(int mapIndex = 0; mapIndex < largeNetworkRequestParameters.size(); mapIndex++)
			{
				bodyBuilder.add(largeNetworkRequestParameters.keyAt(mapIndex),largeNetworkRequestParameters.valueAt(mapIndex));
			}
			builder.post(bodyBuilder.build());
		}
		Request request = builder.build();
		
		//Prepare the response object
		TT networkResponse = null;
		try
		{
			// Reflection needs an accessible no-argument constructor on the response class.
			networkResponse = networkResponseClass.newInstance();
		} catch (Exception e){}
		
		//Make the HTTP request
		try(Response response = AndroidWebService.HttpClient.newCall(request).execute())
		{
			// On a non-2xx status the network flag stays false and the parser is not called;
			// exceptions from the call or the parser are printed, and the response object is still
			// returned.
			if(response.isSuccessful())
			{
				networkResponse.setNetworkSuccess(true);
				
				//Parse the response
				networkResponse.parseHttpResponse(response);
			}
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return networkResponse;
	}
	
	public boolean addConnectivityListener(ConnectivityListener listener)
	{
		synchronized(_connectivityLock)
		{
			_connectivityListeners.add(listener);
			
			// Returns the last known state so the caller can initialise without waiting for the
			// next change.
			return _connectivityLastState;
		}
	}
	
	public void removeConnectivityListener(ConnectivityListener listener)
	{
		synchronized(_connectivityLock)
		{
			_connectivityListeners.remove(listener);
		}
	}
	
	private void notifyNetwork(boolean available)
	{
		AppGlobal.getInstance().GC.setOnline(available);
		
		synchronized(_connectivityLock)
		{
			_connectivityLastState = available;
			
			Iterator<ConnectivityListener> it = _connectivityListeners.iterator();
			while(it.hasNext())
			{
				// A listener that throws is dropped; removing it through the iterator avoids
				// ConcurrentModificationException while the loop continues.
				try
				{
					it.next().onConnectivityChange(available);
				}
				catch(Exception e)
				{
					//Remove the broken connectivity listener
					it.remove();
				}
			}
		}
	}
	
	/**
	 * Appends fixed version and client parameters and the global session key, changing the given
	 * builder in place.
	 */
	public static void decorateUrl(StringBuilder url)
	{
		url.append("&Version=4.0");
		url.append("&_cn=a");
		url.append("&_cv=1.0.8");
		url.append("&SessionKey=").append(AppGlobal.getInstance().GC.getSessionKey());
		//Append _q last for cache busting
		url.append("&_q=").append(Instant.now().getMillis());
	}
	
	public interface ConnectivityListener
	{
		void onConnectivityChange(boolean available);
	}
}
