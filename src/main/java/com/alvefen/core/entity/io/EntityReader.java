/*
 * Declares a closable reader that advances through entities and reports their total count.
 */
package com.alvefen.core.entity.io;

public interface EntityReader extends AutoCloseable {
	boolean next();

	long totalCount();

	@Override
	void close();
}
