/*
 * Declares entity persistence operations; reads hand back their result later through a
 * SingleEntityQueryResultListener instead of returning it.
 */
package com.bradetia.core.entity.manager;

import com.bradetia.core.entity.EntityId;

public interface EntityManager
{
	void saveEntity(Object entity);
	
	long storeEntity(Object entity);
	
	<T> void getEntity(EntityId<T> entityId, SingleEntityQueryResultListener<T> listener);
	
	<T> void recoverEntity(long recoveryId, SingleEntityQueryResultListener<T> listener);
}
