/*
 * Creates a handler for a named worker; MessageThread calls it once per runner thread, passing its
 * own name and that runner's number.
 */
package com.alvefen.core.util.thread;

import org.checkerframework.checker.nullness.qual.NonNull;

@FunctionalInterface
public interface MessageHandlerFactory<@NonNull M> {
    public @NonNull MessageHandler<M> newHandler(@NonNull String name, int runnerId) throws Exception;
}
