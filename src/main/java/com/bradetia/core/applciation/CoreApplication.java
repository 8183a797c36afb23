package com.bradetia.core.applciation;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.bradetia.ServiceBridge.storage.KeyValueStorage;
import com.bradetia.ServiceBridge.storage.sharedoreferenceskeyvaluestorage.SharedPreferencesKeyValueStorage;

import java.util.HashMap;
import java.util.Map;

/**
 * The application object, reachable from anywhere through get(), and the registry of the
 * in-process services.
 */
public class CoreApplication extends Application
{
	private static CoreApplication _instance = null;

	/**
	 * One instance per service class, created on the first request.
	 */
	private final Map<Class<? extends Service>, Service> _services = new HashMap<>();

	private Handler _mainHandler;

	/**
	 * Null until the application's onCreate has run.
	 */
	public static CoreApplication get()
	{
		return _instance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		_instance = this;
		_mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Returns the one instance of the service, creating it and calling its setup on the first
	 * request. A service's setup may request other services. The instance is registered before its
	 * setup runs, so two services that request each other in setup do not recurse forever; other
	 * threads wait on the lock until setup has finished.
	 */
	public synchronized <T extends Service> T requestService(Class<T> serviceClass)
	{
		Service service = _services.get(serviceClass);
		if (service == null)
		{
			try
			{
				service = serviceClass.newInstance();
			}
			catch (InstantiationException | IllegalAccessException e)
			{
				throw new RuntimeException("Cannot create service " + serviceClass.getName(), e);
			}
			_services.put(serviceClass, service);
			try
			{
				service.setup();
			}
			catch (RuntimeException e)
			{
				// A failed setup is not kept, so the next request tries again.
				_services.remove(serviceClass);
				throw e;
			}
		}
		return serviceClass.cast(service);
	}

	/**
	 * Delivers the service to the listener on the main thread: at once when called there,
	 * otherwise posted, so it may arrive after this method returns.
	 */
	public <T extends Service> void requestService(Class<T> serviceClass, final ServiceRequestResult<T> result)
	{
		final T service = requestService(serviceClass);
		if (result == null)
		{
			return;
		}
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			result.onServiceReady(service);
		}
		else
		{
			_mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					result.onServiceReady(service);
				}
			});
		}
	}

	/**
	 * Storage kept in the private preferences file of that name; every call with the same name
	 * sees the same data.
	 */
	public KeyValueStorage getKeyValueStorage(String name)
	{
		return new SharedPreferencesKeyValueStorage(name);
	}
}
