/*
 * Base interface for every token of this format, making each one printable with a
 * FormatStringState. By default a token is not a separator and prints "UNKNOWN." followed by its
 * toString, so a subtype without its own print shows its debug form.
 */
package com.alvefen.core.text.ssd.token;

import com.alvefen.core.lang.Level;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.ssd.impl.FormatStringState;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.spi.ParameterizedTextPrintable;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface SsdToken extends ParameterizedTextPrintable<FormatStringState>{

	default boolean isSeparator() {
		return false;
	}

	@Override
	default void print(
			@NonNull ActorContext ctx, 
			@NonNull TextPrinter writer, 
			@NonNull Level level, 
			@NonNull FormatStringState values) {
		writer.print("UNKNOWN." + this);
	}
}
