/*
 * Exposes a pending result's Future and whether it has completed.
 */
package com.selneren.cache.aspect;

import java.util.concurrent.Future;

public interface AsyncResult<V> {
    Future<V> getFuture();
    boolean isDone();
}
