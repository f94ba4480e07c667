package com.alvefen.core.io;

/**
 * A stream or buffer that knows its current offset.
 */
public interface PositionAware {
	/**
	 * The number of bytes read or written so far, from the start of the data.
	 */
	long getOffset();
}
