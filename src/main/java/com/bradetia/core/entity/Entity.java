package com.bradetia.core.entity;

/**
 * Base of the property-based entities (time sheets and their entries, codes and tags). Every
 * entity carries the rowid of its local SQLite row.
 */
public abstract class Entity
{
	public final LongProperty LocalEntityId = new LongProperty();

	/**
	 * Entities that have rules override this; the default accepts everything.
	 */
	public EntityValidityResponse checkValidity()
	{
		return EntityValidityResponse.Valid;
	}

	/**
	 * Result of checkValidity. Callers compare the constants by identity; subclasses add their own
	 * failure constants.
	 */
	public static class EntityValidityResponse
	{
		public static final EntityValidityResponse Valid = new EntityValidityResponse();

		protected EntityValidityResponse()
		{
		}
	}
}
