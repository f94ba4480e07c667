/*
 * Holds one scalar JSON value read by the token reader, such as a String, Boolean, BigInteger or
 * BigDecimal, along with the source position passed to the base class.
 */
package com.alvefen.core.serialization.json.reader;

import com.fasterxml.jackson.core.JsonLocation;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import org.checkerframework.checker.nullness.qual.NonNull;

public class JsonSerValue<T
extends @NonNull Object
>
extends JsonSerTokenBase 
implements JsonSerToken {

	private final @NonNull T value;
	
	public JsonSerValue(@NonNull JsonLocation pos,@NonNull T value) { 
		super(pos);
		this.value = value;
	}
	
	@Override
	public @NonNull JsonSerTokenType tokenType() {
		return JsonSerTokenType.value;
	}
	
	public @NonNull T value() { return value; }
	
	@Override
	public @NonNull String toString() {
		// Shows the value's runtime type name and a cleaned form of the value, so a string value
		// prints as JsonValue.String[...].
		return "JsonValue."+value.getClass().getSimpleName()+"["+JsonSerNamedTokenBase.cleanString(value)+"]";
	}

	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		// A plain value prints on one line. Otherwise a header line is followed by an indented
		// block listing annotations, options and comments, then the value itself.
		if (!isComplex()) {
			out.printfln("JsonValue.$[#1][$[#2 (fg=white)]]", value.getClass().getSimpleName(), JsonSerNamedTokenBase.cleanString(value));
			return;
		}
		out.printfln("JsonValue.$[#1]", value.getClass().getSimpleName());
		try (var o = out.start(IndentedText.format);) {
			for(var child:annotations)
				child.debug(ctx, o, level);
			for(var child:options)
				child.debug(ctx, o, level);
			for(var child:comments)
				child.debug(ctx, o, level);
			o.printfln("$[#1][$[#2 (fg=white)]]", value.getClass().getSimpleName(), JsonSerNamedTokenBase.cleanString(value));
		}
	}

	

}
