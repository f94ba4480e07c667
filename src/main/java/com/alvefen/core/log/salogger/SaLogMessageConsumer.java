/*
 * Receives log messages one at a time and, being Closeable, can be closed.
 */
package com.alvefen.core.log.salogger;

import java.io.Closeable;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface SaLogMessageConsumer extends Closeable {

    void consume(@NonNull SaLogMessage msg);

}
