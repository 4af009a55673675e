/*
 * Declares one method, getCleCache, through which an implementing object returns a String.
 */
package com.selneren.cache.om;

public interface CleCacheGenerable {
	String getCleCache();
}
