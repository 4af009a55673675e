package com.selneren.cache.oscache.cluster.dao;

import com.selneren.cache.oscache.cluster.om.TimestampCache;

/**
 * Access to the timestamp kept per cache type / key in the CACHE table. load gives null when no
 * row matches, and saveOrUpdate falls back to an insert when the update does not touch exactly one
 * row.
 */
public interface TimestampCacheDAO {

	/**
	 * Loads a timestamp cache entry from database with the specified cache type / key.
	 * Null is returned if no entry can be found in database.
	 * @param key the cache type / key (for instance "all", "todo" etc).
	 * @return the loaded entry, or null if none is found.
	 * @throws Exception
	 */
	public TimestampCache load(String key) throws Exception;

	/**
	 * Save or update a timestamp cache  entry to database (with an
	 * update request, or an insert request when the update does not
	 * affect exactly one record ; on a new insert, the key is retrieved and set in the
	 * returned object).
	 * @param cache the TimestampCache entry to be saved in the database.
	 * @return the saved TimestampCache entry (with the key for a new insert set).
	 * @throws Exception
	 */
	public TimestampCache saveOrUpdate(TimestampCache cache) throws Exception;

}
