/*
 * A caller's service whose methods carry the cache annotations; each body first records a run in a
 * per-method counter. Tests and the example compare these counts to tell cache hits from real
 * runs. Saving the countries raises a version that appears in the loaded list, so a reload is
 * visible in the result. The orders body sleeps, so its asynchronous load stays unfinished for a
 * while.
 */
package com.selneren.cache.example;

import com.selneren.cache.aspect.SessionCacheFlush;
import com.selneren.cache.aspect.SessionCacheGet;
import com.selneren.cache.aspect.StaticCacheFlush;
import com.selneren.cache.aspect.StaticCacheGet;
import com.selneren.cache.aspect.TempCacheFlush;
import com.selneren.cache.aspect.TempCacheGet;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A caller's service: each body counts how often it really runs.
 */
public class SampleService {

    /**
     * Counters by method name, in a concurrent map because a body can run off the caller's thread,
     * as the asynchronous load can.
     */
    private final Map<String, AtomicInteger> runs = new ConcurrentHashMap<String, AtomicInteger>();

    /** Version of the countries, raised by each save. */
    private int countriesVersion = 1;

    public int runs(String method) {
        AtomicInteger count = runs.get(method);
        // A method that never ran gives 0.
        return count == null ? 0 : count.get();
    }

    private void ran(String method) {
        // putIfAbsent keeps the first counter if two threads race, so both increments land on the
        // same AtomicInteger.
        runs.putIfAbsent(method, new AtomicInteger());
        runs.get(method).incrementAndGet();
    }

    @StaticCacheGet(key = "countries", contextual = true)
    public List<String> getCountries() {
        ran("getCountries");
        // The last element is "v" plus the version, e.g. "v2" after one save.
        return Arrays.asList("FR", "BE", "v" + countriesVersion);
    }

    @StaticCacheFlush(key = "countries", contextual = true)
    public void saveCountries() {
        ran("saveCountries");
        countriesVersion++;
    }

    @TempCacheGet(key = "user", contextual = false)
    public String getUser(String id) {
        ran("getUser");
        return "user " + id;
    }

    @TempCacheFlush(key = "user", contextual = false)
    public void updateUser(String id) {
        ran("updateUser");
    }

    @TempCacheFlush(key = "user", contextual = false)
    public void clearUsers() {
        ran("clearUsers");
    }

    @TempCacheGet(key = "orders", contextual = false, asynchrone = true)
    public List<String> getOrders(String id) throws InterruptedException {
        ran("getOrders");
        // 300 ms keeps the load unfinished long enough for callers to see it not ready.
        Thread.sleep(300);
        return Arrays.asList("order 1 of " + id, "order 2 of " + id);
    }

    @SessionCacheGet(key = "basket", contextual = true)
    public String getBasket(String owner) {
        ran("getBasket");
        return "basket of " + owner;
    }

    @SessionCacheFlush(key = "basket", contextual = true)
    public void clearBasket(String owner) {
        ran("clearBasket");
    }
}
