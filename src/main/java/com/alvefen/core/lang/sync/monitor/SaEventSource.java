/*
 * Declares a publisher of events of type T to consumers created by name, which can check a
 * consumer and close.
 */
package com.alvefen.core.lang.sync.monitor;

import com.alvefen.core.lang.sync.SyncException;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface SaEventSource<@NonNull T> {
	void publishEvent(@NonNull T event);
	@NonNull SaEventConsumer<T> newEventConsumer(@NonNull String name);
	void assertValidConsumer(@NonNull SaEventConsumer<T> consumer) throws SyncException;
	void close();
}
