/*
 * Token for an explicit null value in SSD input, positioned at the raw token it came from.
 * SsdToPropertyMap prints it as "null", and its debug output can list the annotations, options and
 * comments attached to it.
 */
package com.alvefen.core.serialization.ssd.reader;

import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.serialization.ssd.reader.raw.RawSsdToken;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import org.checkerframework.checker.nullness.qual.NonNull;

public class SsdNullValue extends SsdTokenBase implements SsdToken {

	
	public SsdNullValue(@NonNull RawSsdToken<?> token, @NonNull SsdTokenReader reader) {
		super(token.pos(),reader);
	}

	@Override
	public @NonNull SsdTokenType tokenType() { return SsdTokenType.nullValue;}
	@Override
	public @NonNull String toString() {return "SsdNullValue";}

	/**
	 * Prints the header line. When isComplex() is false it returns without printing the attached
	 * annotations, options and comments.
	 */
	@Override
	public void debug(@NonNull ActorContext ctx,
			FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		out.printfln("SsdNullValue");
		if (!isComplex())
			return;
		// Attached tokens print indented in the order annotations, options, comments, whereas
		// named tokens print comments first.
		try (var childOut = out.start(IndentedText.format)) {
			for (var child : annotations) 
				child.debug(ctx, childOut, level);
			for (var child : options) 
				child.debug(ctx, childOut, level);
			for (var child : comments) 
				child.debug(ctx, childOut, level);
		}
	}

}
