/*
 * Worker callback that handles one message per doWork call; close does nothing unless an
 * implementation overrides it.
 */
package com.alvefen.core.util.thread;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface MessageHandler <@NonNull T> extends AutoCloseable {
    public void doWork(@NonNull T message) throws Exception;

    @Override
    public default void close() {
        
    }
}
