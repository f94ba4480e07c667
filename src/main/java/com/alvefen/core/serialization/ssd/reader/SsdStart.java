/*
 * Marks the opening of a nested set whose kind is neither the option nor the value bracket. It
 * records which bracket kind opened it. The reader that produced it has already opened a child
 * reader for the set's contents.
 */
package com.alvefen.core.serialization.ssd.reader;

import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import org.checkerframework.checker.nullness.qual.NonNull;

public class SsdStart extends SsdTokenBase implements SsdToken {
	private final @NonNull SsdSetTokenType value;

	/**
	 * Building this consumes the reader's buffered annotations, options and comments, which then
	 * attach to this start.
	 */
	public SsdStart(@NonNull SsdPosition pos, @NonNull SsdSetTokenType value, @NonNull SsdTokenReader reader) {
		super(pos, reader);
		this.value = value;
	}

	public @NonNull SsdSetTokenType startType() {
		return value;
	}

	/**
	 * Prints the set kind on one line. Only when something is attached does it open an indented
	 * block, listing annotations, then options, then comments.
	 */
	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		out.printfln("SsdStart[$[#1 (fg=white)]]", value);
		if (isComplex())
			try (var childOut = out.start(IndentedText.format)) {
				for (var child : annotations)
					child.debug(ctx, childOut, level);
				for (var child : options)
					child.debug(ctx, childOut, level);
				for (var child : comments)
					child.debug(ctx, childOut, level);
			}

	}

	@Override
	public @NonNull String toString() {
		return "SsdStart[" + value + "]";
	}

	/**
	 * The type is always start, whatever bracket kind the set uses.
	 */
	@Override
	public @NonNull SsdTokenType tokenType() {
		return SsdTokenType.start;
	}
}
