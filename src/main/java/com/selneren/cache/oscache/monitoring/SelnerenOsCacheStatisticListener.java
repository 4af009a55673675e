/*
 * Extends the OSCache statistic listener so that each event still reaches the superclass's summary
 * counters first, then records per-key detail in one CacheStatsDetails shared by every instance.
 * Access, add, update and remove events bump counters on the key's CacheStats, which is created on
 * first sight; entry, cache-wide, group and pattern flushes call CacheStats.flush on the matching
 * keys so their current counts roll into their sums. Keys live in a 1000-entry LRU map, so a
 * rarely touched key can be dropped and later restart from zero. The getCacheDetails methods
 * render that state as text.
 */
package com.selneren.cache.oscache.monitoring;

import com.opensymphony.oscache.base.events.CacheEntryEvent;
import com.opensymphony.oscache.base.events.CacheGroupEvent;
import com.opensymphony.oscache.base.events.CacheMapAccessEvent;
import com.opensymphony.oscache.base.events.CacheMapAccessEventType;
import com.opensymphony.oscache.base.events.CachePatternEvent;
import com.opensymphony.oscache.base.events.CachewideEvent;
import com.opensymphony.oscache.extra.StatisticListenerImpl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Selneren CacheStatisticListener.
 * <p>
 * Extends {@link StatisticListenerImpl}, to preserve statistics summary, and adds details about cache entries (hit counts, miss counts...).
 *
 */
public class SelnerenOsCacheStatisticListener extends StatisticListenerImpl {


    /**
     * Static, so all listener instances feed and report the same statistics.
     */
    private static CacheStatsDetails cacheStatsDetails = new CacheStatsDetails();
    

    public void accessed(CacheMapAccessEvent cacheMapAccessEvent) {
        super.accessed(cacheMapAccessEvent);
        // getOrCreateCacheStats returns null for a null or blank key, hence the check; any other
        // access creates the entry, even a miss.
        CacheStats cacheStats = cacheStatsDetails.getOrCreateCacheStats(cacheMapAccessEvent.getCacheEntryKey());
        if (cacheStats != null) {
            CacheMapAccessEventType type = cacheMapAccessEvent.getEventType();
            if (type == CacheMapAccessEventType.HIT) {
                cacheStats.increaseHitCount();
            } else if (type == CacheMapAccessEventType.STALE_HIT) {
                cacheStats.increaseStaleHitCount();
            } else if (type == CacheMapAccessEventType.MISS) {
                cacheStats.increaseMissCount();
            }
        }
    }

    public void cacheEntryAdded(CacheEntryEvent event) {
        super.cacheEntryAdded(event);
        CacheStats cacheStats = cacheStatsDetails.getOrCreateCacheStats(event.getEntry().getKey());
        if (cacheStats != null) {
        	// Group names are captured only here, so a key that was accessed but never added has
        	// no groups, and cacheGroupFlushed and getCacheDetailsByGroup skip it.
        	if (event.getEntry().getGroups() != null) {
        		cacheStats.getGroupNames().addAll(event.getEntry().getGroups());
        	}
            cacheStats.increaseEntriesAdded();
        }
    }


	public void cacheEntryFlushed(CacheEntryEvent event) {
		super.cacheEntryFlushed(event);
		// Flush events with a NESTED origin are not counted.
		if (!"NESTED".equals(event.getOrigin())) {
            // A null origin is not NESTED, so such flushes are counted too.
            CacheStats cacheStats = cacheStatsDetails.getOrCreateCacheStats(event.getEntry().getKey());
            if (cacheStats != null) {
                cacheStats.flush();
            }
		}
	}

    public void cacheEntryRemoved(CacheEntryEvent event) {
        super.cacheEntryRemoved(event);
        if (event != null && event.getEntry() != null) {
            CacheStats cacheStats = cacheStatsDetails.getOrCreateCacheStats(event.getEntry().getKey());
            if (cacheStats != null) {
                cacheStats.increaseEntriesRemoved();
            }
        }
    }
    
    public void cacheEntryUpdated(CacheEntryEvent cacheEntryEvent) {
        super.cacheEntryUpdated(cacheEntryEvent);
        CacheStats cacheStats = cacheStatsDetails.getOrCreateCacheStats(cacheEntryEvent.getEntry().getKey());
        if (cacheStats != null) {
            cacheStats.increaseEntriesUpdated();
        }   	
    }
    
    public void cacheFlushed(CachewideEvent cachewideEvent) {
        super.cacheFlushed(cachewideEvent);
        
        // Iterate over the values: a lookup in the LRU map while iterating its keys reorders it.
        for (CacheStats cacheStats : cacheStatsDetails.getCacheStats()) {
              cacheStats.flush();
        }
    	
    }
    
    public void cacheGroupFlushed(CacheGroupEvent cacheGroupEvent) {
        super.cacheGroupFlushed(cacheGroupEvent);
        
        for (CacheStats cacheStats : cacheStatsDetails.getCacheStats()) {
             // Selection relies on the group names gathered in cacheEntryAdded.
             if (cacheStats.belongsTo(cacheGroupEvent.getGroup())) {
                 cacheStats.flush();
             }
        }  
    }
    
    public void cachePatternFlushed(CachePatternEvent cachePatternEvent) {
    	super.cachePatternFlushed(cachePatternEvent);
    	
    	// The pattern is compiled once per event as a regular expression, and matches() needs the
    	// whole key to fit: "user.*" flushes "user42" but not "olduser42".
    	Pattern p = Pattern.compile(cachePatternEvent.getPattern());
    	
         for (CacheStats cacheStats : cacheStatsDetails.getCacheStats()) {
    	     Matcher m = p.matcher(cacheStats.getCacheKey());
    	     if (m.matches()) {
    	    	 cacheStats.flush();
    	     }
	     }  
   	
    }
    
    
    /**
     * @return details about all cache entries.
     */
    public String getCacheDetails() {
    	return cacheStatsDetails.toString();
    }
    
    
    /**
     * @param key the cache key to lookup
     * @return details about the cache entry for the given key.
     */
    public String getCacheDetailsByKey(String key) {
    	// The key must already be tracked: getCacheStats returns null for unknown or blank keys,
    	// and toString is then called on that result.
    	return cacheStatsDetails.getCacheStats(key).toString();
    }
    
    /**
     * @param groupName the group name to lookup
     * @return details about the cache entries belonging to the given group.
     */
    public String getCacheDetailsByGroup(final String groupName) {
         StringBuilder result = new StringBuilder();
         
         for (CacheStats cacheStats :cacheStatsDetails.getCacheStats()) {
        	 // Same line format as CacheStatsDetails.toString, restricted to keys whose group
        	 // names contain groupName.
        	 if (cacheStats.belongsTo(groupName)) {
        	    result.append("Key: ").append(cacheStats.getCacheKey()).append(" Stats: ").append(cacheStats.toString()).append("\n");        		 
        	 }
         }
 
         return result.toString();
    	
    }

}
