package com.selneren.cache.ehcache.aspect;

import com.selneren.cache.aspect.AsyncResult;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Handler of the proxy returned by an asynchronous load. The {@link AsyncResult} methods answer
 * from the future without waiting; any other call waits for the real result and is invoked on it.
 */
public class AsyncInvocationHandler implements InvocationHandler {

    private Future<?> future;

    public AsyncInvocationHandler(Future<?> future) {
        this.future = future;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == AsyncResult.class) {
            return "isDone".equals(method.getName()) ? future.isDone() : future;
        }
        Object result;
        try {
            result = future.get();
        } catch (ExecutionException e) {
            // AsyncCallable wraps the marked method's exception in an InvocationTargetException.
            Throwable cause = e.getCause();
            throw cause instanceof InvocationTargetException
                    ? ((InvocationTargetException) cause).getTargetException() : cause;
        }
        try {
            return method.invoke(result, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

}
