/*
 * Holds a piece of unparsed text as a token, comparing and hashing by that text alone and printing
 * it back unchanged.
 */
package com.alvefen.core.text.ssd.token;

import com.alvefen.core.lang.Level;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.ssd.impl.FormatStringState;
import com.alvefen.core.text.writer.TextPrinter;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class SsdRawTextToken implements SsdToken {

	public SsdRawTextToken(@NonNull String text) {
		this.text = text;
	}
	
	private final @NonNull String text;

	/**
	 * @return the text
	 */
	public @NonNull String text() {
		return text;
	}

	@SideEffectFree
	@Override
	public @NonNull String toString() {
		return "Raw[" + text + "]";
	}

	@Pure
	@Override
	public @NonNull int hashCode() {
		// Hash and equals both depend only on text, so two raw tokens with the same string are
		// interchangeable as map keys.
		return text.hashCode();
	}

	@EnsuresNonNullIf(expression="#1",result=true)
	@Pure
	@Override
	public @NonNull boolean equals(@Nullable Object obj) {
		if (obj instanceof SsdRawTextToken)
			return ((SsdRawTextToken)obj).text.equals(text);
		return false;
	}

	@Override
	public void print(
			@NonNull ActorContext ctx,
			@NonNull TextPrinter writer, 
			@NonNull Level level, 
			@NonNull FormatStringState mode) {
		// Writes the text verbatim with no quoting or escaping, unlike toString, which wraps it as
		// Raw[...] for debugging.
		writer.print(text);
	}
}
