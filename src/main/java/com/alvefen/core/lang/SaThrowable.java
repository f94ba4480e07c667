/*
 * Common interface for the checked and runtime exceptions that turns key, message, details, stack
 * and cause into text. With no message, both getMessage(ctx) and toString(ctx, level) print only
 * the key; otherwise the message is formatted with the details as parameters. print picks between
 * a multi-line form and a single line by level.
 */
package com.alvefen.core.lang;

import com.alvefen.core.lang.detail.Details;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.util.JavaStack;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface SaThrowable extends TextPrintable {
	@NonNull MultiPartName toKey();
	@Nullable String getMessage();
	@NonNull Details<Object> toDetails();
	
	default @NonNull String getMessage(@NonNull ActorContext ctx) {
		@Nullable String msg = getMessage();
		if (msg == null)
			return TextPrinter.forClass(getClass())
				.print(toKey().toString())
				.done()
				.toString();
		return TextPrinter.forString(ctx)
			.printpln(msg, toDetails())
			.done()
			.toString();
	}
	
	default @NonNull String toString(@NonNull ActorContext ctx) {
		return toString(ctx,Level.INFO);
	}
	
	@NonNull JavaStack toStack();
	@Nullable Throwable getCause();
	
	@Override
	default void print(@NonNull ActorContext ctx,
			@NonNull TextPrinter writer, @NonNull Level level) {
		// At LOG or below the output spans several lines: the summary, the stack, then a Caused by
		// line and the cause's own stack; above LOG it is one line joining summary, stack and
		// level.
		if (level.lessThanOrEqualTo(Level.LOG)) {
			writer.println(toString(ctx,level));
			writer.println(level,toStack());
			@Nullable Throwable cause = getCause();
			if (cause != null) {
				writer.printfln("Caused by: $[#1]",cause);
				writer.println(level,new JavaStack(cause));
			}
		} else {
			writer.println(toString(ctx,level) + 
					" at " + toStack() + 
					" with " + level);
		}
	}
	
	
	default @NonNull String toString(@NonNull ActorContext ctx,
			@NonNull Level level) {
		@Nullable String msg = getMessage();
		if (msg == null)
			return TextPrinter.forClass(getClass())
				.print(toKey().toString())
				.done()
				.toString();
		return TextPrinter.forClass(ctx,getClass())
			.print(toKey().toString())
			.print(": ")
			.printpln(msg, toDetails())
			.done()
			.toString();
	}
}
