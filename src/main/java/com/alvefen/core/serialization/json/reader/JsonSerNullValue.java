/*
 * Represents a json null read from input, reported as the nullValue token type, with a fixed
 * toString and a debug view.
 */
package com.alvefen.core.serialization.json.reader;

import com.fasterxml.jackson.core.JsonLocation;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import org.checkerframework.checker.nullness.qual.NonNull;

public class JsonSerNullValue extends JsonSerTokenBase implements JsonSerToken {

	public JsonSerNullValue(@NonNull JsonLocation loc) {
		super(loc);
	}

	@Override
	public @NonNull JsonSerTokenType tokenType() {
		return JsonSerTokenType.nullValue;
	}

	@Override
	public @NonNull String toString() {
		return "JsonNullValue";
	}

	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		// After the label, the annotations, options and comments attached to the token are listed
		// indented, but only when the base class reports the token as not complex.
		out.printfln("JsonNullValue");
		if (!isComplex()) {
			try (FormattedText.FormattedTextWriter childOut = out.start(IndentedText.format)) {
				for (JsonSerAnnotation child : annotations) {
					child.debug(ctx, childOut, level);
				}
				for (JsonSerOption child : options) {
					child.debug(ctx, childOut, level);
				}
				for (JsonSerComment child : comments) {
					child.debug(ctx, childOut, level);
				}
			}
		}
	}

}
