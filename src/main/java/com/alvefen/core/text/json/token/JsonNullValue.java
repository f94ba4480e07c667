/*
 * Represents the JSON null literal as one shared token, with a private constructor. Its value is
 * the library NullValue, and its string form is null. The static parser matches the exact text
 * null between the JsonTextValue leader and trailer checks, and it always returns the shared
 * instance.
 */
package com.alvefen.core.text.json.token;

import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.impl.EnclosedValueParser;
import com.alvefen.core.type.NullValue;
import com.alvefen.core.type.Type;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class JsonNullValue implements JsonValue<NullValue> {

	/**
	 * The only instance; because the constructor is private, callers can compare null tokens by
	 * reference.
	 */
	public static final @NonNull JsonNullValue singleton = new JsonNullValue();
	private JsonNullValue() {
		// do not instantiate outside of this class
	}
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return "JsonNull";
	}
	@SuppressWarnings("null")
	@Override
	public @NonNull NullValue value() {
		return NullValue.value();
	}
	@Override
	public @NonNull String valueAsString() {
		return "null";
	}
	@SuppressWarnings("null")
	@Override
	public @NonNull Type<NullValue> valueType() {
		return NullValue.NullType.nullType;
	}
	
	public static final @NonNull EnclosedValueParser<JsonToken> parser = new EnclosedValueParser<JsonToken>(
			JsonTextValue.checkLeader,
			"null",
			null,null,
			JsonTextValue.checkTrailer) {
		
		@SideEffectFree
		@Override
		public @NonNull String toString() {
			return "null";
		}

		@Override
		protected @NonNull JsonToken toToken(@NonNull ParserSpi<JsonToken> state, @NonNull String text) {
			// The matched text is always null, so it is ignored and the shared instance is
			// returned.
			return JsonNullValue.singleton;
		}
	};
}
