/*
 * Appends a rendering of a character sequence to a StringBuilder. encode runs write on a fresh
 * builder and returns the built string.
 */
package com.alvefen.core.lang;

import org.checkerframework.checker.nullness.qual.NonNull;

@FunctionalInterface
public interface StringBuilderWritable {
	default @NonNull String encode(@NonNull CharSequence value) {
		@NonNull StringBuilder sb = new StringBuilder();
		write(sb,value);
		return sb.toString();
	}
	void write(@NonNull StringBuilder builder,@NonNull CharSequence value);
	
}
