/*
 * Weaves a hand-built session aspect into class proxies of the sample service and of a local bean,
 * then counts real runs of the body to tell cache hits from loads. The aspect gets the example
 * context provider and a fresh session map, so every entry the test sees was put there by these
 * calls. A flush is expected to empty the map and to hand back the flushed method's own return
 * value. A second test checks the key fragments built from the arguments.
 */
package com.selneren.cache.aspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selneren.cache.example.ExampleContexteProvider;
import com.selneren.cache.example.SampleService;
import com.selneren.cache.om.SessionCache;

import org.junit.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;

/**
 * Job 4 through the plainer session aspect.
 */
public class SessionCacheAspectTest {

    /** A caller's bean whose flush returns a value. */
    public static class Basket {
        /**
         * Unlike the sample service's flush, this one returns a value, so the proxy's result shows
         * whether the flush passes the body's return value through.
         */
        @SessionCacheFlush(key = "basket", contextual = false)
        public int clear(String owner) {
            return 3;
        }
    }

    @Test
    public void sessionCacheKeepsTheEntryUntilAFlush() {
        SessionCacheAspect aspect = new SessionCacheAspect();
        aspect.setContexteProvider(new ExampleContexteProvider());
        SessionCache sessionCache = new SessionCache();
        aspect.setSessionCache(sessionCache);
        AspectJProxyFactory factory = new AspectJProxyFactory(new SampleService());
        // A class proxy subclasses the target, so the proxy can be assigned to the concrete type.
        factory.setProxyTargetClass(true);
        factory.addAspect(aspect);
        SampleService service = factory.getProxy();

        assertEquals("basket of bob", service.getBasket("bob"));
        service.getBasket("bob");
        assertEquals(1, service.runs("getBasket"));
        // The key is the context name "demo", "@", the annotation key "basket", then the fragment
        // of the argument "bob" for a contextual get.
        assertTrue(sessionCache.getDonneesSession().containsKey("demo@basketbob"));

        service.clearBasket("bob");
        // Only this test has filled this fresh map, so a flush leaving it empty shows the entry
        // was removed.
        assertTrue(sessionCache.getDonneesSession().isEmpty());
        service.getBasket("bob");
        assertEquals(2, service.runs("getBasket"));

        factory = new AspectJProxyFactory(new Basket());
        factory.setProxyTargetClass(true);
        factory.addAspect(aspect);
        // Expects 3, the body's own return value, to come back through the flush.
        assertEquals(3, factory.<Basket>getProxy().clear("bob"));
    }

    @Test
    public void keysAreBuiltFromTheArguments() {
        SessionCacheAspect aspect = new SessionCacheAspect();
        // With true only the first argument counts, and a null gives "null".
        assertEquals("null", aspect.getParametersKeyFragment(new Object[] {null, 2}, true));
        // With false each argument is prefixed by ";", so {1, null} gives ";1;null"; no arguments
        // give "".
        assertEquals(";1;null", aspect.getParametersKeyFragment(new Object[] {1, null}, false));
        assertEquals("", aspect.getParametersKeyFragment(new Object[0], false));
    }
}
