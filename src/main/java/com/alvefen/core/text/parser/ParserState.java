/*
 * Per-parser match state; reset may return null to drop it.
 */
package com.alvefen.core.text.parser;

import org.checkerframework.checker.nullness.qual.Nullable;

public interface ParserState  {
	public @Nullable ParserState reset();
}
