/*
 * CancelSignal implements it, and AudioCacheMap's save and load poll isCancelled between steps.
 */
package com.obsaTec;

/**
 * A task that can be asked to stop; the worker checks isCancelled as it goes.
 */
public interface Cancellable {
    void cancel();

    boolean isCancelled();
}
