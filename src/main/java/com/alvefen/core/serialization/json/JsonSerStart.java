/*
 * Token marking where an array or object opens, together with which of the two kinds it is.
 */
package com.alvefen.core.serialization.json;

import com.fasterxml.jackson.core.JsonLocation;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import org.checkerframework.checker.nullness.qual.NonNull;

public class JsonSerStart extends JsonSerTokenBase implements JsonSerToken {
	private final @NonNull JsonSerSetTokenType value;
	
	public JsonSerStart(@NonNull JsonLocation loc,@NonNull JsonSerSetTokenType value) {
		super(loc);
		this.value = value;
	}
	
	public @NonNull JsonSerSetTokenType startType() {
		return value;
	}
	
	/**
	 * Prints the set kind, then indents any annotations, options and comments under it in that
	 * order; without attachments, only the header line is printed.
	 */
	@Override
	public void debug(@NonNull ActorContext ctx,FormattedText.@NonNull FormattedTextWriter out,@NonNull Level level) {
		out.printfln("JsonStart[$[#1 (fg=white)]]", value);
		
		if (this.isComplex()) {
			try (FormattedText.FormattedTextWriter childOut = out.start(IndentedText.format)) {
				for (JsonSerAnnotation child:annotations)
					child.debug(ctx,childOut,level);
				for (JsonSerOption child:options)
					child.debug(ctx, childOut,level);
				for (JsonSerComment child:comments)
					child.debug(ctx, childOut,level);
			}
		}
	}

	@Override
	public @NonNull String toString() {
		return "JsonStart["+value+"]";
	}

	@Override
	public @NonNull JsonSerTokenType tokenType() {
		return JsonSerTokenType.start;
	}
}
