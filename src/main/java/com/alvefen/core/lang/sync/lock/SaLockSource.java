package com.alvefen.core.lang.sync.lock;

import com.alvefen.core.lang.sync.SyncException;

import java.time.Duration;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/*
 * A source of locks that can also check whether a given lock is valid.
 */
public interface SaLockSource<T extends SaLock> {
	
	/**
	 * If assertion is good - no exception is thrown.   The assertion is best effort
	 * so just because lock passes doesn't provide any guarantees if it is valid in
	 * the future state of the application.  Many lock implementations have a short
	 * lived validity - after they are release they are no longer vaildd.  Also, the
	 * passed lock is assumed to have come from this instance.
	 */
	public void assertValidLock(@NonNull SaLock lock) throws SyncException;
	
	/**
	 * Blocks until the lock is held.
	 */
	public @NonNull T lock() throws SyncException;
	
	/**
	 * Throws SyncException instead of returning null when maxWait passes without the lock.
	 */
	public @NonNull T lock(@NonNull Duration maxWait) throws SyncException;
	
	/**
	 * Returns null at once when the lock is held elsewhere.
	 */
	public @Nullable T tryLock();
	
	public @Nullable T tryLock(@NonNull Duration timeout) throws SyncException;

}
