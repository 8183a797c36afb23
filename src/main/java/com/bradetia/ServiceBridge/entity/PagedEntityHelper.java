/*
 * Keeps each paged entity type's sync progress in one shared key-value store, under keys of the
 * form type + "_" + postfix. A sync cycle calls onSyncStart, then onPageComplete once per page
 * while hasNextPage holds, then onSyncComplete. getPageToSync and getLastUpdateTime supply the
 * page and starting timestamp for the next request, and these move through three stages: before
 * the initial sync, between it and the first later sync, and after that. Static members act on
 * every type at once or on one global "last full sync" time.
 */
package com.bradetia.ServiceBridge.entity;

import com.bradetia.ServiceBridge.storage.KeyValueStorage;
import com.bradetia.ServiceBridge.storage.KeyValueTransaction;
import com.bradetia.core.applciation.CoreApplication;

import org.joda.time.DateTime;

public class PagedEntityHelper
{
	private static final String KEY_POSTFIX_FIRST_UPDATE_SYNC_COMPLETED = "FIRST_UPDATE_SYNC_COMPLETED";
	private static final String KEY_POSTFIX_INITIAL_SYNC_START_TIME = "INITIAL_SYNC_START_TIME";
	private static final String PREFERENCE_LAST_FULL_SYNC_SUCCESS = "PREFERENCE_LAST_FULL_SYNC_SUCCESS";
	private static final String PREFERENCE_POSTFIX_INITIAL_SYNC_COMPLETED = "PREFERENCE_INITIAL_SYNC_COMPLETE";
	private static final String PREFERENCE_POSTFIX_IS_SYNC_IN_PROGRESS = "PREFERENCE_IS_SYNC_IN_PROGRESS";
	private static final String PREFERENCE_POSTFIX_LAST_UPDATE_MS = "PREFERENCE_LAST_UPDATE_MS";
	private static final String PREFERENCE_POSTFIX_PAGE_TO_SYNC = "PREFERENCE_PAGE_TO_SYNC";
	/**
	 * One store serves every helper instance and the static methods, so state written through one
	 * instance is seen by all others for the same type.
	 */
	private static KeyValueStorage _storage = CoreApplication.get().getKeyValueStorage("PagedEntityHelper");

	private PagedEntity.PagedEntityType _entityType;

	public static PagedEntityHelper getFor(PagedEntity.PagedEntityType entityType)
	{
		PagedEntityHelper helper = new PagedEntityHelper();
		helper._entityType = entityType;
		return helper;
	}

	/**
	 * Drops only the last-update time and the initial-completed flag, so getLastUpdateTime returns
	 * 1 and shouldOrderByDate returns false afterwards; page, start-time and first-update keys
	 * stay.
	 */
	public static void reset(PagedEntity.PagedEntityType entityType)
	{
		_storage.beginTransaction()
				.remove(postfixKey(entityType, PREFERENCE_POSTFIX_LAST_UPDATE_MS))
				.remove(postfixKey(entityType, PREFERENCE_POSTFIX_INITIAL_SYNC_COMPLETED))
				.commitTransaction();
	}

	/**
	 * Wipes every key in the store, including the global last-full-sync time.
	 */
	public static void clear()
	{
		_storage.beginTransaction()
				.clear()
				.commitTransaction();
	}

	public static boolean wasFullySynced(PagedEntity.PagedEntityType type)
	{
		return _storage.contains(postfixKey(type, PREFERENCE_POSTFIX_INITIAL_SYNC_COMPLETED));
	}

	public boolean shouldInitialSyncStartTimeBeSet()
	{
		return !_storage.contains(postfixKey(KEY_POSTFIX_INITIAL_SYNC_START_TIME));
	}

	/**
	 * Seeds the last-update time with the start time in the same commit, so the two values agree
	 * until pages report newer times.
	 */
	public void setInitialSyncStartTime(long utcMsStartTime)
	{
		_storage.beginTransaction()
				.putLong(postfixKey(KEY_POSTFIX_INITIAL_SYNC_START_TIME), utcMsStartTime)
				.putLong(postfixKey(PREFERENCE_POSTFIX_LAST_UPDATE_MS), utcMsStartTime)
				.commitTransaction();
	}

	private String postfixKey(String key)
	{
		return postfixKey(_entityType, key);
	}

	/**
	 * Builds the key from the type's string form, so each type gets its own set of keys in the
	 * store.
	 */
	private static String postfixKey(PagedEntity.PagedEntityType type, String key)
	{
		return type + "_" + key;
	}

	/**
	 * Each stage falls back to 1 when its key is absent, which also serves as the "request
	 * everything" value.
	 */
	public long getLastUpdateTime()
	{
		if (!_storage.contains(postfixKey(_entityType, PREFERENCE_POSTFIX_INITIAL_SYNC_COMPLETED)))
		{
			//initial sync has not completed yet, so request everything
			return 1;
		}
		else if (!_storage.contains(postfixKey(KEY_POSTFIX_FIRST_UPDATE_SYNC_COMPLETED)))
		{
			//use our initial sync start time if we have not yet completed a sync after the initial sync
			return _storage.getLong(postfixKey(KEY_POSTFIX_INITIAL_SYNC_START_TIME), 1);
		}

		//otherwise we just use when our last update was
		return _storage.getLong(postfixKey(PREFERENCE_POSTFIX_LAST_UPDATE_MS), 1);
	}

	/**
	 * Defaults to page 1 when no page has been recorded.
	 */
	public int getPageToSync()
	{
		return _storage.getInteger(postfixKey(PREFERENCE_POSTFIX_PAGE_TO_SYNC), 1);
	}

	/**
	 * True from onSyncStart until onSyncComplete removes the in-progress flag.
	 */
	public boolean hasNextPage()
	{
		return _storage.contains(postfixKey(PREFERENCE_POSTFIX_IS_SYNC_IN_PROGRESS));
	}

	public void onSyncStart()
	{
		KeyValueTransaction transaction = _storage.beginTransaction()
				.putBoolean(postfixKey(PREFERENCE_POSTFIX_IS_SYNC_IN_PROGRESS), true);

		// Once the initial sync has completed, every sync restarts at page 1; before that, the
		// stored page is kept so an interrupted initial sync resumes where it stopped.
		boolean hasInitialSyncCompleted = _storage.contains(postfixKey(PREFERENCE_POSTFIX_INITIAL_SYNC_COMPLETED));
		if (hasInitialSyncCompleted)
		{
			transaction.remove(postfixKey(PREFERENCE_POSTFIX_PAGE_TO_SYNC));
		}

		// Reads the stored page, not the pending removal above. If the initial sync is starting
		// from page 1, the old start time is removed, so shouldInitialSyncStartTimeBeSet returns
		// true again.
		boolean isFirstSyncingPage = !hasInitialSyncCompleted && _storage.getInteger(postfixKey(PREFERENCE_POSTFIX_PAGE_TO_SYNC), 1) == 1;
		if (isFirstSyncingPage)
		{
			transaction.remove(postfixKey(KEY_POSTFIX_INITIAL_SYNC_START_TIME));
		}

		transaction.commitTransaction();
	}

	/**
	 * Example: stored page 3, last update 5000, updateTimeMs 4000 gives page 4 with the last
	 * update left at 5000; the time only moves forward.
	 */
	public void onPageComplete(long updateTimeMs)
	{
		int currentPage = _storage.getInteger(postfixKey(PREFERENCE_POSTFIX_PAGE_TO_SYNC), 1);
		long lastUpdateTime = _storage.getLong(postfixKey(PREFERENCE_POSTFIX_LAST_UPDATE_MS), 1);

		KeyValueTransaction transaction =_storage.beginTransaction()
				.putInteger(postfixKey(PREFERENCE_POSTFIX_PAGE_TO_SYNC), currentPage + 1);

		if (updateTimeMs > lastUpdateTime)
		{
			transaction.putLong(postfixKey(PREFERENCE_POSTFIX_LAST_UPDATE_MS), updateTimeMs);
		}

		transaction.commitTransaction();
	}

	public void onSyncComplete(long updateTimeMs)
	{
		// Both flags are read before the transaction, so they reflect the state from before this
		// sync finished.
		long lastUpdateTime = _storage.getLong(postfixKey(PREFERENCE_POSTFIX_LAST_UPDATE_MS), 1);
		boolean hasInitialSyncCompleted = _storage.contains(postfixKey(PREFERENCE_POSTFIX_INITIAL_SYNC_COMPLETED));
		boolean isWaitingForInitialUpdate = !_storage.contains(postfixKey(KEY_POSTFIX_FIRST_UPDATE_SYNC_COMPLETED));

		KeyValueTransaction transaction =_storage.beginTransaction()
				.putBoolean(postfixKey(PREFERENCE_POSTFIX_INITIAL_SYNC_COMPLETED), true)
				.remove(postfixKey(PREFERENCE_POSTFIX_IS_SYNC_IN_PROGRESS))
				.remove(postfixKey(PREFERENCE_POSTFIX_PAGE_TO_SYNC));

		if (updateTimeMs > lastUpdateTime)
		{
			transaction.putLong(postfixKey(PREFERENCE_POSTFIX_LAST_UPDATE_MS), updateTimeMs);
		}

		// Only a sync that ends after the initial sync had already completed sets this flag, which
		// moves getLastUpdateTime to its third stage.
		if (hasInitialSyncCompleted && isWaitingForInitialUpdate)
		{
			transaction.putBoolean(postfixKey(KEY_POSTFIX_FIRST_UPDATE_SYNC_COMPLETED), true);
		}

		transaction.commitTransaction();
	}

	public static DateTime getLastSuccessfulAllEntitySyncDateTime()
	{
		// Returns null when never set, so the default of 0 is not used.
		if (_storage.contains(PREFERENCE_LAST_FULL_SYNC_SUCCESS))
		{
			return new DateTime(_storage.getLong(PREFERENCE_LAST_FULL_SYNC_SUCCESS, 0));
		}
		else
		{
			return null;
		}
	}

	public static void setLastSuccessfulAllEntitySyncDateTime(DateTime dateTime)
	{
		// dateTime must be non-null; it is stored as epoch milliseconds.
		_storage.beginTransaction()
				.putLong(PREFERENCE_LAST_FULL_SYNC_SUCCESS, dateTime.toInstant().getMillis())
				.commitTransaction();
	}

	/**
	 * Date ordering is turned on once the initial sync has completed for this type.
	 */
	public boolean shouldOrderByDate()
	{
		return _storage.contains(postfixKey(_entityType, PREFERENCE_POSTFIX_INITIAL_SYNC_COMPLETED));
	}
}
