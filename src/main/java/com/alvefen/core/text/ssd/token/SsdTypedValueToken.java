/*
 * Adds a typed value, its text form and its Type to SsdToken, for tokens such as literals and
 * references that stand for a value.
 */
package com.alvefen.core.text.ssd.token;

import com.alvefen.core.lang.Level;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.ssd.impl.FormatStringState;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.spi.ParameterizedTextPrintable;
import com.alvefen.core.text.writer.style.ConsoleStyle;
import com.alvefen.core.type.Type;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface SsdTypedValueToken<T extends @Nullable Object> 
extends SsdToken,ParameterizedTextPrintable<FormatStringState> {
	@NonNull T value();
	@NonNull String textValue();
	@NonNull Type<T> valueType();
	
	
	@Override
	default void print(
			@NonNull ActorContext ctx, 
			@NonNull TextPrinter writer, 
			@NonNull Level level, 
			@NonNull FormatStringState values) {
		// The default rendering underlines the text form rather than printing the value object
		// itself.
		writer.startStyle(ConsoleStyle.Underline.on).print(textValue()).endStyle();
	}
	
}
