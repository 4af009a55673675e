package com.selneren.cache.oscache.monitoring;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.lang.StringUtils;

/**
 * A simple class containing a map of cache statistics.
 * Mostly an helper class for {@link SelnerenOsCacheStatisticListener}.
 */
public class CacheStatsDetails {

	/**
	 * Beyond 1000 keys the least recently used entry is evicted and its statistics are lost.
	 */
	private static final int MAX_CACHE_STATS_DETAILS_ENTRIES = 1000;

	/**
	 * LRU Map with a fixed max size.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, CacheStats> cacheKeysToCacheStats = Collections.synchronizedMap(new LRUMap(
	        MAX_CACHE_STATS_DETAILS_ENTRIES));


	/**
	 * Get or create if it doesn't exists a CacheStats for the given key.
	 *
	 * @param key
	 *        cache key
	 * @return the CacheStats
	 */
	public synchronized CacheStats getOrCreateCacheStats(String key) {
		CacheStats result = null;

		// A null or blank key gives null and creates nothing, so callers must check the result.
		if (StringUtils.isNotBlank(key)) {
			// A get on the LRU map also marks the key as most recently used.
			result = cacheKeysToCacheStats.get(key);
			if (result == null) {
				result = new CacheStats(key);
				cacheKeysToCacheStats.put(key, result);
			}
		}

		return result;
	}
	
	/**
	 * Get a CacheStats for the given key if it exists.
	 *
	 * @param key
	 *        cache key
	 * @return the CacheStats
	 */
	public CacheStats getCacheStats(String key) {
		CacheStats result = null;

		if (StringUtils.isNotBlank(key)) {
			result = cacheKeysToCacheStats.get(key);
		}

		return result;	
	}

	/**
	 * @return all contained CacheStats.
	 */
	public Collection<CacheStats> getCacheStats() {
		// A view backed by the live map, not a copy.
		return cacheKeysToCacheStats.values();
	}

	/**
	 * @return all cache keys in the statistics details.
	 */
	public Set<String> getCacheStatsKeys() {
		// A view backed by the live map, not a copy.
		return cacheKeysToCacheStats.keySet();
	}

	/**
	 * @return a String containing detailed cache informations
	 */
	public String toString() {
		StringBuilder result = new StringBuilder();

		synchronized (cacheKeysToCacheStats) {
			for (Map.Entry<String, CacheStats> cacheKeyAndCacheStats : cacheKeysToCacheStats.entrySet()) {
				result.append("Key: ").append(cacheKeyAndCacheStats.getKey()).append(" Stats: ").append(
				        cacheKeyAndCacheStats.getValue().toString()).append("\n");
			}
		}

		return result.toString();
	}

}
