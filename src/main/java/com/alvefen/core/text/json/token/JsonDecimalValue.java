/*
 * JSON number token that wraps a BigDecimal. The shared parser collects characters accepted by
 * permitted between the JsonTextValue leader and trailer checks, and it turns the collected text
 * into a token through the BigDecimal String constructor. equals and hashCode delegate to the
 * wrapped value.
 */
package com.alvefen.core.text.json.token;

import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.impl.EnclosedValueParser;
import com.alvefen.core.text.parser.impl.Permitted;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Type;

import java.math.BigDecimal;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class JsonDecimalValue implements JsonValue<BigDecimal>{
	private static final @NonNull Type<BigDecimal> valueType = JavaTypes.decimal;
	private final @NonNull BigDecimal value;
	public JsonDecimalValue(@NonNull String value) {
		this(new BigDecimal(value));
	}
	public JsonDecimalValue(@NonNull BigDecimal value) {
		this.value = value;
	}
	
	@Override
	public @NonNull BigDecimal value() {
		return value;
	}
	
	/**
	 * BigDecimal.toString may use exponent form, so a value built from "1E+3" gives 1E+3 here.
	 */
	@Override
	public @NonNull String valueAsString() {
		@SuppressWarnings("null")
		@NonNull String data = value.toString();
		return data;
	}
	
	@Override
	public @NonNull Type<BigDecimal> valueType() {
		return valueType;
	}
	
	public @NonNull BigDecimal toBigDecimal() {
		return value;
	}
	
	@Override
	public @SideEffectFree @NonNull String toString() {
		return "JsonDecimal: "+value;
	}
	
	@Pure
	@Override
	public int hashCode() {
		return value.hashCode();
	}
	
	@Override
	@EnsuresNonNullIf(expression="#1",result=true)
	@Pure
	public boolean equals(@Nullable Object obj) {
		// BigDecimal.equals also compares scale, so values from "1.0" and "1.00" are not equal,
		// while hashCode stays consistent with this.
		if (obj instanceof JsonDecimalValue)
			return ((JsonDecimalValue)obj).value.equals(value);
		return false;
	}
	
	/**
	 * idx is the position in the token: position 0 accepts a digit, sign or dot, and later
	 * positions also accept e or E, so -1.5e3 passes but e5 is rejected at its first character.
	 */
	public static final @NonNull Permitted permitted = (int idx,final int ch) -> {
		if (idx == 0)
			return Character.isDigit(ch) || ch == '+' || ch == '-' || ch == '.';
		return Character.isDigit(ch) || ch == '+' || ch == '-' || ch == '.' || ch == 'e' || ch == 'E';
	};
	
	 public static final @NonNull EnclosedValueParser<JsonToken> parser = new EnclosedValueParser<JsonToken>(JsonTextValue.checkLeader,
				null,
				permitted,
				null,
				JsonTextValue.checkTrailer) {
			
			@Override
			public @SideEffectFree @NonNull String toString() {
				return "Decimal";
			}

			@Override
			protected @NonNull JsonDecimalValue toToken(@NonNull ParserSpi<JsonToken> state, @NonNull String text) {
				// Text that passes permitted but is not a valid BigDecimal, such as 1-2, makes the
				// String constructor throw NumberFormatException.
				return new JsonDecimalValue(text);
			}
		};
}
