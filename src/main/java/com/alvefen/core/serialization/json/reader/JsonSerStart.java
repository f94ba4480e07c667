/*
 * Token that opens an array or object. It records which kind of set starts and carries the
 * annotations, options and comments attached to that start.
 */
package com.alvefen.core.serialization.json.reader;

import com.fasterxml.jackson.core.JsonLocation;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import org.checkerframework.checker.nullness.qual.NonNull;

// Preface to start a set - e.g. an array or object.
// This preface contains all the comments and annotations for the start of the set.
public class JsonSerStart extends JsonSerTokenBase implements JsonSerToken {
	private final @NonNull JsonSerSetTokenType value;
	
	public JsonSerStart(@NonNull JsonLocation loc,@NonNull JsonSerSetTokenType value) {
		super(loc);
		this.value = value;
	}

	public @NonNull JsonSerSetTokenType startType() {
		return value;
	}

	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out,@NonNull Level level) {
		// The set kind is always printed. An indented block follows only when the token is
		// complex, listing annotations, then options, then comments.
		out.printfln("JsonStart[$[#1 (fg=white)]]", value);
		if (isComplex())
			try (FormattedText.FormattedTextWriter childOut = out.start(IndentedText.format)) {
				for (JsonSerAnnotation child : annotations)
					child.debug(ctx, childOut,level);
				for (JsonSerOption child : options)
					child.debug(ctx, childOut,level);
				for (JsonSerComment child : comments)
					child.debug(ctx, childOut, level);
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
