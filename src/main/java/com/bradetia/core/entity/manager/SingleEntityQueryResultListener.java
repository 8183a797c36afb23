/*
 * Callback that receives the single entity produced by an asynchronous entity lookup.
 */
package com.bradetia.core.entity.manager;

public interface SingleEntityQueryResultListener<T>
{
	void onQueryCompleted(T entity);
}
