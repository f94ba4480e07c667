/*
 * Functional callback that writes a value of type P to a TextPrinter at a given Level within an
 * ActorContext; P may be a nullable type.
 */
package com.alvefen.core.text.writer.spi;

import com.alvefen.core.lang.Level;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@FunctionalInterface
public interface ParameterizedTextPrintable<P extends @Nullable Object> {

	void print(@NonNull ActorContext ctx,@NonNull TextPrinter printer,@NonNull Level level,@NonNull P param);
	
}
