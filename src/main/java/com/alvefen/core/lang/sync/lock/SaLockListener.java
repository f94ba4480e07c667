/*
 * Callback for lock events, where acquired is true when a lock was taken and false when released.
 */
package com.alvefen.core.lang.sync.lock;

import org.checkerframework.checker.nullness.qual.NonNull;

@FunctionalInterface
public interface SaLockListener<T extends SaLock> {
	public void handleLockEvent(@NonNull SaLockSource<T> source, @NonNull T lock, boolean acquired);

}
