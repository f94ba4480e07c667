/*
 * Comment token of the SSD reader, holding the comment text and the position where it was found.
 * It can be built from a raw comment token or from an explicit position and text.
 */
package com.alvefen.core.serialization.ssd.reader;

import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.serialization.ssd.reader.raw.RawSsdCommentToken;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import org.checkerframework.checker.nullness.qual.NonNull;

public class SsdComment extends SsdTokenBase {

	private final @NonNull String value;
	
	public SsdComment(@NonNull SsdPosition pos, @NonNull String value) {
		super(pos);
		this.value = value;
	}

	public SsdComment(@NonNull RawSsdCommentToken raw) {
		super(raw.pos());
		this.value = raw.value();
	}

	public @NonNull String text() {return value;}

	@Override
	public void debug(@NonNull ActorContext ctx,
			FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		// Prints the text on one line in white. Unlike named-token values, the text is not
		// whitespace-collapsed.
		out.printfln("SsdComment[$[#1 (fg=white)]]", value);
	}

	@Override
	public @NonNull String toString() {
		return "SsdComment[" + value + "]";
	}

	
	
}
