/*
 * Represents an object key read from json input, carrying its string and source position, and is
 * reported as the key token type. The debug view prints the key, then indents its annotations,
 * options and comments when the base class reports it as complex. JsonSerNamedValueSet can be
 * built from one of these, taking the key string as its name.
 */
package com.alvefen.core.serialization.json.reader;

import com.fasterxml.jackson.core.JsonLocation;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import org.checkerframework.checker.nullness.qual.NonNull;

public class JsonSerKey extends JsonSerTokenBase implements JsonSerToken {

	private final @NonNull String value;

	public JsonSerKey(@NonNull JsonLocation pos, @NonNull String value) {
		super(pos);
		this.value = value;
	}

	public @NonNull String key() {
		return value;
	}

	public @NonNull JsonSerPosition location() {
		return pos;
	}

	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		out.printfln("JsonKey[$[#1 (fg=white)]]", value);
		// Only a complex key gets the indented block; a plain key prints on one line.
		if (isComplex()) {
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

	@Override
	public @NonNull String toString() {
		return "JsonKey[" + value + "]";
	}

	@Override
	public @NonNull JsonSerTokenType tokenType() {
		return JsonSerTokenType.key;
	}
}
