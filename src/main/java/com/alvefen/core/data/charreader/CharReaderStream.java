/*
 * Extends the code-point reader with closing, a fixed tab width of 4, and current line and column
 * reporting.
 */
package com.alvefen.core.data.charreader;

import java.io.Closeable;

import org.checkerframework.checker.index.qual.NonNegative;

public interface CharReaderStream extends CharReader,Closeable {
	public default @NonNegative int tabSize() { return 4; }
	
	public @NonNegative int lineNo();
	public @NonNegative int colNo();
}
