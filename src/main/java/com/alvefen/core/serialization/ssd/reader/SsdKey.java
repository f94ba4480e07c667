package com.alvefen.core.serialization.ssd.reader;

import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A key ("name:") read from the stream; the value or nested set that follows belongs to it.
 */
public class SsdKey extends SsdTokenBase implements SsdToken {
	private final @NonNull String value;

	/**
	 * Takes the reader's pending annotations, options and comments, so they attach to this key.
	 */
	public SsdKey(@NonNull SsdPosition pos, @NonNull String value, @NonNull SsdTokenReader reader) {
		super(pos, reader);
		this.value = value;
	}

	public @NonNull String key() {
		return value;
	}

	/**
	 * The same position as pos().
	 */
	public @NonNull SsdPosition location() {
		return pos;
	}

	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		out.printfln("SsdKey[$[#1 (fg=white)]]", value);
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
		return "SsdKey[" + value + "]";
	}

	@Override
	public @NonNull SsdTokenType tokenType() {
		return SsdTokenType.key;
	}
}
