/*
 * Runs entity work on one dedicated HandlerThread and posts each result back to the Looper of the
 * thread that asked for it. setup starts that thread and opens the database on it through the
 * subclass hook getSQLiteDatabase, so setup must run before any get or recover call, or _handler
 * is still null. storeEntity keeps the object in memory, and recoverEntity later hands that same
 * object to the listener on the caller's looper.
 */
package com.bradetia.core.entity.manager.SQLite;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.Toast;

import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.applciation.Service;
import com.bradetia.core.entity.EntityId;
import com.bradetia.core.entity.manager.EntityManager;
import com.bradetia.core.entity.manager.SingleEntityQueryResultListener;

public abstract class SQLiteEntityManager implements Service, EntityManager
{
	/**
	 * Handler for the background thread; posted tasks run there one at a time in posting order, so
	 * the database is opened before any later queued work.
	 */
	private Handler _handler;
	private SQLiteDatabase _db;
	private Object _entity;
	
	@Override
	public void setup()
	{
		HandlerThread thread = new HandlerThread("SQLiteEntityManager");
		thread.start();
		
		_handler = new Handler(thread.getLooper());
		_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				_db = getSQLiteDatabase();
			}
		});
	}
	
	@Override
	public void saveEntity(Object entity)
	{
	}
	
	@Override
	public long storeEntity(Object entity)
	{
		_entity = entity;
		return 1;
	}
	
	@Override
	public <T> void getEntity(final EntityId<T> id, final SingleEntityQueryResultListener<T> listener)
	{
		Looper looper = Looper.myLooper();
		if (looper == null)
		{
			throw new IllegalStateException("Method must be invoked in a thread with looper so that the result would have a place to land to.");
		}
		
		// Tasks posted here run on the calling thread's looper, so listener code runs on the
		// thread that made the request.
		final Handler resultThreadHandler = new Handler(looper);
		_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				resultThreadHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(CoreApplication.get(), Thread.currentThread().getName(), Toast.LENGTH_LONG).show();
					}
				});
			}
		});
	}
	
	@Override
	public <T> void recoverEntity(long recoveryId, final SingleEntityQueryResultListener<T> listener)
	{
		Looper looper = Looper.myLooper();
		if (looper == null)
		{
			throw new IllegalStateException("Method must be invoked in a thread with looper so that the result would have a place to land to.");
		}
		
		final Handler resultThreadHandler = new Handler(looper);
		_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				resultThreadHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Unchecked cast of the entity last passed to storeEntity; a wrong T fails
						// only where the listener uses the value.
						listener.onQueryCompleted((T) _entity);
					}
				});
			}
		});
	}
	
	public abstract SQLiteDatabase getSQLiteDatabase();
}
