/*
 * Treats any value as ready unless it is an unfinished AsyncResult.
 */
package com.selneren.cache.aspect;

public class AsyncUtil {
    public static boolean isReady(Object o) {
        if (o instanceof AsyncResult) {
            return ((AsyncResult)o).isDone();
        } else {
            return true;
        }
    }
}
