package com.alvefen.core.data.int8;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A message passed through a chain of writers with ByteWriter.control. A writer that does not
 * understand it returns false.
 */
public interface ByteWriterControl {

	/**
	 * Marks the bytes written next with a label, e.g. a heading in a hex dump.
	 */
	public static record ByteWriterLabel(@NonNull String label) implements ByteWriterControl {
	}

	/**
	 * Sets the position reported for the bytes written next.
	 */
	public static record ByteWriterPosition(int position) implements ByteWriterControl {
	}
}
