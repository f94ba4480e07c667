/*
 * Adapts a java.util.concurrent Lock to the SaLockSource interface. Each successful lock or
 * tryLock call takes the Lock once and returns a new JavaLock, whose close releases it. Failing to
 * acquire in time gives null from tryLock or a SyncException from lock(Duration).
 */
package com.alvefen.core.lang.sync.lock;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.sync.SyncException;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A wrapper for a Java Lock that implements SaLockSource.  It is assumed that only SaLocks
 * obtained from this will be passed to the assertValidLock() method.
 */
public class JavaLockSource implements SaLockSource<JavaLockSource.JavaLock> {
	
	private final @NonNull MultiPartName id;

	public JavaLockSource(@NonNull MultiPartName id, @NonNull Lock lock) {
		super();
		this.id = id;
		this.lock = lock;
	}

	/**
	 * A hold on the wrapped Java Lock; closing it unlocks the Java Lock once.
	 */
	public class JavaLock implements SaLock {
		/**
		 * Starts true because a JavaLock is built only after the Lock was taken, so repeated close
		 * calls unlock at most once per JavaLock.
		 */
		@NonNull boolean locked = true;
		
		private JavaLock() {
			
		}

		@Override
		public void close() {
			if (locked) {
				lock.unlock();
				locked = false;
			}
		}
		
		/**
		 * Resolves to the enclosing source's Lock, which assertValidLock compares by identity.
		 */
		private final @NonNull Lock lock() {
			return lock;
		}

	}

	private final @NonNull Lock lock;

	@Override
	public void assertValidLock(@NonNull SaLock lock) throws SyncException {
		if (! (lock instanceof JavaLock) || ((JavaLock)lock).lock() != this.lock) 
			throw new SyncException(id.append("invalidLock"),"JavaLock does not match");
		
	}

	@Override
	public @NonNull JavaLock lock() throws SyncException {
		// Waits until the Lock is held; unlike the timed tryLock, no InterruptedException can
		// surface here.
		lock.lock();
		return new JavaLock();
	}

	@Override
	public @NonNull JavaLock lock(@NonNull Duration maxWait) throws SyncException {
		@Nullable JavaLock lock = tryLock(maxWait);
		if (lock != null)
			return lock;
		throw new SyncException(id.append("lockFailed"),"Could not obtain a lock in the requested time");
	}

	@Override
	public @Nullable JavaLock tryLock() {
		if (lock.tryLock())
			return new JavaLock();
		
		return null;
	}

	@Override
	public @Nullable JavaLock tryLock(@NonNull Duration maxWait) throws SyncException {
		try {
			// The Duration is cut to whole milliseconds, so 1.9 ms waits 1 ms and anything under 1
			// ms makes a single attempt with zero wait.
			if (! lock.tryLock(maxWait.toMillis(), TimeUnit.MILLISECONDS))
				return null;
			
			return new JavaLock();
		} catch (InterruptedException e) {
			throw new SyncException(id.append("lockFailed"),"Lock request was interrupted",e);
		}
	}
	
	

}
