/*
 * A single scalar value of any type, such as text, a number or a FormatString. It carries its
 * position and whatever annotations, options and comments were buffered in the reader before it.
 */
package com.alvefen.core.serialization.ssd.reader;

import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import org.checkerframework.checker.nullness.qual.NonNull;

public class SsdValue<T> extends SsdTokenBase implements SsdToken {
	private final @NonNull T value;

	/**
	 * Takes over the reader's pending attachments, just as every reader-built token does.
	 */
	public SsdValue(@NonNull SsdPosition pos, @NonNull T value, @NonNull SsdTokenReader reader) {
		super(pos, reader);
		this.value = value;
	}

	@Override
	public @NonNull SsdTokenType tokenType() {
		return SsdTokenType.value;
	}

	/**
	 * The same position that pos() returns, under another name.
	 */
	public @NonNull SsdPosition location() {
		return pos;
	}

	public @NonNull T value() {
		return value;
	}

	/**
	 * The type prefix comes from the value's runtime class. An Integer, for example, prints as
	 * "SsdValue.Integer[" followed by the cleaned text and "]".
	 */
	@Override
	public @NonNull String toString() {
		return "SsdValue." + value.getClass().getSimpleName() + "[" + SsdNamedTokenBase.cleanString(value) + "]";
	}

	/**
	 * With no attachments, it prints a single line. Otherwise it prints the type as a heading,
	 * then the indented annotations, options and comments, and last the value itself.
	 */
	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		if (!isComplex()) {
			out.printfln("SsdValue.$[#1][$[#2 (fg=white)]]", value.getClass().getSimpleName(),
					SsdNamedTokenBase.cleanString(value));
		} else {
			out.printfln("SsdValue.$[#1]", value.getClass().getSimpleName());
			try (
					var childOut = out.start(IndentedText.format)) {
				for (var child : annotations)
					child.debug(ctx, childOut, level);
				for (var child : options)
					child.debug(ctx, childOut, level);
				for (var child : comments)
					child.debug(ctx, childOut, level);
				childOut.printfln("$[#1][$[#2 (fg=white)]]", value.getClass().getSimpleName(),
						SsdNamedTokenBase.cleanString(value));
			}
		}
	}

}
