/*
 * Opens the example ehcache context once for the class, and the tests call its sample service and
 * a local failing bean as a caller would. Run counts of each body tell cache hits from real loads,
 * and the CacheManager is read directly to check which entries exist. Since the service, its
 * counters and the caches are shared by every test, a test that could see earlier calls first
 * reads a baseline count. The key-fragment test builds aspects by hand and needs no context.
 */
package com.selneren.cache.ehcache.aspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selneren.cache.aspect.AsyncResult;
import com.selneren.cache.aspect.AsyncUtil;
import com.selneren.cache.aspect.TempCacheGet;
import com.selneren.cache.example.SampleService;
import com.selneren.cache.om.CleCacheGenerable;
import com.selneren.cache.om.SessionCache;

import java.util.Arrays;
import java.util.List;

import net.sf.ehcache.CacheManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Jobs 1 to 4 on the example's ehcache context, as a caller runs them.
 */
public class EhcacheAspectsTest {

    /**
     * Static fields shared by every test: cache entries and run counts carry over from one test to
     * the next.
     */
    private static ClassPathXmlApplicationContext context;
    private static SampleService service;
    private static CacheManager cacheManager;

    /** A caller's bean whose loads fail on demand. */
    public static class Flaky {
        /**
         * Static so the count survives between calls through the proxy.
         */
        static int runs;

        @TempCacheGet(key = "flaky", contextual = false)
        public String load(String id) {
            runs++;
            if (id == null) {
                throw new IllegalArgumentException("no id");
            }
            return id;
        }

        /**
         * Always throws, so the asynchronous load fails inside its future.
         */
        @TempCacheGet(key = "flakyOrders", contextual = false, asynchrone = true)
        public List<String> loadLater(String id) {
            throw new IllegalArgumentException("no orders for " + id);
        }
    }

    @BeforeClass
    public static void openContext() {
        context = new ClassPathXmlApplicationContext("example/ehcache-context.xml",
                "flaky-context.xml");
        service = context.getBean(SampleService.class);
        cacheManager = context.getBean(CacheManager.class);
    }

    @AfterClass
    public static void closeContext() {
        context.close();
    }

    /**
     * The save raises the version, so a real reload is visible in the returned list.
     */
    @Test
    public void staticCacheServesTheStoredResultUntilAFlush() {
        List<String> first = service.getCountries();
        assertEquals(first, service.getCountries());
        assertEquals(1, service.runs("getCountries"));
        // contextual: the cache is named by the key, the entry by the context
        assertTrue(cacheManager.getCache("countries").isKeyInCache("demo"));

        service.saveCountries();
        assertFalse(cacheManager.getCache("countries").isKeyInCache("demo"));
        // The second load sees version 2, hence "v2".
        assertEquals(Arrays.asList("FR", "BE", "v2"), service.getCountries());
        assertEquals(2, service.runs("getCountries"));
    }

    @Test
    public void tempCacheIsKeyedByArgumentAndFlushedByKeyOrWhole() {
        // Baseline, since another test may already have loaded users.
        int runs = service.runs("getUser");
        assertEquals("user 1", service.getUser("1"));
        service.getUser("1");
        service.getUser("2");
        // "1" twice and "2" once make two real runs.
        assertEquals(runs + 2, service.runs("getUser"));

        // The flush runs its body once and drops only the entry of "1": below, "1" reloads while
        // "2" is still served.
        service.updateUser("1");
        assertEquals(1, service.runs("updateUser"));
        service.getUser("1");
        service.getUser("2");
        assertEquals(runs + 3, service.runs("getUser"));

        // A flush without arguments empties the whole "user" cache.
        service.clearUsers();
        assertEquals(0, cacheManager.getCache("user").getSize());
        service.getUser("2");
        assertEquals(runs + 4, service.runs("getUser"));
    }

    @Test
    public void aFailedLoadStoresNothing() {
        Flaky flaky = context.getBean(Flaky.class);
        // The counter equals i after each failed call, so the second call ran the body again:
        // nothing was stored.
        for (int i = 1; i <= 2; i++) {
            try {
                flaky.load(null);
                fail();
            } catch (IllegalArgumentException e) {
                assertEquals(i, Flaky.runs);
            }
        }
    }

    @Test
    public void asyncLoadReturnsAProxyThatTheRealResultReplaces() throws Exception {
        // getOrders sleeps 300 ms, so the returned proxy is not ready yet.
        List<String> orders = service.getOrders("7");
        assertTrue(orders instanceof AsyncResult);
        assertFalse(AsyncUtil.isReady(orders));
        // a second call before the end finds the proxy and loads nothing more
        assertTrue(service.getOrders("7") instanceof AsyncResult);
        // get(0) is not an AsyncResult method, so the handler waits for the future and calls get
        // on the real list.
        assertEquals("order 1 of 7", orders.get(0));
        assertTrue(AsyncUtil.isReady(orders));
        assertEquals(1, service.runs("getOrders"));
        // equals also goes through the proxy's handler to the real list; the next call then finds
        // the real result in the cache.
        assertEquals(orders, service.getOrders("7"));
        assertFalse(service.getOrders("7") instanceof AsyncResult);
    }

    @Test(expected = IllegalArgumentException.class)
    public void aFailedAsyncLoadThrowsTheMethodsExceptionFromTheProxy() {
        // size() waits on the future; the handler unwraps the ExecutionException and the
        // InvocationTargetException, so the body's IllegalArgumentException reaches the caller.
        context.getBean(Flaky.class).loadLater("3").size();
    }

    @Test
    public void sessionCacheKeepsTheEntryUntilAFlush() {
        SessionCache sessionCache = context.getBean(SessionCache.class);
        assertEquals("basket of ann", service.getBasket("ann"));
        service.getBasket("ann");
        assertEquals(1, service.runs("getBasket"));
        assertTrue(sessionCache.getDonneesSession().containsKey("demo@basketann"));

        service.clearBasket("ann");
        // The session bean is shared, so only this key is checked, not an empty map.
        assertFalse(sessionCache.getDonneesSession().containsKey("demo@basketann"));
        service.getBasket("ann");
        assertEquals(2, service.runs("getBasket"));
    }

    @Test
    public void keysAreBuiltFromTheArguments() {
        CleCacheGenerable generable = new CleCacheGenerable() {
            public String getCleCache() {
                return "cle";
            }
        };
        // A CleCacheGenerable argument contributes its getCleCache() text.
        Object[] args = {"a", generable, null};
        TempCacheAspect temp = new TempCacheAspect();
        // -1 with true keeps only the first argument, without a separator.
        assertEquals("a", temp.getParametersKeyFragment(args, true, -1));
        assertEquals(";a;cle;null", temp.getParametersKeyFragment(args, false, -1));
        // With 2 the first two arguments are each prefixed by ";".
        assertEquals(";a;cle", temp.getParametersKeyFragment(args, true, 2));
        // A lone CleCacheGenerable with false gives its key alone, with no ";".
        assertEquals("cle", temp.getParametersKeyFragment(new Object[] {generable}, false, -1));

        SessionCacheAspect session = new SessionCacheAspect();
        assertEquals("cle", session.getParametersKeyFragment(new Object[] {generable, "b"}, true));
        assertEquals(";a;cle;null", session.getParametersKeyFragment(args, false));
    }
}
