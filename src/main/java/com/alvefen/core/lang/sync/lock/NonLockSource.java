/*
 * Satisfies SaLockSource without any exclusion: every acquire method returns the same shared
 * NonLock at once, close does nothing, and assertValidLock accepts any lock.
 */
package com.alvefen.core.lang.sync.lock;

import java.time.Duration;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public final class NonLockSource implements SaLockSource<NonLockSource.NonLock> {
	/**
	 * One shared instance; the constructor is private, so singleton() is the only way to obtain
	 * it.
	 */
	private static final @NonNull NonLockSource singleton = new NonLockSource();
	
	private NonLockSource() {}
	
	public static final @NonNull NonLockSource singleton() {
		return singleton;
	}

	public static final class NonLock implements SaLock {
		private static final @NonNull NonLock singleton = new NonLock();
		
		private NonLock() {}

		@Override
		public void close() {	
		}
		
		@SideEffectFree
		@Override
		public @NonNull String toString() {
			return "NonLock";
		}
	}

	@Override
	public void assertValidLock(@NonNull SaLock lock) {
		/* All locks are valid */
		
	}

	@Override
	public @NonNull NonLock lock() {
		return NonLock.singleton;
	}

	@Override
	public @NonNull NonLock lock(@NonNull Duration maxWait) {
		return NonLock.singleton;
	}

	@Override
	public @Nullable NonLock tryLock() {
		// Never returns null, so callers' failure branches for tryLock are never taken with this
		// source.
		return NonLock.singleton;
	}

	@Override
	public @Nullable NonLock tryLock(@NonNull Duration maxWait) {
		return NonLock.singleton;
	
	}
}
