/*
 * Null-value token carrying only the position and reader context of its raw token. Its string form
 * is the fixed word SsdNullValue, and it reports the nullValue token type.
 */
package com.alvefen.core.serialization.ssd.io;

import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.serialization.ssd.io.raw.RawSsdToken;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import org.checkerframework.checker.nullness.qual.NonNull;

public class SsdNullValue extends SsdTokenBase implements SsdToken {
	public SsdNullValue(@NonNull RawSsdToken<?> token,@NonNull SsdTokenReader reader) {
		super(token.pos(),reader);
	}
	
	@Override
	public @NonNull SsdTokenType tokenType() {
		return SsdTokenType.nullValue;
	}
	
	@Override
	public @NonNull String toString() {
		return "SsdNullValue";
	}
	
	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		out.printfln("SsdNullValue");
		// Attached annotations, options and comments are listed one indent deeper, only when the
		// token is not complex.
		if (!isComplex()) {
		try (FormattedText.@NonNull FormattedTextWriter childOut = out.start(IndentedText.format)) {
			for (SsdAnnotation child : annotations) child.debug(ctx,childOut,level);
			for (SsdOption child : options) child.debug(ctx,childOut,level);
			for (SsdComment child : comments) child.debug(ctx,childOut,level);
		}
		}
	}
}
