package com.bradetia.core.entity;

/**
 * Key of one entity of type T for an EntityManager lookup.
 */
public class EntityId<T>
{
	private final Class<T> _type;
	private final long _id;

	public EntityId(Class<T> type, long id)
	{
		_type = type;
		_id = id;
	}

	public Class<T> getType()
	{
		return _type;
	}

	public long getId()
	{
		return _id;
	}
}
