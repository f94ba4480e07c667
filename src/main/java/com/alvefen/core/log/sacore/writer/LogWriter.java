/*
 * Contract for a log output that formats entries with a FormatString and can be closed either
 * asynchronously or directly.
 */
package com.alvefen.core.log.sacore.writer;

import com.alvefen.core.log.impl.LogEntry;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.ssd.FormatString;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface LogWriter
		extends
			AutoCloseable {
	void write(
			 @NonNull ActorContext ctx,
			 @NonNull FormatString format,
			 @NonNull LogEntry entry);

	void asyncClose();

	/**
	 * Redeclared without a throws clause, so callers and try-with-resources need not handle a
	 * checked exception.
	 */
	@Override
	void close();
}
