/*
 * Token marking the opening of a set. It records which bracket pair opened it, along with the
 * position and reader context held by SsdTokenBase, and reports the start token type.
 */
package com.alvefen.core.serialization.ssd.io;

import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import org.checkerframework.checker.nullness.qual.NonNull;

public class SsdStart extends SsdTokenBase implements SsdToken {
	private final @NonNull SsdSetTokenType value;
	
	
	public SsdStart(@NonNull SsdPosition pos,@NonNull SsdSetTokenType value,@NonNull SsdTokenReader reader) {
		super(pos,reader);
		this.value=value;
	}
	
	public @NonNull SsdSetTokenType startType() {
		return value;
	}

	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		// The bracket type prints on the first line; attached annotations, options and comments
		// follow one indent deeper, but only when isComplex reports true.
		out.printfln("SsdStart[$[#1 (fg=white)]]",value);
		if (isComplex()) {
			try (FormattedText.@NonNull FormattedTextWriter childOut = out.start(IndentedText.format)) {
				for (SsdAnnotation child : annotations) child.debug(ctx,childOut,level);
				for (SsdOption child : options) child.debug(ctx,childOut,level);
				for (SsdComment child : comments) child.debug(ctx,childOut,level);
			}
		}
	}
	
	@Override
	public @NonNull String toString() {
		return "SsdStart["+value+"]";
	}

	@Override
	public @NonNull SsdTokenType tokenType() {
		return SsdTokenType.start;
	}

}
