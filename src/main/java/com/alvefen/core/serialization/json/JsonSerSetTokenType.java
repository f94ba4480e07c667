/*
 * Pairs Jackson's start and end tokens for arrays and objects, so a bracket token of either
 * direction maps back to one set kind. toString joins both bracket strings, for example "[]".
 */
package com.alvefen.core.serialization.json;

import com.fasterxml.jackson.core.JsonToken;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public enum JsonSerSetTokenType {
	squareBrackets(JsonToken.START_ARRAY, JsonToken.END_ARRAY),curlyBraces(JsonToken.START_OBJECT,JsonToken.END_OBJECT);
	
	final @NonNull JsonToken openCp;
	final @NonNull JsonToken closeCp;
	
	JsonSerSetTokenType(@NonNull JsonToken openCp,@NonNull JsonToken closeCp) {
		this.openCp = openCp;
		this.closeCp = closeCp;
	}
	
	public JsonToken openCodePoint() {
		return openCp;
	}
	
	public JsonToken closeCodePoint() {
		return closeCp;
	}

	@Override
	public @NonNull String toString() {
		return openCp.asString()+closeCp.asString();
	}
	
	/**
	 * Start tokens are matched only against openers and end tokens only against closers; scalar
	 * tokens give null.
	 */
	public static @Nullable JsonSerSetTokenType tryValueOf(@NonNull JsonToken token) {
		if (token.isStructStart()) {
			for (JsonSerSetTokenType type : values()) {
				if (type.openCp==token)
					return type;
			}
		} else if (token.isStructEnd()) {
			for (JsonSerSetTokenType type : values()) {
				if (type.closeCp==token)
					return type;
			}
		}
		return null;
	}
}
