/*
 * A one-way flag: once cancel sets it, isCancelled stays true and nothing resets it, so each task
 * needs a new signal.
 */
package com.obsaTec;

/**
 * Volatile because cancel comes from the main thread while a worker thread checks it.
 */
public class CancelSignal implements Cancellable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }
}
