package com.alvefen.core.lang.sync.lock;

import com.alvefen.core.lang.sync.SyncException;

/**
 * Represents an acquired lock.  You should only call the close() method once because
 * it is unknown how the the underlying implementation will react by calling the close()
 * multiple times.
 * 
 * Not all closes will do something - for example the NonLock does nothing.
 */
public interface SaLock extends AutoCloseable {

	/**
	 * JavaLock, MonitorLock and NonLock ignore a second close, but the contract above does not
	 * promise it.
	 */
	@Override
	public void close() throws SyncException;
}
