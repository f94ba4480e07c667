/*
 * Lets threads wait until a shared value, ordered by the given comparator, moves past the value
 * they last saw. All changes and waits go through the object's own monitor. signal stores a new
 * value and wakes every waiter, and waitForSignal blocks until the value is greater than the
 * caller's or the semaphore is closed. close is final: it ends all waits and makes later signals
 * do nothing.
 */
package com.alvefen.core.util.thread;

import java.util.Comparator;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class ValueSemaphore<@NonNull V> implements AutoCloseable {
    private final @NonNull String name;
    private final @NonNull Comparator<V> comparator;
    protected volatile @NonNull V currentValue;
    /**
     * Number of threads currently blocked in waitForSignal; only toString reports it.
     */
    private volatile int waiters = 0;
    private volatile boolean closed = false;
    
    ValueSemaphore(@NonNull String name, @NonNull Comparator<V> comparator,
            @NonNull V currentValue) {
        super();
        this.name = name;
        this.comparator = comparator;
        this.currentValue = currentValue;
    }
    
    @Override
    @SideEffectFree
    public @NonNull String toString() {
        return name+"[value="+currentValue+", waiters="+waiters+"]";
    }
    
    @Override
    @Pure
    public int hashCode() {
        return name.hashCode();
    }
    
    @Override
    @EnsuresNonNullIf(expression="#1",result=true)
    @Pure
    public boolean equals(@Nullable Object obj) {
        // Identity equality, which stays consistent with hashCode because one object always has
        // one name.
        return obj == this;
    }
    
    void sleepUntilSignal(long timeToSleep) throws InterruptedException {
        synchronized(this) {
            // Returns after the timeout, after a notify from signal or close, or on a spurious
            // wake-up, with no check of the value.
            wait(timeToSleep);
        }
    }
    
    
    public void signal(@NonNull V value) { 
        synchronized(this) {
            if (!closed) {
                currentValue = value;
                notifyAll();
            }
        }
    }
    
    private boolean isSufficient(@NonNull V previousValue) {
        if (closed)
            return true;
        // The value must be strictly greater, so a signal that repeats the caller's value does not
        // release it.
        return comparator.compare(this.currentValue, previousValue) > 0;
    }

    @NonNull V waitForSignal(@NonNull V previousValue) throws InterruptedException {
        synchronized(this) {
            if (!isSufficient(previousValue)) {
                waiters++;
                try {
                    while (!isSufficient(previousValue)) {
                        wait();
                    }
                }
                finally {
                    // Decremented in finally so that an interrupted wait still leaves the count
                    // correct.
                    waiters--;
                }
            }
            // After close this value may be no greater than previousValue, so callers must test
            // isClosed.
            return currentValue;
        }
    }
    
    public boolean isClosed() {
        return closed;
    }
    
    @Override
    public void close() {
        synchronized(this){
            closed = true;
            notifyAll();
        }
    }
}
