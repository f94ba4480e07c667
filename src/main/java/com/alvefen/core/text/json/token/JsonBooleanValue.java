/*
 * Enum of the two JSON boolean tokens, each holding its Boolean value. Each constant can build a
 * parser that recognises its lowercase literal, true or false, inside the leader and trailer
 * checks shared with JsonTextValue. The parser returns the enum constant itself as the token.
 */
package com.alvefen.core.text.json.token;

import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.impl.EnclosedValueParser;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Type;

import java.util.Arrays;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public enum JsonBooleanValue implements JsonValue<Boolean> {
	trueValue(Boolean.TRUE),
	falseValue(Boolean.FALSE),
	;
	
	private static final @NonNull Type<Boolean> valueType = JavaTypes.bool;
	@SuppressWarnings("null")
	private final @NonNull Boolean value;
	
	private JsonBooleanValue(@NonNull Boolean value) {
		this.value = value;
	}
	
	@Override
	public @NonNull Type<Boolean> valueType() {
		return valueType;
	}

	@Override
	public @NonNull Boolean value() {
		return value;
	}

	/**
	 * Gives true or false, taken from Boolean.toString.
	 */
	@Override
	public @NonNull String valueAsString() {
		@SuppressWarnings("null")
		@NonNull String data = value.toString();
		return data;
	}

	@Override
	public @SideEffectFree @NonNull String toString() {
		return "JsonBool: "+value;
	}
	
	public static final @NonNull Stream<JsonBooleanValue> streamValues() {
		return Arrays.stream(values());
	}
	
	/**
	 * The literal to match comes from the value lowercased, so trueValue matches exactly true.
	 * Each call builds a new parser object.
	 */
	public @NonNull EnclosedValueParser<JsonToken> parser() {
		return new EnclosedValueParser<JsonToken>(
				JsonTextValue.checkLeader,
				value.toString().toLowerCase(),
				null,null,
				JsonTextValue.checkTrailer) {
			
			@Override
			public @SideEffectFree @NonNull String toString() {
				return JsonBooleanValue.this.value().toString();
			}

			@Override
			protected @NonNull JsonToken toToken(@NonNull ParserSpi<JsonToken> state, @NonNull String text) {
				// The matched text is ignored and the shared constant is returned, so parsing
				// never allocates a new boolean token.
				return JsonBooleanValue.this;
			}
		};
	}
}
