/*
 * Opens the example OSCache context once and shares its sample service, cache administrator and
 * timestamp DAO across the tests. Aspects can also be woven by hand into class proxies through
 * proxy(), with their own cache or refresh policies. Rates fails on demand through a static
 * Throwable that is cleared after every test, so its loads and flush can be made to throw a
 * RuntimeException or an Error. The tests cover reloads after a flush stamped in the shared CACHE
 * table by another node, failures and stale content, release of locked keys, expiry per duration,
 * the timestamp DAO, key fragments and the statistics listener.
 */
package com.selneren.cache.oscache.aspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selneren.cache.aspect.StaticCacheFlush;
import com.selneren.cache.aspect.StaticCacheGet;
import com.selneren.cache.aspect.TempCacheFlush;
import com.selneren.cache.aspect.TempCacheGet;
import com.selneren.cache.example.ExampleContexteProvider;
import com.selneren.cache.example.SampleService;
import com.selneren.cache.oscache.cluster.dao.TimestampCacheDAO;
import com.selneren.cache.oscache.cluster.om.TimestampCache;
import com.selneren.cache.oscache.monitoring.SelnerenOsCacheStatisticListener;
import com.opensymphony.oscache.base.NeedsRefreshException;
import com.opensymphony.oscache.general.GeneralCacheAdministrator;

import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Jobs 8 to 11 on the example's OSCache context, as a caller runs them.
 */
public class OscacheAspectsTest {

    /**
     * Shared by every test, so cache entries, timestamps and run counts carry over between tests.
     */
    private static ClassPathXmlApplicationContext context;
    private static SampleService service;
    private static GeneralCacheAdministrator cache;
    private static TimestampCacheDAO timestampCacheDAO;

    /** A caller's bean whose loads and save fail on demand. */
    public static class Rates {
        /**
         * Shared by every Rates proxy; the failure test resets it first.
         */
        static int runs;
        /** What the loads and the save throw, or null. */
        static Throwable failure;

        /**
         * The failure must be an Error or a RuntimeException: anything else fails the cast. A
         * throw happens before the increment, so failed calls leave the count unchanged.
         */
        private static int run() {
            if (failure instanceof Error) {
                throw (Error) failure;
            }
            if (failure != null) {
                throw (RuntimeException) failure;
            }
            return ++runs;
        }

        @StaticCacheGet(key = "rates", contextual = false)
        public String rate() {
            return "rate " + run();
        }

        @StaticCacheFlush(key = "rates", contextual = false)
        public void saveRate() {
            run();
        }

        @TempCacheGet(key = "quote", contextual = false)
        public String quote(String id) {
            return id + run();
        }

        @TempCacheGet(key = "longQuote", contextual = false, duration = TempCacheGet.DurationType.LONG)
        public String longQuote(String id) {
            // Counts directly rather than through run(), so a set failure does not affect it.
            return id + ++runs;
        }

        /**
         * Returns a value so the tests can check that the flush passes the body's result through.
         */
        @TempCacheFlush(key = "quote", contextual = false)
        public String dropQuote(String id) {
            return id + " dropped";
        }
    }

    @BeforeClass
    public static void openContext() {
        context = new ClassPathXmlApplicationContext("example/oscache-context.xml");
        service = context.getBean(SampleService.class);
        cache = context.getBean(GeneralCacheAdministrator.class);
        timestampCacheDAO = context.getBean(TimestampCacheDAO.class);
    }

    @After
    public void noFailure() {
        // Clears the failure so it cannot leak into the next test.
        Rates.failure = null;
    }

    @AfterClass
    public static void closeContext() {
        context.close();
    }

    private static <T> T proxy(T target, Object aspect) {
        AspectJProxyFactory factory = new AspectJProxyFactory(target);
        factory.setProxyTargetClass(true);
        factory.addAspect(aspect);
        return factory.getProxy();
    }

    /** Fails unless the call throws this failure. */
    private static void assertFails(Throwable failure, Callable<?> call) {
        try {
            call.call();
            // The AssertionError from fail is caught below too, but it is not the expected
            // failure, so the test still fails.
            fail("no failure");
        } catch (Throwable e) {
            // Throwable does not override equals, so the very instance thrown must arrive, not a
            // wrapper.
            assertEquals(failure, e);
        }
    }

    private static EntryExpiresPolicy policy(int refreshPeriod) {
        EntryExpiresPolicy policy = new EntryExpiresPolicy();
        // The period is in seconds: 300 expires an entry after 300 s, 0 at once.
        policy.setRefreshPeriod(refreshPeriod);
        return policy;
    }

    @Test
    public void aFlushOnOneNodeReloadsTheOtherNodesEntryOnceItExpires() throws Exception {
        // the other node: its own OSCache, the same CACHE table, entries that expire at once
        CacheAspect otherAspect = new CacheAspect();
        // A separate OSCache but the same DAO, as two nodes share one CACHE table.
        otherAspect.setCache(new GeneralCacheAdministrator(new Properties()));
        otherAspect.setTimestampCacheDAO(timestampCacheDAO);
        otherAspect.setRefreshPolicy(policy(0));
        otherAspect.setContexteProvider(new ExampleContexteProvider());
        SampleService otherNode = proxy(new SampleService(), otherAspect);

        // One real load on the other node, stamped with its load time.
        otherNode.getCountries();
        // The sleep makes the flush time later than the other node's entry.
        Thread.sleep(5);
        long beforeFlush = System.currentTimeMillis();
        service.saveCountries();
        // The stamp's key is the context name "demo", "@", then the key "countries".
        assertTrue(timestampCacheDAO.load("demo@countries").getTimestamp() >= beforeFlush);

        Thread.sleep(5);
        otherNode.getCountries();
        // The other node's entry had expired and its time was older than the flush stamp, so it
        // reloaded: runs went from 1 to 2.
        assertEquals(2, otherNode.runs("getCountries"));
        // expired again, but no flush since: the entry is kept
        Thread.sleep(5);
        otherNode.getCountries();
        assertEquals(2, otherNode.runs("getCountries"));
    }

    /**
     * The timeout turns a call blocked on a locked key into a failure rather than a hang.
     */
    @Test(timeout = 10000)
    public void failuresReachTheCallerUnlessStaleContentStandsInAndReleaseTheKey() throws Exception {
        Rates rates = proxy(new Rates(), context.getBean(CacheAspect.class));
        Rates.runs = 0;
        // a miss has nothing stale to give; the key left locked would block the next call
        for (Throwable failure : new Throwable[] {new IllegalStateException("down"), new Error("down")}) {
            Rates.failure = failure;
            assertFails(failure, rates::rate);
        }
        Rates.failure = null;
        // Neither failed call counted a run, so the first success is run 1.
        assertEquals("rate 1", rates.rate());
        // The sleep puts the flush stamp after the cached entry's time.
        Thread.sleep(5);
        Rates.failure = new IllegalStateException("down");
        // A failed save; the successful save after it is run 2.
        assertFails(Rates.failure, () -> {
            rates.saveRate();
            return null;
        });
        Rates.failure = null;
        rates.saveRate();
        Rates.failure = new IllegalStateException("down");
        // After the flush the entry is out of date and the load fails, so the stale "rate 1" is
        // returned instead.
        assertEquals("rate 1", rates.rate());
        Rates.failure = null;
        // The next load runs as run 3, and the second call is served from the cache.
        assertEquals("rate 3", rates.rate());
        assertEquals("rate 3", rates.rate());
    }

    @Test
    public void timestampStoreInsertsThenUpdatesTheSameRow() throws Exception {
        // No row exists yet for this key.
        assertNull(timestampCacheDAO.load("stamped"));
        TimestampCache stamp = new TimestampCache();
        stamp.setKey("stamped");
        stamp.setTimestamp(1000L);
        timestampCacheDAO.saveOrUpdate(stamp);
        // The insert sets the id on the object; the update keeps it, so one row is reused.
        Long id = stamp.getId();
        assertEquals(id, timestampCacheDAO.load("stamped").getId());

        stamp.setTimestamp(2000L);
        timestampCacheDAO.saveOrUpdate(stamp);
        TimestampCache loaded = timestampCacheDAO.load("stamped");
        assertEquals(id, loaded.getId());
        assertEquals(Long.valueOf(2000L), loaded.getTimestamp());
    }

    @Test
    public void tempCacheServesTheEntryUntilAFlushThatRunsTheMethod() {
        // Baseline, since other calls may already have loaded users.
        int runs = service.runs("getUser");
        service.getUser("9");
        assertEquals("user 9", service.getUser("9"));
        assertEquals(runs + 1, service.runs("getUser"));

        // The flush runs its body once, and user 9 loads again afterwards.
        service.updateUser("9");
        assertEquals(1, service.runs("updateUser"));
        service.getUser("9");
        assertEquals(runs + 2, service.runs("getUser"));
    }

    @Test(timeout = 10000)
    public void aFailedTempLoadReachesTheCallerAndReleasesTheKeyAndAFlushGivesTheMethodsResult() {
        Rates rates = proxy(new Rates(), context.getBean(TempCacheAspect.class));
        for (Throwable failure : new Throwable[] {new IllegalStateException("down"), new Error("down")}) {
            Rates.failure = failure;
            assertFails(failure, () -> rates.quote("x"));
        }
        Rates.failure = null;
        // A success after the failures shows the key was released.
        rates.quote("x");
        assertEquals("x dropped", rates.dropQuote("x"));
    }

    @Test
    public void tempEntriesExpireByTheirDurationsPolicy() throws Exception {
        TempCacheAspect aspect = new TempCacheAspect();
        aspect.setCache(cache);
        // Short entries expire at once; long ones only after an hour.
        aspect.setShortRefreshPolicy(policy(0));
        aspect.setLongRefreshPolicy(policy(3600));
        Rates rates = proxy(new Rates(), aspect);
        String quote = rates.quote("q");
        String longQuote = rates.longQuote("q");
        Thread.sleep(5);
        // The short entry reloaded and got a new run number; the long one was served from the
        // cache.
        assertFalse(quote.equals(rates.quote("q")));
        assertEquals(longQuote, rates.longQuote("q"));
    }

    @Test
    public void anEntryExpiresOnceItsPeriodHasPassed() {
        // Fully qualified because this package has its own CacheEntry.
        com.opensymphony.oscache.base.CacheEntry entry = new com.opensymphony.oscache.base.CacheEntry("k");
        EntryExpiresPolicy policy = policy(300);
        // 299 s is inside the 300 s period and 301 s is past it.
        entry.setLastUpdate(System.currentTimeMillis() - 299000);
        assertFalse(policy.needsRefresh(entry));
        entry.setLastUpdate(System.currentTimeMillis() - 301000);
        assertTrue(policy.needsRefresh(entry));
    }

    @Test
    public void tempKeysAreBuiltFromTheArguments() {
        TempCacheAspect aspect = new TempCacheAspect();
        Object[] args = {"a", null};
        // True keeps only the first argument; false prefixes each with ";", a null giving "null".
        assertEquals("a", aspect.getParametersKeyFragment(args, true));
        assertEquals(";a;null", aspect.getParametersKeyFragment(args, false));
    }

    @Test
    public void statisticsCountPerKeyAndResetOnFlushes() throws Exception {
        SelnerenOsCacheStatisticListener statistics = cache.getCache().getCacheEventListenerList()
                .getListeners(SelnerenOsCacheStatisticListener.class)[0];
        // Baseline, since other tests have already updated entries.
        int updated = statistics.getEntriesUpdated();
        try {
            // The first get misses and throws NeedsRefreshException; the put in group "stats"
            // fills the entry and lets the key go.
            cache.getFromCache("statA");
        } catch (NeedsRefreshException e) {
            cache.putInCache("statA", "a", new String[] {"stats"});
        }
        // A hit, so statA has one hit and one miss.
        cache.getFromCache("statA");
        cache.putInCache("statB", "b");
        // A second put on an existing key counts as one update.
        cache.putInCache("statB", "b2");
        cache.getFromCache("statB");
        assertTrue(statistics.getCacheDetailsByKey("statA").contains("hitCount=1,missCount=1,"));
        assertEquals(updated + 1, statistics.getEntriesUpdated());

        // The group flush zeroes the current counts of its members but keeps the sums; statB is
        // not in the group.
        cache.flushGroup("stats");
        String group = statistics.getCacheDetailsByGroup("stats");
        assertTrue(group.startsWith("Key: statA Stats: "));
        assertTrue(group.contains("hitCount=0,missCount=0,staleHitCount=0,hitCountSum=1,missCountSum=1,"));
        assertFalse(group.contains("statB"));

        // The pattern "statB" matches only statB.
        cache.flushPattern("statB");
        assertTrue(statistics.getCacheDetailsByKey("statB").contains("hitCount=0,missCount=0,staleHitCount=0,hitCountSum=1,"));
        // statA's second flush after the group flush makes flushCount 2.
        cache.flushEntry("statA");
        assertTrue(statistics.getCacheDetails().contains("Key: statA Stats: CacheStats[cacheKey=statA,groupNames=[stats],hitCount=0,missCount=0,staleHitCount=0,hitCountSum=1,missCountSum=1,staleHitCountSum=0,flushCount=2,"));
    }
}
