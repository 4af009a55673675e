/*
 * Runs an intercepted method call as a Callable, stores its return value in an Ehcache cache under
 * the given key, and returns that value.
 */
package com.selneren.cache.ehcache.aspect;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.aspectj.lang.ProceedingJoinPoint;

public class AsyncCallable implements Callable {

    private ProceedingJoinPoint jointPoint;
    private String key;
    private Cache cache;

    public AsyncCallable(ProceedingJoinPoint jointPoint, String key,
            Cache cache) {
        this.jointPoint = jointPoint;
        this.key = key;
        this.cache = cache;

    }

    @Override
    public Object call() throws Exception {
        Object content;
        try {
            content = jointPoint.proceed();
            Element element = new Element(key, content);
            // putQuiet stores the element without notifying Ehcache cache event listeners.
            cache.putQuiet(element);
            return content;
        } catch (Throwable t) {
            // Wraps any Throwable from proceed so it fits call's Exception signature.
            throw new InvocationTargetException(t);
        }
    }

}
