/*
 * Implements an exclusive lock on a private monitor. currentLock records the one outstanding
 * MonitorLock, acquirers wait on the monitor until it is null, and release clears it and notifies
 * a waiter. The optional listener hears of each acquisition and each successful release, always
 * after the monitor is left. A hold is not tied to a thread, so a second lock() by the holder
 * waits like any other caller.
 */
package com.alvefen.core.lang.sync.lock;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.sync.SyncException;

import java.time.Duration;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public final class MonitorLockSource implements SaLockSource<MonitorLockSource.MonitorLock> {
	
	private final @NonNull MultiPartName id;
	private final @NonNull Object monitor = new Object();
	private final @Nullable SaLockListener<MonitorLock> listener;
	/**
	 * Null when free; volatile so assertValidLock can read it without entering the monitor.
	 */
	private volatile @Nullable MonitorLock currentLock;
	
	public MonitorLockSource(@NonNull MultiPartName id) {
		this.id = id;
		listener = null;
	}

	public MonitorLockSource(@NonNull MultiPartName id,@NonNull SaLockListener<MonitorLock> listener) {
		this.id = id;
		this.listener = listener;
	}
	
	public final class MonitorLock implements SaLock {
		@NonNull boolean released = false;
		
		private MonitorLock() {
			
		}
		
		/**
		 * Releases this hold if still held, then clears the flag, so isActive reports true again
		 * although the source no longer records it as current.
		 */
		protected void reset() {
			if (! released)
				release(this);
			released = false;
		}
		
		public @NonNull boolean isActive() {
			return ! released;
		}

		@Override
		public void close() {
			// The flag is set only if the source still recorded this object as current.
			if (! released)
				released = release(this); 
		}	
		
		@SideEffectFree
		@Override
		public @NonNull String toString() {
			return "MonitorLock["+System.identityHashCode(this)+"]";
		}
	}

	@Override
	public void assertValidLock(@NonNull SaLock lock) throws SyncException {
		// Only the currently recorded hold passes; after it is closed currentLock is null and the
		// same object fails.
		if (lock != currentLock) 
			throw new SyncException(id.append("invalidLock"),"The lock specified, $[actual], does not match the expected lock, $[expected]")
				.add("expected", currentLock)
				.add("actual", lock);
	}

	private @NonNull boolean release(@NonNull MonitorLock lock) {
		boolean released = false;
		synchronized(monitor) {	
			if (lock == currentLock) {
				currentLock = null;
				monitor.notify();
				released = true;
			}
		}
		if (released) {
			if (listener != null)
				listener.handleLockEvent(this,lock,false);
		}
		return released;
	}

	@Override
	public @NonNull MonitorLock lock() throws SyncException {
		@NonNull MonitorLock newLock;
		try {
			synchronized (monitor) {
				// Rechecked after every wake-up, covering spurious wake-ups and a notified waiter
				// that finds the lock retaken by tryLock.
				while (currentLock != null) {
					monitor.wait();
				}
				currentLock = newLock = new MonitorLock();
			}
		} catch (InterruptedException e) {
			throw new SyncException(id.append("failedToLock"),"Unable to aquired lock",e);
		}
		if (listener != null) 
			listener.handleLockEvent(this,newLock,true);
		
		return newLock;
	}
	
	@Override
	public @NonNull MonitorLock lock(@NonNull Duration maxWait) throws SyncException {
		@Nullable MonitorLock lock = tryLock(maxWait);
		if (lock != null)
			return lock;
		throw new SyncException(id.append("failedToLock"),"Unable to aquired lock");
	}
	
	@Override
	public @Nullable MonitorLock tryLock() {
		@Nullable MonitorLock newLock;
		synchronized(monitor) {
			if (currentLock == null) {
				currentLock = newLock = new MonitorLock();
			} else {
				newLock = null;
			}
		}
		if (newLock != null) {
			if (listener != null)
				listener.handleLockEvent(this, newLock, true);
		}
		return newLock;
	}

	
	@Override
	public @Nullable MonitorLock tryLock(@NonNull Duration timeout) throws SyncException {
		// The deadline is fixed once, so each wait uses only what remains: with a 100 ms timeout
		// and a release at 40 ms, the waiter wakes, sees null and acquires. A zero or negative
		// timeout never waits and acts like tryLock().
		long endTime = System.currentTimeMillis()+timeout.toMillis();
		@Nullable MonitorLock newLock;
		try {
			synchronized (monitor) {
				long timeRemaining;
				while (currentLock != null && ((timeRemaining = endTime-System.currentTimeMillis()) > 0)) {
					monitor.wait(timeRemaining);
				}
				if (currentLock == null) {
					currentLock = newLock = new MonitorLock();
				} else  {
					newLock = null;
				}
			}
		} catch (InterruptedException e) {
			throw new SyncException(id.append("failedToLock"),"Unable to aquired lock",e);
		}
		if (newLock != null) {
			if (listener != null)
				listener.handleLockEvent(this,newLock,true);
		}
		return newLock;
	}
}
