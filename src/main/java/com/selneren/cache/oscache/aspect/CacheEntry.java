package com.selneren.cache.oscache.aspect;

/**
 * Value stored in OSCache by {@link CacheAspect}, with the time it stands for. This time is
 * compared with the flush timestamp of the CACHE table to tell whether the value is out of date.
 */
public class CacheEntry {

    private Object value;

    /** in milliseconds. */
    private long creationDate;

    /**
     * @param value the value, stamped now
     */
    public CacheEntry(Object value) {
        this(value, System.currentTimeMillis());
    }

    /**
     * @param value the value
     * @param creationDate the time the value stands for, in milliseconds
     */
    public CacheEntry(Object value, long creationDate) {
        this.value = value;
        this.creationDate = creationDate;
    }

    public Object getValue() {
        return value;
    }

    public long getCreationDate() {
        return creationDate;
    }

}
