/*
 * Wraps one parsed JSON value together with the parser location where it was read, and renders it
 * for toString and for debug output. Debug output is one line unless the base class reports the
 * token as complex; in that case a header line comes first, then the inherited annotations,
 * options and comments, then the value, all indented.
 */
package com.alvefen.core.serialization.json;

import com.fasterxml.jackson.core.JsonLocation;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import org.checkerframework.checker.nullness.qual.NonNull;

public class JsonSerValue<T> extends JsonSerTokenBase implements JsonSerToken {

	/**
	 * JsonTokenReader builds these with Boolean, BigInteger, BigDecimal or String values, and the
	 * runtime class name appears in both renderings.
	 */
	private final @NonNull T value;

	public JsonSerValue(@NonNull JsonLocation pos, @NonNull T value) {
		super(pos);
		this.value = value;
	}

	@Override
	public @NonNull JsonSerTokenType tokenType() {
		return JsonSerTokenType.value;
	}

	public @NonNull T value() {
		return value;
	}

	@Override
	public @NonNull String toString() {
		return "JsonValue." + value.getClass().getSimpleName() +
				"[" + JsonSerNamedTokenBase.cleanString(value) + "]";
	}

	@Override
	public void debug(@NonNull ActorContext ctx,
	                  FormattedText.@NonNull FormattedTextWriter out,
	                  @NonNull Level level) {
		if (!isComplex()) {
			out.printfln("JsonValue.$[#1][$[#2 (fg=white)]]", 
					value.getClass().getSimpleName(), JsonSerNamedTokenBase.cleanString(value));
		} else {
			out.printfln("JsonValue.$[#1]", value.getClass().getSimpleName());
			// Child lines go through an indented writer opened for this block; the value is
			// printed last, after all attached items, at the same indent.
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
				childOut.printfln("$[#1][$[#2 (fg=white)]]", 
						value.getClass().getSimpleName(), JsonSerNamedTokenBase.cleanString(value));
			} 
		}
	}

}
