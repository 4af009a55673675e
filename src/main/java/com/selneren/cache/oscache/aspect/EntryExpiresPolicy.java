package com.selneren.cache.oscache.aspect;

import com.opensymphony.oscache.base.EntryRefreshPolicy;

/**
 * Expiration Policy Oscache.
 */
public class EntryExpiresPolicy implements EntryRefreshPolicy {
    /** id serialisation. */
    private static final long serialVersionUID = 1L;

    /** temps avant expiration du cache exprimé en secondes. */
    public int refreshPeriod;

    /**
     * @param refreshPeriod
     *            the refreshPeriod to set
     */
    public void setRefreshPeriod(int refreshPeriod) {
        this.refreshPeriod = refreshPeriod;
    }

    @Override
    public boolean needsRefresh(com.opensymphony.oscache.base.CacheEntry cacheEntry) {
        long now = System.currentTimeMillis();
        // The period is in seconds, and 1000L keeps the product a long. With 300, an entry is
        // stale once more than 300000 ms have passed since its last update; at exactly 300000 ms
        // it is still fresh.
        return cacheEntry.getLastUpdate() + this.refreshPeriod * 1000L < now;
    }

}
