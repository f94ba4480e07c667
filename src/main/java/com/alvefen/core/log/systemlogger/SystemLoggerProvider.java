/*
 * Stateless provider whose one shared instance returns a new SystemLoggerSpi for each request.
 * Each one is either built from a source, root and check or copied from an existing spi.
 */
package com.alvefen.core.log.systemlogger;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.log.LoggableCondition;
import com.alvefen.core.log.LoggerProvider;
import com.alvefen.core.log.LoggerSpi;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Logs messages to standard output.
 */
public final class SystemLoggerProvider implements LoggerProvider {

	public static @NonNull SystemLoggerProvider singleton = new SystemLoggerProvider();

	/**
	 * Private, so singleton stays the only instance.
	 */
	private SystemLoggerProvider() {}

	@Override
	public @NonNull SystemLoggerSpi spi(@NonNull MultiPartName source,@NonNull MultiPartName root,@NonNull LoggableCondition logCheck) {
		return new SystemLoggerSpi(source,root,logCheck);
	}

	@Override
	public @NonNull SystemLoggerSpi spi(@NonNull LoggerSpi clone) {
		return new SystemLoggerSpi(clone);
	}
}
