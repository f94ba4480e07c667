/*
 * Declares what a consumer of an event source offers: an open check, non-blocking nextEvent and
 * hasEvent, and blocking waits with and without a time limit. The event-returning methods are
 * nullable, and every method except isOpen can fail with SyncException.
 */
package com.alvefen.core.lang.sync.monitor;

import com.alvefen.core.lang.sync.SyncException;

import java.time.Duration;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface SaEventConsumer<T extends @Nullable Object> {
	public boolean isOpen();
	
	public @Nullable T nextEvent() throws SyncException;
	
	public @Nullable T waitForNextEvent() throws SyncException;
	
	public @Nullable T waitForNextEvent(@NonNull Duration maxWaitTime) throws SyncException;
	
	public boolean hasEvent(@NonNull T event) throws SyncException;
	
	public boolean waitForEvent(@NonNull T event) throws SyncException;
	
	public boolean waitForEvent(@NonNull T event,@NonNull Duration maxWaitTime) throws SyncException;
}
