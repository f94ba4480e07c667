/*
 * Factory for LoggerSpi instances, built either from a source name, a root name and a condition,
 * or from an existing SPI.
 */
package com.alvefen.core.log;

import com.alvefen.core.lang.MultiPartName;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface LoggerProvider {
    LoggerSpi spi(@NonNull MultiPartName source, @NonNull MultiPartName root, @NonNull LoggableCondition logCheck);
    LoggerSpi spi(@NonNull LoggerSpi loggerSpi);
}
