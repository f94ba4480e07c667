/*
 * Counter semaphore whose value starts at 0 and rises by one on each signal, so a waiter can tell
 * when any signal is newer than the count it last saw.
 */
package com.alvefen.core.util.thread;

import java.util.Comparator;

import org.checkerframework.checker.nullness.qual.NonNull;

public class NotificationSemaphore extends ValueSemaphore<@NonNull Integer> {
    
    public NotificationSemaphore(@NonNull String name) {
        super(name, Comparator.naturalOrder(), 0);
    }
    
    public void signal() {
        synchronized(this) {
            super.signal(currentValue+1);
        }
    }
}
