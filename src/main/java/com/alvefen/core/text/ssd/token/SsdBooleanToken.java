/*
 * Two constants for true and false act as typed value tokens of type bool, and each can build its
 * own parser. That parser matches the lowercase word through SsdParser and returns the constant
 * itself, so every parsed boolean is one of these two shared instances.
 */
package com.alvefen.core.text.ssd.token;

import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Type;

import java.util.Arrays;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public enum SsdBooleanToken implements SsdTypedValueToken<Boolean> {
	trueValue(Boolean.TRUE),
	falseValue(Boolean.FALSE),
	;

	
	private static final @NonNull Type<@NonNull Boolean> valueType = JavaTypes.bool;
	
	SsdBooleanToken(@NonNull Boolean value) {
		this.value = value;
	}
	
	@Override
	public @NonNull Type<@NonNull Boolean> valueType() {
		return valueType;
	}
	
	@Override
	public @NonNull Boolean value() {
		return value;
	}
	
	@Override
	public @NonNull String textValue() {
		return value.toString();
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return "Bool[" + value + "]";
	}
	
	@Override
	public boolean isSeparator() {
		return true;
	}
	
	public static final @NonNull Stream<@NonNull SsdBooleanToken> streamValues(){
		return Arrays.stream(values());
	}

	private final @NonNull Boolean value;
	
	/**
	 * Builds a new parser on each call. Example: trueValue's parser looks for "true" and names
	 * itself "true" in toString.
	 */
	public @NonNull SaTokenParser<@NonNull SsdToken> parser(){
		return new SsdParser(value.toString().toLowerCase(),null,null) {
			
			@Override
			@SideEffectFree
			public @NonNull String toString() {
				return SsdBooleanToken.this.value().toString();
			}
			
			@Override
			protected @NonNull SsdToken toToken(@NonNull ParserSpi<@NonNull SsdToken> state, @NonNull String text) {
				return SsdBooleanToken.this;
			}
		};
	}

}
