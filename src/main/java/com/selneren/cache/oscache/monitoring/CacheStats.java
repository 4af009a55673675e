/*
 * Per-key counters for one cache entry key: hit, stale-hit and miss counts accumulate until
 * flush(), which adds them into the matching running sums and zeroes them, while the entry added,
 * removed and updated counts only grow. The group names attached to the key decide, through
 * belongsTo, whether a group flush reaches it. Setters let callers overwrite any counter directly,
 * and toString reports every field by reflection.
 */
package com.selneren.cache.oscache.monitoring;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Monitor cache statistics.
 */
public class CacheStats {
	
	private String cacheKey;
	
	/**
	 * Package-visible and mutable through getGroupNames, so callers add group names directly;
	 * duplicates collapse because it is a set.
	 */
	Set<String> groupNames = new HashSet<String>();
	
	private int hitCount = 0;
	private int missCount = 0;
	private int staleHitCount = 0;
	/**
	 * The three sums hold totals from earlier flush periods only; the current period's counts stay
	 * separate until flush() folds them in.
	 */
	private int hitCountSum = 0;
	private int missCountSum = 0;
	private int staleHitCountSum = 0;
	private int flushCount = 0;
	private int entriesAdded = 0;
	private int entriesRemoved = 0;
	private int entriesUpdated = 0;
	
	
	public  CacheStats(String cacheKey) {
		this.cacheKey = cacheKey;
	}
	
	
	/**
	 * @param groupName
	 * @return true if this CacheStats belongs to the given group name
	 * 
	 * @see {@link #groupNames}
	 */
	public boolean belongsTo(final String groupName) {
		// Matches by equals on each stored name, so a null groupName never matches and an empty
		// set yields false.
		return CollectionUtils.exists(this.groupNames, new Predicate() {
			public boolean evaluate(Object cacheGroupName) {
				return cacheGroupName.equals(groupName);
			}
		});
	}


	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
	
	public void increaseHitCount() {
		hitCount++;
	}
	
	public void increaseStaleHitCount() {
		staleHitCount++;
	}
	
	public void increaseMissCount() {
		missCount++;
	}
	
	public void increaseEntriesAdded() {
		entriesAdded++;
	}
	
	public void increaseEntriesRemoved() {
		entriesRemoved++;
	}
	
	public void increaseEntriesUpdated() {
		entriesUpdated++;
	}
	
	/**
	 * Raises only flushCount, without moving the current counts into the sums as flush() does.
	 */
	public void increaseFlushCount() {
		flushCount++;
	}
	
	/**
	 * Example: with hitCount 3 and hitCountSum 5, a flush leaves hitCountSum 8 and hitCount 0, and
	 * flushCount goes up by one; entriesAdded, entriesRemoved and entriesUpdated are left
	 * untouched.
	 */
	public void flush() {
		this.flushCount++;
		
		// reset statistics
		hitCountSum += hitCount;
		staleHitCountSum += staleHitCount;
		missCountSum += missCount;
		hitCount = 0;
		staleHitCount = 0;
		missCount = 0;
	}


	public int getHitCount() {
		return hitCount;
	}


	public void setHitCount(int hitCount) {
		this.hitCount = hitCount;
	}


	public int getMissCount() {
		return missCount;
	}


	public void setMissCount(int missCount) {
		this.missCount = missCount;
	}


	public int getStaleHitCount() {
		return staleHitCount;
	}


	public void setStaleHitCount(int staleHitCount) {
		this.staleHitCount = staleHitCount;
	}


	public int getHitCountSum() {
		return hitCountSum;
	}


	public void setHitCountSum(int hitCountSum) {
		this.hitCountSum = hitCountSum;
	}


	public int getMissCountSum() {
		return missCountSum;
	}


	public void setMissCountSum(int missCountSum) {
		this.missCountSum = missCountSum;
	}


	public int getStaleHitCountSum() {
		return staleHitCountSum;
	}


	public void setStaleHitCountSum(int staleHitCountSum) {
		this.staleHitCountSum = staleHitCountSum;
	}


	public int getFlushCount() {
		return flushCount;
	}


	public void setFlushCount(int flushCount) {
		this.flushCount = flushCount;
	}


	public int getEntriesAdded() {
		return entriesAdded;
	}


	public void setEntriesAdded(int entriesAdded) {
		this.entriesAdded = entriesAdded;
	}


	public int getEntriesRemoved() {
		return entriesRemoved;
	}


	public void setEntriesRemoved(int entriesRemoved) {
		this.entriesRemoved = entriesRemoved;
	}


	public int getEntriesUpdated() {
		return entriesUpdated;
	}


	public void setEntriesUpdated(int entriesUpdated) {
		this.entriesUpdated = entriesUpdated;
	}


	public String getCacheKey() {
		return cacheKey;
	}


	public Set<String> getGroupNames() {
		return groupNames;
	}
		

}
